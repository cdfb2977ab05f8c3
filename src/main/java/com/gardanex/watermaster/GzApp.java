package com.gardanex.watermaster;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.service.BleHelperService;
import com.gardanex.watermaster.util.CommonUtil;
import com.gz.ble.lib.GzBleManager;

/**
 * application类： 接管application的生命周期
 *
 */
public class GzApp extends Application {

	public BleHelperService bleHelper = null;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			bleHelper = ((BleHelperService.BLeBinder)service).getService();
			bleHelper.setBleManager(manager);
			bleHelper.setUuid(uuid);
			bleHelper.setDataUuid(dataTxUuid);
			bleHelper.setDataRdUuid(dataRxUuid);
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
		}
	};

	public boolean isBtConnected = false;

	public boolean DEBUG = false;
	
	//应用验证
	public boolean passAuth = false;
	
	public GzBleManager manager;
	
	public String uuid = "";
	public String dataTxUuid="";
	public String dataRxUuid="";
	
	@Override
	public void onCreate() {
			//create bleService
			manager = new GzBleManager();
			uuid = ResHelper.getInstance(getApplicationContext()).getUUID();
			dataTxUuid = ResHelper.getInstance(getApplicationContext()).getDataTXUUID();
			dataRxUuid = ResHelper.getInstance(getApplicationContext()).getDataRXUUID();
		
			IntentFilter intentFilter = new IntentFilter();		
			intentFilter.addAction("BleHelperService.initBTServiceFailed");
			intentFilter.addAction("BleHelperService.btConnSuc");
			intentFilter.addAction("BleHelperService.btDisConnSuc");
			registerReceiver(mBroadcastReceiver, intentFilter);

			Intent intent = new Intent(GzApp.this, BleHelperService.class);
			
			try{
				unbindService(mServiceConnection);
			}
			catch(Exception e){
				
			}
			
			bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			
			manager.startBluetoothLeService(getApplicationContext());
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		unbindService(mServiceConnection);
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {

		}
		
		if(manager != null){
			manager.closeClient();
		}
		super.onTerminate();
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("BleHelperService.initBTServiceFailed")) {
				CommonUtil.displayToast(getApplicationContext(), "初始化蓝牙服务失败");
			} else if (action.equals("BleHelperService.btDisConnSuc")) {
				isBtConnected = false;
			} else if (action.equals("BleHelperService.btConnSuc")) {
				isBtConnected = true;
			}
		}
	};
}
