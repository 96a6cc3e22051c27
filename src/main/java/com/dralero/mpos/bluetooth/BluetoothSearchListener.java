/*
 * Receives each device found by a search, then the search's end.
 */
package com.dralero.mpos.bluetooth;

import com.dralero.mpos.model.DeviceInfo;

public interface BluetoothSearchListener {
    public void onSearchDevice(DeviceInfo deviceInfo);
    public void onStopSearch();
}
