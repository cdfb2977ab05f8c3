/*
 * Drives a cold start of the app under Robolectric. It starts the shared server, reports Bluetooth
 * LE as present and enabled, puts one cup in range, then builds the activity from the launcher
 * intent. If that activity started another one, the started intent is built and set up as well.
 * The screen reached is printed along with every visible, non-empty text view under its window.
 */
package com.gardanex.watermaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardanex.watermaster.standin.StandInCup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: the phone's part, then the launcher intent; prints where the user lands.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	static {
		// bindService hands out the real binders (GzApp binds BleHelperService)
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@Test
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// ServerSupport.server starts the server only on its first call, so later tests in the
		// same run reuse it.
		ServerSupport.server();
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
		new StandInCup("WhatCup", "AA:BB:CC:00:00:01").putInRange(ctx);

		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Activity init = Robolectric.buildActivity(InitActivity.class, launch).setup().get();
		Intent next = shadowOf(init).getNextStartedActivity();
		// Only the first started activity is followed; if InitActivity started none, the launcher
		// activity itself is the one reported.
		Activity landed = next == null ? init
				: Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("landed on: " + landed.getClass().getSimpleName());
		print(landed.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first and prints a view before its children. TextView subclasses
	 * such as buttons and edit fields also match.
	 */
	private static void print(View v) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
