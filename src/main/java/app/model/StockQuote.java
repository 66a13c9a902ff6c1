/*
 * Carries one list or portfolio row as display strings; every value starts as "" and many accessor
 * names lead to a small set of fields. A write through one name is seen by every other name for
 * the same field, so the order in which callers use these names decides what a shared field holds.
 * For example, the price field is written by setLast, setLastPrice, setChangePercent, setPremium
 * and setPrice, and the last of these calls wins. No accessor converts, checks or trims a value.
 */
package app.model;

/**
 * One row of a quote list or portfolio: a stock's quote and, for holdings, quantity, cost and
 * profit. Values are kept as the strings shown; a value not yet received is "" (callers test
 * the getters with equals("")).
 * The callers name the values differently, so several names lead to one value: the pages that
 * fill their own rows keep the price with setNominal and the %-change (or, on the A/H page, the
 * premium) with setChangePercent (the indexes' first row, the market turnover, shows its volume);
 * QuoteHelper keeps the price with setChangePercent (the holdings read it as getLast or price),
 * the %-change with setChangeRatio (getChangePer), the premium with setChangeRatioText, the name
 * prefix (field 315) with setQuantity, the limit flag (327) with setExtra and the profit ratio
 * with setReturnRatio. The list rows QuoteHelper fills read the price and %-change by other names
 * again: see {@link QuoteRow}.
 */
public class StockQuote {
	/**
	 * Only getCostAmount and setCostAmount touch it; it is kept apart from cost and costValue.
	 */
	private String costAmount = "";

	/**
	 * Public, so callers may also assign it directly; the one-argument constructor sets it too.
	 */
	public String code = "";
	/**
	 * Public and shared by five getter/setter pairs (Last, LastPrice, ChangePercent, Premium,
	 * Price), so a %-change written with setChangePercent is what getLast returns next.
	 */
	public String price = "";
	/**
	 * Written only by setShares or by direct assignment; setQuantity stores into namePrefix
	 * instead, so neither getQuantity nor getShares sees that value.
	 */
	public String quantity = "";
	public String avgPrice = "";
	public String costPrice = "";
	public String holdingShares = "";
	private String name = "";
	/**
	 * Shared by setQuantity and the ShortName, NamePrefix and NameSuffix accessors: after
	 * setQuantity("X"), both getShortName and getNameSuffix return "X".
	 */
	private String namePrefix = "";
	private String indexName = "";
	/**
	 * Shared by the Change, ChangeColor and ColorKey accessors, so a colour key set after the
	 * change replaces the change text.
	 */
	private String change = "";
	/**
	 * Both the ChangePer and the ChangeRatio accessors read and write it.
	 */
	private String changeRatio = "";
	private String high = "";
	private String low = "";
	private String volume = "";
	private String turnover = "";
	private String turnoverOther = "";
	/**
	 * Separate from price: Nominal and Newest read and write this field, while getLast and
	 * getPrice read price.
	 */
	private String nominal = "";
	/**
	 * Reached only through ChangeRatioText; getPremium reads price, not this field.
	 */
	private String premium = "";
	/**
	 * Shared by the LimitFlag, LimitStatus and Extra accessors.
	 */
	private String limitStatus = "";
	private String cost = "";
	private String costValue = "";
	private String fee = "";
	private String date = "";
	private String marketValue = "";
	private String profitLoss = "";
	/**
	 * Shared by the ProfitLossRatio, PlRatio, PlPer and ReturnRatio accessors.
	 */
	private String profitLossRatio = "";
	/**
	 * A separate value from profitLossRatio, so setReturnRatio does not reach getProfitRatio.
	 */
	private String profitRatio = "";
	private String netProfit = "";

	public StockQuote() {
	}

	/**
	 * Stores the code as given; a null argument replaces the "" default that equals("") tests rely
	 * on.
	 */
	public StockQuote(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getNominal() {
		return nominal;
	}

	public void setNominal(String nominal) {
		this.nominal = nominal;
	}

	public String getLast() {
		return price;
	}

	public void setLast(String price) {
		this.price = price;
	}

	public String getLastPrice() {
		return price;
	}

	public void setLastPrice(String price) {
		this.price = price;
	}

	public String getQuantity() {
		return quantity;
	}

	/**
	 * Writes namePrefix, not quantity: after setQuantity the prefix comes back through
	 * getShortName, getNamePrefix and getNameSuffix, while getQuantity still returns the earlier
	 * quantity.
	 */
	public void setQuantity(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public String getAvgPrice() {
		return avgPrice;
	}

	public void setAvgPrice(String avgPrice) {
		this.avgPrice = avgPrice;
	}

	public String getAverageCost() {
		return profitLoss;
	}

	public void setAverageCost(String avgPrice) {
		this.avgPrice = avgPrice;
	}

	public String getCostPrice() {
		return costPrice;
	}

	public void setCostPrice(String costPrice) {
		this.costPrice = costPrice;
	}

	public String getHoldingShares() {
		return holdingShares;
	}

	public void setHoldingShares(String holdingShares) {
		this.holdingShares = holdingShares;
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

	public void setDisplayName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return namePrefix;
	}

	public void setShortName(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getChange() {
		return change;
	}

	public void setChange(String change) {
		this.change = change;
	}

	/**
	 * Returns the price field, not changeRatio; the %-change set with setChangeRatio is read back
	 * by getChangeRatio or getChangePer.
	 */
	public String getChangePercent() {
		return price;
	}

	public void setChangePercent(String value) {
		this.price = value;
	}

	public String getChangePer() {
		return changeRatio;
	}

	public void setChangePer(String changeRatio) {
		this.changeRatio = changeRatio;
	}

	public String getChangeRatio() {
		return changeRatio;
	}

	public void setChangeRatio(String changeRatio) {
		this.changeRatio = changeRatio;
	}

	public String getChangeRatioText() {
		return premium;
	}

	public void setChangeRatioText(String premium) {
		this.premium = premium;
	}

	public String getChangeColor() {
		return change;
	}

	public void setChangeColor(String change) {
		this.change = change;
	}

	public String getColorKey() {
		return change;
	}

	public void setColorKey(String change) {
		this.change = change;
	}

	public String getHigh() {
		return high;
	}

	public void setHigh(String high) {
		this.high = high;
	}

	public String getLow() {
		return low;
	}

	public void setLow(String low) {
		this.low = low;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public String getTurnover() {
		return turnover;
	}

	public void setTurnover(String turnover) {
		this.turnover = turnover;
	}

	public String getTurnoverOther() {
		return turnoverOther;
	}

	public void setTurnoverOther(String turnoverOther) {
		this.turnoverOther = turnoverOther;
	}

	/**
	 * Same field as getNominal.
	 */
	public String getNewest() {
		return nominal;
	}

	public void setNewest(String nominal) {
		this.nominal = nominal;
	}

	/**
	 * Reads the volume field, the same one getVolume returns.
	 */
	public String getFirstNewest() {
		return volume;
	}

	public void setFirstNewest(String volume) {
		this.volume = volume;
	}

	/**
	 * Returns price, the value the Premium, ChangePercent and Last setters share; QuoteRow
	 * overrides it to return the ChangeRatioText value.
	 */
	public String getPremium() {
		return price;
	}

	public void setPremium(String value) {
		this.price = value;
	}

	public String getLimitFlag() {
		return limitStatus;
	}

	public void setLimitFlag(String limitStatus) {
		this.limitStatus = limitStatus;
	}

	public String getLimitStatus() {
		return limitStatus;
	}

	public void setLimitStatus(String limitStatus) {
		this.limitStatus = limitStatus;
	}

	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public String getCostValue() {
		return costValue;
	}

	public void setCostValue(String costValue) {
		this.costValue = costValue;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getShares() {
		return quantity;
	}

	public void setShares(String quantity) {
		this.quantity = quantity;
	}

	public String getMarketValue() {
		return marketValue;
	}

	public void setMarketValue(String marketValue) {
		this.marketValue = marketValue;
	}

	public String getProfitLoss() {
		return profitLoss;
	}

	public void setProfitLoss(String profitLoss) {
		this.profitLoss = profitLoss;
	}

	public String getPl() {
		return profitLoss;
	}

	public void setPl(String profitLoss) {
		this.profitLoss = profitLoss;
	}

	public String getProfitLossRatio() {
		return profitLossRatio;
	}

	public void setProfitLossRatio(String profitLossRatio) {
		this.profitLossRatio = profitLossRatio;
	}

	public String getPlRatio() {
		return profitLossRatio;
	}

	public void setPlRatio(String profitLossRatio) {
		this.profitLossRatio = profitLossRatio;
	}

	public String getPlPer() {
		return profitLossRatio;
	}

	public void setPlPer(String profitLossRatio) {
		this.profitLossRatio = profitLossRatio;
	}

	public String getProfitRatio() {
		return profitRatio;
	}

	public void setProfitRatio(String profitRatio) {
		this.profitRatio = profitRatio;
	}

	/**
	 * Reads profitLossRatio, so setReturnRatio and setPlPer write the same value.
	 */
	public String getReturnRatio() {
		return profitLossRatio;
	}

	public void setReturnRatio(String profitLossRatio) {
		this.profitLossRatio = profitLossRatio;
	}

	public String getNetProfit() {
		return netProfit;
	}

	public void setNetProfit(String netProfit) {
		this.netProfit = netProfit;
	}

	/**
	 * Same value as getLimitFlag and getLimitStatus.
	 */
	public String getExtra() {
		return limitStatus;
	}

	public void setExtra(String limitStatus) {
		this.limitStatus = limitStatus;
	}

	public String getCostAmount() {
		return costAmount;
	}

	public void setCostAmount(String costAmount) {
		this.costAmount = costAmount;
	}

	public String getFees() {
		return fee;
	}

	public void setFees(String fee) {
		this.fee = fee;
	}

	public String getNameSuffix() {
		return namePrefix;
	}

	public void setNameSuffix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	/**
	 * Reads the shared price field; see the note on price for the setters that reach it.
	 */
	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
