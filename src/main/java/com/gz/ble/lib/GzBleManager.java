/*
 * Wraps the Android BLE client side for an app: it checks BLE support, starts and binds
 * BluetoothLeService, listens to that service's broadcasts, scans with a name filter and a
 * timeout, connects, and reads or writes characteristics by UUID string. Results go to three
 * listeners: scan events, manager events and read data. Calls must follow an order. isEnabled
 * caches the adapter that scanning uses, and startBluetoothLeService must bind before scans or
 * connects work. A scan starts only when the bound service reported no device already connected. A
 * separate binding starts a GATT server for a given service and characteristic.
 */
package com.gz.ble.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.gz.ble.service.BluetoothLeServerService;
import com.gz.ble.service.BluetoothLeService;
import com.gz.ble.utils.CustomTimer;
import com.gz.ble.utils.CustomTimerCallback;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public class GzBleManager {
    private static final String TAG = "GzBleManager";
    /**
     * Result codes: isEnabled returns 0 to 3 and connectBLEDevice returns 4 to 6.
     */
    public static final int BLEOK = 0;
    public static final int BLEUNSUPPORTED = 1;
    public static final int BTCLOSED = 2;
    public static final int BTUNSUPPORTED = 3;
    public static final int CONNECT_OK = 4;
    public static final int CONNECT_FAIL = 5;
    public static final int SERVICE_NOT_SETUP = 6;
    public static final int DEVICE_BUY = 6;

    private GzBleManagerListner managerDelegate;
    private GzBleScanListener scanDelegate;
    private GzBleReceiverListner receiverDelegate;
    /**
     * Guards setupScan so that a second start during a scan does nothing; stopScan and
     * onScanTimeout clear it.
     */
    private boolean isScanning = false;
    /**
     * True only after the bound service initialized and reported zero connected devices;
     * startScanBTDevice scans only while this is set.
     */
    private boolean isServiceSetup = false;
    /**
     * Device names compared case-insensitively by checkDeviceFilter; null or an empty array lets
     * every device through.
     */
    private String[] gzDeviceFilter;
    private CustomTimer scanTimer;
    /**
     * Passed unchanged to CustomTimer each time setupScan starts a scan.
     */
    private int timeout;
    /**
     * Optional service UUID for scanning; when non-empty, UUID.fromString must parse it or
     * setupScan throws IllegalArgumentException.
     */
    private String uuid;

    /**
     * Filled by isEnabled, or by getDeviceByAddress for the manager only; getBondedDevices and
     * connectBLEDevice use it without a null check.
     */
    private BluetoothManager gzBtManager;
    /**
     * Set only by isEnabled; setupScan and onScanTimeout use it directly, so isEnabled must have
     * found an adapter before scanning.
     */
    private BluetoothAdapter gzBtAdapter;
    private BluetoothLeService gzBTService;
    private BluetoothDevice gzBtDevice;

    private BluetoothLeServerService gzBTServerService;
    /**
     * Stored by startBluetoothServerService before binding, because mServerServiceConnection reads
     * them only when the binding arrives.
     */
    private String serviceUUID;
    private String characteristicUUID;

    private IntentFilter gzBleStateChangeFilter;

    public void setManagerDelegate(GzBleManagerListner aDelegate) {
        this.managerDelegate = aDelegate;
    }

    public void setScanDelegate(GzBleScanListener scanDelegate) {
        this.scanDelegate = scanDelegate;
    }

    public void setReceiverDelegate(GzBleReceiverListner receiverDelegate) {
        this.receiverDelegate = receiverDelegate;
    }

    public GzBleManager() {
        super();
        // The seven custom actions come from BluetoothLeService broadcasts, plus adapter on/off;
        // gzBleStateChangeReceiver dispatches on exactly these.
        gzBleStateChangeFilter = new IntentFilter();

        gzBleStateChangeFilter
                .addAction("com.gz.ble.common.ACTION_GATT_CONNECTED");
        gzBleStateChangeFilter
                .addAction("com.gz.ble.common.ACTION_GATT_DISCONNECTED");
        gzBleStateChangeFilter
                .addAction("com.gz.ble.common.ACTION_GATT_SERVICES_DISCOVERED");
        gzBleStateChangeFilter.addAction("com.gz.ble.common.ACTION_DATA_NOTIFY");
        gzBleStateChangeFilter.addAction("com.gz.ble.common.ACTION_DATA_WRITE");
        gzBleStateChangeFilter.addAction("com.gz.ble.common.ENABLE_NOTIFY");
        gzBleStateChangeFilter.addAction("com.gz.ble.common.ACTION_DATA_READ");
        gzBleStateChangeFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    public void setDeviceFilter(String[] filters){
        this.gzDeviceFilter = filters;
    }

    /**
     * Checks run in order (BLE feature, adapter present, adapter on) and the first failure
     * decides. Example: a phone with BLE but Bluetooth switched off returns BTCLOSED (2). The
     * manager and adapter are cached as a side effect.
     */
    public int isEnabled(final Context act) {

        int flag = BLEOK;

        if (!act.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            flag = BLEUNSUPPORTED;
        } else {
            gzBtManager = (BluetoothManager) act
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            gzBtAdapter = gzBtManager.getAdapter();
            if (gzBtAdapter == null) {
                flag = BTUNSUPPORTED;
            } else {
                if (!gzBtAdapter.isEnabled()) {
                    flag = BTCLOSED;
                } else {
                    flag = BLEOK;
                }
            }
        }
        return flag;
    }

    /**
     * Fetches the manager lazily if isEnabled has not run; Android's getRemoteDevice throws
     * IllegalArgumentException for a malformed MAC address.
     */
    public BluetoothDevice getDeviceByAddress(final Context act,
                                              final String macAddress) {
        if (gzBtManager == null) {
            gzBtManager = (BluetoothManager) act
                    .getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return gzBtManager.getAdapter().getRemoteDevice(macAddress);
    }

    /**
     * Needs gzBtManager already set by isEnabled or getDeviceByAddress.
     */
    public Set<BluetoothDevice> getBondedDevices() {
        return gzBtManager.getAdapter().getBondedDevices();
    }

    /**
     * Stores timeout and uuid first, so a later scan uses them; if the service is not set up, no
     * scan starts and nothing is reported.
     */
    public void startScanBTDevice(Context act, String uuid, int timeout) {
        this.timeout = timeout;
        this.uuid = uuid;
        if (isServiceSetup) {
            setupScan();
        }
    }

    public void stopScanBTDevice() {
        stopScan("normal");
    }

    /**
     * Only the timeout matters; ticks are ignored.
     */
    private CustomTimerCallback mPgScanCallback = new CustomTimerCallback() {
        @Override
        public void onTimeout() {
            onScanTimeout();
        }
        @Override
        public void onTick(int howlong) {
        }
    };

    /**
     * Runs when the timer expires. The delegate hears "timeout" before the adapter scan stops, and
     * scanTimer keeps its reference until the next stopScan.
     */
    private void onScanTimeout() {
        isScanning = false;
        scanDelegate.gzBleManagerStopScan(true, "timeout");
        gzBtAdapter.stopLeScan(scanCallback);
        isScanning = false;
    }

    /**
     * Reports only whether the binder arrived. Unlike the isServiceSetup field, this is true even
     * after a failed initialize or when a device was already connected.
     */
    public boolean isServiceSetup() {
        if (gzBTService == null)
            return false;
        else
            return true;
    }


    /**
     * startService before bindService keeps the service running after an unbind. The receiver is
     * registered only when the bind succeeds, so events arrive only after a successful start.
     */
    public boolean startBluetoothLeService(Context context) {
        boolean success = false;
        if (context != null) {
            Intent startBluetoothIntent = new Intent(context,
                    BluetoothLeService.class);
            context.startService(startBluetoothIntent);
            success = context.bindService(startBluetoothIntent,
                    mServiceConnection, Context.BIND_AUTO_CREATE);

            if (success) {
                Log.d(TAG, "BluetoothLeService - success");
                // A start while started (the app's and the first screen's, or Bluetooth switched
                // on again) replaces the registration rather than adding a second one.
                try {
                    // unregisterReceiver throws IllegalArgumentException when nothing is
                    // registered, as on the first start.
                    context.unregisterReceiver(gzBleStateChangeReceiver);
                } catch (IllegalArgumentException e) {
                }
                // From API 33 registerReceiver needs an export flag; NOT_EXPORTED stops other apps
                // from sending to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(gzBleStateChangeReceiver,
                            gzBleStateChangeFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(gzBleStateChangeReceiver,
                            gzBleStateChangeFilter);
                }
            } else {
                if (managerDelegate != null) {
                    Log.d(TAG, "BluetoothLeService - fail");
                }
            }
        }
        return success;
    }

    /**
     * Unregistering throws IllegalArgumentException if startBluetoothLeService never registered
     * the receiver, for example after a failed bind.
     */
    public boolean stopBluetoothLeService(Context context) {
        boolean success = false;
        if (context != null) {
            Intent startBluetoothIntent = new Intent(context,
                    BluetoothLeService.class);
            success = context.stopService(startBluetoothIntent);
            context.unbindService(mServiceConnection);
            context.unregisterReceiver(gzBleStateChangeReceiver);
        }
        return success;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stored before initialize, so after a failure gzBTService stays non-null while
            // isServiceSetup stays false.
            gzBTService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            if (!gzBTService.initialize()) {
                Log.e(TAG, "Unable to initialize BluetoothLeService");
                managerDelegate.initBTServiceFailed();
                isServiceSetup = false;
            } else {
                // Any device already connected through the service (count above 0) leaves scanning
                // disabled and reports multiBTDeviceConnected instead.
                int flag = gzBTService.numConnectedDevices();
                if (flag > 0) {
                    isServiceSetup = false;
                    Log.i(TAG, "BluetoothLeService Mutlti Devices Connected");
                    managerDelegate.multiBTDeviceConnected();
                } else {
                    isServiceSetup = true;
                    Log.i(TAG, "BluetoothLeService connected");
                    managerDelegate.initBTServiceSuc();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing both makes connectBLEDevice return SERVICE_NOT_SETUP and stops new scans
            // until the service binds again.
            gzBTService = null;
            isServiceSetup = false;
            Log.i(TAG, "BluetoothLeService disconnected");
        }
    };

    /**
     * Each scan result passes through checkDeviceFilter; filtered-out devices are never reported.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(checkDeviceFilter(device)) {
                scanDelegate.gzBleManagerScanning(device, rssi, scanRecord);
            }
        }
    };


    /**
     * The server binding initializes the service, then starts a server with the UUIDs stored by
     * startBluetoothServerService; the outcome reaches startServerState with those UUIDs.
     */
    private final ServiceConnection mServerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            gzBTServerService = ((BluetoothLeServerService.LocalBinder) service)
                    .getService();
            if (!gzBTServerService.initialize()) {
                Log.e(TAG, "Unable to initialize BluetoothLeServerService");
                managerDelegate.initBTServerServiceFailed();
            } else {
                boolean result = gzBTServerService.startServer(serviceUUID,
                        characteristicUUID);
                if (result) {
                    managerDelegate.startServerState(serviceUUID,
                            characteristicUUID, true);
                    Log.i(TAG, "start ble server scuccess.");
                } else {
                    managerDelegate.startServerState(serviceUUID,
                            characteristicUUID, false);
                    Log.i(TAG, "start ble server fail.");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            gzBTServerService = null;
            Log.i(TAG, "BluetoothLeServerService disconnected");
        }
    };

    /**
     * Notifies the delegate and creates the timeout timer before the adapter scan starts. An empty
     * uuid gives an unfiltered scan. The return of startLeScan is not checked, so isScanning
     * becomes true either way.
     */
    private boolean setupScan() {
        if (!isScanning) {
            scanDelegate.gzBleManagerStartScan(true, "start");
            scanTimer = new CustomTimer(null, timeout, mPgScanCallback);
            if (!TextUtils.isEmpty(uuid))
                gzBtAdapter.startLeScan(
                        new UUID[]{UUID.fromString(uuid)}, scanCallback);
            else
                gzBtAdapter.startLeScan(scanCallback);
            isScanning = true;
        }

        return isScanning;
    }

    /**
     * Always reports to scanDelegate and stops the adapter scan (once isEnabled has cached the
     * adapter), even when no scan is running.
     */
    private void stopScan(String desc) {
        // Stopping the timer first keeps a pending onScanTimeout from firing after this stop.
        if (scanTimer != null) {
            scanTimer.stop();
            scanTimer = null;
        }
        scanDelegate.gzBleManagerStopScan(true, desc);
        if (gzBtAdapter != null) gzBtAdapter.stopLeScan(scanCallback);
        isScanning = false;
    }

    /**
     * Returns true at the first filter equal to the name, ignoring case. Example: filters
     * {"Cup","Bottle"} and name "cup" match at i = 0 and the loop ends.
     */
    private boolean checkDeviceFilter(BluetoothDevice device){
        if (gzDeviceFilter == null || gzDeviceFilter.length == 0) return true;

        boolean match = false;
        int len = gzDeviceFilter.length;
        // devices without a name never match a filter
        for(int i = 0; i<len&&!match; i++){
           // equalsIgnoreCase(null) is false, so a null name gives false.
           match = gzDeviceFilter[i].equalsIgnoreCase(device.getName());
        }

        return match;
    }

    /**
     * Any running scan stops first, reported as "begin connect". gzBtDevice is recorded even when
     * the connect fails. A disconnected device is connected directly. A connected one has the
     * current link disconnected first. A connecting or disconnecting state returns
     * SERVICE_NOT_SETUP.
     */
    public int connectBLEDevice(BluetoothDevice device) {

        if (isScanning) {
            stopScan("begin connect");
        }

        int flag = CONNECT_OK;
        gzBtDevice = device;
        if (gzBTService == null) {
            flag = SERVICE_NOT_SETUP;
        } else {
            switch (gzBtManager.getConnectionState(device,
                    BluetoothProfile.GATT)) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    gzBTService.disconnect();
                    break;
                default:
                    return SERVICE_NOT_SETUP;
            }

            Log.e("连接===", "开始连接水杯");
            // CONNECT_OK only means the request was accepted; the real outcome arrives later as
            // ACTION_GATT_CONNECTED with a status.
            boolean isConnect = gzBTService.connect(device.getAddress());
            Log.e("连接===", "连接已返回" + isConnect);
            flag = isConnect == true ? CONNECT_OK : CONNECT_FAIL;
        }
        return flag;
    }

    public boolean isConnected(String macAddres) {
        // Delegates to the bound service without a null check, so it needs a bound service.
        return gzBTService.isConnected(macAddres) ;
    }

    public void disconnectBLEDevice() {
        // gzBtDevice is set only by connectBLEDevice, so this does nothing before any connect
        // attempt.
        if (gzBtDevice != null && gzBTService != null) {
            gzBTService.disconnect();
        }
    }

    private final BroadcastReceiver gzBleStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            int state;
            // A missing status extra counts as GATT_SUCCESS, so actions without one never trigger
            // the ERROR broadcast below.
            int status = intent.getIntExtra("com.gz.ble.common.EXTRA_STATUS",
                    BluetoothGatt.GATT_SUCCESS);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        managerDelegate.btStateChanged(false);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        managerDelegate.btStateChanged(true);
                        // Adapter back on: rebinds the service; startBluetoothLeService replaces
                        // the receiver registration rather than adding a second one.
                        startBluetoothLeService(context);
                        break;
                    default:
                        Log.w(TAG, "Action STATE CHANGED not processed ");
                        break;
                }
            } else if ("com.gz.ble.common.ACTION_GATT_CONNECTED".equals(action)) {
                Log.w(TAG, "蓝牙返回状态: " + status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "bluetooth connect suc");
                    managerDelegate.btConnSuc();
                } else {
                    Log.w(TAG, "bluetooth connect fail");
                    managerDelegate.btConnFail(status);
                }

            } else if ("com.gz.ble.common.ACTION_GATT_DISCONNECTED".equals(action)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "bluetooth disconnect suc");
                    managerDelegate.btDisConnSuc();
                } else {
                    Log.w(TAG, "bluetooth disconnect fail");
                    managerDelegate.btDisConnFail(status);
                }

                // The GATT is closed after every disconnect broadcast, whatever the status, so a
                // new connectBLEDevice call is needed afterwards.
                gzBTService.close();
            } else if ("com.gz.ble.common.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                if (managerDelegate != null) {
                    // Services come from the service's static GATT, filled by discovery before
                    // this broadcast.
                    BluetoothGatt gatt = BluetoothLeService.getBtGatt();
                    managerDelegate.serviceDiscoveryed(gatt.getServices());
                }
            } else if ("com.gz.ble.common.ACTION_DATA_NOTIFY".equals(action)) {
                byte[] data = intent
                        .getByteArrayExtra("com.gz.ble.common.EXTRA_DATA");
                String uuid = intent.getStringExtra("com.gz.ble.common.EXTRA_UUID");
                onCharacteristicChanged(context, intent, uuid, data, status);
            } else if ("com.gz.ble.common.ACTION_DATA_WRITE".equals(action)) {
                String uuid = intent.getStringExtra("com.gz.ble.common.EXTRA_UUID");
                onCharacteristicWrite(context, intent, uuid, status);
            } else if ("com.gz.ble.common.ENABLE_NOTIFY".equals(action)) {
                onEnableNotify();
            } else if ("com.gz.ble.common.ACTION_DATA_READ".equals(action)) {
                byte[] data = intent
                        .getByteArrayExtra("com.gz.ble.common.EXTRA_DATA");
                String uuid = intent.getStringExtra("com.gz.ble.common.EXTRA_UUID");
                onCharacteristicsRead(context, intent, uuid, data, status);
            }

            // Every action that carries a non-success status is also rebroadcast as "ERROR" with
            // the code in the "code" extra.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "GATT error code: " + status + " action: " + action);
                Intent i = new Intent("ERROR");
                i.putExtra("code", status);
                context.sendBroadcast(i);
            }
        }
    };

    /**
     * Only starts discovery; the services arrive later through ACTION_GATT_SERVICES_DISCOVERED and
     * serviceDiscoveryed.
     */
    public boolean startDiscoveryService() {
        BluetoothGatt gatt = BluetoothLeService.getBtGatt();
        if (gatt != null)
            return gatt.discoverServices();
        return false;
    }

    public boolean enableNotification(BluetoothGattCharacteristic charac,
                                      boolean enable) {
        return gzBTService.setCharacteristicNotification(charac, enable);
    }

    /**
     * Searches the supported services linearly and writes to the first characteristic whose UUID
     * string matches. UUID.toString yields lowercase hex, so an uppercase argument never matches
     * and returns false. It also returns false when no GATT exists.
     */
    public boolean writeValue(String sUuid, String cUuid, byte[] data) {
        boolean res = false;
        BluetoothGatt gatt = BluetoothLeService.getBtGatt();
        if (gatt != null) {
            List<BluetoothGattService> gattServices = gzBTService
                    .getSupportedGattServices();
            for (BluetoothGattService gattService : gattServices) {
                if (gattService.getUuid().toString().equals(sUuid)) {
                    for (BluetoothGattCharacteristic gattCharacteristic : gattService
                            .getCharacteristics()) {
                        if (gattCharacteristic.getUuid().toString()
                                .equals(cUuid)) {
                            return gzBTService.writeCharacteristic(
                                    gattCharacteristic, data);
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Same lookup as writeValue. The value arrives later as ACTION_DATA_READ and reaches
     * receiverDelegate through onCharacteristicsRead.
     */
    public boolean readValue(String sUuid, String cUuid) {
        boolean res = false;
        BluetoothGatt gatt = BluetoothLeService.getBtGatt();
        if (gatt != null) {
            List<BluetoothGattService> gattServices = gzBTService
                    .getSupportedGattServices();
            for (BluetoothGattService gattService : gattServices) {
                if (gattService.getUuid().toString().equals(sUuid)) {
                    for (BluetoothGattCharacteristic gattCharacteristic : gattService
                            .getCharacteristics()) {
                        if (gattCharacteristic.getUuid().toString()
                                .equals(cUuid)) {
                            return gzBTService
                                    .readCharacteristic(gattCharacteristic);
                        }
                    }
                }
            }
        }
        return res;
    }

    private void onCharacteristicWrite(Context context, Intent intent,
                                       String uuid, int status) {
        Log.d(TAG, "onCharacteristicWrite: " + uuid);
    }

    private void onCharacteristicChanged(Context context, Intent intent,
                                         String uuid, byte[] value, int status) {
        Log.d(TAG, "onCharacteristicChanged: " + uuid);
    }

    private void onEnableNotify() {
        if (managerDelegate != null) {
            managerDelegate.notificationEnabled();
        }
    }

    /**
     * Passes the whole broadcast intent along with the parsed value, UUID and status; nothing is
     * sent when no receiverDelegate is set.
     */
    private void onCharacteristicsRead(Context context, Intent intent,
                                       String uuid, byte[] value, int status) {
        Log.i(TAG, "onCharacteristicsRead: " + uuid);

        if (receiverDelegate != null)
            receiverDelegate.onBleReceiver(context, intent, value, uuid, status);
    }

    /**
     * 公用方法 *
     */

    public void closeClient() {
        // Acts only while a service is bound. scanDelegate hears "normal" even when no scan was
        // running.
        if (gzBTService != null) {
            stopScan("normal");
            gzBTService.close();
        }
    }

    /**
     * UUIDs are stored before binding because the connection callback reads them.
     */
    public boolean startBluetoothServerService(Context context,
                                               String serviceUUID, String characteristicUUID) {
        boolean success = false;
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        Intent startBluetoothIntent = new Intent(context,
                BluetoothLeServerService.class);
        context.startService(startBluetoothIntent);
        success = context.bindService(startBluetoothIntent,
                mServerServiceConnection, Context.BIND_AUTO_CREATE);

        if (success) {
            Log.d(TAG, "BluetoothLeService - success");
        }
        return success;
    }

    /**
     * True only when a GATT exists, both strings are non-empty and the service holds that
     * characteristic. Parsing with UUID.fromString ignores case, unlike the string match in
     * writeValue.
     */
    public boolean isUuidValid(String suuid, String chracteruuid) {
        boolean res = false;
        if (BluetoothLeService.getBtGatt() != null) {
            if (!TextUtils.isEmpty(suuid) && !TextUtils.isEmpty(chracteruuid)) {
                BluetoothGattService serviceB = BluetoothLeService.getBtGatt()
                        .getService(UUID.fromString(suuid));
                if (serviceB != null) {
                    BluetoothGattCharacteristic charac = serviceB
                            .getCharacteristic(UUID.fromString(chracteruuid));
                    if (charac != null) {
                        res = true;
                    }
                }
            }
        }
        return res;
    }
    /**
     * Delegates to the bound service without a null check.
     */
    public List<BluetoothGattService> getServices(){
        return gzBTService.getSupportedGattServices();
    }
    public void clearBleOpt() {
        gzBTService.clearOpt();
    }

}
