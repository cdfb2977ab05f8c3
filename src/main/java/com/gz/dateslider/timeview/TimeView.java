/*
 * Contract for a view holding a time span: display text, start and end times, an out-of-bounds
 * flag, and two value setters.
 */
package com.gz.dateslider.timeview;

import com.gz.dateslider.TimeObject;

public interface TimeView {
	public String getTimeText();
	public long getStartTime();
	public long getEndTime();
	public void setVals(TimeObject to);
	public boolean isOutOfBounds();
	public void setOutOfBounds(boolean bool);
	public void setVals(TimeView t);
}
