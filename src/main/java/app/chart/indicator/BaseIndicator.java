/*
 * Turns the output of a subclass's calculate into a ChartData keyed by sub-indicator name. A
 * subclass supplies calculate, getParameter and getSubTiNames. setData must be called with a
 * PriceSeries before buildResult, because buildResult reads its dates. buildResult calls
 * calculate, then hands each output list and its name to addSeries, which stores the raw list and
 * a date-keyed group of DoubleHolder values.
 */
package app.chart.indicator;

import app.model2.DoubleHolder;
import com.talrotia.chart.ui.ti.TiParameter;
import stock.data.ChartData;
import stock.data.GroupData;

import java.util.List;

public abstract class BaseIndicator {
    private boolean flag = true;
    public PriceSeries data = null;

    public BaseIndicator() {
    }

    public abstract List[] calculate();

    /**
     * With 5 dates and 3 values, values 2, 1 and 0 go to dates 4, 3 and 2, so the series lines up
     * with the latest bars; values beyond the number of dates are dropped from the front.
     */
    private static void addSeries(List<Double> dos, List<String> dates, ChartData dataObject, String key, boolean trim) {
        GroupData group = new GroupData();
        int startItem = -1;
        if (dates != null)
            startItem = dates.size() - 1;

        // values and dates are paired from the end of both lists
        if (dos != null && startItem >= 0) {
            int index = dos.size() - 1;
            for (int i = dates.size() - 1; index >= 0 && i >= 0; i--, index--) {
                DoubleHolder holder = new DoubleHolder();
                holder.setValue(dos.get(index));
                group.getItems().put(dates.get(i), holder);
            }
        }

        // An empty group is still registered, as null, so every name handled here gets a key.
        if (group.getItems().size() >= 1)
            dataObject.getGroups().put(key, group);
        else
            dataObject.getGroups().put(key, null);

        if (dos != null)
            dataObject.getSeries().put(key, dos);
    }

    public ChartData buildResult() {
        List[] result = calculate();
        TiParameter parameter = getParameter();
        String[] names = getSubTiNames();
        ChartData datas = new ChartData();
        List<String> dates = data.getDates();
        // len is the smaller of the output count and the name count, or 0 when names is null.
        int len = 0;
        if (result != null)
            len = result.length;
        if (names != null) {
            if (len > names.length)
                len = names.length;
        } else {
            len = 0;
        }
        for (int i = 0; i < len; i++) {
            addSeries(result[i], dates, datas, names[i], flag);
        }
        return datas;
    }

    public abstract TiParameter getParameter();

    public abstract String[] getSubTiNames();

    public void setData(PriceSeries data) {
        this.data = data;
    }

}
