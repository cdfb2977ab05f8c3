package com.gz.ble.lib;

import android.bluetooth.BluetoothDevice;

public interface GzBleScanListener {
    void gzBleManagerScanning(BluetoothDevice device, int rssi,
                              byte[] scanRecord);

    /**
     * desc is "timeout", "normal" or "begin connect"; timeout is always true.
     */
    void gzBleManagerStopScan(boolean timeout, String desc);

    void gzBleManagerStartScan(boolean todo, String desc);
}
