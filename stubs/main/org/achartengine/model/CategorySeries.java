// A stand-in for the achartengine charting library's CategorySeries: values by category, turned into x = 1..n.
package org.achartengine.model;

import java.util.ArrayList;

public class CategorySeries {
	private final String mTitle;
	private final ArrayList<Double> mValues = new ArrayList<Double>();

	public CategorySeries(String title) {
		mTitle = title;
	}

	public synchronized void add(double value) {
		mValues.add(value);
	}

	public synchronized XYSeries toXYSeries() {
		XYSeries xy = new XYSeries(mTitle);
		for (int i = 0; i < mValues.size(); i++) {
			xy.add(i + 1, mValues.get(i));
		}
		return xy;
	}
}
