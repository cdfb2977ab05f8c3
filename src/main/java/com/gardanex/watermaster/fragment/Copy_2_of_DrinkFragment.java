/*
 * Shows the live state of a Bluetooth drinking cup or hat and today's water intake against the
 * user's plan, and stores every reading it receives. Requests go out through app.bleHelper;
 * replies come back as broadcasts whose extras carry a GATT status and a byte array, which the
 * receiver decodes, writes to ResHelper preferences and DrinkFacade rows, and draws. onResume must
 * run before any reply that writes records, since it sets mFacade, planid, the plan targets and
 * mList. While a reading is pending, a ProgressRunable thread pulses a ring through mUIHandler
 * until a reply, a failure or onDestroy sets its stop flag. For the cup, each drink-record reply
 * requests the next one; for the hat, the end of the drink records starts the TDS-record sync.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardanex.watermaster.GzApp;
import com.gardanex.watermaster.R;
import com.gardanex.watermaster.dialog.WheelPickerDialog;
import com.gardanex.watermaster.facade.DrinkFacade;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Copy_2_of_DrinkFragment extends Fragment {
	/**
	 * Daily target from the plan's total, read in onResume; updateDrinkInfo treats 125% of it as
	 * the full bar.
	 */
	private int matchDrink = 0;
	/**
	 * Sum of drinkwater over mList, recomputed from scratch by each updateDrinkInfo call.
	 */
	private int nowDrink = 0;
	/**
	 * Per-drink amount from the plan; manual mode shows it as the default value of the current
	 * drink.
	 */
	private int everyDrink = 0;
	private View mFragmentView;
	/**
	 * Today's records that count toward the progress bar; onResume replaces it with a database
	 * query, and the sync handlers and the manual record button append to it.
	 */
	private ArrayList<DrinkVO> mList = new ArrayList<DrinkVO>();
	/**
	 * Shared by stored drink times, which is why onResume can match today's rows on the first ten
	 * characters.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	private DrinkFacade mFacade;
	private WheelPickerDialog mDialog;
	/**
	 * Wheel columns for the manual-mode picker, built on the first tap and reused afterwards.
	 */
	private ArrayList<String[]> mDataEvery = new ArrayList<String[]>();
	private String unit = "ml";
	private String planid;
	/**
	 * 0 means drinks are recorded by hand; other values mean readings come from the device. Read
	 * in onCreateView and again in onResume.
	 */
	private int cupMode = 1;
	
	private GzApp app = null;
	private TextView mPowerTextView;
	/**
	 * Full width of the power bar in pixels, known only after the first layout pass; until then
	 * updatePower draws a zero-width bar.
	 */
	private int powerWidth = 0;
	/**
	 * Full scale in ml for both the drawn water level and the remaining-water percentage.
	 */
	private int cupTotal = 400; // cup总容量
	/**
	 * Intrinsic height of the manual-level image, taken in onViewCreated; the level image never
	 * grows beyond it and the wave image shows whatever is above it.
	 */
	private int waterWaveHeight = 0;
	private TextView mTempTextView;
	private TextView mWaterRestTextView;
	private TextView mTDSTextView;
	private TextView mDrinkNowView;
	private TextView mLastDrinkTextView;
	private TextView mWaterRestPerTextView;
	/**
	 * Seconds since the epoch of the newest hat drink record saved to the database; sent as the
	 * start point of the next hat sync.
	 */
	private int lastRdDrinkTimestamp = 0;
	/**
	 * Same as the drink timestamp, for hat TDS records; both are loaded in onResume for the hat
	 * and saved in onPause.
	 */
	private int lastRdTDSTimestamp = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered only in onDestroy, so replies are also handled while
		// the fragment is paused or its view is not yet built.
		registerBTReceiver();
	}

	/**
	 * Listens for every reply action this fragment decodes; the action strings must match those
	 * the sending service broadcasts.
	 */
	private void registerBTReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cupdrinktotalReturnTag");
		filter.addAction("cupdrinktotalindayReturnTag");
		filter.addAction("cupwatertempReturnTag");
		filter.addAction("cupwaterrestReturnTag");
		filter.addAction("cupwaterqualityReturnTag");
		filter.addAction("datafinishedReturnTag");
		filter.addAction("drinkrecordReturnTag");
		filter.addAction("cuppowerReturnTag");
		filter.addAction("drinkrecordReturnTag");
		filter.addAction("cuphat_getdrinkRecordReturnTag");
		filter.addAction("cuphat_gettdsRecordReturnTag");
		filter.addAction("cuphat_gettdsvalueReturnTag");

		filter.addAction("cupAllReturnTag");

		getActivity().registerReceiver(BleBroadcastReceiver, filter);
	}

	/**
	 * Exceptions are swallowed so a second call, or one after a failed registration, does not
	 * crash.
	 */
	private void unregisterBTReceiver() {
		try {
			getActivity().unregisterReceiver(BleBroadcastReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads four bytes as a big-endian signed int; for example 00 00 01 2C gives 300, and four
	 * 0xFF bytes give -1, which the handlers treat as an end marker. The array must hold at least
	 * offset + 4 bytes.
	 */
	private int bytesToInt(byte[] src, int offset) {
		int mask = 0x000000FF;
		return ((src[offset] & mask) << 24) | ((src[offset + 1] & mask) << 16) | ((src[offset + 2] & mask) << 8) | (src[offset + 3] & mask);
	}

	/**
	 * Reads two bytes as a big-endian unsigned value from 0 to 65535; for example 01 90 gives 400.
	 */
	private int bytesToShort(byte[] src, int offset) {
		int mask = 0x000000FF;
		return (((src[offset + 0] & mask) << 8) | (src[offset + 1] & mask)) & 0x0000FFFF;
	}

	/**
	 * Chooses the ring colour by temperature: below 40 the default set, 40 to 49 the yellow set,
	 * 50 and above the red set.
	 */
	private void changeTempRingLayout(int temp) {
		ImageView img = (ImageView) mFragmentView.findViewById(R.id.ImageView_temp_ring);
		ImageView ring = (ImageView) mFragmentView.findViewById(R.id.imageView_temp_circle);

		if (temp < 40) {
			img.setImageResource(R.drawable.circle_water_rate_720);
			ring.setImageResource(R.drawable.ring_alpha_720);
		} else if (temp < 50) {
			img.setImageResource(R.drawable.circle_water_yellow_rate_720);
			ring.setImageResource(R.drawable.ring_yellow_alpha_720);
		} else {
			img.setImageResource(R.drawable.circle_water_red_rate_720);
			ring.setImageResource(R.drawable.ring_red_alpha_720);
		}
		mTempTextView.setText("" + temp);
	}

	/**
	 * Converts ml to pixels through the cup's layout height. With a cup height of 400 px, rate is
	 * 1 px per ml; if waterWaveHeight is 300 and restWater is 350, the level image is capped at
	 * 300 px and the wave image gets (350 - 300) * 1 = 50 px, while 200 ml gives a 200 px level
	 * and no wave.
	 */
	private void changeWaterRestWave(int restWater) {
		FrameLayout cup = (FrameLayout) mFragmentView.findViewById(R.id.layout_cup);
		ViewGroup.LayoutParams cup_params = cup.getLayoutParams();
		int cup_height = cup_params.height;
		// rate is pixels per ml and rate2 is ml per pixel; both depend on a fixed pixel height in
		// the cup's layout params.
		float rate = (float) (cup_height + 0.0) / cupTotal;
		float rate2 = (float) (cupTotal + 0.0) / cup_height;

		int manul_height = (int) (restWater * rate);
		if (manul_height > waterWaveHeight) {
			// set manual
			ImageView img = (ImageView) mFragmentView.findViewById(R.id.imageView_manual);
			cup_params = img.getLayoutParams();
			cup_params.height = waterWaveHeight;
			img.setLayoutParams(cup_params);
			// set wave
			int restTmp = (int) (waterWaveHeight * rate2);
			ImageView img2 = (ImageView) mFragmentView.findViewById(R.id.imageView_water_wave);
			cup_params = img2.getLayoutParams();
			cup_params.height = (int) ((restWater - restTmp) * rate);
			img2.setLayoutParams(cup_params);
		} else {
			ImageView img = (ImageView) mFragmentView.findViewById(R.id.imageView_manual);
			cup_params = img.getLayoutParams();
			cup_params.height = manul_height;
			img.setLayoutParams(cup_params);

			ImageView img2 = (ImageView) mFragmentView.findViewById(R.id.imageView_water_wave);
			cup_params = img2.getLayoutParams();
			cup_params.height = 0;
			img2.setLayoutParams(cup_params);
		}

		mWaterRestTextView.setText("" + restWater + "ml");
		// The fraction is rounded to a whole percent, so 350 of 400 ml shows 88.
		mWaterRestPerTextView.setText(String.format("%1.0f", (100 * (restWater / (0.0 + cupTotal)))));
	}

	/**
	 * Every branch reads a GATT status first; only a success status makes the byte array valid,
	 * and on failure a message is shown and, for pending readings, the matching pulse is stopped.
	 */
	private BroadcastReceiver BleBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 当天累计摄水量应答
			if (action.equals("cupdrinktotalindayReturnTag")) {
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != BluetoothGatt.GATT_SUCCESS) {
					CommonUtil.displayToast(getActivity().getApplicationContext(), "获取当天累计摄水量应答失败");
				} else {
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					// Only logged; this reply changes neither the views nor stored values.
					int timestamp = bytesToInt(data, 0);
					System.out.println(timestamp);
				}
			} else if (action.equals("cupAllReturnTag")) {
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != BluetoothGatt.GATT_SUCCESS) {
					CommonUtil.displayToast(getActivity().getApplicationContext(), "同步数据失败");
					// A failed reply ends the pulses as well; nothing else would stop them.
					if (waterTempRunable != null)
						waterTempRunable.stop = true;
					if (waterTdsRunable != null)
						waterTdsRunable.stop = true;
					if (waterRestRunable != null)
						waterRestRunable.stop = true;
				} else {
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					// The combined reply must be exactly 18 bytes: temperature, power, TDS and
					// remaining water as two-byte values at offsets 0, 2, 4 and 6, then a
					// four-byte last-drink entry at offset 8; bytes 12 to 17 are not read.
					if (data.length != 18) {
						CommonUtil.displayToast(getActivity().getApplicationContext(), "同步饮水数据，返回格式错误");
					} else {
						// 设置温度
						int temp = bytesToShort(data, 0);
						{
							HashMap<String, Object> hashMap = new HashMap<String, Object>();
							hashMap.put("water_temp_tag", "" + temp);
							ResHelper.getInstance(getActivity()).setPreference(hashMap);
						}
						changeTempRingLayout(temp);
						if (waterTempRunable != null)
							waterTempRunable.stop = true;

						// 设置电量
						int powerTmp = bytesToShort(data, 2);
						// Power readings above 100 are clamped so the bar never exceeds its
						// measured width.
						if (powerTmp > 100)
							powerTmp = 100;
						{
							HashMap<String, Object> hashMap = new HashMap<String, Object>();
							hashMap.put("power_tag", "" + powerTmp);
							ResHelper.getInstance(getActivity()).setPreference(hashMap);
						}
						mPowerTextView.setText(powerTmp + "%");
						// updatePower reads the power back from the preference just written, so
						// the write must come first.
						updatePower();

						// 设置tds
						int tds = bytesToShort(data, 4);
						{
							HashMap<String, Object> hashMap = new HashMap<String, Object>();
							hashMap.put("tds_tag", "" + tds);
							ResHelper.getInstance(getActivity()).setPreference(hashMap);
						}
						mTDSTextView.setText("" + tds);
						if (waterTdsRunable != null)
							waterTdsRunable.stop = true;

						// 设置剩余水量
						int rest_water = bytesToShort(data, 6);
						{
							HashMap<String, Object> hashMap = new HashMap<String, Object>();
							hashMap.put("rest_water_tag", "" + rest_water);
							ResHelper.getInstance(getActivity()).setPreference(hashMap);
						}
						changeWaterRestWave(rest_water);
						if (waterRestRunable != null)
							waterRestRunable.stop = true;

						// 设置摄水量
						int timestamp = bytesToInt(data, 8);
						// Four 0xFF bytes mean the device has no last-drink entry, and the stored
						// total and time stay as they were.
						if (timestamp != -1) {
							// The entry bytes are days before today, hour, minute and amount in 4
							// ml units; for example 1, 8, 30, 50 means yesterday at 08:30 with 200
							// ml. Seconds are kept from the current clock.
							int daysAgo = data[8] & 0xff;
							int hourOfDay = data[9] & 0xff;
							int minuteOfHour = data[10] & 0xff;
							int waterYield = (data[11] & 0xff) * 4;

							Calendar c = Calendar.getInstance();
							c.add(Calendar.DATE, -daysAgo);
							c.set(Calendar.HOUR_OF_DAY, hourOfDay);
							c.set(Calendar.MINUTE, minuteOfHour);

							HashMap<String, Object> hashMap = new HashMap<String, Object>();
							hashMap.put("drink_total_tag", "" + waterYield);
							hashMap.put("drink_total_time_tag", format.format(c.getTime()));
							ResHelper.getInstance(getActivity()).setPreference(hashMap);

							mDrinkNowView.setText(waterYield + "ml");
							mLastDrinkTextView.setText(CommonUtil.getTimeWithoutSec(format.format(c.getTime())));
						}
					}
				}
			} else if (action.equals("cupdrinktotalReturnTag")) {
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != BluetoothGatt.GATT_SUCCESS) {
					CommonUtil.displayToast(getActivity().getApplicationContext(), "获取当前摄水量应答失败");
				} else {
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					int timestamp = bytesToInt(data, 0);
					// Same four-byte entry layout and end marker as bytes 8 to 11 of the combined
					// reply.
					if (timestamp != -1) {
						int daysAgo = data[0] & 0xff;
						int hourOfDay = data[1] & 0xff;
						int minuteOfHour = data[2] & 0xff;
						int waterYield = (data[3] & 0xff) * 4;

						Calendar c = Calendar.getInstance();
						c.add(Calendar.DATE, -daysAgo);
						c.set(Calendar.HOUR_OF_DAY, hourOfDay);
						c.set(Calendar.MINUTE, minuteOfHour);

						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						hashMap.put("drink_total_tag", "" + waterYield);
						hashMap.put("drink_total_time_tag", format.format(c.getTime()));
						ResHelper.getInstance(getActivity()).setPreference(hashMap);

						mDrinkNowView.setText(waterYield + "ml");
						mLastDrinkTextView.setText(CommonUtil.getTimeWithoutSec(format.format(c.getTime())));
					}
				}
			} else if (action.equals("cupwatertempReturnTag")) {
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != BluetoothGatt.GATT_SUCCESS) {
					CommonUtil.displayToast(getActivity().getApplicationContext(), "获取当前水温失败");
					if (waterTempRunable != null)
						waterTempRunable.stop = true;
				} else {
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					// Single readings here are four-byte big-endian ints, unlike the two-byte
					// fields in the combined reply.
					int temp = bytesToInt(data, 0);
					{
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						hashMap.put("water_temp_tag", "" + temp);
						ResHelper.getInstance(getActivity()).setPreference(hashMap);
					}
					changeTempRingLayout(temp);
					if (waterTempRunable != null)
						waterTempRunable.stop = true;
				}
			} else if (action.equals("cupwaterrestReturnTag")) {
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != BluetoothGatt.GATT_SUCCESS) {
					CommonUtil.displayToast(getActivity().getApplicationContext(), "获取当前剩余水量失败");
					if (waterRestRunable != null)
						waterRestRunable.stop = true;
				} else {
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					int rest_water = bytesToInt(data, 0);
					{
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						hashMap.put("rest_water_tag", "" + rest_water);
						ResHelper.getInstance(getActivity()).setPreference(hashMap);
					}
					changeWaterRestWave(rest_water);
					if (waterRestRunable != null)
						waterRestRunable.stop = true;
				}
			} else if (action.equals("cupwaterqualityReturnTag")) {
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != BluetoothGatt.GATT_SUCCESS) {
					CommonUtil.displayToast(getActivity().getApplicationContext(), "获取当前水质失败");
					if (waterTdsRunable != null)
						waterTdsRunable.stop = true;
				} else {
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					int tds = bytesToInt(data, 0);
					{
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						hashMap.put("tds_tag", "" + tds);
						ResHelper.getInstance(getActivity()).setPreference(hashMap);
					}
					mTDSTextView.setText("" + tds);
					if (waterTdsRunable != null)
						waterTdsRunable.stop = true;
				}
			} else if (action.equals("cuppowerReturnTag")) {
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != BluetoothGatt.GATT_SUCCESS) {
					CommonUtil.displayToast(getActivity().getApplicationContext(), "获取水杯电量失败");
				} else {
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					int power = bytesToInt(data, 0);
					if (power > 100)
						power = 100;
					{
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						hashMap.put("power_tag", "" + power);
						ResHelper.getInstance(getActivity()).setPreference(hashMap);
					}
					mPowerTextView.setText(power + "%");
					updatePower();
				}
			} else if (action.equals("drinkrecordReturnTag")) {
				// Cup drink-record sync: each reply carries one entry in the same days, hour,
				// minute and 4 ml layout, and a successful non-final reply requests the next one,
				// so records arrive one by one until the end marker.
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != BluetoothGatt.GATT_SUCCESS) {
					// A failed reply ends the chain, because no further request is sent.
					if (tipDialog != null)
						tipDialog.dismiss();
				} else {
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");

					int daysAgo = data[0] & 0xff;
					int hourOfDay = data[1] & 0xff;
					int minuteOfHour = data[2] & 0xff;
					int waterYield = data[3] & 0xff;
					waterYield *= 4;

					if (bytesToInt(data, 0) == -1) {
						if (tipDialog != null)
							tipDialog.dismiss();
						Log.e("DrinkFragment", "读取饮水计划停止");
					} else {
						// Entries with zero volume are skipped, but the next record is still
						// requested below.
						if (waterYield > 0) {
							Calendar c = Calendar.getInstance();
							c.add(Calendar.DATE, -daysAgo);
							c.set(Calendar.HOUR_OF_DAY, hourOfDay);
							c.set(Calendar.MINUTE, minuteOfHour);
							Log.e("DrinkFragment", "drink time: " + format.format(c.getTime()));
							long nowmillis = System.currentTimeMillis();

							DrinkVO drinkTime = new DrinkVO();
							// Joins the current millisecond time with the entry's int value as
							// decimal text to form the row id.
							drinkTime.setDrinkid(String.valueOf(nowmillis) + bytesToInt(data, 0));
							drinkTime.setDrinkwater(waterYield);
							drinkTime.setState(0);
							drinkTime.setDrinktime(format.format(c.getTime()));
							drinkTime.setTemp(0);
							drinkTime.setTds(0);
							drinkTime.setCup(1);
							drinkTime.setPlanid(planid);

							// Only entries from today enter mList, because mList feeds today's
							// progress; older ones are stored but not counted.
							if(daysAgo == 0)
								mList.add(drinkTime);

							mFacade.insert(drinkTime);
							updateDrinkInfo();

							// The dialog closes on the first stored entry even though later
							// entries keep arriving.
							if (tipDialog != null)
								tipDialog.dismiss();
						}

						app.bleHelper.getCupDrinkRecord(1);
					}
				}
			} else if (action.equals("cuphat_getdrinkRecordReturnTag")) {
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != BluetoothGatt.GATT_SUCCESS) {
					if (tipDialog != null)
						tipDialog.dismiss();
					CommonUtil.displayToast(getActivity().getApplicationContext(), "同步饮水记录失败");

					// A failed drink sync still moves on to the TDS-record sync, starting from the
					// last stored TDS time.
					Log.e("DrinkFragment", "上次同步TDS记录时间：" + lastRdTDSTimestamp + " " + format.format(new Date(lastRdTDSTimestamp * 1000l)));
					app.bleHelper.HAT_getTDSTimeRecord(lastRdTDSTimestamp);
				} else {
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					int timestamp = bytesToInt(data, 0);

					if (timestamp != -1) {
						long nowmillis = System.currentTimeMillis();

						DrinkVO drinkTime = new DrinkVO();
						drinkTime.setDrinkid(String.valueOf(nowmillis) + timestamp);
						drinkTime.setDrinkwater(0);
						drinkTime.setState(0);
						// The int is multiplied by a long literal, so the millisecond value is
						// computed in 64 bits without overflow.
						drinkTime.setDrinktime(format.format(new Date(timestamp * 1000l)));
						drinkTime.setTemp(0);
						drinkTime.setTds(0);
						drinkTime.setCup(2);
						drinkTime.setPlanid(planid);
						// Only entries newer than the previous sync count toward today's list;
						// older ones may already be in mList from the onResume query.
						if (timestamp > lastRdDrinkTimestamp)
							mList.add(drinkTime);
						// Looks for an existing hat row with the same formatted time; a duplicate
						// is neither inserted nor allowed to advance the sync time.
						ArrayList<DrinkVO> dbList = mFacade.getAllByCondition(null, "drinktime = ? and cup = 2",
								new String[] { drinkTime.getDrinktime() }, null, "drinktime asc");
						if (dbList == null || dbList.size() == 0) {
							mFacade.insert(drinkTime);
							// Advanced only on insert, so it ends at the time of the last new
							// record in arrival order.
							lastRdDrinkTimestamp = timestamp;
						}
					} else {
						// The end marker finishes the drink records: the dialog closes, the TDS
						// records are requested from their last sync time, and the drink sync time
						// is stored at once instead of waiting for onPause.
						if (tipDialog != null)
							tipDialog.dismiss();

						Log.e("DrinkFragment", "上次同步TDS记录时间：" + lastRdTDSTimestamp + " " + format.format(new Date(lastRdTDSTimestamp * 1000l)));

						app.bleHelper.HAT_getTDSTimeRecord(lastRdTDSTimestamp);

						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						hashMap.put("last_sync_drinktime", lastRdDrinkTimestamp); // 保存最后同步数据的时间
						ResHelper.getInstance(getActivity()).setPreference(hashMap);

						updateDrinkInfo();
					}
				}
			} else if (action.equals("cuphat_gettdsRecordReturnTag")) {
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != BluetoothGatt.GATT_SUCCESS) {
					if (tipDialog != null)
						tipDialog.dismiss();
					CommonUtil.displayToast(getActivity().getApplicationContext(), "获取TDS值记录失败");
				} else {
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					int timestamp = bytesToInt(data, 0);

					if (timestamp != -1) {
						if (data.length >= 8) {
							int tds = bytesToInt(data, 4);

							long nowmillis = System.currentTimeMillis();

							DrinkVO drinkTime = new DrinkVO();
							drinkTime.setDrinkid(String.valueOf(nowmillis) + timestamp);
							drinkTime.setDrinkwater(0);
							drinkTime.setState(0);
							drinkTime.setDrinktime(format.format(new Date(timestamp * 1000l)));
							drinkTime.setTemp(0);
							drinkTime.setTds(tds);
							drinkTime.setCup(3);
							drinkTime.setPlanid(planid);

							// Deduplicates on time and cup 3 the same way the drink records do,
							// and advances lastRdTDSTimestamp only on insert.
							ArrayList<DrinkVO> dbList = mFacade.getAllByCondition(null, "drinktime = ? and cup = 3", new String[] { drinkTime.getDrinktime() }, null,
									"drinktime asc");
							if (dbList == null || dbList.size() == 0) {
								mFacade.insert(drinkTime);
								lastRdTDSTimestamp = timestamp;
							}
						}
					}
				}
			}
		}
	};

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root view's layout parameters from the XML are not
		// applied.
		mFragmentView = inflater.inflate(R.layout.fragment_drink_v3, null);

		app = (GzApp) getActivity().getApplication();

		mDrinkNowView = (TextView) mFragmentView.findViewById(R.id.textViewThisTime);
		mLastDrinkTextView = (TextView) mFragmentView.findViewById(R.id.textViewLastTime);
		mWaterRestTextView = (TextView) mFragmentView.findViewById(R.id.textView_restwater);
		mWaterRestPerTextView = (TextView) mFragmentView.findViewById(R.id.textView_RestWaterPer);
		mTempTextView = (TextView) mFragmentView.findViewById(R.id.TextView_Temp);
		mTDSTextView = (TextView) mFragmentView.findViewById(R.id.TextView_TDS);
		mPowerTextView = (TextView) mFragmentView.findViewById(R.id.textView_power);

		// Read here so initEvent, which runs from onViewCreated, knows whether to attach the
		// device-reading listeners.
		cupMode = ResHelper.getInstance(getActivity()).getCupMode();

		return mFragmentView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final ImageView powerImg = (ImageView) mFragmentView.findViewById(R.id.imageView_power_bar);
		// The bar has its width only after the first layout pass; the listener takes it then,
		// once, before updatePower narrows the bar.
		powerImg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the width is taken only once, on the first layout.
				powerImg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				powerWidth = powerImg.getWidth();
				updatePower();
			}
		});
		ImageView img = (ImageView) mFragmentView.findViewById(R.id.imageView_manual);
		ViewGroup.LayoutParams cup_params = img.getLayoutParams();
		// The level image's natural height marks where the wave image takes over in
		// changeWaterRestWave.
		waterWaveHeight = img.getDrawable().getIntrinsicHeight();
		// The cup starts drawn empty until a reading or stored value arrives.
		cup_params.height = 0;
		img.setLayoutParams(cup_params);

		initEvent();
	}

	private void initEvent() {
		mFragmentView.findViewById(R.id.layout_drink_record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens only in manual mode; in device mode the tap does nothing.
				if (cupMode == 0) {
					if (mDataEvery.size() == 0) {
						mDataEvery.add(WheelPickerDialog.getStrArray(15, 20, 1));
					}
					String now = ((TextView) mFragmentView.findViewById(R.id.textViewThisTime)).getText().toString();
					ArrayList<String> current = new ArrayList<String>();
					// The current amount is the text before the unit, for example "250ml" split on
					// "ml" gives "250", and is passed as the wheel's starting value.
					current.add(now.split(unit)[0]);
					mDialog = showDialog(mDialog, mDataEvery, current, false);

				}
			}
		});
		mFragmentView.findViewById(R.id.TextView_Sync).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In manual mode the button records a drink; in device mode it starts a full sync.
				if (cupMode == 0) {

					String drinkNowStr = mDrinkNowView.getText().toString();
					// Requires the displayed text to be a number followed by the current unit, as
					// set by updateLastDrinkTime or the picker.
					int num = Integer.valueOf(drinkNowStr.substring(0, drinkNowStr.indexOf(unit)));

					long nowmillis = System.currentTimeMillis();

					DrinkVO drinkTime = new DrinkVO();
					// Manual records use cup 0 and the current millisecond time as both id and
					// drink time.
					drinkTime.setDrinkid(String.valueOf(nowmillis));
					drinkTime.setDrinkwater(num);
					drinkTime.setState(0);
					drinkTime.setDrinktime(format.format(new Date(nowmillis)));
					drinkTime.setTemp(0);
					drinkTime.setTds(0);
					drinkTime.setCup(0);
					drinkTime.setPlanid(planid);
					mList.add(drinkTime);
					updateLastDrinkTime();
					updateDrinkInfo();

					mFacade.insert(drinkTime);
				} else {
					syncCup();
				}
			}
		});

		// Attached only if device mode is set when the view is created; a mode change read later
		// in onResume does not add or remove these listeners.
		if (cupMode == 1)
		{
			mFragmentView.findViewById(R.id.layout_waterRest).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.bleHelper.getCupWaterRest();
					// Stopping the old pulse before starting a new one keeps one pulse thread per
					// reading.
					if (waterRestRunable != null)
						waterRestRunable.stop = true;
					waterRestRunable = new ProgressRunable(WaterRestMessage);
					new Thread(waterRestRunable).start();
				}
			});
			mFragmentView.findViewById(R.id.layout_waterTemp).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.bleHelper.getCupWaterTemp();
					if (waterTempRunable != null)
						waterTempRunable.stop = true;
					waterTempRunable = new ProgressRunable(WaterTempMessage);
					new Thread(waterTempRunable).start();
				}
			});
			mFragmentView.findViewById(R.id.layout_waterTDS).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.bleHelper.getCupWaterQuality();
					if (waterTdsRunable != null)
						waterTdsRunable.stop = true;
					waterTdsRunable = new ProgressRunable(WaterTdsMessage);
					new Thread(waterTdsRunable).start();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The hat has no remaining-water reading, so that panel is hidden and both sync start
		// times are loaded from preferences.
		if (ResHelper.getInstance(getActivity().getApplicationContext()).getDeviceType().equals("hat")) // hat情况下隐藏部分功能组件
		{
			mFragmentView.findViewById(R.id.layout_waterRest).setVisibility(View.GONE);
			lastRdDrinkTimestamp = ResHelper.getInstance(getActivity().getApplicationContext()).getLastDrinkTime();
			lastRdTDSTimestamp = ResHelper.getInstance(getActivity().getApplicationContext()).getLastTdsRecordTime();
		}

		cupMode = ResHelper.getInstance(getActivity()).getCupMode();
		if (cupMode == 1) {
			((TextView) mFragmentView.findViewById(R.id.TextView_Sync)).setText("同步\n数据");
		} else {
			((TextView) mFragmentView.findViewById(R.id.TextView_Sync)).setText("记录\n饮水");
		}
		unit = ResHelper.getInstance(getActivity()).getUnitDrink();
		// Created here, after the receiver is already registered; replies that insert rows rely on
		// this having run.
		mFacade = new DrinkFacade(getActivity());
		// Only the yyyy-MM-dd part, so the pattern matches every row of today.
		String dateMatch = format.format(new Date(System.currentTimeMillis())).substring(0, 10);
		// Hat views count only hat drink rows (cup 2); cup views count everything except them,
		// which includes manual rows (cup 0), cup rows (cup 1) and TDS rows (cup 3, always zero
		// water). Rows with editstate 2 are left out. For any other device type mList keeps its
		// earlier contents.
		if (ResHelper.getInstance(getActivity()).getDeviceType().equals("hat")) // hat
		{
			mList = mFacade.getAllByCondition(null, "drinktime like ? and editstate <> ? and cup = 2", new String[] { "%" + dateMatch + "%", "2" }, null,
					"drinktime asc");
		} else if (ResHelper.getInstance(getActivity()).getDeviceType().equals("cup")) // Cup
		{
			mList = mFacade.getAllByCondition(null, "drinktime like ? and editstate <> ? and cup <> 2", new String[] { "%" + dateMatch + "%", "2" }, null,
					"drinktime asc");
		}

		PlanFacade planFacade = new PlanFacade(getActivity());
		PlanVO mPlanVO = planFacade.getById(new UserFacade(getActivity()).getMyInfo().getPlanid());
		// The plan's total and every fields must be numeric strings.
		matchDrink = Integer.valueOf(mPlanVO.getTotal());
		everyDrink = Integer.valueOf(mPlanVO.getEvery());
		planid = mPlanVO.getPlanid();

		// Delayed so the views have been laid out before the values are drawn.
		mFragmentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateLastDrinkTime();
				updatePower();
			}
		}, 100);
	}

	/**
	 * Hat: asks for power, temperature and water quality, then drink records from the last sync
	 * time. Cup: asks for the combined reading and starts the drink-record chain. Both show a
	 * cancellable wait dialog that the record handlers close.
	 */
	private void syncCup() {
		if (ResHelper.getInstance(getActivity()).getDeviceType().equals("hat")) {
			app.bleHelper.getCupPower();

			app.bleHelper.getCupWaterTemp();
			if (waterTempRunable != null)
				waterTempRunable.stop = true;
			waterTempRunable = new ProgressRunable(WaterTempMessage);
			new Thread(waterTempRunable).start();

			app.bleHelper.getCupWaterQuality();
			if (waterTdsRunable != null)
				waterTdsRunable.stop = true;
			waterTdsRunable = new ProgressRunable(WaterTdsMessage);
			new Thread(waterTdsRunable).start();

			tipDialog = ProgressDialog.show(getActivity(), "请等待...", "同步饮水记录中...", true);
			tipDialog.setCancelable(true);

			Log.e("DrinkFragment", "上次同步饮水记录时间：" + lastRdDrinkTimestamp + " " + format.format(new Date(lastRdDrinkTimestamp * 1000l)));

			app.bleHelper.HAT_getdrinkRecord(lastRdDrinkTimestamp);
		} else if (ResHelper.getInstance(getActivity()).getDeviceType().equals("cup")) {
			app.bleHelper.getAll();
			if (waterRestRunable != null)
				waterRestRunable.stop = true;
			waterRestRunable = new ProgressRunable(WaterRestMessage);
			new Thread(waterRestRunable).start();
			if (waterTempRunable != null)
				waterTempRunable.stop = true;
			waterTempRunable = new ProgressRunable(WaterTempMessage);
			new Thread(waterTempRunable).start();
			if (waterTdsRunable != null)
				waterTdsRunable.stop = true;
			waterTdsRunable = new ProgressRunable(WaterTdsMessage);
			new Thread(waterTdsRunable).start();

			tipDialog = ProgressDialog.show(getActivity(), "请等待...", "同步饮水记录中...", true);
			tipDialog.setCancelable(true);

			app.bleHelper.getCupDrinkRecord(1);
		}
	}

	/**
	 * Reuses the given dialog unless asked for a new one; if showing a reused dialog throws, it
	 * calls itself once with isCreateNew set, and a failure on the new dialog is only printed.
	 */
	private WheelPickerDialog showDialog(WheelPickerDialog dialog, ArrayList<String[]> data, ArrayList<String> current, boolean isCreateNew) {
		if (isCreateNew || dialog == null) {
			dialog = new WheelPickerDialog(mFragmentView, data);
			dialog.setOnPositiveListener(new WheelPickerDialog.OnPositiveClickListener() {
				@Override
				public void onClick(View v, String[] rs) {
					// The chosen value replaces the current-drink text, which the manual record
					// button parses later.
					mDrinkNowView.setText(rs[0] + unit);
				}
			});
			dialog.setTextSize(22);
		}

		try {
			dialog.show();
			dialog.updateWheel(current);
		} catch (Exception e) {
			if (!isCreateNew) {
				dialog = showDialog(dialog, data, current, true);
			} else {
				e.printStackTrace();
			}
		}
		return dialog;
	}

	private void updateLastDrinkTime() {
		// Manual mode shows the plan's per-drink amount and the time of the last entry in mList,
		// which the query sorts by ascending time, and blanks out the device readings.
		if (cupMode == 0) {
			mDrinkNowView.setText(everyDrink + unit);
			if (mList.size() > 0) {
				DrinkVO drinkVO = mList.get(mList.size() - 1);
				mLastDrinkTextView.setText(CommonUtil.getTimeWithoutSec(drinkVO.getDrinktime()));
			} else {
				mLastDrinkTextView.setText("--:--");
			}
			mWaterRestPerTextView.setText("0");
			mTempTextView.setText("--");
			mWaterRestTextView.setText("--");
			mTDSTextView.setText("--");
		} else {
			// Device mode redraws from stored preferences, so the last readings show before the
			// device answers; the stored remaining water and temperature must parse as ints.
			mDrinkNowView.setText("" + ResHelper.getInstance(getActivity()).getDrinkTotal() + "ml");
			mLastDrinkTextView.setText(CommonUtil.getTimeWithoutSec(ResHelper.getInstance(getActivity()).getDrinkTotalTime()));
			int restWater = Integer.parseInt(ResHelper.getInstance(getActivity()).getRestWater());
			changeWaterRestWave(restWater);
			int temp = Integer.parseInt(ResHelper.getInstance(getActivity()).getWaterTemp());
			changeTempRingLayout(temp);
			mTDSTextView.setText(ResHelper.getInstance(getActivity()).getTDS());
		}
	}

	private void updatePower() {
		int num = Integer.parseInt(ResHelper.getInstance(getActivity()).getPower());
		mPowerTextView.setText(num + "%");

		ImageView img = (ImageView) mFragmentView.findViewById(R.id.imageView_power_bar);
		ViewGroup.LayoutParams bar_params = img.getLayoutParams();
		// Scales the bar to the stored percentage, for example 60% of a 200 px bar gives 120 px.
		bar_params.width = (int) ((num * 1.0f / 100) * powerWidth);
		img.setLayoutParams(bar_params);
	}

	/**
	 * The bar's full scale is 125% of the plan target. With a target of 2000 ml, maxDrink is 2500,
	 * and 1500 ml drunk gives 60%. matchDrink must be non-zero here.
	 */
	@SuppressWarnings("deprecation")
	private void updateDrinkInfo() {
		nowDrink = 0;
		for (DrinkVO vo : mList) {
			nowDrink += vo.getDrinkwater();
		}

		int maxDrink = matchDrink * 5 / 4;
		int percent = (nowDrink * 100) / maxDrink;

		ProgressBar pBar = (ProgressBar) mFragmentView.findViewById(R.id.progressBarDrink);
		pBar.setProgress(percent);

		String percentStr = percent + "%";
		TextView textViewPercent = ((TextView) mFragmentView.findViewById(R.id.textViewPercent));
		textViewPercent.setText(percentStr);

		View ivNow = mFragmentView.findViewById(R.id.textViewNow);
		((TextView) mFragmentView.findViewById(R.id.textViewMax)).setText(mFragmentView.getContext().getString(R.string.label_beyond) + maxDrink + unit);
		((TextView) ivNow).setText(nowDrink + unit);
		((TextView) mFragmentView.findViewById(R.id.viewMatchMark))
		.setText(mFragmentView.getContext().getString(R.string.label_Standard) + matchDrink + unit);

		// Offset of the percentage marker from the bar's measured width, which is 0 before the
		// first layout.
		int leftmargin = pBar.getMeasuredWidth() * percent / 100;
		View imgViewPercent = mFragmentView.findViewById(R.id.imageViewPercent);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgViewPercent.getLayoutParams();

		// Caps the marker at the bar's end: for a 500 px bar, 60% gives 300 px, while 150% gives
		// 750 * (100 / 150) = 500 px. At 0% the factor is 1 and the margin 0.
		lp.leftMargin = (int) (((percent > 0 ? (percent > 100 ? 100 : percent * 1.0) / percent : 1)) * leftmargin);
		imgViewPercent.setLayoutParams(lp);

		View imgViewMatchMark = mFragmentView.findViewById(R.id.imageViewMatchMark);
		RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) imgViewMatchMark.getLayoutParams();
		// The target mark sits at 80% of the bar because the target is 100/125 of the full scale.
		lp3.leftMargin = pBar.getMeasuredWidth() * 80 / 100;
		imgViewMatchMark.setLayoutParams(lp3);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();

		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		// Only positive times are saved, so a missing or zero time never overwrites a stored one;
		// the map may be empty.
		if (lastRdDrinkTimestamp > 0) {
			hashMap.put("last_sync_drinktime", lastRdDrinkTimestamp);
		}
		if (lastRdTDSTimestamp > 0) {
			hashMap.put("last_sync_tds", lastRdTDSTimestamp);
		}
		ResHelper.getInstance(getActivity()).setPreference(hashMap);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterBTReceiver();
		// The pulses end only when stopped, and no reply reaches this fragment any more.
		for (ProgressRunable runable : new ProgressRunable[] { waterRestRunable, waterTempRunable, waterTdsRunable })
			if (runable != null)
				runable.stop = true;
	}

	/**
	 * Wait dialog shown during a sync and closed by the record handlers.
	 */
	private ProgressDialog tipDialog;

	/**
	 * Message codes that pick which ring ProgressRunable pulses and mUIHandler redraws.
	 */
	private static final int WaterRestMessage = 0;
	private static final int WaterTempMessage = 1;
	private static final int WaterTdsMessage = 2;

	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries alpha in tenths, for example 7 becomes 0.7.
			float imgAlpha = msg.arg1 / 10.0f;
			switch (msg.what) {
			case WaterRestMessage:
				mFragmentView.findViewById(R.id.ImageView_waterrest_ring).setAlpha(imgAlpha);
				mFragmentView.findViewById(R.id.ImageView_waterrest_ring).invalidate();
				break;

			case WaterTempMessage:
				mFragmentView.findViewById(R.id.ImageView_temp_ring).setAlpha(imgAlpha);
				mFragmentView.findViewById(R.id.ImageView_temp_ring).invalidate();
				break;

			case WaterTdsMessage:
				mFragmentView.findViewById(R.id.ImageView_tds_ring).setAlpha(imgAlpha);
				mFragmentView.findViewById(R.id.ImageView_tds_ring).invalidate();
				break;
			}
		}
	};

	private ProgressRunable waterRestRunable;
	private ProgressRunable waterTempRunable;
	private ProgressRunable waterTdsRunable;

	/**
	 * Sends an alpha value every 100 ms for one ring until stop is set, then restores full
	 * opacity.
	 */
	class ProgressRunable implements Runnable {
		public boolean stop = false;
		public float imgAlpha = 1.0f;
		private int what;

		/**
		 * @param what 剩余水量 = 0，水温 = 1，水质 = 2
		 */
		public ProgressRunable(int what) {
			this.what = what;
		}

		@Override
		public void run() {
			double step = 0.1;
			while (!stop) {
				// When alpha passes either end the step is reversed and applied once, so the value
				// swings between about 0 and 1: 1.0, 1.1 turns back to 1.0, then 0.9, 0.8 and so
				// on.
				if (imgAlpha > 1.0f || imgAlpha < 0.0f) {
					step = -step;
					imgAlpha += step;
				}

				Message msg = Message.obtain();
				msg.what = what;
				// Truncated to tenths to fit the message's int field.
				msg.arg1 = (int) (imgAlpha * 10);
				mUIHandler.sendMessage(msg);

				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				imgAlpha += step;
			}
			// The final message restores full opacity after stop is set.
			imgAlpha = 1.0f;

			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = (int) (imgAlpha * 10);
			mUIHandler.sendMessage(msg);
		}
	}

}
