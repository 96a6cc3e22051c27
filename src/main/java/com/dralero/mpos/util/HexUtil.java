/*
 * Hex text of bytes via StringUtil.byte2HexStr; null gives an empty string.
 */
package com.dralero.mpos.util;

public class HexUtil {

    public static String toString(byte[] b) {
        return StringUtil.byte2HexStr(b);
    }
}
