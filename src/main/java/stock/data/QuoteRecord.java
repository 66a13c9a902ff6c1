/*
 * Holds one security's quote snapshot: code, name, prices, volumes, share counts and a ratio.
 * Fields are package-private, so classes in stock.data can read them directly. Only some fields
 * have getters.
 */
package stock.data;

public class QuoteRecord {
    /**
     * Starts true; setValid is the only method that changes it.
     */
    boolean valid = true;
    String code;
    String name;
    Double lastPrice;
    Double bid;
    Double priceChange;
    Double prevClose;
    Double close;
    Double open;
    Double high;
    Double low;
    Long volume;
    Long turnover;
    Long marketValue;
    Long totalShares;
    Long lotSize;
    Long buyVolume;
    Long sellVolume;
    Long shares;
    Long tradeCount;
    double ratio;

    public String getCode() {
        return code;
    }

    public Long getVolume() {
        return volume;
    }

    public Long getTurnover() {
        return turnover;
    }
    /**
     * Boxed getters like this one return null until their setter runs, because wrapper fields
     * start null.
     */
    public Long getLotSize(){return lotSize;}

    public Long getBuyVolume() {
        return buyVolume;
    }

    public Long getTradeCount() {
        return tradeCount;
    }

    public String getName() {
        return name;
    }

    public void setPriceChange(Double val) {
        this.priceChange = val;
    }

    /**
     * Stores the value passed as buy into the bid field.
     */
    public void setBid(Double buy) {
        this.bid = buy;
    }

    public void setPrevClose(Double val) {
        this.prevClose = val;
    }

    public void setCode(String c) {
        this.code = c;
    }

    public void setValid(boolean v) {
        this.valid = v;
    }

    public void setMarketValue(Long mv) {
        this.marketValue = mv;
    }

    public void setTotalShares(Long ts) {
        this.totalShares = ts;
    }

    public void setHigh(Double high) {
        this.high = high;
    }

    public void setLow(Double low) {
        this.low = low;
    }

    public void setVolume(Long volume) {
        this.volume = volume;
    }

    public void setTurnover(Long turnover) {
        this.turnover = turnover;
    }

    public void setLotSize(Long lotSize) {
        this.lotSize = lotSize;
    }

    public void setBuyVolume(Long buyVolume) {
        this.buyVolume = buyVolume;
    }

    public void setSellVolume(Long sellVolume) {
        this.sellVolume = sellVolume;
    }
    public void setShares(Long shares){this.shares=shares;}
    /**
     * ratio is a primitive double, so it reads 0.0 until set, unlike the boxed fields.
     */
    public void setRatio(double ratio){this.ratio=ratio;}
    public void setLastPrice(Double last){this.lastPrice=last;}
    public void setOpen(Double open){this.open=open;}
    public void setClose(Double close){this.close=close;}
    public void setTradeCount(Long tradeCount){this.tradeCount=tradeCount;}
    public void setName(String name){this.name=name;}
}
