/*
 * Holds a slider cell's label together with the start and end millis of its period.
 */
package com.gz.dateslider;

/**
 * 滑动选择器中一格的内容：显示文字及其代表的起止时间（毫秒）
 */
public class TimeObject {
	public final CharSequence text;
	public final long startTime;
	public final long endTime;

	public TimeObject(CharSequence text, long startTime, long endTime) {
		this.text = text;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
