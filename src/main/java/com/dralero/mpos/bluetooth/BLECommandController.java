/*
 * Drives a Bluetooth POS card terminal from an Android app, from finding and connecting the device
 * to running card reads and PIN entry. discovery and openDevice register a BluetoothReceiver that
 * replays the pending operation once the adapter reports STATE_ON. ConnectThread builds an RFCOMM
 * socket, connects, hands the socket to BluetoothIO and reads the device type. The card paths
 * (swipe, IC via the PBOC methods, contactless via the QPBOC methods) each run on a background
 * thread: they send commands through DeviceCommands, branch on result codes, parse the response
 * bytes and report through the static CommunicationListener. reset and endPBOC issue their
 * commands on threads of their own.
 */
package com.dralero.mpos.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dralero.mpos.command.CommandCodes;
import com.dralero.mpos.command.CorresponseUtil;
import com.dralero.error.PosException;
import com.dralero.mpos.model.CommandReturn;
import com.dralero.mpos.model.DeviceInfo;
import com.dralero.mpos.model.Transactioninfo;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Logger;
import com.dralero.mpos.util.StringUtil;
import com.dralero.mpos.util.TlvUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 类说明：蓝牙设备命令管理封装类
 *
 */
public final class BLECommandController{
    /**
     * Shared instance handed out by getInstance; it is created on the first call and then reused.
     */
    private static BLECommandController mController = null;

    private BluetoothAdapter madapter;
    /**
     * Context used to register the receiver. It is overwritten by every getInstance and discovery
     * call, so the most recent caller's context is the one used.
     */
    private static Context ctxx;
    /**
     * Set when a receiver is registered and cleared after a successful unregister.
     * registDiscoveryBluetooth registers nothing new while it is non-null.
     */
    private BluetoothReceiver receiver;
    /**
     * Context the receiver was actually registered on. Unregistering uses it, so that still works
     * after ctxx has been replaced.
     */
    private Context receiverContext;
    /**
     * Address from the last openDevice call. The receiver passes it to openDevice again when the
     * adapter turns on.
     */
    private String addressMac;


    /**
     * Scratch flag for the duplicate check in onReceive. It is reset for each ACTION_FOUND
     * broadcast.
     */
    private boolean isExist = false;
    /**
     * Rebuilt in each ConnectThread constructor around that attempt's target device.
     */
    private BluetoothReflector improvedBluetoothDevice;

    // 搜索到的设备
    List<String> existList = new ArrayList<String>();

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3; // now connected to a remote device
    /**
     * setState forwards only CONNECTING, CONNECTED and DISCONNECT to the state listener. NONE is
     * recorded in mState but never reported.
     */
    public static final int STATE_DISCONNECT = 4;
    public static final int STATE_CONNECT_LOST = 5;

    /**
     * Local state written by setState. openDevice reads it to cancel a pending attempt, but
     * getState and isConnected report BluetoothIO's state instead.
     */
    private int mState = STATE_NONE;
    /**
     * Records which operation (open_discovery or open_connect) last asked for the adapter. The
     * receiver's STATE_ON branch uses it to resume that operation.
     */
    private int open_state = 0;
    private final int open_discovery = 1;
    private final int open_connect = 2;
    /**
     * Discovery timeout in seconds, kept so that a discovery resumed by the receiver uses the same
     * value.
     */
    private int tmo = 0;
    /**
     * True while a scan started by discovery is active. The timer thread reports onStopSearch and
     * stops the scan only if it is still true, so an earlier stopDiscovery suppresses the report.
     */
    private boolean isDis = false;
    /**
     * The standard Bluetooth Serial Port Profile UUID. The service-record socket variants in
     * ConnectThread connect to it.
     */
    public static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    static final UUID SPPUUID = UUID.fromString(SPP_UUID);
    private BluetoothStateListener stateListener;
    private BluetoothSearchListener searchListener;

    /**
     * Static sink for connection and card events. It is replaced on every getInstance call, so
     * only the latest listener hears results. The card-command paths call it without a null check.
     */
    public static CommunicationListener listenerr;

    private String TAG = getClass().getCanonicalName();

    /**
     * The connection attempt in progress. It is cleared when the socket connects, when
     * construction yields no socket, or when the attempt is cancelled.
     */
    private ConnectThread mConnectThread;

    /**
     * Used by get_Ksn and get_MAC. Their responses are read afterwards from the static
     * CorresponseUtil.lastResponse.
     */
    CorresponseUtil util = new CorresponseUtil();
    private DeviceCommands command;
    /**
     * Eight bytes cut from the reset response at offset 48 by get_Type after each connect. They
     * are null until then, and are attached to the card results built by the swipe, PBOC and QPBOC
     * paths.
     */
    private byte[] deviceType;

    /**
     * Set the current state of the connection
     *
     * @param state An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        Logger.d("setState() " + mState + " -> " + state);
        mState = state;

        // Listener calls run on whichever thread called setState, including ConnectThread, under
        // this object's lock.
        if (state == STATE_CONNECTED || state == STATE_DISCONNECT || state == STATE_CONNECTING) {
            if (stateListener != null)
                stateListener.onStateChange(state);

        }
    }

    /**
     * Creates its own DeviceCommands. The public constructor lets a caller skip getInstance, but
     * such an instance does not share the singleton's state.
     */
    public BLECommandController() {
        madapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        if (command == null) {
            command = new DeviceCommands();
        }
    }

    /**
     * ctx and l are stored in statics on every call, even when the instance already exists. A
     * later caller therefore redirects all callbacks and receiver registration to itself.
     */
    public static BLECommandController getInstance(Context ctx, CommunicationListener l) {
        ctxx = ctx;
        listenerr = l;
        if (mController == null) {
            mController = new BLECommandController();
        }
        return mController;
    }

    /**
     * 开启蓝牙
     *
     * @return true:已开启 false:未开启，已请求开启
     */
    public boolean openBluetooth() {
        // Returns true only when the adapter was already on. Otherwise it calls enable(), which
        // completes asynchronously, and returns false. The caller then relies on the registered
        // receiver to retry after STATE_ON.
        boolean isopen = false;
        if (!madapter.isEnabled()) {
            madapter.enable();
        } else {
            isopen = true;
        }
        return isopen;
    }

    /**
     * 搜索设备
     *
     * @param tmo 超时时间（秒）
     */
    public synchronized void discovery(Context ctx, final int tmo,
                                       final BluetoothSearchListener listener) {
        searchListener = listener;
        open_state = open_discovery;
        ctxx = ctx;
        this.tmo = tmo;
        isDis = true;
        // The receiver is registered before the enabled check. If Bluetooth was off, the STATE_ON
        // broadcast calls discovery again with the saved ctxx, tmo and searchListener.
        registDiscoveryBluetooth(ctx);
        if (!openBluetooth()) {
            return;
        }
        // Clearing the list lets devices found in an earlier scan be reported again in this one.
        existList.clear();
        madapter.startDiscovery();

        // The timer sleeps tmo seconds (tmo = 15 gives 15000 ms). If the scan is still marked
        // active, it reports onStopSearch to the listener passed to this call and stops discovery.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(tmo * 1000);
                    if (isDis) {
                        if (searchListener != null) {
                            listener.onStopSearch();
                        }
                        stopDiscovery();
                    }
                } catch (InterruptedException e) {

                }
            }
        }).start();
    }

    /**
     * 手机与pos机配对
     */
    public int openDevice(String macAddress, BluetoothStateListener l) {
        stateListener = l;
        open_state = open_connect;
        this.addressMac = macAddress;
        // Registered first for the same reason as in discovery. If enabling is pending, this call
        // returns 1, and the STATE_ON broadcast calls openDevice again with the saved address and
        // listener.
        registDiscoveryBluetooth(ctxx);
        if (!openBluetooth()) {
            return 1;
        }
        // With the adapter on, the receiver is no longer needed. Removing it also ends delivery of
        // scan results to searchListener.
        unRegistDiscoveryBluetooth();
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Android's getRemoteDevice throws IllegalArgumentException for a malformed address
        // instead of returning null. That exception propagates to the caller.
        BluetoothDevice device = btAdapter.getRemoteDevice(macAddress);

        if (device == null) {
            setState(STATE_DISCONNECT);
            return 1;
        }
        // An attempt still marked CONNECTING has its socket closed before a new one is created,
        // which ends that thread's blocking connect.
        if (mState == STATE_CONNECTING) {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
        }
        // Any session BluetoothIO holds is stopped before a new socket is opened.
        BluetoothIO.getInstance().stop();

        mConnectThread = new ConnectThread(device);
        // No socket: the constructor has already reported the failure.
        if (mConnectThread.mmSocket == null) {
            mConnectThread = null;
            return 1;
        }
        // State moves to CONNECTING before the thread starts, so listeners see it before any
        // outcome the thread reports. Return 0 means an attempt was started; 1 means adapter still
        // enabling, no device, or no socket.
        setState(STATE_CONNECTING);
        mConnectThread.start();

        return 0;

    }

    /**
     * 取消搜索
     */
    public void stopDiscovery() {
        // Also unregisters the receiver, so a STATE_ON retry still waiting for the adapter is
        // dropped as well.
        if (madapter.isDiscovering()) {
            madapter.cancelDiscovery();
        }
        unRegistDiscoveryBluetooth();
        isDis = false;
    }

    /**
     * 关闭蓝牙
     */
    public void closeBluetooth() {
        // Connections are torn down before the adapter is disabled.
        stop();
        if (madapter.isEnabled()) {
            madapter.disable();
        }

    }

    /**
     * 蓝牙是否已连接
     */
    public boolean isConnected() {
        // Goes through getState, so this reflects BluetoothIO's connection state, not mState.
        if (getState() == STATE_CONNECTED)
            return true;
        else
            return false;
    }

    /**
     * 获取蓝牙连接状态
     */
    public synchronized int getState() {
        return BluetoothIO.getInstance().getState();
    }

    /**
     * 喧放应用内打开的所有资源
     */
    public void release() {
        stop();
    }

    /**
     * Stop all threads
     */
    private synchronized void stop() {
        // Closing the connect socket makes a connect() still blocked in run() throw IOException.
        // That thread then reports DISCONNECT and onConnectErr.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // Any session BluetoothIO holds is stopped too, whether it came from this attempt or an
        // earlier one.
        BluetoothIO.getInstance().stop();


        // Only records NONE; setState does not forward it to the listener.
        setState(STATE_NONE);
    }

    /**
     * One connection attempt. The constructor selects a socket, run() blocks in connect(), and on
     * success the socket passes to BluetoothIO before the device type is read.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        /**
         * BluetoothDevice.createRfcommSocket(int) is not public API, so it is reached through
         * reflection. A lookup or invoke failure is printed and returns null, which lets the
         * constructor move on to the next variant.
         */
        BluetoothSocket createSecureSocketWithChannel(BluetoothDevice device, int channel) {
            BluetoothSocket bs = null;
            Method method = null;
            try {
                method = BluetoothDevice.class.getMethod("createRfcommSocket", new Class[]{int.class});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            if (method != null) {
                try {
                    bs = (BluetoothSocket) method.invoke(device, channel);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            return bs;
        }

        /**
         * Same reflective pattern for the insecure RFCOMM socket on an explicit channel. Failures
         * also come back as null.
         */
        BluetoothSocket createInsecureSocketWithChannel(BluetoothDevice device, int channel) {
            BluetoothSocket bs = null;
            Method method = null;
            try {
                method = BluetoothDevice.class.getMethod("createInsecureRfcommSocket", new Class[]{int.class});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            if (method != null) {
                try {
                    bs = (BluetoothSocket) method.invoke(device, channel);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            return bs;
        }

        /**
         * Uses the public secure service-record call with the SPP UUID. An IOException is printed
         * and returns null.
         */
        BluetoothSocket createSecureSocket(BluetoothDevice device) {
            BluetoothSocket bs = null;
            try {
                bs = device.createRfcommSocketToServiceRecord(SPPUUID);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bs;
        }

        /**
         * Calls createInsecureRfcommSocketToServiceRecord reflectively with the SPP UUID. Lookup
         * or invoke failures return null.
         */
        BluetoothSocket createInsecureSocket(BluetoothDevice device) {
            BluetoothSocket bs = null;

            Method method = null;
            try {
                method = BluetoothDevice.class.getMethod("createInsecureRfcommSocketToServiceRecord", new Class[]{UUID.class});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            if (method != null) {
                try {
                    bs = (BluetoothSocket) method.invoke(device, SPPUUID);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            return bs;
        }

        @SuppressLint("NewApi")
        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            improvedBluetoothDevice = new BluetoothReflector(mmDevice);

            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            try {
                // The int API level is widened to double for the comparison, so any level of 3 or
                // less takes the direct secure call.
                int sdkVersion = getSdkVersion();
                Logger.d("SdkVersion: " + sdkVersion);

                if (sdkVersion < 3.1) {
                    tmp = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
                } else {

                    // try the socket variants one after another until one is created
                    for (int i = 0; i < 5; i++) {

                        switch (i) {
                            case 0:
                                tmp = createSecureSocketWithChannel(mmDevice, 6);
                                break;
                            case 1:
                                tmp = createInsecureSocket(mmDevice);
                                break;
                            case 2:
                                tmp = createInsecureSocketWithChannel(mmDevice, 6);
                                break;
                            case 3:
                                tmp = createSecureSocket(mmDevice);
                                break;
                            default:
                                break;
                        }
                        if (tmp != null) {
                            break;
                        }
                    }
                    // If every helper returned null, the public insecure call is the last resort.
                    // Unlike the helpers it can throw, and that lands in the catch below.
                    if (tmp == null) {
                        tmp = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
                    }
                }

            } catch (Exception e) {
                // mmSocket ends up null here. openDevice sees that and returns 1, after listeners
                // have already received DISCONNECT and onConnectErr.
                Logger.e("Socket Type: create() failed");
                setState(STATE_DISCONNECT);
                if (listenerr != null) listenerr.onConnectErr();
            }
            mmSocket = tmp;
        }

        public void run() {
            Logger.i("BEGIN mConnectThread ");
            setName("ConnectThread");


            // An active scan slows RFCOMM connection setup, so discovery is cancelled first. The
            // call also unregisters the receiver.
            stopDiscovery();

            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                mmSocket.connect();
            } catch (IOException e) {
                // Close the socket
                try {
                    // On a failed connect the socket is closed, and the attempt ends with
                    // DISCONNECT and onConnectErr. mConnectThread is left set; a later openDevice
                    // or stop replaces or cancels it.
                    mmSocket.close();
                } catch (IOException e2) {
                    Logger.e("unable to close() socket during connection failure e2");
                }
                setState(STATE_DISCONNECT);
                if (listenerr != null) listenerr.onConnectErr();
                return;
            }

            // Reset the ConnectThread because we're done
            synchronized (BLECommandController.this) {
                // Cleared under the same lock that stop() and connected() take when they read the
                // field.
                mConnectThread = null;
            }

            // The field is nulled before this call. Otherwise connected() would cancel this
            // thread, closing the very socket it is handing to BluetoothIO.
            connected(mmSocket, mmDevice);

            try {
                // get_Type runs on this thread right after the hand-off, so deviceType is normally
                // set before onConnectSuccess. Its failures are printed and do not stop the
                // success report.
                get_Type();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (listenerr != null) listenerr.onConnectSuccess();
        }

        /**
         * Closes the socket; this is how stop() and openDevice abort a blocking connect().
         */
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Logger.e("close() of connect  socket failed");
            }
        }
    }

    /**
     * Hand the connected socket over to BluetoothIO
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param device The BluetoothDevice that has been connected
     */
    public synchronized void connected(BluetoothSocket socket,
                                       BluetoothDevice device) {
        Logger.d("connected");
        // Cancel the thread that completed the connection
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // The listener is given to BluetoothIO before the socket, so it is in place when
        // BluetoothIO receives the connection.
        BluetoothIO.getInstance().setListener(stateListener);
        BluetoothIO.getInstance().setSocket(socket);

    }

    private int getSdkVersion() {
        int value = 0;
        // Build.VERSION.SDK holds the API level as text, e.g. "28" parses to 28.
        value = Integer.parseInt(Build.VERSION.SDK);
        return value;
    }

    @SuppressWarnings({"unused", "static-access"})
    class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // On STATE_ON it waits 200 ms, then resumes the operation named by open_state: a
                // scan with the saved timeout and listener, or a connect to the saved address.
                if (madapter.getState() == BluetoothAdapter.STATE_ON) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    if (open_state == open_discovery) {
                        discovery(ctxx, tmo, searchListener);
                    }
                    if (open_state == open_connect) {
                        openDevice(addressMac, stateListener);
                    }
                }
            }
            // ACL and bond-state broadcasts also carry a device, but they match neither branch
            // below and are ignored.
            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (d != null) {
                if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                    // Addresses are compared case-insensitively with those already found, so a
                    // device seen several times in one scan is reported to searchListener only
                    // once.
                    isExist = false;
                    for (String name : existList) {
                        if (name.equalsIgnoreCase(d.getAddress())) {
                            Logger.d("list_address:" + name + ":" + d.getAddress());
                            isExist = true;
                        }
                    }
                    if (!isExist) {
                        existList.add(d.getAddress());
                        DeviceInfo mDevice = new DeviceInfo();
                        mDevice.setAddress(d.getAddress());
                        mDevice.setName(d.getName());
                        searchListener.onSearchDevice(mDevice);
                    }
                } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    unRegistDiscoveryBluetooth();
                }
            }

        }
    }

    /**
     * The filter also lists ACL and bond actions that onReceive does not act on.
     */
    private void registDiscoveryBluetooth(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        if (receiver == null) {
            receiver = new BluetoothReceiver();
            // Registration uses the static ctxx. receiverContext records it so that a later
            // unregister targets the same context.
            receiverContext = ctxx;
            ctxx.registerReceiver(receiver, filter);
        }

    }

    /**
     * Exceptions are swallowed; for example, unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered. In that case receiver stays non-null.
     */
    private void unRegistDiscoveryBluetooth() {
        try {
            if (receiver != null) {
                receiverContext.unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception e) {

        }
    }




    //=================================================================================
    // pos机指令

    /**
     * 更新商户信息
     * @param merchantNum 商户号
     * @param merchantName 商户名称
     * @param terminalNum 终端号
     */
    public boolean setSKey(String merchantNum, String merchantName, String terminalNum)
            throws PosException {

        // Delegates to DeviceCommands and returns its success flag unchanged.
        return command.writeMerchantInfo(merchantNum, merchantName, terminalNum);
    }

    /**
     * 取KSN信息
     */
    public void get_Ksn() throws PosException {
        String key_id;
        int executeResult = 0;
        // Sends CMD_1_13 with no payload at the MIDDLE timeout level.
        executeResult = util.sendRequest(CommandCodes.CMD_1_13, null, 0,
                CorresponseUtil.TimeoutLevel.MIDDLE);

        // Both result 0 and result 3 count as success. Any other code is turned into a
        // PosException built from the last response.
        if (executeResult == 0 || executeResult == 3) {
            byte[] rsp = CorresponseUtil.lastResponse;
            // The response bytes are decoded with the platform default charset. The KSN is
            // delivered through onGetKsn rather than returned.
            key_id = new String(rsp);

            listenerr.onGetKsn(key_id);
        } else {
            throw throwException(CorresponseUtil.lastResponse);
        }

    }


    /**
     * 取设备类型
     */
    private void get_Type() throws Exception {

        try {

            // The device type is bytes 48 to 55 of the response the reset command leaves in
            // lastResponse. If reset returns false, deviceType keeps its previous value.
            if (command.reset()) {
                deviceType = ByteUtil.cut(CorresponseUtil.lastResponse, 48, 8);
            }
        } catch (Exception e) {
            // On an exception another reset is queued on a background thread; nothing is reported
            // to the listener.
            reset();
            e.printStackTrace();
        }

    }

    /**
     * @param aidOrRID 首字节的第一位为0时不做更新
     * @param mode 0：以模式1更新，其他：以模式2更新并提供emvAid
     * @param emvAid 十六进制字符串
     */
    public boolean updateTerminalParameters(int aidOrRID, int mode, String emvAid) throws Exception {
        // Only the first bit of the first byte from intToBytes decides whether to update. When it
        // is set, mode 0 sends AID mode 1 with no data, and any other mode sends mode 2 with
        // emvAid converted from hex.
        byte[] flag = ByteUtil.intToBytes(aidOrRID);
        if (ByteUtil.byteToIntBit(flag[0])[0] == 0) {
            return true;
        } else {
            if (mode == 0) {
                return updateAID(1, null);
            } else {
                return updateAID(2, StringUtil
                        .hexStr2Bytes(emvAid));
            }
        }
    }

    /**
     * 更新AID参数，删除或者是增加、更新
     *
     * @param mode 模式，为1时不传emvAid
     * @param emvAid AID数据
     */
    public boolean updateAID(int mode, byte[] emvAid) throws Exception {

        // Mode 1 discards whatever emvAid was passed, so the command goes out with no data.
        if (mode == 1) {
            emvAid = null;
        }
        return command.sendCommand(mode, emvAid);
    }




    /**
     * 开始读pos机卡信息
     *
     * @param cardType        卡类型
     * @param ctrlmode        补充操作
     * @param random          随机数，3个字节
     * @param amount          交易金额：12 个字节，字符格式
     * @param appenddata      附加的tlv格式数据
     * @param timeout         读卡超时时间，单位毫秒ms
     * @param transactioninfo 交易信息
     */
    public void statEmvSwiper(int cardType, int pinEntry, int amountType,
                              int amt, int ctrlmode, byte[] random, String amount,
                              byte[] appenddata, final int timeout, final Transactioninfo transactioninfo) throws PosException {

        // timeout is in milliseconds and truncated to whole seconds: 30500 becomes 30, and
        // anything under 1000 becomes 0.
        final int timeout_s = timeout / 1000;

        final String money = amount;

        final byte[] data = appenddata;

        final byte[] random_last = random;

        final int ctrl_mode = ctrlmode;

        final int card_type = cardType;


        // Only the amount is checked on the caller's thread. Everything else runs on the worker
        // below and reports through listenerr, so this method returns before any card is read.
        if (amount == null)
            throw new PosException((byte) 4, "非法参数：金额");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the amount command is not sent, the worker ends with no callback. A
                    // PosException from any DeviceCommands call in this block ends in reset and
                    // onAgainSwiper.
                    boolean is_send = command.sendAmount(card_type, ctrl_mode, random_last, money, data, timeout_s);
                    if (!is_send)
                        return;
                    listenerr.onWaitingcard();
                    // The code from queryByte picks the path: 1 to 4 reset and report (failure,
                    // encryption error, timeout, cancel); 5 and 7 hand off to the IC and
                    // contactless flows; 6 returns with no read; 0x33 only resets. Any other value
                    // is treated as a swipe whose data can be read.
                    int executeResult = command.queryByte(timeout_s);

                    if (executeResult == 0x01) {//刷卡失败
                        Logger.i("刷卡:刷卡失败");
                        reset();
                        listenerr.onAgainSwiper();
                        return;
                    } else if (executeResult == 0x02) {
                        listenerr.OnError(2, "刷卡成功，加密处理失败");
                        reset();
                        return;
                    } else if (executeResult == 0x03) {//刷卡超时
                        Logger.i("刷卡:刷卡超时");
                        reset();
                        listenerr.onTimeout();
                        return;
                    } else if (executeResult == 0x04) {
                        Logger.i("刷卡:取消刷卡");
                        reset();
                        listenerr.onCancleStatEmvSwiper();
                        return;
                    } else if (executeResult == 0x05) {//检测到IC卡插入
                        listenerr.onIcinsert();
                        // startPBOC runs on its own thread, so this worker ends here and that flow
                        // reports the outcome.
                        startPBOC(money);
                        return;
                    } else if (executeResult == 0x06) {//检测到磁卡
                        return;
                    } else if (executeResult == 0x07) {//检测到NFC卡
                        listenerr.onNFCinsert();
                        startQPBOC(money);
                        return;
                    } else if (executeResult == 0x33) {
                        reset();
                        return;
                    } else {
                        byte[] data = command.readData();
                        Logger.i(StringUtil.byte2HexStr(data));
                        try {
                            //读卡成功返回的数据

                            byte[] PSAMRandom = ByteUtil.cut(data, 1, 4);
                            // Layout parsed here: bytes 1-4 PSAM random, 8-17 card number as hex
                            // text padded with F, 18-19 expiry, 20 track-2 length, then track 2,
                            // then either 0xFF or a track-3 length and its data.
                            byte[] card = ByteUtil.cut(data, 8, 10);
                            String temp = StringUtil.byte2HexStr(card);
                            int i = temp.indexOf("F");
                            // cardID is the hex text up to the first 'F'. With no 'F',
                            // substring(0, -1) throws, and the catch below resets and reports the
                            // read failure.
                            String cardID = temp.substring(0, i);
                            byte[] card_use_date = ByteUtil.cut(data, 18, 2);
                            int qudao2len = StringUtil.byteToInt(ByteUtil.cut(data, 20, 1));
                            byte[] qudao2 = ByteUtil.cut(data, 21, qudao2len);
                            Logger.i("二磁:" + StringUtil.byte2HexStr(qudao2));
                            byte[] qudao3 = null;
                            int qudao3len = 0;
                            //是否有三磁数据
                            Logger.i("allData:" + StringUtil.byte2HexStr(data));
                            // Track 3 is optional; the byte right after track 2 is 0xFF when it is
                            // absent. With qudao2len = 19, track 2 is bytes 21-39, the marker is
                            // byte 40, and any track 3 data starts at 41.
                            if (data[21 + qudao2len] != (byte) 0xFF) {
                                qudao3len = StringUtil.byteToInt(ByteUtil.cut(data, 21 + qudao2len, 1));
                                qudao3 = ByteUtil.cut(data, 21 + qudao2len + 1, qudao3len);
                            }

                            CommandReturn returnCard = new CommandReturn();

                            returnCard.setReturn_PSAMRandom(PSAMRandom);
                            returnCard.setReturn_CardNo(cardID);
                            returnCard.setReturn_Track2(qudao2);
                            returnCard.setReturn_DeviceType(deviceType);
                            if (qudao3len != 0) {
                                returnCard.setReturn_Track3(qudao3);
                            }

                            returnCard.setCardexpiryDate(card_use_date);
                            // Card type 0 marks a swiped card. startPBOC uses 1 and startQPBOC
                            // uses 2, and startInputPIN sends onICAfterInputPin only for 1.
                            returnCard.setCardType(0);
                            // These eight 0xFF bytes fill startInputPIN's randomBytes argument,
                            // while the amount string goes into its amt argument.
                            byte[] amt=new byte[8];
                            for (int x = 0; x < 8; x++) {
                                amt[x] = (byte) 0xFF;
                            }


                            // PIN entry blocks this worker until the device answers or times out;
                            // the card data reaches the app via onReadCard inside it.
                            startInputPIN(returnCard, 0, amt, 60, 4, 6, null, money, null);


                            // Runs after every normal return from startInputPIN, including the
                            // cancel and timeout returns where startInputPIN has already queued a
                            // reset of its own.
                            reset();

                        } catch (Exception e) {
                            Logger.i("3,\"读卡失败\"");
                            reset();
                            listenerr.OnError(3, "读卡失败");
                            e.printStackTrace();
                            return;
                        }
                    }
                } catch (PosException e) {
                    reset();
                    listenerr.onAgainSwiper();
                    e.printStackTrace();
                }
            }
        }).start();

    }
    /**
     * 获取卡号和过期时间
     */
    private void getCardNoAndDate() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                byte[] randomBytes = new byte[3];
                SecureRandom secureRandom = new SecureRandom();
                // Refills the three bytes from SecureRandom until ByteUtil.isRandom accepts them.
                // The accepted bytes go to sendAmount as the random value.
                while (true) {
                    if (ByteUtil.isRandom(randomBytes)) {
                        break;
                    } else {
                        secureRandom.nextBytes(randomBytes);
                    }
                }
                final int timeout_second = 60;
                // A zero amount of twelve digits and a 60-second timeout. Card type and control
                // mode are both 0.
                final String money = "000000000000";
                try {


                    boolean is_send = command.sendAmount(0, 0, randomBytes, money, null, timeout_second);
                    if (!is_send)
                        return;
                    listenerr.onWaitingcard();
                    int executeResult = command.queryByte(timeout_second);

                    if (executeResult == 0x01) {//刷卡失败
                        Logger.i("刷卡失败");
                        reset();
                        listenerr.onAgainSwiper();
                        return;
                    } else if (executeResult == 0x02) {
                        reset();
                        listenerr.OnError(2, "刷卡成功，加密处理失败");
                        return;
                    } else if (executeResult == 0x03) {//刷卡超时
                        reset();
                        listenerr.onTimeout();
                        return;
                    } else if (executeResult == 0x04) {
                        reset();
                        listenerr.onCancleStatEmvSwiper();
                        return;
                    } else if (executeResult == 0x05) {//检测到IC卡插入
                        listenerr.onIcinsert();
                        // IC and contactless cards take the NoMoney variants, which report card
                        // number and expiry instead of asking for a PIN.
                        startPBOCNoMoney(money);
                        return;
                    } else if (executeResult == 0x06) {//检测到磁卡
                        return;
                    } else if (executeResult == 0x07) {//检测到NFC卡
                        listenerr.onNFCinsert();


                        startQPBOCNoMoney(money);
                        return;
                    } else if (executeResult == 0x33) {
                        reset();
                        return;
                    } else {
                        byte[] data = command.readData();
                        Logger.i(StringUtil.byte2HexStr(data));
                        try {
                            //读卡成功返回的数据

                            byte[] card = ByteUtil.cut(data, 8, 10);
                            String temp = StringUtil.byte2HexStr(card);
                            // Unlike statEmvSwiper, a number with no 'F' padding is kept whole
                            // rather than failing.
                            int i = temp.indexOf("F");
                            String cardID = temp;
                            if (i != -1)
                                cardID = temp.substring(0, i);
                            byte[] card_use_date = ByteUtil.cut(data, 18, 2);
                            // The expiry is passed on as the hex text of bytes 18-19.
                            listenerr.onGetCardNoExpiryDate(cardID, StringUtil.byte2HexStr(card_use_date));
                            reset();

                        } catch (Exception e) {
                            reset();
                            listenerr.OnError(3, "读卡失败");
                            e.printStackTrace();
                            return;
                        }
                    }
                } catch (PosException e) {
                    reset();
                    listenerr.onAgainSwiper();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void startPBOC(String money) {
        String a = money;
        // TLV for the IC flow. 9F02 is the EMV amount authorised (the caller's string), 9F03 the
        // other amount set to zero, and 9C the transaction type 00. DF71 is 06 here and 07 in the
        // contactless builders.
        Map<String, String> tlv = new HashMap<String, String>();
        tlv.put("9F02", a);
        tlv.put("9F03", "000000000000");
        tlv.put("9C", "00");
        tlv.put("DF7C", "01");
        tlv.put("DF71", "06");
        tlv.put("DF72", "01");
        tlv.put("DF73", "00");
        final byte[] tlvData = TlvUtil.mapToTlv(tlv);

        new Thread(new Runnable() {

            @SuppressWarnings("static-access")
            @Override
            public void run() {
                try {
                    // A null TLV becomes a PosException, which the catch turns into endPBOC(1),
                    // reset and onAgainSwiper.
                    if (tlvData == null) {
                        throw new PosException((byte) 4, "非法参数：tlv数据");
                    }
                    boolean is_send = command.loadTlv(tlvData);
                    if (!is_send)
                        return;

                    // If the device does not confirm within 60 seconds, the IC session is ended as
                    // failed (outcome 1), reset, and read failure 3 is reported.
                    if (!command.verifyCommand(60)) {
                        endPBOC(1);
                        reset();
                        listenerr.OnError(3, "读卡失败");
                        return;
                    }

                    byte[] data = command
                            .readInfo();

                    // Response layout: byte 0 result code, bytes 2-5 PSAM random, byte 9 track-2
                    // length, track 2 from byte 10, and the remainder EMV TLV data.
                    byte[] executeResult_data = ByteUtil.cut(data, 0, 1);
                    byte[] PSAMRandom = new byte[4];
                    System.arraycopy(data, 2, PSAMRandom, 0, 4);

                    String card_use_date = null;
                    int Track2Length = StringUtil.byteToInt(ByteUtil.cut(data, 9, 1));
                    byte[] Track2 = ByteUtil.cut(data, 10, Track2Length);

                    String executeResult = StringUtil
                            .byte2HexStr(executeResult_data);
                    Logger.e("errexecuteResult" + executeResult);
                    // Result FE ends the session as failed and asks for the card again.
                    if (executeResult.equalsIgnoreCase("FE")) {
                        endPBOC(1);
                        reset();
                        listenerr.onAgainSwiper();
                        return;
                    }
                    // EMV data is everything after track 2. A 120-byte response with Track2Length
                    // 19 gives 91 bytes starting at offset 29.
                    byte[] emv_data = ByteUtil.cut(data, 10 + Track2Length, data.length - 10 - Track2Length);

                    // Only result 03 continues. Any other code returns without a callback, endPBOC
                    // or reset.
                    if (executeResult.equalsIgnoreCase("03")) {

                        // 5F34 is the EMV PAN sequence number and 57 the track-2 equivalent data.
                        // In the track-2 data the PAN runs up to the 'D' separator, and the four
                        // digits after it are the YYMM expiry: "6222021234567890123D2512..." gives
                        // PAN 6222021234567890123 and expiry 2512.
                        Map<String, String> tlvmap = TlvUtil.tlvToMap(emv_data);
                        String csn = tlvmap.get("5F34");
                        String track2Data = tlvmap.get("57");
                        int i = track2Data.indexOf("D");
                        String CardNo = track2Data.substring(0, i);

                        if (track2Data != null) {
                            String track2Equals = track2Data.replace("D", "=");
                            i = track2Equals.indexOf("=");
                            if (i != -1) {
                                card_use_date = track2Equals.substring(i + 1, i + 5);
                            }
                        }
                        CommandReturn returnCard = new CommandReturn();

                        returnCard.setReturn_PSAMRandom(PSAMRandom);
                        returnCard.setCardSerial(StringUtil.hexStr2Bytes(csn));
                        returnCard.setCardexpiryDate(StringUtil.hexStr2Bytes(card_use_date));
                        returnCard.setReturn_CardNo(CardNo);
                        returnCard.setEmvDataInfo(emv_data);
                        returnCard.setReturn_Track2(Track2);
                        returnCard.setReturn_DeviceType(deviceType);

                        returnCard.setCardType(1);
                        byte[] amt=new byte[8];
                        for (int x = 0; x < 8; x++) {
                            amt[x] = (byte) 0xFF;
                        }
                        // No endPBOC or reset follows a successful IC read here; secondPBOC sends
                        // endPBOC(0) and reset once issuer data has been written. Any exception,
                        // including one from startInputPIN, goes to the catch below.
                        startInputPIN(returnCard, 1, amt, 60, 4, 6, null, money, tlvData);


                    } else {
                        return;
                    }
                } catch (Exception e) {
                    endPBOC(1);
                    reset();
                    listenerr.onAgainSwiper();
                    e.printStackTrace();
                    return;
                }
            }
        }).start();
    }

    private void startPBOCNoMoney(String money) {
        String a = money;
        Map<String, String> tlv = new HashMap<String, String>();
        tlv.put("9F02", a);
        tlv.put("9F03", "000000000000");
        // Same TLV as startPBOC except that the 9C transaction type is 30.
        tlv.put("9C", "30");
        tlv.put("DF7C", "01");
        tlv.put("DF71", "06");
        tlv.put("DF72", "01");
        tlv.put("DF73", "00");
        final byte[] tlvData = TlvUtil.mapToTlv(tlv);

        new Thread(new Runnable() {

            @SuppressWarnings("static-access")
            @Override
            public void run() {
                try {
                    if (tlvData == null) {
                        throw new PosException((byte) 4, "非法参数：tlv数据");
                    }
                    boolean is_send = command.loadTlv(tlvData);
                    if (!is_send)
                        return;

                    if (!command.verifyCommand(60)) {
                        endPBOC(1);
                        reset();
                        listenerr.OnError(3, "读卡失败");
                        return;
                    }

                    byte[] data = command
                            .readInfo();

                    byte[] executeResult_data = ByteUtil.cut(data, 0, 1);
                    byte[] PSAMRandom = new byte[4];
                    System.arraycopy(data, 1, PSAMRandom, 0, 4);

                    int Track2Length = StringUtil.byteToInt(ByteUtil.cut(data, 9, 1));
                    String card_use_date = null;
                    String executeResult = StringUtil.byte2HexStr(executeResult_data);
                    Logger.e("errexecuteResult" + executeResult);
                    if (executeResult.equalsIgnoreCase("FE")) {
                        endPBOC(1);
                        reset();
                        listenerr.onAgainSwiper();
                        return;
                    }
                    byte[] emv_data = ByteUtil.cut(data, 10 + Track2Length, data.length - 10 - Track2Length);

                    if (executeResult.equalsIgnoreCase("03")) {

                        Map<String, String> tlvmap = TlvUtil.tlvToMap(emv_data);
                        String csn = tlvmap.get("5F34");
                        String track2Data = tlvmap.get("57");
                        int i = track2Data.indexOf("D");
                        String CardNo = track2Data.substring(0, i);
                        if (track2Data != null) {
                            String track2Equals = track2Data.replace("D", "=");
                            i = track2Equals.indexOf("=");
                            if (i != -1) {
                                card_use_date = track2Equals.substring(i + 1, i + 5);
                            }
                        }
                        // Reports number, sequence number and expiry, then closes the session as
                        // completed (outcome 0) and resets.
                        listenerr.onGetCardNoExpiryDate(CardNo, csn, card_use_date);
                        endPBOC(0);
                        reset();
                    } else {

                        return;
                    }
                } catch (Exception e) {
                    endPBOC(1);
                    reset();
                    listenerr.onAgainSwiper();
                    e.printStackTrace();
                    return;
                }
            }
        }).start();
    }

    /**
     * 输入密码
     *
     * @param returnCard    读卡结果
     * @param cardType      卡类型
     * @param randomBytes   随机数
     * @param timeout       超时
     * @param minPINlength  PIN最小长度
     * @param maxPINlength  PIN最大长度
     * @param accountNO     密码键盘显示的文字，为空时填空格，最长10字节(GBK)
     * @param amt           交易金额
     * @param tlv           绑定的tlv
     * @throws Exception
     */
    private void startInputPIN(CommandReturn returnCard, final int cardType, byte[] randomBytes,
                               int timeout, int minPINlength, int maxPINlength, String accountNO, String amt,
                               final byte[] tlv) throws Exception {

        byte forcePINlimit = 0;
        String accountNO1 = accountNO;
        byte[] template = null;
        // The display text is always 10 bytes. Null gives ten spaces. "ABC" gives 3 GBK bytes
        // followed by 7 zero bytes. Six Chinese characters give 12 GBK bytes, which fails the
        // length check and throws.
        if (accountNO1 == null) {
            template = new byte[10];
            for (int i = 0; i < (template.length); i++) {
                template[i] = (byte) 0x20;
            }
        } else {
            template = accountNO1.getBytes("GBK");
        }
        if (template.length <= 10) {
            byte[] template2 = new byte[10];
            System.arraycopy(template, 0, template2, 0, template.length);
            byte[] num_sn = null;
            byte[] amount = StringUtil.hexStr2Bytes(amt);
            boolean is_send = command.enterPin(randomBytes, timeout, minPINlength, maxPINlength, template2, amount, forcePINlimit, num_sn);
            if (!is_send)
                return;
            // Codes 2 (cancel) and 3 (timeout) reset and report. Codes 0 and 1 read the serial
            // data. Any other value returns with no callback.
            int return_val = command.waitPinResult(timeout);
            if (return_val == 2) {
                //被用户取消
                reset();
                listenerr.onPinEnterDetected(2);
                return;
            } else if (return_val == 3) {
                //超时
                reset();
                listenerr.onTimeout();
                return;
            } else if (return_val == 0 || return_val == 1) {

                // Serial layout used: bytes 1-4 PSAM random, byte 8 a flag, bytes 9-16 the PIN
                // data. When the flag is non-zero, samenber_1 holds those 8 bytes followed by the
                // 4 random bytes; otherwise it stays twelve zero bytes.
                byte[] samenber = command.readSerial();
                byte[] back_samenber = null;
                byte[] samenber_1 = new byte[12];
                byte[] psamrandom = ByteUtil.cut(samenber, 1, 4);
                if (StringUtil.byteToInt(ByteUtil.cut(samenber, 8, 1)) != 0) {
                    back_samenber = ByteUtil.cut(samenber, 9, 8);

                    System.arraycopy(back_samenber, 0, samenber_1, 0, 8);
                    System.arraycopy(psamrandom, 0, samenber_1, 8, 4);
                }
                // Code 0 attaches the 12-byte PIN result; code 1 sends the card with no PIN data.
                // In both cases onICAfterInputPin follows only for card type 1.
                if (return_val == 0) {

                    listenerr.onPinEnterDetected(0);
                    returnCard.setReturn_PSAMPIN(samenber_1);
                    listenerr.onReadCard(returnCard);
                    if (cardType == 1) {
                        listenerr.onICAfterInputPin();
                    }

                } else {
                    listenerr.onPinEnterDetected(1);
                    returnCard.setReturn_PSAMPIN(null);
                    listenerr.onReadCard(returnCard);
                    if (cardType == 1) {
                        listenerr.onICAfterInputPin();
                    }

                }

            }
        } else {
            throw new PosException((byte) 4, "非法数据：交易类型");
        }
    }

    /**
     * 读非接卡
     *
     * @param amount 交易金额
     */
    private void startQPBOC(final String amount) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The TLV is built on the worker thread. The values match startPBOC except DF71 =
                // 07.
                Map<String, String> tlv = new HashMap<String, String>();
                tlv.put("9F02", amount);
                tlv.put("9F03", "000000000000");
                tlv.put("9C", "00");
                tlv.put("DF7C", "01");
                tlv.put("DF71", "07");
                tlv.put("DF72", "01");
                tlv.put("DF73", "00");
                byte[] tlvData = TlvUtil.mapToTlv(tlv);

                try {
                    // If setTlv or checkCard reports failure, the worker ends without endPBOC,
                    // reset or any callback.
                    boolean is_send = command.setTlv(tlvData);
                    if (!is_send)
                        return;
                    is_send = command.checkCard(60);
                    if (!is_send)
                        return;
                    try {
                        byte[] data = command
                                .readCardInfo();
                        byte[] executeResult_data = ByteUtil.cut(data, 0, 1);
                        byte[] PSAMRandom = new byte[4];
                        // The same layout as in startPBOC: byte 0 result, bytes 2-5 PSAM random,
                        // byte 9 track-2 length, then track 2 and EMV data.
                        System.arraycopy(data, 2, PSAMRandom, 0, 4);

                        String card_use_date = null, executeResult = null;
                        int Track2Length = StringUtil.byteToInt(ByteUtil.cut(data, 9, 1));
                        byte[] Track2 = ByteUtil.cut(data, 10, Track2Length);

                        executeResult = StringUtil.byte2HexStr(executeResult_data);
                        if (executeResult.equalsIgnoreCase("FE")) {
                            endPBOC(1);
                            reset();
                            listenerr.onAgainSwiper();
                            return;
                        }

                        byte[] emv_data = ByteUtil.cut(data, 10 + Track2Length, data.length - 10 - Track2Length);

                        // Only result 03 continues; other codes return silently.
                        if (executeResult.equalsIgnoreCase("03")) {

                            Map<String, String> tlvmap = TlvUtil.tlvToMap(emv_data);
                            String csn = tlvmap.get("5F34");
                            String track2Data = tlvmap.get("57");
                            int i = track2Data.indexOf("D");
                            String CardNo = track2Data.substring(0, i);
                            if (track2Data != null) {
                                String track2Equals = track2Data.replace("D", "=");
                                i = track2Equals.indexOf("=");
                                if (i != -1) {
                                    card_use_date = track2Equals.substring(i + 1, i + 5);
                                }
                            }

                            CommandReturn returnCard = new CommandReturn();

                            returnCard.setReturn_PSAMRandom(PSAMRandom);
                            returnCard.setCardSerial(StringUtil.hexStr2Bytes(csn));
                            returnCard.setCardexpiryDate(StringUtil.hexStr2Bytes(card_use_date));
                            returnCard.setReturn_CardNo(CardNo);
                            returnCard.setEmvDataInfo(emv_data);
                            returnCard.setReturn_DeviceType(deviceType);
                            returnCard.setReturn_Track2(Track2);

                            returnCard.setCardType(2);
                            byte[] amt=new byte[8];
                            for (int x = 0; x < 8; x++) {
                                amt[x] = (byte) 0xFF;
                            }
                            // Card type 2 gets no onICAfterInputPin. Unlike the IC flow, the
                            // session is closed with endPBOC(0) and reset as soon as PIN entry
                            // returns.
                            startInputPIN(returnCard, 2, amt, 60, 4, 6, null, amount, tlvData);
                            endPBOC(0);
                            reset();
                        } else {

                            return;
                        }
                    } catch (Exception e) {
                        // Failures after the card check report read failure 3. Failures while
                        // configuring or checking fall to the outer catch and ask for the card
                        // again.
                        endPBOC(1);
                        reset();
                        e.printStackTrace();
                        listenerr.OnError(3, "读卡失败");
                        return;
                    }
                } catch (Exception e2) {
                    endPBOC(1);
                    reset();
                    listenerr.onAgainSwiper();
                    e2.printStackTrace();
                    return;
                }
            }
        }).start();
    }

    /**
     * 读非接卡的卡号和过期时间
     *
     * @param amount 交易金额
     */
    private void startQPBOCNoMoney(final String amount) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Map<String, String> tlv = new HashMap<String, String>();
                tlv.put("9F02", amount);
                tlv.put("9F03", "000000000000");
                tlv.put("9C", "30");
                tlv.put("DF7C", "01");
                tlv.put("DF71", "07");
                tlv.put("DF72", "01");
                tlv.put("DF73", "00");
                byte[] tlvData = TlvUtil.mapToTlv(tlv);

                try {
                    boolean is_send = command.setTlv(tlvData);
                    if (!is_send)
                        return;
                    is_send = command.checkCard(60);
                    if (!is_send)
                        return;
                    try {
                        byte[] data = command
                                .readCardInfo();
                        byte[] executeResult_data = ByteUtil.cut(data, 0, 1);
                        int Track2Length = StringUtil.byteToInt(ByteUtil.cut(data, 9, 1));

                        String executeResult = StringUtil.byte2HexStr(executeResult_data);
                        if (executeResult.equalsIgnoreCase("FE")) {
                            endPBOC(1);
                            reset();
                            listenerr.onAgainSwiper();
                            return;
                        }

                        String card_use_date = null;
                        byte[] PSAMRandom = new byte[4];
                        System.arraycopy(data, 1, PSAMRandom, 0, 4);
                        byte[] emv_data = ByteUtil.cut(data, 10 + Track2Length, data.length - 10 - Track2Length);

                        if (executeResult.equalsIgnoreCase("03")) {

                            Map<String, String> tlvmap = TlvUtil.tlvToMap(emv_data);
                            String csn = tlvmap.get("5F34");
                            String track2Data = tlvmap.get("57");
                            int i = track2Data.indexOf("D");
                            // The PAN text here also has every 'F' removed, not only a trailing
                            // pad.
                            String CardNo = track2Data.substring(0, i).replace("F", "");
                            if (track2Data != null) {
                                String track2Equals = track2Data.replace("D", "=");
                                i = track2Equals.indexOf("=");
                                if (i != -1) {
                                    card_use_date = track2Equals.substring(i + 1, i + 5);
                                }
                            }
                            listenerr.onGetCardNoExpiryDate(CardNo, csn, card_use_date);
                            endPBOC(0);
                            reset();
                        } else {

                            return;
                        }
                    } catch (Exception e) {
                        endPBOC(1);
                        reset();
                        e.printStackTrace();
                        listenerr.OnError(3, "读卡失败");
                        return;
                    }
                } catch (Exception e2) {
                    endPBOC(1);
                    reset();
                    listenerr.onAgainSwiper();
                    e2.printStackTrace();
                    return;
                }
            }
        }).start();
    }

    /**
     * 二次发卡
     *
     * @param issuerAuthorizationRespondData 授权码
     * @param issuerScript                   脚本
     */
    public int secondIssuance(String issuerAuthorizationRespondData, String issuerScript) throws Exception {
        // The authorization response text goes through str2HexStr, has its spaces removed and is
        // then converted with hexStr2Bytes. The script is converted from hex directly. The result
        // is secondPBOC's 1 or 0.
        return secondPBOC(StringUtil.hexStr2Bytes(StringUtil.str2HexStr(issuerAuthorizationRespondData).replace(" ", "")),
                StringUtil.hexStr2Bytes(issuerScript));

    }

    /**
     * 计算mac
     *
     */
    public CommandReturn get_MAC(int cardType, int pIN, byte[] randomID, byte[] pIN_data) throws PosException {
        // Only null data is rejected here. randomID needs at least 3 bytes, or arraycopy throws.
        if (pIN_data == null) {
            throw new PosException((byte) 4, "非法数据：用于计算mac的数据不能为空");
        }

        // Command layout: 3 random bytes, 1 PIN byte, 2 length bytes, then the data. 16 data bytes
        // make a 22-byte command, with 16 encoded in bytes 4-5.
        byte[] command = new byte[6 + pIN_data.length];
        System.arraycopy(randomID, 0, command, 0, 3);
        command[3] = (byte) pIN;
        System.arraycopy(ByteUtil.intTo2Bytes(pIN_data.length), 0, command, 4, 2);
        System.arraycopy(pIN_data, 0, command, 6, pIN_data.length);

        int executeResult = util.sendRequest(CommandCodes.codeMac, command, 0, CorresponseUtil.TimeoutLevel.SHORT);

        // Only result 0 succeeds here, unlike get_Ksn. The raw response becomes the MAC in the
        // returned CommandReturn.
        if (executeResult == 0) {
            CommandReturn cardTag = new CommandReturn();
            byte[] data = CorresponseUtil.lastResponse;
            cardTag.setReturn_PSAMMAC(data);
            return cardTag;
        } else {
            throw throwException(CorresponseUtil.lastResponse);
        }
    }


    /**
     * 取卡号和过期时间
     */
    public void getCardNoExpiryDate() {
        // Returns at once; the card number and expiry arrive later through onGetCardNoExpiryDate,
        // or an error callback.
        getCardNoAndDate();
    }

    /**
     * 停止所有POS机活动,结束所有POS机事务
     */
    public void releaseAll() {
        try {
            // The device reset runs on the caller's thread and before release(), so the command
            // goes out while the connection is still open. A failure is printed and does not stop
            // the release.
            command.initDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
        release();
    }

    //===================================================================================

    /**
     * emv二次激活
     *
     * @param issuerAuthorizationRespondData 8A
     * @param authCode                       脚本数据
     * @return 1:成功 0:失败
     */
    private int secondPBOC(byte[] issuerAuthorizationRespondData, byte[] authCode) throws Exception {

        // The 8A tag is the EMV authorization response code. Its TLV is followed directly by the
        // raw script bytes in one write.
        Map<String, String> tlv = new HashMap<String, String>();
        tlv.put("8A", StringUtil
                .byte2HexStr(issuerAuthorizationRespondData));//8A
        byte[] authorizeData = TlvUtil.mapToTlv(tlv);
        byte[] writeData = new byte[authorizeData.length + authCode.length];
        System.arraycopy(authorizeData, 0, writeData, 0, authorizeData.length);
        System.arraycopy(authCode, 0, writeData, authorizeData.length, authCode.length);

        // setConfig runs only if the write succeeded. Success closes the session (endPBOC 0),
        // resets and returns 1. Any failure just resets and returns 0.
        if (command.writeData(writeData) && command.setConfig(60)) {
            byte[] second_check = command.readConfig();
            Map<String, String> map = TlvUtil.tlvToMap(second_check);
            endPBOC(0);
            reset();
            return 1;
        }
        reset();
        return 0;


    }

    /**
     * Runs on its own thread and returns at once. The callers here pass 0 after a completed flow
     * and 1 after a failure or retry.
     */
    private void endPBOC(final int outcome) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    boolean is_send = command.setMode(outcome);
                    if (!is_send) {
                        listenerr.OnError(4, "endPBOC失败");
                    }
                } catch (Exception e) {
                    reset();
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * The device reset runs on a separate thread, so callers continue without waiting. A false
     * result is reported as error 1; an exception is only printed.
     */
    private void reset() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!command.initDevice()) {
                        listenerr.OnError(1, "复位失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds the exception rather than throwing it, so callers write throw throwException(...). An
     * empty or missing response gives 0x15; otherwise byte 2 of the response supplies the error
     * code.
     */
    private PosException throwException(byte[] data) {

        if (CorresponseUtil.lastResponse == null || CorresponseUtil.lastResponse.length <= 0) {
            return new PosException((byte) 0x15, "通讯异常");
        } else {
            Logger.d("MPOSException:" + HexUtil.toString(CorresponseUtil.lastResponse));
            return new PosException(2, data[2]);
        }

    }
}
