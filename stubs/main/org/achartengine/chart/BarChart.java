// A stand-in for the achartengine charting library's BarChart: its type name and bar kind (drawn by GraphicalView).
package org.achartengine.chart;

public class BarChart {
	public static final String TYPE = "Bar";

	public enum Type {
		DEFAULT
	}
}
