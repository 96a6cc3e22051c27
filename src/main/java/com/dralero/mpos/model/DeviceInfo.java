/*
 * Pairs a device name with its address; both start null and the setters store whatever they get,
 * null included.
 */
package com.dralero.mpos.model;

/**
 * A Bluetooth device found by discovery.
 */
public class DeviceInfo {
    private String name;
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
