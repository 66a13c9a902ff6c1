/*
 * Delivers a loaded series on the UI thread, passing it to onSeriesChanged only if the settings
 * still show the symbol and interval the load was made for; otherwise the stale result is dropped.
 */
package app.chart;

import app.chart.indicator.PriceSeries;

class ChartResultRunnable implements Runnable {
    final LoadChartTask task;
    final String symbol;
    final String indexId;
    final PriceSeries series;

    ChartResultRunnable(LoadChartTask task, String symbol, String indexId, PriceSeries series) {
        this.task = task;
        this.symbol = symbol;
        this.indexId = indexId;
        this.series = series;
    }

    @Override
    public void run() {
        if (!symbol.equals(task.params.getSymbol()) || !indexId.equals(task.params.getIndexId())) {
            return;
        }
        task.fragment.chartListener.onSeriesChanged(task.params, series);
    }
}
