package com.dralero.mpos.util;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * BER-TLV to and from a map of upper-case hex tag to upper-case hex value.
 */
public class TlvUtil {

    public static Map<String, String> tlvToMap(byte[] tlv) {
        Map<String, String> map = new HashMap<String, String>();
        int i = 0;
        while (i < tlv.length) {
            // A first tag byte whose low five bits are all set is followed by a second tag byte.
            int tagLen = (tlv[i] & 0x1F) == 0x1F ? 2 : 1;
            String tag = StringUtil.byte2HexStr(ByteUtil.cut(tlv, i, tagLen));
            i += tagLen;
            int len = tlv[i] & 0xFF;
            i++;
            if (len == 0x81) {
                len = tlv[i] & 0xFF;
                i++;
            } else if (len == 0x82) {
                len = StringUtil.byteToInt(ByteUtil.cut(tlv, i, 2));
                i += 2;
            }
            map.put(tag, StringUtil.byte2HexStr(ByteUtil.cut(tlv, i, len)));
            i += len;
        }
        return map;
    }

    /**
     * Entries whose value is null are left out.
     */
    public static byte[] mapToTlv(Map<String, String> map) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            byte[] tag = StringUtil.hexStr2Bytes(entry.getKey());
            byte[] value = StringUtil.hexStr2Bytes(entry.getValue());
            out.write(tag, 0, tag.length);
            if (value.length > 0xFF) {
                out.write(0x82);
                out.write(value.length >> 8);
            } else if (value.length > 0x7F) {
                out.write(0x81);
            }
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }
}
