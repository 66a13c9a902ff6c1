/*
 * Carries one executed-trade record as loosely typed fields. Price and quantity are kept as text,
 * and execution and exchange fill times exist both as text and as nanosecond longs. Several flags
 * are strings rather than booleans. The class only stores values and parses, validates and
 * synchronizes nothing, so each text and numeric time pair must be kept in step by whoever sets
 * them. The constructor fills some fields with defaults and leaves the rest null.
 */
package com.telvezo.struct;

public class ZalteFenStruct
{
    /**
     * Starts as false, the primitive default, because the constructor does not set it.
     */
    private boolean cancel;
    private String  clientId;
    private String  exchFillTime;
    /**
     * Zero until set; no code here derives it from exchFillTime or the reverse.
     */
    private long    exchFillTimeNanos;
    private String  exchangeId;
    private String  exePrice;
    private String  exeTime;
    /**
     * Likewise independent of exeTime and zero until set.
     */
    private long    exeTimeNanos;
    private String  orderDatetime;
    private String  orderType;
    private String  refNumber;
    private String  stockCcy;
    private String  stockCode;
    private String  stockName;
    private String  tradeQty;
    private String  tradeRef;
    
    /**
     * Held as a string, not a boolean, and null until set, so callers comparing it must allow for
     * null.
     */
    private String  shouldShowExeTime;
    
    /**
     * Both flags stay null unless set, because the constructor gives them no default.
     */
    private String  bookInFlag;
    private String  transferParentFlag;
    
    /**
     * Set by callers to the record's position; it is initialised to 0 here rather than in the
     * constructor.
     */
    private int recordIndex = 0;
    
    /**
     * clientId, stockCcy, exchFillTime, shouldShowExeTime and both flag strings are not touched
     * here and stay null; both nanosecond times stay 0.
     */
    public ZalteFenStruct()
    {
        this.orderType = "";
        this.stockCode = "";
        this.stockName = "";
        // Numeric text fields start as "0" rather than empty, so parsing a fresh record with
        // Double.parseDouble or Integer.parseInt yields zero instead of throwing.
        this.exePrice = "0";
        this.tradeQty = "0";
        this.orderDatetime = "";
        this.exeTime = "";
        this.refNumber = "";
        this.tradeRef = "";
        // A new record carries the exchange code "HKG" until setExchangeId replaces it.
        this.exchangeId = "HKG";
    }
    
    public String getBookInFlag()
    {
        return this.bookInFlag;
    }
    
    public String getClientId()
    {
        return this.clientId;
    }
    
    public String getExchFillTime()
    {
        return this.exchFillTime;
    }
    
    public long getExchFillTimeNanos()
    {
        return this.exchFillTimeNanos;
    }
    
    public String getExchangeId()
    {
        return this.exchangeId;
    }
    
    public String getExePrice()
    {
        return this.exePrice;
    }
    
    public String getExeTime()
    {
        return this.exeTime;
    }
    
    public long getExeTimeNanos()
    {
        return this.exeTimeNanos;
    }
    
    public String getOrderDatetime()
    {
        return this.orderDatetime;
    }
    
    public String getOrderType()
    {
        return this.orderType;
    }
    
    public int getRecordIndex()
    {
        return this.recordIndex;
    }
    
    public String getRefNumber()
    {
        return this.refNumber;
    }
    
    public String getShouldShowExeTime()
    {
        return this.shouldShowExeTime;
    }
    
    public String getStockCcy()
    {
        return this.stockCcy;
    }
    
    public String getStockCode()
    {
        return this.stockCode;
    }
    
    public String getStockName()
    {
        return this.stockName;
    }
    
    public String getTradeQty()
    {
        return this.tradeQty;
    }
    
    public String getTradeRef()
    {
        return this.tradeRef;
    }
    
    public String getTransferParentFlag()
    {
        return this.transferParentFlag;
    }
    
    public boolean isCancel()
    {
        return this.cancel;
    }
    
    public void setBookInFlag(String bookInFlag)
    {
        this.bookInFlag = bookInFlag;
    }
    
    public void setCancel(boolean cancel)
    {
        this.cancel = cancel;
    }
    
    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }
    
    public void setExchFillTime(String exchFillTime)
    {
        this.exchFillTime = exchFillTime;
    }
    
    public void setExchFillTimeNanos(long exchFillTimeNanos)
    {
        this.exchFillTimeNanos = exchFillTimeNanos;
    }
    
    public void setExchangeId(String exchangeId)
    {
        this.exchangeId = exchangeId;
    }
    
    public void setExePrice(String exePrice)
    {
        this.exePrice = exePrice;
    }
    
    public void setExeTime(String exeTime)
    {
        this.exeTime = exeTime;
    }
    
    public void setExeTimeNanos(long exeTimeNanos)
    {
        this.exeTimeNanos = exeTimeNanos;
    }
    
    public void setOrderDatetime(String orderDatetime)
    {
        this.orderDatetime = orderDatetime;
    }
    
    public void setOrderType(String orderType)
    {
        this.orderType = orderType;
    }
    
    public void setRecordIndex(int recordIndex)
    {
        this.recordIndex = recordIndex;
    }
    
    public void setRefNumber(String refNumber)
    {
        this.refNumber = refNumber;
    }
    
    public void setShouldShowExeTime(String shouldShowExeTime)
    {
        this.shouldShowExeTime = shouldShowExeTime;
    }
    
    public void setStockCcy(String stockCcy)
    {
        this.stockCcy = stockCcy;
    }
    
    public void setStockCode(String stockCode)
    {
        this.stockCode = stockCode;
    }
    
    public void setStockName(String stockName)
    {
        this.stockName = stockName;
    }
    
    /**
     * Stores the text as given, without checking that it is numeric.
     */
    public void setTradeQty(String tradeQty)
    {
        this.tradeQty = tradeQty;
    }
    
    public void setTradeRef(String tradeRef)
    {
        this.tradeRef = tradeRef;
    }
    
    public void setTransferParentFlag(String transferParentFlag)
    {
        this.transferParentFlag = transferParentFlag;
    }
    
}
