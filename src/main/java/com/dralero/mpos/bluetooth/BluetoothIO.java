/*
 * Keeps a single Bluetooth link to the device and turns its byte stream into complete packets for
 * the command layer. setSocket closes any earlier link and starts a reader thread on the new
 * socket. The reader uses openRead to find packets that start with 0x55 0xAA and end with 0xCC
 * 0x33, and adds each one to CorresponseUtil.responseQueue. write clears that queue and sends
 * through the current thread. Failures and connects go to setState, which updates the state code
 * and the static isBlueLost flag, and tells the listener about some states.
 */
package com.dralero.mpos.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.dralero.mpos.command.CorresponseUtil;
import com.dralero.mpos.util.Logger;
import com.dralero.mpos.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothIO {
    private String TAG = "BluetoothIO";
    private BluetoothSocket socket ;
    /**
     * Created when the class loads, so getInstance returns this object unless the field is later
     * set to null.
     */
    private static BluetoothIO mBluetoothIO = new BluetoothIO();
    /**
     * Volatile because the reader thread compares itself to this field while stop and setSocket
     * replace it from other threads.
     */
    private volatile ConnectedThread mConnectedThread;
    /**
     * Holds a BLECommandController state code and changes only through setState.
     */
    private int state = 0;//当前蓝牙状态
    private BluetoothStateListener mListener;
    public int getState(){
        return state;
    }
    private BluetoothIO(){
    }
    public static BluetoothIO getInstance(){
        if( mBluetoothIO == null){
            mBluetoothIO = new BluetoothIO();
        }
        return mBluetoothIO;
    }
    public  BluetoothSocket getSocket(){
        return socket;
    }
    public void setListener(BluetoothStateListener listener){
        this.mListener = listener;
    }
    /**
     * Only one reader runs at a time: the earlier one is closed before the new thread starts, and
     * CONNECTED is set only after the streams were obtained.
     */
    public void setSocket(BluetoothSocket socket) {
        if(socket != null){
            this.socket = socket;
            if(mConnectedThread != null){
                // Closing the old socket ends that thread's blocking read with an IOException;
                // since the field no longer points to it, it does not report CONNECT_LOST.
                mConnectedThread.cancel();
                mConnectedThread = null;
            }
            mConnectedThread = new ConnectedThread(socket);
            // Without its streams the link is lost already (state 5), so no reader starts.
            if (mConnectedThread.mmOutStream == null) {
                mConnectedThread = null;
                return;
            }
            mConnectedThread.start();
            setState("62",BLECommandController.STATE_CONNECTED);
        }else{
            throw new NullPointerException();
        }
    }
    public synchronized void write(byte[] data){
       synchronized (this){
           // Copied once under the lock, so a stop on another thread that nulls the field cannot
           // clear it between the check and the call.
           ConnectedThread r = mConnectedThread;
           Logger.d("write:" + StringUtil.byte2HexStr(data));
           // Cleared before sending so a frame left from an earlier exchange is not taken as the
           // reply to this one.
           CorresponseUtil.responseQueue.clear();
           // With no connection nothing is written, and the waiting request ends on the state.
           if (r != null) {
               r.write(data);
           }
        }

    }
    private class ConnectedThread extends Thread{
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket){
            Logger.d("create ConnectedThread: ");
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Logger.d("temp sockets not created");
                // The streams stay null, and setSocket uses the null output stream to skip
                // starting this thread.
                setState("102",BLECommandController.STATE_CONNECT_LOST);
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }
        @Override
        public void run() {
            openRead(mmInStream);
        }
        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
            } catch (IOException e) {
                Logger.e("Exception during write\n"+ e);
                // Write errors are not thrown to the caller; they appear only as the CONNECT_LOST
                // state.
                setState("124",BLECommandController.STATE_CONNECT_LOST);
            }
        }
        public void cancel() {
            try {
                // Also unblocks the read in openRead, which ends the run loop.
                mmSocket.close();
            } catch (IOException e) {
                Logger.e("close() of connect socket failed" );
            }
        }
    }
    /**
     * Runs on the reader thread and loops until a read fails. Each frame is a 2-byte header, a
     * 4-byte block and a body sized from that block. Frames that pass both checks are joined and
     * queued.
     */
    public void openRead(InputStream rInStream)  {
        try {
            Logger.i("BEGIN READ");
            while (true){
                byte[] data1;
                int data2_length = 0;
                // A pair that is not 0x55 0xAA is dropped as a whole, and the next two bytes are
                // read as a new pair.
                byte[] data0 = read_fixed_bytes(rInStream, 2);
                //正常类型包头首字节为55
                if (85 == data0[0]
                        && 170 == (data0[1] & 0xff)) {
                    data1 = read_fixed_bytes(rInStream, 4);
                    // 包长，加上校验位和包尾
                    data2_length = ((data1[3] << 8) & 0xff00 | (data1[2] & 0xff)) + 3;
                } else {
                    continue;
                }
                byte[] data2 = read_fixed_bytes(rInStream, data2_length);
                //包尾为CC33
                if (204 == (data2[data2.length-2] & 0xff)
                        && 51 == data2[data2.length-1]) {

                }else {
                    // A body whose last two bytes are not 0xCC 0x33 drops the whole frame,
                    // including its header.
                    continue;
                }
                byte[] messagedata = new byte[data0.length+data1.length+data2.length];
                System.arraycopy(data0, 0, messagedata, 0, data0.length);
                System.arraycopy(data1, 0, messagedata, data0.length, data1.length);
                System.arraycopy(data2, 0, messagedata, data0.length+data1.length, data2.length);
                Logger.d("read:" + StringUtil.byte2HexStr(messagedata));
                CorresponseUtil.responseQueue.add(messagedata);
            }

        } catch (IOException e) {
            Logger.e("Exception during read\n"+ e);
            // A reader whose socket was replaced or stopped leaves the state to its successor.
            if (mConnectedThread == Thread.currentThread()) {
                setState("173",BLECommandController.STATE_CONNECT_LOST);
            }
            return ;
        }
    }
    public void stop(){
        Logger.d("stop");
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // The listener hears only the three states tested in setState; other states are stored and
        // logged without a callback.
        setState("187",BLECommandController.STATE_NONE);
    }

    /**
     * Static, so it reflects the last connect or loss seen by any caller; set by DISCONNECT or
     * CONNECT_LOST and cleared by CONNECTED.
     */
    public static boolean isBlueLost = false;
    private synchronized void setState(String type,int state){
        if(state == BLECommandController.STATE_DISCONNECT || state == BLECommandController.STATE_CONNECT_LOST){
            isBlueLost = true;
        }
        if(state == BLECommandController.STATE_CONNECTED){
            isBlueLost = false;
        }
        Logger.d(type +"setState() " + this.state + " -> " + state);
        this.state = state;
        // CONNECT_LOST is recorded here but does not reach the listener unless its code equals one
        // of these three.
        if(state == BLECommandController.STATE_CONNECTED || state == BLECommandController.STATE_DISCONNECT || state == BLECommandController.STATE_CONNECTING ){
            if(mListener!=null){
                mListener.onStateChange(state);
            }
        }

    }
    /**
     * Blocks until exactly byte_length bytes have arrived. Each read asks for at most the bytes
     * still missing, so nothing from the next frame is consumed. End of stream becomes an
     * IOException.
     */
    private byte[] read_fixed_bytes(InputStream in_, int byte_length) throws IOException
    {
        int len = byte_length;

        byte[] data = new byte[len];
        byte[] read_bytes = new byte[len];
        int offset = 0;
        while (0 != byte_length) {
            len = in_.read(read_bytes);
            if (len < 0) {
                throw new IOException("end of stream");
            }
            byte_length -= len;
            System.arraycopy(read_bytes, 0, data, offset, len);
            offset += len;
            read_bytes = new byte[byte_length];
        }
        return data;

    }

    /**
     * Writes each byte as its high nibble and then its low nibble, as decimal numbers, and drops
     * one leading "0": {0x01, 0x23} gives "0123" and then "123". A nibble above 9 appends two
     * digits, such as "10".
     */
    public static String bcd2Str(byte[] bytes){
        StringBuffer temp = new StringBuffer(bytes.length*2);
        for(int i=0;i<bytes.length;i++){
            temp.append((byte)((bytes[i]&0xf0)>>>4));
            temp.append((byte)(bytes[i]&0x0f));
        }
        return temp.toString().substring(0,1).equalsIgnoreCase("0")?temp.toString().substring(1):temp.toString();
    }
}
