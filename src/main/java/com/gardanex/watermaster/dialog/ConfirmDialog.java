/*
 * Wraps a platform alert dialog that is shown as soon as it is built. Its content is a custom
 * layout with a title, a message and OK and cancel buttons, sized to 90% of the screen width.
 * Callers then set texts and click listeners on the dialog that is already visible. The screen
 * width is read once and kept in a static field shared by all instances.
 */
package com.gardanex.watermaster.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.gardanex.watermaster.R;

/**
 * ConfirmDialog.
 */
public class ConfirmDialog {
	
	/**
	 * Fraction of screen width: on a 1080-pixel-wide screen the dialog is (int)(1080 * 0.9) = 972
	 * pixels wide.
	 */
	private final float DIALOGWEIGHTPACENT = 0.9f;
	/**
	 * Static, so the first width read is reused by every later instance for the rest of the
	 * process.
	 */
	private static int mWeight = 0;
	
	Context context;
	AlertDialog ad;
	TextView titleView;
	TextView messageView;
	Button okButton;
	Button cancelButton;

	/**
	 * 默认构造函数。构造一个confirmdialog。
	 * 
	 * @param context
	 *            Context.
	 */
	public ConfirmDialog(Context context) {
		this.context = context;
		ad = new AlertDialog.Builder(context).create();
		// Shown before setContentView, so the custom layout replaces the alert content that is
		// installed on first show; findViewById then runs against that layout.
		ad.show();
		Window window = ad.getWindow();
		window.setContentView(R.layout.pop_confirm_dialog);
		
		mWeight = getDeviceWeight(context);
        window.setLayout((int)(mWeight * DIALOGWEIGHTPACENT), ViewGroup.LayoutParams.WRAP_CONTENT); //宽度为屏幕宽度的90%
		
		titleView = (TextView) window.findViewById(R.id.textViewConfirmTitle);
		messageView = (TextView) window.findViewById(R.id.textViewConfirmMessage);
		okButton = (Button) window.findViewById(R.id.buttonConfirmOK);
		cancelButton = (Button) window.findViewById(R.id.buttonConfirmCancel);
	}


	/**
	 * 设置对话框标题  
	 * @param id 标题资源Id
	 */
	public void setTitle(int id) {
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
	 * 设置对话框正按钮监听事件
	 * @param listener 正按钮监听事件
	 */
	public void setOKListener(View.OnClickListener listener) {
		okButton.setOnClickListener(listener);
	}

	/**
	 * 设置对话框负按钮监听事件
	 * @param listener 负按钮监听事件
	 */
	public void setCancelListener(View.OnClickListener listener) {
		cancelButton.setOnClickListener(listener);
	}

	/**
	 * 关闭对话框
	 */
	public void dismiss() {
		ad.dismiss();
	}
	
	/**
	 * 取得设备屏幕宽度
	 */
	public static int getDeviceWeight(Context context) {
		try {
			// Zero means not yet read. If the read throws, it stays zero, the caller gets width 0
			// and the next call tries again.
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
