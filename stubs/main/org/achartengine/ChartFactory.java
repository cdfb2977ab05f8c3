// A stand-in for the achartengine charting library's ChartFactory: makes the GraphicalView of a line, bar or
// combined chart.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer, new String[] { LineChart.TYPE });
	}

	/**
	 * The bar type is ignored here, unlike achartengine, where it chooses default or stacked bars.
	 */
	public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		return new GraphicalView(context, dataset, renderer, new String[] { BarChart.TYPE });
	}

	public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String[] types) {
		return new GraphicalView(context, dataset, renderer, types);
	}
}
