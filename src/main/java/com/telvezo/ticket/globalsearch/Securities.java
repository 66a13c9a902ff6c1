/*
 * Plain field record for one security in a search reply; the Long fields can be null, while the
 * double fields default to 0.0 when unset.
 */
package com.telvezo.ticket.globalsearch;

import java.util.Date;

public class Securities {
    public String exchangeId;
    public String secId;
    public String scName;
    public String tcName;
    public String name;
    public String currency;
    public Long lotSize;
    public Long spreadType;
    public Date lastUpdate;
    public double nominal;
    public Long ccyUnit;
    public double prevClose;
}
