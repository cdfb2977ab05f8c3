/*
 * Compares yesterday's count of drink records with the mean of the seven days before it, as a
 * percentage, an arrow and a face with a message, and draws a combined bar and line chart. After
 * the view is created, a delayed task counts matching records for each of the last eight days into
 * mList and derives aveTimes. It then runs updateTips and updateGraph, which both read indices 0
 * to 7 of mList, so they must follow retrieveDrinkList. The chart pairs the eight series from
 * genDataset, by position, with the eight series renderers from genRenderer and the eight entries
 * of the chart types array.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.adapter.DrinkListAdapter;
import com.gardanex.watermaster.dialog.WheelDatePickerDialog;
import com.gardanex.watermaster.facade.DrinkFacade;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.util.DeviceInfoUtil;
import com.gz.dateslider.SliderContainer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class DataCompressionFragment_hat extends Fragment{
	
	private View mFragment;
	private SliderContainer mContainer;
	private LinearLayout mLayout;
	private Calendar cal = Calendar.getInstance(java.util.Locale.CHINA);
	private DrinkListAdapter mAdapter = null;
	private int matchDrink = 0;
	private DrinkFacade mFacade;
	private XYMultipleSeriesDataset mDataset = null;
	private XYMultipleSeriesRenderer mRenderer = null;
	private RelativeLayout.LayoutParams lp = 
		    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	private GraphicalView mChartView;
	/**
	 * Scale factor for chart text, bar width and point size; stays 2.0 until onCreateView replaces
	 * it with the value from DeviceInfoUtil.
	 */
	private float mCsd = 2.0f;
	
	/**
	 * Per-day record counts: index 0 is yesterday and index 7 is eight days ago. retrieveDrinkList
	 * clears and refills it.
	 */
	ArrayList<Integer> mList = new ArrayList<Integer>();
	private boolean mActive = false;
	
	protected WheelDatePickerDialog dialog;
	private PlanVO plan;
	/**
	 * Held as a double so the integer sum is divided in floating point, e.g. 30 / 7.0 gives 4.29
	 * rather than 4.
	 */
	private double numOfDays = 7;
	/**
	 * Mean daily count of the seven days before yesterday; drawn as the flat gray line and used as
	 * the baseline in updateTips.
	 */
	private double aveTimes = 0;
	
	/**
	 * Pattern for the X axis day labels; being static, it is shared by every instance.
	 */
	static SimpleDateFormat format = new SimpleDateFormat("MM月dd日", java.util.Locale.CHINA);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, which is why the InflateParams lint warning is suppressed on
		// this method.
		mFragment = inflater.inflate(R.layout.fragment_data_compression_hat_v1, null);
		mFacade = new DrinkFacade(getActivity());
		mCsd = DeviceInfoUtil.getDeviceCsd(mFragment.getContext());
		mLayout = (LinearLayout) mFragment.findViewById(R.id.layout_chart);
		
		PlanFacade planFacade = new PlanFacade(getActivity());
		UserFacade userFacade = new UserFacade(getActivity());
	    plan = planFacade.getById(userFacade.getMyInfo().getPlanid());
		
		// The queries and chart building run 100 ms later on the UI thread through the view's
		// message queue, after this method has returned the view.
		mFragment.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Must run first, because the average below and both update methods index into
				// mList.
				retrieveDrinkList();
				// average of the seven days before yesterday's last entry (indices 1..7)
				aveTimes = (mList.get(1) + mList.get(2) +mList.get(3) +
							 mList.get(4) + mList.get(5) +mList.get(6) +
							 mList.get(7)) / numOfDays;
				
				updateTips();
				updateGraph();
			}
		}, 100L);
		
		return mFragment;
	}
	
	/**
	 * Sets the percentage text, the arrow and the face from the relative change of yesterday's
	 * count against aveTimes.
	 */
	private void updateTips(){
		double timesUpRate = 0;
		// Guards against dividing by zero: no records on either side reads 0%, and records only
		// yesterday read as a 100% rise.
		if(aveTimes==0&&mList.get(0)==0){
			timesUpRate = 0;
		}else if(aveTimes==0&&mList.get(0)!=0){
			timesUpRate = 1.0;
		}else{
			// Relative change, e.g. yesterday 5 against an average of 4 gives (5 - 4) / 4 = 0.25,
			// shown as 25.0%.
			timesUpRate = (mList.get(0) - aveTimes) / aveTimes;
		}
		
		DecimalFormat df = new DecimalFormat("##0.0");
		// The text shows the magnitude only; the direction is carried by the arrow set below.
		if(timesUpRate>=0){
			((TextView) mFragment.findViewById(R.id.txtUpRate)).setText(new StringBuilder(String.valueOf(df.format(timesUpRate * 100))).append("%").toString());
		}
		else{
			((TextView) mFragment.findViewById(R.id.txtUpRate)).setText(new StringBuilder(String.valueOf(df.format(timesUpRate * 100 * -1))).append("%").toString());
		}
		// A rate of exactly 0 takes the down arrow.
		if(timesUpRate>0){
			((ImageView) mFragment.findViewById(R.id.ImageView_compression_hint)).setImageResource(R.drawable.greenup);
		}
		else {
			((ImageView) mFragment.findViewById(R.id.ImageView_compression_hint)).setImageResource(R.drawable.reddown);
		}
		
		// A change within 5% either way also gets the smiling face with its own message; only a
		// drop of at least 5% shows the crying face.
		if(timesUpRate > 0.05){
			((ImageView) mFragment.findViewById(R.id.ImageView_compression_result)).setImageResource(R.drawable.smile_face_v1);
			((TextView) mFragment.findViewById(R.id.textDataLabel)).setText("饮水上升，棒棒的！");
		}
		else if(timesUpRate > -0.05 ){
			((ImageView) mFragment.findViewById(R.id.ImageView_compression_result)).setImageResource(R.drawable.smile_face_v1);
			((TextView) mFragment.findViewById(R.id.textDataLabel)).setText("保持得很好，继续加油！");
		}
		else{
			((ImageView) mFragment.findViewById(R.id.ImageView_compression_result)).setImageResource(R.drawable.cry_face_v1);
			((TextView) mFragment.findViewById(R.id.textDataLabel)).setText("饮水下降，多喝水哟！");
		}
	}
	
	/**
	 * Rebuilds the dataset from mList and aveTimes, then creates the chart on the first call or
	 * goes through updateChart afterwards.
	 */
	private void updateGraph(){
        mDataset = genDataset();
        if (mChartView!= null) {
        	updateChart();
        } else {
        	initChart();
        	
        }
	}
	
	/**
	 * The renderer is built only here, so later updateChart calls reuse it with each new dataset.
	 */
	private void initChart() {
		mRenderer = genRenderer();
		genLineChart();
	}
	
	/**
	 * 设置各项数据
	 * @return
	 */
	private XYMultipleSeriesRenderer genRenderer() {
		// achartengine reads the margins as top, left, bottom and right.
		int[] margins = { 40, 40, 0, 40 };	//图的边界
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

		renderer.setAxisTitleTextSize(10 * mCsd);
		renderer.setChartTitleTextSize(10 * mCsd);
		renderer.setLabelsTextSize(6 * mCsd);
		renderer.setShowLegend(false);
		renderer.setShowAxes(false);
		renderer.setShowCustomTextGrid(false);
		
		//hide grid lines and set grid color;
		renderer.setShowGridX(false);
		renderer.setShowGridY(false);
        renderer.setGridColor(Color.rgb(208, 208, 208));
		
		renderer.setInScroll(false);

		//Average data
		XYSeriesRenderer r = new XYSeriesRenderer();
		r = new XYSeriesRenderer();
		r.setColor(Color.GRAY);
		renderer.addSeriesRenderer(r);
		//Daily drink count
		r = new XYSeriesRenderer();
		r.setColor(Color.rgb(161, 216, 19));
		renderer.addSeriesRenderer(r);
		
		//X axis
		renderer.setXAxisMin(0);
		renderer.setXAxisMax(9);
		renderer.setXLabelsColor(Color.BLACK);
		//no value for X axis labels;
		renderer.setXLabels(1);
		
		for(int i=0; i<=9; i++){
			if(i==0 || i==9){
				renderer.addXTextLabel(i, "");
			}
			else{
				// Label i names the day 9 - i days before now: i = 8 is yesterday and i = 1 is
				// eight days ago, matching where genDataset places the mList entries.
				renderer.addXTextLabel(i, format.format(new Date(new Date().getTime() - (9-i)*24 * 60 * 60 * 1000)));	//设置时间
			}
		}
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		//Y axis
		renderer.setYAxisMin(0);
		// The Y range is fixed at 0 to 30, the height of the top grid line.
		renderer.setYAxisMax(30);
		renderer.setYLabels(0);
		renderer.setYLabelsPadding(3);
		// Places text labels at 0, 6, 12, 18, 24 and 30, the heights of the gray grid series.
		for(int i=0; i<=31; i+=6){
				renderer.addYTextLabel(i, new StringBuilder(String.valueOf(i)).toString());
		}
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsColor(0, Color.rgb(160, 160, 160));
		renderer.setMarginsColor(Color.WHITE);
		renderer.setPanEnabled(false);
		renderer.setBarWidth(0.2f * mCsd);
		renderer.setPointSize(2  * mCsd);
		renderer.setMargins(margins);		//设置边界
		renderer.setBarSpacing(4);
		
		//Grid line of 0 times
		XYSeriesRenderer gray = new XYSeriesRenderer();
		gray.setColor(Color.rgb(208, 208, 208));
		renderer.addSeriesRenderer(gray);
		
		//Grid line of 6 times
		XYSeriesRenderer gray2 = new XYSeriesRenderer();
		gray2.setColor(Color.rgb(208, 208, 208));
		renderer.addSeriesRenderer(gray2);
		//Grid line of 12 times
		XYSeriesRenderer gray3 = new XYSeriesRenderer();
		gray3.setColor(Color.rgb(208, 208, 208));
		renderer.addSeriesRenderer(gray3);
		//Grid line of 18 times
		XYSeriesRenderer gray4 = new XYSeriesRenderer();
		gray4.setColor(Color.rgb(208, 208, 208));
		renderer.addSeriesRenderer(gray4);
		//Grid line of 24 times
		XYSeriesRenderer gray5 = new XYSeriesRenderer();
		gray5.setColor(Color.rgb(208, 208, 208));
		renderer.addSeriesRenderer(gray5);
		//Grid line of 30 times
		XYSeriesRenderer gray6 = new XYSeriesRenderer();
		gray6.setColor(Color.rgb(208, 208, 208));
		renderer.addSeriesRenderer(gray6);
		renderer.setZoomEnabled(false,false);
		return renderer;
	}
	
	/**
	 * Formats the calendar date lying time milliseconds before now, for use as a LIKE prefix on
	 * drinktime.
	 */
	private String getTodayTime(long time) {
		long now = System.currentTimeMillis();
		Date date = new Date(now - time);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA);
		return dateFormat.format(date);
	}
	
	private void retrieveDrinkList() { 
		List<DrinkVO> resList = new ArrayList<DrinkVO>(); 
		mFacade = new DrinkFacade(getActivity());
		mList.clear();
		// Offsets run from 1 to 8 days: i = 0 queries yesterday and i = 7 eight days ago. The
		// largest, 8 x 86,400,000 = 691,200,000, still fits an int.
		for(int i=0; i<8; i++){
			String time = getTodayTime(24 * 60 * 60 * 1000 * (i+1));
			
			Log.e(getClass().getName(), "时间检索条件 = " + time);
			// Matches drinktime values that start with the date, leaves out editstate 2 and keeps
			// only cup 2. Only the number of rows is kept.
			resList = mFacade.getAllByCondition(null, 
	        		"drinktime like ? and editstate <> ? and cup = 2",
	        		new String[] { time + "%", String.valueOf(2)}, 
	        		null, "drinktime asc");
	
			mList.add(resList.size());
		} 
	}
	
	/**
	 * 生成图表数据
	 * @return
	 */
	private XYMultipleSeriesDataset genDataset() {
		// Series order must match genRenderer and the types array: first the average, then the
		// daily counts, then the grid lines at 0, 6, 12, 18, 24 and 30.
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYSeries aveSeries = new XYSeries("");
		aveSeries.add(0, aveTimes);
		aveSeries.add(1, aveTimes);
		aveSeries.add(2, aveTimes);
		aveSeries.add(3, aveTimes);
		aveSeries.add(4, aveTimes);
		aveSeries.add(5, aveTimes);
		aveSeries.add(6, aveTimes);
		aveSeries.add(7, aveTimes);
		aveSeries.add(8, aveTimes);
		aveSeries.add(9, aveTimes);
		
		dataset.addSeries(aveSeries);
		
		XYSeries valueSeries = new XYSeries("");
		// The oldest day sits at x = 1, so mList is read in reverse and x = 8 holds mList.get(0),
		// yesterday.
		valueSeries.add(1, mList.get(7));
		valueSeries.add(2, mList.get(6));
		valueSeries.add(3, mList.get(5));
		valueSeries.add(4, mList.get(4));
		valueSeries.add(5, mList.get(3));
		valueSeries.add(6, mList.get(2));
		valueSeries.add(7, mList.get(1));
		valueSeries.add(8, mList.get(0));
		dataset.addSeries(valueSeries);
		
		//horizontal grid line for 0 times;
		XYSeries yGridLine = new XYSeries("");
		yGridLine.add(0, 0);
		yGridLine.add(1, 0);
		yGridLine.add(2, 0);
		yGridLine.add(3, 0);
		yGridLine.add(4, 0);
		yGridLine.add(5, 0);
		yGridLine.add(6, 0);
		yGridLine.add(7, 0);
		yGridLine.add(8, 0);
		yGridLine.add(9, 0);
		dataset.addSeries(yGridLine);
		
		//horizontal grid line for 6 times;
		XYSeries yGridLine1 = new XYSeries("");
		yGridLine1.add(0, 6);
		yGridLine1.add(1, 6);
		yGridLine1.add(2, 6);
		yGridLine1.add(3, 6);
		yGridLine1.add(4, 6);
		yGridLine1.add(5, 6);
		yGridLine1.add(6, 6);
		yGridLine1.add(7, 6);
		yGridLine1.add(8, 6);
		yGridLine1.add(9, 6);
		dataset.addSeries(yGridLine1);
		
		//horizontal grid line for 12 times;
		XYSeries yGridLine2 = new XYSeries("");
		yGridLine2.add(0, 12);
		yGridLine2.add(1, 12);
		yGridLine2.add(2, 12);
		yGridLine2.add(3, 12);
		yGridLine2.add(4, 12);
		yGridLine2.add(5, 12);
		yGridLine2.add(6, 12);
		yGridLine2.add(7, 12);
		yGridLine2.add(8, 12);
		yGridLine2.add(9, 12);
		dataset.addSeries(yGridLine2);
		
		//horizontal grid line for 18 times;
		XYSeries yGridLine3 = new XYSeries("");
		yGridLine3.add(0, 18);
		yGridLine3.add(1, 18);
		yGridLine3.add(2, 18);
		yGridLine3.add(3, 18);
		yGridLine3.add(4, 18);
		yGridLine3.add(5, 18);
		yGridLine3.add(6, 18);
		yGridLine3.add(7, 18);
		yGridLine3.add(8, 18);
		yGridLine3.add(9, 18);
		dataset.addSeries(yGridLine3);
		
		//horizontal grid line for 24 times;
		XYSeries yGridLine4 = new XYSeries("");
		yGridLine4.add(0, 24);
		yGridLine4.add(1, 24);
		yGridLine4.add(2, 24);
		yGridLine4.add(3, 24);
		yGridLine4.add(4, 24);
		yGridLine4.add(5, 24);
		yGridLine4.add(6, 24);
		yGridLine4.add(7, 24);
		yGridLine4.add(8, 24);
		yGridLine4.add(9, 24);
		dataset.addSeries(yGridLine4);
		
		//horizontal grid line for 30 times;
		XYSeries yGridLine5 = new XYSeries("");
		yGridLine5.add(0, 30);
		yGridLine5.add(1, 30);
		yGridLine5.add(2, 30);
		yGridLine5.add(3, 30);
		yGridLine5.add(4, 30);
		yGridLine5.add(5, 30);
		yGridLine5.add(6, 30);
		yGridLine5.add(7, 30);
		yGridLine5.add(8, 30);
		yGridLine5.add(9, 30);
		dataset.addSeries(yGridLine5);
		
		return dataset;
	}
	
	protected void genLineChart() {
		if(mChartView != null){
			updateChart();
		}
		else{
			// On the first build, clears the layout before the chart view is added.
			mLayout.removeAllViews();
			// The second entry makes the daily count series draw as bars; every other series draws
			// as a line.
			String[] types = new String[] {  
				LineChart.TYPE, BarChart.TYPE, LineChart.TYPE, LineChart.TYPE, LineChart.TYPE, LineChart.TYPE, LineChart.TYPE, LineChart.TYPE};  
			mChartView = ChartFactory.getCombinedXYChartView(mFragment.getContext(), mDataset, mRenderer, types);
			mLayout.addView(mChartView, lp);
		}
	}
	
	/**
	 * Builds a new chart view from the current dataset and the reused renderer, then appends it to
	 * mLayout.
	 */
	private void updateChart() {
		String[] types = new String[] {  
				LineChart.TYPE, BarChart.TYPE, LineChart.TYPE, LineChart.TYPE, LineChart.TYPE, LineChart.TYPE, LineChart.TYPE, LineChart.TYPE};  
		mChartView = ChartFactory.getCombinedXYChartView(mFragment.getContext(), mDataset, mRenderer, types);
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
