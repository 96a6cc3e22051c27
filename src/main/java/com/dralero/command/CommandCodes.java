/*
 * Holds the two-byte command codes that FrameCodec.buildFrame copies into bytes 6 and 7 of each
 * request frame, and a map from some of them to integer indices. Java arrays compare by identity,
 * so the map lookups and the matching in CommandSender.cancelTimeout only succeed when callers
 * pass these exact array objects. An equal copy such as new byte[] { 0x03, 0x01 } matches nothing.
 */
package com.dralero.command;

import java.util.HashMap;
import java.util.Map;

public class CommandCodes {
	/**
	 * Each code's bytes follow its name as group and number, so CMD_1_10 holds 0x01, 0x0a.
	 */
	public static byte[] CMD_1_1 = new byte[] { 0x01, 0x01 };
	public static byte[] CMD_1_2 = new byte[] { 0x01, 0x02 };
	public static byte[] CMD_1_3 = new byte[] { 0x01, 0x03 };
	public static byte[] CMD_1_4 = new byte[] { 0x01, 0x04 };
	public static byte[] CMD_1_5 = new byte[] { 0x01, 0x05 };
	public static byte[] CMD_1_7 = new byte[] { 0x01, 0x07 };
	public static byte[] CMD_1_8 = new byte[] { 0x01, 0x08 };
	public static byte[] CMD_1_9 = new byte[] { 0x01, 0x09 };
	public static byte[] CMD_1_10 = new byte[] { 0x01, 0x0a };
	public static byte[] CMD_1_11 = new byte[] { 0x01, 0x0b };
	public static byte[] CMD_1_12 = new byte[] { 0x01, 0x0c };
	public static byte[] CMD_0_1 = new byte[] { 0x00, 0x01 };
	public static byte[] CMD_0_2 = new byte[] { 0x00, 0x02 };
	public static byte[] CMD_2_1 = new byte[] { 0x02, 0x01 };
	public static byte[] CMD_2_2 = new byte[] { 0x02, 0x02 };
	public static byte[] CMD_2_3 = new byte[] { 0x02, 0x03 };
	public static byte[] CMD_2_4 = new byte[] { 0x02, 0x04 };
	public static byte[] CMD_2_5 = new byte[] { 0x02, 0x05 };
	/**
	 * Only this field is final. Reassigning any other field leaves the map and cancelTimeout
	 * holding the old array object, so the new one would not match.
	 */
	public static final byte[] CMD_2_6 = { 0x02, 0x06 };

	public static byte[] CMD_3_1 = new byte[] { 0x03, 0x01 };
	public static byte[] CMD_3_2 = new byte[] { 0x03, 0x02 };
	public static byte[] CMD_3_3 = new byte[] { 0x03, 0x03 };
	public static byte[] CMD_3_4 = new byte[] { 0x03, 0x04 };
	public static byte[] CMD_3_5 = new byte[] { 0x03, 0x05 };

	public static byte[] CMD_4_1 = new byte[] { 0x04, 0x01 };
	public static byte[] CMD_4_2 = new byte[] { 0x04, 0x02 };
	public static byte[] CMD_4_3 = new byte[] { 0x04, 0x03 };
	public static byte[] CMD_4_4 = new byte[] { 0x04, 0x04 };
	public static byte[] CMD_4_5 = new byte[] { 0x04, 0x05 };
	public static byte[] CMD_4_6 = new byte[] { 0x04, 0x06 };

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

	/**
	 * Keys use the identity hashCode and equals of arrays, so get(CMD_3_1) gives 21 while an equal
	 * copy gives null. Only ten codes have an entry; any other gives null.
	 */
	public static Map<byte[], Integer> commandIndexMap = new HashMap<byte[], Integer>() {

		{
			// This instance initializer of an anonymous HashMap subclass fills the map once, when
			// the class is initialized.
			this.put(CMD_1_1, 1);
			this.put(CMD_1_4, 4);
			this.put(CMD_1_5, 5);

			this.put(CMD_0_1, 7);
			// Groups 3 and 4 map to 20 or 30 plus the second byte, so CMD_4_2 gives 32.
			this.put(CMD_3_1, 21);
			this.put(CMD_3_2, 22);
			this.put(CMD_3_3, 23);
			this.put(CMD_4_1, 31);
			this.put(CMD_4_2, 32);
			this.put(CMD_4_3, 33);
		}
	};

}
