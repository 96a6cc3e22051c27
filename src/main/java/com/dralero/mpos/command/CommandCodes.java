/*
 * Holds the two-byte command codes as shared static arrays, plus a table mapping some of them to
 * integers. Other code matches codes by array identity rather than content, so a later check or
 * map lookup recognises only the exact array object that was sent. Field names read as
 * CMD_first_second, with both bytes written in decimal.
 */
package com.dralero.mpos.command;

import java.util.HashMap;
import java.util.Map;

/**
 * 指令代码
 */
public class CommandCodes {

	/**
	 * Two-byte command codes. Some share a value: CMD_1_13, codeAi and codeUpperZ are all 01 0D, and
	 * CMD_5_14/codeAl, CMD_5_15/codeAm, CMD_5_16/codeAn and CMD_2_3/codeMac also pair up. They stay
	 * distinct arrays, so identity checks still tell them apart.
	 */
	public static byte[] CMD_1_13 = new byte[] { 0x01, 0x0D };

	/**
	 * The second byte 0x0E is decimal 14, hence CMD_1_14; the same pattern turns 01 0A into
	 * CMD_1_10.
	 */
	public static byte[] CMD_1_14 = new byte[] { 0x01, 0x0E };

	public static byte[] CMD_5_14 = new byte[] { 0x05, 0x0E };

	public static byte[] CMD_5_15 = new byte[] { 0x05, 0x0F };

	public static byte[] CMD_5_16 = new byte[] { 0x05, 0x10 };

	public static byte[] CMD_0_1 = new byte[] { 0x00, 0x01 };

	public static byte[] CMD_0_2 = new byte[] { 0x00, 0x02 };

	public static byte[] CMD_1_1 = new byte[] { 0x01, 0x01 };

	public static byte[] CMD_1_2 = new byte[] { 0x01, 0x02 };

	public static byte[] CMD_1_3 = new byte[] { 0x01, 0x03 };

	public static byte[] CMD_1_4 = new byte[] { 0x01, 0x04 };

	public static byte[] CMD_1_5 = new byte[] { 0x01, 0x05 };

	public static byte[] CMD_1_7 = new byte[] { 0x01, 0x07 };

	public static byte[] CMD_1_8 = new byte[] { 0x01, 0x08 };

	public static byte[] CMD_1_9 = new byte[] { 0x01, 0x09 };

	public static byte[] CMD_1_10 = new byte[] { 0x01, 0x0A };

	public static byte[] CMD_1_11 = new byte[] { 0x01, 0x0B };

	public static byte[] CMD_1_12 = new byte[] { 0x01, 0x0C };

	public static byte[] codeAi = new byte[] { 0x01, 0x0D };

	public static byte[] CMD_2_1 = new byte[] { 0x02, 0x01 };

	public static byte[] CMD_2_2 = new byte[] { 0x02, 0x02 };

	public static byte[] CMD_2_3 = new byte[] { 0x02, 0x03 };

	public static byte[] CMD_2_4 = new byte[] { 0x02, 0x04 };

	public static byte[] CMD_2_5 = new byte[] { 0x02, 0x05 };

	/**
	 * Only CMD_2_6, CMD_2_7 and CMD_2_8 are final; reassigning any other field breaks identity matches
	 * made against the array it held before.
	 */
	public static final byte[] CMD_2_6 = new byte[] {0x02,0x06};

	public static final byte[] CMD_2_7 = new byte[] {0x02,0x07};

	public static final byte[] CMD_2_8 = new byte[] {0x02,0x08};




	/**
	 * CMD_3_1, CMD_3_4, CMD_4_1, CMD_4_4, CMD_4_6, CMD_4_7, CMD_5_3,
	 * CMD_5_6 and CMD_16_1 are the codes CorresponseUtil.onCommandAck reacts to, and only when
	 * these same arrays are sent.
	 */
	public static byte[] CMD_3_1 = new byte[] { 0x03, 0x01 };

	public static byte[] CMD_3_7 = new byte[] { 0x03, 0x07 };

	public static byte[] CMD_3_8 = new byte[] { 0x03, 0x08 };

	public static byte[] CMD_3_2 = new byte[] { 0x03, 0x02 };

	public static byte[] CMD_3_3 = new byte[] { 0x03, 0x03 };

	/**
	 * CMD_3_4 is in the onCommandAck set while its neighbours CMD_3_2 and CMD_3_3 are not,
	 * although those two are keys in codeValueMap.
	 */
	public static byte[] CMD_3_4 = new byte[] { 0x03, 0x04 };

	public static byte[] CMD_3_5 = new byte[] { 0x03, 0x05 };

	public static byte[] CMD_4_1 = new byte[] { 0x04, 0x01 };

	public static byte[] CMD_4_2 = new byte[] { 0x04, 0x02 };

	public static byte[] CMD_4_3 = new byte[] { 0x04, 0x03 };

	public static byte[] CMD_4_4 = new byte[] { 0x04, 0x04 };

	public static byte[] CMD_4_5 = new byte[] { 0x04, 0x05 };

	public static byte[] CMD_4_6 = new byte[] { 0x04, 0x06 };

	public static byte[] CMD_4_7 = new byte[] { 0x04, 0x07 };

	public static byte[] CMD_7_1 = new byte[] { 0x07, 0x01 };

	public static byte[] CMD_5_1 = new byte[] { 0x05, 0x01 };

	public static byte[] CMD_5_2 = new byte[] { 0x05, 0x02 };

	public static byte[] CMD_5_3 = new byte[] { 0x05, 0x03 };

	public static byte[] CMD_5_4 = new byte[] { 0x05, 0x04 };

	public static byte[] CMD_5_5 = new byte[] { 0x05, 0x05 };

	public static byte[] CMD_5_6 = new byte[] { 0x05, 0x06 };

	public static byte[] CMD_5_7 = new byte[] { 0x05, 0x07 };

	public static byte[] CMD_5_8 = new byte[] { 0x05, 0x08 };

	public static byte[] CMD_5_9 = new byte[] { 0x05, 0x09 };

	public static byte[] CMD_5_10 = new byte[] { 0x05, 0x0A };

	public static byte[] CMD_5_11 = new byte[] { 0x05, 0x0B };

	public static byte[] CMD_5_12 = new byte[] { 0x05, 0x0C };

	public static byte[] codeUpperZ = new byte[] { 0x01, 0x0D };

	/**
	 * The first byte 0x10 is decimal 16; the CMD_17_x codes likewise start with 0x11.
	 */
	public static byte[] CMD_16_1 = new byte[] { 0x10, 0x01 };

	public static byte[] CMD_16_2 = new byte[] { 0x10, 0x02 };

	public static byte[] CMD_16_3 = new byte[] { 0x10, 0x03 };

	public static byte[] CMD_16_4 = new byte[] { 0x10, 0x04 };

	public static byte[] CMD_17_1 = new byte[] { 0x11, 0x01 };

	public static byte[] CMD_17_2 = new byte[] { 0x11, 0x02 };

	public static byte[] CMD_17_3 = new byte[] { 0x11, 0x03 };

	public static byte[] CMD_17_4 = new byte[] { 0x11, 0x04 };

	public static byte[] codeAl = new byte[] {0x05, 0x0E};

	public static byte[] codeAm = new byte[] {0x05, 0x0F};

	public static byte[] codeAn = new byte[] {0x05, 0x10};

	public static byte[] CMD_5_17 = new byte[] {0x05, 0x11};

	public static byte[] CMD_5_18 = new byte[] {0x05, 0x12};

	public static byte[] codeMac = new byte[] {0x02, 0x03};

	/**
	 * byte[] does not override equals or hashCode, so this map hashes its keys by identity.
	 * get(CMD_1_1) returns 1, while get(new byte[]{0x01, 0x01}) returns null despite the equal
	 * content. The map is public, static and mutable, so any caller can add or replace entries.
	 */
	public static Map<byte[], Integer> codeValueMap = new HashMap<byte[], Integer>() {
		{
			// Static fields initialise from top to bottom, so every key array already exists at
			// this point. Declaring the map above the fields would store null keys that no sent
			// code could match.
			put(CMD_1_1, 1);
			put(CMD_1_4, 4);
			put(CMD_1_5, 5);
			// The values do not follow the second byte: CMD_0_1 maps to 7, and CMD_3_1's 0x15 is
			// 21.
			put(CMD_0_1, 7);
			put(CMD_3_1, 0x15);
			put(CMD_3_2, 0x16);
			put(CMD_3_3, 0x17);
			// 0x1f, 0x20 and 0x21 are 31, 32 and 33 for CMD_4_1 through CMD_4_3.
			put(CMD_4_1, 0x1f);
			put(CMD_4_2, 0x20);
			put(CMD_4_3, 0x21);
		}

	};

}
