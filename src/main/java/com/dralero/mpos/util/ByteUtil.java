package com.dralero.mpos.util;

public class ByteUtil {

    /**
     * A copy of len bytes from offset.
     */
    public static byte[] cut(byte[] src, int offset, int len) {
        byte[] ret = new byte[len];
        System.arraycopy(src, offset, ret, 0, len);
        return ret;
    }

    public static byte[] append(byte[] src, byte b) {
        return append(src, new byte[] { b });
    }

    public static byte[] append(byte[] src, byte[] add) {
        byte[] ret = new byte[src.length + add.length];
        System.arraycopy(src, 0, ret, 0, src.length);
        System.arraycopy(add, 0, ret, src.length, add.length);
        return ret;
    }

    /**
     * Four bytes, low byte first.
     */
    public static byte[] intToBytes(int i) {
        return new byte[] { (byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24) };
    }

    /**
     * The eight bits of b, lowest bit first.
     */
    public static int[] byteToIntBit(byte b) {
        int[] bits = new int[8];
        for (int i = 0; i < 8; i++) {
            bits[i] = (b >> i) & 1;
        }
        return bits;
    }

    /**
     * Two bytes, high byte first.
     */
    public static byte[] intTo2Bytes(int i) {
        return new byte[] { (byte) (i >> 8), (byte) i };
    }

    /**
     * False while all bytes are equal.
     */
    public static boolean isRandom(byte[] b) {
        for (int i = 1; i < b.length; i++) {
            if (b[i] != b[0]) {
                return true;
            }
        }
        return false;
    }
}
