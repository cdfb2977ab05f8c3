/*
 * Bridges a GzBleManager to the rest of the app as a bound Android service. Clients bind, get the
 * instance through BLeBinder, hand it a manager with setBleManager, and then call the scan,
 * connect, discovery and send methods. Most manager, scan and receive callbacks become broadcast
 * Intents whose actions are the string constants below, so activities learn results by registering
 * receivers rather than from return values. Outgoing commands use one of two frame layouts, chosen
 * by ResHelper's device type: a 6-byte frame (0xFF, opcode, four big-endian value bytes), or for
 * "hat" a frame with a length byte and a trailing checksum. Incoming frames are parsed in
 * onBleReceiver, mapped to a tag by decodeFunc and rebroadcast with their payload. The uuid,
 * dataUuid and dataRdUuid fields must be set before sending, validating or enabling notifications.
 */
package com.gardanex.watermaster.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.gardanex.watermaster.helper.ResHelper;
import com.gz.ble.common.BleDeviceInfo;
import com.gz.ble.lib.GzBleManager;
import com.gz.ble.lib.GzBleManagerListner;
import com.gz.ble.lib.GzBleReceiverListner;
import com.gz.ble.lib.GzBleScanListener;
import com.gz.ble.utils.Conversion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BleHelperService extends Service implements GzBleManagerListner,
        GzBleReceiverListner, GzBleScanListener {
    /**
     * Set only through setBleManager; every method that talks to the device dereferences it, so
     * calling them before setBleManager throws NullPointerException.
     */
    private GzBleManager bleManager;

    /**
     * Intent action names for the broadcasts this service sends, mixed with the extra keys (DATA,
     * STATUS, the *_RESULT, *_DESC, *_NAME, *_ADDR keys and so on) under which each broadcast
     * carries its values.
     */
    public static final String DATA = "BleHelperService.onBleReceiver.data";
    public static final String STATUS = "BleHelperService.onBleReceiver.status";
    public static final String SCANNED = "BleHelperService.gzBleManagerScanning";
    public static final String SCANNED_DEVICE_NAME = "BleHelperService.gzBleManagerScanning.devicename";
    public static final String SCANNED_DEVICE_ADDR = "BleHelperService.gzBleManagerScanning.deviceaddress";
    public static final String STARTSCAN = "BleHelperService.gzBleManagerStartScan";
    public static final String STARTSCAN_RESULT = "BleHelperService.gzBleManagerStartScan.suc";
    public static final String STARTSCAN_RESULT_DESC = "BleHelperService.gzBleManagerStartScan.desc";
    public static final String STOPSCAN = "BleHelperService.gzBleManagerStopScan";
    public static final String STOPSCAN_RESULT = "BleHelperService.gzBleManagerStopScan.suc";
    public static final String STOPSCAN_RESULT_DESC = "BleHelperService.gzBleManagerStopScan.desc";
    public static final String DISCOVERYSERVICES = "BleHelperService.serviceDiscoveryed";
    public static final String UUIDVALID = "BleHelperService.uuidvalid";
    public static final String ISUUIDVALID = "BleHelperService.uuidvalid.boolean";
    public static final String ENABLENOTIFYACTION = "BleHelperService.notificationEnabled";
    public static final String UNKOWNRETURNTAG = "BleHelperService.UNKOWNRETURNTAG";
    public static final String INIT_BTSERVICE_SUC = "BleHelperService.initBTServiceSuc";
    public static final String INIT_BTSERVICE_FAIL = "BleHelperService.initBTServiceFailed";
    public static final String MULTI_BTCONNECTED = "BleHelperService.multiBTDeviceConnected";
    public static final String BT_CONNECT_SUC = "BleHelperService.btConnSuc";
    public static final String BT_CONNECT_FAIL = "BleHelperService.btConnFail";
    public static final String BT_DISCONNECT_FAIL = "BleHelperService.btDisConnFail";
    public static final String BT_DISCONNECT_SUC = "BleHelperService.btDisConnSuc";
    public static final String BT_STATE = "BleHelperService.btStateChanged.on";
    public static final String BT_STATECHANGED = "BleHelperService.btStateChanged";
    public static final String BT_STATUS_CODE = "BleHelperService.btStatusCode";

    /**
     * Request opcodes, placed in the second byte of a 6-byte frame or the third byte of a hat
     * frame.
     */
    public static final byte date = 0x01;
    public static final byte time = 0x02;
    public static final byte age = 0x03;
    public static final byte sex = 0x04;
    public static final byte weight = 0x05;
    public static final byte height = 0x06;
    public static final byte jobEnv = 0x07;
    public static final byte userSpecCharc = 0x08;
    public static final byte drinkPlan = 0x09;
    public static final byte cupAll = 0x20;
    public static final byte cupdrinktotal = 0x21;
    public static final byte cupdrinktotalinday = 0x22;
    public static final byte cupwatertemp = 0x23;
    public static final byte cupwaterrest = 0x24;
    public static final byte cupwaterquality = 0x25;
    public static final byte drinkrecord = 0x26;
    public static final byte datafinished = 0x29;
    public static final byte cuppower = 0x2a;
    public static final byte settingToken = 0x31;
    public static final byte sendreset = 0x32;
    public static final byte cupheart = (byte)0xaa;
    public static final byte ajustWeight = (byte)0xfc;

    /**
     * Reply opcodes expected from the device; most are the request opcode with the high bit set
     * (0x23 becomes 0xa3), while cupheart, ajustWeight and cuphat_getdrinkRecord use other codes.
     */
    public static final byte dateReturn = (byte) 0x81;
    public static final byte timeReturn = (byte) 0x82;
    public static final byte ageReturn = (byte) 0x83;
    public static final byte sexReturn = (byte) 0x84;
    public static final byte weightReturn = (byte) 0x85;
    public static final byte heightReturn = (byte) 0x86;
    public static final byte jobEnvReturn = (byte) 0x87;
    public static final byte userSpecCharcReturn = (byte) 0x88;
    public static final byte drinkPlanReturn = (byte) 0x89;
    public static final byte cupAllReturn = (byte) 0xa0;
    public static final byte cupdrinktotalReturn = (byte) 0xa1;
    public static final byte cupdrinktotalindayReturn = (byte) 0xa2;
    public static final byte cupwatertempReturn = (byte) 0xa3;
    public static final byte cupwaterrestReturn = (byte) 0xa4;
    public static final byte cupwaterqualityReturn = (byte) 0xa5;
    public static final byte drinkrecordReturn = (byte) 0xa6;
    public static final byte datafinishedReturn = (byte) 0xa9;
    public static final byte cuppowerReturn = (byte) 0xaa;
    public static final byte settingTokenReturn = (byte) 0xb1;
    public static final byte sendresetReturn = (byte) 0xb2;
    public static final byte cupheartReturn = (byte) 0x55;
    public static final byte ajustWeightReturn = (byte) 0xfc;

    /**
     * Broadcast actions that decodeFunc picks for each reply opcode; receivers register for these
     * strings and read the DATA and STATUS extras.
     */
    public static final String dateReturnTag = "dateReturnTag";
    public static final String timeReturnTag = "timeReturnTag";
    public static final String ageReturnTag = "ageReturnTag";
    public static final String sexReturnTag = "sexReturnTag";
    public static final String weightReturnTag = "weightReturnTag";
    public static final String heightReturnTag = "heightReturnTag";
    public static final String jobEnvReturnTag = "jobEnvReturnTag";
    public static final String userSpecCharcReturnTag = "userSpecCharcReturnTag";
    public static final String drinkPlanReturnTag = "drinkPlanReturnTag";
    public static final String cupAllReturnTag = "cupAllReturnTag";
    public static final String cupdrinktotalReturnTag = "cupdrinktotalReturnTag";
    public static final String cupdrinktotalindayReturnTag = "cupdrinktotalindayReturnTag";
    public static final String cupwatertempReturnTag = "cupwatertempReturnTag";
    public static final String cupwaterrestReturnTag = "cupwaterrestReturnTag";
    public static final String cupwaterqualityReturnTag = "cupwaterqualityReturnTag";
    public static final String drinkrecordReturnTag = "drinkrecordReturnTag";
    public static final String settingTokenReturnTag = "settingTokenReturnTag";
    public static final String datafinishedReturnTag = "datafinishedReturnTag";
    public static final String cuppowerReturnTag = "cuppowerReturnTag";
    public static final String sendresetReturnTag = "sendresetReturnTag";
    public static final String cupheartReturnTag = "cupheartReturnTag";
    public static final String ajustWeightReturntTag = "ajustWeightReturntTag";

    /**
     * Opcodes that the methods below send only in hat framing, followed by their reply codes and
     * broadcast tags.
     */
    public static final byte cuphat_drinktimes = (byte) 0x09;
    public static final byte cuphat_clearmonitortime = (byte) 0x11;
    public static final byte cuphat_monitortime = (byte) 0x10;
    public static final byte cuphat_getdrinkRecord = (byte) 0x44;
    public static final byte cuphat_gettdsRecord = (byte) 0x27;
    public static final byte cuphat_gettdsvalue = (byte) 0x28;

    public static final byte cuphat_drinktimesReturn = (byte) 0x89;
    public static final byte cuphat_clearmonitortimeReturn = (byte) 0x91;
    public static final byte cuphat_monitortimeReturn = (byte) 0x90;
    public static final byte cuphat_getdrinkRecordReturn = (byte) 0xb4;
    public static final byte cuphat_gettdsRecordReturn = (byte) 0xa7;
    public static final byte cuphat_gettdsvalueReturn = (byte) 0xa8;

    public static final String cuphat_drinktimesReturnTag = "cuphat_drinktimesReturnTag";
    public static final String cuphat_clearmonitortimeRetrunTag = "cuphat_clearmonitortimeRetrunTag";
    public static final String cuphat_monitortimeReturnTag = "cuphat_monitortimeReturnTag";
    public static final String cuphat_getdrinkRecordReturnTag = "cuphat_getdrinkRecordReturnTag";
    public static final String cuphat_gettdsRecordReturnTag = "cuphat_gettdsRecordReturnTag";
    public static final String cuphat_gettdsvalueReturnTag = "cuphat_gettdsvalueReturnTag";

    /**
     * Auth request opcode, its reply opcode and its broadcast tag, used by sendAuth and
     * decodeFunc.
     */
    public static final byte Auth = (byte) 0x33;
    public static final byte AuthReturn = (byte) 0xb3;
    public static final String AuthReturnTag = "AuthReturnTag";

    /**
     * Returned from onBind so that a client in the same process can reach this instance directly.
     */
    private BLeBinder binder = new BLeBinder();

    /**
     * Service UUID, write-characteristic UUID and notify-characteristic UUID. They are compared as
     * strings against UUID.toString(), which is lowercase, so they must be set in lowercase form
     * to match.
     */
    private String uuid = null;
    private String dataUuid = null;
    private String dataRdUuid = null;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent itself
     * is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public GzBleManager getBleManager() {
        return bleManager;
    }

    /**
     * Registers this service as manager, receiver and scan delegate, so every callback below comes
     * from this manager. It must run before any other method that uses bleManager.
     */
    public void setBleManager(GzBleManager bleManager) {
        this.bleManager = bleManager;
        this.bleManager.setManagerDelegate(this);
        this.bleManager.setReceiverDelegate(this);
        this.bleManager.setScanDelegate(this);
    }

    public int checkBleEnabled() {
        return bleManager.isEnabled(this);
    }

    /**
     * Returns true only when the adapter check gives BLEOK. Any running scan is stopped first so
     * each call begins a fresh scan, and results then arrive as gzBleManagerStartScan and
     * gzBleManagerScanning broadcasts.
     */
    public boolean startStan() {
        boolean started = false;
        if (checkBleEnabled() == GzBleManager.BLEOK) {
            bleManager.stopScanBTDevice();
            bleManager.startScanBTDevice(this, null, 2 * 60);
            started = true;
        }
        return started;
    }

    /**
     * Returns the manager's code at once; the outcome arrives later through btConnSuc or
     * btConnFail.
     */
    public int connectBt(BluetoothDevice dev) {
        return bleManager.connectBLEDevice(dev);
    }

    /**
     * Discovery results arrive asynchronously in serviceDiscoveryed.
     */
    public void discoveryServices() {
        bleManager.startDiscoveryService();
    }

    public boolean isUuidValid() {
        return bleManager.isUuidValid(uuid, dataUuid);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDataUuid() {
        return dataUuid;
    }

    public void setDataUuid(String dataUuid) {
        this.dataUuid = dataUuid;
    }

    public String getDataRdUuid() {
        return dataRdUuid;
    }

    public void setDataRdUuid(String dataRdUuid) {
        this.dataRdUuid = dataRdUuid;
    }

    /**
     * Every event leaves through Context.sendBroadcast; listeners must register receivers for the
     * action strings above to see it.
     */
    private void broadcastUpdate(Intent intent) {
        sendBroadcast(intent);
    }

    @Override
    public void gzBleManagerStartScan(boolean suc, String desc) {
        if (mDeviceInfoList != null) {
            mDeviceInfoList.clear();
        }
        final Intent intent = new Intent(STARTSCAN);
        intent.putExtra(STARTSCAN_RESULT, suc);
        intent.putExtra(STARTSCAN_RESULT_DESC, desc);
        broadcastUpdate(intent);
    }

    @Override
    public void gzBleManagerStopScan(boolean suc, String desc) {
        final Intent intent = new Intent(STOPSCAN);
        intent.putExtra(STOPSCAN_RESULT, suc);
        intent.putExtra(STOPSCAN_RESULT_DESC, desc);
        broadcastUpdate(intent);
    }

    /**
     * Devices are deduplicated by address. The first sighting adds an entry and broadcasts SCANNED
     * with name and address; later sightings only refresh the stored RSSI and broadcast nothing.
     */
    @Override
    public void gzBleManagerScanning(BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
        if (deviceInfoExists(device.getAddress())) {
            BleDeviceInfo dInfo = findDeviceInfo(device);
            dInfo.updateRssi(rssi);
        } else {
            BleDeviceInfo deviceInfo = createDeviceInfo(device, rssi);
            addDevice(deviceInfo);
            final Intent intent = new Intent(SCANNED);
            intent.putExtra(SCANNED_DEVICE_NAME, device.getName());
            intent.putExtra(SCANNED_DEVICE_ADDR, device.getAddress());
            broadcastUpdate(intent);
        }
    }

    private BleDeviceInfo createDeviceInfo(BluetoothDevice device, int rssi) {
        return new BleDeviceInfo(device, rssi);
    }

    /**
     * Scan results, matched by Bluetooth address through the linear searches below; public so
     * bound clients can read it directly.
     */
    public List<BleDeviceInfo> mDeviceInfoList = new ArrayList<BleDeviceInfo>();

    private void addDevice(BleDeviceInfo device) {
        mDeviceInfoList.add(device);
    }

    /**
     * Linear search over the list, so each advertisement costs time proportional to the number of
     * devices already seen.
     */
    private boolean deviceInfoExists(String address) {
        for (int i = 0; i < mDeviceInfoList.size(); i++) {
            if (mDeviceInfoList.get(i).getBluetoothDevice().getAddress()
                    .equals(address)) {
                return true;
            }
        }
        return false;
    }

    private BleDeviceInfo findDeviceInfo(BluetoothDevice device) {
        for (int i = 0; i < mDeviceInfoList.size(); i++) {
            if (mDeviceInfoList.get(i).getBluetoothDevice().getAddress()
                    .equals(device.getAddress())) {
                return mDeviceInfoList.get(i);
            }
        }
        return null;
    }

    /**
     * Parses one notification frame. Frames shorter than 6 bytes or not starting with 0xFF are
     * dropped silently. Otherwise the opcode and payload are extracted, and the payload is
     * broadcast under the tag decodeFunc returns, with the manager status in STATUS.
     */
    @Override
    public void onBleReceiver(Context context, Intent i, byte[] value,
                              String charUuid, int status) {
        if (value.length < 6) {
            return;
        }

        byte[] data = null;
        byte func;
        if ((byte)0xFF == value[0]) {
            func= (value[1]);
            if (ResHelper.getInstance(getApplicationContext()).getDeviceType().equals("hat")) {
                // length-prefixed frame: FF, length, func, payload..., checksum
                func = value[2];
                // Masking with 0xFF reads the length byte as unsigned, and subtracting 1 removes
                // the opcode it counts. For example, FF 05 A3 00 00 00 19 cs gives func 0xA3, len
                // 4 and data 00 00 00 19.
                int len = value[1] & 0xFF;
                len = len -1;
                // Rejects a zero length byte (len becomes -1) and any length whose payload plus
                // checksum byte would run past the array; 4 + 3 < 8 passes for the example above.
                // Rejected frames are logged in hex and dropped.
                if(len < 0 || len + 3 >= value.length ){
                    Log.e("BleHelperService", "错误的指令长度：" + Conversion.BytetohexString(value,  value.length));
                    return;
                }
                data = new byte[len];
                for(int pos = 0; pos < len; pos++){
                    data[pos] = value[pos + 3];
                }
            } else {
                // In plain framing the opcode is value[1] and everything after it is payload, so a
                // 6-byte frame yields 4 payload bytes.
                data = new byte[value.length - 2];
                for (int pos = 0; pos < value.length - 2; pos++) {
                    data[pos] = value[pos + 2];
                }
            }
            // decodeFunc falls back to UNKOWNRETURNTAG, so unrecognised replies are still
            // broadcast, under that action.
            String tag = decodeFunc(func);
            if (tag != null) {
                final Intent intent = new Intent(tag);
                intent.putExtra(DATA, data);
                intent.putExtra(STATUS, status);
                broadcastUpdate(intent);
            }
        }
    }

    /**
     * The manager lifecycle callbacks below each become one broadcast; the failure variants attach
     * the manager's status code under BT_STATUS_CODE.
     */
    @Override
    public void initBTServiceFailed() {
        final Intent intent = new Intent(INIT_BTSERVICE_FAIL);
        broadcastUpdate(intent);
    }

    @Override
    public void initBTServiceSuc() {
        final Intent intent = new Intent(INIT_BTSERVICE_SUC);
        broadcastUpdate(intent);
    }

    @Override
    public void multiBTDeviceConnected() {
        final Intent intent = new Intent(MULTI_BTCONNECTED);
        broadcastUpdate(intent);
    }

    @Override
    public void btStateChanged(boolean on) {
        final Intent intent = new Intent(BT_STATECHANGED);
        intent.putExtra(BT_STATE, on);
        broadcastUpdate(intent);
    }

    @Override
    public void btConnSuc() {
        final Intent intent = new Intent(BT_CONNECT_SUC);
        broadcastUpdate(intent);
    }

    @Override
    public void btConnFail(int status) {
        final Intent intent = new Intent(BT_CONNECT_FAIL);
        intent.putExtra(BT_STATUS_CODE, status);
        broadcastUpdate(intent);
    }

    @Override
    public void btDisConnSuc() {
        final Intent intent = new Intent(BT_DISCONNECT_SUC);
        broadcastUpdate(intent);
    }

    @Override
    public void btDisConnFail(int status) {
        final Intent intent = new Intent(BT_DISCONNECT_FAIL);
        intent.putExtra(BT_STATUS_CODE, status);
        broadcastUpdate(intent);
    }

    /**
     * This callback and startServerState below send no broadcast.
     */
    @Override
    public void initBTServerServiceFailed() {

    }

    @Override
    public void startServerState(String serviceUUID,
                                 String characteristicUUID, boolean success) {

    }

    /**
     * Sends DISCOVERYSERVICES first, then always UUIDVALID. ISUUIDVALID is true only when the
     * service matching uuid holds a characteristic matching dataUuid, and it is false whenever
     * either UUID is unset.
     */
    @Override
    public void serviceDiscoveryed(List<BluetoothGattService> services) {
        final Intent bs = new Intent(DISCOVERYSERVICES);
        broadcastUpdate(bs);
        final Intent intent = new Intent(UUIDVALID);
        if (uuid != null && dataUuid != null) {
            boolean isValid = false;
            for (BluetoothGattService service : services) {
                if (service.getUuid().toString().equals(uuid)) {
                    List<BluetoothGattCharacteristic> bGattCharacteristics = service
                            .getCharacteristics();
                    for (BluetoothGattCharacteristic bGattCharacteristic : bGattCharacteristics) {
                        if (bGattCharacteristic.getUuid().toString()
                                .equals(dataUuid)) {
                            isValid = true;
                            // break leaves only the characteristic loop; the remaining services
                            // are still scanned, but isValid cannot go back to false.
                            break;
                        }
                    }
                }
            }
            intent.putExtra(ISUUIDVALID, isValid);
        } else {
            intent.putExtra(ISUUIDVALID, false);
        }
        broadcastUpdate(intent);
    }

    /**
     * Finds the dataRdUuid characteristic inside the uuid service among the manager's services and
     * returns the manager's result. It returns false when either is absent, so discovery must have
     * completed for them to be found. Completion is reported later by notificationEnabled.
     */
    public boolean enableNotification() {
        List<BluetoothGattService> services = getServices();
        for (BluetoothGattService service : services) {
            if (service.getUuid().toString().equals(uuid)) {
                List<BluetoothGattCharacteristic> bGattCharacteristics = service
                        .getCharacteristics();
                for (BluetoothGattCharacteristic bGattCharacteristic : bGattCharacteristics) {
                    if (bGattCharacteristic.getUuid().toString()
                            .equals(dataRdUuid)) {
                        return bleManager.enableNotification(
                                bGattCharacteristic, true);
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void notificationEnabled() {
        final Intent intent = new Intent(ENABLENOTIFYACTION);
        broadcastUpdate(intent);
    }

    /**
     * Reads from the same service and characteristic pair that sendData writes to.
     */
    public boolean readValue() {
        return bleManager.readValue(uuid, dataUuid);
    }

    public List<BluetoothGattService> getServices() {
        return bleManager.getServices();
    }

    /**
     * Writes the frame to the dataUuid characteristic of the uuid service and returns the same
     * array whatever the write result. It returns null when either UUID is unset, which is how
     * callers tell that nothing was sent.
     */
    public byte[] sendData(byte[] data) {
        if (uuid != null && dataUuid != null)
            bleManager.writeValue(uuid, dataUuid, data);
        else {
            data = null;
        }
        return data;
    }

    /**
     * Reset, token and auth pick their framing by device type: "hat" gets the 8-byte checksummed
     * frame and other types the 6-byte frame, both carrying the int big-endian.
     */
    public byte[] sendDeviceReset(int resetCode) {
        return ResHelper.getInstance(getApplicationContext()).getDeviceType().equals("hat") ? HAT_sendDeviceReset(resetCode)
                : sendData(data(sendreset, resetCode));
    }

    private byte[] HAT_sendDeviceReset(int resetCode) {
        return sendData(HAT_data(sendreset, resetCode));
    }

    public byte[] sendToken(int token) {
        return ResHelper.getInstance(getApplicationContext()).getDeviceType().equals("hat") ? HAT_sendToken(token)
                : sendData(data(settingToken, token));
    }

    private byte[] HAT_sendToken(int token) {
        return sendData(HAT_data(settingToken, token));
    }

    public byte[] sendAuth(int token) {
        return ResHelper.getInstance(getApplicationContext()).getDeviceType().equals("hat") ? HAT_sendAuth(token)
                : sendData(data(Auth, token));
    }

    private byte[] HAT_sendAuth(int token) {
        return sendData(HAT_data(Auth, token));
    }

    /**
     * Always uses the 6-byte frame: the last two digits of the year, month 1–12 (Calendar.MONTH is
     * zero-based, hence the +1), day of month and a zero pad byte.
     */
    public byte[] sendDate() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        byte[] data;
        data = data(date, new byte[]{(byte) (year % 100), (byte) month, (byte) day, 0});
        return sendData(data);
    }

    /**
     * Non-hat devices get hour (0–23), minute, second and a zero pad byte in a 6-byte frame.
     */
    public byte[] sendTime() {
        if (ResHelper.getInstance(getApplicationContext()).getDeviceType().equals("hat")) {
            return HAT_sendTime();
        }
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        byte[] data = data(time, new byte[]{(byte) hour, (byte) minute, (byte) second, 0});
        return sendData(data);
    }

    /**
     * Hat devices get one 32-bit seconds count instead of fields. For example, a raw offset of
     * 28,800,000 ms gives tz 8 and adds 28,800 s. Integer division truncates zones that are not
     * whole hours (19,800,000 ms gives 5), and getRawOffset excludes daylight saving.
     */
    private byte[] HAT_sendTime() {
        Calendar c = Calendar.getInstance();
        int tz = c.getTimeZone().getRawOffset() / 1000 / 3600;
        long timeTmap = c.getTimeInMillis() / 1000;
        // local time in seconds, shifted by the whole-hour zone offset
        int cmdData = (int) (timeTmap + 3600 * tz);
        return sendData(HAT_data(time, cmdData));
    }

    /**
     * The profile setters below always use the 6-byte frame, whatever the device type, with the
     * value big-endian in the payload.
     */
    public byte[] sendAge(int age) {
        byte[] msg = data(Age, age);
        return sendData(msg);
    }

    public byte[] sendSex(int sex) {
        byte[] msg = data(Sex, sex);
        return sendData(msg);
    }

    public byte[] sendWeight(int weight) {
        byte[] msg = data(Weight, weight);
        return sendData(msg);
    }

    public byte[] sendHeight(int height) {
        byte[] msg = data(Height, height);
        return sendData(msg);
    }

    public byte[] sendJobEnv(int jobEnv) {
        return sendData(data(JobEnv, jobEnv));
    }

    public byte[] sendUserSepcCharc(int userSpecCharc) {
        return sendData(data(UserSpecCharc, userSpecCharc));
    }

    /**
     * Payload is hour, minute, then quantity split into high and low bytes; for example, Quantity
     * 300 gives 0x01, 0x2C. Bits above the low 16 of Quantity are dropped.
     */
    public byte[] sendDrinkPlan(int Hour, int Minute, int Quantity) {
        return sendData(data(DrinkPlan, new byte[]{(byte) Hour, (byte) Minute,
                (byte) ((Quantity >> 8) & 0xff), (byte) (Quantity & 0xff)}));
    }

    /**
     * Builds a raw 20-byte frame: 0xFF, the plan opcode, then param[0..17]. param must hold at
     * least 18 bytes or the copy throws ArrayIndexOutOfBoundsException; any extra bytes are
     * ignored.
     */
    public byte[] sendDrinkPlan(byte[] param) {
        byte[] cmd = new byte[20];
        cmd[0] = -1;
        cmd[1] = DrinkPlan;
        for (int i = 2; i < 20; i++) {
            cmd[i] = param[i - 2];
        }
        return sendData(cmd);
    }

    /**
     * Query commands send a zero value as payload; the device's answer comes back through the
     * matching *ReturnTag broadcast.
     */
    public byte[] getAll() {
        return sendData(data(CupAll, 0));
    }

    public byte[] getCupDrinkTotal() {
        return sendData(data(Cupdrinktotal, 0));
    }

    public byte[] getCupDrinkTotalInDay() {
        return sendData(data(CupDrinktotalinday, 0));
    }

    /**
     * Temperature, quality, power and finish switch framing by device type; the other queries
     * always use 6-byte frames.
     */
    public byte[] getCupWaterTemp() {
        if (ResHelper.getInstance(getApplicationContext())
                .getDeviceType().equals("hat")) {
            return sendData(HAT_data(CupWatertemp, 0));
        } else {
            return sendData(data(CupWatertemp, 0));
        }

    }

    public byte[] getCupWaterRest() {
        return sendData(data(Cupwaterrest, 0));
    }

    public byte[] getCupWaterQuality() {
        if (ResHelper.getInstance(getApplicationContext())
                .getDeviceType().equals("hat")) {
            return sendData(HAT_data(CupWaterquality, 0));
        } else {
            return sendData(data(CupWaterquality, 0));
        }

    }

    public byte[] getCupPower() {
        if (ResHelper.getInstance(getApplicationContext())
                .getDeviceType().equals("hat")) {
            return sendData(HAT_data(CupPower, 0));
        } else {
            return sendData(data(CupPower, 0));
        }
    }

    /**
     * offSet is carried big-endian in the four payload bytes.
     */
    public byte[] getCupDrinkRecord(int offSet) {
        return sendData(data(DrinkRecord, offSet));
    }

    public byte[] cupheart() {
        return sendData(data(cupHeart, 0));
    }

    public byte[] ajustWeight() {
        // The payload is four zero bytes.
        return sendData(data(AjustWeight, new byte[4]));
    }

    /**
     * -1 fills all four value bytes with 0xFF. The hat frame becomes FF 05 29 FF FF FF FF 29,
     * because the signed sum is -1 + 5 + 41 - 4 = 41 = 0x29.
     */
    public byte[] dataTransferFinish() {
        if (ResHelper.getInstance(getApplicationContext()).getDeviceType().equals("hat")) {
            return sendData(HAT_data(DataFinish, -1));
        } else {
            return sendData(data(DataFinish, -1));
        }

    }

    /**
     * The methods from here on always use hat framing, regardless of the configured device type.
     */
    public byte[] sendDrinkTimes(int cups) {
        return sendData(HAT_data(cuphat_drinktimes, cups));
    }

    public byte[] clearMonitorTime() {
        return sendData(HAT_data(cuphat_clearmonitortime, 0));
    }

    /**
     * Sends the first two bytes of each string's getBytes() encoding in the platform default
     * charset. Each string must encode to at least two bytes or indexing throws. The frame is FF
     * 05 10 s0 s1 e0 e1 checksum.
     */
    public byte[] sendDrinkMonitorTime(String startT, String endT) {
        byte[] start = startT.getBytes();
        byte[] end = endT.getBytes();
        return sendData(HAT_data(cuphat_monitortime, new byte[]{start[0], start[1], end[0], end[1]}));
    }

    public byte[] HAT_getdrinkRecord(int time) {
        return sendData(HAT_data(cuphat_getdrinkRecord, time));
    }

    public byte[] HAT_getTDSTimeRecord(int time) {
        return sendData(HAT_data(cuphat_gettdsRecord, time));
    }

    public byte[] HAT_getTDS(int time) {
        return sendData(HAT_data(cuphat_gettdsvalue, time));
    }

    /**
     * Private copies of request opcodes used by the send and get methods; each equals the public
     * constant of the same meaning above.
     */
    private static final byte Age = (byte) 0x03;
    private static final byte Sex = (byte) 0x04;
    private static final byte Weight = (byte) 0x05;
    private static final byte Height = (byte) 0x06;
    private static final byte JobEnv = (byte) 0x07;
    private static final byte UserSpecCharc = (byte) 0x08;
    private static final byte DrinkPlan = (byte) 0x09;

    private static final byte CupAll = (byte) 0x20;
    private static final byte Cupdrinktotal = (byte) 0x21;
    private static final byte CupDrinktotalinday = (byte) 0x22;
    private static final byte CupWatertemp = (byte) 0x23;
    private static final byte Cupwaterrest = (byte) 0x24;
    private static final byte CupWaterquality = (byte) 0x25;
    private static final byte DrinkRecord = (byte) 0x26;
    private static final byte cupHeart = (byte) 0xaa;
    private static final byte AjustWeight = (byte) 0xfc;
    private static final byte DataFinish = (byte) 0x29;
    private static final byte CupPower = (byte) 0x2a;

    /**
     * Maps a reply opcode to its broadcast action by testing branches in order; the first match
     * wins and an unmatched opcode yields UNKOWNRETURNTAG. Both sides are signed bytes, so values
     * such as (byte) 0xa3 compare equal.
     */
    private String decodeFunc(byte func) {
        if (func == cupAllReturn) {
            return cupAllReturnTag;
        } else if (func == settingTokenReturn) {
            return settingTokenReturnTag;
        } else if (func == AuthReturn) {
            return AuthReturnTag;
        } else if (func == dateReturn) {
            return dateReturnTag;
        } else if (func == timeReturn) {
            return timeReturnTag;
        } else if (func == ageReturn) {
            return ageReturnTag;
        } else if (func == sexReturn) {
            return sexReturnTag;
        } else if (func == weightReturn) {
            return weightReturnTag;
        } else if (func == heightReturn) {
            return heightReturnTag;
        } else if (func == jobEnvReturn) {
            return jobEnvReturnTag;
        } else if (func == userSpecCharcReturn) {
            return userSpecCharcReturnTag;
        } else if (func == drinkPlanReturn) {
            return drinkPlanReturnTag;
        } else if (func == cupdrinktotalReturn) {
            return cupdrinktotalReturnTag;
        } else if (func == cupdrinktotalindayReturn) {
            return cupdrinktotalindayReturnTag;
        } else if (func == cupwatertempReturn) {
            return cupwatertempReturnTag;
        } else if (func == cupwaterrestReturn) {
            return cupwaterrestReturnTag;
        } else if (func == cupwaterqualityReturn) {
            return cupwaterqualityReturnTag;
        } else if (func == datafinishedReturn) {
            return datafinishedReturnTag;
        } else if (func == cuppowerReturn) {
            return cuppowerReturnTag;
        } else if (func == drinkrecordReturn) {
            return drinkrecordReturnTag;
        } else if (func == cuphat_drinktimesReturn) {
            return cuphat_drinktimesReturnTag;
        } else if (func == cuphat_clearmonitortimeReturn) {
            return cuphat_clearmonitortimeRetrunTag;
        } else if (func == cuphat_monitortimeReturn) {
            return cuphat_monitortimeReturnTag;
        } else if (func == cuphat_getdrinkRecordReturn) {
            return cuphat_getdrinkRecordReturnTag;
        } else if (func == cuphat_gettdsRecordReturn) {
            return cuphat_gettdsRecordReturnTag;
        } else if (func == cuphat_gettdsvalueReturn) {
            return cuphat_gettdsvalueReturnTag;
        } else if (func == sendresetReturn) {
            return sendresetReturnTag;
        } else if (func == cupheartReturn) {
            return cupheartReturnTag;
        } else if (func == ajustWeightReturn) {
            return ajustWeightReturntTag;
        } else {
            return UNKOWNRETURNTAG;
        }
    }

    /**
     * Builds the 6-byte frame: 0xFF, func, then value big-endian. For example, 0x01020304 gives FF
     * func 01 02 03 04, and because the shifts keep the sign, -1 gives four 0xFF bytes.
     */
    private byte[] data(byte func, int value) {
        byte[] data = {(byte) 0xFF, func, (byte) (value >> 24), (byte) (value >> 16),
                (byte) (value >> 8), (byte) value};
        return data;
    }

    /**
     * Builds the fixed 8-byte hat frame: 0xFF, length 5 (opcode plus four value bytes), func,
     * value big-endian, checksum. For example, func 0x2a with value 0 gives FF 05 2A 00 00 00 00
     * 2E.
     */
    private byte[] HAT_data(byte func, int value) {
        byte[] data = new byte[8];
        data[0] = (byte) 0xFF;
        data[1] = 0x05;
        data[2] = func;
        data[3] = (byte) ((value & 0xFF000000) >> 24);
        data[4] = (byte) ((value & 0xFF0000) >> 16);
        data[5] = (byte) ((value & 0xFF00) >> 8);
        data[6] = (byte) (value & 0xFF);
        // last byte is the checksum over all preceding bytes
        int sum = 0;
        // data[7] is still zero while summing, so it adds nothing. Summing signed bytes and
        // masking with 0xFF gives the same low byte as an unsigned sum.
        for (byte b : data) {
            sum += b;
        }
        data[data.length - 1] = (byte) (sum & 0xFF);
        return data;
    }

    /**
     * Reads only payload[0..3], so the payload must hold at least four bytes; the result has the
     * same layout as the int version.
     */
    private byte[] data(byte func, byte[] payload) {
        byte[] data = {(byte) 0xFF, func, (byte) ((payload[0] & 0xFF)),
                (byte) (payload[1] & 0xFF), (byte) (payload[2] & 0xFF),
                (byte) (payload[3] & 0xFF)};
        return data;
    }

    /**
     * Builds a variable-length hat frame: 0xFF, payload length + 1, func, payload, checksum. The
     * sum starts from the three header bytes, so it covers every byte before the checksum. A
     * 4-byte payload gives an 8-byte frame with length 5, the same layout the int version builds.
     */
    private byte[] HAT_data(byte func, byte[] payload) {
        int len = payload.length + 1;
        int sum = 0xFF + len + func;
        for (byte b : payload) {
            sum += b;
        }
        byte[] data = new byte[3 + payload.length + 1];
        data[0] = (byte) 0xFF;
        data[1] = (byte) ((len) & 0xFF);
        data[2] = func;
        data[data.length - 1] = (byte) (sum & 0xFF);
        for (int i = 0; i < payload.length; i++) {
            data[i + 3] = payload[i];
        }
        return data;
    }

    /**
     * Local binder: getService hands out the running instance itself, so it works only for clients
     * in the same process.
     */
    public class BLeBinder extends Binder {
        public BleHelperService getService() {
            return BleHelperService.this;
        }
    }
}
