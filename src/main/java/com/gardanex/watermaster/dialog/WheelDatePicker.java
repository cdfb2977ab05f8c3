/*
 * Builds a three-wheel year, month and day picker inside a given RelativeLayout, either with
 * numeric labels or with labels and month lengths taken from SolarToLundar, the mode being fixed
 * at construction. The constructors set text size and mode first, then initWheelView creates the
 * container, an overlay image and the three wheels, and fills them through initSolarWheel or
 * initChieseWheel. Change and scroll listeners rebuild the adapter of the dependent wheel, and the
 * shared scrolling flag defers rebuilds until a drag ends. The wheels are attached only by a
 * showWheel call, and getSelectedDate turns the three current indices back into numbers.
 */
package com.gardanex.watermaster.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardanex.watermaster.R;
import com.utils.LundarToSolar;
import com.utils.SolarToLundar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelDatePicker {
	private LinearLayout mContainer;
	private Context mContext;
	/**
	 * True while a wheel whose scroll listener sets it is being dragged; changing listeners skip
	 * their rebuild then, and onScrollingFinished does it once instead. In the SolarToLundar mode
	 * the year and month wheels share this one flag.
	 */
	private boolean scrolling = false;
	
	private WheelView wheelYear = null;
	private WheelView wheelMonth = null;
	private WheelView wheelDate = null;
	
	private int mTextSize = 20;
	
	/**
	 * Year labels run from yearStart up to but excluding yearEnd, 150 entries, and a wheel index
	 * plus yearStart gives the year, so index 120 is 2020.
	 */
	private int yearStart = 1900;
	private int yearEnd = 2050;
	
	/**
	 * Read only in initWheelView to pick initSolarWheel or initChieseWheel, so the mode cannot
	 * change after construction.
	 */
	private boolean mIsSolor = true;
	
	/**
	 * Every constructor assigns text size and mode before calling initWheelView, because that call
	 * reads both while building the adapters.
	 */
	public WheelDatePicker(Context ctx, RelativeLayout v){
		mContext = ctx;
		initWheelView(v);
	}
	
	public WheelDatePicker(Context ctx, RelativeLayout v,int textSize){
		mTextSize = textSize;
		mContext = ctx;
		
		initWheelView(v);
	}
	
	public WheelDatePicker(Context ctx, RelativeLayout v,boolean isSolar){
		mContext = ctx;
		mIsSolor = isSolar;
		
		initWheelView(v);
	}
	
	public WheelDatePicker(Context ctx, RelativeLayout v,boolean isSolar,int textSize){
		mTextSize = textSize;
		mContext = ctx;
		mIsSolor = isSolar;
		
		initWheelView(v);
	}
	
	private void initWheelView(RelativeLayout viewParent){
		RelativeLayout.LayoutParams rlp = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		mContainer = new LinearLayout(mContext);
		mContainer.setLayoutParams(rlp);
		viewParent.addView(mContainer);
		
		ImageView iv = new ImageView(mContext);
		iv.setLayoutParams(rlp);
		iv.setImageResource(R.drawable.fg_wheel);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		// Added after the container, so the RelativeLayout draws this stretched image on top of
		// the wheels.
		viewParent.addView(iv);
		
		// One LayoutParams with weight 1 is shared by all three wheels, so the visible wheels
		// split the width equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		lp.leftMargin = 2;
		lp.rightMargin = 2;
		
		// The wheels are created here but not attached; showWheel adds them to the container.
		WheelView year = new WheelView(mContext);
		WheelView month = new WheelView(mContext);
		WheelView date = new WheelView(mContext);
		
		year.setLayoutParams(lp);
		month.setLayoutParams(lp);
		date.setLayoutParams(lp);
		
		wheelYear = year;
		wheelMonth = month;
		wheelDate = date;
		
		if(mIsSolor){
			initSolarWheel();
		}else{
			initChieseWheel();
		}
	}
	
	public void showWheel(){
		// Attaches the wheels only while the container is empty, so repeated calls never add them
		// a second time.
		if(mContainer.getChildCount() == 0){
			mContainer.addView(wheelYear);
			mContainer.addView(wheelMonth);
			mContainer.addView(wheelDate);
		}
	}
	
	public void showWheel(int initYear,int initMonth,int initDate){
		// The selection is set before the wheels are attached, so they appear already positioned.
		this.updateWheel(initYear,initMonth, initDate);
		showWheel();
	}
	
	/**
	 * A GONE wheel takes no space in the LinearLayout, so the remaining weighted wheels widen to
	 * fill the row.
	 */
	public void showWheel(boolean showY,boolean showM,boolean showD){
		if(!showY){
			wheelYear.setVisibility(View.GONE);
		}else{
			wheelYear.setVisibility(View.VISIBLE);
		}
		
		if(!showM){
			wheelMonth.setVisibility(View.GONE);
		}else{
			wheelMonth.setVisibility(View.VISIBLE);
		}
		
		if(!showD){
			wheelDate.setVisibility(View.GONE);
		}else{
			wheelDate.setVisibility(View.VISIBLE);
		}
		
		showWheel();
	}
	
	public void updateWheel(int initYear,int initMonth,int initDate){
		// Indices come from 1-based values: year 2020 gives index 120, month 3 gives 2, day 15
		// gives 14. Year and month are set before day because in the numeric mode their changing
		// listeners rebuild the day list.
		wheelYear.setCurrentItem(initYear - yearStart);
		wheelMonth.setCurrentItem(initMonth-1);
		wheelDate.setCurrentItem(initDate-1);
	}
	
	/**
	 * Month and year changes rebuild the day list here, so the day count follows the selected year
	 * and month.
	 */
	public void initSolarWheel(){
		
		String[] typeYear = getYearArray();
		wheelYear.setVisibleItems(3);
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(mContext, typeYear);
		adapter.setTextSize(mTextSize);
		wheelYear.setViewAdapter(adapter);
		// Fires even during a drag, because the day count of the selected month comes from the
		// year as well as the month.
		wheelYear.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int current) {
				updateDate(wheelMonth.getCurrentItem());
			}
		});
		
		wheelMonth.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int current) {
				// Intermediate changes during a month drag are skipped; onScrollingFinished
				// rebuilds once for the final month.
				if (!scrolling) {
					updateDate(current);
				}
			}
		});
		wheelMonth.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				updateDate(wheel.getCurrentItem());
			}
		});
		
		ArrayWheelAdapter<String> adapter2 = new ArrayWheelAdapter<String>(mContext, getMonthArray());
		adapter2.setTextSize(mTextSize);
		wheelMonth.setViewAdapter(adapter2);
		wheelMonth.setVisibleItems(3);
		// Gives the day wheel items for index 0 of both wheels, year 1900 and month 1, before any
		// change event arrives.
		updateDate(0);
	}
	
	public void initSolarWheelWhitChange(){
		String[] typeYear = getYearArray();
		
		wheelYear.setVisibleItems(3);
		ArrayWheelAdapter<String> mAdapter = new ArrayWheelAdapter<String>(mContext, typeYear);
		mAdapter.setTextSize(mTextSize);
		wheelYear.setViewAdapter(mAdapter);
		
		// Rebuilds here go through updateDate(WheelView, String[]), so the day wheel is recentred
		// instead of keeping the previous day as initSolarWheel does.
		wheelMonth.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int current) {
				if (!scrolling) {
					int currentYear = wheelYear.getCurrentItem();
					int year = currentYear + yearStart;
					int month = current + 1;
					int day = LundarToSolar.iGetSYearMonthDays(year, month);
					String[] days = new String[day];
					for(int i = 0 ; i < day ; i++){
						if(i<9){
							days[i] = "0"+(i+1);
						}else{
							days[i] = (i+1)+"";
						}
					}
					updateDate(wheelDate, days);
				}
			}
		});
		
		wheelMonth.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				int currentYear = wheelYear.getCurrentItem();
				int year = currentYear + yearStart;
				int month = wheel.getCurrentItem() + 1;
				int day = LundarToSolar.iGetSYearMonthDays(year, month);
				
				String[] days = new String[day];
				for(int i = 0 ; i < day ; i++){
					if(i<9){
						days[i] = "0"+(i+1);
					}else{
						days[i] = (i+1)+"";
					}
				}
				updateDate(wheelDate, days);
			}
		});
		
		// A year change reloads the fixed twelve-month list, which recentres the month wheel at
		// index 6.
		wheelYear.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int current) {
				if (!scrolling) {
					updateDate(wheelMonth, getMonthArray());
				}
			}
		});
		
		wheelYear.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}
			
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				updateDate(wheelMonth, getMonthArray());
			}
		});
	}
	
	public void initChieseWheel(){
		// Same 150-year range as getYearArray, but each label comes from
		// SolarToLundar.getChinaYearString.
		String[] typeYear = new String[yearEnd-yearStart];
		for(int i = yearStart ; i < yearEnd ; i++){
			typeYear[i-yearStart] = SolarToLundar.getChinaYearString(i);
		}
		
		wheelYear.setVisibleItems(3);
		ArrayWheelAdapter<String> mAdapter = new ArrayWheelAdapter<String>(mContext, typeYear);
		mAdapter.setTextSize(mTextSize);
		wheelYear.setViewAdapter(mAdapter);
		
		wheelMonth.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int current) {
				if (!scrolling) {
					int currentYear = wheelYear.getCurrentItem();
					int year = currentYear + yearStart;
					// Maps the wheel index to the month number getDayArray expects. With leapMonth
					// 4 the list has 13 entries: indices 0 to 3 become months 1 to 4, index 4 is
					// the leap entry and becomes 0, and indices 5 to 12 stay as they are because
					// the leap slot already shifted them by one. With no leap month each index
					// gains one.
					int leapMonth = SolarToLundar.leapMonth(year);
					if(leapMonth > 0){
						if(current == leapMonth) current = 0;
						else if(current < leapMonth) current ++;
					}else{
						current ++;
					}
					String[] days = getDayArray(year,current);
					updateDate(wheelDate, days);
				}
			}
		});
		
		wheelMonth.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				// Applies the same index mapping as the changing listener above, once, for the
				// month the drag ended on.
				int current = wheel.getCurrentItem();
				int currentYear = wheelYear.getCurrentItem();
				int year = currentYear + yearStart;
				int leapMonth = SolarToLundar.leapMonth(year);
				
				if(leapMonth > 0){
					if(current == leapMonth) current = 0;
					else if(current < leapMonth) current ++;
				}else{
					current ++;
				}
				String[] days = getDayArray(year,current);
				updateDate(wheelDate, days);
			}
		});
		
		wheelYear.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int current) {
				if (!scrolling) {
					// The new month list has 12 or 13 entries depending on SolarToLundar.leapMonth
					// for this year, and updateDate recentres the month wheel on it.
					int year = current + yearStart;
					String[] months = getMonthArray(year);
					updateDate(wheelMonth, months);
				}
			}
		});
		
		wheelYear.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}
			
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				int current = wheel.getCurrentItem();
				int year = current + yearStart;
				String[] months = getMonthArray(year);
				updateDate(wheelMonth, months);
			}
		});
		
		// Fills the month and day wheels for the first year, which no year change does.
		updateDate(wheelMonth, getMonthArray(yearStart));
	}
	
	/**
	 * Swaps in an adapter with the given labels and selects the middle item, so 13 labels select
	 * index 6 and 30 labels select index 15; unlike updateDate(int) it drops the old selection.
	 */
	private void updateDate(WheelView wheelView,String[] days){
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(mContext, days);
		adapter.setTextSize(mTextSize);
		wheelView.setViewAdapter(adapter);
		wheelView.setVisibleItems(3);
		wheelView.setCurrentItem(days.length/2);
	}
	
	private void updateDate(int currentMonth) {
		int currentYear = wheelYear.getCurrentItem();
		int year = currentYear + yearStart;
		int month = currentMonth + 1;
		// currentMonth is 0-based; the day count comes from LundarToSolar.iGetSYearMonthDays for
		// the year on the year wheel.
		int day = LundarToSolar.iGetSYearMonthDays(year, month);
		
		String[] days = new String[day];
		for(int i = 0 ; i < day ; i++){
			// i below 9 means a day below 10, so labels read 01 to 09 and then 10 onwards.
			if(i<9){
				days[i] = "0"+(i+1);
			}else{
				days[i] = (i+1)+"";
			}
		}
		// The old day index is kept if the new list still has it, otherwise it is clamped to the
		// last day: index 30 (day 31) moving to a 30-day month becomes index 29.
		int before = wheelDate.getCurrentItem();
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(mContext, days);
		adapter.setTextSize(mTextSize);
		wheelDate.setViewAdapter(adapter);
		wheelDate.setVisibleItems(3);
		if(days.length > before){
			wheelDate.setCurrentItem(before);
		}else{
			wheelDate.setCurrentItem(days.length-1);
		}
		
	}
	
	public int[] getSelectedDate(){
		// Reverses the index offsets, so indices 120, 1 and 14 give {2020, 2, 15}.
		int year = wheelYear.getCurrentItem() + yearStart;
		int month = wheelMonth.getCurrentItem() + 1;
		int day = wheelDate.getCurrentItem()+1;
		return new int[]{year,month,day};
	}
	
	private String[] getYearArray(){
		String[] typeYear = new String[yearEnd-yearStart];
		for(int i = yearStart ; i < yearEnd ; i++){
			typeYear[i-yearStart] = i+"";
		}
		return typeYear;
	}
	
	private String[] getMonthArray(){
		// Fixed zero-padded labels 01 to 12, so index plus one is the month number.
		String[] typeMonth = new String[12];
		for(int i = 1 ; i < 13 ; i++){
			if(i<10){
				typeMonth[i-1] = "0"+i;
			}else{
				typeMonth[i-1] = i+"";
			}
		}
		return typeMonth;
	}

	private String[] getMonthArray(int year){
		int allMonth = 12;
		// The list has 13 entries when SolarToLundar.leapMonth reports a leap month, otherwise 12.
		// Entry leapMonth gets a label built from getChinaNumber(i); later entries use
		// getChinaMonthString(i) and earlier ones getChinaMonthString(i+1), matching the index
		// mapping in initChieseWheel.
		int leapMonth = SolarToLundar.leapMonth(year);
		if(leapMonth > 0) allMonth = 13;
		String[] type = new String[allMonth];
		for(int i = 0 ; i < allMonth ; i++){
			if(leapMonth > 0 && leapMonth==i){
				type[i] = "闰"+SolarToLundar.getChinaNumber(i);
			}else if(leapMonth > 0 && i>=leapMonth){
				type[i] = SolarToLundar.getChinaMonthString(i)+"月";  //字符和i相关
			}else{
				type[i] = SolarToLundar.getChinaMonthString(i+1)+"月";  //字符和i相关
			}
		}
		return type;
	}
	
	private String[] getDayArray(int year,int month){
		int alldays ;
		// Month 0 stands for the leap entry and takes its length from SolarToLundar.leapDays;
		// other months use monthDays, and labels come from getChinaDayString for days 1 onwards.
		if(month == 0){
			alldays = SolarToLundar.leapDays(year);
		}else{
			alldays = SolarToLundar.monthDays(year, month);
		}
		String[] type = new String[alldays];
		for(int i = 0 ; i < alldays ; i++){
			type[i] = SolarToLundar.getChinaDayString(i+1);
		}
		return type;
	}
	
}
