// A stand-in for the achartengine charting library's XYSeries: an ordered list of (x, y) points.
package org.achartengine.model;

import java.util.ArrayList;

public class XYSeries {
	private final String mTitle;
	private final ArrayList<double[]> mPoints = new ArrayList<double[]>();

	public XYSeries(String title) {
		mTitle = title;
	}

	public synchronized void add(double x, double y) {
		mPoints.add(new double[] { x, y });
	}

	public String getTitle() {
		return mTitle;
	}

	public synchronized int getItemCount() {
		return mPoints.size();
	}

	public synchronized double getX(int index) {
		return mPoints.get(index)[0];
	}

	public synchronized double getY(int index) {
		return mPoints.get(index)[1];
	}
}
