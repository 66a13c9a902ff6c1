/*
 * Holds one security holding for an account: identifiers, currency, cost, a market value kept as
 * text, and on-hand, sellable and outstanding buy and sell quantities. Setters fill the fields and
 * getters read them back. The int parameters of the quantity setters are widened to long.
 * getClientPortfolioStruct copies part of the data into a ClientPortfolioStruct at a record index
 * the caller gives. compareTo orders holdings by security id.
 */
package com.telvezo.nstd.msg;

import com.telvezo.struct.ClientPortfolioStruct;
import com.telvezo.util.Util;

public class Portfolio implements Comparable<Portfolio> {
    String accId;
    String accType;
    String ccy;
    String clientId;
    double cost;
    String exchangeId;
    String mk_value;
    long onHandQty;
    long osBuyExchQty;
    long osBuyPendQty;
    long osSellExchQty;
    long osSellPendQty;
    String secId;
    long sellableQty;

    /**
     * Orders by plain String comparison of secId, character by character, so "10" sorts before "9"
     * and "0700" sorts before "700". Both secIds must be non-null. Two holdings with the same
     * secId compare as 0 even when their accounts differ.
     */
    public int compareTo(Portfolio other) {
        return this.secId.compareTo(other.getSecId());
    }

    public String getAccId() {
        return this.accId;
    }

    public String getAccType() {
        return this.accType;
    }

    public String getCcy() {
        return this.ccy;
    }

    public String getClientId() {
        return this.clientId;
    }

    /**
     * Builds a new struct on each call. Only onHandQty and sellableQty go through
     * Util.formatQuantity. The two outstanding exchange quantities, cost and mk_value are passed
     * on as held. The pending quantities and the account, currency and client fields are not
     * copied.
     */
    public ClientPortfolioStruct getClientPortfolioStruct(int recordId) {
        ClientPortfolioStruct struct = new ClientPortfolioStruct();
        struct.setRecordIndex(recordId);
        struct.setStockCode(getSecId());
        struct.setExchangeId(getExchangeId());
        struct.setStockOnHand(Util.formatQuantity(this.onHandQty));
        struct.setOsSellExchangeQty(this.osSellExchQty);
        struct.setOsBuyExchangeQty(this.osBuyExchQty);
        struct.setSellableQty(Util.formatQuantity(this.sellableQty));
        struct.setCost(this.cost);
        struct.setMktValue(getMk_value());
        return struct;
    }

    public double getCost() {
        return this.cost;
    }

    public String getExchangeId() {
        return this.exchangeId;
    }

    public String getMk_value() {
        return this.mk_value;
    }

    public long getOnHandQty() {
        return this.onHandQty;
    }

    public long getOsBuyExchQty() {
        return this.osBuyExchQty;
    }

    public long getOsBuyPendQty() {
        return this.osBuyPendQty;
    }

    public long getOsSellExchQty() {
        return this.osSellExchQty;
    }

    public long getOsSellPendQty() {
        return this.osSellPendQty;
    }

    public String getSecId() {
        return this.secId;
    }

    public long getSellableQty() {
        return this.sellableQty;
    }

    public void setAccId(String accId) {
        this.accId = accId;
    }

    public void setAccType(String accType) {
        this.accType = accType;
    }

    public void setCcy(String ccy) {
        this.ccy = ccy;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setExchangeId(String exchangeId) {
        this.exchangeId = exchangeId;
    }

    public void setMk_value(String mk_value) {
        this.mk_value = mk_value;
    }

    /**
     * Takes an int and widens it to long, so a quantity set here stays within int range even
     * though the field is long. The other quantity setters below do the same.
     */
    public void setOnHandQty(int onHandQty) {
        this.onHandQty = (long) onHandQty;
    }

    public void setOsBuyExchQty(int osBuyExchQty) {
        this.osBuyExchQty = (long) osBuyExchQty;
    }

    public void setOsBuyPendQty(int osBuyPendQty) {
        this.osBuyPendQty = (long) osBuyPendQty;
    }

    public void setOsSellExchQty(int osSellExchQty) {
        this.osSellExchQty = (long) osSellExchQty;
    }

    public void setOsSellPendQty(int osSellPendQty) {
        this.osSellPendQty = (long) osSellPendQty;
    }

    public void setSecId(String secId) {
        this.secId = secId;
    }

    public void setSellableQty(int sellableQty) {
        this.sellableQty = (long) sellableQty;
    }
}
