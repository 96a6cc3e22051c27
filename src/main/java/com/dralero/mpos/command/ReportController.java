/*
 * Waits for a report the device sends on its own and turns the outcome into a boolean, without
 * writing a frame. It advances the shared sequence number and sets reporting so that onCommandAck
 * can request a reset. It then reads the reply through CorresponseUtil's waitResponse and
 * lastResponse.
 */
package com.dralero.mpos.command;

import com.dralero.mpos.bluetooth.BLECommandController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.protocol.FrameCodec;
import com.dralero.mpos.util.Logger;
import com.dralero.mpos.util.StringUtil;

public class ReportController {

	private String logTag = "ReportController";
	private CorresponseUtil util;

	public ReportController(CorresponseUtil util) {
		this.util = util;
	}

	public static boolean reporting = false;

	public boolean sendReport(byte[] cmd, int secEncryptFlag) {

		FrameCodec frameCodec = new FrameCodec();
		CorresponseUtil.sequenceNumber++;
		if (CorresponseUtil.sequenceNumber > 0xff) {
			CorresponseUtil.sequenceNumber = 1;
		}
		if (BluetoothIO.getInstance().getState() == BLECommandController.STATE_CONNECTED) {
			int state = 2;
			CorresponseUtil.lastResponse = null;

			reporting = true;
			// The wait is (secEncryptFlag + 3) seconds: flag 0 gives 3000 ms, and flag 2 gives
			// 5000 ms.
			byte[] responseRaw = util.waitResponse((secEncryptFlag + 3) * 1000);
			Logger.i("\u4e0a\u62a5\u62a5\u6587" + StringUtil.byte2HexStr(responseRaw));

			if (responseRaw != null) {
				state = frameCodec.parseAck(responseRaw, cmd,
						(byte) CorresponseUtil.sequenceNumber);
			}
			CorresponseUtil.lastResponse = frameCodec.getPayload();
			if (CorresponseUtil.lastResponse == null) {
				Logger.i("\u4e0a\u62a5\u8d85\u65f6");
				state = 0;
				// A missing payload is replaced by cmd's first two bytes plus 3, with state 0; a
				// reset uses 51 instead. cmd must hold at least two bytes.
				CorresponseUtil.lastResponse = new byte[3];
				CorresponseUtil.lastResponse[0] = cmd[0];
				CorresponseUtil.lastResponse[1] = cmd[1];
				CorresponseUtil.lastResponse[2] = 3;

			}
			if (CorresponseUtil.resetRequested || BluetoothIO.isBlueLost) {
				Logger.i("\u590d\u4f4d");
				state = 0;
				CorresponseUtil.lastResponse = new byte[3];
				CorresponseUtil.lastResponse[0] = cmd[0];
				CorresponseUtil.lastResponse[1] = cmd[1];
				CorresponseUtil.lastResponse[2] = 51;
				CorresponseUtil.resetRequested = false;
				BluetoothIO.isBlueLost = false;

			}
			reporting = false;
			// Substituted payloads copy cmd[1], so with cmd {0x03, 0x01} a timeout yields {3, 1,
			// 3} and returns true.
			if (0 == state
					&& CorresponseUtil.lastResponse[1] != 0x00) {
				return true;
			} else {
				return false;
			}

		} else {
			return false;

		}

	}

}
