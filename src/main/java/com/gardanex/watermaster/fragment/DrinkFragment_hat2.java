/*
 * Shows a cup's live water temperature, TDS and battery level, plus a chart of today's drinks read
 * from the local database. onCreate registers BleBroadcastReceiver for five reply actions.
 * onResume loads today's cup-2 records and the user's plan, then redraws power, cached values and
 * the graph after a short delay. A sync or tap sends requests through app.bleHelper, and replies
 * arrive as broadcasts that are stored as ResHelper preferences, shown in the views, or inserted
 * through DrinkFacade. ProgressRunable threads pulse a ring's alpha through mUIHandler until a
 * reply sets stop or the tick budget runs out, while static ResHelper flags gate a sync across
 * threads.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class DrinkFragment_hat2 extends Fragment {

	private View mFragmentView;
	private GraphicalView mChartView;
	private LinearLayout mLayout;
	private TextView mTempTextView, mTDSTextView, mPowerTextView;
	/**
	 * Overwritten with the current time on every getTodayTime call.
	 */
	private long showTimeMillis = 0;
	private ArrayList<DrinkVO> mList = new ArrayList<DrinkVO>();
	/**
	 * Pattern of every drinktime string written and matched in the database; retrieveTimeLength
	 * depends on its fixed character positions.
	 */
	private SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA);
	/**
	 * A value of -1 makes showViewValue return without touching the temperature or TDS views.
	 */
	private int cupMode = 1;
	private GzApp app = null;
	/**
	 * Full measured width of the power bar, set once by the layout listener; updatePower scales
	 * against it, so before that listener runs the bar gets width 0.
	 */
	private int powerWidth = 0;
	/**
	 * Divisor in showTimeWave: the cup frame height is split into this many steps, one per drink.
	 */
	private int fullDrinkTimes = 31;
	private CustomProgressDialog tipDialog;
	/**
	 * At most one pulse of each kind is tracked; starting a new one first sets stop on the old
	 * one.
	 */
	private ProgressRunable waterTempRunable, waterTdsRunable;

	/**
	 * Used both as Message.what values and to pick which ring mUIHandler fades.
	 */
	private static final int WaterTempMessage = 1,
			WaterTdsMessage = 2;
	private String planid;
	/**
	 * Seconds since the epoch of the last record sync; read in onResume, refreshed after each
	 * drink-record reply and saved in onPause.
	 */
	private int lastSyncTime = 0;
	private DrinkFacade mFacade;
	private XYMultipleSeriesRenderer mRenderer = null;
	/**
	 * Scale for chart text: titles get 2 * 10 = 20 and labels 20 * 2 = 40.
	 */
	private float mCsd = 2;
	private Calendar cal = Calendar.getInstance(java.util.Locale.CHINA);
	/**
	 * Shared layout params for each chart view added to mLayout.
	 */
	private RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
	private XYMultipleSeriesDataset mDataset = null;

	private Boolean lastSyncTempEnd = true, lastSyncTDSEnd = true;
	/**
	 * Chart space in axis units, matching the 0..24 x range and 0..30 y range set in genRenderer.
	 */
	private int height = 30, width = 24;
	/**
	 * Insets, in axis units, kept free at the start and end of each axis; e.g. the usable x span
	 * is 24 - 0.5 - 4.4 = 19.1 units.
	 */
	private float startHeight = 0.85f, startwidth = 0.5f, endHeight = 0.5f,
			endWidth = 4.4f;

	/**
	 * Android recreates fragments through a public no-argument constructor, so this must stay.
	 */
	public DrinkFragment_hat2() {

	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unregisterBTReceiver in onDestroy, so replies are handled for the fragment's
		// whole life, not just while resumed.
		registerBTReceiver();
	}

	/**
	 * Each action string here must also appear in the matching branch of
	 * BleBroadcastReceiver.onReceive.
	 */
	private void registerBTReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cupwatertempReturnTag");
		intentFilter.addAction("cupwaterqualityReturnTag");
		intentFilter.addAction("cuppowerReturnTag");
		intentFilter.addAction("cuphat_getdrinkRecordReturnTag");
		intentFilter.addAction("cuphat_gettdsRecordReturnTag");
		getActivity().registerReceiver(BleBroadcastReceiver, intentFilter);

	}

	private void unregisterBTReceiver() {
		// unregisterReceiver throws if the receiver is not registered; the catch lets onDestroy
		// finish anyway.
		try {
			getActivity().unregisterReceiver(BleBroadcastReceiver);
		} catch (Exception e) {

		}
	}
	
	/**
	 * 数组转成对应的int，11:11:11:11 -> （11 << 24 | 11 << 16 | 11 << 8| 11）
	 * 
	 * @param src
	 * @param offset
	 * @return
	 */
	private int bytesToInt(byte[] src, int offset) {
		// Big-endian; the 0xFF masks stop sign extension. Bytes 00 00 00 2A give 42, and FF FF FF
		// FF gives -1, which the record branches treat as the end of a list.
		return (src[offset] & 0xFF) << 24
				| (src[offset + 1] & 0xFF) << 16 | (src[offset + 2] & 0xFF) << 8
				| (src[offset + 3] & 0xFF);
	}

	private int bytesToShort(byte[] src, int offset) {
		// Big-endian two-byte value; the result is always 0..65535, e.g. 01 F4 gives 500.
		return (((src[offset + 0] & 0xFF) << 8) | (src[offset + 1] & 0xFF)) & 0xFFFF;
	}

	/**
	 * Picks ring and circle drawables by temperature band (<30, 30..54, >=55), then shows the
	 * value.
	 */
	private void showTemp(int temp) {
		ImageView circleImageView = ((ImageView) mFragmentView.findViewById(R.id.imageView_temp_circle));
		ImageView ringImageView = ((ImageView) mFragmentView.findViewById(R.id.ImageView_temp_ring));

		if (temp < 30) {
			circleImageView.setImageResource(R.drawable.circle_water_rate_720);
			ringImageView.setImageResource(R.drawable.ring_alpha_720);
		} else if (temp < 55) {
			circleImageView.setImageResource(R.drawable.circle_water_yellow_rate_720);
			ringImageView.setImageResource(R.drawable.ring_yellow_alpha_720);
		} else {
			circleImageView.setImageResource(R.drawable.circle_water_red_rate_720);
			ringImageView.setImageResource(R.drawable.ring_red_alpha_720);
		}

		// Colour was chosen from the unclamped value, so 95 still selects the top band but
		// displays 90.
		temp = temp > 90 ? 90 : temp;
		mTempTextView.setText(new StringBuilder(String.valueOf(temp))
				.toString());

		lastSyncTempEnd = true;
	}
	
	/**
	 * Sets the wave height from the drink count. Example: frame 620 px, 31 steps gives 20 px per
	 * drink; five drinks give 100 + 620 / 30 * 0.85 = 100 + 20 * 0.85 = 117 px. getHeight is 0
	 * before layout, which leaves only 0 px.
	 */
	private void showTimeWave(int drinkTimes) {
		FrameLayout cupFrameLayout = (FrameLayout) mFragmentView.findViewById(R.id.layout_cup);
		ViewGroup.LayoutParams cupFrameParams = cupFrameLayout.getLayoutParams();
		int frameLayoutHeight = cupFrameLayout.getHeight();
		float normalHeight = (frameLayoutHeight + 0.0f) / fullDrinkTimes;
		// frameLayoutHeight / height is integer division and happens before the float multiply.
		int realHeight = (int) (drinkTimes * normalHeight + frameLayoutHeight
				/ height * startHeight);

		ImageView manaulWaveImageView = (ImageView) mFragmentView
				.findViewById(R.id.imageView_manual);
		ViewGroup.LayoutParams manaulWaveParams = manaulWaveImageView.getLayoutParams();
		manaulWaveParams.height = realHeight;
		// The manual wave ends at a fixed 30 px; only the background wave takes realHeight.
		manaulWaveParams.height = 30;

		manaulWaveImageView.setLayoutParams(manaulWaveParams);

		ImageView bgWaveImageView = (ImageView) mFragmentView
				.findViewById(R.id.imageView_water_wave);
		ViewGroup.LayoutParams bgWaveParams = bgWaveImageView.getLayoutParams();
		bgWaveParams.height = realHeight;

		bgWaveImageView.setLayoutParams(bgWaveParams);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the root element's layout params are not applied; the lint
		// warning is suppressed for that.
		mFragmentView = inflater.inflate(R.layout.fragment_drink_hat_v1, null);
		app = (GzApp) getActivity().getApplication();
		mLayout = (LinearLayout) mFragmentView.findViewById(R.id.layout_chart);

		mTempTextView = (TextView) mFragmentView.findViewById(R.id.TextView_Temp);
		mTDSTextView = (TextView) mFragmentView.findViewById(R.id.TextView_TDS);
		mPowerTextView = (TextView) mFragmentView
				.findViewById(R.id.textView_power);

		// Read again in onResume, so a mode change made elsewhere takes effect when the fragment
		// resumes.
		cupMode = ResHelper.getInstance(getActivity()).getCupMode();

		return mFragmentView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ImageView manaulWaveImageView = (ImageView) mFragmentView
				.findViewById(R.id.imageView_manual);
		ViewGroup.LayoutParams manaulWaveParams = manaulWaveImageView.getLayoutParams();
		// The manual wave starts collapsed until showTimeWave sets its height.
		manaulWaveParams.height = 0;
		manaulWaveImageView.setLayoutParams(manaulWaveParams);
		
		initEvent();

		final ImageView powImgView = (ImageView) mFragmentView
				.findViewById(R.id.imageView_power_bar);
		ViewTreeObserver vto = powImgView.getViewTreeObserver();
		// The bar's width is only known after layout; the listener removes itself so it runs once,
		// then draws the stored power level.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				powImgView.getViewTreeObserver().removeOnGlobalLayoutListener(
						this);
				powerWidth = powImgView.getWidth();
				updatePower();
			}
		});
	}

	private void initEvent() {
		mFragmentView.findViewById(R.id.TextView_Sync).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// && binds tighter than ||, so the toast appears when the cup is both
						// disconnected and has no plan sent, or whenever a transfer is already
						// flagged. Example: connected (1) but flag 1 still shows the toast.
						if (ResHelper.blueConnectedStatus != 1
								&& ResHelper.sendDrinkPlanCompleted != 1
								|| ResHelper.drinkRecordTransferCompleted == 1) {
							CommonUtil.displayToast(getActivity()
											.getApplicationContext(),
									R.string.info18);
						} else {
							// Set before the watcher starts, since CheckBLEConnectionThread exits
							// as soon as this flag is not 1.
							ResHelper.drinkRecordTransferCompleted = 1;

							new Thread(new CheckBLEConnectionThread()).start();
							// Clears the flag after 60 s; this both ends the watcher loop and lets
							// the next sync through the guard above.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									ResHelper.drinkRecordTransferCompleted = 0;
								}
							}, 60000);
							syncCup();
						}
					}
				});

		mFragmentView.findViewById(R.id.layout_waterTemp).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A new request starts only when no temperature pulse is running (run()
						// leaves timeout at 0) and the cup is connected.
						if ((waterTempRunable == null || waterTempRunable.timeout <= 0)
								&& ResHelper.blueConnectedStatus == 1) {
							app.bleHelper.getCupWaterTemp();
							if (waterTempRunable != null) {
								waterTempRunable.stop = true;
							}
							waterTempRunable = new ProgressRunable(WaterTempMessage);
							new Thread(waterTempRunable).start();
						}
					}
				});

		mFragmentView.findViewById(R.id.layout_waterTDS).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if ((waterTdsRunable == null || waterTdsRunable.timeout <= 0)
								&& ResHelper.blueConnectedStatus == 1) {
							// Placeholder text shown until the quality reply arrives.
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

		// Restores the saved sync point so syncCup asks only for newer records.
		lastSyncTime = ResHelper.getInstance(getActivity().getApplicationContext()).getLastDrinkTime();
		cupMode = ResHelper.getInstance(getActivity()).getCupMode();

		mFacade = new DrinkFacade(getActivity());
		String dateMatch = getTodayTime();
		// "%date%" matches any drinktime containing today's date; cup = 2 keeps drink records and
		// leaves out the cup-3 TDS records.
		mList = mFacade.getAllByCondition(null,
				"drinktime like ?  and cup = 2",
				new String[] { "%" + dateMatch + "%" }, null, "drinktime asc");

		PlanFacade planFacade = new PlanFacade(getActivity());
		// The plan comes from the user's planid; its total is shown as the suggested millilitres.
		PlanVO plan = planFacade.getById(new UserFacade(getActivity())
				.getMyInfo().getPlanid());
		planid = plan.getPlanid();
		((TextView) mFragmentView.findViewById(R.id.viewMatchMark))
				.setText("建议" + Integer.valueOf(plan.getTotal()) + "ml");

		// Runs 100 ms later on the view's queue; showTimeWave and updatePower both read measured
		// sizes, which are 0 before the view is laid out.
		mFragmentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				updatePower();
				showViewValue();
				updateGraph();
			}
		}, 100);
	}

	/**
	 * Only for device type "hat". It sends power, temperature and quality requests, restarts both
	 * pulses, then asks for drink and TDS records newer than lastSyncTime.
	 */
	private void syncCup() {
		if (ResHelper.getInstance(getActivity()).getDeviceType().equals("hat")) {
			// This dialog is the one later dismissed by checkBLEUIHandler or by the record failure
			// and end-of-list paths.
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

			Log.w("DrinkFragment_hat", "上次同步时间："
					+ lastSyncTime
					+ " "
					+ format.format((new Date(lastSyncTime * 1000L))));
			// The receiver subtracts the same 28800 s from each returned timestamp before storing
			// it.
			app.bleHelper.HAT_getdrinkRecord(lastSyncTime + 8 * 3600);// 加上GMT+8h
			app.bleHelper.HAT_getTDSTimeRecord(lastSyncTime + 8 * 3600);
		}
	}

	private void showViewValue() {
		// Displays the last values saved in preferences, so the screen is filled before any reply
		// arrives.
		if (cupMode == -1) {
			return;
		}

		// Integer.parseInt throws NumberFormatException if the stored string is not an integer.
		int restWater = Integer.parseInt(ResHelper.getInstance(getActivity())
				.getRestWater());

		int temp = Integer.parseInt(ResHelper.getInstance(getActivity())
				.getWaterTemp());
		showTemp(temp);

		mTDSTextView
				.setText(ResHelper.getInstance(getActivity()).getTDS());
		lastSyncTDSEnd = true;
	}

	/**
	 * Example: stored power 75 with powerWidth 400 gives 0.75 * 400 = 300 px. powerWidth keeps the
	 * first measurement, so repeated calls do not shrink the bar cumulatively.
	 */
	private void updatePower() {
		int power = Integer.parseInt(ResHelper.getInstance(getActivity())
				.getPower());

		mPowerTextView.setText(new StringBuilder(String.valueOf(power))
				.append("%").toString());

		ImageView powImgView = (ImageView) mFragmentView
				.findViewById(R.id.imageView_power_bar);
		ViewGroup.LayoutParams imgParams = powImgView.getLayoutParams();
		imgParams.width = Math.round((power / 100.0f) * powerWidth);
		powImgView.setLayoutParams(imgParams);
	}

	/**
	 * Created on the UI thread with the fragment, so the watcher thread's message dismisses the
	 * dialog on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler checkBLEUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (tipDialog != null) {
				tipDialog.dismiss();
			}
		}
	};

	/**
	 * Polls every 200 ms while a transfer is flagged. On disconnect it clears the flag and
	 * dismisses the dialog, and the next pass breaks out; the 60 s timer also ends it.
	 */
	class CheckBLEConnectionThread implements Runnable {
		@Override
		public void run() {
			while (true) {
				if (ResHelper.drinkRecordTransferCompleted != 1) {
					break;
				}

				if (ResHelper.blueConnectedStatus != 1) {
					ResHelper.drinkRecordTransferCompleted = 0;
					checkBLEUIHandler.sendEmptyMessage(0);
				}

				SystemClock.sleep(200);
			}
		}
	}
	
	/**
	 * Each tick sleeps 100 ms, so the default 100 ticks last about 10 s and the TDS budget of 300
	 * lasts about 30 s. A reply or a replacement pulse ends it early through stop.
	 */
	class ProgressRunable implements Runnable {
		public boolean stop = false;
		public float imgAlpha = 1.0f;
		public int timeout = 100;
		private int what = 0;

		public ProgressRunable(int taskType) {
			what = taskType;
			if (what == WaterTdsMessage) {
				timeout = 300;
			}
		}

		@Override
		public void run() {
			double sub = 0.1;
			// timeout-- >= 0 allows timeout + 1 ticks and leaves -1 on exhaustion. Alpha goes 1.0,
			// 1.1 (out of range, so sub flips to -0.1 and it steps back to 1.0), then down to
			// about 0 and back. arg1 carries alpha * 10 truncated to an int.
			while (true && timeout-- >= 0) {
				if (!stop) {
					if (imgAlpha > 1 || imgAlpha < 0) {
						sub = -sub;
						imgAlpha = (float) (imgAlpha + sub);
					}

					Message msg = Message.obtain();
					msg.what = what;
					msg.arg1 = (int) (imgAlpha * 10);
					mUIHandler.sendMessage(msg);

					try {
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}

					imgAlpha = (float) (imgAlpha + sub);
				} else {
					break;
				}
			}

			// The final message restores full opacity, and timeout is left at 0 so the tap
			// handlers will accept a new request.
			imgAlpha = 1.0f;
			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = (int) (imgAlpha * 10);

			// On a TDS timeout, arg2 carries -1 in the last message.
			if (what == WaterTdsMessage && timeout < 0) {
				msg.arg2 = timeout;
				timeout = 0;
			}
			timeout = 0;

			mUIHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs on the UI thread and turns arg1 tenths back into an alpha of 0..1 for the ring named by
	 * what.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			float imgAlpha = (msg.arg1 / 10.0f);

			switch (msg.what) {
			case WaterTempMessage: {
				mFragmentView.findViewById(R.id.ImageView_temp_ring).setAlpha(imgAlpha);
				mFragmentView.findViewById(R.id.ImageView_temp_ring).invalidate();

				break;
			}
			case WaterTdsMessage: {
				mFragmentView.findViewById(R.id.ImageView_tds_ring).setAlpha(imgAlpha);
				mFragmentView.findViewById(R.id.ImageView_tds_ring).invalidate();

				break;
			}
			default: {

			}
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		Map<String, Object> pMap = new HashMap<String, Object>();
		if (lastSyncTime > 0) {
			pMap.put("last_sync_drinktime", lastSyncTime);
		}

		ResHelper.getInstance(getActivity()).setPreference(pMap);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterBTReceiver();
	}

	/**
	 * The renderer built here is reused by every later updateChart.
	 */
	private void initChart() {
		mRenderer = genRenderer();
		genLineChart();
	}

	/**
	 * Axis ranges 0..24 and 0..30 match the width and height units used by genDataset, so plotted
	 * points fall inside the chart.
	 */
	private XYMultipleSeriesRenderer genRenderer() {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setAxisTitleTextSize(mCsd * 10);
		renderer.setChartTitleTextSize(mCsd * 10);

		renderer.setLabelsTextSize(20 * mCsd);
		renderer.setShowLegend(false);
		renderer.setShowAxes(false);
		renderer.setShowGridX(false);
		renderer.setShowGridY(false);

		renderer.setInScroll(false);

		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(Color.WHITE);
		r.setPointStyle(PointStyle.CIRCLE);
		r.setFillPoints(true);
		r.setLineWidth(4);
		renderer.addSeriesRenderer(r);

		renderer.setPointSize(8);
		renderer.setShowLabels(false);

		renderer.setXAxisMin(0);
		renderer.setXAxisMax(24);
		renderer.setXLabelsColor(Color.WHITE);
		renderer.setXLabels(3);
		renderer.setXLabelsAlign(Align.LEFT);

		renderer.setYAxisMin(0);
		renderer.setYAxisMax(30);
		renderer.setYLabels(3);
		renderer.setYLabelsAlign(Align.RIGHT);
		renderer.setYLabelsPadding(3);

		renderer.setAntialiasing(true);

		renderer.setYLabelsColor(0, Color.WHITE);

		renderer.setLabelsColor(Color.WHITE);
		renderer.setMarginsColor(Color.WHITE);

		renderer.setPanEnabled(false);
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.BLACK);
		// The margins leave 80 px at the left and 30 px at the bottom.
		renderer.setMargins(new int[] { 0, 80, 30, 0 });
		renderer.setMarginsColor(Color.BLACK);
		renderer.setZoomEnabled(false, false);

		return renderer;
	}

	/**
	 * Puts x at the minute of day and y at the running drink count. Example: 19.1 / 1440 ≈ 0.01326
	 * per minute, so a drink at minute 720 sits at x ≈ 0.5 + 9.55 = 10.05; y per drink is (30 -
	 * 0.85 - 0.5) / 30 = 0.955, so the third drink is at 0.85 + 2.865 = 3.715.
	 */
	private XYMultipleSeriesDataset genDataset(ArrayList<DrinkVO> mList) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYSeries tSeries;

		tSeries = new XYSeries("");

		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA);

		LinearLayout chartLayout = (LinearLayout) mFragmentView
				.findViewById(R.id.layout_chart);
		Log.e("高度", chartLayout.getHeight() + "");
		Log.e("宽度", chartLayout.getWidth() + "");

		float unitLengthOfMin = (width - startwidth - endWidth) / (24 * 60f);// 一分钟在x轴上的间隔距离
		float unitHeightOfTime = (height - startHeight - endHeight) / 30f;

		int times = 0;
		for (DrinkVO temp : mList) {
			int wLocation = retrieveTimeLength(temp.getDrinktime());
			double x = startwidth + (float) wLocation * unitLengthOfMin;
			tSeries.add(x, startHeight + (++times) * unitHeightOfTime);
		}

		dataset.addSeries(tSeries);

		return dataset;
	}

	/**
	 * Returns the yyyy-MM-dd prefix that drinktime strings begin with.
	 */
	private String getTodayTime() {
		showTimeMillis = System.currentTimeMillis();

		Date date = new Date(showTimeMillis);
		java.text.SimpleDateFormat df = new java.text.SimpleDateFormat(
				"yyyy-MM-dd", java.util.Locale.CHINA);
		return df.format(date);
	}

	/**
	 * Reloads today's drink records into the same mList object (clear then addAll), sets the count
	 * text, rebuilds the chart and resizes the wave. Unlike onResume, the pattern here is a prefix
	 * match.
	 */
	private void updateGraph() {
		String dateMatch = getTodayTime();
		Log.e("DateDetailFragment_hat", dateMatch);

		mList.clear();
		mFacade = new DrinkFacade(getActivity());

		ArrayList<DrinkVO> result = mFacade.getAllByCondition(null,
				"drinktime like ? and cup = 2", new String[] { dateMatch + "%" },
				null, "drinktime asc");

		mList.addAll(result);

		int drinkTimes = mList.size();
		int index = 1;

		// 打印当时喝水时间
		for (DrinkVO temp : mList) {
			Log.e("今天第" + index++ + "喝水时间", temp.getDrinktime());
		}

		((TextView) mFragmentView.findViewById(R.id.textViewNow))
				.setText(new StringBuilder(String.valueOf(drinkTimes))
						.append("次").toString());

		if (drinkTimes > 0) {
			DrinkVO nowDrink = mList.get(mList.size() - 1);

		}

		mDataset = genDataset(mList);
		// The first call builds the renderer and view; later calls swap in a new chart view that
		// uses the same renderer.
		if (mChartView != null) {
			updateChart();
		} else {
			initChart();
		}

		showTimeWave(drinkTimes);
	}

	/**
	 * Creates the chart view once, reusing the shared lp, and replaces it if it already exists.
	 */
	protected void genLineChart() {
		if (mChartView == null) {
			mLayout.removeAllViews();
			mChartView = ChartFactory.getLineChartView(mFragmentView.getContext(),
					mDataset, mRenderer);
			mLayout.addView(mChartView, lp);
		} else {
			updateChart();
		}
	}

	/**
	 * Each update discards the old GraphicalView and inflates a new one from mDataset, instead of
	 * repainting the old one.
	 */
	private void updateChart() {
		mLayout.removeAllViews();
		mChartView = ChartFactory.getLineChartView(mLayout.getContext(),
				mDataset, mRenderer);
		mLayout.addView(mChartView, lp);
	}

	/**
	 * Reads HH at characters 11-12 and mm at 14-15 of the fixed pattern; HH 08 and mm 30 give 8 *
	 * 60 + 30 = 510. A shorter string throws StringIndexOutOfBoundsException.
	 */
	private int retrieveTimeLength(String str) {
		int hour = Integer.parseInt(str.substring(11, 13));// yyyy-MM-dd HH:mm:ss
		int minutes = Integer.parseInt(str.substring(14, 16));// yyyy-MM-dd HH:mm:ss
		return hour * 60 + minutes;
	}

	/**
	 * 接收水杯蓝牙返回数据的广播
	 * */
	private BroadcastReceiver BleBroadcastReceiver = new BroadcastReceiver() {
		// Each branch treats status 0 as success; any other status shows a toast and skips the
		// payload.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("cupwatertempReturnTag")) {
				int status = intent.getExtras().getInt(
						"BleHelperService.onBleReceiver.status");

				if (status != 0) {
					CommonUtil.displayToast(getActivity()
							.getApplicationContext(), "获取当前水温失败");
				} else {
					byte data[] = intent.getExtras().getByteArray(
							"BleHelperService.onBleReceiver.data");

					// The first four bytes hold the temperature; it is saved as a string
					// preference before being shown.
					int temp = bytesToInt(data, 0);

					Map<String, Object> pMap = new HashMap<String, Object>();
					pMap.put("water_temp_tag",
							new StringBuilder(String.valueOf(temp)).toString());
					ResHelper.getInstance(getActivity()).setPreference(pMap);

					showTemp(temp);

					// A reply ends the pulse early, and its final message restores the ring.
					if (waterTempRunable != null) {
						waterTempRunable.stop = true;
					}
				}
			} else if (action.equals("cupwaterqualityReturnTag")) {
				int status = intent.getExtras().getInt(
						"BleHelperService.onBleReceiver.status");
				if (status != 0) {
					CommonUtil.displayToast(getActivity()
							.getApplicationContext(), "获取当前水质失败");
				} else {
					byte data[] = intent.getExtras().getByteArray(
							"BleHelperService.onBleReceiver.data");
					// Bytes 0 and 1 are single values and bytes 2-3 hold TDS. The raw TDS is
					// stored, and only the display is clamped to 0..999 (e.g. 1200 is stored but
					// shows 999); bytesToShort is never negative, so only 0 reaches the lower
					// clamp.
					int tds = bytesToShort(data, 2);
					int alkaline = data[0] & 0xFF;
					int acid = data[1] & 0xFF;

					Map<String, Object> pMap = new HashMap<String, Object>();
					pMap.put("tds_tag",
							new StringBuilder(String.valueOf(tds)).toString());
					ResHelper.getInstance(getActivity()).setPreference(pMap);

					if (tds > 999) {
						tds = 999;
					}

					if (tds <= 0) {
						tds = 0;
					}

					mTDSTextView.setText(new StringBuilder(String
							.valueOf(tds)).toString());
					lastSyncTDSEnd = true;

					if (waterTdsRunable != null) {
						waterTdsRunable.stop = true;
					}
				}
			} else if (action.equals("cuppowerReturnTag")) {
				int status = intent.getExtras().getInt(
						"BleHelperService.onBleReceiver.status");
				if (status != 0) {
					CommonUtil.displayToast(getActivity()
							.getApplicationContext(), "获取水杯电量失败");
				} else {
					byte data[] = intent.getExtras().getByteArray(
							"BleHelperService.onBleReceiver.data");

					// Clamped before storing, so updatePower never scales the bar past powerWidth.
					int power = bytesToInt(data, 0);
					if (power > 100) {
						power = 100;
					}

					Map<String, Object> ppMap = new HashMap<String, Object>();
					ppMap.put("power_tag",
							new StringBuilder(String.valueOf(power)).toString());
					ResHelper.getInstance(getActivity()).setPreference(ppMap);

					updatePower();
				}
			} else if (action.equals("cuphat_getdrinkRecordReturnTag")) {
				int status = intent.getExtras().getInt(
						"BleHelperService.onBleReceiver.status");

				if (status != 0) {
					if (tipDialog != null) {
						tipDialog.dismiss();
					}

					CommonUtil.displayToast(getActivity()
							.getApplicationContext(), "同步饮水记录失败");
				} else {
					byte data[] = intent.getExtras().getByteArray(
							"BleHelperService.onBleReceiver.data");

					// One record arrives per broadcast; -1 ends the list and triggers a graph
					// refresh. Other timestamps are shifted back by 28800 s and inserted only if
					// no cup-2 row has the identical drinktime string, so a repeated sync does not
					// duplicate rows.
					int timestamp = bytesToInt(data, 0);

					if ((timestamp != -1)) {
						timestamp -= 28800;

						long drinkid = System.currentTimeMillis();
						DrinkVO drinkVO = new DrinkVO();
						drinkVO.setDrinkid(String.valueOf(drinkid));
						drinkVO.setDrinkwater(0);
						drinkVO.setState(0);
						drinkVO.setDrinktime(format.format(new Date(
								timestamp * 1000L)));
						drinkVO.setTemp(0);
						drinkVO.setTds(0);
						drinkVO.setCup(2);
						drinkVO.setPlanid(planid);

						ArrayList<DrinkVO> list = mFacade
								.getAllByCondition(
										null,
										"drinktime = ? and cup = 2",
										new String[] { drinkVO
												.getDrinktime() }, null,
										"drinktime asc");

						if (list == null || list.size() == 0) {
							mFacade.insert(drinkVO);
						}
					} else {
						updateGraph();
					}

					java.util.Calendar c = java.util.Calendar.getInstance();
					// For a 13-digit millisecond count, the first 10 digits are the whole seconds.
					// This runs on every successful reply, including the end marker.
					lastSyncTime = Integer.parseInt(String.valueOf(c.getTime().getTime()).substring(0, 10));
					Map<String, Object> pMap = new HashMap<String, Object>();
					pMap.put("last_sync_drinktime", lastSyncTime);
					ResHelper.getInstance(getActivity()).setPreference(pMap);

					Log.w("DrinkFragment_hat",
							"本次同步时间："
									+ lastSyncTime
									+ " "
									+ format.format((new Date(
											lastSyncTime * 1000L))));
				}
			} else if (action.equals("cuphat_gettdsRecordReturnTag")) {
				int status = intent.getExtras().getInt(
						"BleHelperService.onBleReceiver.status");

				if (status != 0) {
					if (tipDialog != null) {
						tipDialog.dismiss();
					}

					CommonUtil.displayToast(getActivity().getApplicationContext(), "获取TDS值记录失败");
				} else {
					byte data[] = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");

					// A 4-byte payload of -1 ends the TDS list and dismisses the dialog. Other
					// payloads are 8 bytes: a timestamp, then the TDS value.
					if (data.length == 4) {
						int timestamp = bytesToInt(data, 0);
						if (timestamp == -1) {
							if (tipDialog != null) {
								tipDialog.dismiss();
							}

							return;
						}
					}

					int timestamp = bytesToInt(data, 0);
					int tds = bytesToInt(data, 4);

					long drinkid = System.currentTimeMillis();
					DrinkVO drinkVO = new DrinkVO();
					drinkVO.setDrinkid(String.valueOf(drinkid));
					drinkVO.setDrinkwater(0);
					drinkVO.setState(0);
					// The int subtraction happens first and the result is widened by 1000L; rows
					// are stored as cup 3, so the cup = 2 drink queries never pick them up.
					drinkVO.setDrinktime(format.format(new Date((timestamp - 28800) * 1000L)));
					drinkVO.setTemp(0);
					drinkVO.setTds(tds);
					drinkVO.setCup(3);
					drinkVO.setPlanid(planid);

					Log.e("TDS测试", "时间[" + drinkVO.getDrinktime() + "] TDS[ " + drinkVO.getTds() + "]");

					ArrayList<DrinkVO> list = mFacade.getAllByCondition(null, "drinktime = ? and cup = 3", new String[] { drinkVO.getDrinktime() }, null, "drinktime asc");
					if (list == null || list.size() == 0) {
						mFacade.insert(drinkVO);
					}

					return;
				}
			}
		}
	};
}
