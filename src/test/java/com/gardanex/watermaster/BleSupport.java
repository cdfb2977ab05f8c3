package com.gardanex.watermaster;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.gardanex.watermaster.service.BleHelperService;
import com.gardanex.watermaster.standin.StandInDevice;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test support for the device link: the phone's Bluetooth switched on, the app's services bound,
 * a stand-in device in range, and the broadcasts the screens listen for.
 */
public class BleSupport {

	/** Bluetooth LE on, the app's singletons fresh, GzApp's two services bound. */
	public static GzApp phoneOn() throws Exception {
		ServerSupport.freshApp();
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
		idle();
		return (GzApp) ctx;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Every broadcast of these actions, in order. */
	public static List<Intent> listen(Context ctx, String... actions) {
		final List<Intent> heard = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String a : actions) {
			filter.addAction(a);
		}
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	/** The last broadcast of this action, or null. */
	public static Intent last(List<Intent> heard, String action) {
		Intent found = null;
		for (Intent i : heard) {
			if (action.equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}

	/** The reply payload of the last broadcast of this action. */
	public static byte[] data(List<Intent> heard, String action) {
		Intent i = last(heard, action);
		return i == null ? null : i.getByteArrayExtra(BleHelperService.DATA);
	}

	/** What BluetoothDetect stores when the user picks a device: its type and UUIDs. */
	public static void use(GzApp app, String type, String service, String characteristic) {
		java.util.HashMap<String, Object> map = new java.util.HashMap<String, Object>();
		map.put("device_type", type);
		map.put("uuid", service);
		map.put("dataTxUuid", characteristic);
		map.put("dataRxUuid", characteristic);
		com.gardanex.watermaster.helper.ResHelper.getInstance(app).setPreference(map);
		app.bleHelper.setUuid(service);
		app.bleHelper.setDataUuid(characteristic);
		app.bleHelper.setDataRdUuid(characteristic);
	}

	/** Connects to the device in range and turns its notifications on, as the screens do. */
	public static void link(GzApp app, StandInDevice device) {
		app.bleHelper.connectBt(app.manager.getDeviceByAddress(app, device.address));
		idle();
		app.bleHelper.discoveryServices();
		idle();
		app.bleHelper.enableNotification();
		idle();
	}
}
