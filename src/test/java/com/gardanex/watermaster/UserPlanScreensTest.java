/*
 * Exercises the profile card, the plan screens, the profile chooser and AlarmService by building
 * the real activities and clicking their rows and popups. Before each test the server is up, the
 * singletons are reset, and a new phone number is registered, logged in and set as the user id, so
 * every test works on its own account. Helpers open a row's popup, find its wheels or list by
 * walking the view tree, pick values and press OK. Tests whose save fires a sync end by calling
 * conn, which waits until AppConnHelper has no pending requests.
 */
package com.gardanex.watermaster;

import static com.gardanex.watermaster.ServerSupport.await;
import static com.gardanex.watermaster.ServerSupport.call;
import static com.gardanex.watermaster.ServerSupport.conn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.AppCommHelper;
import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.JsonHandler;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.helper.SynHelper;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.UserVO;
import com.gardanex.watermaster.service.AlarmService;
import com.gardanex.watermaster.util.CommonUtil;
import com.gardanex.watermaster.widget.MyNumWheelHorizontalView;
import com.zenromex.rangeseekbar.RangeSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import kankan.wheel.widget.WheelView;

/**
 * The profile card, the drinking plan screens and the reminders, started as a user starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class UserPlanScreensTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Account number registered in setUp. It is used as the stored user's id and for server
	 * downloads.
	 */
	private String phone;

	@Before
	public void setUp() throws Exception {
		// Order matters. The server must be up, and the old helper dropped by freshApp, before
		// conn builds a new AppConnHelper and waits for the login it may fire.
		ServerSupport.server();
		ServerSupport.freshApp();
		AppConnHelper conn = conn(ctx);
		phone = ServerSupport.newPhone();
		// Registration and login both send the same digest of the same secret, so the login
		// matches the account just created. Each call blocks until the reply reaches the handler
		// on the main looper.
		call(h -> conn.regist(phone, CommonUtil.getMD5String("secret1"), h, 1, null, false, null, null));
		call(h -> conn.login(phone, CommonUtil.getMD5String("secret1"), h, 1, null, false, null, null));
		// Sets the current user id to the phone, the same id that storedUser writes into the
		// profile.
		ResHelper.getInstance(ctx).setUserid(phone);
		ServerSupport.topTask(ctx);
	}

	/**
	 * Saves a complete profile for the current phone with the given weight. It computes a plan
	 * with AppCommHelper.calcPlan, inserts it and links the user to it, so screens opened
	 * afterwards find both. The job is the first entry of the job array and the mark is empty.
	 */
	private UserVO storedUser(String weight) {
		UserVO user = new UserVO();
		user.setUserid(phone);
		user.setUsername("小明");
		user.setSex("男");
		user.setBirthday("1990-05-01");
		user.setHeight("170");
		user.setWeight(weight);
		user.setMark("");
		user.setPost(ctx.getResources().getStringArray(R.array.array_userinfo_items_job)[0]);
		PlanVO plan = AppCommHelper.calcPlan(user, ctx, true);
		new PlanFacade(ctx).insert(plan);
		user.setPlanid(plan.getPlanid());
		new UserFacade(ctx).saveOrUpdate(user);
		return user;
	}

	/**
	 * Idles the main looper so a popup posted by a click is showing, then returns the content of
	 * the most recent popup window. Call it again after each action, because it always reads the
	 * latest popup.
	 */
	private static View popup() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/**
	 * Collects WheelViews depth first in layout order, so index 0 is the first wheel laid out. It
	 * does not look inside a WheelView.
	 */
	private static ArrayList<WheelView> wheels(View v, ArrayList<WheelView> found) {
		if (v instanceof WheelView) {
			found.add((WheelView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				wheels(((ViewGroup) v).getChildAt(i), found);
			}
		}
		return found;
	}

	/** Opens a row's wheel dialog, turns each wheel to the given item and confirms. */
	private static void pickWheels(Activity a, int row, int... items) {
		// Items are wheel indexes, not values. Item i goes to the i-th wheel found, and any extra
		// wheels keep their current item.
		a.findViewById(row).performClick();
		ArrayList<WheelView> w = wheels(popup(), new ArrayList<WheelView>());
		for (int i = 0; i < items.length; i++) {
			w.get(i).setCurrentItem(items[i]);
		}
		// The popup is looked up again rather than reused, so OK is pressed on whatever popup is
		// latest.
		popup().findViewById(R.id.buttonOK).performClick();
	}

	/** Opens a row's list or grid dialog, taps the items and confirms. */
	private static void pickItems(Activity a, int row, String... items) {
		// The list is taken as the first child of R.id.layout in the popup. Each label is compared
		// with the adapter items using equals and clicked at every matching position. A label with
		// no match is skipped without error.
		a.findViewById(row).performClick();
		AbsListView list = (AbsListView) ((ViewGroup) popup().findViewById(R.id.layout)).getChildAt(0);
		ListAdapter adapter = list.getAdapter();
		for (String item : items) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (item.equals(adapter.getItem(i))) {
					list.performItemClick(adapter.getView(i, null, list), i, i);
				}
			}
		}
		popup().findViewById(R.id.buttonOK).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void userCardFilledOnFirstRunIsStoredAndOpensThePlan() throws Exception {
		Activity card = Robolectric.buildActivity(UserCardActivity.class,
				new Intent(ctx, UserCardActivity.class).putExtra("isFirst", true)).setup().get();
		// Runs what the card posted during setup before its rows are tapped.
		shadowOf(Looper.getMainLooper()).idle();
		// Row 1 opens an edit popup, and the name field is the first child of its R.id.layout.
		card.findViewById(R.id.layout1).performClick();
		((EditText) ((ViewGroup) popup().findViewById(R.id.layout)).getChildAt(0)).setText("小红");
		popup().findViewById(R.id.buttonOK).performClick();
		pickItems(card, R.id.layout2, "女");
		// Wheel indexes 95, 2 and 14 read back as 1995-03-15, as asserted below: the year wheel
		// counts from 1900 and the month and day wheels from 1.
		pickWheels(card, R.id.layout3, 95, 2, 14); // 1995-03-15
		// The height wheels act as digits: 1, 6 and 2 give the 162 asserted below.
		pickWheels(card, R.id.layout4, 1, 6, 2);
		// Weight digits 0, 5 and 5 are stored as 55, without the leading zero.
		pickWheels(card, R.id.layout5, 0, 5, 5);
		String[] diseases = ctx.getResources().getStringArray(R.array.array_userinfo_items_disease);
		// Two diseases are picked; the mark stores them joined with the 、 separator in the order
		// shown.
		pickItems(card, R.id.layout6, diseases[0], diseases[3]);
		String job = ctx.getResources().getStringArray(R.array.array_userinfo_items_job)[1];
		pickItems(card, R.id.layout7, job);
		assertEquals("1995-03-15", text(card, R.id.TextView_age));

		// next_step saves the card. On a first run it then opens PlanRcmdActivity and finishes the
		// card.
		card.findViewById(R.id.next_step).performClick();
		UserVO user = new UserFacade(ctx).getMyInfo();
		assertEquals("小红", user.getUsername());
		assertEquals("女", user.getSex());
		assertEquals("162", user.getHeight());
		assertEquals("55", user.getWeight());
		assertEquals(diseases[0] + "、" + diseases[3], user.getMark());
		assertEquals(job, user.getPost());
		// The plan id saved with the user must name a stored plan, which getById returns with the
		// same id.
		assertEquals(user.getPlanid(), new PlanFacade(ctx).getById(user.getPlanid()).getPlanid());
		Intent next = shadowOf(card).getNextStartedActivity();
		assertEquals(PlanRcmdActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(card.isFinishing());
		conn(ctx); // the sync the save started comes back
	}

	@Test
	public void userCardOpenedToModifySavesAndGoesBackToThePlan() throws Exception {
		// Starts from a stored weight of 70, so a plan computed from a new weight gets a different
		// id.
		String oldPlan = storedUser("70").getPlanid();
		Activity card = Robolectric.buildActivity(UserCardActivity.class,
				new Intent(ctx, UserCardActivity.class).putExtra("ismodify", true)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("70", text(card, R.id.TextView_weight));
		// Wheels 0, 8 and 0 set the weight to 80.
		pickWheels(card, R.id.layout5, 0, 8, 0);
		card.findViewById(R.id.next_step).performClick();
		UserVO user = new UserFacade(ctx).getMyInfo();
		assertEquals("80", user.getWeight());
		// Changing the weight produces a new plan id.
		assertNotEquals(oldPlan, user.getPlanid());
		// In modify mode, the screen started next carries ismodify set to true.
		assertTrue(shadowOf(card).getNextStartedActivity().getBooleanExtra("ismodify", false));
		assertTrue(card.isFinishing());
		conn(ctx);
	}

	@Test
	public void planShowsTotalCupsAndTimesAndSavingGoesHome() throws Exception {
		storedUser("70");
		PlanVO plan = new PlanFacade(ctx).getById(new UserFacade(ctx).getMyInfo().getPlanid());
		int total = Integer.parseInt(plan.getTotal());
		// cups counts the comma-separated times, so a plan with times 8:00,12:00,16:00 gives 3.
		int cups = plan.getTimes().split(",").length;
		Activity screen = Robolectric.buildActivity(PlanRcmdActivity.class).setup().get();
		assertEquals(total + "ml", text(screen, R.id.TextView_total));
		// The per-cup amount uses integer division. For example, 2000 ml over 7 cups shows 285ml.
		assertEquals(total / cups + "ml", text(screen, R.id.TextView_every));
		// The seek bar is the first child of layout_seekbar and has one thumb per planned time.
		@SuppressWarnings("unchecked")
		RangeSeekBar<Double> bar = (RangeSeekBar<Double>) ((ViewGroup) screen.findViewById(R.id.layout_seekbar)).getChildAt(0);
		assertEquals(cups, bar.getThumbs().size());

		MyNumWheelHorizontalView wheel = (MyNumWheelHorizontalView) screen.findViewById(R.id.num_wheel);
		wheel.setCurrentItem(wheel.getCurrentItem() + 1); // one cup more
		// One more cup adds a thumb and recomputes the per-cup amount over cups + 1.
		assertEquals(cups + 1, bar.getThumbs().size());
		assertEquals(total / (cups + 1) + "ml", text(screen, R.id.TextView_every));
		// Keeps the new last thumb's text, so the test can check that it ends the saved times.
		String last = bar.getThumbs().get(cups).text;

		HashMap<String, Object> sent = new HashMap<String, Object>();
		// Sets the plan-sent flag first, so the final isPlanSend check shows that saving cleared
		// it.
		sent.put(ResHelper.IS_PLAN_SEND, true);
		ResHelper.getInstance(ctx).setPreference(sent);
		screen.findViewById(R.id.next_step).performClick();
		// The next activity starts asynchronously, so the main looper runs until one is queued.
		// peek leaves the intent in place for the assertion that follows.
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(AppMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		ArrayList<String> services = new ArrayList<String>();
		// Drains every started service intent. AlarmService must be among them, in any position.
		for (Intent service; (service = shadowOf(screen).getNextStartedService()) != null;) {
			services.add(service.getComponent().getClassName());
		}
		assertTrue(services.contains(AlarmService.class.getName()));
		PlanVO saved = new PlanFacade(ctx).getById(new UserFacade(ctx).getMyInfo().getPlanid());
		assertEquals(cups + 1, saved.getTimes().split(",").length);
		assertTrue(saved.getTimes().endsWith(last));
		assertFalse(ResHelper.getInstance(ctx).isPlanSend());
		conn(ctx);
	}

	@Test
	public void timeListShowsASingleTimeAndAddsToAnEmptyList() {
		storedUser("70");
		PlanVO plan = new PlanFacade(ctx).getById(new UserFacade(ctx).getMyInfo().getPlanid());
		// A single time with no comma covers the one-entry case.
		plan.setTimes("9:30");
		new PlanFacade(ctx).update(plan);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PlanRcmdActivity.PlaceholderFragment editor = new PlanRcmdActivity.PlaceholderFragment();
		// The fragment is hosted in a blank activity and committed with commitNow, so its view
		// exists at once.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, editor).commitNow();
		android.widget.ListView list = (android.widget.ListView) editor.getView().findViewById(R.id.listView);
		ListAdapter rows = list.getAdapter();
		assertEquals("9:30", editor.data.get(0).get("time")); // a single time is listed
		// Deleting at adapter position 1 removes the only entry in data, the 9:30 listed at data
		// index 0.
		rows.getView(1, null, list).findViewById(R.id.imageViewDel).performClick();
		assertEquals(0, editor.data.size());
		// The last adapter row holds the add control. Confirming its popup without turning a wheel
		// adds 00:00.
		rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.textViewAdd).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.buttonOK).performClick();
		assertEquals("00:00", editor.data.get(0).get("time"));
	}

	@Test
	public void planKindPickedBecomesTheUsersPlan() {
		// The grid offers six plan kinds. Tapping the first and confirming with textViewOK must
		// make the first title of array_plan_items the user's plan.
		storedUser("70"); // a plan made from the card has no kind
		Activity screen = Robolectric.buildActivity(UserPlanActivity.class).setup().get();
		AbsListView grid = (AbsListView) screen.findViewById(R.id.gridView);
		assertEquals(6, grid.getAdapter().getCount());
		View fat = grid.getAdapter().getView(0, null, grid);
		grid.performItemClick(fat, 0, 0);
		screen.findViewById(R.id.textViewOK).performClick();
		PlanVO plan = new PlanFacade(ctx).getById(new UserFacade(ctx).getMyInfo().getPlanid());
		assertEquals(ctx.getResources().getStringArray(R.array.array_plan_items)[0], plan.getTitle());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void profileChooserKeepsThePickedCopy() throws Exception {
		UserVO local = storedUser("70");
		Activity chooser = Robolectric.buildActivity(UserCardSelectActivity.class).setup().get();
		// Choosing layout2 and confirming sends the local profile to the server. The await below
		// polls the server until its copy has weight 70.
		chooser.findViewById(R.id.layout2).performClick();
		chooser.findViewById(R.id.buttonOK).performClick();
		AppConnHelper conn = conn(ctx);
		// Each poll is a full download round trip. An interrupt counts as not yet, and await fails
		// after fifteen seconds.
		await(() -> {
			try {
				UserVO onServer = new JsonHandler(call(h -> conn.downlowaduser(phone, h, 1, null, false, null, null))).parseUser();
				return onServer != null && "70".equals(onServer.getWeight());
			} catch (InterruptedException e) {
				return false;
			}
		});

		UserVO server = new JsonHandler(call(h -> conn.downlowaduser(phone, h, 1, null, false, null, null))).parseUser();
		server.setWeight("66");
		// the server copy SynHelper holds after a download that differs from the local one
		Field held = SynHelper.class.getDeclaredField("myData");
		held.setAccessible(true);
		// Replacing the private field makes SynHelper hold a copy with weight 66, so taking that
		// copy can be told apart from keeping the local 70.
		held.set(SynHelper.getInstance(ctx), server);
		// A new chooser is built so that it reads the replaced copy.
		chooser = Robolectric.buildActivity(UserCardSelectActivity.class).setup().get();
		chooser.findViewById(R.id.layout1).performClick();
		chooser.findViewById(R.id.buttonOK).performClick();
		assertEquals("66", new UserFacade(ctx).getMyInfo().getWeight());
		// The profile fields come from the held copy, but the plan id stays the local one.
		assertEquals(local.getPlanid(), new UserFacade(ctx).getMyInfo().getPlanid());
	}

	@Test
	public void remindersScheduleTheNextPlanTimeAndNotify() throws Exception {
		storedUser("70");
		PlanVO plan = new PlanFacade(ctx).getById(new UserFacade(ctx).getMyInfo().getPlanid());
		// The times are stored out of order, so the service must pick the earliest time after now,
		// not the first one listed.
		plan.setTimes("17:00,9:30,14:00");
		new PlanFacade(ctx).update(plan);
		// Saved because clockAt changes the default zone for the whole JVM; it is restored in
		// finally.
		TimeZone zone = TimeZone.getDefault();
		try {
			clockAt(8); // 9:30 is the next time of the day
			// The service is created and started with no flags and start id 1, and it schedules
			// the TimerTask held in its timertask field.
			AlarmService service = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).get();
			TimerTask task = (TimerTask) field(service, "timertask");
			// scheduledExecutionTime is in milliseconds, so both sides are compared in whole
			// seconds; today() sets seconds to zero.
			assertEquals(today(9, 30), task.scheduledExecutionTime() / 1000);
			((Timer) field(service, "timer")).cancel();

			clockAt(10); // the time has come and gone
			// Running the task directly fires the reminder. It posts notification 0 and
			// reschedules to 14:00, the next time after ten o'clock.
			task.run();
			shadowOf(Looper.getMainLooper()).idle();
			Notification posted = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
			assertEquals(ctx.getString(R.string.label_alarm_drink), shadowOf(posted).getContentTitle().toString());
			assertEquals(today(14, 0), ((TimerTask) field(service, "timertask")).scheduledExecutionTime() / 1000);
			((Timer) field(service, "timer")).cancel();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** Sets a default zone where it is now between hour:00 and the next hour. */
	private static void clockAt(int hour) {
		// Offsets below -12 wrap by a day. For example, at 22 UTC asking for 8 gives -14, which
		// becomes GMT+10:00, where it is 8 the next morning. Whole-hour zones keep the minutes, so
		// the clock reads between hour:00 and the next hour.
		int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset < -12 ? offset + 24 : offset)));
	}

	/** That time of today in the default zone, in seconds. */
	private static long today(int hour, int minute) {
		// Uses the default zone clockAt set, so today is that zone's date. Milliseconds are not
		// cleared, but the division by 1000 drops them.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	/**
	 * Reads a field declared on the object's own class; an inherited field is not found and throws
	 * NoSuchFieldException.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
