package com.jalmeno.Main.ble;

/**
 * A device found by the BLE scan. Two are equal when they have the same address, so the scan list
 * shows each device once.
 */
public class BleDevice {
    private final String deviceName;
    private final String deviceMacAddress;
    private final int rssi;

    public BleDevice(String deviceName, String deviceMacAddress, int rssi) {
        this.deviceName = deviceName;
        this.deviceMacAddress = deviceMacAddress;
        this.rssi = rssi;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BleDevice && deviceMacAddress.equals(((BleDevice) o).deviceMacAddress);
    }

    @Override
    public int hashCode() {
        return deviceMacAddress.hashCode();
    }
}
