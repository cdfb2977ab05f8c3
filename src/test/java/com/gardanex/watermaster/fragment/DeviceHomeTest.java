/*
 * Robolectric tests that drive the main screen with a bound StandInCup or StandInHat over
 * BleSupport. setUp gives each test a new phone user, the latest plan and preferences for
 * InitActivity; bound() puts a device in range and stores its address and token; launch() follows
 * the launcher intent through InitActivity to whatever activity it starts. The tests check the
 * link label, the plan and clock writes to the device, synced totals and tabs, the reconnect
 * timeout, and that a sync abandoned at once leaves no CheckBLEConnectionThread running.
 */
package com.gardanex.watermaster.fragment;

import static com.gardanex.watermaster.BleSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.gardanex.watermaster.AppMainActivity;
import com.gardanex.watermaster.BleSupport;
import com.gardanex.watermaster.GzApp;
import com.gardanex.watermaster.InitActivity;
import com.gardanex.watermaster.R;
import com.gardanex.watermaster.ServerSupport;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.UserVO;
import com.gardanex.watermaster.standin.StandInCup;
import com.gardanex.watermaster.standin.StandInDevice;
import com.gardanex.watermaster.standin.StandInHat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.HashMap;

/** issue 9: the main screen with a bound stand-in cup or hat */
@RunWith(RobolectricTestRunner.class)
public class DeviceHomeTest {
	private GzApp app;
	private ResHelper res;
	private PlanVO plan;
	/**
	 * Controller of the activity launch() landed on; syncLeftAtOnceEndsItsWatcher tears it down,
	 * so launch() must have run first.
	 */
	private ActivityController<? extends Activity> landed;

	@Before
	public void setUp() throws Exception {
		ServerSupport.server();
		app = BleSupport.phoneOn();
		res = ResHelper.getInstance(app);
		String phone = ServerSupport.newPhone();
		res.setUserid(phone);
		// The plan is created before the user is saved so that the user's planid can point at it.
		plan = new PlanFacade(app).getOrInitLastestPlan();
		UserVO user = new UserVO();
		user.setUserid(phone);
		user.setPlanid(plan.getPlanid());
		new UserFacade(app).saveOrUpdate(user);
		// Written as one map; the first test shows that with a user id, a guide count of 1 and the
		// profile-edit flag set, InitActivity goes to AppMainActivity.
		HashMap<String, Object> prefs = new HashMap<String, Object>();
		prefs.put(ResHelper.USER_ID, phone);
		prefs.put(ResHelper.GUIDE_TIMES, 1);
		prefs.put(ResHelper.USER_INFO_EDIT, true);
		res.setPreference(prefs);
	}

	/** What BluetoothDetect leaves after binding the device with this token. */
	private void bound(StandInDevice device, String type, String service, String ch, int token) {
		// The token is set on the device and also stored as BT_TOKEN below, so both sides hold the
		// same value.
		device.token = token;
		device.putInRange(app);
		BleSupport.use(app, type, service, ch);
		HashMap<String, Object> prefs = new HashMap<String, Object>();
		prefs.put(ResHelper.BT_ADDRESS, device.address);
		prefs.put(ResHelper.BT_TOKEN, token);
		// CUP_MODE 1 means the device is in use; MainScreenTest uses 0, where the sync button
		// records a drink by hand.
		prefs.put(ResHelper.CUP_MODE, 1);
		res.setPreference(prefs);
	}

	/** The user starts the app from the launcher and lands where InitActivity sends them. */
	private Activity launch() throws Exception {
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs InitActivity through create, start and resume, which is when it starts the
		// next activity.
		Activity init = Robolectric.buildActivity(InitActivity.class, start).setup().get();
		Intent next = shadowOf(init).getNextStartedActivity();
		// The landing class is found by name from the started intent, and that same intent is
		// passed on so the activity sees the extras InitActivity gave it.
		landed = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup();
		// Gives the new screen half a second to link to the device before the caller reads any
		// views.
		BleSupport.idleFor(500);
		return landed.get();
	}

	private static String text(Activity a, int id) {
		// Assumes the id belongs to a TextView; any other view type throws ClassCastException.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * A sync left at once: the user closes its dialog and leaves the app before the device
	 * answers. Whether the sync's transfer watcher thread then ends within three seconds.
	 */
	private boolean syncLeftAtOnceEndsItsWatcher(Activity home) throws InterruptedException {
		home.findViewById(R.id.TextView_Sync).performClick();
		// The back key closes the sync dialog before any device reply arrives.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		landed.pause().stop().destroy();
		// Polls every 20 ms for up to three seconds; a thread is matched by any frame whose class
		// name ends with $CheckBLEConnectionThread.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			boolean running = false;
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement frame : stack) {
					running |= frame.getClassName().endsWith("$CheckBLEConnectionThread");
				}
			}
			if (!running) {
				return true;
			}
			// idle() runs pending main-looper work between polls, so posted work that ends the
			// watcher can run.
			idle();
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void aUserWithABoundCupLandsOnHomeWhichLinksAndShowsTodaysDrinks() throws Exception {
		StandInCup cup = new StandInCup("WhatCup", "AA:BB:CC:00:00:01");
		bound(cup, "cup", StandInCup.SERVICE, StandInCup.CHAR, 0x1234ABCD);
		for (int i = 0; i < 5; i++) {
			// Only these five records count toward today's total: 100+104+108+112+116 = 540 ml, as
			// the assertion below shows.
			cup.drinks.add(new int[] { 0, 0, 0, 100 + 4 * i }); // at midnight, never in the future
		}
		for (int i = 0; i < 35; i++) {
			cup.drinks.add(new int[] { 1, 12, i, 400 }); // 40 records in all, ten pages
		}
		Activity home = launch();
		assertEquals(AppMainActivity.class, home.getClass());
		assertEquals("Clouddrink已连接", text(home, R.id.viewManager));
		assertNotNull(cup.time);
		// One plan entry reaches the cup for each comma-separated time in the plan.
		assertEquals(plan.getTimes().split(",").length, cup.plan.size());
		// sendDrinkPlanCompleted is a static counter on ResHelper; exactly one plan send is
		// expected.
		assertEquals(1, ResHelper.sendDrinkPlanCompleted);

		home.findViewById(R.id.TextView_Sync).performClick();
		BleSupport.idleFor(2000);
		int today = 100 + 104 + 108 + 112 + 116;
		assertEquals(today + "ml", text(home, R.id.textViewNow));
		// Integer division: with a plan total of 1800, for example, 540*100/1800 gives 30, shown
		// as "30%".
		assertEquals(today * 100 / Integer.parseInt(plan.getTotal()) + "%", text(home, R.id.textViewPercent));
		assertEquals("300ml", text(home, R.id.textView_restwater));
		// All 40 records are stored as cup = 1 rows, the 35 older ones included.
		assertEquals(40, new com.gardanex.watermaster.facade.DrinkFacade(app).getAllByCondition(null, "cup = 1", null, null, null).size());

		// the plan goes once: the next start only authenticates and sets the time
		cup.plan.clear();
		cup.time = null;
		home = launch();
		assertNotNull(cup.time);
		assertEquals(0, cup.plan.size());
		assertEquals(today + "ml", text(home, R.id.textViewNow));
		assertTrue(syncLeftAtOnceEndsItsWatcher(home));
	}

	/** A moment on the hat's clock: China time, as the app reads it (epoch seconds + 8 h). */
	private static int hatClock(Calendar c) {
		// Millisecond time is truncated to whole seconds before the 28800 s (8 h) are added; the
		// result must fit in an int.
		return (int) (c.getTimeInMillis() / 1000) + 28800;
	}

	@Test
	public void hatHomeComparisonAndMonthTabsShowTheHatsRecords() throws Exception {
		StandInHat hat = new StandInHat("Hat-01", "AA:BB:CC:00:00:02");
		bound(hat, "hat", StandInHat.SERVICE, StandInHat.CHAR, 0x2345BCDE);
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		// Counts only the drinks that fall in the current calendar month, so early in a month some
		// of the nine days fall outside it.
		int thisMonth = 0;
		// today 3 drinks, yesterday 4, the seven days before 2 each
		for (int back = 0; back <= 8; back++) {
			// back 0 gives 3 drinks, back 1 gives 4, back 2 to 8 give 2 each: 21 drinks over nine
			// days.
			int n = back == 0 ? 3 : back == 1 ? 4 : 2;
			for (int i = 0; i < n; i++) {
				// Minutes 0, 1, 2 … keep each drink of a day at a distinct time; seconds stay as
				// they were when the Calendar was made.
				day.set(Calendar.MINUTE, i);
				hat.drinks.add(hatClock(day));
				thisMonth += day.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH) ? 1 : 0;
			}
			day.add(Calendar.DAY_OF_MONTH, -1);
		}
		// One TDS reading of 95, a minute before now; it is stored as a cup = 3 row with tds 95.
		hat.tdsRecords.add(new int[] { hatClock(Calendar.getInstance()) - 60, 95 });
		Calendar lastYear = Calendar.getInstance();
		lastYear.add(Calendar.YEAR, -1);
		// The last day of this month one year back, so the twelve slider steps below reach a month
		// holding this single record.
		lastYear.set(Calendar.DAY_OF_MONTH, lastYear.getActualMaximum(Calendar.DAY_OF_MONTH));
		hat.drinks.add(hatClock(lastYear));
		Activity home = launch();
		assertEquals("Clouddrink已连接", text(home, R.id.viewManager));
		assertEquals(plan.getTimes().split(",").length, hat.drinkTimes);
		// The hat gets one monitor time for each drink time, and their count matches the plan's
		// times.
		assertEquals(hat.drinkTimes, hat.monitorTimes.size());
		assertEquals(1, ResHelper.sendDrinkPlanCompleted);

		home.findViewById(R.id.TextView_Sync).performClick();
		BleSupport.idleFor(1000);
		// "3次" is the count of today's three hat drinks, not a volume in ml.
		assertEquals("3次", text(home, R.id.textViewNow));
		assertEquals("80", text(home, R.id.TextView_TDS));
		assertEquals(1, new com.gardanex.watermaster.facade.DrinkFacade(app).getAllByCondition(null, "cup = 3 and tds = 95", null, null, null).size());

		home.findViewById(R.id.viewDate).performClick();
		BleSupport.idleFor(500);
		assertEquals("数据对比", text(home, R.id.viewDate));
		assertEquals("100.0%", text(home, R.id.txtUpRate));
		assertEquals("饮水上升，棒棒的！", text(home, R.id.textDataLabel));

		home.findViewById(R.id.viewMonth).performClick();
		BleSupport.idleFor(500);
		assertEquals(String.valueOf(thisMonth), text(home, R.id.textView_month_total));
		// this month of last year counts its days up to the last one
		for (int i = 0; i < 12; i++) {
			((android.view.ViewGroup) home.findViewById(R.id.dateSliderContainer)).getChildAt(0).performClick();
		}
		assertEquals("1", text(home, R.id.textView_month_total));

		// Back on the drink tab, so the sync button used by syncLeftAtOnceEndsItsWatcher is on
		// screen.
		home.findViewById(R.id.viewDrink).performClick();
		BleSupport.idleFor(500);
		assertTrue(syncLeftAtOnceEndsItsWatcher(home));
	}

	/** The main screen as the app opens it once the device is bound. */
	private ActivityController<AppMainActivity> home() {
		// Opens AppMainActivity directly, without going through InitActivity.
		ActivityController<AppMainActivity> c = Robolectric.buildActivity(AppMainActivity.class).setup();
		BleSupport.idleFor(500);
		return c;
	}

	@Test
	public void aPauseWithoutStopHandlesEachReplyOnce() throws Exception {
		StandInCup cup = new StandInCup("WhatCup", "AA:BB:CC:00:00:01");
		bound(cup, "cup", StandInCup.SERVICE, StandInCup.CHAR, 0x1234ABCD);
		ActivityController<AppMainActivity> c = home();
		assertEquals("Clouddrink已连接", text(c.get(), R.id.viewManager));
		// the plan changed; a dialog over the screen pauses it, then it resumes and sends the plan
		res.clearPlanSend();
		ShadowToast.reset();
		// Pause followed by resume without stop; if replies were handled twice, two toasts would
		// show.
		c.pause().resume();
		BleSupport.idleFor(500);
		assertEquals(plan.getTimes().split(",").length, cup.plan.size());
		assertEquals("饮水计划发送成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void aReconnectTappedWhileConnectingGetsItsOwnFifteenSeconds() throws Exception {
		// bound to a cup that is out of reach, so the link stays connecting
		HashMap<String, Object> prefs = new HashMap<String, Object>();
		// No device is put in range at this address, so the link never completes.
		prefs.put(ResHelper.BT_ADDRESS, "AA:BB:CC:00:00:03");
		prefs.put(ResHelper.CUP_MODE, 1);
		res.setPreference(prefs);
		BleSupport.use(app, "cup", StandInCup.SERVICE, StandInCup.CHAR);
		AppMainActivity main = home().get();
		// At 10 s the link is still connecting; the tap restarts it, so it is still connecting at
		// 20 s and shown as disconnected by 25 s, 15 s after the tap.
		BleSupport.idleFor(10000);
		main.findViewById(R.id.viewManager).performClick();
		BleSupport.idleFor(10000);
		assertEquals("Clouddrink连接中...", text(main, R.id.viewManager));
		BleSupport.idleFor(5000);
		assertEquals("Clouddrink已断开", text(main, R.id.viewManager));
	}
}
