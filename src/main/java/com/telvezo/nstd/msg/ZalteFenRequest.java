/*
 * Paged query of type "zalteFen" carrying a session id and naming a client, an exchange and a
 * security. It also holds a search date, a from-to date range, a page number and a page size. The
 * date fields are strings held as given; nothing here parses or checks them, and every field stays
 * unset until its setter runs.
 */
package com.telvezo.nstd.msg;

public class ZalteFenRequest extends MsgBase {
    private String clientId;
    private String dateFrom;
    private String dateTo;
    private String exchangeId;
    /**
     * page and pageSize are 0 until set, because int fields have no null. Neither is range-checked
     * here, so a negative or zero value passes through as set.
     */
    private int page;
    private int pageSize;
    private String searchDate;
    private String secId;
    private String sessionId;

    /**
     * Uses "zalteFen", the same type string that ZalteFenResponse sets.
     */
    public ZalteFenRequest() {
        setMsgType("zalteFen");
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getDateFrom() {
        return this.dateFrom;
    }

    public String getDateTo() {
        return this.dateTo;
    }

    public String getExchangeId() {
        return this.exchangeId;
    }

    public int getPage() {
        return this.page;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public String getSearchDate() {
        return this.searchDate;
    }

    public String getSecId() {
        return this.secId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public void setExchangeId(String exchangeId) {
        this.exchangeId = exchangeId;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setSearchDate(String searchDate) {
        this.searchDate = searchDate;
    }

    public void setSecId(String secId) {
        this.secId = secId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
