/*
 * Holds session time bounds in minutes and milliseconds plus a count and a limit. It defaults to
 * the whole day, 00:00 to 23:59, and is disabled. The fields have only getters here, so they are
 * set from within the package.
 */
package trading.market;

public class TradingSession {

    int startMinutes;
    long startMillis;
    long endMillis;
    int endMinutes;
    String startTime = "00:00";
    String endTime = "23:59";
    boolean enabled = false;
    int count;
    int limit;

    public int getStartMinutes() {
        return startMinutes;
    }

    public int getEndMinutes() {
        return endMinutes;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getCount() {
        return count;
    }

    public int getLimit() {
        return limit;
    }

    public TradingSession() {

    }
}
