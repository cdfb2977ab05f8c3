/*
 * Runs SynHelper's startSyn on a Handler created with the service and then reschedules itself
 * after the configured interval, for as long as the service lives. Each onStartCommand removes any
 * pending run before posting a fresh one, so repeated starts never stack parallel loops.
 */
package com.gardanex.watermaster.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.helper.SynHelper;

/**
 * 后台数据同步服务 <br>
 * 开启自动同步且已登录（非游客）时，每隔同步周期执行一次SynHelper.startSyn()
 */
public class SynService extends Service {

	private Handler mHandler = new Handler();

	private Runnable synTask = new Runnable() {
		@Override
		public void run() {
			ResHelper resHelper = ResHelper.getInstance(getApplicationContext());
			String userid = resHelper.getUserid();
			// The check is repeated on every tick, so turning auto-sync off or logging out takes
			// effect at the next interval without restarting the service.
			if (resHelper.getAutoSyn() && userid != null && !userid.equals("") && !resHelper.isTempUser()) {
				SynHelper.getInstance(getApplicationContext()).startSyn();
			}
			// Rescheduled whether or not a sync ran, so the loop keeps going through logged-out
			// periods.
			mHandler.postDelayed(this, resHelper.getSynInterval());
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mHandler.removeCallbacks(synTask);
		mHandler.post(synTask);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(synTask);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
