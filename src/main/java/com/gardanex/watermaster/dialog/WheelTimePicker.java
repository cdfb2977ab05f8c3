/*
 * Builds a two-wheel hour/minute picker inside a given RelativeLayout and reports the chosen time
 * as a pair of indexes. Construction adds an empty LinearLayout and a stretched foreground image
 * to the parent. It also creates both WheelViews with 24 and 60 zero-padded labels, but they stay
 * detached until showWheel puts them into the container. Each label's index equals its value, so
 * setCurrentItem and getCurrentItem map directly to hours and minutes.
 */
package com.gardanex.watermaster.dialog;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardanex.watermaster.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelTimePicker {

	private Context mContext;
	private LinearLayout mContainer;
	private WheelView wheelHour = null;
	private WheelView wheelMinu = null;
	/**
	 * Label text size given to both wheel adapters; the three-argument constructor sets it before
	 * initWheelView, so initWheel uses the caller's size.
	 */
	private int mTextSize = 20;
	
	public WheelTimePicker(Context context, RelativeLayout viewParent) {
		mContext = context;
		initWheelView(viewParent);
	}
	
	public WheelTimePicker(Context context, RelativeLayout viewParent, int textSize) {
		mTextSize = textSize;
		mContext = context;
		initWheelView(viewParent);
	}
	
	private void initWheelView(final RelativeLayout viewParent)
	{
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		mContainer = new LinearLayout(mContext);
		mContainer.setLayoutParams(rlp);
		// The container is added before the overlay image, so the image is drawn above the wheels.
		viewParent.addView(mContainer);
		
		ImageView iv = new ImageView(mContext);
		iv.setLayoutParams(rlp);
		iv.setImageResource(R.drawable.fg_wheel);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		viewParent.addView(iv);
		
		// Both wheels share this one params object, and weight 1 splits the width evenly between
		// them.
		LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);  
		lp.weight = 1;
		lp.leftMargin = 5;
		lp.rightMargin = 5;
		
		WheelView hour = new WheelView(mContext);
		WheelView minu = new WheelView(mContext);
		hour.setLayoutParams(lp);
		minu.setLayoutParams(lp);
		wheelHour = hour;
		wheelMinu = minu;
		
		initWheel();
	}
	public void showWheel() {
		// Prevents adding the wheels a second time, which Android rejects because a view can have
		// only one parent.
		if(mContainer.getChildCount() == 0) {
			mContainer.addView(wheelHour);
			mContainer.addView(wheelMinu);
		}
	}
	
	/**
	 * Sets the positions first and then attaches the wheels.
	 */
	public void showWheel(int initHour, int initMinu) {
		updateWheel(initHour, initMinu);
		showWheel();
	}
	
	public void updateWheel(int initHour, int initMinu) {
		wheelHour.setCurrentItem(initHour);
		wheelMinu.setCurrentItem(initMinu);
	}
	
	public void initWheel()
	{
		String[] typeHour = getStrArray(24),typeMinu = getStrArray(60);
		
		wheelHour.setVisibleItems(3); // Number of items  
		ArrayWheelAdapter<String> mAdapter = new ArrayWheelAdapter<String>(mContext, typeHour);
		mAdapter.setTextSize(mTextSize);
		wheelHour.setViewAdapter(mAdapter);
		
		wheelMinu.setVisibleItems(3); // Number of items  
		ArrayWheelAdapter<String> mAdapter2 = new ArrayWheelAdapter<String>(mContext, typeMinu);
		mAdapter2.setTextSize(mTextSize);
		wheelMinu.setViewAdapter(mAdapter2);
	}
	
	public int[] getSelectedTime()
	{
		int hour = wheelHour.getCurrentItem();
		int minu = wheelMinu.getCurrentItem();
		
		return new int[]{hour,minu};
	}

	/**
	 * Returns labels "00" through all-1, with a leading zero below 10; for all = 24 this gives
	 * "00", "01" … "09", "10" … "23".
	 */
	private String[] getStrArray(int all)
	{
		String[] type = new String[all];
		for (int i = 0; i < type.length; i++) {
			if(i<10) {
				type[i] = "0"+i;
			} else {
				type[i] = i+"";
			}
		}
		return type;
	}
}
