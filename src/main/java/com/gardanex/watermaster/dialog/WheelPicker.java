/*
 * Builds a row of scroll wheels inside a given RelativeLayout, one wheel per String array in the
 * data list, with a stretched foreground image drawn over them. Wheel i shows the labels of data
 * array i, and that same array is used both to find an index by value in updateWheel and to turn
 * indices back into labels in getSelected. Wheels are created and given adapters at construction
 * but attached to the container only by showWheel.
 */
package com.gardanex.watermaster.dialog;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardanex.watermaster.R;

import java.util.ArrayList;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelPicker {
	private LinearLayout mContainer;
	private Context mContext;
	
	private ArrayList<WheelView> wheelList = new ArrayList<WheelView>();
	private ArrayList<String[]> dataList = new ArrayList<String[]>();
	
	private int mTextSize = 20;
	
	public WheelPicker(Context ctx, RelativeLayout v,ArrayList<String[]> data){
		mContext = ctx;
		// The caller's list is stored as given, and wheels match it by position.
		dataList = data;
		initWheelView(v);
	}
	
	public WheelPicker(Context ctx, RelativeLayout v,ArrayList<String[]> data,int textSize){
		mTextSize = textSize;
		mContext = ctx;
		dataList = data;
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
		viewParent.addView(iv);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		lp.leftMargin = 5;
		lp.rightMargin = 5;
	
		// One wheel per data array, all sharing the same weighted LayoutParams so they split the
		// width equally.
		for(int i = 0 ; i < dataList.size() ; i ++){
			WheelView item = new WheelView(mContext);
			item.setLayoutParams(lp);
			wheelList.add(item);
		}
		initWheel();
	}
	
	public void showWheel(){
		// Attaches only while the container is empty, so repeated calls never add the wheels
		// again.
		if(mContainer.getChildCount() == 0){
			for(int i = 0 ; i < wheelList.size() ; i ++){
				mContainer.addView(wheelList.get(i));
			}
		}
	}
	
	public void showWheel(ArrayList<String> current){
		this.updateWheel(current);
		showWheel();
	}
	
	public void updateWheel(ArrayList<String> current){
		// select the item matching each given value
		for(int i = 0 ; i < current.size() ; i ++){
			String[] data = dataList.get(i);
			for(int j = 0 ; j < data.length ; j ++){
				if(data[j].equals(current.get(i))){
					wheelList.get(i).setCurrentItem(j);
					break;
				}
			}
		}
	}
	
	public void initWheel(){
		for(int i = 0 ; i < dataList.size() ; i ++){
			String[] type = dataList.get(i);
			wheelList.get(i).setVisibleItems(3);

			ArrayWheelAdapter<String> mAdapter = new ArrayWheelAdapter<String>(mContext, type);
			mAdapter.setTextSize(mTextSize);
			wheelList.get(i).setViewAdapter(mAdapter);
		}
	}
	
	public String[] getSelected(){
		String[] rs = new String[wheelList.size()];
		for(int j = 0 ; j < wheelList.size() ; j ++){
			// Returns labels, not indices: wheel 0 at index 2 over {"00","15","30"} gives "30".
			rs[j] = dataList.get(j)[wheelList.get(j).getCurrentItem()];
		}
		return rs;
	}
}
