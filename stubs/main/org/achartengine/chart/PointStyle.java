// A stand-in for the achartengine charting library's PointStyle: how the points of a line are marked.
package org.achartengine.chart;

public enum PointStyle {
	POINT, CIRCLE
}
