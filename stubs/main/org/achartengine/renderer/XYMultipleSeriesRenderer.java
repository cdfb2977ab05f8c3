// A stand-in for the achartengine charting library's XYMultipleSeriesRenderer: the look of a chart (ranges, labels,
// grid, margins, colours) and one series renderer per series, read by GraphicalView when it draws.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
	private final ArrayList<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	private float mLabelsTextSize = 10;
	private boolean mShowAxes = true, mShowLabels = true, mShowGridX = false, mShowGridY = false;
	private boolean mShowCustomTextGrid = false, mApplyBackgroundColor = false, mAntialiasing = true;
	private int mGridColor = Color.argb(75, 200, 200, 200), mXLabelsColor = Color.LTGRAY, mYLabelsColor = Color.LTGRAY;
	private int mLabelsColor = Color.LTGRAY, mMarginsColor = Color.TRANSPARENT, mBackgroundColor = Color.TRANSPARENT;
	/**
	 * An unset range stays 0 to 10 here, whereas achartengine fits an unset range to the data.
	 */
	private double mXMin = 0, mXMax = 10, mYMin = 0, mYMax = 10;
	private int mXLabels = 5, mYLabels = 5;
	private Paint.Align mXLabelsAlign = Paint.Align.CENTER, mYLabelsAlign = Paint.Align.CENTER;
	private float mYLabelsPadding = 0;
	private final TreeMap<Double, String> mXTextLabels = new TreeMap<Double, String>();
	private final TreeMap<Double, String> mYTextLabels = new TreeMap<Double, String>();
	private int[] mMargins = { 20, 30, 10, 20 };
	private float mPointSize = 3, mBarWidth = 0;
	private double mBarSpacing = 0;

	public void addSeriesRenderer(XYSeriesRenderer renderer) { mRenderers.add(renderer); }
	public int getSeriesRendererCount() { return mRenderers.size(); }
	public XYSeriesRenderer getSeriesRendererAt(int index) { return mRenderers.get(index); }

	/**
	 * Axis and chart titles are never drawn by this stub, so both sizes are dropped.
	 */
	public void setAxisTitleTextSize(float size) { }
	public void setChartTitleTextSize(float size) { }
	public void setLabelsTextSize(float size) { mLabelsTextSize = size; }
	public float getLabelsTextSize() { return mLabelsTextSize; }

	/**
	 * No legend is drawn here whatever the flag, whereas achartengine shows one by default.
	 */
	public void setShowLegend(boolean show) { }
	public void setShowAxes(boolean show) { mShowAxes = show; }
	public boolean isShowAxes() { return mShowAxes; }
	public void setShowGridX(boolean show) { mShowGridX = show; }
	public boolean isShowGridX() { return mShowGridX; }
	public void setShowGridY(boolean show) { mShowGridY = show; }
	public boolean isShowGridY() { return mShowGridY; }
	public void setShowLabels(boolean show) { mShowLabels = show; }
	public boolean isShowLabels() { return mShowLabels; }
	public void setShowCustomTextGrid(boolean show) { mShowCustomTextGrid = show; }
	public boolean isShowCustomTextGrid() { return mShowCustomTextGrid; }
	/**
	 * Ignored in this stub; in achartengine it adapts the chart for use inside a scrolling view.
	 */
	public void setInScroll(boolean inScroll) { }
	public void setAntialiasing(boolean antialiasing) { mAntialiasing = antialiasing; }
	public boolean isAntialiasing() { return mAntialiasing; }
	public void setApplyBackgroundColor(boolean apply) { mApplyBackgroundColor = apply; }
	public boolean isApplyBackgroundColor() { return mApplyBackgroundColor; }
	// The charts do not move: pan and zoom are not offered.
	public void setPanEnabled(boolean enabled) { }
	public void setZoomEnabled(boolean x, boolean y) { }

	public void setGridColor(int color) { mGridColor = color; }
	public int getGridColor() { return mGridColor; }
	public void setXLabelsColor(int color) { mXLabelsColor = color; }
	public int getXLabelsColor() { return mXLabelsColor; }
	/**
	 * The scale is ignored, so one colour serves all y labels, where achartengine keeps one colour
	 * per scale.
	 */
	public void setYLabelsColor(int scale, int color) { mYLabelsColor = color; }
	public int getYLabelsColor() { return mYLabelsColor; }
	public void setLabelsColor(int color) { mLabelsColor = color; }
	public int getLabelsColor() { return mLabelsColor; }
	public void setMarginsColor(int color) { mMarginsColor = color; }
	public int getMarginsColor() { return mMarginsColor; }
	public void setBackgroundColor(int color) { mBackgroundColor = color; }
	public int getBackgroundColor() { return mBackgroundColor; }

	public void setXAxisMin(double min) { mXMin = min; }
	public double getXAxisMin() { return mXMin; }
	public void setXAxisMax(double max) { mXMax = max; }
	public double getXAxisMax() { return mXMax; }
	public void setYAxisMin(double min) { mYMin = min; }
	public double getYAxisMin() { return mYMin; }
	public void setYAxisMax(double max) { mYMax = max; }
	public double getYAxisMax() { return mYMax; }

	public void setXLabels(int count) { mXLabels = count; }
	public int getXLabels() { return mXLabels; }
	public void setYLabels(int count) { mYLabels = count; }
	public int getYLabels() { return mYLabels; }
	public void setXLabelsAlign(Paint.Align align) { mXLabelsAlign = align; }
	public Paint.Align getXLabelsAlign() { return mXLabelsAlign; }
	public void setYLabelsAlign(Paint.Align align) { mYLabelsAlign = align; }
	public Paint.Align getYLabelsAlign() { return mYLabelsAlign; }
	public void setYLabelsPadding(float padding) { mYLabelsPadding = padding; }
	public float getYLabelsPadding() { return mYLabelsPadding; }
	public synchronized void addXTextLabel(double x, String text) { mXTextLabels.put(x, text); }
	public synchronized TreeMap<Double, String> getXTextLabels() { return new TreeMap<Double, String>(mXTextLabels); }
	public synchronized void addYTextLabel(double y, String text) { mYTextLabels.put(y, text); }
	public synchronized TreeMap<Double, String> getYTextLabels() { return new TreeMap<Double, String>(mYTextLabels); }

	public void setMargins(int[] margins) { mMargins = margins; }
	public int[] getMargins() { return mMargins; }
	public void setPointSize(float size) { mPointSize = size; }
	public float getPointSize() { return mPointSize; }
	public void setBarWidth(float width) { mBarWidth = width; }
	public float getBarWidth() { return mBarWidth; }
	public void setBarSpacing(double spacing) { mBarSpacing = spacing; }
	public double getBarSpacing() { return mBarSpacing; }
}
