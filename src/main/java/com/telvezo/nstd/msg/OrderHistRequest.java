/*
 * Asks for one page of a client's order history between dateFrom and dateTo. The constructor fixes
 * msgType to "orderHist". Fields are stored as given with no checks, so the ids and dates stay
 * null and page and pageSize stay 0 until set. The date format and page numbering are left to the
 * server.
 */
package com.telvezo.nstd.msg;

public class OrderHistRequest extends MsgBase {
    private String sessionId;
    private String clientId;
    private String dateFrom;
    private String dateTo;
    private int page;
    private int pageSize;

    public OrderHistRequest() {
        setMsgType("orderHist");
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
