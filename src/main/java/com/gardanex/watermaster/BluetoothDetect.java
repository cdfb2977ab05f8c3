/*
 * Scans for nearby Bluetooth LE devices, lists those whose advertised name matches, and takes a
 * chosen device through connect, service check, authentication and token setup before opening the
 * user card screen. Control is event driven: onResume registers mBroadcastReceiver and calls
 * setupBluetooth, and each broadcast from the BLE service triggers the next step of the handshake.
 * A device is picked either from the list page of a two-page ViewPager or from an address returned
 * by MyCodeScanActivty. A background ProgressRunable thread pulses an image on page one through
 * mUIHandler until the shared stop flag is set.
 */
package com.gardanex.watermaster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardanex.watermaster.adapter.BAdapter;
import com.gardanex.watermaster.adapter.DetectPagerAdapter;
import com.gardanex.watermaster.dialog.ConfirmDialog;
import com.gardanex.watermaster.dialog.CustomProgressDialog;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.BTDeviceInfo;
import com.gardanex.watermaster.util.CommonUtil;
import com.gardanex.watermaster.widget.UserEnableViewPager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BluetoothDetect extends Activity implements
		ViewPager.OnPageChangeListener
{

	/**
	 * Holds the two inflated pages: index 0 shows the scan state and the pulsing circle, index 1
	 * the device list and the confirm button.
	 */
	private UserEnableViewPager vp;
	private DetectPagerAdapter vpAdapter;
	private List<View> views;
	private BAdapter bleAdapter = null;

	/**
	 * Backing list for bleAdapter, created in initPagerEvent; cleared on resume and at each scan
	 * start, and appended to as scanning broadcasts arrive.
	 */
	private ArrayList<BTDeviceInfo> arraySource = null;
	/**
	 * Tracks the pager position via onPageSelected; the scanning handler uses 0 to decide whether
	 * to move to the list page.
	 */
	private int currentIndex = 0;
	private GzApp app = null;
	private CustomProgressDialog mDialog;
	private ConfirmDialog mconfirmDialog;

	/**
	 * Must differ from request code 1, which onActivityResult uses for the enable-Bluetooth
	 * request.
	 */
	private final int SCANNIN_GREQUEST_CODE = 2;
	private ListView list = null;
	/**
	 * List position chosen by the user; -1 means none, and the confirm button range-checks it
	 * before use.
	 */
	private int selectBT = -1;
	/**
	 * Kept so the previously tapped row's marker can be reset to unselected when another row is
	 * tapped.
	 */
	private View prevSelectBTListItemView = null;
	/**
	 * Address last passed to connectBT; saveBtAddress persists it once the token step ends in a
	 * save.
	 */
	private String btAddress = "";
	/**
	 * Shared with the animation thread, which loops while this is false; onResume reads it to know
	 * whether that thread has exited and needs restarting.
	 */
	private boolean stop = false;
	/**
	 * Written by the animation thread and read on the UI thread by mUIHandler.
	 */
	private float imgAlpha = 1.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_detect);
		initViews();
	}

	/**
	 * Registers every action that onReceive handles; onResume unregisters first, so repeated
	 * resumes leave a single registration.
	 */
	private void registerBTReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("BleHelperService.initBTServiceFailed");
		filter.addAction("BleHelperService.initBTServiceSuc");
		filter.addAction("BleHelperService.gzBleManagerStartScan");
		filter.addAction("BleHelperService.gzBleManagerStopScan");
		filter.addAction("BleHelperService.gzBleManagerScanning");
		filter.addAction("BleHelperService.btConnSuc");
		filter.addAction("BleHelperService.btDisConnSuc");
		filter.addAction("BleHelperService.btConnFail");
		filter.addAction("BleHelperService.uuidvalid");
		filter.addAction("BleHelperService.notificationEnabled");
		filter.addAction("AuthReturnTag");
		filter.addAction("settingTokenReturnTag");
		registerReceiver(mBroadcastReceiver, filter);
	}

	private void unregisterBTReceiver()
	{

		// unregisterReceiver throws when the receiver is not registered, as on the first onResume;
		// swallowing it lets callers invoke this unconditionally.
		try
		{
			this.unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e)
		{
		}

	}

	/**
	 * Handshake order across actions: btConnSuc, then uuidvalid if discovery was needed, then
	 * notificationEnabled, then AuthReturnTag when auth was sent, then settingTokenReturnTag,
	 * which saves and leaves or reports failure.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("BleHelperService.initBTServiceFailed"))
			{
				CommonUtil.displayToast(getApplicationContext(), "启动蓝牙服务失败");
			} else if (action.equals("BleHelperService.initBTServiceSuc"))
			{
				// The service started by setupBluetooth is now up, so scanning starts here rather
				// than there.
				setupBluetoothScan();
			} else if (action.equals("BleHelperService.gzBleManagerStartScan"))
			{
				// A new scan drops earlier results so the list shows only devices from this scan.
				arraySource.clear();
				bleAdapter.notifyDataSetChanged();
				TextView textView = (TextView) (views.get(0).findViewById(R.id.textView_state));
				textView.setText("检测中...");
			} else if (action.equals("BleHelperService.gzBleManagerStopScan"))
			{
				// An empty list picks the "not detected" text, otherwise "scan complete"; setting
				// stop also ends the animation thread.
				if (arraySource.size() == 0)
				{
					TextView textView = (TextView) (views.get(0).findViewById(R.id.textView_state));
					textView.setText("未检测到水杯！");
				} else
				{
					TextView textView = (TextView) (views.get(0).findViewById(R.id.textView_state));
					textView.setText("扫描完成！");
				}
				stop = true;
			} else if (action.equals("BleHelperService.gzBleManagerScanning"))
			{
				// On the first result while on page 0, currentIndex is bumped so later results do
				// not schedule another switch, and the list page is shown after 1000 ms.
				if (currentIndex == 0)
				{
					currentIndex++;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							vp.setCurrentItem(1, true);

						}
					}, 1000);
				}
				String addressString = intent.getExtras().getString("BleHelperService.gzBleManagerScanning.deviceaddress");
				String nameString = intent.getExtras().getString("BleHelperService.gzBleManagerScanning.devicename");
				// Only names containing "clouddrink" or "hat" in lower case are listed, and null
				// names are skipped; each matching broadcast appends a new entry.
				if (nameString != null && (nameString.toLowerCase().contains("clouddrink") || (nameString.toLowerCase().contains("hat"))))
				{
					BTDeviceInfo deviceinfo = new BTDeviceInfo();
					deviceinfo.setAddress(addressString);
					deviceinfo.setName(nameString);
					arraySource.add(deviceinfo);
					bleAdapter.notifyDataSetChanged();
				}
			} else if (action.equals("BleHelperService.btConnSuc"))
			{
				if (mDialog != null)
				{
					mDialog.setMessage("连接成功，正在验证水杯...");
				}
				// If the UUIDs are already valid, discovery is skipped and notifications are
				// enabled at once; otherwise the discovery outcome arrives later as uuidvalid.
				app.manager.clearBleOpt();
				boolean valid = app.bleHelper.isUuidValid();
				if (!valid)
				{
					app.bleHelper.discoveryServices();
				}
				else
				{
					app.bleHelper.enableNotification();
				}
			}else if (action.equals("BleHelperService.btDisConnSuc"))
			{
				if (mDialog != null)
				{
					mDialog.dismiss();
				}
				
				CommonUtil.displayToast(getApplicationContext(), "连接断开");
				app.manager.clearBleOpt();
			} else if (action.equals("BleHelperService.btConnFail"))
			{
				if (mDialog != null)
				{
					mDialog.dismiss();
				}
				CommonUtil.displayToast(getApplicationContext(), "连接水杯失败");
			} else if(action.equals("BleHelperService.uuidvalid")){
				// A missing extra defaults to false and is treated as a non-cup device.
				boolean valid = intent.getExtras().getBoolean("BleHelperService.uuidvalid.boolean",false);
				if(!valid){
					if (mDialog != null)
					{
						mDialog.dismiss();
					}
					CommonUtil.displayToast(getApplicationContext(), "连接的不是水杯蓝牙");
				}
				else{
					app.bleHelper.enableNotification();
				}
			}else if(action.equals("BleHelperService.notificationEnabled")){
				// If app.passAuth is set, a fresh random token is sent directly; otherwise the
				// fixed value is sent as auth and the token step follows in the AuthReturnTag
				// branch.
				if(app.passAuth){
					SecureRandom rand = new SecureRandom();
					// The token field keeps the value sent, so the settingTokenReturnTag branch
					// persists that same value.
					token = rand.nextInt();
				    app.bleHelper.sendToken(token);
				}
				else{
					token = 0x4B555149;
					Log.e("BluetoothDetect","enable notifycation");
					app.bleHelper.sendAuth(token);
				}
			}else if(action.equals("AuthReturnTag")){
				// Both a non-success GATT status and a reply flag other than 1 end here by
				// offering a reset through ResetActivity.
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if(status!=BluetoothGatt.GATT_SUCCESS){
					if (mDialog != null)
					{
						mDialog.dismiss();
					}
					mconfirmDialog = new ConfirmDialog(BluetoothDetect.this);
					mconfirmDialog.setTitle("提示");
					mconfirmDialog.setMessage("是否对水杯进行复位？");
					mconfirmDialog.setOKListener(new View.OnClickListener() {
				            public void onClick(View v) {
				            	Intent intent = new Intent();
				     	       intent.setClass(BluetoothDetect.this, ResetActivity.class);
				     	       startActivity(intent);
			            	   mconfirmDialog.dismiss();
				            }
			        });
			        mconfirmDialog.setCancelListener(new View.OnClickListener() {
			            public void onClick(View v) {
			            	mconfirmDialog.dismiss();
			            }
			        });
				}else{
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					// Byte index 3 of the reply is read as the result flag, 1 meaning accepted, so
					// the reply must hold at least four bytes.
					if(data[3] == 1){
						int defaulttoken = 0x4B555149;
						// If token still holds the fixed auth value, it is replaced with a random
						// one before sendToken, so the value stored later is a generated token.
						if(token == defaulttoken){
							SecureRandom rand = new SecureRandom();
							token = rand.nextInt();
						}
						app.bleHelper.sendToken(token);
					}else{
						if (mDialog != null)
						{
							mDialog.dismiss();
						}
						mconfirmDialog = new ConfirmDialog(BluetoothDetect.this);
						mconfirmDialog.setTitle("提示");
						mconfirmDialog.setMessage("是否对水杯进行复位？");
				        mconfirmDialog.setOKListener(new View.OnClickListener() {
				            public void onClick(View v) {
				            	Intent intent = new Intent();
				     	       intent.setClass(BluetoothDetect.this, ResetActivity.class);
				     	       startActivity(intent);
			            	   mconfirmDialog.dismiss();
				            }
				        });
				        mconfirmDialog.setCancelListener(new View.OnClickListener() {
				            public void onClick(View v) {
				            	mconfirmDialog.dismiss();
				            }
				        });
					}
				}
			}else if(action.equals("settingTokenReturnTag")){
				if (mDialog != null)
				{
					mDialog.dismiss();
				}
				// Outcomes: success with flag 1 saves; any other outcome saves only when
				// app.passAuth is set. Saving writes bt_access_token and cup_mode 1, then
				// bt_mac_address, then leaves through gotoUserCard.
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if(status != BluetoothGatt.GATT_SUCCESS){
					CommonUtil.displayToast(getApplicationContext(), "设置令牌失败");
					if(app.passAuth){
						HashMap<String, Object> map = new HashMap<String, Object>();
						ResHelper resHelper = ResHelper.getInstance(getApplicationContext());
						map.put("bt_access_token", token);
						map.put("cup_mode", 1);
						resHelper.setPreference(map);
						
						saveBtAddress();
						gotoUserCard();
					}
				}else{
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					if(data[3] == 1){
						HashMap<String, Object> map = new HashMap<String, Object>();
						ResHelper resHelper = ResHelper.getInstance(getApplicationContext());
						map.put("bt_access_token", token);
						map.put("cup_mode", 1);
						resHelper.setPreference(map);
						
						saveBtAddress();
						gotoUserCard();
					}else{
						if(app.passAuth){
							HashMap<String, Object> map = new HashMap<String, Object>();
							ResHelper resHelper = ResHelper.getInstance(getApplicationContext());
							map.put("bt_access_token", token);
							map.put("cup_mode", 1);
							resHelper.setPreference(map);
							
							saveBtAddress();
							
							gotoUserCard();
						}else{
							CommonUtil.displayToast(getApplicationContext(), "设置令牌失败");
						}
					}
				}
			}
		}
	};

	private int token = 0;
	private boolean isConnected = false;
	/**
	 * Resets page state, re-registers the receiver, clears results and runs setupBluetooth; app is
	 * assigned here, so the click and broadcast handlers that use it depend on onResume having
	 * run.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// initViews starts the first animation thread; a new one is needed only once stop has let
		// the previous one exit.
		if (stop) // 扫描结束或停止后动画线程已退出，重新开始
		{
			new Thread(new ProgressRunable()).start();
		}
		stop = false;
		currentIndex = 0;
		TextView textView = (TextView) (views.get(0).findViewById(R.id.textView_state));
		textView.setText("检测中...");
		
		unregisterBTReceiver();
		registerBTReceiver();
		app = (GzApp) getApplication();
		arraySource.clear();
		bleAdapter.notifyDataSetChanged();
		setupBluetooth();
		
	}

	/**
	 * Only ends the animation thread; scanning and the receiver are left as they are.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		stop = true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterBTReceiver();
	}

	/**
	 * Inflates both pages, wires the pager and its controls, and starts the first animation thread
	 * while stop is still false.
	 */
	@SuppressLint("InflateParams")
	private void initViews()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		views = new ArrayList<View>();
		views.add(inflater.inflate(R.layout.detect_1_v2, null));
		views.add(inflater.inflate(R.layout.detect_2_v2, null));
		vpAdapter = new DetectPagerAdapter(views, this);
		vp = (UserEnableViewPager) findViewById(R.id.viewpager);
		vp.setAdapter(vpAdapter);

		vp.setOnPageChangeListener(this);

		initPagerEvent();
		
		ProgressRunable r = new ProgressRunable();
		new Thread(r).start(); 
	}

	private void initPagerEvent()
	{

		// The code-scan buttons on both pages behave the same: stop the scan, return to page 0 and
		// open the code scanner.
		views.get(0).findViewById(R.id.imageView_erweima)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						app.manager.stopScanBTDevice();
						if (currentIndex > 0)
						{
							vp.setCurrentItem(0);
						}
						gotoCodeScan();
					}
				});

		views.get(1).findViewById(R.id.imageView_erweima)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						app.manager.stopScanBTDevice();
						if (currentIndex > 0)
						{
							vp.setCurrentItem(0);
						}
						gotoCodeScan();
					}
				});

		// Built here, so arraySource and bleAdapter exist before onResume clears them.
		arraySource = new ArrayList<BTDeviceInfo>();
		bleAdapter = new BAdapter(this, arraySource);
		list = (ListView) views.get(1).findViewById(R.id.list_aicup);

		list.setAdapter(bleAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Only one row shows the selected marker at a time: the last tapped row view is
				// reset before the new one is marked.
				if (prevSelectBTListItemView != null)
				{
					ImageView prevSelectButton = (ImageView) prevSelectBTListItemView.findViewById(R.id.image_select);
					prevSelectButton.setImageResource(R.drawable.unselect_circle_720);
				}
				ImageView curSelectButton = (ImageView) view.findViewById(R.id.image_select);
				curSelectButton.setImageResource(R.drawable.select_circle_720);
				selectBT = position;
				prevSelectBTListItemView = view;
			}
		});

		views.get(1).findViewById(R.id.button_sure)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						// The range check guards against a position left over from a list that a
						// new scan has since cleared.
						if (selectBT >= 0 && selectBT < arraySource.size())
						{
						
							BTDeviceInfo deviceInfo = arraySource.get(selectBT);
							bindBT(deviceInfo.getName(), deviceInfo.getAddress());
						}
					}
				});
	}

	/**
	 * Saves the device profile from the name, shows a progress dialog and starts the connection;
	 * after 15000 ms the dialog is dismissed unless gotoUserCard has set isConnected, while the
	 * log line runs either way.
	 */
	private void bindBT(String name, String address)
	{
		saveDeviceType(name);

		mDialog = new CustomProgressDialog(BluetoothDetect.this);
		mDialog.setTitle("请等待...");
		mDialog.setMessage("正在匹配水杯连接...");
		connectBT(address);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{

			@Override
			public void run() {
				if(!isConnected){
					if(mDialog != null)
					{
						mDialog.dismiss();
					}
				}
				Log.e("连接","15秒后还没连接成功， 返回上一画面");
			}
		}, 15 * 1000);
	}
	
	/**
	 * Picks a UUID set by name substring, checking the cup names first; a name matching neither
	 * set leaves app and the preferences unchanged. Example: "CloudDrink X1" becomes "clouddrink
	 * x1", matches neither "cup" nor "clouddrink c1", and takes the hat branch through "clouddrink
	 * x".
	 */
	private void saveDeviceType(String name){
		if(TextUtils.isEmpty(name))
			return ;
		if(name.toLowerCase(Locale.CHINA).contains("cup")||name.toLowerCase(Locale.CHINA).contains("clouddrink c1")){
			String uuid = "0000ffa0-0000-1000-8000-00805f9b34fb";
			String dataTxUuid_drinkingcup = "0000ffa6-0000-1000-8000-00805f9b34fb";
			// Transmit and receive use the same characteristic in this set, as they also do in the
			// hat set.
			String datardUuid_drinkingcup = "0000ffa6-0000-1000-8000-00805f9b34fb";

			app.uuid = uuid;
			app.dataTxUuid = dataTxUuid_drinkingcup;
			app.dataRxUuid = datardUuid_drinkingcup;

			app.bleHelper.setUuid(uuid);
			app.bleHelper.setDataUuid(dataTxUuid_drinkingcup);
			app.bleHelper.setDataRdUuid(datardUuid_drinkingcup);

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("device_type", "cup");
			map.put("uuid", uuid);
			map.put("dataTxUuid", dataTxUuid_drinkingcup);
			map.put("dataRxUuid", datardUuid_drinkingcup);
			
			ResHelper resHelper = ResHelper.getInstance(getApplicationContext());
			resHelper.setPreference(map);
		}
		else if(name.toLowerCase(Locale.CHINA).contains("hat")||name.toLowerCase(Locale.CHINA).contains("clouddrink x1")||name.toLowerCase(Locale.CHINA).contains("clouddrink x")||
				name.toLowerCase(Locale.CHINA).contains("blun")||name.toLowerCase(Locale.CHINA).contains("ble-link")){
			String uuid = "0000dfb0-0000-1000-8000-00805f9b34fb";
			String dataTxUuid_hat = "0000dfb1-0000-1000-8000-00805f9b34fb";
			String datardUuid_hat = "0000dfb1-0000-1000-8000-00805f9b34fb";

			app.uuid = uuid;
			app.dataTxUuid = dataTxUuid_hat;
			app.dataRxUuid = datardUuid_hat;

			app.bleHelper.setUuid(uuid);
			app.bleHelper.setDataUuid(dataTxUuid_hat);
			app.bleHelper.setDataRdUuid(datardUuid_hat);
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("device_type", "hat");
			map.put("uuid", uuid);
			map.put("dataTxUuid", dataTxUuid_hat);
			map.put("dataRxUuid", datardUuid_hat);
			
			ResHelper resHelper = ResHelper.getInstance(getApplicationContext());
			resHelper.setPreference(map);
		}
	}

	/**
	 * Records the address, then connects only if the manager reports no connection; a connectBt
	 * return of 5 is treated as immediate failure. An existing connection skips straight to
	 * enableNotification, resuming the handshake at notificationEnabled.
	 */
	private void connectBT(String address)
	{
		btAddress = address;
		if (!app.manager.isConnected(address))
		{
			BluetoothDevice device = app.manager.getDeviceByAddress(this, address);
			int ret = app.bleHelper.connectBt(device);				
			if (ret == 5)
			{
				if (mDialog != null)
				{
					mDialog.dismiss();
				}
				CommonUtil.displayToast(getApplicationContext(), "连接水杯蓝牙失败");
			}
		} else
		{
			app.bleHelper.enableNotification();
		}
	}

	/**
	 * The scanned text comes back in onActivityResult under SCANNIN_GREQUEST_CODE.
	 */
	private void gotoCodeScan()
	{
		Intent intent = new Intent();
		intent.setClass(this, MyCodeScanActivty.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
	}

	/**
	 * Maps checkBleEnabled codes: 2 asks the user to turn Bluetooth on, 1 and 3 only show a
	 * message, and 0 either starts the service, with the scan following on initBTServiceSuc, or
	 * scans at once.
	 */
	private void setupBluetooth()
	{
		int ret = app.bleHelper.checkBleEnabled();
		if (ret == 2) // Bluetooth is off, ask the user to enable it
		{
			onBluetooth();
		} else if (ret == 1) // no Bluetooth 4.0
		{
			CommonUtil.displayToast(getApplicationContext(), "手机不是蓝牙4.0");
		} else if (ret == 3) // no Bluetooth at all
		{
			CommonUtil.displayToast(getApplicationContext(), "手机不支持蓝牙");
		} else if(ret == 0) {
			if (!app.manager.isServiceSetup())
			{
				app.manager.startBluetoothLeService(getApplicationContext());
			} else
			{
				setupBluetoothScan();
			}
		}
	}

	private void setupBluetoothScan()
	{
		// Any current device connection is dropped before a new scan starts.
		app.manager.disconnectBLEDevice();
		boolean ret = app.bleHelper.startStan();
		if(!ret) {
			CommonUtil.displayToast(getApplicationContext(), "扫描蓝牙设备失败");
		}
	}

	private void onBluetooth()
	{
		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The answer returns under request code 1, where RESULT_OK runs setupBluetooth again.
		startActivityForResult(enableIntent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case 1:
			if (resultCode == Activity.RESULT_OK)
			{
				setupBluetooth();
			}
			break;
		case SCANNIN_GREQUEST_CODE:
			if (resultCode == RESULT_OK)
			{
				Bundle bundle = data.getExtras();
				final String mac = bundle.getString("result");
				System.out.println(mac);
				// The scanned text is used only if checkBluetoothAddress accepts it as a MAC
				// address, and the device name is then looked up by that address.
				if (BluetoothAdapter.checkBluetoothAddress(mac))
				{
					// after the onResume that follows, which disconnects and scans again
					new Handler().post(new Runnable()
					{
						@Override
						public void run()
						{
							bindBT(app.manager.getDeviceByAddress(BluetoothDetect.this, mac).getName(), mac);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0)
	{

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{

	}

	@Override
	public void onPageSelected(int position)
	{
		// Keeps currentIndex in step with the pager, including user swipes and the automatic
		// switch to page 1.
		currentIndex = position;
	}
	
	/**
	 * Setting isConnected stops the 15 s timeout in bindBT from dismissing the dialog; finishing
	 * removes this screen from the back stack.
	 */
	private void gotoUserCard(){
		isConnected = true;
		Intent intent = new Intent();
		intent.putExtra("isFirst", true);
		intent.setClass(this, UserCardActivity.class);
		startActivity(intent);
		this.finish();
	}
	
	private void saveBtAddress()
	{
		ResHelper resHelper = ResHelper.getInstance(getApplicationContext());
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("bt_mac_address", btAddress);
		resHelper.setPreference(map);
	}
	
	/**
	 * Steps imgAlpha by 0.1 every 100 ms and reverses direction once it leaves 0 to 1. Example:
	 * from 1.0 it rises to 1.1, the next check flips dir to -0.1 and sets 1.0, then it falls by
	 * 0.1 per tick. On exit it resets alpha to 1 and posts one final update.
	 */
	class ProgressRunable implements Runnable
	{
		@Override
		public void run() {
			double dir = 0.1;
			while (!stop) 
			{
				if(imgAlpha > 1.0f || imgAlpha < 0.0f){
					dir = -dir;
					imgAlpha += dir;
				}
				
				// The message carries no data; the handler reads imgAlpha when it runs, so it
				// shows whatever value is current then.
				mUIHandler.sendMessage(mUIHandler.obtainMessage());
				try {
					Thread.sleep(100);
				} catch (Exception e) { 
					e.printStackTrace(); 
				}
				imgAlpha += dir;
			}
			
			imgAlpha = 1.0f;
			mUIHandler.sendMessage(mUIHandler.obtainMessage());
		}
	}
	/**
	 * Created with the activity on the main thread, so handleMessage runs where views may be
	 * touched, unlike ProgressRunable.
	 */
	@SuppressLint("HandlerLeak") 
	private Handler mUIHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			views.get(0).findViewById(R.id.imageView_circle).setAlpha(imgAlpha);
			views.get(0).findViewById(R.id.imageView_circle).invalidate();
		}
		
	};
}
