/*
 * Pairs a discovered BluetoothDevice with a signal-strength reading, which updateRssi can replace
 * in place.
 */
package com.gz.ble.common;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的设备及其信号强度
 */
public class BleDeviceInfo {
    private BluetoothDevice mBtDevice;
    private int mRssi;

    public BleDeviceInfo(BluetoothDevice device, int rssi) {
        mBtDevice = device;
        mRssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBtDevice;
    }

    public void updateRssi(int rssi) {
        mRssi = rssi;
    }
}
