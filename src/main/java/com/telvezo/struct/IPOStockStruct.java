/*
 * Carries a record of offer dates and times, prices, share counts, fees, rates, names and links,
 * plus two lists of AmtIntRateStruct and AppQtyAmtStruct entries, as one Serializable object. Most
 * members only store or return a field. The methods with logic either choose a localized value or
 * format the fee with its currency. The localized choice comes from the static
 * AppSettings.language, read on each call, or from a locale string passed in. Two extra fields,
 * position and isFuture, start at -1 and false and change only through their setters.
 */
package com.telvezo.struct;

import java.io.Serializable;
import java.util.List;

import app.server.AppSettings;

/**
 * Numeric fields mix primitives and wrappers. basicIntRate, publicShare and totalShare are Double
 * and read as null until set. clientIntDay and version are primitive long behind Long getters and
 * setters, so they read as 0 when unset and are boxed or unboxed on each access.
 */
public class IPOStockStruct  implements Serializable
{
    /**
     * Fixed so serialized instances stay loadable after compatible member changes; a computed UID
     * would differ and loading would throw InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Both lists are kept by reference with no copy: the getter returns the very list passed to
     * the setter, so a caller's later changes to it show up here. Each reads as null until set.
     */
    private List<AmtIntRateStruct> amtIntRate;
    private String announceDate;
    private List<AppQtyAmtStruct> appQtyAmt;
    /**
     * A wrapper type, so an unset rate is null rather than 0; unboxing it into a double would
     * throw NullPointerException.
     */
    private Double basicIntRate;
    private String ccy;
    /**
     * Primitive, so it can never hold null; see setClientIntDay for what a null argument does.
     */
    private long clientIntDay;
    private String estRefundDate;
    private String exchangeId;
    private String externalRemark;
    /**
     * Separate from handlingFee below; getHandlingFeeWityCcy reads only handlingFee, never this
     * value.
     */
    private double finHandlingFee;
    private double handlingFee;
    private String handlingFeeCcy;
    /**
     * An int, while the similar clientIntDay is a long; the two are set independently.
     */
    private int interestCalcDay;
    private String ipoId;
    private String listingDate;
    private double lotSize;
    private String marginRateFilter;
    private String marginStatus;
    private double maxMarginRate;
    private String name;
    private String offerCloseTime;
    private String offerPriceFrom;
    private String offerPriceTo;
    private String offerStartTime;
    private String priceFixDate;
    private String propspectusURL;
    private Double publicShare;
    private String scName;
    private String scPropspectusURL;
    private String secId;
    private String status;
    private String stockCode;
    private String subCloseTime;
    private String subCutoff;
    private String subStartTime;
    private String subStatus;
    private String tcName;
    private String tcPropspectusURL;
    private Double totalShare;
    private String useMaxMargin;
    private long version;
    
    /**
     * Starts at -1 instead of Java's default 0 and keeps that value until setPosition is called.
     */
    private int position = -1;
    private boolean isFuture = false;

    public List<AmtIntRateStruct> getAmtIntRate()
    {
        return this.amtIntRate;
    }

    public String getAnnounceDate()
    {
        return this.announceDate;
    }

    public List<AppQtyAmtStruct> getAppQtyAmt()
    {
        return this.appQtyAmt;
    }

    public Double getBasicIntRate()
    {
        return this.basicIntRate;
    }

    public String getCcy()
    {
        return this.ccy;
    }

    /**
     * Boxes the primitive field, so it never returns null; an unset value comes back as 0.
     */
    public Long getClientIntDay()
    {
        return this.clientIntDay;
    }

    public String getEstRefundDate()
    {
        return this.estRefundDate;
    }

    public String getExchangeId()
    {
        return this.exchangeId;
    }

    public String getExternalRemark()
    {
        return this.externalRemark;
    }

    public double getFinHandlingFee()
    {
        return this.finHandlingFee;
    }

    public double getHandlingFee()
    {
        return this.handlingFee;
    }

    public String getHandlingFeeCcy()
    {
        return this.handlingFeeCcy;
    }

    /**
     * Joins currency and fee with one space through string concatenation, using Java's default
     * double formatting. For example, handlingFeeCcy "HKD" and handlingFee 100 give "HKD 100.0".
     * An unset currency gives "null 100.0", because concatenation writes null as that text.
     */
    public String getHandlingFeeWityCcy() {
		 return this.handlingFeeCcy+" "+this.handlingFee;
    }
    
    public int getInterestCalcDay()
    {
        return this.interestCalcDay;
    }

    public String getIpoId()
    {
        return this.ipoId;
    }

    public String getListingDate()
    {
        return this.listingDate;
    }

    public double getLotSize()
    {
        return this.lotSize;
    }

    public String getMarginRateFilter()
    {
        return this.marginRateFilter;
    }

    public String getMarginStatus()
    {
        return this.marginStatus;
    }

    public double getMaxMarginRate()
    {
        return this.maxMarginRate;
    }

    public String getName()
    {
        return this.name;
    }

    public String getOfferCloseTime()
    {
        return this.offerCloseTime;
    }

    public String getOfferPriceFrom()
    {
        return this.offerPriceFrom;
    }

    public String getOfferPriceTo()
    {
        return this.offerPriceTo;
    }

    public String getOfferStartTime()
    {
        return this.offerStartTime;
    }

    /**
     * Returns -1 until setPosition stores another value.
     */
    public int getPosition()
    {
        return this.position;
    }

    public String getPriceFixDate()
    {
        return this.priceFixDate;
    }

    /**
     * "1" returns scPropspectusURL, "2" returns propspectusURL, and any other value, such as "3",
     * returns tcPropspectusURL. AppSettings.language is read on every call and must be non-null,
     * since equals is called on it.
     */
    public String getPropspectusURL()
    {
        if (AppSettings.language.equals("1"))
            return this.scPropspectusURL;
        else if (AppSettings.language.equals("2"))
            return this.propspectusURL;
        else
            return this.tcPropspectusURL;
    }

    public Double getPublicShare()
    {
        return this.publicShare;
    }

    public String getScName()
    {
        return this.scName;
    }

    public String getSecId()
    {
        return this.secId;
    }

    public String getStatus()
    {
        return this.status;
    }

    /**
     * Chooses by the global setting: "1" gives scName, "2" gives name, anything else tcName. Use
     * the overload below when the language comes from the caller instead of AppSettings.
     */
    public String getStockName()
    {
        if (AppSettings.language.equals("1"))
            return this.scName;
        else if (AppSettings.language.equals("2"))
            return this.name;
        else
            return this.tcName;
    }
    
    /**
     * Matches exactly and case-sensitively, with the literal on the left of equals, so a null
     * locale is accepted and falls through to tcName. Only "zh_CN" gives scName and only "en"
     * gives name. "zh_TW" and every unmatched value return tcName, so "en_US" or "zh_HK" give
     * tcName, not name.
     */
    public String getStockName(String locale) {
    	if ("zh_TW".equals(locale)) {
    		return this.tcName;
    	} else if ("zh_CN".equals(locale)) {
    		return this.scName;
    	} else if ("en".equals(locale)) {
    		return this.name;
    	} else {
    		return this.tcName;
    	}
    }

    public String getSubCloseTime()
    {
        return this.subCloseTime;
    }

    public String getSubCutoff()
    {
        return this.subCutoff;
    }

    public String getSubStartTime()
    {
        return this.subStartTime;
    }

    public String getSubStatus()
    {
        return this.subStatus;
    }

    public String getTcName()
    {
        return this.tcName;
    }

    public Double getTotalShare()
    {
        return this.totalShare;
    }

    public String getUseMaxMargin()
    {
        return this.useMaxMargin;
    }

    /**
     * Boxes the primitive version, so the result is 0, not null, when nothing was set.
     */
    public Long getVersion()
    {
        return this.version;
    }

    public void setAmtIntRate(List<AmtIntRateStruct> amtIntRate)
    {
        this.amtIntRate = amtIntRate;
    }

    public void setAnnounceDate(String announceDate)
    {
        this.announceDate = announceDate;
    }

    public void setAppQtyAmt(List<AppQtyAmtStruct> appQtyAmt)
    {
        this.appQtyAmt = appQtyAmt;
    }

    public void setBasicIntRate(Double basicIntRate)
    {
        this.basicIntRate = basicIntRate;
    }

    public void setCcy(String ccy)
    {
        this.ccy = ccy;
    }

    /**
     * Unboxes into the primitive field, so passing null throws NullPointerException instead of
     * clearing the value.
     */
    public void setClientIntDay(Long clientIntDay)
    {
        this.clientIntDay = clientIntDay;
    }

    public void setEstRefundDate(String estRefundDate)
    {
        this.estRefundDate = estRefundDate;
    }

    public void setExchangeId(String exchangeId)
    {
        this.exchangeId = exchangeId;
    }

    public void setExternalRemark(String externalRemark)
    {
        this.externalRemark = externalRemark;
    }

    public void setFinHandlingFee(double finHandlingFee)
    {
        this.finHandlingFee = finHandlingFee;
    }

    public void setHandlingFee(double handlingFee)
    {
        this.handlingFee = handlingFee;
    }

    public void setHandlingFeeCcy(String handlingFeeCcy)
    {
        this.handlingFeeCcy = handlingFeeCcy;
    }

    public void setInterestCalcDay(int interestCalcDay)
    {
        this.interestCalcDay = interestCalcDay;
    }

    public void setIpoId(String ipoId)
    {
        this.ipoId = ipoId;
    }

    public void setListingDate(String listingDate)
    {
        this.listingDate = listingDate;
    }

    public void setLotSize(double lotSize)
    {
        this.lotSize = lotSize;
    }

    public void setMarginRateFilter(String marginRateFilter)
    {
        this.marginRateFilter = marginRateFilter;
    }

    public void setMarginStatus(String marginStatus)
    {
        this.marginStatus = marginStatus;
    }

    public void setMaxMarginRate(double maxMarginRate)
    {
        this.maxMarginRate = maxMarginRate;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setOfferCloseTime(String offerCloseTime)
    {
        this.offerCloseTime = offerCloseTime;
    }

    public void setOfferPriceFrom(String offerPriceFrom)
    {
        this.offerPriceFrom = offerPriceFrom;
    }

    public void setOfferPriceTo(String offerPriceTo)
    {
        this.offerPriceTo = offerPriceTo;
    }

    public void setOfferStartTime(String offerStartTime)
    {
        this.offerStartTime = offerStartTime;
    }

    /**
     * Any int is accepted, including -1, which is also the starting value.
     */
    public void setPosition(int position)
    {
        this.position = position;
    }

    public void setPriceFixDate(String priceFixDate)
    {
        this.priceFixDate = priceFixDate;
    }

    /**
     * Writes the field that getPropspectusURL returns only when AppSettings.language is "2". Under
     * other settings, that getter reads scPropspectusURL or tcPropspectusURL instead.
     */
    public void setPropspectusURL(String propspectusURL)
    {
        this.propspectusURL = propspectusURL;
    }

    public void setPublicShare(Double publicShare)
    {
        this.publicShare = publicShare;
    }

    public void setScName(String scName)
    {
        this.scName = scName;
    }

    public void setSecId(String secId)
    {
        this.secId = secId;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setSubCloseTime(String subCloseTime)
    {
        this.subCloseTime = subCloseTime;
    }

    public void setSubCutoff(String subCutoff)
    {
        this.subCutoff = subCutoff;
    }

    public void setSubStartTime(String subStartTime)
    {
        this.subStartTime = subStartTime;
    }

    public void setSubStatus(String subStatus)
    {
        this.subStatus = subStatus;
    }

    public void setTcName(String tcName)
    {
        this.tcName = tcName;
    }

    public void setTotalShare(Double totalShare)
    {
        this.totalShare = totalShare;
    }

    public void setUseMaxMargin(String useMaxMargin)
    {
        this.useMaxMargin = useMaxMargin;
    }

    /**
     * Unboxes into the primitive field, so a null argument throws NullPointerException.
     */
    public void setVersion(Long version)
    {
        this.version = version;
    }

    /**
     * The isFuture and setFuture names make JavaBeans introspection see a boolean property called
     * future.
     */
    public boolean isFuture()
    {
        return this.isFuture;
    }

    public void setFuture(boolean isFuture)
    {
        this.isFuture = isFuture;
    }
}
