/*
 * Holds one market view's trade records, volume buckets, totals, session and display state, which
 * the constructor fills with zero, -1 or new empty objects. Records arrive in batches.
 * mergeRecords adds records outside the held sequence range and re-sorts them by
 * TradeRecord.compareTo, while appendRecords adds records past the last held one without sorting.
 * The add* methods accumulate into counters and treat a null current value as zero.
 */
package trading.market;

import app.model.PercentBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarketData {

    /**
     * Expected in ascending sequence order, because both merge methods read the first and last
     * entries as bounds.
     */
    List<TradeRecord> records = new ArrayList<>();
    List<TradeRecord> history = new ArrayList<>();
    List<VolumeBucket> buckets = new ArrayList<>();
    List<VolumeBucket> archivedBuckets = new ArrayList<>();

    Totals totals = new Totals();
    TradingSession session = new TradingSession();

    private Integer errorCode = 0;
    private Long latestTimestamp;
    private Long latestVersion;
    private Integer status;

    PercentBar displaySettings;
    PercentBar overlaySettings;

    private Integer[] levels;
    private EntryBuffer entryBuffer;
    VolumeBucket currentBucket;

    private Integer startPosition;
    private Integer endPosition;
    private Integer currentPosition;

    private Long firstTimestamp;
    private Long rangeStart;
    private Long rangeEnd;

    private Double openPrice;
    private Double closePrice;

    private Long minValue;
    private Long maxValue;
    private Long lastValue;

    PercentBar chartSettings;

    Long selectedStart;
    Long selectedEnd;

    Integer firstIndex;
    Integer lastIndex;
    Integer topIndex;
    Integer bottomIndex;
    Integer midIndex;
    Integer selectedIndex;

    boolean loaded;
    private boolean paused;

    public MarketData() {
        latestTimestamp = 0L;
        latestVersion = 0L;
        status = 0;
        displaySettings = new PercentBar();
        overlaySettings = new PercentBar();
        levels = null;
        entryBuffer = new EntryBuffer();
        currentBucket = new VolumeBucket();
        startPosition = 0;
        endPosition = 0;
        currentPosition = 0;
        firstTimestamp = 0L;
        rangeStart = 0L;
        rangeEnd = 0L;
        openPrice = 0.0;
        closePrice = 0.0;
        minValue = 0L;
        maxValue = 0L;
        lastValue = 0L;
        chartSettings = new PercentBar();
        selectedStart = 0L;
        selectedEnd = 0L;
        firstIndex = 0;
        lastIndex = 0;
        topIndex = 0;
        // These three indices start at -1, while the other indices start at 0.
        bottomIndex = -1;
        midIndex = -1;
        selectedIndex = -1;
        loaded = false;
        paused = false;
    }

    public List<TradeRecord> getRecords() {
        return records;
    }

    public Totals getTotals() {
        return totals;
    }

    public List<TradeRecord> getHistory() {
        return history;
    }

    public void setLatestTimestamp(Long latestTimestamp) {
        this.latestTimestamp = latestTimestamp;
    }

    public void setLatestVersion(Long latestVersion) {
        this.latestVersion = latestVersion;
    }

    public void setTotals(Totals totals) {
        this.totals = totals;
    }

    public void setOverlaySettings(PercentBar overlaySettings) {
        this.overlaySettings = overlaySettings;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setHistory(List<TradeRecord> history) {
        this.history = history;
    }

    /**
     * Accumulates rather than replaces, and a null current value counts as 0, so null plus 25
     * gives 25. A null argument fails when it is unboxed.
     */
    public void addLatestTimestamp(Long latestTimestamp) {
        if (this.latestTimestamp == null) {
            this.latestTimestamp = 0L;
        }
        this.latestTimestamp = this.latestTimestamp + latestTimestamp;
    }

    public void addLatestVersion(Long latestVersion) {
        if (this.latestVersion == null) {
            this.latestVersion = 0L;
        }
        this.latestVersion = this.latestVersion + latestVersion;
    }

    // Adds records whose sequence lies outside the current range, then re-sorts
    public void mergeRecords(List<TradeRecord> newRecords) {
        if (newRecords == null || newRecords.size() == 0) {
            return;
        }
        // The bounds come from the first and last entries, so the list must already be sorted. For
        // example, with 5..9 held and new sequences 3, 7 and 12, only 3 and 12 are added because 7
        // lies inside; sorting then gives 3, 5..9, 12. Sequences inside the range are dropped even
        // when they are absent, and two new records sharing an outside sequence are both added.
        if (records != null && records.size() != 0) {
            TradeRecord firstExisting = records.get(0);
            TradeRecord lastExisting = records.get(records.size() - 1);
            for (int i = 0; i < newRecords.size(); i++) {
                if (newRecords.get(i).getSequence().intValue() > lastExisting.getSequence().intValue()
                        || newRecords.get(i).getSequence().intValue() < firstExisting.getSequence().intValue()) {
                    records.add(newRecords.get(i));
                }
            }
            Collections.sort(records);
        } else {
            // With an empty list, all new records are taken in their given order and are not
            // sorted.
            records.addAll(newRecords);
        }
    }

    // Appends records newer than the last known one
    public void appendRecords(List<TradeRecord> newRecords) {
        if (newRecords == null || newRecords.size() == 0) {
            return;
        }
        if (records.size() == 0) {
            records.addAll(newRecords);
        } else {
            // Each new record is compared with the last record as it was before this call. So new
            // sequences 10, 11 and 10 after 9 are all added, unsorted.
            TradeRecord lastRecord = records.get(records.size() - 1);
            for (int i = 0; i < newRecords.size(); i++) {
                // A null last record, a null last sequence or a null new record skips the
                // comparison, and that entry is added.
                if (lastRecord == null || lastRecord.getSequence() == null || newRecords.get(i) == null
                        || newRecords.get(i).getSequence().intValue() > lastRecord.getSequence().intValue()) {
                    records.add(newRecords.get(i));
                }
            }
        }
    }
}
