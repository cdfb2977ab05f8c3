/*
 * Shows a month's drinking statistics from records whose cup is 0 or 1. onCreateView sets up the
 * facades, formats and chart container, then calls updateTimeShow for the current time and
 * registers a slider listener that repeats that work for any chosen month. updateTimeShow loads
 * the month's records into mList, groups them by day in mDateMap, sums daily volumes into a chart
 * dataset, counts days above the plan total and writes the totals to text views. Separately,
 * retrieveFocusDays runs one count query per day to find the days with any record. showTimeMillis
 * is the shared state that says which month is shown.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.dialog.WheelDatePickerDialog;
import com.gardanex.watermaster.facade.DrinkFacade;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.util.CommonUtil;
import com.gardanex.watermaster.util.DeviceInfoUtil;
import com.gardanex.watermaster.widget.MyRoundProgressBar;
import com.gardanex.watermaster.widget.MyTasksCompletedView;
import com.gz.dateslider.SliderContainer;
import com.utils.LundarToSolar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 饮水量详情
 * 
 * @ClassName: MonthDetailFragment
 * 
 */
@SuppressLint("SimpleDateFormat")
public class MonthDetailFragment extends Fragment {
	private View mFragment;

	/**
	 * Millisecond time of the shown month; set to now in onCreateView and to the slider's time on
	 * each change, then read by updateTimeShow.
	 */
	private long showTimeMillis = 0;
	/**
	 * Reused by updateTimeShow to split showTimeMillis into year and one-based month.
	 */
	private Calendar cal = Calendar.getInstance(Locale.CHINA);
	/**
	 * yyyy-MM key of the shown month, used inside the LIKE pattern of the month query.
	 */
	private String dateMatch;
	/**
	 * Pattern with the localized year and month words between the fields, built in onCreateView
	 * because it needs the activity's strings.
	 */
	private SimpleDateFormat format;
	private SimpleDateFormat formatMatch = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
	private DrinkFacade mFacade;// 数据操作类
	private AppConnHelper mConnHelper;
	private XYMultipleSeriesDataset mDataset = null;
	private XYMultipleSeriesRenderer mRenderer = null;
	private LinearLayout mLayout;
	private GraphicalView mChartView;
	private ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	/**
	 * Selects which chart type updateTimeShow rebuilds once a chart view already exists.
	 */
	private boolean isBar = true;
	/**
	 * Scale from DeviceInfoUtil, multiplied into chart text sizes, bar width and point size; 2.0
	 * until onCreateView replaces it.
	 */
	private float mCsd = 2.0f;
	/**
	 * Records of the shown month, replaced on each updateTimeShow and never left null by it.
	 */
	private ArrayList<DrinkVO> mList = new ArrayList<DrinkVO>();
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, ArrayList<DrinkVO>> mDateMap = new HashMap<Integer, ArrayList<DrinkVO>>();
	private boolean viewMore = true;// 是否添加图标
	private String unit = "ml";
	private MyTasksCompletedView taskView;
	private SliderContainer mContainer;
	private int mark = 0;// 0正常
	protected WheelDatePickerDialog dialog;// 时间选择

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_month_detail_v2, null);
		// Read before initChart runs, because genRenderer multiplies sizes by mCsd.
		mCsd = DeviceInfoUtil.getDeviceCsd(mFragment.getContext());

		mFacade = new DrinkFacade(getActivity());
		mConnHelper = AppConnHelper.getInstance(getActivity());
		unit = ResHelper.getInstance(getActivity()).getUnitDrink();
		mLayout = (LinearLayout) mFragment.findViewById(R.id.layoutChart);

		taskView = (MyTasksCompletedView) mFragment.findViewById(R.id.tasks_view);

		format = new SimpleDateFormat("yyyy" + getActivity().getString(R.string.year) + "MM"
				+ getActivity().getString(R.string.month), Locale.CHINA);

		// 初始化系统时间 start
		showTimeMillis = System.currentTimeMillis();
		// Runs after mFacade, mLayout and both formats are set, since it uses them; on this first
		// call mChartView is null, so initChart builds the renderer and chart.
		updateTimeShow();

		// 初始化系统时间 end
		initDateSelect();
		focusDays = 0;
		// A fresh Calendar is passed because retrieveFocusDays changes the day field of the
		// calendar it is given.
		retrieveFocusDays(Calendar.getInstance());
		((TextView) mFragment.findViewById(R.id.textView_days)).setText(focusDays + "");
		return mFragment;
	}

	/**
	 * Count produced by retrieveFocusDays; reset to 0 before each call and shown in textView_days.
	 */
	int focusDays = 0;

	/**
	 * 获取关注天数
	 * 
	 * @param selectedTime
	 */
	private void retrieveFocusDays(Calendar selectedTime) {
		int year = selectedTime.get(Calendar.YEAR);
		int month = selectedTime.get(Calendar.MONTH) + 1;
		// Day count of the month for the year and one-based month.
		int daynumberDays = LundarToSolar.iGetSYearMonthDays(year, month);
		// 当前时间
		int curDay = Calendar.getInstance().get(Calendar.DATE);
		int curMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
		SimpleDateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd");
		String dateKey;
		focusDays = 0;
		int drinkCount;
		for (int i = 0; i < daynumberDays; i++) {
			selectedTime.set(Calendar.DATE, (i + 1));
			dateKey = formatTime.format(selectedTime.getTime());
			// A day counts once it has at least one cup 0 or 1 record whose drinktime starts with
			// that yyyy-MM-dd.
			drinkCount = mFacade.queryCount(null, "drinktime like ? and cup in (0, 1)", new String[] { dateKey + "%" }, null,
					"drinktime asc");
			if (drinkCount > 0) {
				focusDays++;
			}
			// Counting stops at today's day number when the selected month is not before
			// the current one, so later days of the current month are never queried.
			if (curDay == (i + 1) && year * 12 + month >= Calendar.getInstance().get(Calendar.YEAR) * 12 + curMonth) {// 如果选择日期大于当前月的话
				break;
			}
		}
	}

	/**
	 * 时间选择
	 */
	private void initDateSelect() {
		mContainer = (SliderContainer) mFragment.findViewById(R.id.dateSliderContainer);
		// Each slider change reloads the month statistics and recounts focus days for the new
		// time.
		mContainer.setOnTimeChangeListener(new SliderContainer.OnTimeChangeListener() {
			@Override
			public void onTimeChange(Calendar time) {
				showTimeMillis = time.getTimeInMillis();
				updateTimeShow();

				focusDays = 0;
				// The listener's own Calendar is passed, so its day field is changed by the count.
				retrieveFocusDays(time);

				((TextView) mFragment.findViewById(R.id.textView_days)).setText(focusDays + "");
			}

		});

		mContainer.setMinuteInterval(1);
		mContainer.setTime(Calendar.getInstance());
	}

	/***
	 * 拉起时间选择
	 */
	private WheelDatePickerDialog showDateDialog(WheelDatePickerDialog dialog, final int[] init, boolean reset,
			WheelDatePickerDialog.OnPositiveClickListener listener) {
		if (reset || dialog == null) {
			dialog = new WheelDatePickerDialog(getActivity().getWindow().getDecorView(), true, true, false);

			dialog.setOnPositiveListener(listener);

			dialog.setTextSize(22);
		}

		try {
			dialog.show();

			dialog.updateWheel(init[0], init[1], init[2]);
		} catch (Exception e) {
			// On a first failure, retries once with a newly built dialog. A second failure is only
			// printed. The dialog returned is the rebuilt one then.
			if (!reset) {
				dialog = showDateDialog(dialog, init, true, listener);
			} else {
				e.printStackTrace();
			}
		}
		return dialog;
	}

	/**
	 * 显示图表上方的统计信息
	 */
	private void genChartBaseInfo(int allDrink, int planDrinkTotal, int cupTimes, int planDrinkTimes, int matchDays) {
		TextView allTV = (TextView) mFragment.findViewById(R.id.textView_month_total);
		TextView dayTV = (TextView) mFragment.findViewById(R.id.textView_match_days);
		TextView timesTV = (TextView) mFragment.findViewById(R.id.textView_times);
		allTV.setText(allDrink + "");
		dayTV.setText(matchDays + "");
		timesTV.setText(cupTimes + "");

	}

	private void updateTimeShow() {
		Date date = new Date(showTimeMillis);

		dateMatch = formatMatch.format(date);

		// The yyyy-MM key is wrapped in % on both sides, so any drinktime containing it matches;
		// the cup filter is the same as in retrieveFocusDays.
		mList = mFacade.getAllByCondition(null, "drinktime like ?  and cup in (0, 1)", new String[] { "%" + dateMatch + "%" },
				null, "drinktime asc");
		// A null result becomes an empty list so the loop and size() below still work.
		if (mList == null) {
			mList = new ArrayList<DrinkVO>();
		}
		// The map is a field, so without clearing, days of the previously shown month would mix
		// in.
		mDateMap.clear();// 清空数据

		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;

		int dayAll = LundarToSolar.iGetSYearMonthDays(year, month);

		int allDrink = 0;// 月总饮水量

		double[] dataSets = new double[dayAll];
		// Number of records, not their volume.
		int cupTimes = mList.size();

		String nowDate;

		int day;
		int drink;
		for (DrinkVO item : mList) {
			nowDate = CommonUtil.getDate(item.getDrinktime());
			if (nowDate.lastIndexOf("-") >= 0) {
				// The day is read from the text after the last '-' of the formatted date and made
				// zero-based, e.g. a date ending in -07 gives index 6.
				day = Integer.valueOf(nowDate.substring(nowDate.lastIndexOf("-") + 1)) - 1;
				if (day >= 0) {
					drink = item.getDrinkwater();
					if (day <= dayAll) {
						dataSets[day] += drink;
						allDrink += drink;

						ArrayList<DrinkVO> list = mDateMap.get(day);
						if (list == null) {
							list = new ArrayList<DrinkVO>();
						}

						list.add(item);
						mDateMap.put(day, list);
					}
				}
			}
		}

		PlanFacade facade = new PlanFacade(getActivity());
		// Plan of the current user; planDrinkTotal is its total times 30, e.g. total 2000 gives
		// 60000, and with every 200 planDrinkTimes is 60000 * 30 / 200 = 9000, all in integer
		// arithmetic.
		PlanVO planVO = facade.getById(new UserFacade(getActivity()).getMyInfo().getPlanid());

		int matchDays = 0;
		String planid = null;
		int total = 0;

		int planDrinkTimes = 0;
		int planDrinkTotal = Integer.valueOf(planVO.getTotal()) * 30;// 大约一个月
		planDrinkTimes = planDrinkTotal * 30 / Integer.valueOf(planVO.getEvery());
		PlanVO plan;

		// Each day's volumes are summed while the plan total is looked up only when a record's
		// planid differs from the last one found. total and planid carry over between records and
		// days, and a day counts only when its sum is strictly above the total, e.g. 800 + 1500 =
		// 2300 against 2000 counts, exactly 2000 does not.
		for (int item : mDateMap.keySet()) {
			ArrayList<DrinkVO> list = mDateMap.get(item);
			if (list.size() > 0) {
				int drinkDay = 0;
				for (DrinkVO drinkItem : list) {
					drinkDay += drinkItem.getDrinkwater();

					String planid2 = drinkItem.getPlanid();
					if (planid != null && planid.equals(planid2)) {
						continue;
					}

					// The user's plan is reused without a query when the ids match.
					if (planid2.equals(planVO.getPlanid())) {
						plan = planVO;
					} else {
						plan = facade.getById(planid2);
					}

					// When no plan is found, the previous total stays in use.
					if (plan != null) {
						total = Integer.valueOf(plan.getTotal());
						planid = planid2;
					}

				}

				if (drinkDay > total) {
					matchDays++;
				}

			}
		}

		// The dataset is built before the chart code below, which reads mDataset.
		mDataset = genDataset(dataSets);

		genChartBaseInfo(allDrink, planDrinkTotal, cupTimes, planDrinkTimes, matchDays);
		// After the first chart, the view is rebuilt on each update so it draws the new dataset;
		// initChart runs only once and makes the renderer that every later chart reuses.
		if (mChartView != null) {
			if (!isBar) {
				changeToLineChart();
			} else {
				changeToBarChart();
			}
		} else {
			initChart();
		}

		viewMore = false;

	}

	private void initChart() {
		mRenderer = genRenderer();
		genBarChart();
	}

	/**
	 * 
	 * 方法说明:折线图 X 方向上应用参数 还是使用固定数据吧
	 */
	private XYMultipleSeriesRenderer genRenderer() {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setAxisTitleTextSize(10 * mCsd);// 轴数字大小
		renderer.setChartTitleTextSize(10 * mCsd);
		renderer.setLabelsTextSize(6 * mCsd);
		// 不显示图例
		renderer.setShowLegend(false);
		renderer.setShowAxes(false);
		// 显示网格
		renderer.setShowGridX(true);
		renderer.setGridColor(Color.rgb(208, 208, 208));

		renderer.setInScroll(false);

		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(Color.rgb(0xa1, 0xd8, 0x13));
		renderer.addSeriesRenderer(r);

		renderer.setXAxisMin(0.0);
		renderer.setXAxisMax(31.5d);
		renderer.setXLabelsColor(Color.BLACK);
		renderer.setXLabels(10);
		renderer.setXLabelsAlign(Paint.Align.LEFT);

		renderer.setYAxisMin(0);
		renderer.setYAxisMax(3000d);
		renderer.setYLabels(10);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsColor(0, Color.rgb(160, 160, 160));
		renderer.setLabelsColor(Color.BLACK);
		renderer.setMarginsColor(Color.WHITE);
		renderer.setPanEnabled(false);

		renderer.setBarWidth(4.0f * mCsd);
		renderer.setPointSize(4.0f * mCsd);
		// Margins in the order top, left, bottom, right; the 40 on the left holds the
		// right-aligned Y labels.
		renderer.setMargins(new int[] { 0, 40, 0, 0 });
		renderer.setZoomEnabled(false, false);

		return renderer;
	}

	/**
	 * Puts every value into one CategorySeries and converts it to an XY series, where index k
	 * becomes the point at x = k + 1, so day 1 sits at x = 1.
	 */
	private XYMultipleSeriesDataset genDataset(double[] v) {

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		{
			CategorySeries series = new CategorySeries("");
			int seriesLength = v.length;
			for (int k = 0; k < seriesLength; k++) {
				series.add(v[k]);
			}
			// 添加数据集
			dataset.addSeries(series.toXYSeries());
		}
		return dataset;
	}

	/**
	 * Creates the bar chart view only when none exists; otherwise it only repaints the current
	 * view.
	 */
	protected void genBarChart() {
		if (mChartView == null) {
			mLayout.removeAllViews();
			mChartView = ChartFactory.getBarChartView(mFragment.getContext(), mDataset, mRenderer,
					BarChart.Type.DEFAULT);
			mLayout.addView(mChartView, lp);
		} else {
			mChartView.repaint();
		}
	}

	protected void genLineChart() {
		if (mChartView == null) {
			mLayout.removeAllViews();
			mChartView = ChartFactory.getLineChartView(mFragment.getContext(), mDataset, mRenderer);
			mLayout.addView(mChartView, lp);
		} else {
			mChartView.repaint();
		}
	}

	/**
	 * Always replaces the chart view, so it is built from the current mDataset.
	 */
	private void changeToBarChart() {
		mLayout.removeAllViews();
		mChartView = ChartFactory.getBarChartView(mLayout.getContext(), mDataset, mRenderer, BarChart.Type.DEFAULT);
		mLayout.addView(mChartView, lp);
	}

	private void changeToLineChart() {
		mLayout.removeAllViews();
		mChartView = ChartFactory.getLineChartView(mLayout.getContext(), mDataset, mRenderer);
		mLayout.addView(mChartView, lp);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				return;
			}

		}
	};

	/**
	 * Resets a MyTasksCompletedView or MyRoundProgressBar to 0, then in run raises its progress by
	 * one every 100 ms until the target, e.g. from 0 to 50 in about 5 seconds. Views of other
	 * types are never updated.
	 */
	class ProgressRunable implements Runnable {

		private int mTotalProgress;
		private int mCurrentProgress;

		private View progressView;

		public ProgressRunable(View progressView, int mCurrentProgress, int mTotalProgress) {
			this.mTotalProgress = mTotalProgress;
			this.mCurrentProgress = mCurrentProgress;
			this.progressView = progressView;

			if (progressView instanceof MyTasksCompletedView) {
				((MyTasksCompletedView) progressView).setProgress(0);
			} else if (progressView instanceof MyRoundProgressBar) {
				((MyRoundProgressBar) progressView).setProgress(0);
			}
		}

		@Override
		public void run() {
			// When the start value is already at or above the target, the loop never runs and the
			// view stays at 0.
			while (mCurrentProgress < mTotalProgress) {
				mCurrentProgress += 1;

				if (progressView instanceof MyTasksCompletedView) {
					((MyTasksCompletedView) progressView).setProgress(mCurrentProgress);
				} else if (progressView instanceof MyRoundProgressBar) {
					((MyRoundProgressBar) progressView).setProgress(mCurrentProgress);
				}

				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
