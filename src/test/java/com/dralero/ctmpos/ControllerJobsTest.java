package com.dralero.ctmpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dralero.StandInTestBase;
import com.dralero.command.CommandCodes;
import com.dralero.command.CommandSender;
import com.dralero.mpos.util.StringUtil;
import com.dralero.mpos.util.TlvUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Each MPOSController job against the stand-in reader: what reaches the callback, what the reader got. */
public class ControllerJobsTest extends StandInTestBase {
	private static final Charset GBK = Charset.forName("GBK");
	private MPOSController controller;
	private final Recorder recorder = new Recorder();

	/** Records each callback as "name value..." with byte arrays in hex. */
	static class Recorder extends MPOSControllerCallback {
		/**
		 * A CopyOnWriteArrayList, so the test thread can read the list while callbacks add to it
		 * from another thread.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();

		void add(String name, Object... values) {
			events.add(event(name, values));
		}

		public void onError(int code, String message) { add("error", code, message); }
		public void onDisperseTMKSuc() { add("tmk"); }
		public void onDisperseWKSuc() { add("wk"); }
		public void onCalMACSuc(byte[] mac) { add("mac", mac); }
		public void onGetTimeSuc(String time) { add("time", time); }
		public void onSetTimeSuc() { add("setTime"); }
		public void onResetSuc() { add("reset"); }
		public void onUpCASuc() { add("ca"); }
		public void onUpAIDSuc() { add("aid"); }
		public void onEndPBOCSuc() { add("endPboc"); }
		public void onSetDataOneSuc() { add("setOne"); }
		public void onGetDataOneSuc(String data) { add("getOne", data); }
		public void onSetDataTwoSuc() { add("setTwo"); }
		public void onGetDataTwoSuc(String data) { add("getTwo", data); }
		public void onCheckKeySuc(Map<String, Object> keyState) { add("checkKey", keyState.get("exist"), keyState.get("cv")); }
		public void onTerminalShowSuc() { add("show"); }
		public void onCardSwipeDetected(int state) { add("swipeDetected", state); }
		public void onPinEnterDetected(int state) { add("pinDetected", state); }
		public void onCardSwipeSuc(String pan, String expiry, String one, String two, String three) { add("swipe", pan, expiry, one, two, three); }
		public void onPinInputSuc(int len, byte[] block) { add("pin", len, block); }
		public void onStartPbocSuc(byte[] tlv, String pan, String two, String expiry, boolean fallback) {
			// The TLV is turned into a TreeMap so its tags print in sorted order and the expected
			// text does not depend on hash order.
			add("pboc", new java.util.TreeMap<>(TlvUtil.tlvToMap(tlv)), pan, two, expiry, fallback);
		}
		public void onSecondPbocSuc(byte[] icc) { add("secondPboc", icc); }
		public void onUpdateResult(int progress, boolean ok) { add("update", progress, ok); }
	}

	@Before
	public void connectReader() throws Exception {
		connect();
		controller = MPOSController.getInstance(context);
	}

	/**
	 * Waits until at least count callbacks have arrived and returns a copy, so later callbacks do
	 * not change what the caller checks.
	 */
	private List<String> await(int count) throws InterruptedException {
		waitFor(() -> recorder.events.size() >= count);
		return new ArrayList<>(recorder.events);
	}

	/**
	 * The last data the reader got for this command, in hex; byte2HexStr turns null into an empty
	 * string.
	 */
	private String sent(byte[] cmd) {
		return StringUtil.byte2HexStr(reader.lastData(cmd));
	}

	private static byte[] hexBytes(String hex) {
		return StringUtil.hexStr2Bytes(hex);
	}

	/**
	 * GBK bytes of the text in hex, the encoding the asserted frames use for Chinese text.
	 */
	private static String hex(String text) {
		return StringUtil.byte2HexStr(text.getBytes(GBK));
	}

	@Test
	public void resetAsTheFirstCommand() throws Exception {
		// currentCommand is set to null through reflection, so reset runs with no previous command
		// recorded.
		ReflectionHelpers.setStaticField(CommandSender.class, "currentCommand", null);
		controller.reset(recorder);
		assertEquals(List.of("reset"), await(1));
		assertEquals("", sent(CommandCodes.CMD_1_7));
	}

	@Test
	public void getTime() throws Exception {
		reader.answer(CommandCodes.CMD_1_8, "20261216214500".getBytes());
		controller.getTime(recorder);
		assertEquals(List.of("time 20261216214500"), await(1));
	}

	@Test
	public void setTime() throws Exception {
		controller.setTime("20261216214500".getBytes(), recorder);
		assertEquals(List.of("setTime"), await(1));
		assertEquals(hex("20261216214500"), sent(CommandCodes.CMD_1_9));
	}

	@Test
	public void updateAppSendsTheFirmwareInChunks() throws Exception {
		byte[] firmware = new byte[2500];
		for (int i = 0; i < firmware.length; i++) {
			firmware[i] = (byte) i;
		}
		final List<byte[]> requests = new CopyOnWriteArrayList<>();
		// Request: op, offset (4), length (2), chunk. Answer: op, "00", the next offset.
		reader.answer(CommandCodes.CMD_3_1, request -> {
			requests.add(request);
			// The next offset is the request's offset plus its chunk size, the bytes past the
			// seven header bytes: for a 1000-byte chunk at offset 1000 the answer carries 2000.
			int next = StringUtil.byteArrayToInt(Arrays.copyOfRange(request, 1, 5)) + request.length - 7;
			byte[] answer = new byte[] { request[0], '0', '0', 0, 0, 0, 0 };
			System.arraycopy(StringUtil.intToByteArray(next), 0, answer, 3, 4);
			return answer;
		});
		// An unreadable stream ends in onError and sends nothing; the next upload still runs.
		controller.updateApp(new InputStream() {
			public int available() { return firmware.length; }
			public int read() throws IOException { throw new IOException("unreadable"); }
		}, recorder);
		assertEquals(List.of("error 4 非法参数"), await(1));
		// Clearing the events makes the next await count only the second upload's callbacks.
		recorder.events.clear();
		// A second call while the first upload runs is ignored.
		controller.updateApp(new ByteArrayInputStream(firmware), recorder);
		controller.updateApp(new ByteArrayInputStream(firmware), recorder);
		// The 2500 bytes go in chunks of 1000, 1000 and 500, so progress reads 40, 80 and 100
		// percent.
		assertEquals(List.of("update 40 true", "update 80 true", "update 100 true"), await(3));
		// The upload's last request, op 03, is answered after "update 100": wait until the SDK has its
		// answer, so the upload thread cannot outlive the test.
		waitFor(() -> requests.size() == 5 && CommandSender.lastResponse != null);
		// Op 01 opens the upload with offset and length zero, and its answer gives next offset 0.
		assertEquals("01000000000000", StringUtil.byte2HexStr(requests.get(0)));
		// The length bytes read as the decimal digits 1000 and 0500, for chunks at offsets 3E8
		// (1000) and 7D0 (2000).
		assertEquals("02000003E81000", StringUtil.byte2HexStr(Arrays.copyOf(requests.get(2), 7)));
		assertEquals("02000007D00500", StringUtil.byte2HexStr(Arrays.copyOf(requests.get(3), 7)));
		assertEquals("03000000000000", StringUtil.byte2HexStr(requests.get(4)));
		java.io.ByteArrayOutputStream chunks = new java.io.ByteArrayOutputStream();
		for (byte[] r : requests.subList(1, 4)) {
			chunks.write(r, 7, r.length - 7);
		}
		// The three op 02 chunks, with their seven header bytes cut off, join back into the whole
		// firmware.
		assertArrayEquals(firmware, chunks.toByteArray());
	}

	@Test
	public void disperseTMK() throws Exception {
		controller.disperseTMK(5, hexBytes("00112233445566778899AABBCCDDEEFF"), recorder);
		assertEquals(List.of("tmk"), await(1));
		// Index 5 shows as 05 and the 16-byte key length as 10 before the key.
		assertEquals("070510" + "00112233445566778899AABBCCDDEEFF", sent(CommandCodes.CMD_2_1));
	}

	@Test
	public void disperseWKeyTakes16And12And20ByteKeys() throws Exception {
		String key = "00112233445566778899AABBCCDDEEFF";
		// The middle key is 8 bytes plus a 4-byte check value; it is sent doubled to 16 bytes with
		// its check, while the first key, given without a check, gets 00000000.
		controller.disperseWKey(1, hexBytes(key), hexBytes("0011223344556677" + "C1C2C3C4"),
				hexBytes(key + "D1D2D3D4"), recorder);
		assertEquals(List.of("wk"), await(1));
		// Type 80, index, then for each key: slot 99 - index, length 16, key, check value.
		assertEquals("8001" + "6210" + key + "00000000" + "6210" + "00112233445566770011223344556677" + "C1C2C3C4"
				+ "6210" + key + "D1D2D3D4", sent(CommandCodes.CMD_2_2));
		// An empty key keeps its 16-byte slot, so the next key stays in place.
		controller.disperseWKey(1, hexBytes(key), new byte[0], hexBytes(key), recorder);
		await(2);
		assertEquals("8001" + "6210" + key + "00000000" + "6200" + "00000000000000000000000000000000" + "00000000"
				+ "6210" + key + "00000000", sent(CommandCodes.CMD_2_2));
	}

	@Test
	public void checkKey() throws Exception {
		reader.answer(CommandCodes.CMD_2_5, hexBytes("01A1B2C3D4"));
		controller.checkKey(2, recorder);
		// The answer's first byte 01 becomes exist true and the four bytes after it the check
		// value.
		assertEquals(List.of("checkKey true A1B2C3D4"), await(1));
		assertEquals("0282", sent(CommandCodes.CMD_2_5));
	}

	@Test
	public void calMac() throws Exception {
		reader.answer(CommandCodes.CMD_2_3, hexBytes("0102030405060708"));
		controller.calMac(1, hexBytes("AABBCC"), recorder);
		assertEquals(List.of("mac 0102030405060708"), await(1));
		// 62 is key slot 99 - 1 for index 1, and 0003 the data length of AABBCC, high byte first.
		assertEquals("03620003AABBCC", sent(CommandCodes.CMD_2_3));
	}

	@Test
	public void startSwipeReadsPanExpiryAndTracks() throws Exception {
		// The report set up for CMD_3_3 carries byte 0, which arrives as swipeDetected 0.
		reader.report(CommandCodes.CMD_3_3, CommandCodes.CMD_3_2, new byte[] { 0 });
		// PAN (10) | expiry (2) | len + track 1 | len + track 2 | len + track 3
		reader.answer(CommandCodes.CMD_4_3, hexBytes("6222021234567890123F" + "2812" + "021122" + "036222D2" + "023344"));
		controller.startSwipe(1, 3, 0, 1, "消费", "000000000100", recorder);
		// The PAN drops its trailing F, and each track is the bytes after its length byte: 02
		// gives 1122, 03 gives 6222D2.
		assertEquals(List.of("swipeDetected 0", "swipe 6222021234567890123 2812 1122 6222D2 3344"), await(2));
		// The 4 GBK bytes of 消费 are padded with six spaces (20) to 10 bytes, and the amount's 12
		// digits fill 6 bytes.
		assertEquals("01" + "0000000000000000" + "0300" + hex("消费") + "202020202020" + "000000000100" + "0000"
				+ "01FF63", sent(CommandCodes.CMD_3_3));
	}

	@Test
	public void startInputPINDeliversLengthAndBlock() throws Exception {
		reader.report(CommandCodes.CMD_4_6, CommandCodes.CMD_4_2, new byte[] { 0 });
		reader.answer(CommandCodes.CMD_4_4, hexBytes("06" + "1122334455667788"));
		// The card digits sent are the 12 before the PAN's last digit, 123456789012, left-padded
		// with zeros to 16; here the text is padded with zero bytes, not spaces.
		controller.startInputPIN(6, 4, 1, 0, "6222021234567890123", "消费", "000000000100", "请输入", recorder);
		// The answer's first byte 06 is the PIN length and the next eight bytes the block.
		assertEquals(List.of("pinDetected 0", "pin 6 1122334455667788"), await(2));
		// Flags (8), pwdLen, min, max, key slot 99 - 1, card digits, text (10), amount, bypass, display.
		assertEquals("0000000000000000" + "00" + "04" + "06" + "62" + "0000123456789012" + hex("消费") + "000000000000"
				+ "000000000100" + "01" + "06" + hex("请输入"), sent(CommandCodes.CMD_4_6));
	}

	@Test
	public void updateCA() throws Exception {
		controller.updateCA(1, hexBytes("9F0605A000000333"), recorder);
		assertEquals(List.of("ca"), await(1));
		// The CA index byte 01 comes before the TLV, which is passed on unchanged.
		assertEquals("019F0605A000000333", sent(CommandCodes.CMD_5_1));
	}

	@Test
	public void updateAID() throws Exception {
		controller.updateAID(2, hexBytes("9F0607A0000003330101"), recorder);
		assertEquals(List.of("aid"), await(1));
		// As with updateCA, index 02 precedes the unchanged TLV.
		assertEquals("029F0607A0000003330101", sent(CommandCodes.CMD_5_2));
	}

	@Test
	public void startPBOCForwardsTheWantedTagsAndExpiry() throws Exception {
		reader.report(CommandCodes.CMD_5_3, CommandCodes.CMD_5_4, new byte[] { 0 });
		reader.answer(CommandCodes.CMD_5_5, hexBytes("03" + "0000000000000000" + "9F26081122334455667788" + "9F270180"
				+ "950500000000005F340101" + "5A0A6222021234567890123F" + "DF010199" + "570E6222021234567890123D28122010"));
		controller.startPBOC(hexBytes("9F0206000000000100"), recorder);
		// Of the answer's tags only 95, 9F26 and 9F27 reach the map; the PAN comes from 5A, track
		// 2 from 57, and the expiry 2812 matches the four digits after D in 57.
		assertEquals(List.of("pboc {95=0000000000, 9F26=1122334455667788, 9F27=80} 6222021234567890123F 6222021234567890123D28122010 2812 false"),
				await(1));
		assertEquals("9F0206000000000100", sent(CommandCodes.CMD_5_3));
	}

	@Test
	public void secondPBOCSends8AAndDeliversTheReadersData() throws Exception {
		reader.report(CommandCodes.CMD_5_6, CommandCodes.CMD_5_7, new byte[] { 0 });
		reader.answer(CommandCodes.CMD_5_8, hexBytes("9F2608AABBCCDDEEFF0011"));
		controller.secondPBOC("00".getBytes(), hexBytes("9F360200019108A1A2A3A4A5A6A7A8"), recorder);
		assertEquals(List.of("secondPboc 9F2608AABBCCDDEEFF0011"), await(1));
		// 8A holds the bytes of "00", 3030, and 91 is copied from the given TLV; its 9F36 is not
		// sent.
		assertEquals(Map.of("8A", "3030", "91", "A1A2A3A4A5A6A7A8"), TlvUtil.tlvToMap(reader.lastData(CommandCodes.CMD_5_6)));
	}

	@Test
	public void endPBOC() throws Exception {
		controller.endPBOC(1, recorder);
		assertEquals(List.of("endPboc"), await(1));
		// The single argument 1 is the whole data.
		assertEquals("01", sent(CommandCodes.CMD_5_9));
	}

	@Test
	public void userDefinedDataOneIsSetAndRead() throws Exception {
		reader.answer(CommandCodes.CMD_1_5, hexBytes("003306" + hex("主机01")));
		controller.setUserDefinedDataOne("主机01", recorder);
		await(1);
		controller.getUserDefinedDataOne(recorder);
		assertEquals(List.of("setOne", "getOne 主机01"), await(2));
		// For the 6 GBK bytes of 主机01, 0033 is followed by 0007, the text length plus one for its
		// length byte, then 06 and the text.
		assertEquals("0033000706" + hex("主机01"), sent(CommandCodes.CMD_1_4));
		// The read request sends 0033 then 0021; the answer's 06 gives the length of the text that
		// follows.
		assertEquals("00330021", sent(CommandCodes.CMD_1_5));
	}

	@Test
	public void userDefinedDataTwoIsSetAndRead() throws Exception {
		reader.answer(CommandCodes.CMD_1_5, hexBytes("005402" + hex("AB")));
		controller.setUserDefinedDataTwo("AB", recorder);
		await(1);
		controller.getUserDefinedDataTwo(recorder);
		assertEquals(List.of("setTwo", "getTwo AB"), await(2));
		// Two bytes of text give 0003 and 02, with 0054 in place of 0033.
		assertEquals("0054000302" + hex("AB"), sent(CommandCodes.CMD_1_4));
		assertEquals("00540021", sent(CommandCodes.CMD_1_5));
	}

	@Test
	public void merchantTerminalAndPsamAreTheReadersText() throws Exception {
		// One canned answer serves all three getters, chosen by the second request byte: 11 for
		// merchant, 22 for terminal, anything else for the PSAM text.
		reader.answer(CommandCodes.CMD_1_5, request -> (request[1] == 0x11 ? "898100012340001"
				: request[1] == 0x22 ? "12345678" : "PSAM01").getBytes());
		// These getters return their text directly instead of through a callback.
		assertEquals("898100012340001", controller.getMchntCD());
		assertEquals("12345678", controller.getTermID());
		assertEquals("PSAM01", controller.getPsam());
	}

	@Test
	public void terminalShowSendsTheThreeLines() throws Exception {
		controller.terminalShow(0, "请刷卡", 1, "金额", 2, "100.00", 30, recorder);
		assertEquals(List.of("show"), await(1));
		// Each line is its row number and GBK length before the text, and the timeout 30 ends the
		// data as 1E.
		assertEquals("0006" + hex("请刷卡") + "0104" + hex("金额") + "0206" + hex("100.00") + "1E", sent(CommandCodes.CMD_7_1));
	}

	@Test
	public void badArgumentsEndInOnError4() throws Exception {
		assertEquals("error 4 参数主密钥为空", first(() -> controller.disperseTMK(5, null, recorder)));
		// Each bad argument ends in onError with code 4 and a message for that argument.
		assertEquals("error 4 非法数据：主密钥长度只能为16", first(() -> controller.disperseTMK(5, new byte[8], recorder)));
		assertEquals("error 4 非法参数", first(() -> controller.disperseWKey(1, new byte[10], null, null, recorder)));
		assertEquals("error 4 非法数据：时间长度必须为14", first(() -> controller.setTime(new byte[13], recorder)));
		// A 4-digit amount fails the 6-byte amount check.
		assertEquals("error 4 非法数据：金额长度必须为6", first(() -> controller.startSwipe(1, 3, 0, 1, null, "0100", recorder)));
	}

	@Test
	public void readerErrorsEndInOnError() throws Exception {
		reader.error(CommandCodes.CMD_2_5, 3);
		// Reader error code 3 arrives as code 3 with its message.
		assertEquals("error 3 CHECKVALUE错误", first(() -> controller.checkKey(2, recorder)));
		reader.answer(CommandCodes.CMD_1_5, hexBytes("0054FF"));
		// An FF length byte in the answer turns into error 4 instead of data.
		assertEquals("error 4 未设置数据", first(() -> controller.getUserDefinedDataTwo(recorder)));
	}

	/** The first callback of one call. */
	private String first(Runnable call) throws InterruptedException {
		// Clearing first makes await(1) return this call's callback, not an earlier one.
		recorder.events.clear();
		call.run();
		return await(1).get(0);
	}
}
