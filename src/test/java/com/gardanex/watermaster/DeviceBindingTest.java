/*
 * Drives the device-binding screens in Robolectric with a StandInCup and a StandInHat advertising
 * on the Bluetooth adapter that BleSupport.phoneOn switched on. Every test starts from a fresh app
 * with both devices in range. detect opens BluetoothDetect and gives the scan a second of looper
 * time; pick taps a row and then the confirm button; scan sends a generated QR picture through
 * MyCodeScanActivty and back. Outcomes are read from three places: the next started activity, what
 * ResHelper stored, and the device object itself, such as its token after binding or reset. Each
 * step is followed by idle or idleFor so that work queued on the main looper runs before the
 * assertions.
 */
package com.gardanex.watermaster;

import static com.gardanex.watermaster.BleSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ListView;
import android.widget.TextView;

import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.standin.StandInCup;
import com.gardanex.watermaster.standin.StandInDevice;
import com.gardanex.watermaster.standin.StandInHat;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Binding a device (BluetoothDetect), the reset offered for a device bound elsewhere, and the
 * cup mode choice, against the stand-in cup and hat.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBindingTest {
	private GzApp app;
	private StandInCup cup;
	private StandInHat hat;
	/**
	 * The same ResHelper instance the screens write the binding to, so assertions read exactly
	 * what they stored.
	 */
	private ResHelper res;

	@Before
	public void setUp() throws Exception {
		app = BleSupport.phoneOn();
		res = ResHelper.getInstance(app);
		// The two devices have distinct addresses, so pick can tell their rows apart by the MAC
		// text shown in each row.
		cup = new StandInCup("WhatCup", "AA:BB:CC:00:00:01");
		hat = new StandInHat("Hat-01", "AA:BB:CC:00:00:02");
		cup.putInRange(app);
		hat.putInRange(app);
	}

	/** BluetoothDetect as the app opens it: scanning, both devices heard, the list shown. */
	private Activity detect() {
		// setup runs create, start and resume, so the screen is already scanning when the devices
		// advertise. The following second of looper time lets their advertisements reach the list.
		Activity a = Robolectric.buildActivity(BluetoothDetect.class).setup().get();
		idle();
		cup.advertise(app);
		hat.advertise(app);
		BleSupport.idleFor(1000);
		return a;
	}

	/** The user taps the device's row and confirms. */
	private static void pick(Activity a, StandInDevice device) {
		ListView list = (ListView) a.findViewById(R.id.list_aicup);
		// A ListView in Robolectric has no child views until populateItems builds them, so without
		// this call the loop below would find no rows.
		shadowOf(list).populateItems();
		// Every row whose MAC text equals the device's address is clicked. If no row matches,
		// nothing is selected before confirming.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView mac = (TextView) list.getChildAt(i).findViewById(R.id.textView_mac);
			if (device.address.equals(mac.getText().toString())) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		// Confirmation comes after the loop, once the matching row has been selected.
		a.findViewById(R.id.button_sure).performClick();
		idle();
	}

	@Test
	public void bindByScanStoresTheCupAndTheHatAndGoesOnToTheUserCard() {
		Activity a = detect();
		// Both devices were heard, so the adapter holds two rows before either one is picked.
		assertEquals(2, ((ListView) a.findViewById(R.id.list_aicup)).getAdapter().getCount());
		pick(a, cup);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(UserCardActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isFirst", false));
		assertEquals(cup.address, res.getBtAddress());
		assertEquals("cup", res.getDeviceType());
		// Binding by scan records cup mode 1. The manual choice records 0, and -1 is the unbound
		// value seen after a reset.
		assertEquals(1, res.getCupMode());
		// Binding wrote a new token into the cup: it now differs from FACTORY_TOKEN and equals the
		// token the app stored.
		assertNotEquals(StandInDevice.FACTORY_TOKEN, cup.token);
		assertEquals(cup.token, res.getBtToken());

		// A second pass over the same app binds the hat instead, and the stored type, service
		// UUID, address and token are all replaced by the hat's.
		a = detect();
		pick(a, hat);
		assertEquals(UserCardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("hat", res.getDeviceType());
		assertEquals(StandInHat.SERVICE, res.getUUID());
		assertEquals(hat.address, res.getBtAddress());
		assertEquals(hat.token, res.getBtToken());
	}

	/** The user scans a QR code of this text from the binding screen and comes back to it. */
	private Activity scan(String text) throws Exception {
		// The text is encoded as a 200 × 200 QR matrix and painted pixel by pixel: set modules are
		// black (0) and the rest white (0xFFFFFF).
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
			}
		}
		File picture = File.createTempFile("frame", ".png");
		ImageIO.write(img, "png", picture);
		// The picture's path is published through the scan.picture property only for the span of
		// the scan. The finally block clears it, so a failing step does not leave it set for later
		// tests.
		System.setProperty("scan.picture", picture.getPath());
		try {
			ActivityController<BluetoothDetect> c = Robolectric.buildActivity(BluetoothDetect.class).setup();
			Activity a = c.get();
			idle();
			// The QR button starts the scanner. Its intent is kept so that the result can be
			// returned against the same request.
			a.findViewById(R.id.imageView_erweima).performClick();
			Intent scan = shadowOf(a).getNextStartedActivity();
			// The binding screen is paused and stopped while the scanner runs, then restarted and
			// resumed after receiveResult, as when the user goes to the camera and comes back.
			c.pause().stop();
			Activity scanner = Robolectric.buildActivity(MyCodeScanActivty.class, scan).create().get();
			// The scanner is only created, and whatever result code and intent it set by then are
			// handed back to the binding screen.
			shadowOf(a).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
			c.restart().resume();
			idle();
			return a;
		} finally {
			System.clearProperty("scan.picture");
		}
	}

	@Test
	public void qrCodeOfTheCupBindsItAndAWebLinkBindsNothing() throws Exception {
		// A web link is not a device address: no activity starts, no address is stored and the cup
		// stays unconnected.
		Activity a = scan("http://example.com/cup");
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("", res.getBtAddress());
		assertFalse(cup.isConnected());

		// The cup's bare address as the QR text binds it, just as picking its row does.
		a = scan(cup.address);
		assertEquals(UserCardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(cup.address, res.getBtAddress());
		assertEquals("cup", res.getDeviceType());
		assertEquals(cup.token, res.getBtToken());
	}

	@Test
	public void cupBoundElsewhereIsResetOnRequest() {
		// Any token other than FACTORY_TOKEN makes the cup look bound to another phone.
		cup.token = 0x13572468;
		Activity a = detect();
		pick(a, cup);
		// The first confirm dialog is cancelled and the row is picked again; the assertions then
		// concern the dialog shown after the second pick.
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.buttonConfirmCancel).performClick();
		pick(a, cup);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertEquals("是否对水杯进行复位？",
				((TextView) offer.getWindow().findViewById(R.id.textViewConfirmMessage)).getText().toString());
		// Accepting the offer starts ResetActivity, whose intent is then used to build that
		// screen.
		offer.getWindow().findViewById(R.id.buttonConfirmOK).performClick();
		Intent reset = shadowOf(a).getNextStartedActivity();
		assertEquals(ResetActivity.class.getName(), reset.getComponent().getClassName());

		Activity r = Robolectric.buildActivity(ResetActivity.class, reset).setup().get();
		idle();
		assertEquals("水杯复位中...", ((TextView) r.findViewById(R.id.tip_textview)).getText().toString());
		// Advancing by StandInDevice.PRESS_MS lets the reset finish. After it the screen reports
		// success, the cup's token is back to FACTORY_TOKEN, and the stored address and cup mode
		// are cleared to empty and -1.
		BleSupport.idleFor(StandInDevice.PRESS_MS);
		assertEquals("复位成功!", ((TextView) r.findViewById(R.id.tip_textview)).getText().toString());
		assertEquals(StandInDevice.FACTORY_TOKEN, cup.token);
		assertEquals("", res.getBtAddress());
		assertEquals(-1, res.getCupMode());
		// The success screen finishes itself within a further five seconds of looper time.
		BleSupport.idleFor(5000);
		assertTrue(r.isFinishing());
	}

	@Test
	public void cupModeChoiceOpensBindingOrStoresManual() {
		Activity c = Robolectric.buildActivity(ChoiceCupModelActivity.class).setup().get();
		// A fresh app starts with cup mode -1, meaning no choice has been made yet.
		assertEquals(-1, res.getCupMode());
		c.findViewById(R.id.imageView_aicup).performClick();
		assertEquals(BluetoothDetect.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		// The manual choice stores 0 and goes straight to UserCardActivity as a first visit,
		// skipping binding.
		c.findViewById(R.id.imageView_manual).performClick();
		assertEquals(0, res.getCupMode());
		Intent next = shadowOf(c).getNextStartedActivity();
		assertEquals(UserCardActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isFirst", false));
	}

	@Test
	public void aNewScanEmptiesTheListAndASwipeNeverTurnsThePage() {
		ActivityController<BluetoothDetect> c = Robolectric.buildActivity(BluetoothDetect.class).setup();
		idle();
		Activity a = c.get();
		// a drag over the QR button, which the pager gives no paging to
		View button = a.findViewById(R.id.imageView_erweima);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		// x and y are the centre of the QR button in window coordinates.
		float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves, 20 ms apart, each shift the finger another 40 px left. The release comes at
		// 120 ms, 200 px left of the start: a quick horizontal fling.
		for (int i = 1; i <= 5; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - 40 * i, y, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 200, y, 0));
		idle();
		// The pager's scroll offset stays 0, so the drag turned no page.
		assertEquals(0, a.findViewById(R.id.viewpager).getScrollX());

		cup.advertise(app);
		hat.advertise(app);
		BleSupport.idleFor(1000);
		ListView list = (ListView) a.findViewById(R.id.list_aicup);
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		// the screen goes off and on: the list empties for the new scan, then the cup is heard again
		c.pause().stop().restart().resume();
		idle();
		shadowOf(list).populateItems();
		// After the restart the list holds no rows until a device advertises again.
		assertEquals(0, list.getChildCount());
		cup.advertise(app);
		BleSupport.idleFor(1000);
		// Only the cup advertised again, so pick binds it from the refilled list.
		pick(a, cup);
		assertEquals(UserCardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resetScreenTurnedOffAndOnKeepsOneProgressLoop() {
		// The cup is used and linked first, so ResetActivity opens with a live link to the device.
		BleSupport.use(app, "cup", StandInCup.SERVICE, StandInCup.CHAR);
		BleSupport.link(app, cup);
		ActivityController<ResetActivity> c = Robolectric.buildActivity(ResetActivity.class).setup();
		idle();
		// The screen had already resumed in setup, so this pause and resume is a second start of
		// its progress timer.
		c.pause().resume();
		idle();
		ProgressBar bar = (ProgressBar) c.get().findViewById(R.id.reset_pregressbar1);
		int start = bar.getProgress();
		BleSupport.idleFor(1000);
		// One second of looper time raises the bar by exactly 10; a second loop still running from
		// the first resume would raise it by more.
		assertEquals(start + 10, bar.getProgress());
	}
}
