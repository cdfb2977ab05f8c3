/*
 * Checks the cup settings screen against a StandInCup that setUp has bound, linked and
 * authenticated, the state the main screen leaves behind. setUp writes the binding preferences,
 * points the BLE helper at the cup's service and characteristic, connects with notifications on,
 * and sends the stored token. It then idles so the cup's replies are handled. Tests open
 * AppSettingActivity, tap a settings row, press OK on the confirm dialog where one appears, and
 * read the result from the cup, the latest toast and ResHelper.
 */
package com.gardanex.watermaster;

import static com.gardanex.watermaster.BleSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.standin.StandInCup;
import com.gardanex.watermaster.standin.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/**
 * Device settings (AppSettingActivity from the menu) with the stand-in cup bound and linked.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
	private GzApp app;
	private StandInCup cup;
	private ResHelper res;

	@Before
	public void setUp() throws Exception {
		app = BleSupport.phoneOn();
		cup = new StandInCup("WhatCup", "AA:BB:CC:00:00:01");
		// A non-factory token makes the cup count as bound; the same value is stored below and
		// then sent by sendAuth.
		cup.token = 0x2468ACE0;
		cup.putInRange(app);
		// bound earlier: the main screen linked and authenticated it
		res = ResHelper.getInstance(app);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("bt_mac_address", cup.address);
		map.put("bt_access_token", cup.token);
		map.put("cup_mode", 1);
		res.setPreference(map);
		BleSupport.use(app, "cup", StandInCup.SERVICE, StandInCup.CHAR);
		BleSupport.link(app, cup);
		// sendAuth is given the token read back from ResHelper, so the preferences must be written
		// before this call.
		app.bleHelper.sendAuth(res.getBtToken());
		idle();
	}

	private Activity open() {
		Activity a = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
		idle();
		return a;
	}

	/**
	 * Presses OK on whichever confirm dialog was shown last, then idles so the request to the cup
	 * and its reply are handled before any assertion.
	 */
	private static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getWindow().findViewById(R.id.buttonConfirmOK).performClick();
		idle();
	}

	@Test
	public void unbindTellsTheCupAndClearsTheBinding() {
		// the phone is turned, then the screen goes off and on again before the unbind
		ActivityController<AppSettingActivity> c = Robolectric.buildActivity(AppSettingActivity.class).setup();
		// recreate plus a full stop and restart leaves a new screen instance. The unbind must
		// still reach the cup from the instance that results.
		Activity a = c.recreate().pause().stop().restart().resume().get();
		idle();
		// The bound state shown here comes from the preferences and the authenticated link made in
		// setUp.
		assertEquals("已绑定", ((TextView) a.findViewById(R.id.textView_bind_state)).getText().toString());
		a.findViewById(R.id.layoutSetting42).performClick();
		confirm();
		// The unbind left the cup at FACTORY_TOKEN. The app stores that same token, clears the
		// address, sets cup mode to -1, finishes the screen and drops the link.
		assertEquals(StandInDevice.FACTORY_TOKEN, cup.token);
		assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", res.getBtAddress());
		assertEquals(-1, res.getCupMode());
		assertEquals(StandInDevice.FACTORY_TOKEN, res.getBtToken());
		assertTrue(a.isFinishing());
		assertTrue(!cup.isConnected());
	}

	@Test
	public void weightCalibrationIsReported() {
		Activity a = open();
		a.findViewById(R.id.layoutSetting43).performClick();
		confirm();
		// The calibration request reached the cup, which records it in its calibrated flag.
		assertTrue(cup.calibrated);
		assertEquals("校准成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reminderAndSyncSettingsAreStoredAndShownAgain() {
		Activity a = open();
		// Tapping the reminder row turns the reminder off and hides the row beneath it.
		a.findViewById(R.id.layoutSetting10).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.layoutSetting11).getVisibility());
		a.findViewById(R.id.layoutSetting21).performClick();
		// The sync-interval row opens a popup; its list is found by type because it has no id
		// lookup here.
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		ListView list = find(pop.getContentView(), ListView.class);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows are matched by the label kept in their tag, not by position.
			if ("每周".equals(list.getChildAt(i).getTag(R.id.tag_id))) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		pop.getContentView().findViewById(R.id.buttonOK).performClick();
		assertEquals(false, res.getIsAlert());
		// 604800000 ms is 7 × 24 × 3600 × 1000, one week.
		assertEquals(604800000, res.getSynInterval());

		// A new screen reads the stored values back: the reminder off with its dependent row
		// hidden, and the weekly interval label.
		Activity again = open();
		assertEquals(false, ((ToggleButton) again.findViewById(R.id.toggleButton10)).isChecked());
		assertEquals("关闭", ((TextView) again.findViewById(R.id.textViewState10)).getText().toString());
		assertEquals("每周", ((TextView) again.findViewById(R.id.textViewState21)).getText().toString());
		assertEquals(View.GONE, again.findViewById(R.id.layoutSetting12).getVisibility());
	}

	/**
	 * Depth-first search of a view tree for the first view of the given type, the root included.
	 * Returns null when none matches.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
