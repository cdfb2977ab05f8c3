/*
 * Raises drink reminders at the current user's plan times through a chain of one-shot timers. Each
 * start request calls timerClock, which schedules a Timer task for the next plan time still ahead
 * today. That task posts message 0 to mHandler, which notifies if alerts are on and then calls
 * timerClock again to arm the following time. The timer and timertask fields hold the single
 * pending task; it is replaced on each reschedule and cancelled, with any queued message, on
 * destroy.
 */
package com.gardanex.watermaster.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.NoticeSetting;
import com.gardanex.watermaster.helper.ResHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmService extends Service{

	private Timer timer;
	private TimerTask timertask;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (ResHelper.getInstance(getApplicationContext()).getIsAlert()) {
				
				NoticeSetting.startNotification(getApplicationContext(),
						getString(R.string.label_alarm_drink),
						getString(R.string.label_alarm_drink), "", 0);
			}
			// Rescheduling runs even when alerts are off, so the chain keeps going and resumes
			// notifying once they are enabled.
			timerClock();
		}
		
	};
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (timer != null) timer.cancel();
		// Drops a reminder already posted by the timer thread, so no reschedule runs after
		// destroy.
		mHandler.removeMessages(0);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		// Each start request rearms; timerClock cancels any earlier timer first, so repeated
		// starts leave one pending task.
		timerClock();

	}

	/**
	 * Schedules one one-shot reminder for the earliest time today still ahead; the handler calls it
	 * again after each reminder, so every later time follows. If none remain, nothing is scheduled.
	 */
	private void timerClock() {
		String timestr=new PlanFacade(getApplicationContext()).getById(new UserFacade(getApplicationContext()).getMyInfo().getPlanid()).getTimes();
		// Plan times are a comma-separated list of hour:minute entries, for example "9:30,17:00".
		String[] times = timestr.split(",");
		// Sorted by clock time, as plan times are not zero-padded ("9:30" before "17:00").
		Arrays.sort(times, new Comparator<String>() { // 对时间排序
			public int compare(String t1, String t2) {
				String[] a = t1.split(":"), b = t2.split(":");
				return (Integer.valueOf(a[0]) * 60 + Integer.valueOf(a[1])) - (Integer.valueOf(b[0]) * 60 + Integer.valueOf(b[1]));
			}
		});
		
		Calendar cal = Calendar.getInstance(Locale.CHINA); // 日历对象
		cal.setTime(new Date());
		long nowTime = cal.getTimeInMillis();
		for (String time : times) {

			String hour = time.split(":")[0];
			String minu = time.split(":")[1];
			cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour));
			cal.set(Calendar.MINUTE, Integer.valueOf(minu));
			// Milliseconds keep their current value, and cal is reused, so each entry overwrites
			// the previous one on today's date.
			cal.set(Calendar.SECOND, 0);
			// 计算当前时间与设置时间的差值
			long delay = cal.getTimeInMillis() - nowTime;
			// Example: at 10:15, "9:30" gives a negative delay and is skipped, while "17:00" gives
			// 6 h 45 min, about 24,300,000 ms, and the loop stops there. A time equal to now is
			// also skipped.
			if (delay > 0) {
				// 取消正在执行的任务
				if(timer!=null)
				{
					// timertask is always assigned together with timer, so it is set here.
					timertask.cancel();
					timer.cancel();
					timer.purge();
					}

				timer = new Timer();
				timertask = new TimerTask() {
					public void run() {
						Message msg=mHandler.obtainMessage(0);
						msg.sendToTarget();
						
					}
				};
				timer.schedule(timertask, delay); // 根据差值delay延迟执行timerTask操作
				break;
			}
		}
		
	}

}
