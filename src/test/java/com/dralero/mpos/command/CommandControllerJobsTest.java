package com.dralero.mpos.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralero.StandInTestBase;
import com.dralero.error.PosException;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.model.CommandReturn;
import com.dralero.mpos.model.Transactioninfo;
import com.dralero.mpos.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

/** Each CommandController job against the stand-in reader: what reaches the listener, what the reader got. */
public class CommandControllerJobsTest extends StandInTestBase {
	private static final String AMOUNT = "000000000100";
	/**
	 * Nineteen digits, so the magnetic answer pads it with F to ten whole bytes; in tag 57 it plus
	 * D28122010 makes 28 digits, the 0E (14) bytes the tag declares.
	 */
	private static final String CARD = "6222021234567890123";
	/**
	 * Filled by listener callbacks and polled by the test thread through waitFor, so it needs a
	 * list that tolerates reads during writes.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private CommandController controller;

	/** Records each event as "name value..." with byte arrays in hex. */
	class Recorder implements CommandStateChangedListener {
		void add(String name, Object... values) {
			events.add(event(name, values));
		}

		public void onWaitingcard() { add("waiting"); }
		public void onIcinsert() { add("ic"); }
		public void onNFCinsert() { add("nfc"); }
		public void onTimeout() { add("timeout"); }
		public void onConnectSuccess() { add("connected"); }
		public void onConnectErr() { add("connectErr"); }
		public void onGetKsn(String ksn) { add("ksn", ksn); }
		public void OnGetCardNoExpiryDate(String card, String expiry) { add("cardNoExpiry", card, expiry); }
		public void onGetCardNoExpiryDate(String card, String csn, String expiry) { add("cardNoCsnExpiry", card, csn, expiry); }
		public void OnReadCard(CommandReturn r) {
			add("card", r.getCardType(), r.getReturn_CardNo(), r.getCardexpiryDate(), r.getReturn_Track2(), r.getReturn_Track3(),
					r.getCardSerial(), r.getReturn_PSAMRandom(), r.getReturn_PSAMPIN());
		}
		public void onAgainSwiper() { add("again"); }
		public void onPinEnterDetected(int count) { add("pin", count); }
		public void onICAfterInputPin() { add("icAfterPin"); }
		public void onCancleStatEmvSwiper() { add("cancel"); }
		public void onError(int code, String message) { add("error", code, message); }
	}

	/**
	 * Clearing after the connect leaves each test's list holding only the events of its own job.
	 */
	@Before
	public void connectReader() throws Exception {
		controller = new CommandController(context, new Recorder());
		connect();
		waitFor(() -> events.contains("connected"));
		events.clear();
	}

	private List<String> await(String last) throws InterruptedException {
		// Stopping on any error event too lets a failing flow return at once with the error in the
		// list, so the assertion shows it; the copy is a snapshot that later events cannot change.
		waitFor(() -> events.contains(last) || events.stream().anyMatch(e -> e.startsWith("error")));
		return new ArrayList<>(events);
	}

	private String sent(byte[] cmd) {
		return StringUtil.byte2HexStr(reader.lastData(cmd));
	}

	/**
	 * Waits until the reader has received what the threads a flow starts as it ends send: the
	 * resets-th reset and, with endPboc, endPBOC's request. The last of them must be answered too,
	 * so that they cannot cross the next test's requests.
	 */
	private void awaitClosing(int resets, boolean endPboc) throws InterruptedException {
		// The reader's counts run over the whole test, so a second flow in the same test waits for
		// 2 resets, not 1.
		waitFor(() -> reader.count(CommandCodes.CMD_1_7) == resets && reader.count(CommandCodes.CMD_2_4) == (endPboc ? 1 : 0)
				&& CorresponseUtil.lastResponse != null);
	}

	private static byte[] bytes(String hex) {
		return StringUtil.hexStr2Bytes(hex);
	}

	/** The reader reports status after the amount request. */
	private void cardStatus(int status) {
		// The tests use 0 for a magnetic read, 5 for an IC card, 7 for contactless, 4 for a cancel
		// and 3 for a timeout, judged by the events each one yields.
		reader.report(CommandCodes.CMD_3_4, CommandCodes.CMD_3_2, new byte[] { (byte) status });
	}

	/** PIN entered: a 0 status report after the PIN request, and the PIN block with the PSAM's number. */
	private void pinEntered() {
		reader.report(CommandCodes.CMD_1_5, CommandCodes.CMD_0_2, new byte[] { 0 });
		// The card event shows the eight-byte block 1122334455667788 followed by B1B2B3B4, the
		// four bytes after the leading 00.
		reader.answer(CommandCodes.CMD_1_3, bytes("00B1B2B3B4000000" + "01" + "1122334455667788"));
	}

	/** An IC read: result 03, PSAM random, track 2, then 5F34 and 57 in TLV. */
	private static byte[] icData() {
		// 5F34 with length 01 gives the card serial 01; in tag 57 the four digits after D, 2812,
		// become the expiry.
		return bytes("0300C1C2C3C4000000" + "036222D2" + "5F340101" + "570E" + CARD + "D28122010");
	}

	private void swipe() throws PosException {
		// The 30000 timeout reaches the reader as 1E, 30 seconds, and 112233 goes out as the
		// random bytes after the leading 07.
		controller.statEmvSwiper(0, 0, 0, 0, 0, bytes("112233"), AMOUNT, null, 30000, new Transactioninfo());
	}

	@Test
	public void setKeySendsNameIdAndKey() throws Exception {
		String key = "00112233445566778899AABBCCDDEEFF";
		assertTrue(controller.setKey("DRALERO MERCHANT 001", "8981000123400019", key));
		assertEquals(StringUtil.str2HexStr("DRALERO MERCHANT 001" + "8981000123400019") + key, sent(CommandCodes.CMD_1_14));
		// Shorter fields are zero-padded to 20 and 16 bytes.
		assertTrue(controller.setKey("DRALERO", "89810001", key));
		// DRALERO is 7 bytes, so 13 zero bytes (26 hex digits) follow it; 89810001 is 8 bytes, so
		// 8 zero bytes follow. In the first call both fields already fill 20 and 16 bytes.
		assertEquals(StringUtil.str2HexStr("DRALERO") + "00000000000000000000000000" + StringUtil.str2HexStr("89810001")
				+ "0000000000000000" + key, sent(CommandCodes.CMD_1_14));
	}

	@Test
	public void getKsn() throws Exception {
		reader.answer(CommandCodes.CMD_1_13, "FFFF9876543210E00001".getBytes());
		// The answer is ASCII text and the event carries the same text, so the KSN is taken as
		// characters, not as hex.
		controller.get_Ksn();
		assertEquals(List.of("ksn FFFF9876543210E00001"), events);
	}

	@Test
	public void updateTerminalParametersByFlagAndMode() throws Exception {
		// Flag 0 sends no request at all; flag 1 sends 01 alone in mode 0, and 02 followed by the
		// TLV in mode 1.
		assertTrue(controller.updateTerminalParameters(0, 0, null));
		assertNull(reader.lastData(CommandCodes.CMD_1_9));
		assertTrue(controller.updateTerminalParameters(1, 0, null));
		assertEquals("01", sent(CommandCodes.CMD_1_9));
		assertTrue(controller.updateTerminalParameters(1, 1, "9F0607A0000003330101"));
		assertEquals("029F0607A0000003330101", sent(CommandCodes.CMD_1_9));
	}

	@Test
	public void magneticCardWithPin() throws Exception {
		cardStatus(0);
		// After 00, the PSAM random A1A2A3A4 and three zero bytes come the padded card number, the
		// expiry 2812, then track 2 and track 3, each behind a byte count: 03 for 6222D2, 02 for
		// 3344.
		reader.answer(CommandCodes.CMD_3_5, bytes("00A1A2A3A4000000" + CARD + "F" + "2812" + "036222D2" + "023344"));
		pinEntered();
		swipe();
		String card = "card 0 " + CARD + " 2812 6222D2 3344 null A1A2A3A4 1122334455667788B1B2B3B4";
		// The PIN event comes before the card event, and the magnetic card has a track 3 but a
		// null serial.
		assertEquals(List.of("waiting", "pin 0", card), await(card));
		awaitClosing(1, false);
		// 07, random, 00, timeout in seconds, ten spaces, amount, 00000001
		assertEquals("07112233001E" + "20202020202020202020" + AMOUNT + "00000001", sent(CommandCodes.CMD_3_4));
		// PIN request: eight FF, timeout 60, lengths 4 to 6, ten spaces, amount, style 0, no card.
		assertEquals("FFFFFFFFFFFFFFFF3C0406" + "20202020202020202020" + AMOUNT + "0000", sent(CommandCodes.CMD_1_5));
	}

	@Test
	public void icCardIsReadThroughPboc() throws Exception {
		cardStatus(5);
		reader.report(CommandCodes.CMD_5_3, CommandCodes.CMD_5_4, new byte[] { 0 });
		reader.answer(CommandCodes.CMD_5_5, icData());
		pinEntered();
		swipe();
		// An IC read reports card type 1, no track 3 and the serial from 5F34, and ends with
		// icAfterPin after the card event.
		assertEquals(List.of("waiting", "ic", "pin 0", "card 1 " + CARD + " 2812 6222D2 null 01 C1C2C3C4 1122334455667788B1B2B3B4",
				"icAfterPin"), await("icAfterPin"));
	}

	@Test
	public void contactlessCard() throws Exception {
		// Same card data as the IC test, but behind status 7 and the CMD_5_14 to CMD_5_16
		// exchange; the card type becomes 2 and the flow also ends with an endPBOC request.
		cardStatus(7);
		reader.report(CommandCodes.CMD_5_14, CommandCodes.CMD_5_15, new byte[] { 0 });
		reader.answer(CommandCodes.CMD_5_16, icData());
		pinEntered();
		swipe();
		String card = "card 2 " + CARD + " 2812 6222D2 null 01 C1C2C3C4 1122334455667788B1B2B3B4";
		assertEquals(List.of("waiting", "nfc", "pin 0", card), await(card));
		awaitClosing(1, true);
	}

	@Test
	public void cancelAndTimeoutReports() throws Exception {
		cardStatus(4);
		swipe();
		assertEquals(List.of("waiting", "cancel"), await("cancel"));
		// The cancelled flow's own reset must reach the reader before the next flow starts.
		awaitClosing(1, false);
		// Clearing here means the second await lists only the timeout flow's events.
		events.clear();
		cardStatus(3);
		swipe();
		assertEquals(List.of("waiting", "timeout"), await("timeout"));
		// The count still holds the cancelled flow's reset, hence 2.
		awaitClosing(2, false);
	}

	@Test
	public void cardNoAndExpiryOfAMagneticCard() throws Exception {
		cardStatus(0);
		// Here FF follows track 2 in place of a track 3, and the event carries only the card
		// number and expiry.
		reader.answer(CommandCodes.CMD_3_5, bytes("00A1A2A3A4000000" + CARD + "F" + "2812" + "036222D2" + "FF"));
		controller.getCardNoExpiryDate();
		assertEquals(List.of("waiting", "cardNoExpiry " + CARD + " 2812"), await("cardNoExpiry " + CARD + " 2812"));
		awaitClosing(1, false);
	}

	@Test
	public void cardNoCsnAndExpiryOfAnIcCard() throws Exception {
		cardStatus(5);
		reader.report(CommandCodes.CMD_5_3, CommandCodes.CMD_5_4, new byte[] { 0 });
		reader.answer(CommandCodes.CMD_5_5, icData());
		controller.getCardNoExpiryDate();
		// An IC card yields the three-value callback, with the serial 01 from 5F34 between the
		// number and the expiry.
		String card = "cardNoCsnExpiry " + CARD + " 01 2812";
		assertEquals(List.of("waiting", "ic", card), await(card));
		awaitClosing(1, true);
	}

	@Test
	public void secondIssuanceSends8AAndTheScript() throws Exception {
		reader.report(CommandCodes.CMD_2_1, CommandCodes.CMD_2_2, new byte[] { 0 });
		reader.answer(CommandCodes.CMD_2_3, bytes("9F5B0100"));
		assertEquals(1, controller.secondIssuance("00", "9F1804AABBCCDD"));
		// "00" goes out as tag 8A, length 02, then its ASCII bytes 30 30, with the script appended
		// unchanged.
		assertEquals("8A023030" + "9F1804AABBCCDD", sent(CommandCodes.CMD_2_1));
		awaitClosing(1, true);
	}

	@Test
	public void getMac() throws Exception {
		reader.answer(CommandCodes.codeMac, bytes("0102030405060708"));
		CommandReturn mac = controller.get_MAC(0, 1, bytes("112233"), bytes("AABB"));
		assertEquals("0102030405060708", StringUtil.byte2HexStr(mac.getReturn_PSAMMAC()));
		// The request is the random 112233, then 01, then 0002 as the length of the two bytes
		// AABB, then the data itself.
		assertEquals("112233" + "01" + "0002" + "AABB", sent(CommandCodes.codeMac));
	}

	@Test
	public void releaseAllInitsTheReaderAndDisconnects() throws Exception {
		controller.releaseAll();
		// CMD_1_7 goes out with no data; it is the same request that awaitClosing counts as a
		// reset. BluetoothIO's state reads 0 afterwards.
		assertEquals("", sent(CommandCodes.CMD_1_7));
		assertEquals(0, BluetoothIO.getInstance().getState());
	}

	@Test
	public void nullAmountAndReaderErrorThrowPosException() throws Exception {
		try {
			controller.statEmvSwiper(0, 0, 0, 0, 0, bytes("112233"), null, null, 30000, null);
			fail();
		} catch (PosException e) {
			assertEquals(4, e.getCode());
		}
		// Error code 2 on the KSN request comes back as a PosException carrying the message the
		// controller maps to that code.
		reader.error(CommandCodes.CMD_1_13, 2);
		try {
			controller.get_Ksn();
			fail();
		} catch (PosException e) {
			assertEquals("工作密钥不存在", e.getMessage());
		}
	}
}
