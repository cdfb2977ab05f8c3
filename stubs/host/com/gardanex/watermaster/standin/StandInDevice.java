// A stand-in for the Bluetooth LE side of the water cup and the hat (the devices cannot be had here), plugged into Robolectric's Bluetooth shadows.
package com.gardanex.watermaster.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

/**
 * What the cup and the hat share: a name and an address, one service with one characteristic that
 * takes the app's command frames and answers with notifications, and the token that binds the
 * device to one phone (auth 0x33, new token 0x31, reset 0x32).
 */
public abstract class StandInDevice {
	public static final int FACTORY_TOKEN = 0x4B555149;
	/** how long the user takes to press the device's button for a reset */
	public static final long PRESS_MS = 3000;

	public final String name;
	public final String address;
	private final UUID serviceUuid;
	private final UUID charUuid;
	protected final Handler main = new Handler(Looper.getMainLooper());

	public int token = FACTORY_TOKEN;
	protected boolean authed = false;

	private BluetoothDevice device;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic ch;

	protected StandInDevice(String name, String address, String serviceUuid, String charUuid) {
		this.name = name;
		this.address = address;
		this.serviceUuid = UUID.fromString(serviceUuid);
		this.charUuid = UUID.fromString(charUuid);
	}

	/** The device is switched on near the phone: it has its name and accepts connections. */
	public void putInRange(Context ctx) {
		device = adapter(ctx).getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	/** One advertisement, heard by every LE scan running on the phone. */
	public void advertise(Context ctx) {
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter(ctx)).getLeScanCallbacks()) {
			cb.onLeScan(device, -50, new byte[0]);
		}
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	private static BluetoothAdapter adapter(Context ctx) {
		return ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** A phone connects: expose the service, take its writes, and finish the connection. */
	private void accept(BluetoothGatt g) {
		gatt = g;
		authed = false;
		ShadowBluetoothGatt sg = shadowOf(g);
		app = sg.getGattCallback();
		BluetoothGattService svc = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		ch = new BluetoothGattCharacteristic(charUuid,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		svc.addCharacteristic(ch);
		sg.addDiscoverableService(svc);
		sg.allowCharacteristicNotification(ch);
		final BluetoothGattCallback phone = app;
		sg.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int s, int n) {
				phone.onConnectionStateChange(g, s, n);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int s) {
				phone.onServicesDiscovered(g, s);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
				phone.onDescriptorWrite(g, d, s);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
				phone.onCharacteristicRead(g, c, s);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
				final byte[] cmd = c.getValue().clone();
				phone.onCharacteristicWrite(g, c, s);
				main.post(() -> command(cmd));
			}
		});
		main.post(() -> sg.notifyConnection(address));
	}

	/** A frame for the phone, sent as a notification. */
	protected void notifyPhone(final byte[] frame) {
		main.post(() -> {
			if (gatt == null || !shadowOf(gatt).isConnected()) {
				return;
			}
			ch.setValue(frame);
			app.onCharacteristicChanged(gatt, ch, frame);
		});
	}

	/** Auth, token and reset, the same on both devices; false for any other command. */
	protected boolean binding(int func, int value) {
		switch (func) {
		case 0x33:
			authed = value == token;
			reply(0xB3, authed ? 1 : 0);
			return true;
		case 0x31:
			if (authed) {
				token = value;
			}
			reply(0xB1, authed ? 1 : 0);
			return true;
		case 0x32:
			if (value == token) {
				// unbind by the owner
				factoryReset();
				reply(0xB2, 1);
			} else if (value == 1) {
				// reset by hand: waiting for the button, then done
				reply(0xB2, 1);
				main.postDelayed(() -> {
					factoryReset();
					reply(0xB2, 4);
				}, PRESS_MS);
			} else {
				reply(0xB2, 0);
			}
			return true;
		default:
			return false;
		}
	}

	protected void factoryReset() {
		token = FACTORY_TOKEN;
		authed = false;
	}

	protected static int toInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	protected static byte[] intBytes(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	protected static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** One command frame as the phone wrote it. */
	protected abstract void command(byte[] cmd);

	/** An answer carrying one 4-byte value, in the device's own frame. */
	protected abstract void reply(int func, int value);
}
