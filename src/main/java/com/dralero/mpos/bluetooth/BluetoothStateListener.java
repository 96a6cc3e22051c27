/*
 * Receives the state codes that BluetoothIO.setState passes on.
 */
package com.dralero.mpos.bluetooth;

public interface BluetoothStateListener {

    public void onStateChange(int state);
}
