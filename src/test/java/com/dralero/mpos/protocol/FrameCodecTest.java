/*
 * Checks FrameCodec against frames built by hand: a request frame compared byte by byte, a device
 * answer read back, a corrupted checksum, an error frame, a report matched by sequence and
 * command, and a truncated frame. In these cases parseResponse and parseAck return 0 on success, 1
 * on a refused frame and 2 on an incomplete one. getPayload holds the result of the latest parse.
 */
package com.dralero.mpos.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrameCodecTest {
	private static final byte[] CMD = { 0x01, 0x09 };

	/** The device's frame for a request: the given type, same sequence and command, XOR over type..data. */
	private static byte[] answer(byte[] request, byte type, byte[] data) {
		byte[] frame = new byte[11 + data.length];
		System.arraycopy(request, 0, frame, 0, 8);
		frame[2] = type;
		// The length counts the two command bytes along with the data, low byte first, so 2 data
		// bytes give 4.
		frame[4] = (byte) (data.length + 2);
		frame[5] = 0;
		System.arraycopy(data, 0, frame, 8, data.length);
		byte xor = 0;
		// The XOR starts at index 2, so it covers type, sequence, length, command and data but not
		// the 55 AA start bytes.
		for (int i = 2; i < 8 + data.length; i++) {
			xor ^= frame[i];
		}
		frame[8 + data.length] = xor;
		frame[9 + data.length] = (byte) 0xCC;
		frame[10 + data.length] = 0x33;
		return frame;
	}

	@Test
	public void requestAnsweredWithDataIsReadBack() {
		FrameCodec codec = new FrameCodec();
		byte[] request = codec.buildFrame((byte) 7, CMD, new byte[] { 1, 2, 3 });
		// Three data bytes give length 5 at index 4, with 0 as its high byte.
		assertArrayEquals(new byte[] { 0x55, (byte) 0xAA, 0x51, 7, 5, 0, 1, 9, 1, 2, 3, (byte) (0x51 ^ 7 ^ 5 ^ 1 ^ 9 ^ 1 ^ 2 ^ 3), (byte) 0xCC, 0x33 }, request);

		byte[] reply = answer(request, (byte) 0x41, new byte[] { 0x20, 0x26 });
		assertEquals(0, codec.parseResponse(reply, CMD));
		assertArrayEquals(new byte[] { 0x20, 0x26 }, codec.getPayload());

		// Index 10 of this 13-byte reply is the XOR byte, so flipping one of its bits fails the
		// check.
		reply[10] ^= 1;
		assertEquals(1, codec.parseResponse(reply, CMD));

		// Command bytes above 0x7F test that command matching does not depend on the sign of the
		// bytes.
		byte[] highCmd = { (byte) 0x81, (byte) 0x90 };
		assertEquals(0, codec.parseResponse(answer(codec.buildFrame((byte) 8, highCmd, null), (byte) 0x41, new byte[] { 5 }), highCmd));
		assertArrayEquals(new byte[] { 5 }, codec.getPayload());
	}

	@Test
	public void errorFrameKeepsCommandAndCode() {
		FrameCodec codec = new FrameCodec();
		byte[] reply = answer(codec.buildFrame((byte) 1, CMD, null), (byte) 0x45, new byte[] { 0x0C });
		assertEquals(1, codec.parseResponse(reply, CMD));
		// An error frame still yields 1, and its payload keeps the command bytes ahead of the
		// device's code.
		assertArrayEquals(new byte[] { 1, 9, 0x0C }, codec.getPayload());
	}

	@Test
	public void reportIsTakenFromTheExpectedSequenceOn() {
		FrameCodec codec = new FrameCodec();
		byte[] report = answer(codec.buildFrame((byte) 5, CMD, null), (byte) 0x51, new byte[] { 0x04 });
		assertEquals(0, codec.parseAck(report, CMD, (byte) 5));
		assertArrayEquals(new byte[] { 1, 9, 0x04 }, codec.getPayload());
		assertEquals(1, codec.parseAck(report, CMD, (byte) 6));
		assertArrayEquals(new byte[] { 0, 0, (byte) 0xE3 }, codec.getPayload());
		// A report for another command is refused, even when only one command byte differs.
		assertEquals(1, codec.parseAck(report, new byte[] { 0x01, 0x08 }, (byte) 5));
		assertArrayEquals(new byte[] { 0, 0, (byte) 0xE4 }, codec.getPayload());
	}

	@Test
	public void shortFrameIsIncomplete() {
		byte[] request = new FrameCodec().buildFrame((byte) 1, CMD, new byte[4]);
		// The 15-byte frame (8 header, 4 data, 3 trailer) cut to 10 bytes is reported as
		// incomplete with 2.
		assertEquals(2, new FrameCodec().parseResponse(java.util.Arrays.copyOf(request, 10), CMD));
	}
}
