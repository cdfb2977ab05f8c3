/*
 * Main-screen tests in hand mode (CUP_MODE 0, device type cup) with no device linked. drink()
 * writes rows straight through DrinkFacade, start() opens AppMainActivity, and the tests then read
 * the date, month and drink tabs, two older fragment classes, the side menu, swipes and a sync
 * with the server. After each UI step the main looper is idled for a second so posted work
 * finishes before views are read.
 */
package com.gardanex.watermaster.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardanex.watermaster.AppMainActivity;
import com.gardanex.watermaster.R;
import com.gardanex.watermaster.ServerSupport;
import com.gardanex.watermaster.facade.DrinkFacade;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.UserVO;
import com.gardanex.watermaster.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.achartengine.GraphicalView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** issue 9: the cup's day and month tabs, and a drink recorded by hand, on the main screen */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Matches the date prefix of the drinktime strings drink() writes, so it can be used in LIKE
	 * queries.
	 */
	private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	private PlanVO plan;

	@Before
	public void userWithCupInHandMode() throws Exception {
		// Each test starts from a fresh app state before writing its own user.
		ServerSupport.freshApp();
		ResHelper.getInstance(ctx).setUserid("13800000009");
		UserVO user = new UserVO();
		user.setUserid("13800000009");
		user.setSex("女");
		user.setWeight("55");
		new UserFacade(ctx).saveOrUpdate(user);
		plan = new PlanFacade(ctx).getOrInitLastestPlan();
		// The user is saved twice: first with the card, then with the id of the plan fetched in
		// between.
		user.setPlanid(plan.getPlanid());
		new UserFacade(ctx).saveOrUpdate(user);
		Map<String, Object> prefs = new HashMap<String, Object>();
		prefs.put(ResHelper.DEVICE_TYPE, "cup");
		// Hand mode: there is no device, and the sync button records a drink by hand.
		prefs.put(ResHelper.CUP_MODE, 0);
		ResHelper.getInstance(ctx).setPreference(prefs);
	}

	private void drink(Calendar when, int ml) {
		DrinkVO d = new DrinkVO();
		// The id is the drink's time in milliseconds, so two drinks at the same instant would get
		// the same id.
		d.setDrinkid(String.valueOf(when.getTimeInMillis()));
		d.setDrinkwater(ml);
		// Stored as local wall-clock time, in the same form the day formatter matches on its date
		// part.
		d.setDrinktime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(when.getTime()));
		d.setPlanid(plan.getPlanid());
		d.setCup(1);
		new DrinkFacade(ctx).insert(d);
	}

	private AppMainActivity start() {
		AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		// Waits a second of main-looper time so the tab fragment's posted setup runs.
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		return main;
	}

	/** 200 ml at 00:05 and 300 ml at 00:06 today, 150 ml at 00:06 the day before */
	private void twoDaysOfDrinks() {
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 5);
		drink(now, 200);
		now.add(Calendar.MINUTE, 1);
		drink(now, 300);
		// Moves back one day from 00:06, so this drink is at 00:06 the day before.
		now.add(Calendar.DAY_OF_MONTH, -1);
		drink(now, 150);
	}

	@Test
	public void dateTabListsAndChartsTheChosenDayAndTheSliderChangesIt() {
		twoDaysOfDrinks();
		AppMainActivity main = start();
		main.findViewById(R.id.viewDate).performClick();
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);

		ListView list = (ListView) main.findViewById(R.id.listViewItem);
		// Two rows, the 200 ml and 300 ml drinks of today.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(((LinearLayout) main.findViewById(R.id.layout_chart)).getChildAt(0) instanceof GraphicalView);
		// the slider's left cell is the day before
		((ViewGroup) main.findViewById(R.id.dateSliderContainer)).getChildAt(0).performClick();
		assertEquals(1, list.getAdapter().getCount());
		// The amount shows as a decimal, so 150 ml reads "150.0".
		assertEquals("150.0", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textViewDrink)).getText().toString());
	}

	@Test
	public void dayListWithAReadingShowsTheDayBeforeFromRecycledRows() {
		twoDaysOfDrinks();
		DrinkVO reading = new DrinkFacade(ctx).getAllByCondition(null, "drinkwater = 200", null, null, null).get(0);
		// Turns the 200 ml drink into a cup 4 row carrying a TDS value, so today's list holds a
		// row of a different kind.
		reading.setCup(4);
		reading.setTds(135);
		new DrinkFacade(ctx).saveOrUpdate(reading);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// CopyOfDateDetailFragment is hosted in a plain FragmentActivity, apart from
		// AppMainActivity.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CopyOfDateDetailFragment()).commit();
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		ListView list = (ListView) host.findViewById(R.id.listViewItem);
		assertEquals(2, list.getChildCount());
		// the day before: its row is laid out from a recycled one
		host.findViewById(R.id.viewPrev).performClick();
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(1, list.getChildCount());
		// The day before has one row, the 150 ml drink at 00:06, laid out in a view the list
		// reuses from today's rows.
		assertEquals("00:06", ((TextView) list.getChildAt(0).findViewById(R.id.textViewAddtime)).getText().toString());
	}

	@Test
	public void monthTabCountsTheMonthsDrinksAndGoalDays() {
		int total = Integer.parseInt(plan.getTotal());
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		first.set(Calendar.HOUR_OF_DAY, 8);
		// At 08:00 on the first of the month, 100 ml above the plan total, so that day meets the
		// goal.
		drink(first, total + 100);
		first.set(Calendar.HOUR_OF_DAY, 9);
		drink(first, 100);
		Calendar lastYear = Calendar.getInstance();
		lastYear.add(Calendar.YEAR, -1);
		lastYear.set(Calendar.DAY_OF_MONTH, lastYear.getActualMaximum(Calendar.DAY_OF_MONTH));
		// Last year's last day of this month, so stepping back twelve months lands on it.
		drink(lastYear, 100);
		AppMainActivity main = start();
		main.findViewById(R.id.viewMonth).performClick();
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);

		// total + 100 plus 100 gives total + 200 for this month; last year's drink does not count.
		assertEquals(String.valueOf(total + 200), ((TextView) main.findViewById(R.id.textView_month_total)).getText().toString());
		// One goal day: only the first of the month reaches the total.
		assertEquals("1", ((TextView) main.findViewById(R.id.textView_match_days)).getText().toString());
		assertEquals("2", ((TextView) main.findViewById(R.id.textView_times)).getText().toString());
		assertTrue(((LinearLayout) main.findViewById(R.id.layoutChart)).getChildAt(0) instanceof GraphicalView);
		// the month before holds nothing
		((ViewGroup) main.findViewById(R.id.dateSliderContainer)).getChildAt(0).performClick();
		// The month before holds no drinks, so its count of drinks is 0.
		assertEquals("0", ((TextView) main.findViewById(R.id.textView_times)).getText().toString());
		// this month of last year counts its days up to the last one
		for (int i = 0; i < 11; i++) {
			((ViewGroup) main.findViewById(R.id.dateSliderContainer)).getChildAt(0).performClick();
		}
		assertEquals("1", ((TextView) main.findViewById(R.id.textView_days)).getText().toString());
	}

	@Test
	public void inHandModeTheSyncButtonRecordsADrink() {
		AppMainActivity main = start();
		// The per-drink amount label, read before the tap; a hand sync records that amount.
		String every = ((TextView) main.findViewById(R.id.textViewThisTime)).getText().toString();
		main.findViewById(R.id.TextView_Sync).performClick();

		// The recorded drink is the first cup = 0 row dated today; the setup writes none of its
		// own.
		DrinkVO d = new DrinkFacade(ctx).getAllByCondition(null, "drinktime like ? and cup = 0",
				new String[] { day.format(new java.util.Date()) + "%" }, null, null).get(0);
		assertEquals(every, d.getDrinkwater() + ResHelper.getInstance(ctx).getUnitDrink());
		// With no other drinks today, today's total equals that one drink.
		assertEquals(every, ((TextView) main.findViewById(R.id.textViewNow)).getText().toString());
	}

	/** The older day view in the drinks tab's place. */
	private Copy_2_of_DrinkFragment olderDayView(AppMainActivity main) {
		Copy_2_of_DrinkFragment view = new Copy_2_of_DrinkFragment();
		// Replaces whatever fragment is in content_frame, so calling it again builds a new
		// fragment that reads the preferences afresh.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, view).commit();
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		return view;
	}

	/**
	 * Looks through every live thread's stack for a frame of ProgressRunable, the fragment's pulse
	 * runnable.
	 */
	private static boolean pulsing() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().endsWith("Copy_2_of_DrinkFragment$ProgressRunable")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void olderDayViewShowsTodaysLastDrinkAndPowerAndItsPulsesEndWithIt() throws Exception {
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 5);
		drink(now, 200);
		Map<String, Object> prefs = new HashMap<String, Object>();
		// The power level is read from the "power_tag" preference key.
		prefs.put("power_tag", "50");
		ResHelper.getInstance(ctx).setPreference(prefs);
		AppMainActivity main = start();
		olderDayView(main);
		assertEquals("00:05", ((TextView) main.findViewById(R.id.textViewLastTime)).getText().toString());
		// The power bar's full width is 60 dp in pixels; at density 1.5, for example, that is 90
		// px, so power 50 gives 45.
		int bar = Math.round(60 * main.getResources().getDisplayMetrics().density);
		assertEquals(bar / 2, main.findViewById(R.id.imageView_power_bar).getLayoutParams().width);

		// with the cup in use, a sync starts the pulses and the user leaves before any reply
		prefs.put(ResHelper.CUP_MODE, 1);
		ResHelper.getInstance(ctx).setPreference(prefs);
		olderDayView(main);
		main.findViewById(R.id.TextView_Sync).performClick();
		assertTrue(pulsing());
		// Switching to the date tab removes the fragment before any reply arrives.
		main.findViewById(R.id.viewDate).performClick();
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		// Polls every 50 ms for up to three seconds for the pulse thread to end.
		long end = System.currentTimeMillis() + 3000;
		while (pulsing() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(!pulsing());
	}

	@Test
	public void sideMenuOpensEachPage() {
		AppMainActivity main = start();
		// Pairs of menu view id names and the activity each one must start.
		String[][] items = { { "textViewLogin", "LogoutActivity" }, { "textViewTds", "TDSRecordActivity" },
				{ "textViewCup", "AppSettingActivity" }, { "textViewAbout", "WebContentActivity" },
				{ "textViewAdvice", "AppAdviceActivity" } };
		for (String[] item : items) {
			main.findViewById(R.id.viewMore).performClick();
			// The view id is resolved from its name at run time.
			main.findViewById(main.getResources().getIdentifier(item[0], "id", main.getPackageName())).performClick();
			android.content.Intent next = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
			// The short class name begins with a dot, which substring(1) removes.
			assertEquals(item[1], next.getComponent().getShortClassName().substring(1));
			if (item[1].equals("WebContentActivity")) {
				assertTrue(next.getStringExtra("url").endsWith("/webcontent?type=0"));
				assertEquals("关于我们", next.getStringExtra("title"));
			}
			ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
			// If the menu layout is still slid in after the page opens, a tap on viewMore closes
			// it before the next item.
			if (main.findViewById(R.id.layoutInfos).getLeft() > 0) {
				main.findViewById(R.id.viewMore).performClick();
				ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
			}
		}
	}

	/** a fling on the screen, from x0 to x1 in 100 ms */
	private static void swipe(AppMainActivity main, float x0, float x1) {
		// The three events share one down time; the move passes the midpoint at 50 ms and the up
		// comes at 100 ms, all at y = 200.
		long t = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 200, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 200, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, 200, 0));
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void sideMenuSyncEndsSyncedAndSwipesAndTheTabBarSwitchTabs() throws Exception {
		// the user has an account on the server and is logged in
		ServerSupport.server();
		// An account is registered on the server with the MD5 of the password, and the same hash
		// is stored locally, so the menu sync can log in.
		ServerSupport.topTask(ctx);
		AppConnHelper conn = ServerSupport.conn(ctx);
		String pwd = CommonUtil.getMD5String("secret1");
		ServerSupport.call(h -> conn.regist("13800000009", pwd, h, 1, null, false, null, null));
		ResHelper.getInstance(ctx).setPassword(pwd);
		AppMainActivity main = start();
		main.findViewById(R.id.viewMore).performClick();
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		main.findViewById(R.id.textViewSyn).performClick();
		assertEquals(main.getString(R.string.label_syn_started), ShadowToast.getTextOfLatestToast());
		// Waits until the latest toast is no longer the started message; the next assertion then
		// expects the ended one.
		ServerSupport.await(() -> !main.getString(R.string.label_syn_started).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(main.getString(R.string.label_syn_ended), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.viewMore).performClick();
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);

		// a swipe to the left shows the day records, one to the right the drinks again
		swipe(main, 300, 20);
		assertTrue(main.findViewById(R.id.listViewItem) != null);
		assertEquals(Color.rgb(167, 218, 34), ((TextView) main.findViewById(R.id.viewDate)).getCurrentTextColor());
		swipe(main, 20, 300);
		// Back on the drink tab, the sync button is shown and the day list is gone.
		assertTrue(main.findViewById(R.id.TextView_Sync) != null && main.findViewById(R.id.listViewItem) == null);
		main.findViewById(R.id.viewMonth).performClick();
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(main.findViewById(R.id.textView_month_total) != null && main.findViewById(R.id.TextView_Sync) == null);
	}
}
