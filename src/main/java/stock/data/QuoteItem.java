/*
 * Holds one bar of open, high, low and close prices with volume and count, all starting at zero,
 * plus flagged and complete flags. QuoteMap.mergeQuote reads these values through the getters and
 * writes them through the setters.
 */
package stock.data;

public class QuoteItem {
    private String symbol;
    private Double open = 0d;
    private Double high = 0d;
    private Double low = 0d;
    private Double close = 0d;
    private Long volume = 0l;
    private Long count = 0l;
    private boolean flagged = false;
    private boolean complete = false;

    public QuoteItem() {
    }

    public Double getOpen() {
        return open;
    }

    public Double getHigh() {
        return high;
    }

    public Double getClose() {
        return close;
    }

    public Double getLow() {
        return low;
    }

    /**
     * Returns a primitive long, so a null count stored through setCount throws on unboxing here.
     */
    public long getCount() {
        return count;
    }


    public void setOpen(Double open) {
        this.open = open;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setHigh(Double high) {
        this.high = high;
    }

    public void setClose(Double close) {
        this.close = close;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setLow(Double low) {
        this.low = low;
    }


    /**
     * mergeQuote reads this to decide whether a new low may overwrite the stored one.
     */
    public boolean isComplete() {
        return this.complete;
    }

    public void setCount(Long paramLong) {
        count = paramLong;
    }

    public void setComplete(boolean paramBoolean) {
        complete = paramBoolean;
    }

    public void setVolume(Long paramLong)
    {
        volume = paramLong;
    }

    public Long getVolume()
    {
        return volume;
    }

}
