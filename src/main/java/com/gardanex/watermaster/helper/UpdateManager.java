/*
 * Update check: it asks the server for the latest version record through AppConnHelper, and
 * mHandler compares its versionCode with the installed one, showing a dialog that opens the
 * download URL when the server's code is higher.
 */
package com.gardanex.watermaster.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.gardanex.watermaster.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 版本更新检测 <br>
 * 读取服务器版本记录，版本号高于本机时提示下载新版本
 */
public class UpdateManager {

	private Context mContext;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 检测更新
	 */
	public void checkUpdate() {
		// mHandler does not check msg.what, so any message it receives is treated as the version
		// reply.
		AppConnHelper.getInstance(mContext).getVersionCode(mHandler, 1, null, false, null, null);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!JsonHandler.checkResult((String) msg.obj)) {
				return;
			}
			try {
				// data must be an object holding versionCode, versionName, desc and url; a missing
				// field throws inside this try and is only logged, so no dialog appears.
				JsonObject version = JsonParser.parseString((String) msg.obj).getAsJsonObject().getAsJsonObject("data");
				int localCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
				// Only a strictly higher code prompts: server 12 against installed 11 shows the
				// dialog, 11 against 11 does not.
				if (version.get("versionCode").getAsInt() > localCode) {
					showNoticeDialog(version);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 提示有新版本
	 */
	private void showNoticeDialog(JsonObject version) {
		// Skips the dialog when the context is a finishing activity; a non-activity context still
		// goes on to build it.
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
			return;
		}
		String url = version.get("url").getAsString();
		// A path starting with / is joined to AppCommHelper.SERVER, e.g. /apk/app.apk becomes
		// SERVER followed by that path; a full URL is used unchanged.
		final Uri uri = Uri.parse(url.startsWith("/") ? AppCommHelper.SERVER + url : url);
		new AlertDialog.Builder(mContext)
				.setTitle(mContext.getString(R.string.update_title) + " " + version.get("versionName").getAsString())
				.setMessage(version.get("desc").getAsString())
				.setPositiveButton(R.string.update_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				})
				.setNegativeButton(R.string.update_later, null)
				.show();
	}
}
