/*
 * Forwards a fetched quote map to onExtrasChanged on the UI thread, unless the settings have
 * switched to another symbol since the fetch.
 */
package app.chart;

import java.util.HashMap;

class NameResultRunnable implements Runnable {
    final LoadNameTask task;
    final String symbol;
    final HashMap map;

    NameResultRunnable(LoadNameTask task, String code, HashMap map) {
        this.task = task;
        this.symbol = code;
        this.map = map;
    }

    @Override
    public void run() {
        if (symbol.equals(task.params.getSymbol()))
            task.fragment.chartListener.onExtrasChanged(task.params, map);
    }
}
