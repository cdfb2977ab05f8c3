// A stand-in for the achartengine charting library's LineChart: its type name (drawn by GraphicalView).
package org.achartengine.chart;

public class LineChart {
	public static final String TYPE = "Line";
}
