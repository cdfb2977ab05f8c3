/*
 * Download progress popup built on a platform alert dialog and shown at construction. It uses a
 * custom layout with a percentage label, a progress bar and a cancel button, at 90% of the screen
 * width. setProgressValue updates the label and the bar together. show and dismiss forward to the
 * wrapped dialog.
 */
package com.gardanex.watermaster.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardanex.watermaster.R;

/**
 * CustomProgressBarDialog.
 */
public class CustomProgressBarDialog {
	private final float DIALOGWEIGHTPACENT = 0.9f;
	/**
	 * This class keeps its own static width cache, separate from the other dialog classes, filled
	 * on the first read.
	 */
	private static int mWeight = 0;

	Context context;
	AlertDialog ad;
	TextView textViewProgressValue;
	ProgressBar customprogressbar;
	Button cancelButton;

	/**
	 * 默认构造函数。构造一个CustomProgressBarDialog。
	 * 
	 * @param context
	 *            Context.
	 */

	public CustomProgressBarDialog(Context context) {
		this.context = context;
		ad = new AlertDialog.Builder(context).create();
		// Shown before the content is set, so the custom layout replaces the alert content
		// installed on first show.
		ad.show();
		Window window = ad.getWindow();

		window.setContentView(R.layout.custom_progress_bar_dialog);

		mWeight = getDeviceWeight(context);
		window.setLayout((int) (mWeight * DIALOGWEIGHTPACENT),
				ViewGroup.LayoutParams.WRAP_CONTENT); // 宽度为屏幕宽度的90%

		textViewProgressValue = (TextView) window
				.findViewById(R.id.textViewProgressValue);
		customprogressbar = (ProgressBar) window
				.findViewById(R.id.customprogressbar);
		// Starts at 0, so the bar is empty until the first update.
		customprogressbar.setProgress(0);
		cancelButton = (Button) window.findViewById(R.id.buttonConfirmCancel);
	}

	/**
	 * 设置对话框进度值
	 * 
	 * @param progressValue
	 *            进度值（百分比）
	 */
	public void setProgressValue(int progressValue) {
		// The same number goes to the label with a percent sign and to the bar: 45 shows "已下载:
		// 45%" and sets the bar to 45.
		textViewProgressValue.setText("已下载: " + progressValue + "%");
		customprogressbar.setProgress(progressValue);

	}

	/**
	 * 设置对话框取消按钮监听事件
	 * 
	 * @param listener
	 *            取消按钮监听事件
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
	 * 显示对话框
	 */
	public void show() {
		// The constructor already shows the dialog; this redisplays it after dismiss.
		ad.show();
	}

	/**
	 * 取得设备屏幕宽度
	 */
	public static int getDeviceWeight(Context context) {
		try {
			// Zero means not yet read; a failed read leaves it zero and returns 0.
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
