/*
 * Runs one request-reply exchange at a time with the Bluetooth device. sendRequest numbers and
 * frames a command and writes it through BluetoothIO. waitResponse then blocks, polling
 * responseQueue, until a frame arrives, a one-shot Timer sets timedOut, or the link drops; the
 * shared codec parses the reply and its payload is left in lastResponse. The sequence number,
 * current request, timeout flag and timer are static, so they are shared with ReportController and
 * with onCommandAck, which can end a pending wait early.
 */
package com.dralero.mpos.command;

import com.dralero.mpos.bluetooth.BLECommandController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.protocol.FrameCodec;
import com.dralero.mpos.util.Logger;
import com.dralero.mpos.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CorresponseUtil {

    private int timeoutMillis = 1000;

    private static byte[] currentRequest;

    public synchronized int sendRequest(byte[] codeAndParm, byte[] postByte, int encryptFlag, TimeoutLevel tLevel) {
        currentRequest = codeAndParm;
        // The counter runs from 1 to 255, then wraps back to 1 and never reuses 0;
        // ReportController advances the same counter.
        sequenceNumber++;
        if (sequenceNumber > 0xff) {
            sequenceNumber = 1;
        }
        // 2 is the result when no frame arrives.
        int state = 2;
        lastResponse = null;
        byte[] sendBase = codec.buildFrame((byte) sequenceNumber, codeAndParm,
                postByte);
        Logger.i("\u8bf7\u6c42\u62a5\u6587" + StringUtil.byte2HexStr(sendBase));

        BluetoothIO.getInstance().write(sendBase);
        // A null tLevel throws here, after the frame has already been written. MIDDLE falls to the
        // last branch and gets 5000 ms.
        if (tLevel.equals(TimeoutLevel.SHORT)) {
            timeoutMillis = 3000;
        } else if (tLevel.equals(TimeoutLevel.ONE)) {
            timeoutMillis = 1000;
        } else if (tLevel.equals(TimeoutLevel.LONG)) {
            timeoutMillis = 10000;
        } else {
            timeoutMillis = 5000;
        }


        byte[] responseRaw = waitResponse(timeoutMillis);
        if (responseRaw != null) {
            state = codec.parseResponse(responseRaw, codeAndParm);
            Logger.i("\u5e94\u7b54\u62a5\u6587" + StringUtil.byte2HexStr(responseRaw));
            responseRaw = null;
        } else {
            Logger.i("\u65e0\u5e94\u7b54\u62a5\u6587");
        }

        // No reply leaves no payload, not the one from an earlier exchange.
        lastResponse = state == 2 ? null : codec.getPayload();
        if (3 == state && lastResponse != null && lastResponse.length > 0) {
            return 3;
        }
        return state;
    }

    public static byte[] lastResponse;

    public static FrameCodec codec = new FrameCodec();

    public static int sequenceNumber = 0;

    public static List<byte[]> responseQueue = Collections.synchronizedList(new ArrayList<byte[]>());

    /**
     * 重置计时器
     */
    public static void onCommandAck() {
        // currentRequest is null only before the first sendRequest, so there is no wait to end
        // yet.
        if (currentRequest == null) {
            return;
        }
        if (currentRequest.equals(CommandCodes.CMD_3_1)
                || currentRequest.equals(CommandCodes.CMD_3_4)
                || currentRequest.equals(CommandCodes.CMD_4_1)
                || currentRequest.equals(CommandCodes.CMD_4_4)
                || currentRequest.equals(CommandCodes.CMD_4_6)
                || currentRequest.equals(CommandCodes.CMD_4_7)
                || currentRequest.equals(CommandCodes.CMD_5_3)
                || currentRequest.equals(CommandCodes.CMD_5_6)
                || currentRequest.equals(CommandCodes.CMD_16_1)) {
            // 重置计时器
            timeoutTimer.cancel();
            // Despite the comment above, this ends the current wait: the loop in waitResponse sees
            // timedOut and returns whatever it holds, usually null. During a report it also sets
            // resetRequested, which makes sendReport substitute its reset payload.
            timedOut = true;
            if (ReportController.reporting) {
                resetRequested = true;
            }

        }

    }

    private static Timer timeoutTimer;

    static class TimeoutTask extends TimerTask {

        public TimeoutTask() {
        }

        @Override
        public void run() {
            // Cancelling from inside the task is allowed and stops this Timer's thread; each wait
            // creates a new Timer.
            timeoutTimer.cancel();
            timedOut = true;
        }
    }

    private static volatile boolean timedOut = false;

    private static byte[] receivedData = null;

    public synchronized byte[] waitResponse(long timeout) {
        startTimeout(timeout);
        timedOut = false;
        receivedData = null;
        // Polls every 50 ms and stops on timeout, on an interrupt, when BluetoothIO state is no
        // longer 3, or when a frame arrives; the oldest queued frame is taken first.
        while (!timedOut && BluetoothIO.getInstance().getState() == BLECommandController.STATE_CONNECTED) {
            if (responseQueue.size() > 0) {
                receivedData = responseQueue.get(0);
                responseQueue.remove(0);
                break;
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag that the catch swallowed, so callers can still
                    // see it.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

        }
        // Stops the pending task and the timer thread when a frame or a dropped link ends the wait
        // first.
        timeoutTimer.cancel();
        return receivedData;
    }

    public static void startTimeout(long timeout) {
        timeoutTimer = new Timer();
        // Schedule one-shot task
        timeoutTimer.schedule(new TimeoutTask(), timeout);

    }

    public static boolean pending = false;

    public static boolean resetRequested = false;

    public enum TimeoutLevel {
        ONE, SHORT, MIDDLE, LONG
    }

    public static int errorCount = 0;
}
