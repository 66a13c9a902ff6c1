/*
 * Loads the full price series for the settings' symbol and interval on a background thread and
 * hands it to the UI thread through ChartResultRunnable. For a streaming user it first subscribes
 * to live quotes, and quotes that arrive during loading are replayed into the new series. The
 * symbol and interval are checked again after each slow step, so a load that a newer choice has
 * replaced stops early and delivers nothing.
 */
package app.chart;

import com.talrotia.global.MQS;
import com.talrotia.network.http.HTTPConnectController;

import java.util.ArrayList;

import app.chart.indicator.IndicatorUtils;
import app.chart.indicator.PriceSeries;

class LoadChartTask implements Runnable {
    final ChartFragment fragment;
    final IndicatorSettings params;

    LoadChartTask(ChartFragment fragment, IndicatorSettings params) {
        this.fragment = fragment;
        this.params = params;
    }

    public void run() {
        String symbol = params.getSymbol();
        String indexId = params.getIndexId();
        if ((symbol == null || "".equals(symbol))) {
            return;
        }
        HTTPConnectController.ReqTypeOfChart type = ChartHelper
                .getChartType(symbol);

        // For a streaming user, live quotes are subscribed, except for "SH." codes when the
        // A-share type is not streaming.
        if (MQS.isStreamingUser()) {
            if (!symbol.startsWith("SH.") || MQS.getAShareType() == MQS.AShare_Type.ASHARE_STREAMING)
                ChartHelper.subscribeQuote(symbol, indexId, "2");
        }

        if (!symbol.equals(params.getSymbol())
                || !indexId.equals(params.getIndexId()))
            return;
        // Clears records queued for an earlier load. Quotes queued from here on belong to this
        // load.
        params.records.clear();

        PriceSeries priceSeries = IndicatorUtils.buildSeries(symbol, ChartHelper.buildChartRequest(symbol, indexId, type, false), indexId);
        // A streaming user gets an empty series instead, so the screen gets a non-null series and
        // later quotes have something to merge into.
        if (MQS.isStreamingUser()) {
            if (priceSeries == null) {
                priceSeries = new PriceSeries();
                priceSeries.setDates(new ArrayList<String>());
                priceSeries.setOpen(new ArrayList<Double>());
                priceSeries.setHigh(new ArrayList<Double>());
                priceSeries.setLow(new ArrayList<Double>());
                priceSeries.setClose(new ArrayList<Double>());
                priceSeries.setVolumes(new ArrayList<Long>());
            }
        }

        if (!symbol.equals(params.getSymbol())
                || !indexId.equals(params.getIndexId()))
            return;
        // Under the lock shared with onDataReceived, the queued quotes are merged into the new
        // series and then cleared, so later quotes find a series and go straight to processData.
        // The series is installed here only when records are waiting; otherwise onSeriesChanged
        // installs it.
        synchronized (params) {
            if (priceSeries != null && !params.records.isEmpty()) {
                params.setSeries(priceSeries);

                IndicatorUtils.lastDate = priceSeries.getCode();

                for (int i = 0; i < params.records.size(); i++) {
                    fragment.processData(symbol, params.records.get(i), params, false, true);
                }
                params.records.clear();
            }
        }
        // A null series skips the calculation but is still delivered, and onSeriesChanged then
        // stores null.
        if (priceSeries != null) {
            IndicatorUtils.calculateAll(priceSeries, params.getOverlayParams(),
                    priceSeries.getCache());
            IndicatorUtils.calculateAll(priceSeries, params.getSubParams(), priceSeries.getCache());
        }

        if (symbol.equals(params.getSymbol())
                && indexId.equals(params.getIndexId())) {
            fragment.messageHandler.post(new ChartResultRunnable(this, symbol,
                    indexId, priceSeries));
        }
    }
}
