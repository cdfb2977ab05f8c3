// A stand-in for the achartengine charting library's GraphicalView: draws the given series plainly over the
// renderer's fixed axis ranges, with its text labels, grid and margins; no pan, zoom or animation.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.TreeMap;

public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	/** chart type per series index; the last one holds for the series after it */
	private final String[] mTypes;
	private final Paint mPaint = new Paint();
	private final RectF mPlot = new RectF();

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mTypes = types;
	}

	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int wanted = (int) (200 * getResources().getDisplayMetrics().density);
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			h = wanted;
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			h = Math.min(h, wanted);
		}
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			w = getResources().getDisplayMetrics().widthPixels;
		}
		setMeasuredDimension(w, h);
	}

	private float toX(double x) {
		double min = mRenderer.getXAxisMin(), max = mRenderer.getXAxisMax();
		return (float) (mPlot.left + (x - min) / (max - min) * mPlot.width());
	}

	private float toY(double y) {
		double min = mRenderer.getYAxisMin(), max = mRenderer.getYAxisMax();
		return (float) (mPlot.bottom - (y - min) / (max - min) * mPlot.height());
	}

	/**
	 * No chart title, legend or axis titles are drawn here; achartengine draws them from the
	 * renderer's settings.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int[] m = mRenderer.getMargins();
		mPlot.set(m[1], m[0], getWidth() - m[3], getHeight() - m[2]);
		if (mPlot.width() <= 0 || mPlot.height() <= 0 || mRenderer.getXAxisMax() == mRenderer.getXAxisMin()
				|| mRenderer.getYAxisMax() == mRenderer.getYAxisMin()) {
			return;
		}
		mPaint.reset();
		mPaint.setAntiAlias(mRenderer.isAntialiasing());
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mRenderer.getMarginsColor());
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		if (mRenderer.isApplyBackgroundColor()) {
			mPaint.setColor(mRenderer.getBackgroundColor());
			canvas.drawRect(mPlot, mPaint);
		}
		drawGridAndLabels(canvas);
		if (mRenderer.isShowAxes()) {
			mPaint.setColor(mRenderer.getLabelsColor());
			mPaint.setStrokeWidth(1);
			canvas.drawLine(mPlot.left, mPlot.bottom, mPlot.right, mPlot.bottom, mPaint);
			canvas.drawLine(mPlot.left, mPlot.top, mPlot.left, mPlot.bottom, mPaint);
		}
		canvas.save();
		canvas.clipRect(mPlot);
		// Series beyond the renderer count are skipped here, while achartengine's ChartFactory
		// throws IllegalArgumentException when dataset and renderer counts differ.
		for (int i = 0; i < mDataset.getSeriesCount() && i < mRenderer.getSeriesRendererCount(); i++) {
			String type = mTypes[Math.min(i, mTypes.length - 1)];
			if (BarChart.TYPE.equals(type)) {
				drawBars(canvas, mDataset.getSeriesAt(i), mRenderer.getSeriesRendererAt(i));
			} else {
				drawLine(canvas, mDataset.getSeriesAt(i), mRenderer.getSeriesRendererAt(i));
			}
		}
		canvas.restore();
	}

	/** numeric labels at count even steps, unless text labels are given or count is 0 */
	private TreeMap<Double, String> labels(TreeMap<Double, String> text, int count, double min, double max) {
		// Text labels replace the numeric ones here; achartengine draws both unless the label
		// count is set to 0.
		if (!text.isEmpty() || count <= 0) {
			return text;
		}
		TreeMap<Double, String> numeric = new TreeMap<Double, String>();
		DecimalFormat f = new DecimalFormat("#.#");
		for (int i = 0; i <= count; i++) {
			double v = min + (max - min) * i / count;
			numeric.put(v, f.format(v));
		}
		return numeric;
	}

	private void drawGridAndLabels(Canvas canvas) {
		TreeMap<Double, String> xText = mRenderer.getXTextLabels(), yText = mRenderer.getYTextLabels();
		TreeMap<Double, String> xs = labels(xText, mRenderer.getXLabels(), mRenderer.getXAxisMin(), mRenderer.getXAxisMax());
		TreeMap<Double, String> ys = labels(yText, mRenderer.getYLabels(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax());
		mPaint.setTextSize(mRenderer.getLabelsTextSize());
		mPaint.setStrokeWidth(1);
		for (Map.Entry<Double, String> e : ys.entrySet()) {
			float y = toY(e.getKey());
			if (y < mPlot.top - 0.5f || y > mPlot.bottom + 0.5f) {
				continue;
			}
			if (mRenderer.isShowGridX() || (mRenderer.isShowCustomTextGrid() && !yText.isEmpty())) {
				mPaint.setColor(mRenderer.getGridColor());
				canvas.drawLine(mPlot.left, y, mPlot.right, y, mPaint);
			}
			if (mRenderer.isShowLabels()) {
				mPaint.setColor(mRenderer.getYLabelsColor());
				mPaint.setTextAlign(mRenderer.getYLabelsAlign());
				canvas.drawText(e.getValue(), mPlot.left - mRenderer.getYLabelsPadding(), y + mPaint.getTextSize() / 3, mPaint);
			}
		}
		for (Map.Entry<Double, String> e : xs.entrySet()) {
			float x = toX(e.getKey());
			if (x < mPlot.left - 0.5f || x > mPlot.right + 0.5f) {
				continue;
			}
			if (mRenderer.isShowGridY() || (mRenderer.isShowCustomTextGrid() && !xText.isEmpty())) {
				mPaint.setColor(mRenderer.getGridColor());
				canvas.drawLine(x, mPlot.top, x, mPlot.bottom, mPaint);
			}
			if (mRenderer.isShowLabels()) {
				mPaint.setColor(mRenderer.getXLabelsColor());
				mPaint.setTextAlign(mRenderer.getXLabelsAlign());
				canvas.drawText(e.getValue(), x, mPlot.bottom + mPaint.getTextSize() * 1.2f, mPaint);
			}
		}
	}

	private void drawLine(Canvas canvas, XYSeries series, XYSeriesRenderer r) {
		mPaint.setColor(r.getColor());
		mPaint.setStrokeWidth(r.getLineWidth());
		for (int k = 1; k < series.getItemCount(); k++) {
			canvas.drawLine(toX(series.getX(k - 1)), toY(series.getY(k - 1)), toX(series.getX(k)), toY(series.getY(k)), mPaint);
		}
		// Only circles are marked here; the other point styles draw no markers, unlike
		// achartengine, which draws each style.
		if (r.getPointStyle() == PointStyle.CIRCLE) {
			mPaint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			for (int k = 0; k < series.getItemCount(); k++) {
				canvas.drawCircle(toX(series.getX(k)), toY(series.getY(k)), mRenderer.getPointSize(), mPaint);
			}
			mPaint.setStyle(Paint.Style.FILL);
		}
	}

	private void drawBars(Canvas canvas, XYSeries series, XYSeriesRenderer r) {
		mPaint.setColor(r.getColor());
		mPaint.setStyle(Paint.Style.FILL);
		// Bar spacing is not applied here; with no width set, each bar spans half an x unit (a
		// quarter unit on each side).
		float half = mRenderer.getBarWidth() > 0 ? mRenderer.getBarWidth() / 2
				: (float) (mPlot.width() / (mRenderer.getXAxisMax() - mRenderer.getXAxisMin()) / 4);
		float base = toY(Math.max(mRenderer.getYAxisMin(), 0));
		for (int k = 0; k < series.getItemCount(); k++) {
			float x = toX(series.getX(k)), y = toY(series.getY(k));
			canvas.drawRect(x - half, Math.min(y, base), x + half, Math.max(y, base), mPaint);
		}
	}
}
