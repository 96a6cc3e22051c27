/*
 * Waits for one frame sent by the device through CommandSender.receive and checks it with
 * FrameCodec.parseAck, using the first two bytes of payload as the expected command. The reply is
 * left in sender.lastResponse. The static reporting flag is set only during the wait, so that
 * cancelTimeout can mark a reset.
 */
package com.dralero.command;

import com.dralero.mpos.bluetooth.BLECommandController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.protocol.FrameCodec;
import com.dralero.mpos.util.Log;

public class ReportController {

	private String logTag = "ReportController";
	private CommandSender sender;

	public static boolean reporting = false;

	public ReportController(CommandSender sender) {
		this.sender = sender;
	}

	public boolean sendReport(byte[] payload, int waitTimeout) {
		// A fresh codec makes getPayload null unless this call's parse set it, and the timeout
		// branch relies on that.
		FrameCodec frameCodec = new FrameCodec();
		sender.sequenceNumber++;
		if (sender.sequenceNumber > 0xff) {
			sender.sequenceNumber = 1;
		}

		// 3: 蓝牙已连接
		if (BluetoothIO.getInstance().getState() != BLECommandController.STATE_CONNECTED) {
			return false;
		}
		int result = 2;
		sender.lastResponse = null;
		reporting = true;
		// The wait is waitTimeout plus 3 seconds in milliseconds, so 10 gives 13000.
		byte[] inputFrame = sender.receive((waitTimeout + 3) * 1000);
		if (inputFrame != null) {
			result = frameCodec.parseAck(inputFrame, payload, (byte) sender.sequenceNumber);
		}
		sender.lastResponse = frameCodec.getPayload();
		if (sender.lastResponse == null) {
			Log.i(logTag, "上报超时");
			result = 0;
			sender.lastResponse = new byte[3];

			sender.lastResponse[0] = payload[0];
			sender.lastResponse[1] = payload[1];
			sender.lastResponse[2] = (byte) 0x03;
		}

		// A reset or a lost link replaces any parsed outcome with code 0x33 and clears both flags
		// for the next report.
		if(sender.reportPending || BluetoothIO.isBlueLost){
			Log.i(logTag, "复位");
			result = 0;
			sender.lastResponse = new byte[3];
			sender.lastResponse[0] = payload[0];
			sender.lastResponse[1] = payload[1];
			sender.lastResponse[2] = (byte) 0x33;
			sender.reportPending = false;
			BluetoothIO.isBlueLost = false;
		}

		reporting = false;
		// In every result-0 case lastResponse[1] equals payload[1], so this returns true only when
		// result is 0 and payload[1] is nonzero.
		if (result == 0 && sender.lastResponse[1] != 0x00) {
			return true;
		}
		return false;
	}

}
