/*
 * Shows one month of drink records as a per-day bar or line chart, with summary figures and a
 * ranking fetched from a server. Every month change (initial load, previous/next buttons, date
 * picker) sets showTimeMillis and then calls updateTimeShow. That method queries the records for
 * the "yyyy-MM" month, sums them per day, counts the days that beat the plan total, rebuilds the
 * dataset and chart, clears the rank views and requests rank info. The reply comes back to
 * mUIHandler with what 5 and is applied only if it matches the month shown at that moment. cal is
 * a scratch calendar that every handler shares, and the toggle switches chart type over one
 * dataset and renderer.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.RankActivity;
import com.gardanex.watermaster.dialog.WheelDatePickerDialog;
import com.gardanex.watermaster.facade.DrinkFacade;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.JsonHandler;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.model.RankInfoVO;
import com.gardanex.watermaster.util.CommonUtil;
import com.gardanex.watermaster.util.DeviceInfoUtil;
import com.utils.LundarToSolar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class CopyOfMonthDetailFragment extends Fragment{
	
	// UI 
	private View mFragment;
	private TextView viewShowDate;
	/**
	 * Holds the chart view only; every chart switch removes all its children and adds a new view.
	 */
	private LinearLayout mLayout;
	protected WheelDatePickerDialog dialog;
	
	// UI Actions
	private long showTimeMillis = 0;
	/**
	 * Display pattern; it stays null until onCreateView builds it, because it needs the activity's
	 * localized year and month strings.
	 */
	private SimpleDateFormat format;
	/**
	 * Shared scratch calendar: each handler first reloads it from showTimeMillis before changing
	 * it, so its earlier state never matters.
	 */
	private Calendar cal = Calendar.getInstance(Locale.CHINA);
	/**
	 * Yields "yyyy-MM", used both as the LIKE filter for records and as the key that ties a rank
	 * reply to the month on screen.
	 */
	private SimpleDateFormat formatMatch = new SimpleDateFormat("yyyy-MM"
			,Locale.CHINA);
	/**
	 * Null until initChart runs; after that, updateTimeShow rebuilds it through the changeTo
	 * methods instead of creating the renderer again.
	 */
	private GraphicalView mChartView;
	private XYMultipleSeriesDataset mDataset = null;
	private XYMultipleSeriesRenderer mRenderer = null;
	private ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	/**
	 * Mirrors the toggle: true when it is unchecked; decides which chart type updateTimeShow
	 * rebuilds after a month change.
	 */
	private boolean isBar = true;
	/**
	 * Density factor, default 2, replaced by the device value in onCreateView; it scales text
	 * sizes, bar width and point size in genRenderer.
	 */
	private float mCsd = 2;
	private ArrayList<DrinkVO> mList = new ArrayList<DrinkVO>();
	/**
	 * Maps day of month (1-based) to that day's records; cleared and refilled on each
	 * updateTimeShow.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, ArrayList<DrinkVO>> mDateMap = 
			new HashMap<Integer, ArrayList<DrinkVO>>();
	
	// Connection
	private AppConnHelper mConnHelper;
	
	// Data 
	private DrinkFacade mFacade;
	private String dateMatch;
	/**
	 * False while a rank request is pending; set true only when a reply for the shown month
	 * parses. It gates opening RankActivity.
	 */
	private boolean viewMore = true;
	private String unit = "ml";
	
    // ------------------------------
    // Thread - UI Update
    // ------------------------------
	
    @SuppressLint("HandlerLeak") private Handler mUIHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	// Only what 5 is handled, the value passed to rankinfo in updateTimeShow; other
        	// messages are ignored.
        	switch(msg.what){
        	// rank info
        	case 5:
        		TextView nowTV = (TextView)mFragment.findViewById(R.id.textViewRank);
        		TextView beatTV = (TextView)mFragment.findViewById(R.id.textViewBeat);
        		TextView markTV = (TextView)mFragment.findViewById(R.id.textViewMark);
        		
        		// msg.obj carries the reply JSON as a String.
        		JsonHandler jsonHandler = new JsonHandler((String)msg.obj,getActivity());
        		RankInfoVO rankinfo = jsonHandler.parseRankInfo();
        		// A reply for a month no longer shown is dropped.
        		if(rankinfo != null && dateMatch.equals(msg.getData().getString("data"))){
        			viewMore = true;
        			// Score is scaled by 100 and truncated, e.g. 0.876 becomes "87".
        			markTV.setText(String.valueOf((int)(rankinfo.getScore()*100)));
        			// change the beat and now info
        			ArrayList<RankInfoVO.RankInfoRankVO> list = rankinfo.getBeat();
        			for(RankInfoVO.RankInfoRankVO item : list){
        				// Only entries of type "all" fill the rank line; if several match, the
        				// last one's text stays.
        				if (item.getType().equals("all")) {
        					String rank = mFragment.getContext().getString(R.string.monthdrink_rank);
        					// The placeholder starts where the rank number will start after
        					// replacement, so the span covers exactly its digits, e.g. template
        					// "No. xx" with rank 12 gives span 4 to 6.
        					int before = rank.indexOf("xx");
        					String nowRank = String.valueOf(item.getRank());
        					SpannableString msp = new SpannableString(rank.replace("xx", nowRank));
        					msp.setSpan(new ForegroundColorSpan(Color.rgb(255, 169, 27)), 
        							before, before+nowRank.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置字体颜色
        					msp.setSpan(new RelativeSizeSpan(2f), before, before+nowRank.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        					nowTV.setText(msp);
        					nowTV.setMovementMethod(LinkMovementMethod.getInstance());
        				}
        			}
        			ArrayList<RankInfoVO.RankInfoInfoVO> infos = rankinfo.getInfo();
        			// Each entry overwrites beatTV, so only the last info text remains visible.
        			for(RankInfoVO.RankInfoInfoVO item:infos){
        				String info = String.valueOf(item.getInfo());
        				beatTV.setText(info);
        			}
        		}
        		break;
        	}
        }
    };

	// ------------------------------
    // LifeCycles
	// ------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_month_detail, null);
		mCsd = DeviceInfoUtil.getDeviceCsd(mFragment.getContext());
		mFacade = new DrinkFacade(getActivity());
		mConnHelper = AppConnHelper.getInstance(getActivity());
		unit = ResHelper.getInstance(getActivity()).getUnitDrink();
		
		viewShowDate = (TextView) mFragment.findViewById(R.id.viewShowDate);
		mLayout = (LinearLayout) mFragment.findViewById(R.id.layoutChart);
    	format = new SimpleDateFormat("yyyy"+getActivity().getString(R.string.year)
    			+ "MM"+getActivity().getString(R.string.month),Locale.CHINA);
    	
    	// Needs mFragment and viewShowDate already assigned, since the listeners are attached to
    	// views found through them.
    	initClick();
    	
		// Opens on the previous month. The day is set to 1 first so that changing the month cannot
		// roll over (e.g. the 31st into a 30-day month), and month index 0 wraps to 11 of the year
		// before.
		showTimeMillis = System.currentTimeMillis();
		cal.setTimeInMillis(showTimeMillis);
		cal.set(Calendar.DAY_OF_MONTH, 1);
      	int year = cal.get(Calendar.YEAR);
    	int month = cal.get(Calendar.MONTH);
    	if(month==0){
    		month = 11;
    		year = year-1;
    		cal.set(Calendar.YEAR, year);
    	}else{
    		month = month-1;
    	}
    	cal.set(Calendar.MONTH,month);
		showTimeMillis = cal.getTimeInMillis();
      	
		// Loads data, draws the chart and fires the first rank request for the chosen month.
		updateTimeShow();
		return mFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	// ------------------------------
    // UI Action
	// ------------------------------
	
	private void initClick() {
		
		// Checked means line chart, unchecked means bar chart; isBar is updated after the swap.
		ToggleButton tBt = (ToggleButton)mFragment.findViewById(R.id.toggleButton);
		tBt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					changeToBarChart();
				} else {
					changeToLineChart();
				}
				isBar = !isChecked;
			}
		});
		
		mFragment.findViewById(R.id.viewMore).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(viewMore){
							// 进入排行榜
							Intent intent = new Intent(mFragment.getContext()
									,RankActivity.class);
							// Passes the "yyyy-MM" string of the month currently shown.
							intent.putExtra("month", dateMatch);
							startActivity(intent);
							getActivity().overridePendingTransition(
									R.anim.activity_right_in, R.anim.activity_left_out);
						}else{
							CommonUtil.displayToast(getActivity(), R.string.error27);
						}
					}
				});
		
		viewShowDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		      	// Calendar months are 0-based while the picker works 1-based, hence +1 here and -1
		      	// when the picked value is read back.
		      	cal.setTimeInMillis(showTimeMillis);
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH)+1;
				int date = cal.get(Calendar.DAY_OF_MONTH);
				int[] current = new int[]{year,month,date};
				WheelDatePickerDialog.OnPositiveClickListener listener = 
						new WheelDatePickerDialog.OnPositiveClickListener() {

					@Override
					public void onClick(View v, int[] rs) {
						// The picked day is kept in showTimeMillis, but updateTimeShow uses only
						// its year and month.
						GregorianCalendar select = 
								new GregorianCalendar(rs[0],rs[1]-1,rs[2]);
						showTimeMillis = select.getTimeInMillis();
						updateTimeShow();
					}
				};
				// The dialog is kept in the field and reused on later clicks.
				dialog = showDateDialog(dialog, current, false, listener);
			}
		});
		mFragment.findViewById(R.id.viewPrev).setOnClickListener(
				new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Day set to 1 before the month moves, so the 31st cannot overflow into the
				// following month.
				cal.setTimeInMillis(showTimeMillis);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				int month = cal.get(Calendar.MONTH);
				// Month 0 wraps to 11 and the year drops by one.
				if(month>0){
					cal.set(Calendar.MONTH,month-1);
				}else{
					cal.set(Calendar.MONTH,11);
					cal.set(Calendar.YEAR, cal.get(Calendar.YEAR)-1);
				}
				showTimeMillis = cal.getTimeInMillis();
				updateTimeShow();
			}
		});
		
		mFragment.findViewById(R.id.viewNext).setOnClickListener(
				new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cal.setTimeInMillis(showTimeMillis);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				int month = cal.get(Calendar.MONTH);
				// Month 11 wraps to 0 and the year rises by one.
				if(month<11){
					cal.set(Calendar.MONTH,month+1);
				}else{
					cal.set(Calendar.MONTH,0);
					cal.set(Calendar.YEAR, cal.get(Calendar.YEAR)+1);
				}
				showTimeMillis = cal.getTimeInMillis();
				updateTimeShow();
			}
		});
	}
	
	/**
	 * Creates the dialog when none exists or reset is true, then shows it and sets the wheels. If
	 * a reused dialog throws, it retries once with a fresh one; a failure on that retry is only
	 * printed, and the fresh dialog is still returned.
	 */
	private WheelDatePickerDialog showDateDialog(
			WheelDatePickerDialog dialog, int[] current,boolean reset,
			WheelDatePickerDialog.OnPositiveClickListener listener) {
		if(reset || dialog == null){
			dialog = new WheelDatePickerDialog(
					getActivity().getWindow().getDecorView()
					,true,true,false);
			dialog.setOnPositiveListener(listener);
			dialog.setTextSize(22);
		}
		try{
			dialog.show();
			dialog.updateWheel(current[0], current[1], current[2]);
		}catch(Exception e){
			if(!reset){
				dialog = showDateDialog(dialog, current, true, listener);
			}else{
				e.printStackTrace();
			}
		}
		return dialog;
	}
	
	// ------------------------------
    // Data Operations
	// ------------------------------

	private void genChartBaseInfo(int allDrink,int perday,int matchDays) {
		// Fills the summary text lines from the totals updateTimeShow computed; amounts carry the
		// unit suffix from ResHelper.
		Context ctt = mFragment.getContext();
		TextView titleTV = (TextView)mFragment.findViewById(R.id.textViewTitle);
		TextView allTV = (TextView)mFragment.findViewById(R.id.textViewAll);
		TextView dayTV = (TextView)mFragment.findViewById(R.id.textViewDay);
		TextView hzTV = (TextView)mFragment.findViewById(R.id.textViewHz);
		TextView timesTV = (TextView)mFragment.findViewById(R.id.textViewTimes);
		
		titleTV.setText(ctt.getString(R.string.monthdrink_title));
		allTV.setText(ctt.getString(R.string.monthdrink_all)
					+": "+allDrink+unit);
		dayTV.setText(ctt.getString(R.string.monthdrink_day)
					+": "+matchDays+ctt.getString(R.string.day));
		hzTV.setText(ctt.getString(R.string.monthdrink_hz)
					+": "+perday+ctt.getString(R.string.times)+"/"+ctt.getString(R.string.day));
		timesTV.setText(ctt.getString(R.string.monthdrink_times)
					+": "+0+ctt.getString(R.string.times));
	}
	
	private void updateTimeShow() {
		Date date = new Date(showTimeMillis);
		String dateStr = format.format(date);
		viewShowDate.setText(dateStr);
		dateMatch = formatMatch.format(date);
		// LIKE "%yyyy-MM%" matches any drinktime text containing the month, ordered ascending, so
		// each day's list ends with its latest record.
		mList = mFacade.getAllByCondition(null, "drinktime like ?"
				, new String[]{"%"+dateMatch+"%"}, null, "drinktime asc");
		mDateMap.clear();
		
		cal.setTime(date);
      	int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH)+1;
		// Days in the month for a 1-based month; the array gets one slot per day.
		int dayAll = LundarToSolar.iGetSYearMonthDays(year, month);
		double[] dataSets = new double[dayAll];
		int allDrink = 0;
		// Integer division of record count by days, e.g. 45 records in a 30-day month gives 1.
		int perday = mList.size()/dataSets.length;
		for(DrinkVO item : mList){
			// The day of month is read as the number after the last "-" of the date string.
			String nowDate = CommonUtil.getDate(item.getDrinktime());
			int day = Integer.valueOf(
					nowDate.substring(nowDate.lastIndexOf("-")+1));
			int drink = item.getDrinkwater();
			// day of month is 1-based, the array is 0-based
			dataSets[day-1]+=drink;
			allDrink+=drink;
			// Groups records by day, creating the list on first use.
			ArrayList<DrinkVO> list = mDateMap.get(day);
			if (list == null) {
				list = new ArrayList<DrinkVO>();
			}
			list.add(item);
			mDateMap.put(day, list);
		}
		
		PlanFacade facade = new PlanFacade(getActivity());
		int matchDays = 0;
		String planid = null;
		int total = 0;
		// HashMap iteration order is unspecified, so "plan changed" means different from the
		// previously visited day, not the previous calendar day.
		for(int item : mDateMap.keySet()){
			ArrayList<DrinkVO> list = mDateMap.get(item);
			if(list.size()>0){
				// Uses the plan of the day's last (latest) record.
				String planid2 = list.get(list.size()-1).getPlanid();
				// reload the plan total only when the plan changes
				if (planid == null || !planid2.equals(planid)) {
					planid = planid2;
					total = Integer.valueOf(facade.getById(planid).getTotal());
				}
				int drinkDay = 0;
				for (DrinkVO vo : list) {
					drinkDay += vo.getDrinkwater();
				}
				// Strictly greater: a day exactly equal to the plan total is not counted.
				if (drinkDay > total) {
					matchDays++;
				}
			}
		}
		
		mDataset = genDataset(dataSets);
		genChartBaseInfo(allDrink, perday, matchDays);
		
		// An existing chart is rebuilt in the current type so the new dataset shows; the first
		// call creates the renderer through initChart.
		if(mChartView!=null){
			if(!isBar){
				changeToLineChart();
			}else{
				changeToBarChart();
			}
		}else{
			initChart();
		}
		
		// Rank views are cleared and viewMore disabled until a reply for this month arrives in
		// mUIHandler.
		TextView nowTV = (TextView)mFragment.findViewById(R.id.textViewRank);
		TextView beatTV = (TextView)mFragment.findViewById(R.id.textViewBeat);
		TextView markTV = (TextView)mFragment.findViewById(R.id.textViewMark);
		nowTV.setText("");
		beatTV.setText("");
		markTV.setText("");
		viewMore = false;
		// The reply is routed to mUIHandler with what 5; dateMatch is sent both as the month and
		// as the matching tag.
		mConnHelper.rankinfo(
				ResHelper.getInstance(getActivity()).getUserid()
				, dateMatch, mUIHandler, 5,null,false,null,dateMatch);
    }
	
	private void initChart(){
		// The renderer is created once here and shared by every later bar or line view.
		mRenderer = genRenderer();
		genBarChart();
	}
	
	/**
     * Generates the renderer for the first time.
     */
    private XYMultipleSeriesRenderer genRenderer(){
    	XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    	renderer.setAxisTitleTextSize(10f*mCsd);
    	renderer.setChartTitleTextSize(10f*mCsd);
		renderer.setLabelsTextSize(9f*mCsd);
		renderer.setShowLegend(false);//图例
		renderer.setShowAxes(false);
		renderer.setShowGridX(true);//网格
		renderer.setGridColor(Color.rgb(208, 208, 208));
		renderer.setInScroll(false);
		
		// series color
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(Color.rgb(0, 161, 233));
		renderer.addSeriesRenderer(r);
		//x axis
		renderer.setXAxisMin(0);// X轴的范围
		// Fixed X range leaves room for the longest month whatever the month shown.
		renderer.setXAxisMax(31.5);
		renderer.setXLabelsColor(Color.BLACK);
		renderer.setXLabels(10);
		renderer.setXLabelsAlign(Paint.Align.LEFT);
		//y axis
		renderer.setYAxisMin(0);
		// Y range is fixed at 0 to 3000, whatever the data.
		renderer.setYAxisMax(3000);
		renderer.setYLabels(10);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		// Negative padding pulls the right-aligned Y labels toward the plot.
		renderer.setYLabelsPadding(-5f*mCsd);
		renderer.setYLabelsColor(0,Color.rgb(160, 160, 160));
		renderer.setLabelsColor(Color.BLACK);//坐标颜色

		//set background color
		renderer.setMarginsColor(Color.WHITE);
		renderer.setPanEnabled(false);// 可以左右移动吗？
		renderer.setBarWidth(4f*mCsd);
		renderer.setPointSize(4f*mCsd);
		return renderer;
    }
    
    /**
     * Builds a single-series dataset from the given values.
     */
    private XYMultipleSeriesDataset genDataset(double[] v){
    	// One unnamed series, one value per day in order, so index k holds day k+1.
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
     * Creates the bar chart on first use, otherwise repaints it.
     */
    protected void genBarChart() {
    	// Creates the view only when none exists; otherwise it just repaints with the current
    	// dataset and renderer.
    	if(mChartView==null){
    		mLayout.removeAllViews();
        	mChartView = ChartFactory.getBarChartView(mFragment.getContext()
        			, mDataset, mRenderer, BarChart.Type.DEFAULT);
        	mLayout.addView(mChartView,lp);
    	}else{
    		mChartView.repaint();
    	}
    }
    
    protected void genLineChart() {
    	// Same as genBarChart but creates a line view over the same dataset and renderer.
    	if(mChartView==null){
    		mLayout.removeAllViews();
    		mChartView = ChartFactory.getLineChartView(mFragment.getContext()
    				, mDataset, mRenderer);
    		mLayout.addView(mChartView,lp);
    	}else{
    		mChartView.repaint();
    	}
    }
    
    /**
     * Could Be Change by User
     */
    private void changeToBarChart() {
    	// Unlike genBarChart, this always replaces the view, which is needed after the dataset
    	// object itself has been swapped.
    	mLayout.removeAllViews();
		mChartView = ChartFactory.getBarChartView(
				mLayout.getContext(), mDataset, mRenderer, BarChart.Type.DEFAULT);
		mLayout.addView(mChartView,lp);
	}
	
	private void changeToLineChart() {
		// Always builds a new line view from the current dataset and renderer, dropping the old
		// view.
		mLayout.removeAllViews();
		mChartView = ChartFactory.getLineChartView(
				mLayout.getContext(), mDataset, mRenderer);
		mLayout.addView(mChartView,lp);
	}
}
