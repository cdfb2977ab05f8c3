/*
 * Wraps WheelPicker in a PopupWindowDialog that builds the picker from the given data arrays in
 * initView and passes the selected labels to the registered listener on the positive button;
 * getStrArray builds zero-padded numeric label arrays for such data.
 */
package com.gardanex.watermaster.dialog;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class WheelPickerDialog extends PopupWindowDialog {

	private WheelPicker dtp;
	
	public interface OnPositiveClickListener{
		public void onClick(View v,String[] selected);
	}
	
	private OnPositiveClickListener mListener = null;
	/**
	 * Read only when initView builds the picker, so it must be set before that.
	 */
	private int textSize = 20;
	private ArrayList<String[]> data = new ArrayList<String[]>();
	
	public WheelPickerDialog(View viewParent,ArrayList<String[]> data) {
		super(viewParent);
		this.data = data;
	}
	
	public WheelPickerDialog(View viewParent,ArrayList<String[]> data,String title) {
		super(viewParent,title);
		this.data = data;
	}
	
	@Override
	public void initView(RelativeLayout rl) {
		dtp = new WheelPicker(rl.getContext(),rl,data,textSize);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rl.getLayoutParams();
		lp.height = (int) (161 * getDeviceCsd(rl.getContext()));
		
		rl.post(new Runnable(){
			@Override
			public void run() {
				dtp.showWheel();
			}
		});
		
		setOnPositiveClick(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mListener != null){
					mListener.onClick(v, dtp.getSelected());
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
	
	public void updateWheel(ArrayList<String> current){
		// Requires initView to have run, since dtp is created there.
		dtp.updateWheel(current);
	}

	public void setOnPositiveListener(OnPositiveClickListener l) {
		this.mListener = l;
	}
	
	public static String[] getStrArray(int all,int per,int start){
		String[] type = new String[all];
		for(int i = 0 ; i < all ; i++){
			// Entry i is (i + start) * per with a leading zero below 10: all 4 and per 15 give 00,
			// 15, 30, 45, while all 12, per 1 and start 1 give 01 to 12.
			int v = (i+start)*per;
			if(v<10){
				type[i] = "0"+v;
			}else{
				type[i] = v+"";
			}
		}
		return type;
	}
	
	public static String[] getStrArray(int all,int per){
		return getStrArray(all,per,0);
	}
	
	public static String[] getStrArray(int all){
		return getStrArray(all,1,0);
	}
	
}
