/*
 * Bound service that hosts a local GATT server. Callers obtain it through LocalBinder and call
 * initialize to fetch the BluetoothManager. They then call startServer, which opens the server
 * once and registers a primary service with a single characteristic that supports read, write and
 * notify.
 */
package com.gz.ble.service;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * GATT服务端服务：打开GATT服务端，提供一个服务及其可读写、可通知的特征值。
 */
public class BluetoothLeServerService extends Service {
    private BluetoothManager mBluetoothManager;
    private BluetoothGattServer mGattServer;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeServerService getService() {
            return BluetoothLeServerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean initialize() {
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Returns false when the system has no Bluetooth manager or adapter; startServer uses
        // mBluetoothManager without a check, so it needs a successful initialize first.
        return mBluetoothManager != null && mBluetoothManager.getAdapter() != null;
    }

    public boolean startServer(String serviceUUID, String characteristicUUID) {
        // The server is opened only on the first call and then reused, so each later call adds
        // another service to the same server.
        if (mGattServer == null) {
            mGattServer = mBluetoothManager.openGattServer(this, new BluetoothGattServerCallback() {
            });
        }
        if (mGattServer == null) {
            return false;
        }
        // UUID.fromString throws IllegalArgumentException for a malformed UUID string.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(characteristicUUID),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Returns whether the service was accepted for registration.
        return mGattServer.addService(service);
    }
}
