/*
 * Holds one stock's quote snapshot as plain strings, and most fields are reached through several
 * getter and setter pairs that read and write the same field. Writing through any alias overwrites
 * what every other alias of that field returns; for example, setLastPrice("12.3") makes
 * getNominal() and getNominalPrice() both return "12.3". Every field but field311Value starts as
 * null. No accessor converts, checks or formats its value.
 */
package quote;

/**
 * A quote snapshot of one stock, as the quote pages fill it and the ticket screens read it
 * (ServerSession.findQuote). Values are kept as the strings shown; several names read the
 * same value (e.g. nominal, nominal price and last price).
 */
public class QuoteItem2 {
	/**
	 * Kept apart from code: setting the full code leaves getCode() and its aliases unchanged.
	 */
	private String fullCode;
	/**
	 * priceString and priceValue are stored apart from nominal, so setting either one does not
	 * touch the last price.
	 */
	private String priceString;
	private String priceValue;
	/**
	 * Has no alias and is read only through getQodChange.
	 */
	private String qodChange;

	/**
	 * Shared by four getter and setter pairs: code, stock code, sec code and stock key.
	 */
	private String code;
	/**
	 * Shared by the name, display name and stock name accessors.
	 */
	private String name;
	/**
	 * The three name fields also back the primary, secondary and tertiary name accessors, in that
	 * order.
	 */
	private String nameTc;
	private String nameSc;
	private String nameEn;
	/**
	 * Backs the nominal, nominal price and last price pairs.
	 */
	private String nominal;
	private String bid;
	private String ask;
	/**
	 * high backs the high price and day high pairs; low backs the low price and day low pairs.
	 */
	private String high;
	private String low;
	private String open;
	/**
	 * change backs change, diff and quote diff; changePercent backs change percent, diff by and
	 * quote diff by.
	 */
	private String change;
	private String changePercent;
	private String prevClose;
	private String volume;
	/**
	 * Backs both the lot size and lot pairs.
	 */
	private String lotSize;
	private String currency;
	/**
	 * Backs both the spread type and spread code pairs.
	 */
	private String spreadType;
	/**
	 * Backs the update time, last update and quote time pairs.
	 */
	private String updateTime;
	private String quoteCount;
	private String snapshot;
	/**
	 * Backs the quote type, type and delay tag pairs.
	 */
	private String quoteType;
	private String market;
	/**
	 * Starts as the empty string rather than null, so getField311Value() and getIndexCode() return
	 * "" until a value is set; both read this one field.
	 */
	private String field311Value = "";
	private String dataType;
	private String exchangeId;
	private String listingStatus;
	private String description;
	private String codeKey;
	private String nameKey;
	/**
	 * The four extra fields have no aliases; each is read and written only through its own pair.
	 */
	private String extraA;
	private String extraB;
	private String extraC;
	private String extraD;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Same field as getCode().
	 */
	public String getStockCode() {
		return code;
	}

	/**
	 * Also overwrites the code read by getCode, getSecCode and getStockKey.
	 */
	public void setStockCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return name;
	}

	/**
	 * Also overwrites the name that getName and getStockName return.
	 */
	public void setDisplayName(String name) {
		this.name = name;
	}

	public String getStockName() {
		return name;
	}

	public void setStockName(String name) {
		this.name = name;
	}

	public String getNameTc() {
		return nameTc;
	}

	public void setNameTc(String nameTc) {
		this.nameTc = nameTc;
	}

	public String getTcName() {
		return nameTc;
	}

	public void setTcName(String nameTc) {
		this.nameTc = nameTc;
	}

	/**
	 * Another reader of nameTc, as are getTcName and getPrimaryName.
	 */
	public String getTraditionalName() {
		return nameTc;
	}

	public void setTraditionalName(String nameTc) {
		this.nameTc = nameTc;
	}

	public String getNameSc() {
		return nameSc;
	}

	public void setNameSc(String nameSc) {
		this.nameSc = nameSc;
	}

	public String getScName() {
		return nameSc;
	}

	public void setScName(String nameSc) {
		this.nameSc = nameSc;
	}

	public String getSimplifiedName() {
		return nameSc;
	}

	public void setSimplifiedName(String nameSc) {
		this.nameSc = nameSc;
	}

	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public String getNameEng() {
		return nameEn;
	}

	public void setNameEng(String nameEn) {
		this.nameEn = nameEn;
	}

	public String getEnglishName() {
		return nameEn;
	}

	public void setEnglishName(String nameEn) {
		this.nameEn = nameEn;
	}

	public String getNominal() {
		return nominal;
	}

	public void setNominal(String nominal) {
		this.nominal = nominal;
	}

	public String getNominalPrice() {
		return nominal;
	}

	public void setNominalPrice(String nominal) {
		this.nominal = nominal;
	}

	/**
	 * Returns nominal, the same value as getNominal and getNominalPrice.
	 */
	public String getLastPrice() {
		return nominal;
	}

	public void setLastPrice(String nominal) {
		this.nominal = nominal;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public String getBidPrice() {
		return bid;
	}

	public void setBidPrice(String bid) {
		this.bid = bid;
	}

	public String getAsk() {
		return ask;
	}

	public void setAsk(String ask) {
		this.ask = ask;
	}

	public String getAskPrice() {
		return ask;
	}

	public void setAskPrice(String ask) {
		this.ask = ask;
	}

	public String getHighPrice() {
		return high;
	}

	public void setHighPrice(String high) {
		this.high = high;
	}

	public String getDayHigh() {
		return high;
	}

	/**
	 * Writes high, so getHighPrice returns the same value.
	 */
	public void setDayHigh(String high) {
		this.high = high;
	}

	public String getLowPrice() {
		return low;
	}

	public void setLowPrice(String low) {
		this.low = low;
	}

	public String getDayLow() {
		return low;
	}

	public void setDayLow(String low) {
		this.low = low;
	}

	public String getOpenPrice() {
		return open;
	}

	public void setOpenPrice(String open) {
		this.open = open;
	}

	public String getChange() {
		return change;
	}

	public void setChange(String change) {
		this.change = change;
	}

	public String getDiff() {
		return change;
	}

	public void setDiff(String change) {
		this.change = change;
	}

	/**
	 * Returns change, like getChange and getDiff.
	 */
	public String getQuoteDiff() {
		return change;
	}

	public void setQuoteDiff(String change) {
		this.change = change;
	}

	public String getChangePercent() {
		return changePercent;
	}

	public void setChangePercent(String changePercent) {
		this.changePercent = changePercent;
	}

	public String getDiffBy() {
		return changePercent;
	}

	/**
	 * Writes changePercent, which getChangePercent and getQuoteDiffBy also read.
	 */
	public void setDiffBy(String changePercent) {
		this.changePercent = changePercent;
	}

	public String getQuoteDiffBy() {
		return changePercent;
	}

	public void setQuoteDiffBy(String changePercent) {
		this.changePercent = changePercent;
	}

	public String getPrevClose() {
		return prevClose;
	}

	public void setPrevClose(String prevClose) {
		this.prevClose = prevClose;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public String getLotSize() {
		return lotSize;
	}

	public void setLotSize(String lotSize) {
		this.lotSize = lotSize;
	}

	public String getLot() {
		return lotSize;
	}

	/**
	 * Writes lotSize, which getLotSize also returns.
	 */
	public void setLot(String lotSize) {
		this.lotSize = lotSize;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getSpreadType() {
		return spreadType;
	}

	public void setSpreadType(String spreadType) {
		this.spreadType = spreadType;
	}

	public String getSpreadCode() {
		return spreadType;
	}

	/**
	 * Writes spreadType, which getSpreadType also returns.
	 */
	public void setSpreadCode(String spreadType) {
		this.spreadType = spreadType;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getLastUpdate() {
		return updateTime;
	}

	public void setLastUpdate(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getQuoteTime() {
		return updateTime;
	}

	/**
	 * Writes updateTime, which getUpdateTime and getLastUpdate also return.
	 */
	public void setQuoteTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getQuoteCount() {
		return quoteCount;
	}

	public void setQuoteCount(String quoteCount) {
		this.quoteCount = quoteCount;
	}

	public String getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(String snapshot) {
		this.snapshot = snapshot;
	}

	public String getQuoteType() {
		return quoteType;
	}

	public void setQuoteType(String quoteType) {
		this.quoteType = quoteType;
	}

	/**
	 * Returns quoteType, the same value getQuoteType and getDelayTag return.
	 */
	public String getType() {
		return quoteType;
	}

	public void setType(String quoteType) {
		this.quoteType = quoteType;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getField311Value() {
		return field311Value;
	}

	public void setField311Value(String field311Value) {
		this.field311Value = field311Value;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getExchangeId() {
		return exchangeId;
	}

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}

	public String getListingStatus() {
		return listingStatus;
	}

	public void setListingStatus(String listingStatus) {
		this.listingStatus = listingStatus;
	}

	public String getPrimaryName() {
		return nameTc;
	}

	/**
	 * Writes nameTc, so getNameTc, getTcName and getTraditionalName see the new value.
	 */
	public void setPrimaryName(String primaryName) {
		this.nameTc = primaryName;
	}

	public String getSecondaryName() {
		return nameSc;
	}

	public void setSecondaryName(String secondaryName) {
		this.nameSc = secondaryName;
	}

	public String getTertiaryName() {
		return nameEn;
	}

	/**
	 * Writes nameEn, which the English name accessors share.
	 */
	public void setTertiaryName(String tertiaryName) {
		this.nameEn = tertiaryName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCodeKey() {
		return codeKey;
	}

	public void setCodeKey(String codeKey) {
		this.codeKey = codeKey;
	}

	public String getNameKey() {
		return nameKey;
	}

	public void setNameKey(String nameKey) {
		this.nameKey = nameKey;
	}

	public String getExtraA() {
		return extraA;
	}

	public void setExtraA(String extraA) {
		this.extraA = extraA;
	}

	public String getExtraB() {
		return extraB;
	}

	public void setExtraB(String extraB) {
		this.extraB = extraB;
	}

	public String getExtraC() {
		return extraC;
	}

	public void setExtraC(String extraC) {
		this.extraC = extraC;
	}

	public String getExtraD() {
		return extraD;
	}

	public void setExtraD(String extraD) {
		this.extraD = extraD;
	}

	public String getDelayTag() {
		return quoteType;
	}

	/**
	 * Writes quoteType: a delay tag set here replaces the quote type and is what getType returns.
	 */
	public void setDelayTag(String delayTag) {
		this.quoteType = delayTag;
	}

	public String getFullCode() {
		return fullCode;
	}

	public void setFullCode(String fullCode) {
		this.fullCode = fullCode;
	}

	public String getIndexCode() {
		return field311Value;
	}

	/**
	 * Writes field311Value; passing null makes getField311Value return null instead of the initial
	 * "".
	 */
	public void setIndexCode(String indexCode) {
		this.field311Value = indexCode;
	}

	public String getPriceString() {
		return priceString;
	}

	public void setPriceString(String priceString) {
		this.priceString = priceString;
	}

	public String getPriceValue() {
		return priceValue;
	}

	/**
	 * Sets only priceValue; nominal and priceString stay as they were.
	 */
	public void setPriceValue(String priceValue) {
		this.priceValue = priceValue;
	}

	public String getQodChange() {
		return qodChange;
	}

	public void setQodChange(String qodChange) {
		this.qodChange = qodChange;
	}

	public String getSecCode() {
		return code;
	}

	/**
	 * Writes code, which the code, stock code and stock key pairs share.
	 */
	public void setSecCode(String code) {
		this.code = code;
	}

	public String getStockKey() {
		return code;
	}

	/**
	 * Last alias of code: setStockKey("00700") makes getCode() return "00700".
	 */
	public void setStockKey(String code) {
		this.code = code;
	}
}
