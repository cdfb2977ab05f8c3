/*
 * Shows the drink records of one chosen day: a date label with previous and next buttons and a
 * wheel date picker, a list of that day's records, a line chart of the amount drunk so far by each
 * hour, and a coloured verdict comparing the day's sum with a plan total. Every date change goes
 * through updateTimeShow, which reloads mList from DrinkFacade, rebuilds the chart dataset, calls
 * updateData for the verdict and then refreshes the list adapter. The adapter wraps this same
 * mList object, so mList is cleared and refilled in place and never replaced.
 */
package com.gardanex.watermaster.fragment;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.adapter.DrinkListAdapter;
import com.gardanex.watermaster.dialog.WheelDatePickerDialog;
import com.gardanex.watermaster.dialog.WheelDatePickerDialog.OnPositiveClickListener;
import com.gardanex.watermaster.facade.DrinkFacade;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.util.CommonUtil;
import com.gardanex.watermaster.util.DeviceInfoUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class CopyOfDateDetailFragment extends Fragment {
	private GraphicalView mChartView;
	private LinearLayout mLayout;
	/**
	 * Instant whose calendar date is shown; it stays 0 until the delayed first load in
	 * onCreateView sets it to the current time.
	 */
	private long showTimeMillis = 0L;
	private Calendar cal = Calendar.getInstance(Locale.CHINA);
	private DrinkFacade mFacade;
	/**
	 * format gives the visible date label, while formatMatch gives the yyyy-MM-dd text matched
	 * against drinktime in the query.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy",Locale.CHINA);
	private SimpleDateFormat formatMatch = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
	protected WheelDatePickerDialog dialog;
	private DrinkListAdapter mAdapter = null;
	/**
	 * matchDrink holds the plan total and nowDrink the day's summed amount; both are recomputed on
	 * each date change.
	 */
	private int matchDrink = 0;
	private int nowDrink = 0;

	private XYMultipleSeriesDataset mDataset = null;
	private XYMultipleSeriesRenderer mRenderer = null;
	/**
	 * One params object reused for every chart view added to mLayout.
	 */
	private RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	private View mFragment;
	/**
	 * Scale factor for chart text, bar and point sizes; the default of 2 is replaced in
	 * onCreateView.
	 */
	private float mCsd = 2;

	public CopyOfDateDetailFragment() {
	}

	/**
	 * Drinklist
	 */
	ArrayList<DrinkVO> mList = new ArrayList<DrinkVO>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_date_detail, null);

		mFacade = new DrinkFacade(getActivity());
		// initList must run before the first updateTimeShow, which calls notifyDataSetChanged on
		// the adapter created there.
		initList();
		mCsd = DeviceInfoUtil.getDeviceCsd(mFragment.getContext());
		mLayout = (LinearLayout) mFragment.findViewById(R.id.layoutChart);
		initDateSelect();
		// The first load runs 100 ms after the view is returned, so until then the date label,
		// list and chart are empty.
		mFragment.postDelayed(new Runnable(){
			@Override
			public void run(){
				showTimeMillis = System.currentTimeMillis();
				updateTimeShow();
			}
		}, 100);
		return mFragment;
	}

	private void initDateSelect() {
		mFragment.findViewById(R.id.viewShowDate).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Calendar months are 0-based, so the +1 gives the 1–12 month the picker receives,
				// and the listener's -1 converts it back.
				cal.setTimeInMillis(showTimeMillis);
				final int y = cal.get(Calendar.YEAR);
				final int m = cal.get(Calendar.MONTH)+1;
				final int d = cal.get(Calendar.DATE);

				int now[] = {y,m,d};

				WheelDatePickerDialog.OnPositiveClickListener listener = new OnPositiveClickListener() {
					@Override
					public void onClick(View v, int[] rs) {
						// The chosen date becomes local midnight of that day; e.g. picker month 3
						// becomes Calendar month 2.
						GregorianCalendar select = new GregorianCalendar(rs[0], rs[1]-1, rs[2]);
						showTimeMillis = select.getTimeInMillis();
						updateTimeShow();
					}
				};
				// The returned dialog is kept in the field so later clicks reuse it.
				dialog = showDateDialog(dialog, now, false, listener);
			}
		});
		mFragment.findViewById(R.id.viewPrev).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Steps back by 86,400,000 ms, one day; the int product fits without overflow.
				showTimeMillis = showTimeMillis - 1000 * 60 * 60 * 24;
				updateTimeShow();
			}
		});
		mFragment.findViewById(R.id.viewNext).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showTimeMillis = showTimeMillis + 1000*60*60*24;
				updateTimeShow();
			}
		});
	}

	/**
	 * Reuses the given dialog unless reset is true or it is null, in which case a new one is built
	 * on the activity's decor view with the listener and text size. If show or updateWheel throws
	 * on the first attempt, it calls itself once with reset true to retry on a fresh dialog; a
	 * failure on that retry is only printed. The caller must keep the returned dialog, since it
	 * may differ from the one passed in.
	 */
	private WheelDatePickerDialog showDateDialog(WheelDatePickerDialog dialog, int now[], boolean reset, OnPositiveClickListener listener) {
		if(reset || dialog == null){
			dialog = new WheelDatePickerDialog(getActivity().getWindow().getDecorView());
			dialog.setOnPositiveListener(listener);
			dialog.setTextSize(22);
		}
		try{
			dialog.show();
			dialog.updateWheel(now[0],now[1],now[2]);
		}
		catch(Exception e){
			if(!reset){
				dialog = showDateDialog(dialog, now, true, listener);
			}
			else
				e.printStackTrace();
		}
		return dialog;
	}

	private void updateTimeShow() {
		nowDrink = 0;
		Date date = new Date(showTimeMillis);
		String dateStr = format.format(date);
		((TextView) mFragment.findViewById(R.id.viewShowDate)).setText(dateStr);
		String dateMatch = formatMatch.format(date);
		mList.clear();
		// Selects records whose drinktime text contains the shown day and whose editstate is not
		// 2, the value the drink screen writes when deleting, oldest first so the last entry is
		// the latest.
		ArrayList<DrinkVO> list = mFacade.getAllByCondition(null, "drinktime like ? and editstate <> ?", new String[]{"%"+dateMatch+"%", "2"}, null, "drinktime asc");
		mList.addAll(list);

		double[] dataSets = new double[24];
		for(DrinkVO item : mList){
			// The hour is used directly as an index into the 24 slots, so it must be in 0–23.
			int hour = Integer.valueOf(CommonUtil.getTimeHour(item.getDrinktime()));
			int drink = item.getDrinkwater();
			dataSets[hour]+=drink;
			nowDrink+=drink;
		}
		// accumulate hourly amounts into a running total
		for(int i=0;i<dataSets.length;i++){
			// Example: 200 at hour 8 and 300 at hour 10 give 200 in slots 8–9 and 500 in slots
			// 10–23, with slots 0–7 left at 0.
			if(i>0)
				dataSets[i] += dataSets[i-1];
		}
		mDataset = genDataset(dataSets);
		// Both paths replace the chart view; the renderer is built only once, when no chart view
		// exists yet.
		if(mChartView != null){
			updateChart();
		}
		else
			initChart();
		updateData();
		mAdapter.notifyDataSetChanged();
	}

	private void updateData() {
		PlanFacade facade = new PlanFacade(getActivity());
		PlanVO plan = null;
		if(mList.size() > 0){
			// With records, the plan is the one saved on the day's latest record; with none, the
			// user's current plan is used.
			String planid = mList.get(mList.size()-1).getPlanid();
			plan = facade.getById(planid);
		}
		else{
			plan = facade.getById(new UserFacade(getActivity()).getMyInfo().getPlanid());
		}
		// The plan total must be non-zero for the percentage divisions below.
		matchDrink = Integer.valueOf(plan.getTotal());
		int now = 0;
		// The integer percentage of the plan picks one of five bands: below 60, 60–79, 80–99,
		// 100–119, and 120 or more; e.g. 1500 of 2000 gives 75 and band 1. The band indexes both
		// the result strings and colors, so each needs five entries.
		if(nowDrink*100/matchDrink < 60)
			now = 0;
		else if(nowDrink*100/matchDrink < 80)
			now = 1;
		else if(nowDrink*100/matchDrink < 100)
			now = 2;
		else if(nowDrink*100/matchDrink < 120)
			now = 3;
		else
			now = 4;
		String[] results = mFragment.getResources().getStringArray(R.array.array_drink_result);
		int[] colors = new int[]{
				Color.rgb(164,0,53), //red
				Color.rgb(0,160, 233), //blue
				Color.rgb(178,227,75),//green
				Color.rgb(255,169,27),//orange
				Color.rgb(230,0,18),//dark red
		};
		TextView tvTip = ((TextView)mFragment.findViewById(R.id.textViewResult));
		String tip = getString(R.string.label_drink_result);
		String result = results[now];
		SpannableString msp = new  SpannableString(tip + result);
		// Only the result text after the fixed label is coloured.
		msp.setSpan(new ForegroundColorSpan(colors[now]), tip.length(), (tip + result).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvTip.setText(msp);
		tvTip.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void initList() {
		mAdapter = new DrinkListAdapter(mFragment.getContext(), mList);
		ListView listView = (ListView) mFragment.findViewById(R.id.listViewItem);
		listView.setAdapter(mAdapter);
	}

	private void initChart(){
		mRenderer = genRenderer();

		genLineChart();
	}

	/**
	 * Builds one series renderer to match the single series from genDataset, with X fixed to 0–24,
	 * Y to 0–3000, sizes multiplied by mCsd and panning disabled.
	 */
	private XYMultipleSeriesRenderer genRenderer() {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setAxisTitleTextSize(10*mCsd);
		renderer.setChartTitleTextSize(10*mCsd);
		renderer.setLabelsTextSize(9f*mCsd);
		renderer.setShowLegend(false);
		renderer.setShowAxes(false);
		renderer.setShowGridX(true);
		renderer.setGridColor(Color.rgb(208,208,208));
		renderer.setInScroll(false);
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(Color.rgb(0, 161, 233));
		renderer.addSeriesRenderer(r);
		renderer.setXAxisMin(0);
		renderer.setXAxisMax(24);
		renderer.setXLabelsColor(Color.BLACK);
		renderer.setXLabels(10);
		renderer.setXLabelsAlign(Paint.Align.LEFT);
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(3000);
		renderer.setYLabels(10);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsPadding(-5*mCsd);
		renderer.setYLabelsColor(0,Color.rgb(160,160,160));
		renderer.setLabelsColor(Color.BLACK);
		renderer.setMarginsColor(Color.WHITE);
		renderer.setPanEnabled(false);
		renderer.setBarWidth(4*mCsd);
		renderer.setPointSize(4*mCsd);
		return renderer;
	}
	/**
	 * Adds one value per array element, in order, and converts the category series to an XY
	 * series.
	 */
	private XYMultipleSeriesDataset genDataset(double[] v) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		CategorySeries series = new CategorySeries("");
		int seriesLength = v.length;
		for (int k = 0; k < seriesLength; k++) {
			series.add(v[k]);
		}
		dataset.addSeries(series.toXYSeries());
		return dataset;
	}

	/**
	 * Builds a view only when none exists; otherwise it defers to updateChart.
	 */
	protected void genLineChart() {

		if(mChartView == null){
			mLayout.removeAllViews();
			mChartView = ChartFactory.getLineChartView(mFragment.getContext(),mDataset, mRenderer);
			mLayout.addView(mChartView, lp);
		}
		else
			updateChart();
	}

	/**
	 * Creates a fresh chart view from the current mDataset and mRenderer and swaps it into mLayout
	 * instead of editing the existing view.
	 */
	private void updateChart(){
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
}
