/*
 * Holds chart data as two string-keyed maps, one of GroupData and one of number series, plus a
 * dirty flag that starts true and that only setDirty changes.
 */
package stock.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartData {
    private Map<String, GroupData> groups = new HashMap();
    private Map<String, List<Double>> series = new HashMap();
    private boolean dirty = true;

    public Map<String, List<Double>> getSeries() {
        return series;
    }

    public Map<String, GroupData> getGroups() {
        return groups;
    }

    public void setDirty(boolean paramBoolean) {
        dirty = paramBoolean;
    }
}
