/*
 * Shows one month of drinking records: for each day of the chosen month it counts matching rows
 * through DrinkFacade, keeps the per-day counts, the total, the number of days with any drink and
 * the average per such day, and draws the counts as a bar chart. onCreateView does this for the
 * current month, and the date slider's listener repeats the same count-then-redraw steps for each
 * month the user picks. retrieveDrinkData fills the shared fields that the text views and
 * UpdateGraph then read, so it must run before both.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.dialog.WheelDatePickerDialog;
import com.gardanex.watermaster.facade.DrinkFacade;
import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.util.DeviceInfoUtil;
import com.gardanex.watermaster.widget.MyTasksCompletedView;
import com.gz.dateslider.SliderContainer;
import com.utils.LundarToSolar;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class MonthDetailFragment_hat extends Fragment {
	private MyTasksCompletedView taskView;
	protected WheelDatePickerDialog dialog;
	private AppConnHelper mConnHelper;
	private DrinkFacade mFacade;
	private View mFragment;
	private LinearLayout mLayout;
	private GraphicalView mChartView;
	/**
	 * Day keys built with this pattern serve as prefixes in the drinktime LIKE query, so they only
	 * match rows whose drinktime starts with the same date text.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	private XYMultipleSeriesDataset mDataset = null;
	private XYMultipleSeriesRenderer mRenderer = null;
	private ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	private SliderContainer mContainer;
	/**
	 * Density scale for chart text and bar sizes; onCreateView replaces it with the device value
	 * before any chart is built.
	 */
	private float mCsd = 2.0f;
	private ArrayList<DrinkVO> mList = new ArrayList<DrinkVO>();
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, ArrayList<DrinkVO>> mDateMap = new HashMap<>();
	private boolean viewMore = true;
	private String unit = "ml";
	private int mark = 0;
	/**
	 * Per-day counts for the selected month, where index 0 is day 1; its length is the month's day
	 * count, and entries after the day the loop stops at stay 0.
	 */
	private double[] monthDataArray = null;
	private double totalDrinkTimes = 0;
	private String aveDrinkTimes = null;
	private int focusDays = 0;
	private String dateMatch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_month_detail_hat_v1,
				null);
		// mCsd must be set before UpdateGraph runs, since genRenderer scales text and bar sizes by
		// it.
		mCsd = DeviceInfoUtil.getDeviceCsd(mFragment.getContext());
		mFacade = new DrinkFacade(getActivity());
		mConnHelper = AppConnHelper.getInstance(getActivity());
		unit = ResHelper.getInstance(getActivity()).getUnitDrink();
		mLayout = (LinearLayout) mFragment.findViewById(R.id.layoutChart);
		this.taskView = (MyTasksCompletedView) mFragment
				.findViewById(R.id.tasks_view);
		// Starts with the current month; the "##" format shows the total with no decimals, so 17.0
		// appears as 17.
		retrieveDrinkData(Calendar.getInstance());
		((TextView) mFragment.findViewById(R.id.textView_month_total))
				.setText(new DecimalFormat("##").format(totalDrinkTimes));
		((TextView) mFragment.findViewById(R.id.textView_average_time))
				.setText(aveDrinkTimes);
		UpdateGraph();
		((TextView) mFragment.findViewById(R.id.textView_days)).setText(""
				+ focusDays);
		initDateSelect();
		return mFragment;
	}

	/**
	 * Each slider change recomputes the chosen month and refreshes the three labels and the chart,
	 * the same steps onCreateView takes for the first month.
	 */
	private void initDateSelect() {
		mContainer = (SliderContainer) mFragment
				.findViewById(R.id.dateSliderContainer);
		mContainer
				.setOnTimeChangeListener(new SliderContainer.OnTimeChangeListener() {
					@Override
					public void onTimeChange(Calendar time) {
						int month = time.get(Calendar.MONTH) + 1;
						retrieveDrinkData(time);
						((TextView) mFragment.findViewById(R.id.textView_days))
								.setText(new StringBuilder().append(focusDays)
										.toString());
						((TextView) mFragment
								.findViewById(R.id.textView_month_total))
								.setText(new DecimalFormat("##")
										.format(totalDrinkTimes));
						((TextView) mFragment
								.findViewById(R.id.textView_average_time))
								.setText(aveDrinkTimes);
						UpdateGraph();
					}
				});
		mContainer.setMinuteInterval(1);
		// 当前时间
		mContainer.setTime(Calendar.getInstance());
	}

	/**
	 * Counts, for each day of the month in selectedTime, the rows whose drinktime starts with that
	 * day's date, with editstate not 2 and cup equal to 2. It changes the caller's Calendar: the
	 * day of month is set on each pass and is left at the last day visited.
	 */
	private void retrieveDrinkData(Calendar selectedTime) {
		// The totals are reset on every call because the same fields are reused each time a month
		// is picked.
		totalDrinkTimes = 0;
		int year = selectedTime.get(Calendar.YEAR);
		int month = selectedTime.get(Calendar.MONTH) + 1;
		// The day count for the year and 1-based month sizes monthDataArray and bounds the loop.
		int daynumberDays = LundarToSolar.iGetSYearMonthDays(year, month);
		monthDataArray = new double[daynumberDays];
		int curDay = Calendar.getInstance().get(Calendar.DATE);
		int curMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
		focusDays = 0;
		for (int i = 0; i < daynumberDays; i++) {
			selectedTime.set(Calendar.DATE, i + 1);
			String dateKey = format.format(selectedTime.getTime());
			// One query per day; a day with no rows yields 0 and leaves focusDays unchanged.
			int drinkCount = mFacade.queryCount(null,
					"drinktime like ? and editstate <> 2 and cup = 2",
					new String[] { dateKey + "%" }, null, "drinktime asc");
			if (drinkCount > 0) {
				focusDays++;
			}
			totalDrinkTimes = totalDrinkTimes + drinkCount;
			monthDataArray[i] = drinkCount;
			// When the selected month is at or after the current one, counting stops at
			// today's day of month, so later days are neither queried nor counted.
			if (curDay == (i + 1) && year * 12 + month >= Calendar.getInstance().get(Calendar.YEAR) * 12 + curMonth) {
				break;
			}
		}
		// The average divides by the days that had any drink, not by the days in the month: 20
		// drinks over 8 such days gives "2.5". With no such days it is "0" instead of a division
		// by zero.
		DecimalFormat df = new DecimalFormat("##0.0");
		if (focusDays > 0) {
			aveDrinkTimes = df.format(totalDrinkTimes / focusDays);
		} else {
			aveDrinkTimes = "0";
		}
	}

	/**
	 * monthDataArray becomes a new dataset on every call. The first call builds the renderer and
	 * the chart view; later calls replace the chart view with one made from the new dataset and
	 * the same renderer.
	 */
	private void UpdateGraph() {
		mDataset = genDataset(monthDataArray);
		if (mChartView != null) {
			changeToBarChart();
		} else {
			initChart();
		}
	}

	private void initChart() {
		mRenderer = genRenderer();
		genBarChart();
	}

	/**
	 * Axis ranges are fixed rather than taken from the data: x runs from 0 to 31 so up to 31 daily
	 * bars fit, and y runs from 0 to 31.
	 */
	private XYMultipleSeriesRenderer genRenderer() {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setAxisTitleTextSize(10 * mCsd);
		renderer.setChartTitleTextSize(10 * mCsd);
		renderer.setLabelsTextSize(6 * mCsd);
		renderer.setShowLegend(false);
		renderer.setShowCustomTextGrid(true);
		renderer.setShowAxes(false);
		renderer.setShowGridX(true);
		renderer.setGridColor(Color.rgb(208, 208, 208));
		renderer.setInScroll(false);
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.setColor(Color.rgb(161, 216, 19));
		renderer.addSeriesRenderer(seriesRenderer);

		// 设置长宽 y轴范围
		renderer.setXAxisMin(0);
		renderer.setXAxisMax(31);
		renderer.setXLabelsColor(Color.BLACK);
		renderer.setXLabels(10);
		renderer.setXLabelsAlign(Paint.Align.LEFT);
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(31);
		// Automatic y labels are turned off, and the loop adds text labels at 0, 6, 12, 18, 24 and
		// 30 (the next step, 36, is past 31).
		renderer.setYLabels(0);
		for (int i = 0; i <= 31; i = i + 6) {
			renderer.addYTextLabel(i, i + "");
		}
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsColor(0, Color.rgb(160, 160, 160));
		renderer.setLabelsColor(Color.BLACK);

		renderer.setMarginsColor(Color.WHITE);
		renderer.setPanEnabled(false); // 设置拖动
		// Bar width and point size scale with mCsd, like the text sizes.
		renderer.setBarWidth(4 * mCsd);
		renderer.setPointSize(4 * mCsd);
		// achartengine reads margins as top, left, bottom, right, so only the left side gets
		// space, which leaves room for the y labels.
		renderer.setMargins(new int[] { 0, 40 ,0,0});
		renderer.setZoomEnabled(false, false);// 设置放大缩小
		return renderer;
	}

	/**
	 * Each value becomes one category, and toXYSeries places them at x = 1, 2, 3 and so on, so day
	 * d's count is drawn at x = d within the 0 to 31 axis.
	 */
	private XYMultipleSeriesDataset genDataset(double[] values) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		CategorySeries series = new CategorySeries("");
		for (double k : values) {
			series.add(k);
		}
		dataset.addSeries(series.toXYSeries());
		return dataset;
	}

	
	/**
	 * Creates the chart view only when none exists and otherwise just repaints; UpdateGraph
	 * reaches it only through initChart while mChartView is null.
	 */
	protected void genBarChart() {
		if (mChartView == null) {
			mLayout.removeAllViews();
			mChartView = ChartFactory.getBarChartView(mFragment.getContext(),
					mDataset, mRenderer, BarChart.Type.DEFAULT);
			mLayout.addView(mChartView, lp);
		} else {
			mChartView.repaint();
		}
	}

	/**
	 * Drops the current chart view and adds a new one so the new dataset is shown; it reuses
	 * mRenderer from the first build, so that renderer must already exist.
	 */
	private void changeToBarChart() {
		mLayout.removeAllViews();
		mChartView = ChartFactory.getBarChartView(mLayout.getContext(), mDataset,
				mRenderer, BarChart.Type.DEFAULT);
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
}
