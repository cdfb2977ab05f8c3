/*
 * Callbacks that GzBleManager makes about service setup, server start, adapter on/off, connect and
 * disconnect results and discovered services; most are called without a null check on the
 * listener.
 */
package com.gz.ble.lib;

import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface GzBleManagerListner {
    void notificationEnabled();

    void multiBTDeviceConnected();

    void initBTServiceSuc();

    void initBTServiceFailed();

    void initBTServerServiceFailed();

    void startServerState(String serviceUUID, String characteristicUUID,
                          boolean sucess);

    void btStateChanged(boolean isOn);

    void btConnSuc();

    void btConnFail(int status);

    void btDisConnSuc();

    void btDisConnFail(int status);

    void serviceDiscoveryed(List<BluetoothGattService> gattServices);
}
