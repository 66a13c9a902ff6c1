/*
 * Fetches a quote map for the settings' symbol on a background thread and posts it to the chart
 * view as a NameResultRunnable. Empty and Index-type symbols are skipped, and nothing is posted
 * once the view is gone or the symbol has changed.
 */
package app.chart;

import android.view.SurfaceView;

import com.talrotia.network.http.HTTPConnectController;

import java.util.HashMap;

class LoadNameTask implements Runnable {
    final ChartFragment fragment;
    final IndicatorSettings params;

    LoadNameTask(ChartFragment fragment, IndicatorSettings params) {
        this.fragment = fragment;
        this.params = params;
    }

    @Override
    public void run() {
        String code = params.getSymbol();
        if (!code.equals(params.getSymbol()))
            return;
        if ("".equals(code))
            return;
        HTTPConnectController.ReqTypeOfChart type = ChartHelper.getChartType(code);
        if (HTTPConnectController.ReqTypeOfChart.Index.equals(type))
            return;
        HashMap<String, String> map = ChartHelper.fetchQuoteMap(code);
        SurfaceView view = ChartFragment.chartView;
        if (view != null && code.equals(params.getSymbol()))
            view.post(new NameResultRunnable(this, code, map));
    }
}
