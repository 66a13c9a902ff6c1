package app.model;

/**
 * One row of a quote list or portfolio: a stock's quote and, for holdings, quantity, cost and
 * profit. Values are kept as the strings shown; a value not yet received is "" (callers test
 * the getters with equals("")).
 */
public class StockQuote {
	private String costAmount = "";
	private String nameSuffix = "";

	public String code = "";
	public String price = "";
	public String quantity = "";
	public String avgPrice = "";
	public String costPrice = "";
	public String holdingShares = "";
	private String name = "";
	private String shortName = "";
	private String namePrefix = "";
	private String indexName = "";
	private String change = "";
	private String changePercent = "";
	private String changeRatio = "";
	private String changeRatioText = "";
	private String changeColor = "";
	private String colorKey = "";
	private String high = "";
	private String low = "";
	private String volume = "";
	private String turnover = "";
	private String turnoverOther = "";
	private String newest = "";
	private String firstNewest = "";
	private String premium = "";
	private String limitFlag = "";
	private String limitStatus = "";
	private String cost = "";
	private String costValue = "";
	private String fee = "";
	private String date = "";
	private String shares = "";
	private String marketValue = "";
	private String profitLoss = "";
	private String profitLossRatio = "";
	private String profitRatio = "";
	private String returnRatio = "";
	private String netProfit = "";
	private String extra = "";

	public StockQuote() {
	}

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
		return price;
	}

	public void setNominal(String price) {
		this.price = price;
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

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getAvgPrice() {
		return avgPrice;
	}

	public void setAvgPrice(String avgPrice) {
		this.avgPrice = avgPrice;
	}

	public String getAverageCost() {
		return avgPrice;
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
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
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

	public String getChangePercent() {
		return changePercent;
	}

	public void setChangePercent(String changePercent) {
		this.changePercent = changePercent;
	}

	public String getChangePer() {
		return changePercent;
	}

	public void setChangePer(String changePercent) {
		this.changePercent = changePercent;
	}

	public String getChangeRatio() {
		return changeRatio;
	}

	public void setChangeRatio(String changeRatio) {
		this.changeRatio = changeRatio;
	}

	public String getChangeRatioText() {
		return changeRatioText;
	}

	public void setChangeRatioText(String changeRatioText) {
		this.changeRatioText = changeRatioText;
	}

	public String getChangeColor() {
		return changeColor;
	}

	public void setChangeColor(String changeColor) {
		this.changeColor = changeColor;
	}

	public String getColorKey() {
		return colorKey;
	}

	public void setColorKey(String colorKey) {
		this.colorKey = colorKey;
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

	public String getNewest() {
		return newest;
	}

	public void setNewest(String newest) {
		this.newest = newest;
	}

	public String getFirstNewest() {
		return firstNewest;
	}

	public void setFirstNewest(String firstNewest) {
		this.firstNewest = firstNewest;
	}

	public String getPremium() {
		return premium;
	}

	public void setPremium(String premium) {
		this.premium = premium;
	}

	public String getLimitFlag() {
		return limitFlag;
	}

	public void setLimitFlag(String limitFlag) {
		this.limitFlag = limitFlag;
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
		return shares;
	}

	public void setShares(String shares) {
		this.shares = shares;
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

	public String getReturnRatio() {
		return returnRatio;
	}

	public void setReturnRatio(String returnRatio) {
		this.returnRatio = returnRatio;
	}

	public String getNetProfit() {
		return netProfit;
	}

	public void setNetProfit(String netProfit) {
		this.netProfit = netProfit;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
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
		return nameSuffix;
	}

	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
