/*
 * Popup dialog that hosts a WheelTimePicker, sizes its content area and passes the picked hour and
 * minute to a registered listener when the positive button is clicked. The picker exists only
 * after initView, so updateWheel relies on that call having happened.
 */
package com.gardanex.watermaster.dialog;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class WheelTimePickerDialog extends PopupWindowDialog {

	private WheelTimePicker dtp;
	private OnPositiveClickListener mListener = null;
	private int textSize = 20;
	public WheelTimePickerDialog(View parent) {
		super(parent);
	}

	@Override
	public void initView(RelativeLayout viewParent) {
		dtp = new WheelTimePicker(viewParent.getContext(), viewParent, textSize);
		
		// Assumes the content view sits in a LinearLayout; its height becomes 161 times the factor
		// from getDeviceCsd.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewParent.getLayoutParams();
		float csd = this.getDeviceCsd(viewParent.getContext());
		lp.height = (int) (161 * csd);
		
		// The wheels are attached later by a Runnable posted to the view's queue, not during
		// initView itself.
		viewParent.post(new Runnable() {
			@Override
			public void run() {
				dtp.showWheel();
			}
		});
		
		setOnPositiveClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener registered the click does nothing; otherwise the listener
				// receives {hour, minute}.
				if(mListener!=null) {
					mListener.onClick(v,dtp.getSelectedTime());
				}
			}
		});
	}

	public int getTextSize() {
		return textSize;
	}

	/**
	 * Only read when initView builds the picker, so it must be set before that call to have any
	 * effect.
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
	
	public void updateWheel(int initHour, int initMinu) {
		dtp.updateWheel(initHour, initMinu);
	}
	
	public void setOnPositiveListener(OnPositiveClickListener listener) {
		mListener = listener;
	}
	
	public interface OnPositiveClickListener {
		void onClick(View v, int[] time);
	}

}
