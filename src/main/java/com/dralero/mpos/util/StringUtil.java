package com.dralero.mpos.util;

import java.nio.charset.Charset;

/**
 * Conversions between bytes, hex text and GBK text.
 */
public class StringUtil {

    /**
     * Upper-case hex, two digits a byte, no spaces; null gives "".
     */
    public static String byte2HexStr(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte value : b) {
            sb.append(Character.toUpperCase(Character.forDigit((value >> 4) & 0x0F, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(value & 0x0F, 16)));
        }
        return sb.toString();
    }

    /**
     * Hex text to bytes, two digits a byte; odd-length text is read as if a 0 stood before it.
     */
    public static byte[] hexStr2Bytes(String src) {
        if (src.length() % 2 != 0) {
            src = "0" + src;
        }
        byte[] ret = new byte[src.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(src.substring(i * 2, i * 2 + 2), 16);
        }
        return ret;
    }

    public static byte[] hexStringToByte(String hex) {
        return hexStr2Bytes(hex);
    }

    /**
     * Each byte of the text as two hex digits.
     */
    public static String str2HexStr(String str) {
        return byte2HexStr(str.getBytes());
    }

    public static String byteTostrGBK(byte[] b) {
        return new String(b, Charset.forName("GBK"));
    }

    /**
     * Unsigned, high byte first.
     */
    public static int byteToInt(byte[] b) {
        int value = 0;
        for (byte x : b) {
            value = (value << 8) | (x & 0xFF);
        }
        return value;
    }

    /**
     * Four bytes, high byte first.
     */
    public static byte[] intToByteArray(int i) {
        return new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i };
    }

    public static int byteArrayToInt(byte[] b) {
        return byteToInt(b);
    }
}
