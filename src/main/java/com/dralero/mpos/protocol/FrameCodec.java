package com.dralero.mpos.protocol;

/**
 * Builds and parses frames laid out as 55 AA, type, sequence, length low, length high, two command
 * bytes, data, XOR check, CC 33. The length counts the two command bytes plus the data. Each codec
 * keeps the payload of its last parse for getPayload.
 */
public class FrameCodec {
	private byte[] lastPayload;

	public byte[] buildFrame(byte sequenceNumber, byte[] commandType,
			byte[] data) {
		// Null data and empty data both give an 11-byte frame with length field 2.
		int dataSize = data != null && data.length > 0 ? data.length : 0;
		byte[] requestFrame = new byte[11 + dataSize];
		requestFrame[0] = (byte) 85;
		requestFrame[1] = (byte) 170;
		requestFrame[2] = (byte) 81;
		requestFrame[3] = sequenceNumber;
		// The length is little-endian: 3 data bytes give 5, written as 05 00, in a 14-byte frame.
		requestFrame[4] = (byte) ((dataSize + 2) & 255);
		requestFrame[5] = (byte) (((dataSize + 2) >> 8) & 255);
		requestFrame[6] = commandType[0];
		requestFrame[7] = commandType[1];
		// The check covers bytes from the type onward, leaving out 55 AA and the CC 33 trailer.
		byte checkxor = (byte) ((requestFrame[2] ^ requestFrame[3])
				^ requestFrame[4] ^ requestFrame[5]
				^ requestFrame[6] ^ requestFrame[7]);
		if (dataSize > 0) {
			int j = 0;
			for (int i = 0; i < data.length; i++) {
				requestFrame[j + 8] = data[i];
				checkxor = (byte) (checkxor ^ data[i]);
				j++;
			}
		}
		// For 3 data bytes the check lands at index 11, and CC 33 at indexes 12 and 13.
		requestFrame[(dataSize + 11) - 3] = checkxor;
		requestFrame[(dataSize + 11) - 2] = (byte) 204;
		requestFrame[(dataSize + 11) - 1] = (byte) 51;

		return requestFrame;
	}

	/**
	 * 解析数据应答帧 不定长的
	 * 
	 * @param receivedData
	 * @param commandType
	 * @return 0-成功 1-失败 2-数据不完整
	 */
	public int parseResponse(byte[] receivedData, byte[] commandType) {
		int length = 1;
		int start = 0;
		lastPayload = null;
		// A lone 0x55 is taken as the start of a frame that is still arriving.
		if (receivedData.length == 1 && receivedData[0] == (byte) 0x55) {
			return 2;
		}

		for (int index = 0; index < receivedData.length; index++) {
			if ((index + 1) >= receivedData.length) {
				return 1;
			}
			if ((byte) 0x55 == receivedData[index]
					&& 0xaa == (receivedData[index + 1] & 0xff)) {
				if (index + 5 >= receivedData.length) {
					return 1;
				}
				length = ((receivedData[index + 5] << 8) & 0xff00)
						| (receivedData[index + 4] & 0xff);
				// A frame at index i with length n needs i + n + 9 bytes. For example, n = 5 at
				// index 0 needs 14 bytes.
				if (index + length + 9 > receivedData.length) {
					return 2;
				}
				start = index;
				// A frame for this command, or one with command 00 00, ends the scan. Other frames
				// are passed over, and running out of bytes returns 1.
				if (((receivedData[start + 6] & 0xff) == (commandType[0] & 0xff) && (receivedData[start + 7] & 0xff) == (commandType[1] & 0xff))
						|| (receivedData[start + 6] & 0xff) == 0x00
						&& (receivedData[start + 7] & 0xff) == 0x00) {
					break;
				}
			}
		}

		byte checkxor = (byte) ((receivedData[start + 2] ^ receivedData[start + 3])
				^ receivedData[start + 4] ^ receivedData[start + 5]
				^ receivedData[start + 6] ^ receivedData[start + 7]);

		// 如果是应答帧
		if ((byte) 0x41 == receivedData[start + 2]) {
			// 检查结束码
			if (0xcc == (receivedData[start + 7 + length] & 0xff)
					&& (byte) 0x33 == receivedData[start + 8 + length]) {
				// Data is the length minus 2 bytes, starting at offset 8. For length 5 that is
				// offsets 8 to 10, with the check at 11. No data gives an empty payload.
				lastPayload = new byte[0];
				if (length > 2) {
					lastPayload = new byte[length - 2];
					for (int index = 0; index < length - 2; index++) {
						lastPayload[index] = receivedData[start + 8 + index];
						checkxor = (byte) (checkxor
								^ receivedData[start + 8 + index]);
					}
				}
				// 检查校验码
				if (checkxor != receivedData[start + 6 + length]) {
					lastPayload = null;
					return 1;
				}
				return 0;
			}
			return 1;
		}

		// 如果是错误帧
		if ((byte) 0x45 == receivedData[start + 2]) {
			// An error frame has a fixed shape: command at 6 and 7, one code byte at 8, check at
			// 9, and CC 33 at 10 and 11.
			if (start + 11 >= receivedData.length) {
				return 1;
			}
			// 检查结束码
			if (0xcc == (receivedData[start + 10] & 0xff)
					&& (byte) 0x33 == receivedData[start + 11]) {
				// 检查校验码
				if ((byte) (checkxor ^ receivedData[start + 8]) != receivedData[start + 9]) {
					lastPayload = null;
					return 1;
				}
				// Even a valid error frame returns 1. The payload becomes the two command bytes
				// plus the code, which sendCommand inspects.
				lastPayload = new byte[] { receivedData[start + 6],
						receivedData[start + 7],
						receivedData[start + 8] };
				return 1;
			}
			return 1;
		}
		return 1;
	}

	/**
	 * 解析上报帧
	 * 
	 * @param receivedData
	 * @param commandType
	 * @param minSequence 期望的最小序号
	 * @return 0-成功 1-失败 2-数据不完整
	 */
	public int parseAck(byte[] receivedData, byte[] commandType, byte minSequence) {
		int length = 0;
		int start = 0;
		if (receivedData.length == 1 && receivedData[0] == (byte) 0x55) {
			return 2;
		}

		int index = 0;
		// Unlike parseResponse, this takes the first complete 55 AA frame whatever its command.
		while (index < receivedData.length) {
			if ((index + 1) >= receivedData.length) {
				return 1;
			}
			if ((byte) 0x55 != receivedData[index]
					|| 0xaa != (receivedData[index + 1] & 0xff)) {
				index++;
				continue;
			}
			if (index + 5 >= receivedData.length) {
				return 1;
			}
			length = ((receivedData[index + 5] << 8) & 0xff00)
					| (receivedData[index + 4] & 0xff);
			if (index + length + 9 > receivedData.length) {
				return 2;
			}
			start = index;
			break;
		}

		// 如果不是上报
		if ((byte) 0x51 != receivedData[start + 2]) {
			// Only type 0x51 is accepted. Each rejection leaves payload 00 00 plus a code: e1 for
			// the wrong type, e3 for a sequence below minSequence, e4 for the command, e2 for a bad
			// check.
			lastPayload = new byte[] { 0x00, 0x00, (byte) 0xe1 };
			return 1;
		}

		// 序号过小
		if ((receivedData[start + 3] & 0xff) < (minSequence & 0xff)) {
			lastPayload = new byte[] { 0x00, 0x00, (byte) 0xe3 };
			return 1;
		}

		// 命令类型不相等
		if (commandType[0] != receivedData[start + 6]
				|| commandType[1] != receivedData[start + 7]) {
			lastPayload = new byte[] { 0x00, 0x00, (byte) 0xe4 };
			return 1;
		}
		byte checkxor = (byte) ((receivedData[start + 2] ^ receivedData[start + 3])
				^ receivedData[start + 4] ^ receivedData[start + 5]
				^ receivedData[start + 6] ^ receivedData[start + 7]);

		// 检查结束码
		if (0xcc == (receivedData[start + 7 + length] & 0xff)
				&& (byte) 0x33 == receivedData[start + 8 + length]) {
			// 检查校验码
			for (int i = 0; i < length - 2; i++) {
				checkxor = (byte) (checkxor ^ receivedData[start + 8 + i]);
			}
			if (checkxor != receivedData[start + 6 + length]) {
				lastPayload = new byte[] { 0x00, 0x00, (byte) 0xe2 };
				return 1;
			}
			if (length > 2) {
				// Unlike parseResponse, the kept payload starts at offset 6, so it holds the two
				// command bytes followed by the data.
				lastPayload = new byte[length];
				for (int i = 0; i < length; i++) {
					lastPayload[i] = receivedData[start + 6 + i];
				}
				return 0;
			}
			return 0;
		}
		return 1;
	}

	/**
	 * Null until some parse has set it. parseResponse clears it first, so after a failed
	 * parseResponse it is null unless an error frame was read.
	 */
	public byte[] getPayload() {
		return lastPayload;
	}
}
