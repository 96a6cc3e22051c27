package com.dralero.mpos.command;

import java.util.HashMap;
import java.util.Map;

/**
 * 指令代码
 */
public class CommandCodes {

	/**
	 * Two-byte command codes. Some share a value: codeA2, codeAi and codeUpperZ are all 01 0D, and
	 * codeC/codeAl, codeD/codeAm, codeE/codeAn also pair up. They stay distinct arrays, so
	 * identity checks still tell them apart.
	 */
	public static byte[] codeA2 = new byte[] { 0x01, 0x0D };

	public static byte[] codeB = new byte[] { 0x01, 0x0E };

	public static byte[] codeC = new byte[] { 0x05, 0x0E };

	public static byte[] codeD = new byte[] { 0x05, 0x0F };

	public static byte[] codeE = new byte[] { 0x05, 0x10 };

	public static byte[] codeF = new byte[] { 0x00, 0x01 };

	public static byte[] codeG = new byte[] { 0x00, 0x02 };

	public static byte[] codeH = new byte[] { 0x01, 0x01 };

	public static byte[] codeI = new byte[] { 0x01, 0x02 };

	public static byte[] codeJ = new byte[] { 0x01, 0x03 };

	public static byte[] codeK = new byte[] { 0x01, 0x04 };

	public static byte[] codeL = new byte[] { 0x01, 0x05 };

	public static byte[] codeM = new byte[] { 0x01, 0x07 };

	public static byte[] codeN = new byte[] { 0x01, 0x08 };

	public static byte[] codeO = new byte[] { 0x01, 0x09 };

	public static byte[] codeP = new byte[] { 0x01, 0x0A };

	public static byte[] codeQ = new byte[] { 0x01, 0x0B };

	public static byte[] codeR = new byte[] { 0x01, 0x0C };

	public static byte[] codeAi = new byte[] { 0x01, 0x0D };

	public static byte[] codeS = new byte[] { 0x02, 0x01 };

	public static byte[] codeT = new byte[] { 0x02, 0x02 };

	public static byte[] codeU = new byte[] { 0x02, 0x03 };

	public static byte[] codeV = new byte[] { 0x02, 0x04 };

	public static byte[] codeW = new byte[] { 0x02, 0x05 };

	/**
	 * Only codeX, codeY and codeZ are final; reassigning any other field breaks identity matches
	 * made against the array it held before.
	 */
	public static final byte[] codeX = new byte[] {0x02,0x06};

	public static final byte[] codeY = new byte[] {0x02,0x07};

	public static final byte[] codeZ = new byte[] {0x02,0x08};




	/**
	 * codeUpperA, codeUpperD, codeUpperF, codeUpperI, codeUpperK, codeUpperL, codeUpperP,
	 * codeUpperS and codeAa are the codes CorresponseUtil.onCommandAck reacts to, and only when
	 * these same arrays are sent.
	 */
	public static byte[] codeUpperA = new byte[] { 0x03, 0x01 };

	public static byte[] codeAj = new byte[] { 0x03, 0x07 };

	public static byte[] codeAk = new byte[] { 0x03, 0x08 };

	public static byte[] codeUpperB = new byte[] { 0x03, 0x02 };

	public static byte[] codeUpperC = new byte[] { 0x03, 0x03 };

	public static byte[] codeUpperD = new byte[] { 0x03, 0x04 };

	public static byte[] codeUpperE = new byte[] { 0x03, 0x05 };

	public static byte[] codeUpperF = new byte[] { 0x04, 0x01 };

	public static byte[] codeUpperG = new byte[] { 0x04, 0x02 };

	public static byte[] codeUpperH = new byte[] { 0x04, 0x03 };

	public static byte[] codeUpperI = new byte[] { 0x04, 0x04 };

	public static byte[] codeUpperJ = new byte[] { 0x04, 0x05 };

	public static byte[] codeUpperK = new byte[] { 0x04, 0x06 };

	public static byte[] codeUpperL = new byte[] { 0x04, 0x07 };

	public static byte[] codeUpperM = new byte[] { 0x07, 0x01 };

	public static byte[] codeUpperN = new byte[] { 0x05, 0x01 };

	public static byte[] codeUpperO = new byte[] { 0x05, 0x02 };

	public static byte[] codeUpperP = new byte[] { 0x05, 0x03 };

	public static byte[] codeUpperQ = new byte[] { 0x05, 0x04 };

	public static byte[] codeUpperR = new byte[] { 0x05, 0x05 };

	public static byte[] codeUpperS = new byte[] { 0x05, 0x06 };

	public static byte[] codeUpperT = new byte[] { 0x05, 0x07 };

	public static byte[] codeUpperU = new byte[] { 0x05, 0x08 };

	public static byte[] codeUpperV = new byte[] { 0x05, 0x09 };

	public static byte[] codeUpperW = new byte[] { 0x05, 0x0A };

	public static byte[] codeUpperX = new byte[] { 0x05, 0x0B };

	public static byte[] codeUpperY = new byte[] { 0x05, 0x0C };

	public static byte[] codeUpperZ = new byte[] { 0x01, 0x0D };

	public static byte[] codeAa = new byte[] { 0x10, 0x01 };

	public static byte[] codeAb = new byte[] { 0x10, 0x02 };

	public static byte[] codeAc = new byte[] { 0x10, 0x03 };

	public static byte[] codeAd = new byte[] { 0x10, 0x04 };

	public static byte[] codeAe = new byte[] { 0x11, 0x01 };

	public static byte[] codeAf = new byte[] { 0x11, 0x02 };

	public static byte[] codeAg = new byte[] { 0x11, 0x03 };

	public static byte[] codeAh = new byte[] { 0x11, 0x04 };

	public static byte[] codeAl = new byte[] {0x05, 0x0E};

	public static byte[] codeAm = new byte[] {0x05, 0x0F};

	public static byte[] codeAn = new byte[] {0x05, 0x10};

	public static byte[] codeAo = new byte[] {0x05, 0x11};

	public static byte[] codeAp = new byte[] {0x05, 0x12};

	public static byte[] codeMac = new byte[] {0x02, 0x03};

	/**
	 * Keys are byte[] with identity hashing, so a lookup succeeds only with these field arrays; a
	 * copy such as new byte[]{0x01, 0x01} finds nothing. Filled in an anonymous subclass
	 * initializer.
	 */
	public static Map<byte[], Integer> codeValueMap = new HashMap<byte[], Integer>() {
		{
			put(codeH, 1);
			put(codeK, 4);
			put(codeL, 5);
			put(codeF, 7);
			put(codeUpperA, 0x15);
			put(codeUpperB, 0x16);
			put(codeUpperC, 0x17);
			put(codeUpperF, 0x1f);
			put(codeUpperG, 0x20);
			put(codeUpperH, 0x21);
		}

	};

}
