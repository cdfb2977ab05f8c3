/*
 * Resets the paired cup over Bluetooth and shows progress while it waits. onResume registers the
 * receiver, clears pending BLE operations, starts a looping progress bar and a 30-second timeout,
 * then asks bleHelper to send the reset command. Replies arrive as "sendresetReturnTag"
 * broadcasts. Byte 3 of the payload gives the stage: 0x01 means still resetting, and 0x04 means
 * success, which cancels both runnables, clears the stored device preferences and disconnects. The
 * timeout, a success, or any other status in a successful reply each close the screen five seconds
 * later.
 */
package com.gardanex.watermaster;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

public class ResetActivity extends Activity {

	private GzApp app = null;
	private Handler handler = new Handler();
	private ProgressBar progressBar;

	/**
	 * Queued 30 s after each resume and removed only by a 0x04 reply or by teardown; it stops the
	 * progress loop and finishes 5 s later.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			setState("复位超时");
			if (handler != null) {
				handler.removeCallbacks(progress);
			}
			Handler finishHandler = new Handler();
			finishHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			}, 5000);
		}
	};

	private int prolength = 0;
	/**
	 * Adds one step to the bar every 100 ms, so a full pass from 0 to 100 takes about 10 s; at 100
	 * it resets the bar to 0 and reposts at once, so it loops until removed from handler.
	 */
	private Runnable progress = new Runnable() {
		public void run() {
			prolength = progressBar.getProgress();
			prolength += 1;
			progressBar.setProgress(prolength);
			if (prolength < 100) {
				handler.postDelayed(progress, 100);
			} else {
				progressBar.setProgress(0);
				handler.post(progress);
			}

		}
	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (TextUtils.equals(action, "sendresetReturnTag")) {
				int status = intent.getExtras().getInt(
						"BleHelperService.onBleReceiver.status");
				if (status == BluetoothGatt.GATT_SUCCESS) {
					byte[] resetData = intent.getExtras().getByteArray(
							"BleHelperService.onBleReceiver.data");
					// Byte 3 carries the reset stage, so the payload must hold at least four
					// bytes.
					if (resetData[3] == 0x01) {
						// 正在复杯
						setState("水杯复位中...");
					} else {
						if (resetData[3] == 0x04) {
							if (handler != null) {
								handler.removeCallbacks(timeout);
								handler.removeCallbacks(progress);
							}
							CommonUtil.displayToast(getApplicationContext(), "复位成功!");

							setState("复位成功!");
							progressBar.setProgress(0);

							// Empties the stored address and device type, writes "0" to each
							// cached reading, -1 to cup_mode and false to the three sent flags;
							// the access token gets a fixed constant instead of being emptied.
							Map<String, Object> values = new HashMap<String, Object>();
							values.put("bt_mac_address", "");
							values.put("bt_access_token", 0x4b555100 | 0x49);
							values.put("water_temp_tag", "0");
							values.put("rest_water_tag", "0");
							values.put("tds_tag", "0");
							values.put("drink_total_tag", "0");
							values.put("drink_total_time_tag", "0");
							values.put("power_tag", "0");
							values.put("cup_mode", -1);
							values.put("IS_USERINFO_SEND", false);
							values.put("is_plan_send", false);
							values.put("is_monitor_time_send", false);
							values.put("device_type", "");
							ResHelper.getInstance(getApplicationContext())
									.setPreference(values);
							ResetActivity.this.app.manager.disconnectBLEDevice();
						} else {
							Log.e("ResetActivity", resetData[3] + "");

						}
						// Runs for every stage except 0x01, so an unknown stage also closes the
						// screen after 5 s.
						Handler finishHandler = new Handler();
						finishHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								finish();
							}
						}, 5000);
					}

				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reset_cup);
	}

	@Override
	public void onResume() {
		super.onResume();
	
		// Unregistering first keeps a second resume from registering the receiver twice; the
		// exception when it was not registered is swallowed.
		unregisterBTReceiver();
		registerBTReceiver();

		this.app = (GzApp) getApplication();
		this.progressBar = (ProgressBar) findViewById(R.id.reset_pregressbar1);
		this.app.manager.clearBleOpt();
		// A repeated resume starts over: the earlier progress loop and timeout are dropped first.
		handler.removeCallbacksAndMessages(null);
		handler.post(progress);
		handler.postDelayed(timeout, 30000);
		// Sent last, after the receiver is registered, so the reply cannot arrive before anything
		// listens for it.
		this.app.bleHelper.sendDeviceReset(1);
	}

	private void setState(String state) {
		((TextView) findViewById(R.id.tip_textview)).setText(state);
	}

	private void registerBTReceiver() {

		final IntentFilter actionFilter = new IntentFilter();
		actionFilter.addAction("sendresetReturnTag");

		registerReceiver(mBroadcastReceiver, actionFilter);

	}

	private void unregisterBTReceiver() {
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {

		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Removes the receiver and every runnable queued on handler; the delayed finish runnables
		// use their own Handler instances.
		unregisterBTReceiver();
		handler.removeCallbacksAndMessages(null);
	}

}
