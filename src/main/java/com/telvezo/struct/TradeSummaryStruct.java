/*
 * Holds one account's trade summary for a single stock: bought and sold quantity, amount and
 * average price, plus turnover and net turnover. Values go in through the setters and come back
 * unchanged through the getters. Nothing is derived here, so whoever fills an instance must keep
 * the averages, amounts and turnover consistent. Instances sort by stock code in descending order.
 */
package com.telvezo.struct;

public class TradeSummaryStruct implements Comparable<TradeSummaryStruct>
{
    private String accountId;
    private double boughtAmount;
    private double boughtAvgPrice;
    private int    boughtQty;
    /**
     * Turnover values are whole ints, unlike the double amounts, and the setters store whatever
     * the caller computes.
     */
    private int    netTurnover;
    private double soldAmount;
    private double soldAvgPrice;
    private int    soldQty;
    private String stockCode;
    private String stockName;
    private int    turnover;
    
    /**
     * Strings start empty and numbers at zero, so a freshly built instance can be compared and
     * read without null checks.
     */
    public TradeSummaryStruct()
    {
        accountId = "";
        stockCode = "";
        stockName = "";
        boughtQty = 0;
        boughtAmount = 0.0;
        boughtAvgPrice = 0.0;
        soldQty = 0;
        soldAmount = 0.0;
        soldAvgPrice = 0.0;
        turnover = 0;
        netTurnover = 0;
    }
    
    @Override
    public int compareTo(TradeSummaryStruct another)
    {
        // Negating String.compareTo reverses the natural order, so sorting a list puts "00700"
        // ahead of "00005". A stockCode set to null on either side makes this throw
        // NullPointerException.
        return this.stockCode.compareTo(another.getStockCode()) * -1;
    }
    
    public String getAccountId()
    {
        return this.accountId;
    }
    
    public double getBoughtAmount()
    {
        return this.boughtAmount;
    }
    
    public double getBoughtAvgPrice()
    {
        return this.boughtAvgPrice;
    }
    
    public int getBoughtQty()
    {
        return this.boughtQty;
    }
    
    public int getNetTurnover()
    {
        return this.netTurnover;
    }
    
    public double getSoldAmount()
    {
        return this.soldAmount;
    }
    
    public double getSoldAvgPrice()
    {
        return this.soldAvgPrice;
    }
    
    public int getSoldQty()
    {
        return this.soldQty;
    }
    
    public String getStockCode()
    {
        return this.stockCode;
    }
    
    public String getStockName()
    {
        return this.stockName;
    }
    
    public int getTurnover()
    {
        return this.turnover;
    }
    
    public void setAccountId(String accountId)
    {
        this.accountId = accountId;
    }
    
    public void setBoughtAmount(double boughtAmount)
    {
        this.boughtAmount = boughtAmount;
    }
    
    public void setBoughtAvgPrice(double boughtAvgPrice)
    {
        this.boughtAvgPrice = boughtAvgPrice;
    }
    
    public void setBoughtQty(int boughtQty)
    {
        this.boughtQty = boughtQty;
    }
    
    public void setNetTurnover(int netTurnover)
    {
        this.netTurnover = netTurnover;
    }
    
    public void setSoldAmount(double soldAmount)
    {
        this.soldAmount = soldAmount;
    }
    
    public void setSoldAvgPrice(double soldAvgPrice)
    {
        this.soldAvgPrice = soldAvgPrice;
    }
    
    public void setSoldQty(int soldQty)
    {
        this.soldQty = soldQty;
    }
    
    /**
     * Accepts null, which replaces the empty default from the constructor and makes compareTo fail
     * for this instance.
     */
    public void setStockCode(String stockCode)
    {
        this.stockCode = stockCode;
    }
    
    public void setStockName(String stockName)
    {
        this.stockName = stockName;
    }
    
    public void setTurnover(int turnover)
    {
        this.turnover = turnover;
    }
    
}
