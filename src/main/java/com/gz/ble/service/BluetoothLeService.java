/*
 * Bound service acting as a GATT client for one device at a time. connect replaces any live
 * connection, and the callback reports connection, discovery, read, write, notification and
 * descriptor results as broadcasts. Reads, writes and descriptor writes go into mOpts. addOpt
 * starts an operation if none is running, and every completion callback calls optDone, which
 * clears mBusy and posts nextOpt to the main thread. A gatt that has disconnected is parked in
 * mDisconnectedGatt until close is called, so a newer connection opened in the meantime is never
 * closed by mistake.
 */
package com.gz.ble.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * GATT客户端服务：连接、发现服务、打开通知、依次读写特征值，结果以 com.gz.ble.common.* 广播发出。
 * GATT同一时刻只允许一个操作，读写及描述符写入排队执行，上一个操作回调后再执行下一个。
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    /**
     * Also used for failed attempts, which carry a non-success EXTRA_STATUS.
     */
    public static final String ACTION_GATT_CONNECTED = "com.gz.ble.common.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.gz.ble.common.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.gz.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
    /**
     * Sent both for read completions and for notifications, so receivers cannot tell them apart by
     * action alone.
     */
    public static final String ACTION_DATA_READ = "com.gz.ble.common.ACTION_DATA_READ";
    /**
     * Carries only EXTRA_UUID and EXTRA_STATUS, not the bytes that were written.
     */
    public static final String ACTION_DATA_WRITE = "com.gz.ble.common.ACTION_DATA_WRITE";
    public static final String ENABLE_NOTIFY = "com.gz.ble.common.ENABLE_NOTIFY";
    public static final String EXTRA_DATA = "com.gz.ble.common.EXTRA_DATA";
    public static final String EXTRA_UUID = "com.gz.ble.common.EXTRA_UUID";
    public static final String EXTRA_STATUS = "com.gz.ble.common.EXTRA_STATUS";

    /**
     * The standard Client Characteristic Configuration descriptor, whose value switches a
     * characteristic's notifications on or off.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static so getBtGatt can expose the current connection without a service reference; null when
     * there is no connection.
     */
    private static BluetoothGatt mBluetoothGatt = null;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBtAdapter;
    private String mBluetoothDeviceAddress;
    /**
     * Tracked separately from the gatt so that a disconnect during connecting can be reported as a
     * failed connect.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    // 已断开、等待GzBleManager调用close()的连接
    private BluetoothGatt mDisconnectedGatt = null;

    // 待执行的GATT操作
    private final LinkedList<GattOpt> mOpts = new LinkedList<GattOpt>();
    /**
     * True while one GATT operation is waiting for its callback; it is read and written only
     * inside the synchronized queue methods.
     */
    private boolean mBusy = false;
    /**
     * Bound to the main looper; optDone posts the next queued operation here instead of running it
     * on the callback's thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * One deferred GATT call; execute returns whether the stack accepted the call.
     */
    private interface GattOpt {
        boolean execute(BluetoothGatt gatt);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static BluetoothGatt getBtGatt() {
        return mBluetoothGatt;
    }

    /**
     * The manager is cached across calls, while the adapter is fetched again on every call.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBtAdapter = mBluetoothManager.getAdapter();
        return mBtAdapter != null;
    }

    public int numConnectedDevices() {
        // Needs a successful initialize first, because mBluetoothManager is used without a check.
        return mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size();
    }

    /**
     * 只表示连接请求已发出，结果以 ACTION_GATT_CONNECTED 广播返回
     */
    public boolean connect(final String address) {
        if (mBtAdapter == null || address == null) {
            return false;
        }
        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
        // Bluetooth address.
        final BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        // Operations queued for the old connection are dropped so that none of them runs on the
        // new one.
        clearOpt();
        // 旧连接未断开就被新连接取代时先关闭
        if (mBluetoothGatt != null && mBluetoothGatt != mDisconnectedGatt) {
            mBluetoothGatt.close();
        }
        // Set before connectGatt so that a disconnect callback for this attempt is read as a
        // failed connect.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        mBluetoothDeviceAddress = address;
        // autoConnect is false, so this is a direct attempt rather than a background wait for the
        // device.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        if (mBluetoothGatt == null) {
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            return false;
        }
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Only asks for the disconnect; the gatt stays open until the callback parks it in
            // mDisconnectedGatt and close is called.
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * 关闭刚断开的连接；断开广播到达前已发起新连接时，新连接不受影响
     */
    public void close() {
        // Prefers the parked gatt that has disconnected, and falls back to the current one when no
        // disconnect has been seen yet.
        BluetoothGatt gatt = mDisconnectedGatt != null ? mDisconnectedGatt : mBluetoothGatt;
        mDisconnectedGatt = null;
        if (gatt == null) {
            return;
        }
        gatt.close();
        // The state of the current connection is reset only when the gatt being closed is the
        // current one.
        if (gatt == mBluetoothGatt) {
            mBluetoothGatt = null;
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    public boolean isConnected(String mac) {
        // True only after the connected callback for this exact address; while the link is still
        // connecting it returns false.
        return mBluetoothGatt != null && mConnectionState == BluetoothProfile.STATE_CONNECTED
                && mac != null && mac.equals(mBluetoothDeviceAddress);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            // Returns an empty list instead of null when there is no connection.
            return new ArrayList<BluetoothGattService>();
        }
        return mBluetoothGatt.getServices();
    }

    /**
     * 打开或关闭通知，并写入特征值的配置描述符；描述符写完后发出 ENABLE_NOTIFY 广播
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                 final boolean enable) {
        if (mBluetoothGatt == null) {
            return false;
        }
        // Enables local delivery of onCharacteristicChanged; the remote device also needs the
        // descriptor write queued below.
        boolean res = mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        final BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Either failure returns false without queuing anything, so no ENABLE_NOTIFY broadcast
        // follows.
        if (!res || descriptor == null) {
            return false;
        }
        addOpt(new GattOpt() {
            @Override
            public boolean execute(BluetoothGatt gatt) {
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            }
        });
        return true;
    }

    public boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic,
                                       final byte[] data) {
        if (mBluetoothGatt == null) {
            // true means the write was queued, not performed; the outcome arrives later as
            // ACTION_DATA_WRITE.
            return false;
        }
        addOpt(new GattOpt() {
            @Override
            public boolean execute(BluetoothGatt gatt) {
                // setValue runs when the operation executes, so two writes queued to the same
                // characteristic each send their own bytes.
                characteristic.setValue(data);
                return gatt.writeCharacteristic(characteristic);
            }
        });
        return true;
    }

    public boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null) {
            // true means the read was queued; the value arrives later as ACTION_DATA_READ with
            // EXTRA_DATA.
            return false;
        }
        addOpt(new GattOpt() {
            @Override
            public boolean execute(BluetoothGatt gatt) {
                return gatt.readCharacteristic(characteristic);
            }
        });
        return true;
    }

    /**
     * 清空待执行的操作
     */
    public synchronized void clearOpt() {
        mOpts.clear();
        // Resetting mBusy lets the next addOpt start at once, even if the callback for a dropped
        // operation never arrives.
        mBusy = false;
    }

    private synchronized void addOpt(GattOpt opt) {
        mOpts.add(opt);
        // While an operation is running, the new one waits for optDone to drive the queue.
        if (!mBusy) {
            nextOpt();
        }
    }

    /**
     * 执行队首操作；GATT拒绝的操作跳过
     */
    private synchronized void nextOpt() {
        // The loop stops once an operation is accepted, because mBusy then stays true, or once the
        // queue is empty.
        while (!mBusy && !mOpts.isEmpty()) {
            GattOpt opt = mOpts.removeFirst();
            if (mBluetoothGatt == null) {
                // With no connection, the remaining operations are dropped because there is no
                // gatt to run them on.
                mOpts.clear();
                return;
            }
            // 先置忙：回调可能在execute里同步到达
            mBusy = true;
            if (!opt.execute(mBluetoothGatt)) {
                // A refused call produces no callback, so mBusy has to be cleared here or the
                // queue would stall.
                Log.w(TAG, "gatt operation refused");
                mBusy = false;
            }
        }
    }

    /**
     * 上一个操作已回调，下一个操作在主线程上执行
     */
    private synchronized void optDone() {
        mBusy = false;
        // Posting instead of calling nextOpt directly starts the next GATT call outside this
        // callback, on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                nextOpt();
            }
        });
    }

    private void broadcastUpdate(String action, int status) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic,
                                 byte[] value, int status) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        // A null value is sent as an empty array, so EXTRA_DATA is always a byte array.
        intent.putExtra(EXTRA_DATA, value == null ? new byte[0] : value);
        intent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Callbacks from a gatt that connect has replaced are ignored, except that the gatt is
            // closed when it disconnects, unless it is the parked one waiting for close.
            if (gatt != mBluetoothGatt) {
                // 已被取代的连接
                if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt != mDisconnectedGatt) {
                    gatt.close();
                }
                return;
            }
            // Service discovery is not started here.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED, status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // prevState separates the loss of an established link from an attempt that never
                // connected.
                int prevState = mConnectionState;
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                // Parked so that close shuts this gatt even if connect has replaced mBluetoothGatt
                // by then.
                mDisconnectedGatt = gatt;
                // Queued operations cannot run on a dead link.
                clearOpt();
                // A disconnect during connecting may carry a success status; it is swapped for
                // GATT_FAILURE so receivers never see success for an attempt that failed.
                if (prevState == BluetoothProfile.STATE_CONNECTING) {
                    // 未连上：按连接失败报告
                    broadcastUpdate(ACTION_GATT_CONNECTED,
                            status != BluetoothGatt.GATT_SUCCESS ? status : BluetoothGatt.GATT_FAILURE);
                } else {
                    // A link that was up reports the raw status under ACTION_GATT_DISCONNECTED.
                    broadcastUpdate(ACTION_GATT_DISCONNECTED, status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Discovery is not a queued operation, so optDone is not called here.
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            broadcastUpdate(ACTION_DATA_READ, characteristic, characteristic.getValue(), status);
            // optDone comes after the broadcast, so the next queued operation starts only once
            // this result has been sent.
            optDone();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            final Intent intent = new Intent(ACTION_DATA_WRITE);
            intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
            intent.putExtra(EXTRA_STATUS, status);
            sendBroadcast(intent);
            optDone();
        }

        /**
         * 设备的应答都以通知到达，按读取结果广播，交给 GzBleManager 的接收者
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications are not queued operations, so optDone is not called and the queue is
            // left as it is.
            broadcastUpdate(ACTION_DATA_READ, characteristic, characteristic.getValue(),
                    BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            // Writes to other descriptors send no broadcast but still advance the queue.
            if (CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                broadcastUpdate(ENABLE_NOTIFY, status);
            }
            optDone();
        }
    };
}
