package com.gz.ble.lib;

import android.bluetooth.BluetoothDevice;

public interface GzBleScanListener {
    void gzBleManagerScanning(BluetoothDevice device, int rssi,
                              byte[] scanRecord);

    /**
     * desc is "timeout", "normal" or "begin connect"; suc is always true.
     */
    void gzBleManagerStopScan(boolean suc, String desc);

    void gzBleManagerStartScan(boolean suc, String desc);
}
