package com.gardanex.watermaster.service;

import static com.gardanex.watermaster.BleSupport.data;
import static com.gardanex.watermaster.BleSupport.idle;
import static com.gardanex.watermaster.BleSupport.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.gardanex.watermaster.BleSupport;
import com.gardanex.watermaster.GzApp;
import com.gardanex.watermaster.standin.StandInCup;
import com.gardanex.watermaster.standin.StandInDevice;
import com.gardanex.watermaster.standin.StandInHat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

/**
 * The device link as the screens drive it: GzApp's manager and BleHelperService against the
 * stand-in cup and hat.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
	private GzApp app;
	private StandInCup cup;
	private StandInHat hat;
	/**
	 * Every broadcast for the actions registered in setUp, in arrival order; the tests read from
	 * it through the BleSupport helpers.
	 */
	private List<Intent> heard;

	@Before
	public void setUp() throws Exception {
		app = BleSupport.phoneOn();
		cup = new StandInCup("WhatCup", "AA:BB:CC:00:00:01");
		hat = new StandInHat("Hat-01", "AA:BB:CC:00:00:02");
		cup.putInRange(app);
		hat.putInRange(app);
		heard = BleSupport.listen(app, BleHelperService.SCANNED, BleHelperService.STOPSCAN, BleHelperService.BT_CONNECT_SUC,
				BleHelperService.BT_CONNECT_FAIL, BleHelperService.UUIDVALID, BleHelperService.ENABLENOTIFYACTION,
				"AuthReturnTag", "settingTokenReturnTag", "timeReturnTag", "drinkPlanReturnTag",
				"cuphat_clearmonitortimeRetrunTag", "cuphat_monitortimeReturnTag", "datafinishedReturnTag",
				"drinkrecordReturnTag", "cupAllReturnTag", "cupwatertempReturnTag", "cupwaterqualityReturnTag",
				"cuphat_getdrinkRecordReturnTag", "cuphat_gettdsRecordReturnTag");
	}

	@Test
	public void scanFindsTheCupAndTheLinkComesUp() {
		// Each advertisement found by the scan comes out as a SCANNED broadcast with the device
		// name and address, and that address is then used to look up the device to connect.
		assertTrue(app.bleHelper.startStan());
		idle();
		cup.advertise(app);
		idle();
		Intent found = last(heard, BleHelperService.SCANNED);
		assertEquals("WhatCup", found.getStringExtra(BleHelperService.SCANNED_DEVICE_NAME));
		assertEquals(cup.address, found.getStringExtra(BleHelperService.SCANNED_DEVICE_ADDR));

		BleSupport.use(app, "cup", StandInCup.SERVICE, StandInCup.CHAR);
		app.bleHelper.connectBt(app.manager.getDeviceByAddress(app, found.getStringExtra(BleHelperService.SCANNED_DEVICE_ADDR)));
		idle();
		assertNotNull(last(heard, BleHelperService.BT_CONNECT_SUC));
		assertTrue(app.isBtConnected);
		assertTrue(app.manager.isConnected(cup.address));
		// Services have not been discovered yet, so the characteristic is not yet valid; the
		// UUIDVALID broadcast after discoveryServices carries the result.
		assertFalse(app.bleHelper.isUuidValid());
		app.bleHelper.discoveryServices();
		idle();
		assertTrue(last(heard, BleHelperService.UUIDVALID).getBooleanExtra(BleHelperService.ISUUIDVALID, false));
		assertTrue(app.bleHelper.enableNotification());
		idle();
		assertNotNull(last(heard, BleHelperService.ENABLENOTIFYACTION));
	}

	@Test
	public void factoryTokenAuthenticatesThenANewTokenIsSetAndTheOldOneRefused() {
		BleSupport.use(app, "cup", StandInCup.SERVICE, StandInCup.CHAR);
		BleSupport.link(app, cup);
		app.bleHelper.sendAuth(StandInDevice.FACTORY_TOKEN);
		idle();
		// Byte 3 of the reply data is the status, 1 when the cup accepts the token.
		assertEquals(1, data(heard, "AuthReturnTag")[3]);
		app.bleHelper.sendToken(0x12345678);
		idle();
		assertEquals(1, data(heard, "settingTokenReturnTag")[3]);
		// The cup now holds the new token, so the factory token is refused: status byte 0 and
		// STATUS extra 0.
		assertEquals(0x12345678, cup.token);

		app.bleHelper.sendAuth(StandInDevice.FACTORY_TOKEN);
		idle();
		assertEquals(0, data(heard, "AuthReturnTag")[3]);
		assertEquals(0, last(heard, "AuthReturnTag").getIntExtra(BleHelperService.STATUS, -1));
	}

	@Test
	public void cupGetsTimeAndPlanHatGetsDrinkAndMonitorTimes() {
		BleSupport.use(app, "cup", StandInCup.SERVICE, StandInCup.CHAR);
		BleSupport.link(app, cup);
		app.bleHelper.sendAuth(StandInDevice.FACTORY_TOKEN);
		idle();
		app.bleHelper.sendTime();
		// one packet of two slots (8:30 and 10:00, every 60 minutes), the last one
		app.bleHelper.sendDrinkPlan(new byte[] { 8, 30, 0, 60, 10, 0, 0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 2, (byte) 0xFF });
		// The plan bytes hold two four-byte slots (hour, minute, interval high byte, interval low
		// byte), then a count of 2 and a sequence byte of 0xFF for the last packet.
		idle();
		assertEquals(1, data(heard, "timeReturnTag")[3]);
		// The cup's clock hour comes from the phone's current time.
		assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), cup.time[0]);
		// The cup echoes the sequence byte, so the reply reads 0xFF once it is masked to unsigned.
		assertEquals(0xFF, data(heard, "drinkPlanReturnTag")[3] & 0xFF);
		assertEquals(2, cup.plan.size());
		// The second slot's interval bytes 0 and 60 combine as (0 << 8) | 60, which gives 60
		// minutes.
		assertArrayEquals(new int[] { 10, 0, 60 }, cup.plan.get(1));

		BleSupport.use(app, "hat", StandInHat.SERVICE, StandInHat.CHAR);
		BleSupport.link(app, hat);
		app.bleHelper.sendAuth(StandInDevice.FACTORY_TOKEN);
		idle();
		assertEquals(1, data(heard, "AuthReturnTag")[3]);
		app.bleHelper.sendTime();
		app.bleHelper.clearMonitorTime();
		// Monitor times go out as hour and minute strings between a clear and a transfer-finish
		// command, and the hat keeps each one joined, as 0830 and 1400.
		app.bleHelper.sendDrinkTimes(2);
		app.bleHelper.sendDrinkMonitorTime("08", "30");
		app.bleHelper.sendDrinkMonitorTime("14", "00");
		app.bleHelper.dataTransferFinish();
		idle();
		assertTrue(hat.clock > 0);
		assertEquals(2, hat.drinkTimes);
		assertEquals(java.util.Arrays.asList("0830", "1400"), hat.monitorTimes);
		// The last monitor-time reply reports 2, matching the two times sent.
		assertEquals(2, data(heard, "cuphat_monitortimeReturnTag")[3]);
		assertNotNull(last(heard, "datafinishedReturnTag"));
	}

	@Test
	public void recordsAndReadingsArriveAsTheFragmentsExpect() {
		for (int i = 0; i < 5; i++) {
			// Five drinks today, from 8:15 to 12:15 at 200 ml each, fill one page of four records
			// and a second page of one.
			cup.drinks.add(new int[] { 0, 8 + i, 15, 200 });
		}
		BleSupport.use(app, "cup", StandInCup.SERVICE, StandInCup.CHAR);
		BleSupport.link(app, cup);
		app.bleHelper.sendAuth(StandInDevice.FACTORY_TOKEN);
		app.bleHelper.getAll();
		app.bleHelper.getCupWaterTemp();
		app.bleHelper.getCupDrinkRecord(1);
		idle();
		// The cup builds a 20-byte frame, but the data read here holds 18 bytes.
		assertEquals(18, data(heard, "cupAllReturnTag").length);
		assertEquals(42, data(heard, "cupwatertempReturnTag")[3]);
		byte[] page = data(heard, "drinkrecordReturnTag");
		// In the page data the records come first. The cup sends ml divided by 4, so 200 ml
		// arrives as 50. Byte 16 is the count and byte 17 the end flag, which stays 0 while more
		// records remain.
		assertArrayEquals(new byte[] { 0, 8, 15, 50 }, java.util.Arrays.copyOf(page, 4));
		assertEquals(4, page[16]);
		assertEquals(0, page[17]);
		app.bleHelper.getCupDrinkRecord(1);
		idle();
		page = data(heard, "drinkrecordReturnTag");
		// The second request gets only the fifth record: count 1 and end flag 0xFF.
		assertEquals(1, page[16]);
		assertEquals(0xFF, page[17] & 0xFF);

		hat.drinks.add(1000);
		hat.drinks.add(2000);
		hat.tdsRecords.add(new int[] { 1500, 90 });
		BleSupport.use(app, "hat", StandInHat.SERVICE, StandInHat.CHAR);
		BleSupport.link(app, hat);
		app.bleHelper.sendAuth(StandInDevice.FACTORY_TOKEN);
		// Asking the hat for drinks after 1200 gives one reply per later record, so 2000 arrives
		// as 0x07D0, and then an all-0xFF reply closes the list.
		app.bleHelper.HAT_getdrinkRecord(1200);
		app.bleHelper.HAT_getTDSTimeRecord(0);
		app.bleHelper.getCupWaterQuality();
		idle();
		List<byte[]> drinks = new java.util.ArrayList<byte[]>();
		List<byte[]> tds = new java.util.ArrayList<byte[]>();
		for (Intent i : heard) {
			if (i.getAction().equals("cuphat_getdrinkRecordReturnTag")) drinks.add(i.getByteArrayExtra(BleHelperService.DATA));
			if (i.getAction().equals("cuphat_gettdsRecordReturnTag")) tds.add(i.getByteArrayExtra(BleHelperService.DATA));
		}
		assertEquals(2, drinks.size());
		assertArrayEquals(new byte[] { 0, 0, 0x07, (byte) 0xD0 }, drinks.get(0));
		assertArrayEquals(new byte[] { -1, -1, -1, -1 }, drinks.get(1));
		// The TDS record carries 1500 as 0x05DC in four bytes, then 90.
		assertArrayEquals(new byte[] { 0, 0, 0x05, (byte) 0xDC, 0, 0, 0, 90 }, tds.get(0));
		assertEquals(80, data(heard, "cupwaterqualityReturnTag")[3]);
	}

	@Test
	public void failedConnectAndScanTimeoutAreReported() {
		// no answer from the cup: the link drops while still connecting
		app.bleHelper.connectBt(app.manager.getDeviceByAddress(app, "AA:BB:CC:00:00:03"));
		shadowOf(app.manager.getDeviceByAddress(app, "AA:BB:CC:00:00:03")).simulateGattConnectionChange(133,
				BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertEquals(133, last(heard, BleHelperService.BT_CONNECT_FAIL).getIntExtra(BleHelperService.BT_STATUS_CODE, 0));

		app.bleHelper.startStan();
		// After 119 s the latest stop-scan result is still normal, and one more second brings the
		// timeout, so the scan limit falls between 119 and 120 s.
		BleSupport.idleFor(119 * 1000);
		assertEquals("normal", last(heard, BleHelperService.STOPSCAN).getStringExtra(BleHelperService.STOPSCAN_RESULT_DESC));
		BleSupport.idleFor(1000);
		assertEquals("timeout", last(heard, BleHelperService.STOPSCAN).getStringExtra(BleHelperService.STOPSCAN_RESULT_DESC));
	}

	@Test
	public void oneDrinkPlanSlotIsFramedLikeThePlanPackets() {
		BleSupport.use(app, "cup", StandInCup.SERVICE, StandInCup.CHAR);
		// A single slot is framed as FF 09, hour, minute, then the interval in two bytes with the
		// high byte first, so 200 gives 0 and 200.
		assertArrayEquals(new byte[] { (byte) 0xFF, 0x09, 8, 30, 0, (byte) 200 }, app.bleHelper.sendDrinkPlan(8, 30, 200));
	}

	@Test
	public void bluetoothSwitchedOffAndOnIsReportedAndAStoppedLinkHearsNoMore() {
		List<Intent> state = BleSupport.listen(app, BleHelperService.BT_STATECHANGED);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(false);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		idle();
		shadowOf(adapter).setEnabled(true);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		idle();
		// Switching Bluetooth off and then on yields two BT_STATECHANGED broadcasts, false then
		// true.
		assertEquals(2, state.size());
		assertFalse(state.get(0).getBooleanExtra(BleHelperService.BT_STATE, true));
		assertTrue(state.get(1).getBooleanExtra(BleHelperService.BT_STATE, false));
		// the link comes up once as before
		BleSupport.use(app, "cup", StandInCup.SERVICE, StandInCup.CHAR);
		BleSupport.link(app, cup);
		// Exactly one connect-success broadcast must arrive after the off-and-on cycle.
		int up = 0;
		for (Intent i : heard) {
			up += i.getAction().equals(BleHelperService.BT_CONNECT_SUC) ? 1 : 0;
		}
		assertEquals(1, up);

		// Once the service is stopped, a raw GATT-connected broadcast must not turn into
		// BT_CONNECT_SUC. Clearing heard first keeps the earlier success out of this check.
		app.manager.stopBluetoothLeService(app);
		heard.clear();
		app.sendBroadcast(new Intent("com.gz.ble.common.ACTION_GATT_CONNECTED"));
		idle();
		assertNull(last(heard, BleHelperService.BT_CONNECT_SUC));
	}
}
