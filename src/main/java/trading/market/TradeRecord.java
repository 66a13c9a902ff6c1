/*
 * One trade entry whose strings default to empty, whose numbers default to 0 and whose sequence
 * defaults to -1. Records are ordered by sequence, and MarketData relies on that order for sorting
 * and range checks.
 */
package trading.market;

public class TradeRecord implements Comparable {

    private String symbol = "";
    private String timeText = "";
    private String tag = "";
    private Integer quantity = 0;
    private String label = "";
    private Long endValue = 0L;
    private Long startValue = 0L;
    private Integer sequence = -1;

    public String getTimeText() {
        return timeText;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The argument is cast, so comparing with an object that is not a TradeRecord throws
     * ClassCastException. A null sequence on either side throws NullPointerException.
     */
    @Override
    public int compareTo(Object obj) {
        return this.getSequence().compareTo(((TradeRecord) obj).getSequence());
    }

    public Integer getSequence() {
        return sequence;
    }

    public String getTag() {
        return tag;
    }

    public Long getStartValue() {
        return startValue;
    }

    public Long getEndValue() {
        return endValue;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setStartValue(Long startValue) {
        this.startValue = startValue;
    }

    public void setEndValue(Long endValue) {
        this.endValue = endValue;
    }
}
