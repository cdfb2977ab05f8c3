/*
 * Wait popup with a title and a message, shown at construction in a separately built alert dialog
 * sized to 90% of the screen width. The class extends AlertDialog, but its title, message and
 * dismiss calls act on the wrapped dialog held in ad. A key listener on that dialog dismisses it
 * on the back key whether or not it is cancelable.
 */
package com.gardanex.watermaster.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.gardanex.watermaster.R;

/**
 * CustomProgressDialog.
 */
public class CustomProgressDialog extends AlertDialog {
	private final float DIALOGWEIGHTPACENT = 0.9f;
	private static int mWeight = 0;
	
	
	Context context;
	AlertDialog ad;
	TextView titleView;
	TextView messageView;

	/**
	 * 默认构造函数。构造一个CustomProgressDialog。
	 * 
	 * @param context
	 *            Context.
	 */
	public CustomProgressDialog(Context context){
		// The one-argument form is cancelable.
		this(context,true);
	}
	
	public CustomProgressDialog(Context context,boolean cancelAble){
		super(context);
		this.context = context;
		ad = new AlertDialog.Builder(context).create();
		// cancelAble controls the platform's own cancelling; the key listener below still
		// dismisses on back either way.
		ad.setCancelable(cancelAble);
		ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on the first back event, not on repeats. Returning false still passes
                // the event on to the dialog's normal key handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    dialog.dismiss();
                 }
                 return false;
            }
       });
		// Shown before the content is set, so the custom layout replaces the alert content
		// installed on first show.
		ad.show();
		Window window = ad.getWindow();
		window.setContentView(R.layout.custom_progress_dialog);
		
		mWeight = getDeviceWeight(context);
        window.setLayout((int)(mWeight * DIALOGWEIGHTPACENT), ViewGroup.LayoutParams.WRAP_CONTENT); //宽度为屏幕宽度的90%
		
		titleView = (TextView) window.findViewById(R.id.textViewProTitle);
		messageView = (TextView) window.findViewById(R.id.textViewProMessage);
	}

	/**
	 * 设置对话框标题  
	 * @param id 标题资源Id
	 */
	@Override
	public void setTitle(int id) {
		// Overrides the inherited setter so the text goes to the custom title view in the wrapped
		// dialog.
		titleView.setText(id);
	}

	/**
	 * 设置对话框标题
	 * 
	 * @param title 标题字符串
	 */
	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * 设置对话框提示信息
	 * @param id 提示信息资源Id
	 */
	public void setMessage(int id) {
		messageView.setText(id);
	}

	/**
	 * 设置对话框提示信息
	 * @param message 提示信息字符串
	 */
	public void setMessage(String message) {
		messageView.setText(message);
	}

	/**
	 * 关闭对话框
	 */
	@Override
	public void dismiss() {
		// Dismisses the wrapped dialog; super.dismiss is not called.
		ad.dismiss();
	}
	
	/**
	 * 取得设备屏幕宽度
	 */
	
	public static int getDeviceWeight(Context context) {
		try {
			// Static per class and read once: a 720-pixel-wide screen gives a dialog (int)(720 *
			// 0.9) = 648 pixels wide.
			if (mWeight == 0) {
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				mWeight = dm.widthPixels;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mWeight;
	}

}
