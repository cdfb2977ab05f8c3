/*
 * Shows one day's drink records as a list and as a cumulative line chart, with a date slider to
 * choose the day and a header that folds the chart open or shut. onCreateView wires the list
 * adapter, the slider and the chart container, then posts a short delayed task that sets the day
 * to now and calls updateTimeShow. updateTimeShow is the single refresh path: it refills the
 * shared mList from DrinkFacade by device type, rebuilds the dataset with genDataset, recreates
 * the chart view and notifies the adapter. The plan total loaded in onCreateView is drawn on the
 * chart as a flat target line.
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
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.adapter.DrinkListAdapter;
import com.gardanex.watermaster.dialog.WheelDatePickerDialog;
import com.gardanex.watermaster.facade.DrinkFacade;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.util.DeviceInfoUtil;
import com.gardanex.watermaster.widget.ExpandCollapseAnimation;
import com.gz.dateslider.SliderContainer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 日历明细Fragment
 */
public class DateDetailFragment extends Fragment {

	protected WheelDatePickerDialog dialog;

	/**
	 * 当前显示的日期
	 */
	private long showTimeMillis = 0;

	/**
	 * Reused by genDataset for every record to split a parsed drink time into hour, minute and
	 * second.
	 */
	private Calendar cal = Calendar.getInstance(Locale.CHINA);

	/**
	 * Day-only pattern; updateTimeShow wraps its output in % signs so the LIKE query matches every
	 * drinktime string that contains that day.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

	private DrinkListAdapter mAdapter = null;

	/**
	 * Daily target taken from the current plan in onCreateView; genDataset draws it as a
	 * horizontal line from hour 0 to hour 24.
	 */
	private int matchDrink = 0;

	private XYMultipleSeriesDataset mDataset = null;
	private XYMultipleSeriesRenderer mRenderer = null;

	private GraphicalView mChartView;
	private LinearLayout mLayout;
	private RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

	private SliderContainer mContainer;
	
	private PlanVO plan;
	/**
	 * Scale factor for chart text; the default 2 is replaced in onCreateView, and a factor of 2
	 * gives axis and chart titles of 20 and labels of 16.
	 */
	private float mCsd = 2;
	private View mFragment;
	private DrinkFacade mFacade;
	/**
	 * Shared with DrinkListAdapter; updateTimeShow clears and refills this same instance, so
	 * notifyDataSetChanged shows the new day without a new adapter.
	 */
	ArrayList<DrinkVO> mList = new ArrayList<DrinkVO>();
    
   /**
    * True while the chart panel is expanded; the checkChart click reads it to pick the next
    * animation and arrow icon, then flips it.
    */
   private boolean mActive = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_date_detail_v2, null);
		mFacade = new DrinkFacade(getActivity());
		
		// Must run before the first updateTimeShow, which calls mAdapter.notifyDataSetChanged and
		// needs the adapter to exist.
		initList();
		
		mCsd = DeviceInfoUtil.getDeviceCsd(mFragment.getContext());
		// Container that genLineChart and updateChart empty and refill with a new chart view.
		mLayout = (LinearLayout) mFragment.findViewById(R.id.layout_chart);
		
		initDateSelect();
		
		// The runnable is queued on the view, so it runs after onCreateView has returned and
		// matchDrink and the list are set up; it then loads today's records.
		mFragment.postDelayed(new Runnable() {

			@Override
			public void run() {
				showTimeMillis = System.currentTimeMillis();
				updateTimeShow();

			}

		}, 100);
		
		
	   
       PlanFacade facade = new PlanFacade(getActivity());
	   UserFacade userFacade = new UserFacade(getActivity());
	   // The user's plan id from UserFacade selects the PlanVO whose total becomes the target
	   // line.
	   plan = facade.getById(userFacade.getMyInfo().getPlanid());
	   matchDrink = Integer.valueOf(plan.getTotal());
       final ImageView arrowImageView = (ImageView) mFragment.findViewById(R.id.imageView_arrow);
	   
		mFragment.findViewById(R.id.checkChart).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ExpandCollapseAnimation animation = null;
				// 动画类型：1 收起，0 展开
				if (mActive) {
					animation = new ExpandCollapseAnimation(mFragment.findViewById(R.id.layout_chart),500,1);
					mActive = false;
					arrowImageView.setImageResource(R.drawable.bottom_arrow_icon_720);
				} else {
					animation = new ExpandCollapseAnimation(mFragment.findViewById(R.id.layout_chart),500,0);
					mActive = true;
					arrowImageView.setImageResource(R.drawable.up_arrow_icon_720);
				}
				
				// The animation runs on the same layout_chart view it was built for; mActive is
				// already flipped, so the next tap plays the opposite animation.
				mFragment.findViewById(R.id.layout_chart).startAnimation(animation);
			}
		});

		return mFragment;
	}
	
	/**
	 * Hooks the slider so each time change stores the new millis and reloads the list and chart
	 * through updateTimeShow.
	 */
	private void initDateSelect() {
		mContainer = (SliderContainer) mFragment.findViewById(R.id.dateSliderContainer);
		mContainer.setOnTimeChangeListener(new SliderContainer.OnTimeChangeListener() {
			@Override
			public void onTimeChange(Calendar time) {
				showTimeMillis = time.getTimeInMillis();
				updateTimeShow();
			}

		});
		mContainer.setMinuteInterval(1);
		mContainer.setTime(Calendar.getInstance());
	}
	

	/**
	 * Shows a date wheel dialog set to current[0], current[1] and current[2], so current needs at
	 * least three elements. A new dialog is built when reset is true or none is passed; if showing
	 * the given one throws, it is rebuilt once with reset true, and a failure of that fresh dialog
	 * is only printed. The caller must keep the returned dialog, since it may differ from the one
	 * passed in.
	 */
	protected WheelDatePickerDialog showDateDialog(WheelDatePickerDialog dialog,
			int[] current, boolean reset, WheelDatePickerDialog.OnPositiveClickListener listener) {
		if (reset || dialog == null ) {
			dialog = new WheelDatePickerDialog(
					getActivity().getWindow().getDecorView());
			dialog.setOnPositiveListener(listener);
			dialog.setTextSize(22);
		}
		try {
			dialog.show();
			dialog.updateWheel(current[0], current[1], current[2]);
		} catch (Exception e) {
			if (!reset) {
				dialog = showDateDialog(dialog, current, true, listener);
			} else {
				e.printStackTrace();
			}

		}
		return dialog;

	}

	/**
	 * 更新显示的时间，刷新列表记录
	 */
	private void updateTimeShow() {
		
		Date date = new Date(showTimeMillis);

		String dateMatch = format.format(date);
		Log.e("DateDetailFragment", dateMatch);

		mList.clear();
		// Device type chooses the records: "hat" takes only cup 3 rows, "cup" takes cup 0 or 1
		// rows with a nonzero drinkwater; both skip rows whose editstate is "2" and sort by
		// drinktime, and any other type leaves the list empty.
		if(ResHelper.getInstance(getActivity()).getDeviceType().equals("hat")){
			ArrayList<DrinkVO> list = mFacade.getAllByCondition(null, "drinktime like ? and editstate <> ? and cup = 3", 
					new String[] {"%" + dateMatch + "%", "2"}, null, "drinktime asc");
			mList.addAll(list);
		}else if(ResHelper.getInstance(getActivity()).getDeviceType().equals("cup")){
			ArrayList<DrinkVO> list = mFacade.getAllByCondition(null, "drinktime like ? and editstate <> ? and cup in (0, 1) and drinkwater <> 0", 
				new String[] {"%" + dateMatch + "%", "2"}, null, "drinktime asc");
		    mList.addAll(list);
		} 
		
		// genDataset returns a new dataset object each time, so the chart view, built around the
		// dataset it was given, is recreated rather than repainted.
		mDataset = genDataset(mList);
		if (mChartView != null) {
			updateChart();
		} else {
			initChart();
		}
		
		updateData();
		
		mAdapter.notifyDataSetChanged();
	}

	private void updateData() {
        
	}

	private void initList() {
		mAdapter = new DrinkListAdapter(mFragment.getContext(), mList);
		final ListView listView = (ListView) mFragment.findViewById(R.id.listViewItem);
		listView.setAdapter(mAdapter);

	}
	
	private void initChart() {
		mRenderer = genRenderer();
		genLineChart();
	}

	/**
	 * Styles two series in the order genDataset adds them: the drink curve as filled green circles
	 * joined by lines, then the target line in blue with plain points. The visible window is hours
	 * 6 to 22 on X and 0 to 4000 on Y, so records before 6:00 or after 22:00 and totals above 4000
	 * fall outside it. Panning and zooming are off.
	 */
	private XYMultipleSeriesRenderer genRenderer() {

		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setAxisTitleTextSize(mCsd * 10);
		renderer.setChartTitleTextSize(mCsd * 10);
		renderer.setLabelsTextSize(mCsd * 8);
		renderer.setShowLegend(false);
		renderer.setShowAxes(false);
		renderer.setShowGridX(true);   //是否显示横向网格
		renderer.setShowGridY(false); //是否显示纵向网格
		renderer.setGridColor(Color.rgb(208, 208, 208));  //设置网格颜色样式
		renderer.setInScroll(false);
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(Color.rgb(161 , 216, 43));
		r.setPointStyle(PointStyle.CIRCLE);//实心点
		r.setFillPoints(true);
		r.setLineWidth(2);
		renderer.addSeriesRenderer(r);
		
		renderer.setPointSize(4);
		XYSeriesRenderer r1 = new XYSeriesRenderer();
		r1.setColor(Color.rgb(15 , 169, 247));
		r1.setPointStyle(PointStyle.POINT);
		renderer.addSeriesRenderer(r1);

		renderer.setXAxisMin(6);  //设置X坐标轴最小值
		renderer.setXAxisMax(22);

		renderer.setXLabelsColor(Color.BLACK);
		renderer.setXLabels(10);
		renderer.setXLabelsAlign(Paint.Align.LEFT); 
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(4000);
		renderer.setYLabels(10);
		renderer.setYLabelsAlign(Paint.Align.RIGHT );
		renderer.setYLabelsPadding(10);
		renderer.setYLabelsColor(0, Color.rgb(160, 160, 160));
		renderer.setLabelsColor(Color.BLACK);

		renderer.setMarginsColor(Color.rgb(250, 250, 250));
		renderer.setPanEnabled(false);  //设置是否可以拖动
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.rgb(250, 250, 250));  //设置背景颜色
		// achartengine reads margins as top, left, bottom, right, so the wide left margin leaves
		// room for the right-aligned Y labels.
		renderer.setMargins(new int[] { 20, 80, 10, 40 });
		renderer.setZoomEnabled(false, false);  //设置是否可缩放
		return renderer;

	}

	/**
	 * Produces two series. The first walks the records in query order with a running total: cup
	 * records add drinkwater, so amounts 200 then 300 plot 200 and 500, while a cup 3 record
	 * replaces the total with its tds value instead of adding. Each X is the time in fractional
	 * hours, so 14:30:36 gives 14 + 0.5 + 0.01 = 14.51. The second series is the target,
	 * matchDrink at X 0 and 24.
	 */
	private XYMultipleSeriesDataset genDataset(ArrayList<DrinkVO> mList) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYSeries series = new XYSeries("");
		int seriesLength = mList.size();
		
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

		double total = 0;
        
		for (int k = 0; k < seriesLength ; k++) {
			DrinkVO item = mList.get(k);
			String datetimeString = item.getDrinktime();
			
			if(item.getCup() == 3){
				total = item.getTds();
			}else{
				total += item.getDrinkwater();
			}
			
			try {
				Date date = f.parse(datetimeString);
				cal.setTime(date);
				series.add(((double)cal.get(Calendar.HOUR_OF_DAY)) 
						+ (((double)cal.get(Calendar.MINUTE)) / 60) 
						+ ((double)cal.get(Calendar.SECOND)) / 3600, total);
			} catch (ParseException e) {
				// A record whose drinktime does not parse gets no point, but its amount is already
				// in total, so later points include it.
				e.printStackTrace();
			}
		}
		
	
		dataset.addSeries(series);

		series = new XYSeries("");
		series.add(0, matchDrink);
		series.add(24, matchDrink);
		dataset.addSeries(series);

		return dataset;
	}

	// 曲线图
	protected void genLineChart() {
		// On the first draw from initChart a view is created; any later call goes to updateChart,
		// which discards the old view.
		if (mChartView == null) {
			mLayout.removeAllViews();
			mChartView = ChartFactory.getLineChartView(mFragment.getContext(), mDataset,
					mRenderer);
			// 设置背景颜色
			mChartView.setBackgroundColor(Color.rgb(250, 250, 250));
			mLayout.addView(mChartView, lp);
		} else {
			updateChart();
		}

	}
	
	/**
	 * Replaces whatever mLayout holds with a new line chart view from the current mDataset and
	 * mRenderer; the renderer is built once and reused for every day.
	 */
	private void updateChart() {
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
