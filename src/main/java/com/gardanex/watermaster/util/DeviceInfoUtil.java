/*
 * Screen helpers: a static width slot that callers set, and the display density factor used to
 * convert dp to pixels.
 */
package com.gardanex.watermaster.util;

import android.content.Context;

/**
 * 设备屏幕信息
 */
public class DeviceInfoUtil {
	private static int width;

	public static void setWidth(int px) {
		width = px;
	}

	/**
	 * 屏幕密度(dp→px)
	 */
	public static float getDeviceCsd(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
}
