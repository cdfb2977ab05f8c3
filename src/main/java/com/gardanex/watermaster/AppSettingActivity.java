/*
 * Hosts the settings fragment and sends two device requests through the app's BLE helper service:
 * unbind, which is a device reset, and cup-weight calibration. Replies come back as broadcasts to
 * one receiver, which is registered in onStart and unregistered in onStop, so replies that arrive
 * while the activity is stopped are not handled. Each request creates a progress dialog in
 * mDialog, and the reply handler dismisses it. A successful unbind clears the stored device
 * preferences, notifies the fragment, disconnects BLE and closes the activity.
 */
package com.gardanex.watermaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gardanex.watermaster.dialog.ConfirmDialog;
import com.gardanex.watermaster.dialog.CustomProgressDialog;
import com.gardanex.watermaster.fragment.SettingFragment;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.util.CommonUtil;

import java.util.HashMap;

/**
 * appsettingactivty界面的逻辑控制类
 * 完成对settingfragment的加载及与fragment通信的结果进行处理
 *
 */
public class AppSettingActivity extends FragmentActivity {
	private SettingFragment settingFragment;
	private ConfirmDialog mconfirmDialog;
	private CustomProgressDialog mDialog;
	
	/**
	 * Handles "sendresetReturnTag" for unbind and "ajustWeightReturntTag" for calibration. A
	 * status extra of 0 is the first condition for success in both cases.
	 */
	private BroadcastReceiver BleBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String command = intent.getAction();
			if(command.equals("sendresetReturnTag")){
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				// mDialog is null if no request was started from this instance. Otherwise it is
				// dismissed whatever the result.
				if(mDialog != null){
					mDialog.dismiss();
				}
				if(status == 0){
					byte data[] = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					// Even when the status is 0, unbind succeeds only if the fourth payload byte
					// equals 1. Any other value shows the failure toast and leaves the stored
					// binding untouched.
					if(data[3] == 0x01){
						
						CommonUtil.displayToast(AppSettingActivity.this, "解绑成功");
								
						// Resets the binding address, the cached readings, the send flags and the
						// device type. cup_mode goes back to -1, the same value
						// ChoiceCupModelActivity stores on resume.
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("bt_mac_address", "");
						map.put("bt_access_token", 0x4B555149);
						map.put("water_temp_tag", "0");
						map.put("rest_water_tag", "0");
						map.put("tds_tag", "0");
						map.put("drink_total_tag", "0");
						map.put("drink_total_time_tag", "0");
						map.put("power_tag", "0");
						map.put("cup_mode", -1);
						map.put("IS_USERINFO_SEND", false);
						map.put("is_plan_send", false);
						map.put("is_monitor_time_send", false);
						
						map.put("device_type", "");
						
						// The whole map is written in one setPreference call. It is written before
						// the fragment is notified, so the fragment sees the cleared values.
						ResHelper.getInstance(AppSettingActivity.this.getApplicationContext()).setPreference(map);
						settingFragment.unbindSuc();
						
						GzApp app = (GzApp)getApplication();
						app.manager.disconnectBLEDevice();
						
						// Finish runs last, after the disconnect, so the activity still exists
						// while the fragment and the BLE manager are updated.
						AppSettingActivity.this.finish();
					}
					else{
						CommonUtil.displayToast(AppSettingActivity.this, "解绑失败");
					}
				}
				else{
					CommonUtil.displayToast(AppSettingActivity.this, "解绑失败");
				}
			}
			else if(command.equals("ajustWeightReturntTag")){
				// A calibration reply is judged by status alone; no payload bytes are read.
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if(mDialog != null){
					mDialog.dismiss();
				}
				if(status == 0){    //ok
					CommonUtil.displayToast(AppSettingActivity.this, "校准成功");
				}
				else{
					CommonUtil.displayToast(AppSettingActivity.this, "校准失败");
				}
			}
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		registerBTReceiver();
	}
	@Override
	protected void onStop() {
		super.onStop();
		unregisterBTReceiver();
	
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// After recreation the fragment manager restores the fragment itself. Looking it up here
		// avoids adding a second copy to the container.
		if (savedInstanceState == null) {
			settingFragment = new SettingFragment();
			getFragmentManager().beginTransaction()
					.add(R.id.container, settingFragment).commit();
		} else {
			settingFragment = (SettingFragment) getFragmentManager().findFragmentById(R.id.container);
		}
		TextView title = (TextView)findViewById(R.id.textViewTitle);
		title.setText("返回");
		
	}
	
	
	/**
	 * 解绑蓝牙：
	 * 通过向蓝牙发送恢复出厂设置指令，完成对蓝牙的解绑操作
	 */
	public void unbindBt() {
		GzApp app = (GzApp) getApplication();
		// bleHelper stays null until GzApp's service connection completes. In that case nothing is
		// sent and the user gets no feedback.
		if (app.bleHelper != null) {
			mDialog = new CustomProgressDialog(AppSettingActivity.this);
			mDialog.setTitle("请等待...");
			mDialog.setMessage("正在解绑，请等候...");
			ResHelper resHelper = ResHelper.getInstance(AppSettingActivity.this.getApplicationContext());
			// Sends the stored token with the reset request. The result comes back as
			// "sendresetReturnTag" to the receiver above.
			app.bleHelper.sendDeviceReset(resHelper.getBtToken());
		}
	}
	
	/**
	 * 校准水杯
	 */
	
	public void ajustWeight(){
	
		final GzApp app =(GzApp) getApplication();
		if(app.bleHelper!=null){
			// Calibration needs confirmation first. OK creates the progress dialog, sends the
			// request and then closes the confirm dialog; the result arrives as
			// "ajustWeightReturntTag".
			mconfirmDialog = new ConfirmDialog(AppSettingActivity.this);
			mconfirmDialog.setTitle("提示");
			mconfirmDialog.setMessage("请在空杯条件下，保持水杯平稳放置");
			mconfirmDialog.setOKListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mDialog = new CustomProgressDialog(AppSettingActivity.this);
					mDialog.setTitle("请等待...");
					mDialog.setMessage("正在校准水杯，请等候...");
					app.bleHelper.ajustWeight();
					mconfirmDialog.dismiss();
				}
			});
			mconfirmDialog.setCancelListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mconfirmDialog.dismiss();
				}});
		}
	}
	
	
	/**
	 * 注册广播接收器
	 */
	private void registerBTReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("sendresetReturnTag");
		intentFilter.addAction("ajustWeightReturntTag");
		registerReceiver(BleBroadcastReceiver, intentFilter);
	}

	/**
	 * 注销广播接收器
	 */
	private void unregisterBTReceiver() {
		// Unregistering a receiver that is not registered throws, so the exception is swallowed to
		// keep onStop from crashing.
		try {
			unregisterReceiver(BleBroadcastReceiver);
		} catch (Exception e) {

		}
	}
}
