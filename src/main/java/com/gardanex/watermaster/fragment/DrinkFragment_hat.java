/*
 * Shows a drink dashboard for a cup whose device type is "hat": water temperature, TDS and battery
 * readings, plus a line chart of today's drinks. Requests go out through app.bleHelper and answers
 * come back as broadcasts to BleBroadcastReceiver. The receiver stores values in ResHelper
 * preferences, updates the views and inserts drink (cup 2) and TDS (cup 3) rows through
 * DrinkFacade. While a reading is pending, a ProgressRunable thread pulses a ring image through
 * mUIHandler until the reply sets its stop flag or its count runs out. A sync sets the shared
 * ResHelper.drinkRecordTransferCompleted flag to 1 while a CheckBLEConnectionThread watches the
 * link, and updateGraph rebuilds the chart from today's cup 2 rows.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardanex.watermaster.GzApp;
import com.gardanex.watermaster.R;
import com.gardanex.watermaster.dialog.CustomProgressDialog;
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
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 饮水曲线图
 */
public class DrinkFragment_hat extends Fragment {
	/**
	 * These "what" codes are shared by ProgressRunable and mUIHandler, and they pick which ring
	 * image is pulsed.
	 */
	private static final int WaterTempMessage = 1;
	private static final int WaterTdsMessage = 2;
	private LineChartView chart;
	private GraphicalView mChartView;

	private long showTimeMillis = 0;

	private TextView mTempTextView;

	private TextView mTDSTextView;
	private ArrayList<DrinkVO> mList = new ArrayList<DrinkVO>();
	/**
	 * Every stored drinktime string uses this pattern. The "yyyy-MM-dd" date from getTodayTime is
	 * its prefix, which the LIKE queries rely on, and retrieveTimeLength reads hour and minute at
	 * fixed offsets within it.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	private DrinkFacade mFacade;
	/**
	 * Loaded from ResHelper; when it is -1, showViewValue leaves the stored readings off screen.
	 */
	private int cupMode = 1;
	private TextView mPowerTextView;
	private GzApp app = null;
	/**
	 * Full pixel width of the power bar, measured once after layout. Until then it is 0, so
	 * updatePower draws a zero-width bar.
	 */
	private int powerWidth = 0;
	private int fullDrinkTimes = 31;
	/**
	 * Last sync moment in whole seconds. onResume loads it, each drink record reply updates it,
	 * and onPause saves it.
	 */
	private int lastSyncTime = 0;
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		// Runs on the main thread. arg1 carries alpha times ten, so 7 becomes 0.7. For TDS, a
		// negative arg2 marks a pulse whose count ran out; if the text still reads the literal
		// "检测中", it becomes 0 with a PPM unit.
		public void handleMessage(android.os.Message msg) {
			float alpha = msg.arg1 / 10.0F;
			switch (msg.what) {
			case DrinkFragment_hat.WaterTempMessage:
				mFragmentView.findViewById(R.id.ImageView_temp_ring).setAlpha(alpha);
				mFragmentView.findViewById(R.id.ImageView_temp_ring).invalidate();
				break;
			case DrinkFragment_hat.WaterTdsMessage:
				if ((msg.arg2 < 0) && ("检测中".equals(mTDSTextView.getText()))) {
					mTDSTextView.setText("0");
					 ((TextView)mFragmentView.findViewById(R.id.TextView03)).setText("PPM");
				}
				mFragmentView.findViewById(R.id.ImageView_tds_ring).setAlpha(alpha);
				mFragmentView.findViewById(R.id.ImageView_tds_ring).invalidate();
			default:
				break;
			}
		};
	};

	private String planid;
	@SuppressLint("HandlerLeak")
	private Handler checkBLEUIHandler = new Handler() {
		// The watcher posts here on a Bluetooth disconnect after it has already reset the flag to
		// 0. Nulling tipDialog makes both loop conditions false.
		public void handleMessage(android.os.Message msg) {
			if (tipDialog != null) {
				tipDialog.dismiss();
				tipDialog = null; // the transfer watcher stops with the dialog
			}
		};
	};

	class CheckBLEConnectionThread implements Runnable {

		@Override
		public void run() {
			// Polls every 200 ms. It exits only once tipDialog is null and the transfer flag is
			// not 1, whichever reply, timer or disconnect causes that.
			while (tipDialog != null || ResHelper.drinkRecordTransferCompleted == 1) {
				if (ResHelper.blueConnectedStatus != 1) {
					ResHelper.drinkRecordTransferCompleted = 0;
					checkBLEUIHandler.sendEmptyMessage(0);
				}
				SystemClock.sleep(200);
			}
		}

	}

	private Boolean lastSyncTempEnd = Boolean.valueOf(true);
	private Boolean lastSyncTDSEnd = Boolean.valueOf(true);
	private ProgressRunable waterTdsRunable;
	private ProgressRunable waterTempRunable;

	/**
	 * One pulse worker per pending request. The UI thread sets stop when the reply arrives, and
	 * timeout counts 100 ms steps, giving about 10 s for temperature and about 30 s for TDS. The
	 * click handlers treat timeout <= 0 as idle, which is why run ends by setting it to 0.
	 */
	class ProgressRunable implements Runnable {
		public boolean stop = false;
		public float imgAlpha = 1.0F;
		public int timeout = 100;
		private int what;

		public ProgressRunable(int what) {
			this.what = what;
			// The TDS kind gets the longer timeout.
			if (this.what == WaterTdsMessage) {
				timeout = 300;
			}
		}

		public void run() {
			double inc = 0.1;
			// The post-decrement runs even when stop ends the loop, so a stopped run keeps a
			// non-negative count. An expired run leaves a negative one: at 0 the check passes and
			// makes it -1, then the next check sees -1 and leaves it at -2.
			while ((timeout-- >= 0) && (!stop)) {
				// Once alpha has stepped past 1 or below 0, the step is reversed and applied again
				// to bring it back in range. From 1.0 the messages go roughly 1.0, 1.0, 0.9 … 0.0,
				// 0.0, 0.1, so the ring fades in and out.
				if ((imgAlpha > 1.0F) || (imgAlpha < 0.0F)) {
					inc = -inc;
					imgAlpha = ((float) (imgAlpha + inc));
				}
				Message message = Message.obtain();
				message.what = what;
				message.arg1 = ((int) (imgAlpha * 10.0F));
				mUIHandler.sendMessage(message);
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
					e.printStackTrace();
				}
				imgAlpha = ((float) (imgAlpha + inc));
			}
			// The closing message restores full opacity. For TDS it also carries the negative
			// count in arg2 when the run expired.
			imgAlpha = 1.0F;
			Message message = Message.obtain();
			message.what = what;
			message.arg1 = ((int) (imgAlpha * 10.0F));
			
			if ((what == WaterTdsMessage) && (timeout < 0)) {
				message.arg2 = timeout;
			}
			mUIHandler.sendMessage(message);
			this.timeout = 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver lives from onCreate to onDestroy, where unregisterBTReceiver removes it, so
		// replies are handled across pause and resume.
		registerBTReceiver();
	}

	private void registerBTReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cupwatertempReturnTag");
		filter.addAction("cupwaterqualityReturnTag");
		filter.addAction("cuppowerReturnTag");
		filter.addAction("cuphat_getdrinkRecordReturnTag");
		filter.addAction("cuphat_gettdsRecordReturnTag");
		getActivity().registerReceiver(BleBroadcastReceiver, filter);
	}

	private void unregisterBTReceiver() {
		// An exception from unregisterReceiver, such as for a receiver that is not registered, is
		// ignored.
		try {
			getActivity().unregisterReceiver(BleBroadcastReceiver);
		} catch (Exception e) {
		}
	}

	private BroadcastReceiver BleBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action carries a status int, where nonzero means failure and shows a toast, and
			// a byte array under the BleHelperService keys. A broadcast without an action or
			// extras is ignored.
			String action = intent.getAction();
			if (action == null || intent.getExtras() == null) {
				return;
			}
			if (action.equals("cupwatertempReturnTag")) {
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != 0) {
					CommonUtil.displayToast(getActivity().getApplicationContext(), "获取当前水温失败");
				} else {
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					if (data == null || data.length < 4) {
						return;
					}
					// The temperature is the first 4 bytes, read big-endian. It is stored
					// unclamped under water_temp_tag before showTemp clamps the displayed text,
					// and the reply stops the temperature pulse.
					int num = bytesToInt(data, 0);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("water_temp_tag", new StringBuilder(String.valueOf(num)).toString());
					ResHelper.getInstance(getActivity()).setPreference(map);
					showTemp(num);
					if (waterTempRunable != null) {
						waterTempRunable.stop = true;
					}
				}
			} else if (action.equals("cupwaterqualityReturnTag")) {
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != 0) {
					CommonUtil.displayToast(getActivity().getApplicationContext(), "获取当前水质失败");
				} else {
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					if (data == null || data.length < 4) {
						return;
					}
					// TDS is the unsigned 16-bit value in bytes 2–3. The raw value is stored, but
					// the display is limited to 999: 1200 is saved as "1200" and shown as 999.
					int tds = bytesToShort(data, 2);
					int hour = (data[0] & 0xFF);
					int min = (data[1] & 0xFF);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("tds_tag", new StringBuilder(String.valueOf(tds)).toString());
					ResHelper.getInstance(getActivity()).setPreference(map);
					if (tds > 999)
						tds = 999;
					if (tds <= 0)
						tds = 0;
					mTDSTextView.setText(new StringBuilder(String.valueOf(tds)).toString());
					 ((TextView)mFragmentView.findViewById(R.id.TextView03)).setText("PPM");
					lastSyncTDSEnd = Boolean.valueOf(true);
					if (waterTdsRunable != null) {
						waterTdsRunable.stop = true;
					}
				}
			} else if (action.equals("cuppowerReturnTag")) {
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != 0) {
					CommonUtil.displayToast(getActivity().getApplicationContext(),
							"获取水杯电量失败");
				} else {
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					if (data == null || data.length < 4) {
						return;
					}
					// Battery percent is capped at 100 before storing. updatePower then reads it
					// back from preferences rather than taking num directly.
					int num = bytesToInt(data, 0);
					if (num > 100)
						num = 100;
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("power_tag", new StringBuilder(String.valueOf(num)).toString());
					ResHelper.getInstance(getActivity()).setPreference(map);
					updatePower();
				}
			} else if (action.equals("cuphat_getdrinkRecordReturnTag")) {
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != 0) {
					if (tipDialog != null) {
						tipDialog.dismiss();
						tipDialog = null; // the transfer watcher stops with the dialog
					}
					CommonUtil.displayToast(getActivity().getApplicationContext(), "同步饮水记录失败");
					ResHelper.drinkRecordTransferCompleted = 0;
				} else {
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					if (data == null || data.length < 4) {
						return;
					}
					// Each broadcast carries one record: the first 4 bytes are the device moment
					// in seconds, and -1 marks the end of the list, which redraws the chart
					// instead of inserting. Subtracting 28800 undoes the 28800 that syncCup adds
					// to the request.
					int drinkMoment = bytesToInt(data, 0);
					if (drinkMoment != -1) {
						drinkMoment = drinkMoment - 28800;
						long nowMillis = System.currentTimeMillis();
						DrinkVO drinkTime = new DrinkVO();
						// The id is the current millisecond count followed by the moment's digits,
						// so nowMillis 1000 and moment 50 give "100050".
						drinkTime.setDrinkid(String.valueOf(nowMillis) + drinkMoment);
						drinkTime.setDrinkwater(0);
						drinkTime.setState(0);
						drinkTime.setDrinktime(format.format(new Date(drinkMoment * 1000l)));
						drinkTime.setTemp(0.0f);
						drinkTime.setTds(0.0f);
						drinkTime.setCup(2);
						drinkTime.setPlanid(planid);
						// 判断是否已经保存该条记录
						ArrayList<DrinkVO> datas = mFacade.getAllByCondition(null, "drinktime = ? and cup = 2",
								new String[] { drinkTime.getDrinktime() }, null, "drinktime asc");
						// A row is inserted only when no cup 2 row has the same drinktime string,
						// so syncs over overlapping ranges add no duplicates.
						if ((datas == null) || (datas.size() == 0))
							mFacade.insert(drinkTime);
						
					} else {
						updateGraph();
						
					}
					Calendar cal = Calendar.getInstance();
					// Keeps the first 10 digits of the 13-digit millisecond count, which is the
					// count in whole seconds. This runs for every record and the end marker, so
					// the next sync starts from the time of the last reply.
					lastSyncTime = Integer.parseInt(String.valueOf(cal.getTime().getTime()).substring(0, 10));
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("last_sync_drinktime", Integer.valueOf(lastSyncTime));
					ResHelper.getInstance(getActivity()).setPreference(map);
					Log.w("DrinkFragment_hat", "本次同步时间：" + lastSyncTime + " " + format.format(new Date(lastSyncTime * 1000l)));
				}
			} else if (action.equals("cuphat_gettdsRecordReturnTag")) 
			{
				int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
				if (status != 0) {
					if (tipDialog != null) {
						tipDialog.dismiss();
						tipDialog = null; // the transfer watcher stops with the dialog
					}
					CommonUtil.displayToast(getActivity().getApplicationContext(), "获取TDS值记录失败");
					ResHelper.drinkRecordTransferCompleted = 0;
				} else
				{
					byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
					if (data == null) {
						return;
					}
					// A 4-byte payload of -1 ends the TDS transfer: it closes the dialog and
					// clears the flag. Any other payload needs 8 bytes, the moment and then the
					// TDS value.
					if (data.length == 4) {
						int drinkTds = bytesToInt(data, 0);
						if (drinkTds == -1) {
							if (tipDialog != null) {
								tipDialog.dismiss();
								tipDialog = null; // the transfer watcher stops with the dialog
							}
							ResHelper.drinkRecordTransferCompleted = 0;
							return;
						}
					}
					if (data.length < 8) {
						return;
					}
					int drinkMoment = bytesToInt(data, 0);
					int drinkTds = bytesToInt(data, 4);
					long nowMillis = System.currentTimeMillis();
					DrinkVO drinkTime = new DrinkVO();
					drinkTime.setDrinkid(String.valueOf(nowMillis) + drinkMoment);
					drinkTime.setDrinkwater(0);
					drinkTime.setState(0);
					drinkTime.setDrinktime(format.format(new Date((drinkMoment - 28800) * 1000L)));
					drinkTime.setTemp(0.0f);
					drinkTime.setTds(drinkTds);
					drinkTime.setCup(3);
					drinkTime.setPlanid(planid);
					Log.e("TDS测试", "时间[" + drinkTime.getDrinktime() + "] TDS[ " + drinkTime.getTds() + "]");
					// 判断是否已经保存该条记录
					ArrayList<DrinkVO> datas = mFacade.getAllByCondition(null, "drinktime = ? and cup = 3",
							new String[] { drinkTime.getDrinktime() }, null, "drinktime asc");
					// Uses the same dedupe as drink records, but keyed on cup 3.
					if ((datas == null) || (datas.size() == 0)) {
						mFacade.insert(drinkTime);
					}
					// The flag is cleared after each TDS record, which lets the sync button start
					// a new transfer.
					ResHelper.drinkRecordTransferCompleted = 0;
				}
			}
		}
	};

	/**
	 * The images are chosen from the unclamped value: below 30 the plain images, 30–54 the
	 * yellow-named ones, 55 and up the red-named ones. The clamp affects only the text, so 95
	 * shows red images and the number 90.
	 */
	private void showTemp(int num) {
		ImageView circleImageView = (ImageView) mFragmentView.findViewById(R.id.imageView_temp_circle);
		ImageView ringImageView = (ImageView) mFragmentView.findViewById(R.id.ImageView_temp_ring);
		if (num < 30) {
			circleImageView.setImageResource(R.drawable.circle_water_rate_720);
			ringImageView.setImageResource(R.drawable.ring_alpha_720);
		} else if (num < 55) {
			circleImageView.setImageResource(R.drawable.circle_water_yellow_rate_720);
			ringImageView.setImageResource(R.drawable.ring_yellow_alpha_720);
		} else {
			circleImageView.setImageResource(R.drawable.circle_water_red_rate_720);
			ringImageView.setImageResource(R.drawable.ring_red_alpha_720);
		}
		if (num > 90)
			num = 90;
		mTempTextView.setText(new StringBuilder(String.valueOf(num)).toString());
		lastSyncTempEnd = Boolean.valueOf(true);
	}

	private void showTimeWave(int drinkTimes) {
		
	}

	/**
	 * Reads four bytes big-endian: {0x00,0x00,0x01,0x2C} gives 300, and four 0xFF bytes give -1,
	 * the end marker checked by the receiver.
	 */
	private int bytesToInt(byte[] src, int offset) {
		return (src[offset] & 0xFF) << 24 | (src[offset + 1] & 0xFF) << 16 | (src[offset + 2] & 0xFF) << 8 | (src[offset + 3] & 0xFF);
	}

	/**
	 * Reads two bytes as an unsigned big-endian value in 0..65535, so {0x01,0xF4} gives 500.
	 */
	private int bytesToShort(byte[] src, int offset) {
		return 0xFFFF & ((src[offset + 0] & 0xFF) << 8 | (src[offset + 1] & 0xFF));
	}

	/**
	 * Scale factor for the label text sizes in genRenderer.
	 */
	private float mCsd = 2.0f;
	private View mFragmentView;
	private XYMultipleSeriesRenderer mRenderer = null;
	private Calendar cal = Calendar.getInstance(Locale.CHINA);
	private RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	private XYMultipleSeriesDataset mDataset = null;
	private CustomProgressDialog tipDialog;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mFragmentView = inflater.inflate(R.layout.fragment_drink_hat_v2, null);
		app = ((GzApp) getActivity().getApplication());
		mTempTextView = (TextView) mFragmentView.findViewById(R.id.TextView_Temp);
		mTDSTextView = (TextView) mFragmentView.findViewById(R.id.TextView_TDS);
		mPowerTextView = (TextView) mFragmentView.findViewById(R.id.textView_power);
		// onCreateView calls updateGraph, which builds its own DrinkFacade because mFacade is
		// otherwise first set in onResume.
		cupMode = ResHelper.getInstance(getActivity()).getCupMode();
		
		updateGraph();
		return mFragmentView;
	}
	

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ImageView imageView = (ImageView) mFragmentView.findViewById(R.id.imageView_manual);
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		// Zero height hides the manual image while keeping it in the layout.
		params.height = 0;
		imageView.setLayoutParams(params);
		initEvent();
		final ImageView powImgView = ((ImageView) mFragmentView.findViewById(R.id.imageView_power_bar));
		ViewTreeObserver vto = powImgView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// The listener is removed on its first call, so later resizes of the bar by
				// updatePower don't overwrite the measured full width.
				powImgView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				powerWidth = powImgView.getWidth();
				updatePower();
			}
		});
	}
	private void initEvent() {
		// 同步
		this.mFragmentView.findViewById(R.id.TextView_Sync).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A sync needs a connected cup, a plan already sent, and no transfer in progress,
				// which is a flag of 0. Each failed check shows its own toast.
				if (ResHelper.blueConnectedStatus != 1) {
					CommonUtil.displayToast(getActivity().getApplicationContext(), R.string.info30);
				} else if (ResHelper.sendDrinkPlanCompleted != 1) {
					CommonUtil.displayToast(getActivity().getApplicationContext(), R.string.info31);
				} else  if (ResHelper.drinkRecordTransferCompleted != 0) {
					CommonUtil.displayToast(getActivity().getApplicationContext(), R.string.info32);
				}
				else {
					// Setting the flag to 1 blocks further syncs. The 60-second timer clears it if
					// no reply or disconnect has done so first.
					ResHelper.drinkRecordTransferCompleted = 1;
					new Thread(new CheckBLEConnectionThread()).start();
					new Handler().postDelayed(new Runnable() {
						public void run() {
							ResHelper.drinkRecordTransferCompleted = 0;
						}
					}, 60000L);
					syncCup();
				}
			}
		});

		// 水温感应图标
		mFragmentView.findViewById(R.id.layout_waterTemp).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new temperature request goes out only when no pulse is running and Bluetooth
				// is connected.
				if (((waterTempRunable == null) || (waterTempRunable.timeout <= 0)) && (ResHelper.blueConnectedStatus == 1))
				{
					app.bleHelper.getCupWaterTemp();
					if (waterTempRunable != null) {
						waterTempRunable.stop = true;
					}
					waterTempRunable = new ProgressRunable(WaterTempMessage);
					new Thread(waterTempRunable).start();
				}
			}
		});
		
		mFragmentView.findViewById(R.id.layout_waterTDS).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (((waterTdsRunable == null) || (waterTdsRunable.timeout <= 0)) && (ResHelper.blueConnectedStatus == 1)) 
				{
					// The placeholder text and the "..." unit stay until the quality reply arrives
					// or the pulse expires.
					mTDSTextView.setText(R.string.info19);
					((TextView) mFragmentView.findViewById(R.id.TextView03)).setText("...");
					app.bleHelper.getCupWaterQuality();
					if (waterTdsRunable != null) {
						waterTdsRunable.stop = true;
					}
					waterTdsRunable = new ProgressRunable(WaterTdsMessage);
					new Thread(waterTdsRunable).start();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// mFacade is created here so the receiver can insert records. mList is filled with today's
		// cup 2 rows matched anywhere in drinktime.
		lastSyncTime = ResHelper.getInstance(getActivity().getApplicationContext()).getLastDrinkTime();
		cupMode = ResHelper.getInstance(getActivity()).getCupMode();
		mFacade = new DrinkFacade(getActivity());
		String dateMatch = getTodayTime();
		mList = mFacade.getAllByCondition(null, "drinktime like ?  and cup = 2",
				new String[] { "%" + dateMatch + "%" }, null, "drinktime asc");
		PlanFacade facade = new PlanFacade(getActivity());
		// The user's plan id leads to a PlanVO, whose planid is stamped on every inserted record
		// and whose total is shown as the suggested amount.
		PlanVO plan = facade.getById(new UserFacade(getActivity()).getMyInfo().getPlanid());
		planid = plan.getPlanid();
		((TextView) mFragmentView.findViewById(R.id.viewMatchMark)).setText("建议" + Integer.valueOf(plan.getTotal()) + "ml");
		// Refreshes the power bar, the stored readings and the chart on the UI thread 100 ms
		// later.
		mFragmentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				updatePower();
				showViewValue();
				updateGraph();
			}
		}, 100);
	}

	private void syncCup() {
		// Acts only for device type "hat": it requests power, temperature and quality with their
		// pulses, then both record lists starting from lastSyncTime plus 28800.
		if (ResHelper.getInstance(getActivity()).getDeviceType().equals("hat")) {
			tipDialog = new CustomProgressDialog(getActivity(), false);
			tipDialog.setTitle("请等待...");
			tipDialog.setMessage("同步饮水记录中...");

			app.bleHelper.getCupPower();
			app.bleHelper.getCupWaterTemp();
			if (waterTempRunable != null) {
				waterTempRunable.stop = true;
			}
			waterTempRunable = new ProgressRunable(WaterTempMessage);
			new Thread(waterTempRunable).start();
			app.bleHelper.getCupWaterQuality();
			if (waterTdsRunable != null) {
				waterTdsRunable.stop = true;
			}
			waterTdsRunable = new ProgressRunable(WaterTdsMessage);
			new Thread(waterTdsRunable).start();
			Log.w("DrinkFragment_hat", "上次同步时间：" + lastSyncTime + " " + format.format(new Date(lastSyncTime * 1000l)));
			app.bleHelper.HAT_getdrinkRecord(lastSyncTime + 28800);
			app.bleHelper.HAT_getTDSTimeRecord(lastSyncTime + 28800);
		}
	}

	private void showViewValue() {
		if (cupMode != -1) {
			// Preferences hold numbers as strings, and Integer.parseInt throws
			// NumberFormatException when one isn't an integer.
			int restWater = Integer.parseInt(ResHelper.getInstance(getActivity()).getRestWater());
			int num = Integer.parseInt(ResHelper.getInstance(getActivity()).getWaterTemp());
			showTemp(num);
			mTDSTextView.setText(ResHelper.getInstance(getActivity()).getTDS());
			((TextView) mFragmentView.findViewById(R.id.TextView03)).setText("PPM");
			lastSyncTDSEnd = Boolean.valueOf(true);
		}
	}

	private void updatePower() {
		int power = Integer.parseInt(ResHelper.getInstance(getActivity()).getPower());
		this.mPowerTextView.setText(new StringBuilder(String.valueOf(power)).append("%").toString());
		ImageView imageView = (ImageView) mFragmentView.findViewById(R.id.imageView_power_bar);
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		// The bar width is the percent scaled to the measured width: power 40 with powerWidth 300
		// gives 120 px.
		params.width = (Math.round(power / 100.0F * powerWidth));
		imageView.setLayoutParams(params);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		HashMap<String, Object> map = new HashMap<String, Object>();
		// A zero sync time is not written, so an unsynced session does not overwrite the saved
		// value.
		if (lastSyncTime > 0)
			map.put("last_sync_drinktime", lastSyncTime);
		ResHelper.getInstance(getActivity()).setPreference(map);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterBTReceiver();
		tipDialog = null; // no reply ends this sync now, so its transfer watcher stops here
	}

	private void initChart() {
		mRenderer = genRenderer();
		
	}

	/**
	 * An achartengine renderer with X in 0–24 and Y in 0–30 and no legend, grid, pan or zoom. Text
	 * sizes are scaled by mCsd: 10 × 2 = 20 for titles and 20 × 2 = 40 for labels.
	 */
	private XYMultipleSeriesRenderer genRenderer() {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setAxisTitleTextSize(10.0f * mCsd);
		renderer.setChartTitleTextSize(10.0f * mCsd);
		renderer.setLabelsTextSize(20.0f * mCsd);
		renderer.setShowLegend(false);
		renderer.setShowAxes(false);
		renderer.setShowGridX(false);
		renderer.setShowGridY(false);
		renderer.setInScroll(false);
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(Color.WHITE);
		r.setPointStyle(PointStyle.CIRCLE);
		r.setFillPoints(true);
		r.setLineWidth(4.0f);
		renderer.addSeriesRenderer(r);
		renderer.setPointSize(8.0f);
		renderer.setShowLabels(false);
		renderer.setXAxisMin(0.0D);
		renderer.setXAxisMax(24.0D);
		renderer.setXLabelsColor(Color.WHITE);
		renderer.setXLabels(3);
		renderer.setXLabelsAlign(Paint.Align.LEFT);
		renderer.setYAxisMin(0.0D);
		renderer.setYAxisMax(30.0D);
		renderer.setYLabels(3);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsPadding(3.0f);
		renderer.setAntialiasing(true);
		renderer.setYLabelsColor(0, Color.WHITE);
		renderer.setLabelsColor(Color.WHITE);
		renderer.setMarginsColor(Color.WHITE);
		renderer.setPanEnabled(false);

		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.BLACK);
		renderer.setMargins(new int[] { 0, 80, 30, 0 });
		renderer.setMarginsColor(Color.BLACK);
		renderer.setZoomEnabled(false, false);
		return renderer;
	}

	private XYMultipleSeriesDataset genDataset(ArrayList<DrinkVO> mList) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYSeries series = new XYSeries("");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		LinearLayout chart = (LinearLayout) mFragmentView
				.findViewById(R.id.layout_chart);
		Log.e("高度", new StringBuilder(String.valueOf(chart.getHeight()))
				.toString());
		Log.e("宽度", new StringBuilder(String.valueOf(chart.getWidth()))
				.toString());

		float xScale = (width - startwidth - endWidth) / (24 * 60);
		float yScale = (height - startHeight - endHeight) / 30;
		for (DrinkVO drinkVO : mList) {
		}
		dataset.addSeries(series);
		return dataset;
	}


	/**
	 * Returns today as "yyyy-MM-dd" for the drinktime LIKE filters and records the time it used in
	 * showTimeMillis.
	 */
	private String getTodayTime() {
		showTimeMillis = System.currentTimeMillis();
		Date date = new Date(showTimeMillis);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		return df.format(date);
	}

	private int height = 30;
	private int width = 24;
	private float startHeight = 0.85f;
	private float startwidth = 0.5f;
	private float endHeight = 0.5f;
	private float endWidth = 4.4f;
	private LineChartData data;
	private int numberOfLines = 1;
	/**
	 * MaxX and MaxY bound the viewport in setViewport, and MaxY also sets the Y axis range.
	 */
	private int MaxX = 30;
	private int MaxY = 60;
	private boolean hasAxes = true;
	private boolean hasAxesNames = true;
	private boolean hasLines = true;
	private boolean hasPoints = true;
	private ValueShape shape = ValueShape.CIRCLE;
	private boolean isFilled = false;
	private boolean hasLabels = false;
	private boolean isCubic = false;
	private boolean hasLabelForSelected = false;
	private boolean pointsHaveDifferentColor;

	
	/**
	 * Rebuilds mList from the database with a date-prefix match, shows the count with a "次" suffix
	 * and redraws the chart.
	 */
	private void updateGraph() {
		String dateMatch = getTodayTime();
		Log.e("DateDetailFragment_hat", dateMatch);
		mList.clear();
		mFacade = new DrinkFacade(getActivity());
		ArrayList<DrinkVO> list = mFacade.getAllByCondition(null, "drinktime like ? and cup = 2",
				new String[] { dateMatch + "%" }, null, "drinktime asc");
		mList.addAll(list);
		int drinkTimes = mList.size();
		( (TextView)mFragmentView.findViewById(R.id.textViewNow)).setText(new StringBuilder(String.valueOf(drinkTimes)).append("次").toString());
		chart = (LineChartView) mFragmentView.findViewById(R.id.chart);
		chart.setOnValueTouchListener(new ValueTouchListener());
		chart.setBackgroundColor(Color.BLACK);
		chart.setAlpha(1.0f);
		chart.setZoomEnabled(false);
		generateData(mList);
		chart.setViewportCalculationEnabled(true);
		setViewport();
	}
	
	/**
	 * Turns "yyyy-MM-dd HH:mm:ss" into fractional hours and ignores seconds, so "… 14:30:00" gives
	 * 14.5.
	 */
	private float retrieveTimeLength(String time) {
		float xAxe = Integer.parseInt(time.substring(11, 13));
		xAxe+=Integer.parseInt(time.substring(14, 16)) / 60.0F + 0;
		return xAxe;
	}

	private void generateData(ArrayList<DrinkVO> drinkList) {
		List<Line> lines = new ArrayList<Line>();
		for (int i = 0; i < numberOfLines; ++i) {
			List<PointValue> values = new ArrayList<PointValue>();
			for (int j = 0; j < drinkList.size(); ++j) {
				float xAxe = retrieveTimeLength(drinkList.get(j).getDrinktime());
				// The y value is position plus 1, and rows are sorted by drinktime ascending, so
				// the line climbs as a running count. The "HH:mm" label is used by the touch
				// toast.
				PointValue pv = new PointValue(xAxe, (j + 1));
				pv.setLabel(drinkList.get(j).getDrinktime().substring(11, 16));
				values.add(pv);
			}
			Line line = new Line(values);
			line.setStrokeWidth(2);
			line.setColor(Color.WHITE);
			line.setShape(shape);
			line.setCubic(isCubic);
			line.setFilled(isFilled);
			line.setHasLabels(hasLabels);
			line.setHasLabelsOnlyForSelected(hasLabelForSelected);
			line.setHasLines(hasLines);
			line.setHasPoints(hasPoints);
			line.setPointRadius(3);
			if (pointsHaveDifferentColor) {
				line.setPointColor(Color.WHITE);
			}
			lines.add(line);
		}
		data = new LineChartData(lines);

		// The X axis is 0–24 and the Y axis 0–MaxY, both in steps of 1 with white lines.
		Axis axisX = Axis.generateAxisFromRange(0, 24, 1)
				.setHasSeparationLine(true)
				.setHasLines(true)
				.setInside(false)
				.setLineColor(Color.WHITE)
				.setAutoGenerated(false);
		Axis axisY = Axis.generateAxisFromRange(0, MaxY, 1)
				.setHasSeparationLine(true)
				.setHasLines(true)
				.setInside(false)
				.setLineColor(Color.WHITE)
				.setAutoGenerated(false);
		data.setAxisXBottom(axisX);
		data.setAxisYLeft(axisY);
		data.setBaseValue(Float.NEGATIVE_INFINITY);

		chart.setLineChartData(this.data);
	}


	/**
	 * 设置窗口视图
	 */
	private void setViewport() {
		// The maximum viewport spans 0..MaxX by 0..MaxY, and the visible one shows only the lower
		// half, 0..30 on Y.
		final Viewport v = new Viewport(chart.getMaximumViewport());
		v.bottom = 0;
		v.top = MaxY;
		v.left = 0;
		v.right = MaxX;
		chart.setMaximumViewport(v);
		v.top = MaxY/2;
		v.right = MaxX;
		chart.setCurrentViewport(v);
	}

	private class ValueTouchListener implements
			LineChartOnValueSelectListener {

		@Override
		public void onValueSelected(int lineIndex, int pointIndex,
				PointValue value) {
			// Converts the point to screen pixels and places the toast 10 px right and 100 px
			// below it. pointIndex + 1 equals the point's y value, the running count, and the
			// tip_dlg view replaces the toast's default text.
			float x = chart.getChartComputator().computeRawX(value.getX()), y = chart.getChartComputator().computeRawY(value.getY());
			Toast toast = Toast.makeText(getActivity(), "截止" + new String(value.getLabelAsChars()) + "累计饮水"
					+ (pointIndex + 1) +"次", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.LEFT, (int) (10 + x),
					(int) (100 + y));

			LayoutInflater layoutInflater = getActivity()
					.getLayoutInflater();
			View tipView = layoutInflater.inflate(R.layout.tip_dlg, null);
			TextView drinkTip = (TextView) tipView.findViewById(R.id.drinkTip);
			drinkTip.setText("截止" + new String(value.getLabelAsChars()) + "\r\n累计饮水"
					+ (pointIndex + 1) + "次");
			toast.setView(tipView);
			toast.show();
		}

		@Override
		public void onValueDeselected() {

		}
	}

}
