/*
 * Main screen that hosts three tabbed content fragments, a slide-out menu and the Bluetooth link
 * to a paired cup or hat device. onResume registers the broadcast receiver and, in cup mode 1,
 * checks Bluetooth and either starts the service or calls connectBT. connectBT reads the stored
 * address, arms a 15-second timeout, and either connects directly or starts a scan. The receiver
 * then runs the handshake: matching scan result, connect, UUID check, enable notification, send
 * auth token, and on the auth reply send the time plus the drink plan or monitor times. Connection
 * state is mirrored into the static ResHelper.blueConnectedStatus, which the timeout reads.
 */
package com.gardanex.watermaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.fragment.DataCompressionFragment_hat;
import com.gardanex.watermaster.fragment.DateDetailFragment;
import com.gardanex.watermaster.fragment.DrinkFragment;
import com.gardanex.watermaster.fragment.DrinkFragment_hat;
import com.gardanex.watermaster.fragment.MenuFragment;
import com.gardanex.watermaster.fragment.MonthDetailFragment;
import com.gardanex.watermaster.fragment.MonthDetailFragment_hat;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.helper.SysApplication;
import com.gardanex.watermaster.helper.UpdateManager;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.UserVO;
import com.gardanex.watermaster.util.CommonUtil;
import com.gardanex.watermaster.util.DeviceInfoUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements OnGestureListener so that flings seen through dispatchTouchEvent can switch tabs or
 * open and close the menu; only onFling does any work.
 */
public class AppMainActivity extends FragmentActivity implements
		OnGestureListener {
	/**
	 * Set to null when a scan starts and filled when a scan result matches the stored address or
	 * connectBT finds the device; still null at scan timeout means no device was found.
	 */
	public BluetoothDevice selectedDevice;
	/**
	 * Counts automatic retries after connection failures; reset to 0 on a successful connection,
	 * and after 5 retries failures only update the label.
	 */
	private int maxReconnect;
	private ResHelper resHelper;
	private UserFacade userFacade;
	private PlanFacade planFacade;
	private UserVO mUser;
	private PlanVO mPlan;

	private MenuFragment mMenuContent;
	/**
	 * Cache indexed by tab (0 to 2); switchContent fills entries lazily, so revisiting a tab
	 * reuses the same fragment instance.
	 */
	private Fragment[] fragments = new Fragment[3];
	/**
	 * Fragment currently shown in content_frame; saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	private Fragment mContent;
	private View layoutInfos;
	/**
	 * Menu width in density-independent units, multiplied by mCsd to get pixels; with mCsd 2 the
	 * content slides 440 px.
	 */
	private static final int LEFT_WIDTH = 220;
	private boolean isShowMenu;
	/**
	 * Screen density factor, 2 until onCreate reads the real value from DeviceInfoUtil.
	 */
	private float mCsd = 2;
	/**
	 * Index of the selected tab: 0 daily drink, 1 date detail or data comparison, 2 month.
	 */
	private int now = 0;
	/**
	 * Read in onResume: 1 means use the cup over Bluetooth, -1 sends the user to the detection
	 * screen, any other value means no Bluetooth.
	 */
	private int cupMode = 0;
	/**
	 * Assigned in onResume; the receiver and connectBT dereference it, so they depend on onResume
	 * having run first.
	 */
	private GzApp app = null;
	/**
	 * Stored device address, refreshed by connectBT; scan results are compared against it.
	 */
	private String address = "";
	/**
	 * Posts the connection timeout; connectBT removes pending callbacks before posting a new one,
	 * so only the latest attempt can time out.
	 */
	private final Handler handler = new Handler(); // 连接超时
	private GestureDetector mDetector;
	// 蓝牙相关
	private BroadcastReceiver BleBroadcastReceiver = new BroadcastReceiver() {

		// Dispatches on the action string; the actions arrive in handshake order, and each branch
		// triggers the next step through a call on app.bleHelper or app.manager.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("BleHelperService.gzBleManagerStartScan")) { // 开始扫描蓝牙设备
				setBTConnectState(5);
				selectedDevice = null;
			} else if (action.equals("BleHelperService.gzBleManagerStopScan")) { // 停止扫描蓝牙设备
				String desc = intent
						.getStringExtra("BleHelperService.gzBleManagerStopScan.desc");
				// Only a timeout stop with no matched device counts as disconnected; a stop caused
				// by stopScanBTDevice after a match leaves selectedDevice set and is ignored.
				if (desc.equals("timeout")) {
					if (selectedDevice == null) {
						setBTConnectState(2);
						CommonUtil
								.displayToast(AppMainActivity.this, "未扫描到蓝牙设备");
					}
				}
			} else if (action.equals("BleHelperService.gzBleManagerScanning")) { // 扫描到设备
				Bundle data = intent.getExtras();
				String addressString = data
						.getString("BleHelperService.gzBleManagerScanning.deviceaddress");
				// The scan is stopped before connecting so it doesn't keep reporting devices; a
				// connectBt result of 5 is treated as a failed connection.
				if (addressString.equals(address)) {
					selectedDevice = app.manager.getDeviceByAddress(
							AppMainActivity.this, addressString);
					app.manager.stopScanBTDevice();
					if (app.bleHelper.connectBt(selectedDevice) == 5) {
						setBTConnectState(3);
						CommonUtil
								.displayToast(AppMainActivity.this, "连接水杯蓝牙失败");
					}
				}

			} else if (action.equals("BleHelperService.btConnSuc")) { // action:连接成功
				setBTConnectState(1);
				// A successful connection resets the retry budget, so a later drop gets five fresh
				// retries.
				maxReconnect = 0;
				app.manager.clearBleOpt();
				// If service UUIDs are not yet validated, discovery runs first and its result
				// comes back as the uuidvalid broadcast, which then enables notification.
				boolean valid = app.bleHelper.isUuidValid();
				if (!valid) {
					// 发现服务
					app.bleHelper.discoveryServices();
				} else {
					app.bleHelper.enableNotification();
				}
			} else if (action.equals("BleHelperService.btDisConnSuc")) {
				setBTConnectState(2);
				app.manager.clearBleOpt();

			} else if (action.equals("BleHelperService.btDisConnFail")) {
				setBTConnectState(2);
				app.manager.clearBleOpt();

			} else if (action.equals("BleHelperService.notificationEnabled")) { // notification
																				// enable
																				// 成功之后
																				// 发送认证指令
				int token = resHelper.getBtToken();
				// The token is sent only after notifications are on, so the device's reply can
				// come back as the AuthReturnTag broadcast.
				app.bleHelper.sendAuth(token);
			} else if (action.equals("BleHelperService.btConnFail")) { // 连接失败的广播
				int status = intent.getIntExtra("BleHelperService.btStatusCode", 0);

				// status为10时不处理
				if (status != 10) { // 连接失败 最多自动重连5次
					setBTConnectState(3);
					if (maxReconnect < 5) {
						maxReconnect++;
						connectBT();
					}
				}
			} else if (action.equals("BleHelperService.uuidvalid")) {
				Bundle data = intent.getExtras();
				boolean valid = data.getBoolean("BleHelperService.uuidvalid.boolean", false);
				if (!valid) {
					app.manager.disconnectBLEDevice();
					CommonUtil.displayToast(AppMainActivity.this, "连接的不是水杯蓝牙");
				} else {
					app.bleHelper.enableNotification();
				}

			} else if (action.equals("BleHelperService.initBTServiceSuc")) { // 初始化蓝牙服务成功之后
				// 使用水杯时自动连接蓝牙（手动模式不连接）
				if (cupMode == 1) {
					connectBT();
				}
			} else if (action.equals("BleHelperService.initBTServiceFailed")) { // 初始化蓝牙服务失败
				CommonUtil.displayToast(AppMainActivity.this, "初始化蓝牙服务失败");
			} else if (action.equals("AuthReturnTag")) { // 认证结果广播
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				// A non-zero status, or byte 3 of the reply other than 1, proceeds only if
				// app.passAuth is set; otherwise the user is offered a device reset. Byte 3 equal
				// to 1 always proceeds. "hat" devices get monitor times, "cup" devices the drink
				// plan, and any other type only the time.
				if (status != 0) { // 返回值不对 认为认证失败
					if (app.passAuth) { // 之前已经通过认证 则发送时间与计划
						setBTConnectState(1);
						app.bleHelper.sendTime();
						if (resHelper.getDeviceType().equals("hat")) {
							sendMonitorTimePlan();
						} else if (resHelper.getDeviceType().equals("cup")) {
							sendUserPlan();
						}
					} else {
						gotoResetDevice();
					}

				} else { // 验证正常
					byte[] authdata = intent.getExtras().getByteArray(
							"BleHelperService.onBleReceiver.data");
					int loadstatus = authdata[3];
					if (loadstatus != 1) {
						if (app.passAuth) { // 之前已经通过认证 则发送时间与计划
							setBTConnectState(1);
							app.bleHelper.sendTime();
							if (resHelper.getDeviceType().equals("hat")) {
								sendMonitorTimePlan();
							} else if (resHelper.getDeviceType().equals("cup")) {
								sendUserPlan();
							}
						} else {
							gotoResetDevice();
						}
					} else {
						setBTConnectState(1);
						app.bleHelper.sendTime();
						if (resHelper.getDeviceType().equals("hat")) {
							sendMonitorTimePlan();
						} else if (resHelper.getDeviceType().equals("cup")) {
							sendUserPlan();
						}
					}

				}
			} else if (action.equals("dateReturnTag")) { // 日期广播
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != 0) { // 返回值不对 认为设置失败
					CommonUtil.displayToast(AppMainActivity.this, "设置水杯日期失败");
				} else {
					byte[] authdata = intent.getExtras().getByteArray(
							"BleHelperService.onBleReceiver.data");
					int loadstatus = authdata[3];
					if (loadstatus != 1) { // 设置失败
						CommonUtil.displayToast(AppMainActivity.this,
								"设置水杯日期失败");
					}
				}
			} else if (action.equals("timeReturnTag")) { // 时间
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != 0) { // 返回值不对 认为设置失败
					CommonUtil.displayToast(AppMainActivity.this, "设置水杯时间失败");
				} else {
					byte[] authdata = intent.getExtras().getByteArray(
							"BleHelperService.onBleReceiver.data");
					int loadstatus = authdata[3];
					if (loadstatus != 1) { // 设置失败
						CommonUtil.displayToast(AppMainActivity.this,
								"设置水杯时间失败");
					}
				}
			} else if (action.equals("drinkPlanReturnTag")) { // 饮水计划广播
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != 0) { // 返回值不对 认为设置失败
					// The completion flag is set on failure as well, so it marks the end of a
					// transfer attempt rather than success.
					ResHelper.sendDrinkPlanCompleted = 1;
					CommonUtil.displayToast(AppMainActivity.this, "设置饮水计划失败");
				} else {
					byte[] authdata = intent.getExtras().getByteArray(
							"BleHelperService.onBleReceiver.data");
					// Masking with 0xFF makes the byte compare as 255 instead of -1; 255 is the
					// last-packet marker that sendUserPlan writes into byte 17.
					int loadstatus = authdata[3] & 0xFF;
					if (loadstatus == 255) { // 最后一个包已发送
						ResHelper.sendDrinkPlanCompleted = 1;
						CommonUtil.displayToast(AppMainActivity.this, "饮水计划发送成功");
					}
				}
			} else if (action.equals("datafinishedReturnTag")) { // 数据传输结束广播
				// Treated as a successful end of plan transfer, with the same flag and message as
				// the final drink-plan packet.
				ResHelper.sendDrinkPlanCompleted = 1;
				CommonUtil.displayToast(AppMainActivity.this, "饮水计划发送成功");
			} else if (action.equals("cuphat_monitortimeReturnTag")) { // 数据对比里的饮水计划
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != 0) { // 返回值不对 认为设置失败
					ResHelper.sendDrinkPlanCompleted = 1;
					CommonUtil.displayToast(AppMainActivity.this, "设置饮水计划失败");
				} else {
					byte[] authdata = intent.getExtras().getByteArray(
							"BleHelperService.onBleReceiver.data");
					// The first four reply bytes are read as a big-endian count and only logged.
					int timersize = bytesToInt(authdata, 0);
					System.out.println("时间个数：" + timersize);

				}
			} else if (action.equals("cuphat_clearmonitortimeRetrunTag")
					|| action.equals("cuphat_drinktimesReturnTag")) { // 清空监测时间、设置饮水次数广播 不处理
			} else if (action.equals("ERROR")) { // 通信错误广播
				int code = intent.getExtras().getInt("code");
				if (code == 10) {

				}
			} else if (action.equals("cupheartReturnTag")) {
				// Each heartbeat from the device is answered with cupheart.
				app.bleHelper.cupheart();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_main_v2);
		// On re-creation the shown fragment and tab index are restored, so the default-fragment
		// branch below is skipped.
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
			now = savedInstanceState.getInt("now");
		}

		// 检测更新
		UpdateManager mUpdateManager = new UpdateManager(this);
		mUpdateManager.checkUpdate();

		resHelper = ResHelper.getInstance(getApplicationContext());
		userFacade = new UserFacade(this);
		mUser = userFacade.getMyInfo();

		// With no local user, the activity opens the user card and finishes, and none of the
		// fragment, menu or click setup below runs.
		if (mUser == null) { // 本地没有数据则跳转到用户信息页面
			gotoUserCard();
		} else {
			planFacade = new PlanFacade(this);
			mPlan = planFacade.getById(mUser.getPlanid());

			SysApplication.getInstance().addActivity(this);

			mDetector = new GestureDetector(this, this);
			layoutInfos = findViewById(R.id.layoutInfos);

			// The first launch shows tab 0 for the device type and relabels the middle tab ("每日记录"
			// for cup, "数据对比" otherwise), matching what switchContent builds for index 1.
			if (mContent == null) {
				if ("cup".equals(resHelper.getDeviceType())) {
					mContent = new DrinkFragment();
					TextView viewDate = (TextView) layoutInfos
							.findViewById(R.id.viewDate);
					viewDate.setText("每日记录");
				} else {
					mContent = new DrinkFragment_hat();
					TextView viewDate = (TextView) layoutInfos
							.findViewById(R.id.viewDate);
					viewDate.setText("数据对比");
				}
				fragments[0] = mContent;
			} else { // 恢复时当前页签与显示的页面一致
				// The restored fragment goes into the cache slot of the restored tab, and that tab
				// is highlighted.
				fragments[now] = mContent;
				changeTabStyle(now, R.id.layoutManager);
			}

			mCsd = DeviceInfoUtil.getDeviceCsd(getApplicationContext());

			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, mContent).commit();
			// The menu fragment is attached after the content so both containers are filled before
			// the listeners are set.
			setBehindFragment();
			initListViewEvt();
			initFragChangeEvt();
			TextView connecting = (TextView) findViewById(R.id.viewManager);
			connecting.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.e("AppMainActivity", "重新连接");
					connectBT();
				}
			});
		}

	}

	/**
	 * Maps states 0 to 5 to the status label and ResHelper.blueConnectedStatus; any other value
	 * changes neither. The timeout runnable treats only 1 as connected.
	 */
	private void setBTConnectState(int state) {
		if (state == 0) { // 连接中
			TextView connecting = (TextView) findViewById(R.id.viewManager);
			connecting.setText("Clouddrink连接中...");
			ResHelper.blueConnectedStatus = 0;
		} else if (state == 1) { // 已经连接
			TextView connected = (TextView) findViewById(R.id.viewManager);
			connected.setText("Clouddrink已连接");
			ResHelper.blueConnectedStatus = 1;
		} else if (state == 2) { // 已经断开
			TextView disconnected = (TextView) findViewById(R.id.viewManager);
			disconnected.setText("Clouddrink已断开");
			ResHelper.blueConnectedStatus = 2;
		} else if (state == 3) { // 连接失败
			TextView connectFail = (TextView) findViewById(R.id.viewManager);
			connectFail.setText("Clouddrink连接失败");
			ResHelper.blueConnectedStatus = 3;
		} else if (state == 4) {
			TextView connectFail = (TextView) findViewById(R.id.viewManager);
			connectFail.setText("Clouddrink");
			ResHelper.blueConnectedStatus = 4;
		} else if (state == 5) {
			TextView connectFail = (TextView) findViewById(R.id.viewManager);
			connectFail.setText("扫描中...");
			ResHelper.blueConnectedStatus = 5;
		}

	}

	/**
	 * Passes isFirst=true and finishes, so Back does not return to a main screen without a user.
	 */
	private void gotoUserCard() {
		Intent intent = new Intent();
		intent.putExtra("isFirst", true);
		intent.setClass(this, UserCardActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Finishes after starting BluetoothDetect, so pairing starts over from that screen.
	 */
	private void gotoBTDetect() {
		Intent mintent = new Intent(this, BluetoothDetect.class);
		startActivity(mintent);
		finish();
	}

	private void gotoDetectBt() {
		Intent intent = new Intent();

		intent.setClass(this, BluetoothDetect.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The menu starts hidden, so its left-side handling is removed right after it is attached;
	 * doSlideView adds it back when the menu opens.
	 */
	private void setBehindFragment() {
		mMenuContent = new MenuFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menuLayout, mMenuContent).commit();
		mMenuContent.removeLeftEvent();
	}

	/**
	 * Must cover every action the receiver answers; onResume unregisters before calling this so
	 * the receiver is never registered twice.
	 */
	private void registerBTReceiver() {

		IntentFilter BleBroadcastFilter = new IntentFilter();
		BleBroadcastFilter.addAction("BleHelperService.initBTServiceFailed");
		BleBroadcastFilter.addAction("BleHelperService.initBTServiceSuc");
		BleBroadcastFilter.addAction("BleHelperService.gzBleManagerStartScan"); // 开始扫描
		BleBroadcastFilter.addAction("BleHelperService.gzBleManagerStopScan"); // 结束扫描
		BleBroadcastFilter.addAction("BleHelperService.gzBleManagerScanning"); // 扫描到设备
		BleBroadcastFilter.addAction("BleHelperService.btConnSuc"); // 连接蓝牙成功
		BleBroadcastFilter.addAction("BleHelperService.btConnFail");
		BleBroadcastFilter.addAction("BleHelperService.btDisConnSuc");
		BleBroadcastFilter.addAction("BleHelperService.btDisConnFail");
		BleBroadcastFilter.addAction("BleHelperService.notificationEnabled"); // notification
																				// enable
																				// 成功之后
																				// 发送认证指令
		BleBroadcastFilter.addAction("BleHelperService.uuidvalid"); // uuid有效
		BleBroadcastFilter.addAction("AuthReturnTag"); // 接受到认证结果

		BleBroadcastFilter.addAction("timeReturnTag"); // 写入时间结果
		BleBroadcastFilter.addAction("drinkPlanReturnTag"); // 饮水计划
		BleBroadcastFilter.addAction("datafinishedReturnTag"); // 数据传输结束
		BleBroadcastFilter.addAction("cuphat_clearmonitortimeRetrunTag"); // 清空监测时间
		BleBroadcastFilter.addAction("cuphat_monitortimeReturnTag"); // 设置监测时间广播
		BleBroadcastFilter.addAction("cuphat_drinktimesReturnTag"); // 设置饮水次数广播

		BleBroadcastFilter.addAction("ERROR"); // 通信错误广播

		BleBroadcastFilter.addAction("cupheartReturnTag");
		// 注册广播
		registerReceiver(BleBroadcastReceiver, BleBroadcastFilter);
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver isn't registered, as on
	 * the first onResume; that case is swallowed here.
	 */
	private void unregisterBTReceiver() {
		try {
			unregisterReceiver(BleBroadcastReceiver);
		} catch (Exception e) {
		}
	}

	// 重置硬件设备
	private void gotoResetDevice() {
		// Confirming opens ResetActivity on top of this one without finishing it; cancelling just
		// closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("是否对水杯进行复位？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent i = new Intent(AppMainActivity.this,
										ResetActivity.class);
								startActivity(i);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}
						}).show();

	}

	/**
	 * Big-endian read of four bytes starting at offset, e.g. bytes 00 00 01 02 give 258; the
	 * caller must supply at least offset + 4 bytes.
	 */
	private int bytesToInt(byte[] src, int offset) {
		return (src[offset] & 0xFF) << 24
				| (src[offset + 1] & 0xFF) << 16 | (src[offset + 2] & 0xFF) << 8 | (src[offset + 3] & 0xFF);
	}

	// 发送计划
	private void sendUserPlan() {
		// In debug builds the sent flag is cleared first, so the plan is resent on every
		// authentication.
		if (app.DEBUG) {
			resHelper.clearPlanSend();
		}
		
		// The plan is sent once; the flag is stored only after all packets are queued.
		boolean issend = resHelper.isPlanSend();
		if (issend || mPlan == null) { // 计划已经发送
			return;
		}
		// Times are comma-separated "H:mm" values and every is an amount like "200ml" with the
		// unit stripped before parsing.
		String[] times = mPlan.getTimes().split(",");
		int everyDrink = Integer.parseInt(mPlan.getEvery().replace("ml", ""));
		// Each 18-byte packet holds up to four 4-byte entries (hour, minute, amount high, amount
		// low), then the entry count in byte 16 and the sequence number in byte 17, where 0xff
		// marks the last packet. Six times give one full packet numbered 1 and a two-entry packet
		// numbered 0xff; eight times give packets numbered 1 and 0xff.
		int num = times.length / 4;
		int rest = times.length % 4;

		for (int i = 0; i < num; i++) { // 发送完整的包
			int base;
			byte[] datas = new byte[18];
			for (int j = 0; j < 4; j++) {
				base = i * 4;
				String sendime = times[base + j];
				int sendbase = j * 4;
				datas[sendbase + 0] = (byte) (Integer.parseInt(sendime
						.split(":")[0]));
				datas[sendbase + 1] = (byte) (Integer.parseInt(sendime
						.split(":")[1]));
				// The amount is split big-endian, e.g. 250 ml becomes 0x00, 0xFA.
				datas[sendbase + 2] = (byte) ((everyDrink >> 8) & 0xff);
				datas[sendbase + 3] = (byte) (everyDrink & 0xff);
			}
			datas[16] = 4;
			datas[17] = (byte) (i + 1);
			if (rest == 0) {
				if (i + 1 == num) { // 说明是最后一个包
					datas[17] = (byte) (0xff);
				} else {
					datas[17] = (byte) (i + 1);
				}
			} else {
				datas[17] = (byte) (i + 1);
			}

			app.bleHelper.sendDrinkPlan(datas);
		}
		if (rest > 0) { // 发送剩余的包
			// Entry slots past rest stay zero, and the count byte tells the device how many are
			// real.
			byte[] datas = new byte[18];
			for (int i = 0; i < rest; i++) {
				int base = i * 4;
				String sendime = times[num * 4 + i];
				datas[base] = (byte) (Integer.parseInt(sendime.split(":")[0]));
				datas[base + 1] = (byte) (Integer
						.parseInt(sendime.split(":")[1]));
				datas[base + 2] = (byte) ((everyDrink >> 8) & 0xff);
				datas[base + 3] = (byte) (everyDrink & 0xff);
			}
			datas[16] = (byte) rest;
			datas[17] = (byte) (0xff);
			app.bleHelper.sendDrinkPlan(datas);
		}

		Map<String, Object> plansend = new HashMap<String, Object>();
		plansend.put("is_plan_send", true);
		resHelper.setPreference(plansend); // 计划设置标志
	}

	// 发送监测时间计划&&饮水次数
	private void sendMonitorTimePlan() {
		if (app.DEBUG) {
			resHelper.clearMonitorTimeSend();
		}
		
		boolean ismonitorTimetime = resHelper.isMonitorTimeSend();
		if (ismonitorTimetime) { // 监测时间已经发送
			return;
		}
		// The clear command is sent before the plan check, so with no plan the device is cleared
		// but the flag stays unset and the sequence runs again on the next authentication.
		app.bleHelper.clearMonitorTime();

		if (mPlan == null) { // 没有计划
			return;
		}
		String[] times = mPlan.getTimes().split(",");
		// The device gets the count first, then one command per time, then the end-of-transfer
		// command.
		app.bleHelper.sendDrinkTimes(times.length); // 设置饮水次数
		// 发送监测时间
		for (String atime : times) {
			// 设备按两位字符读取时、分，如 "9:30" 发送 "09"、"30"
			app.bleHelper.sendDrinkMonitorTime(String.format("%02d", Integer.parseInt(atime.split(":")[0].trim())),
					String.format("%02d", Integer.parseInt(atime.split(":")[1].trim())));
		}
		app.bleHelper.dataTransferFinish(); // 结束数据传输

		Map<String, Object> plansend = new HashMap<String, Object>();
		plansend.put("is_monitor_time_send", true);
		resHelper.setPreference(plansend); // 计划设置标志

	}

	// 当返回应用的时候 应用开启蓝牙
	@Override
	public void onResume() {
		super.onResume();
		mMenuContent.removeLeftEvent();

		unregisterBTReceiver(); // 暂停未停止时仍在注册，先注销以免重复
		registerBTReceiver();
		// app must be set before connectBT or any broadcast handler runs.
		app = (GzApp) getApplication();
		ResHelper resHelper = ResHelper.getInstance(getApplicationContext());
		cupMode = resHelper.getCupMode();

		if (cupMode == 1) { // 使用水杯
			setBTConnectState(0);
			// 检测手机是否支持蓝牙 是否开启了蓝牙
			int result = app.bleHelper.checkBleEnabled();
			if (result == 2) { // 未开启蓝牙
				onBluetooth();
			} else if (result == 1) { // 不是4.0
				CommonUtil.displayToast(AppMainActivity.this, "蓝牙不是4.0");
			} else if (result == 3) {
				CommonUtil.displayToast(AppMainActivity.this, "手机不支持蓝牙");
			} else if (result == 0) {
				// When the service is not yet set up, starting it leads to the initBTServiceSuc
				// broadcast, and the receiver calls connectBT from there.
				boolean initialized = app.manager.isServiceSetup();
				if (!initialized) { // 需要初始化蓝牙服务
					// 初始化成功之后 自动连接蓝牙
					app.manager
							.startBluetoothLeService(getApplicationContext());
				} else { // 已经初始化蓝牙服务 则 自动连接蓝牙
					connectBT();
				}
			}
		} else if (cupMode == -1) { // 水杯检测页面
			gotoDetectBt(); // 需要重新绑定蓝牙
		} else { // 不使用蓝牙
			// Without Bluetooth the label shows the plain name (state 4).
			setBTConnectState(4);

		}

	}

	/**
	 * 请求打开蓝牙
	 */
	private void onBluetooth() {
		// Request code 1 is the one onActivityResult checks.
		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableIntent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Only an accepted request reconnects; a refusal leaves the label at "connecting".
			if (resultCode == Activity.RESULT_OK) {
				connectBT();
			}
			break;
		}
	}

	// 连接蓝牙设备
	private void connectBT() {

		ResHelper resHelper = ResHelper.getInstance(getApplicationContext());
		// Without a stored address, BluetoothDetect opens and this activity finishes.
		address = resHelper.getBtAddress();
		if (address == null || address.equals("")) {
			gotoBTDetect(); // 重新连接水杯
			return;
		}
		// 检测已经连接上
		boolean isConnected = app.manager.isConnected(address);
		if (isConnected) {
			setBTConnectState(1);
			app.bleHelper.enableNotification();
			return;
		} else {
			setBTConnectState(0);
			// 15秒内未连接成功则断开（之前的超时作废）
			handler.removeCallbacksAndMessages(null);
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// After 15 s, any status other than 1 (including still scanning) is shown as
					// disconnected and the device is dropped.
					int status = ResHelper.blueConnectedStatus;
					if (status != 1) {
						setBTConnectState(2);
						app.manager.disconnectBLEDevice();
					}
				}
			};
			handler.postDelayed(runnable, 15000);

			// Any running scan or link is stopped first, so only one connection attempt is in
			// flight.
			app.manager.stopScanBTDevice();
			app.manager.disconnectBLEDevice();
			selectedDevice = app.manager.getDeviceByAddress(this, address);
			// An unknown device starts a scan, and the receiver's scan-result branch finishes the
			// connection.
			if (selectedDevice == null) {
				app.bleHelper.startStan();
			} else { // connect bt
				int result = app.bleHelper.connectBt(selectedDevice);
				if (result == 5) {
					setBTConnectState(3);
				}
			}
		}

	}

	@Override
	protected void onStop() {
		// Broadcasts that arrive while stopped are missed; onResume registers the receiver again.
		unregisterBTReceiver();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/* 初始化事件处理 */
	private void initListViewEvt() {
		findViewById(R.id.viewMore).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						doSlideView();
					}
				});

		findViewById(R.id.imageView_editplan).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						gotoEditPlan();
					}
				});
	}

	private void gotoEditPlan() {

		Intent intent = new Intent(this, PlanRcmdActivity.class);
		intent.putExtra("ismodify", true);
		startActivity(intent);
	}

	/**
	 * Opens the menu when the content's left edge is under 80% of the menu width, otherwise closes
	 * it; with mCsd 2, listWidth is 440 and any left under 352 opens.
	 */
	private void doSlideView() {
		int listWidth = (int) (LEFT_WIDTH * mCsd);
		if (layoutInfos.getLeft() < listWidth * 0.8) {
			slideView(0, listWidth);
			mMenuContent.addLeftEvent();
			isShowMenu = true;
		} else {
			slideView(0, -listWidth);
			mMenuContent.removeLeftEvent();
			isShowMenu = false;
		}
	}

	/**
	 * Always slides left by the full width, so it is only meant to run while the menu is open.
	 */
	public void hideSlideView() {
		isShowMenu = false;
		int listWidth = (int) (LEFT_WIDTH * mCsd);
		slideView(0, -listWidth);
		mMenuContent.removeLeftEvent();
	}

	/* 初始化当前Fragment切换事件 */
	private void initFragChangeEvt() {
		findViewById(R.id.viewDrink).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (now != 0) {
							now = 0;
							switchContent(true);
							changeTabStyle(0, R.id.layoutManager);
						}
					}
				});
		findViewById(R.id.viewDate).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Going to the middle tab animates as "next" only when coming from tab 2,
						// so the slide direction follows the tab order.
						if (now != 1) {
							boolean isNext = false;
							if (now > 1)
								isNext = true;
							now = 1;
							switchContent(isNext);
							changeTabStyle(1, R.id.layoutManager);
						}
					}
				});
		findViewById(R.id.viewMonth).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (now != 2) {
							now = 2;
							switchContent(false);
							changeTabStyle(2, R.id.layoutManager);
						}
					}
				});
	}

	/**
	 * The animation is only visual; when it ends, the view is cleared of it and laid out again at
	 * its old left plus toX - fromX so the shift stays. Clearing first keeps the offset from being
	 * applied twice.
	 */
	public void slideView(final float fromX, final float toX) {
		TranslateAnimation anim = new TranslateAnimation(fromX, toX, 0f, 0f);
		anim.setDuration(100);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				int l = layoutInfos.getLeft() + (int) (toX - fromX);
				int r = l + layoutInfos.getWidth();
				int t = layoutInfos.getTop();
				int b = t + layoutInfos.getHeight();
				layoutInfos.clearAnimation();
				layoutInfos.layout(l, t, r, b);
			}
		});
		layoutInfos.startAnimation(anim);
	}

	/**
	 * Builds the fragment for the current now on first use, choosing the cup or hat variant, and
	 * caches it in fragments.
	 */
	protected void switchContent(boolean isNext) {
		Fragment _fragment = fragments[now];
		if (_fragment == null) {
			switch (now) {
			case 0:
				if ("cup".equals(resHelper.getDeviceType())) {
					_fragment = new DrinkFragment();
				} else {
					_fragment = new DrinkFragment_hat();
				}
				break;
			case 1:
				if ("cup".equals(resHelper.getDeviceType())) {
					_fragment = new DateDetailFragment();
				} else {
					_fragment = new DataCompressionFragment_hat();
				}
				break;
			case 2:
				if ("cup".equals(resHelper.getDeviceType())) {
					_fragment = new MonthDetailFragment();
				} else {
					_fragment = new MonthDetailFragment_hat();
				}
				break;

			}
			fragments[now] = _fragment;
		}

		mContent = _fragment;
		// Left-push animations are the default; isNext picks right-push ones.
		int enterAnim = R.anim.push_left_in;
		int exitAnim = R.anim.push_left_out;
		if (isNext) {
			enterAnim = R.anim.push_right_in;
			exitAnim = R.anim.push_right_out;
		}
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(enterAnim, exitAnim)
				.replace(R.id.content_frame, _fragment).commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// putFragment needs mContent to be attached to the fragment manager, which the replace in
		// onCreate or switchContent does.
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
		outState.putInt("now", now);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Minimum horizontal fling distance in density-independent units, e.g. 200 px at mCsd 2.
	 */
	final int FLING_MIN_DISTANCE = 100;
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A leftward fling moves to the next tab while the menu is closed, or closes the menu when
		// it is fully open.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE * mCsd) {
			// Fling left
			int listWidth = (int) (LEFT_WIDTH * mCsd);
			if (now < 2 && layoutInfos.getLeft() < listWidth) {
				now++;
				switchContent(false);
				changeTabStyle(now, R.id.layoutManager);
			} else if (layoutInfos.getLeft() >= listWidth) {
				slideView(0, -listWidth);
				mMenuContent.removeLeftEvent();
			}
			return true;
		} else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE * mCsd) {
			if (now > 0) {
				now--;
				switchContent(true);
				changeTabStyle(now, R.id.layoutManager);
			} else if (now == 0) {
				int listWidth = (int) (LEFT_WIDTH * mCsd);
				if (layoutInfos.getLeft() < listWidth * 0.8) {
					slideView(0, listWidth);
					mMenuContent.addLeftEvent();
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the gesture detector before the views, and its result is ignored, so
		// child views still get the event.
		mDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Every child of the parent is cast to TextView; the child at indx turns green and the rest
	 * black.
	 */
	private void changeTabStyle(int indx, int parentid) {
		ViewGroup vg = (ViewGroup) findViewById(parentid);
		TextView curView;
		for (int i = 0; i < vg.getChildCount(); i++) {
			curView = (TextView) vg.getChildAt(i);
			if (i != indx)
				curView.setTextColor(Color.rgb(0, 0, 0));
			else
				curView.setTextColor(Color.rgb(167, 218, 34));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open menu and consumes the key; with the menu closed it follows the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			int listWidth = (int) (LEFT_WIDTH * mCsd);
			if (layoutInfos.getLeft() > listWidth * 0.8) {
				slideView(0, -listWidth);
				mMenuContent.removeLeftEvent();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);

	}
}
