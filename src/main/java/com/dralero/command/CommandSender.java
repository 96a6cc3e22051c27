package com.dralero.command;

import com.dralero.mpos.bluetooth.BLECommandController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.command.CorresponseUtil;
import com.dralero.mpos.protocol.FrameCodec;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends one command frame over Bluetooth and blocks until a reply arrives, the wait times out or
 * the connection is lost. The state is static and shared with ReportController, so commands and
 * reports draw on one sequence counter and one reply queue.
 */
public class CommandSender {

	public static int sequenceNumber = 0;
	public static boolean replyPending = false;
	public static byte[] lastResponse = null;
	public static FrameCodec frameCodec = new FrameCodec();
	public static int totalSent = 0;
	private int timeoutMillis = 1000;
	private static byte[] currentCommand = null;

	public synchronized int sendCommand(byte[] commandType, byte[] payload,
			int flag, TimeoutType timeoutType) {
		currentCommand = commandType;
		// The sequence number runs from 1 to 255 and then wraps to 1, never 0: 255 becomes 256,
		// which is reset to 1.
		sequenceNumber++;
		if (sequenceNumber > 0xff) {
			sequenceNumber = 1;
		}
		// 2: 未收到应答
		int result = 2;
		lastResponse = null;
		byte[] outputFrame = frameCodec.buildFrame((byte) sequenceNumber,
				commandType, payload);
		BluetoothIO.getInstance().write(outputFrame);
		// SHORT waits 3000 ms, ONE waits 1000 ms, and MIDDLE and LONG wait 5000 ms.
		switch (timeoutType) {
		case SHORT:
			timeoutMillis = 3000;
			break;
		case ONE:
			timeoutMillis = 1000;
			break;
		default:
			timeoutMillis = 5000;
			break;
		}
		byte[] inputFrame = receive(timeoutMillis);
		// The result stays 2, with no payload, when nothing arrived before the timeout or the link
		// dropped.
		if (inputFrame != null) {
			result = frameCodec.parseResponse(inputFrame, commandType);
			inputFrame = null;
		}
		lastResponse = result == 2 ? null : frameCodec.getPayload();

		// 错误应答 0xe3 时序号再加一
		if (1 == result && null != lastResponse && lastResponse.length > 0
				&& 0x00 == lastResponse[0] && 0x00 == lastResponse[1]) {
			// An error frame leaves a payload of 00 00 followed by a code byte. parseAck sets code
			// 0xe3 for a sequence number below the expected one, and on that code the counter
			// advances one extra step.
			switch (lastResponse[2]) {
			case (byte) 0xe3:
				sequenceNumber++;
				break;

			default:
				break;
			}
		}

		return result;
	}

	private static Timer timeoutTimer;
	private static volatile boolean responseReceived = false;
	private static byte[] receivedData = null;
	public static List<byte[]> responseQueue = CorresponseUtil.responseQueue;
	public static boolean reportPending = false;

	/**
	 * Fires once: it stops its own timer and sets the flag that ends the wait loop in receive.
	 */
	static class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			timeoutTimer.cancel();
			responseReceived = true;
		}
	}

	/**
	 * Does nothing before the first sendCommand, since currentCommand starts null. Matching is by
	 * identity against the CommandCodes constants. For the listed commands it ends the current
	 * wait at once, as a timeout would. During a report it also marks the report pending, so
	 * sendReport answers with code 0x33.
	 */
	public static void cancelTimeout() {

		if (currentCommand != null && (currentCommand.equals(CommandCodes.CMD_3_1)
				|| currentCommand.equals(CommandCodes.CMD_3_4)
				|| currentCommand.equals(CommandCodes.CMD_4_1)
				|| currentCommand.equals(CommandCodes.CMD_4_4)
				|| currentCommand.equals(CommandCodes.CMD_4_6)
				|| currentCommand.equals(CommandCodes.CMD_5_3) || currentCommand
					.equals(CommandCodes.CMD_5_6))) {
			timeoutTimer.cancel();
			responseReceived = true;
			if (ReportController.reporting) {
				reportPending = true;
			}
		}
	}

	/**
	 * Polls every 50 ms and returns the oldest queued frame. Returns null if the timer fires, the
	 * thread is interrupted or the Bluetooth state leaves 3 first. The timer is cancelled on every
	 * exit.
	 */
	public synchronized byte[] receive(long timeout) {
		startTimeout(timeout);
		responseReceived = false;
		receivedData = null;
		while (!responseReceived) {
			// 3: 蓝牙已连接
			if (BluetoothIO.getInstance().getState() != BLECommandController.STATE_CONNECTED) {
				break;
			}
			if (responseQueue.size() > 0) {
				receivedData = responseQueue.get(0);
				responseQueue.remove(0);
				break;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		timeoutTimer.cancel();
		return receivedData;
	}

	/**
	 * Each call creates a new Timer and replaces the static reference, so only the latest timer
	 * can be cancelled.
	 */
	public static void startTimeout(long time) {
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimeoutTask(), time);
	}

	public enum TimeoutType {
		ONE, SHORT, MIDDLE, LONG
	}
}
