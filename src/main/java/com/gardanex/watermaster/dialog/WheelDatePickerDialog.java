/*
 * Wraps WheelDatePicker in a PopupWindowDialog: initView builds the picker in the supplied layout,
 * sets its height, attaches the chosen wheels through a posted task, and wires the positive button
 * to hand the selected {year, month, day} to the registered listener.
 */
package com.gardanex.watermaster.dialog;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class WheelDatePickerDialog extends PopupWindowDialog {

	private WheelDatePicker dtp;
	
	public interface OnPositiveClickListener{
		public void onClick(View v,int[] selected);
	}
	
	private OnPositiveClickListener mListener = null;
	
	/**
	 * Read only in initView, so setTextSize takes effect only if called before the picker is
	 * built.
	 */
	private int textSize = 20;
	
	private boolean year = true;
	private boolean month = true;
	private boolean date = true;
	
	public WheelDatePickerDialog(View viewParent) {
		super(viewParent);
	}
	
	public WheelDatePickerDialog(View viewParent,boolean year,boolean month,boolean date) {
		super(viewParent);
		this.year = year;
		this.month = month;
		this.date = date;
	}

	@Override
	public void initView(RelativeLayout rl) {
		dtp = new WheelDatePicker(rl.getContext(),rl,textSize);
		// Assumes rl sits in a LinearLayout, since its layout params are cast to that type.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rl.getLayoutParams();
		lp.height = (int) (161 * getDeviceCsd(rl.getContext()));
		
		// Posted so the wheels are attached after initView has returned.
		rl.post(new Runnable(){
			@Override
			public void run() {
				dtp.showWheel(year,month,date);
			}
		});
		
		setOnPositiveClick(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mListener != null){
					mListener.onClick(v, dtp.getSelectedDate());
				}
			}
		});
		
	}

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
	
	public void updateWheel(int initYear,int initMonth,int initDate){
		// dtp is created in initView, so this works only after initView has run.
		dtp.updateWheel(initYear,initMonth, initDate);
	}

	public void setOnPositiveListener(OnPositiveClickListener l) {
		this.mListener = l;
	}
	
}
