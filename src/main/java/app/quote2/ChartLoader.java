/*
 * Fetches a mini chart's price series on MQS.threadPool20 and merges any records queued in
 * settings.records into it under a lock on the settings. It then posts to handler so the drawable
 * gets config and series and the view is redrawn. config is read when the posted task runs, so the
 * value last passed to setConfig is the one used.
 */
package app.quote2;

import android.os.Handler;
import android.view.View;

import app.chart.ChartHelper;
import app.chart.IndicatorSettings;
import chart2.MiniChartDrawable;
import com.talrotia.global.MQS;
import com.talrotia.network.http.HTTPConnectController;
import app.chart.indicator.IndicatorUtils;
import app.chart.indicator.PriceSeries;
import app.quote.NullableTextRecord;

import java.util.ArrayList;
import java.util.Map;

/**
 * Helper class that loads chart data and updates the mini chart.
 */
public class ChartLoader {

	private MiniChartDrawable chart;
	private NullableTextRecord config;
	private View view;

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates this loader, and posted tasks run there.
	 */
	private Handler handler = new Handler() {
	};

	public ChartLoader(View view, MiniChartDrawable chart) {
		super();
		this.view = view;
		this.chart = chart;
	}

	/**
	 * Loads mini-chart data in background.
	 * 
	 * @param settings - chart settings
	 * @param indexId - index id
	 */
	public void loadChartData( final IndicatorSettings settings, final String indexId) {

		MQS.threadPool20.execute(new Runnable() {
			@Override
			public void run() {
				String code = settings.getSymbol();
				String symbol = settings.getIndexId();
				if (code == null || "".equals(code)) {
					return;
				}
				HTTPConnectController.ReqTypeOfChart chartType = ChartHelper.getChartType(code);
				
				if(MQS.isStreamingUser()) {
					ChartHelper.subscribeQuote(code, symbol, indexId);
				}
			
				// settings changed while loading
				if (!code.equals(settings.getSymbol()) || !symbol.equals(settings.getIndexId())) {
					return;
				}

				// Clearing before the fetch means the loop below only sees records added to
				// settings.records while buildSeries runs.
				settings.records.clear();
				PriceSeries series = IndicatorUtils.buildSeries(code,
						ChartHelper.buildChartRequest(code, symbol, chartType, true), symbol);

				// For a streaming user, an empty series replaces null so the chart still gets
				// data. Other users may pass null.
				if(MQS.isStreamingUser() && series == null) {
					series = new PriceSeries();
					series.setDates(new ArrayList<>());
					series.setOpen(new ArrayList<>());
					series.setHigh(new ArrayList<>());
					series.setLow(new ArrayList<>());
					series.setClose(new ArrayList<>());
					series.setVolumes(new ArrayList<>());
				}
				final PriceSeries lastSeries = series;
				
				// Stored on the settings before merging, because applyChartData reads the series
				// back through indSettings.getSeries().
				settings.setSeries(lastSeries);

				// Locking settings keeps other threads from changing the record list while it is
				// merged and cleared.
				synchronized (settings) {
					if (lastSeries != null && !settings.records.isEmpty()) {
						IndicatorUtils.lastDate = lastSeries.getCode();
						// apply series / indicator data
						for (int i = 0; i < settings.records.size(); i++) {
							applyChartData(code, settings.records.get(i), settings, config, true);
						}
						
						settings.records.clear();
					} 
				}

				// The drawable and view are updated through handler so this work runs on its
				// looper thread, not the pool thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						chart.setConfig(config);
						chart.setSeriesData(lastSeries);
						view.invalidate();
					}
				});
			}
		});
	}

	/**
	 * Merges one record map into the settings' series with mergeHistory. If a series exists, it is
	 * handed to the chart on the calling thread, and only the invalidate is posted.
	 */
	public void applyChartData(String code, Map<String, Object> data, IndicatorSettings indSettings, NullableTextRecord config, boolean background) {
		PriceSeries series = indSettings.getSeries();
		String indexId = indSettings.getIndexId();

		IndicatorUtils.mergeHistory(data, indexId, code, series, background);

		if (series != null) {
			chart.setSeriesData(series);
			handler.post(new Runnable() {

				@Override
				public void run() {
					view.invalidate();
				}
			});
		}
	}

	public void setConfig(NullableTextRecord config) {
		this.config=config;
	}


}
