/*
 * Holds one stock's quote snapshot: code, name, nominal, bid and ask prices, lot size, spread
 * type, currency, a click count and a timestamp. It is filled by copying another instance or from
 * a QuoteItem2. The QuoteItem2 constructor and setStockInfo pick the name by the "sc" and "tc"
 * language checks, else English, and parse numeric strings, turning null into 0 or "".
 * setValuesFromRecent instead updates only fields whose source value is non-empty, and it swallows
 * any exception, keeping the fields assigned before the failure.
 */
package com.telvezo.struct;

import com.talrotia.global.MQS;

import quote.QuoteItem2;

import app.quote4.StockFormatter;

public class StockInfoStruct {

	private double askPrice;
	private double bidPrice;
	private int clicks;
	private String currency;
	private int lotSize;
	private double nominalPrice;
	private int spreadType;
	private String stockCode;
	private String stockName;
	private String timestamp;

	/**
	 * resetDefaultValue does not touch currency, so a new instance holds a null currency, which
	 * getCurrency reports as "".
	 */
	public StockInfoStruct() {
		resetDefaultValue();
	}

	/**
	 * Copies through the getters, so currency passes through getCurrency and is cut to at most
	 * three characters; for example, "ABCD" becomes "ABC".
	 */
	public StockInfoStruct(StockInfoStruct item) {
		setValues(item);
	}
	
	public StockInfoStruct(QuoteItem2 quotePublic) {
		this.stockCode = quotePublic.getStockCode();

		String name;
		
		if (MQS.isLanguage("sc")){
			name = quotePublic.getNameSc();
		} else if (MQS.isLanguage("tc")) {
			name = quotePublic.getNameTc();
		} else { // EN
			// The result of this call is discarded; any language other than the two checked reads
			// the English name.
			MQS.isLanguage("en");
			name = quotePublic.getNameEn();
		}

		this.stockName = name;
		// Only null falls back to "0"; an empty or non-numeric string makes parseDouble or
		// parseInt throw NumberFormatException, which leaves the constructor.
		this.nominalPrice = Double.parseDouble(quotePublic.getLastPrice() == null ? "0" : quotePublic.getLastPrice());
		this.lotSize = Integer.parseInt(quotePublic.getLotSize() == null ? "0" : quotePublic.getLotSize());
		this.spreadType = Integer.parseInt(quotePublic.getSpreadType() == null ? "0" : quotePublic.getSpreadType());
		this.currency = quotePublic.getCurrency() == null ? "" : quotePublic.getCurrency();
		this.bidPrice = Double.parseDouble(quotePublic.getBidPrice() == null ? "0" : quotePublic.getBidPrice());
		this.askPrice = Double.parseDouble(quotePublic.getAskPrice() == null ? "0" : quotePublic.getAskPrice());
	}

	private void resetDefaultValue() {
		stockCode = "";
		stockName = "";
		nominalPrice = 0;
		// lotSize resets to -1, unlike the 0 a quote with a null lot size produces, so a reset
		// instance can be told apart from a filled one.
		lotSize = -1;
		spreadType = 0;
		askPrice = 0.0;
		bidPrice = 0.0;
		clicks = 0;
		timestamp = "";
	}

	public void clear(){
		resetDefaultValue();
	}
	
	public double getAskPrice() {
		return askPrice;
	}

	public double getBidPrice() {
		return bidPrice;
	}

	public int getClicks() {
		return clicks;
	}

	public String getCurrency() {
		if(currency == null){
			return "";
		} else {
			// Keeps only the first three characters: "ABCDE" gives "ABC", and shorter values are
			// returned whole.
			return currency.length() > 3 ? currency.substring(0, 3) : currency;
		}
		
	}

	public int getLotSize() {
		return lotSize;
	}

	public double getNominalPrice() {
		return nominalPrice;
	}

	public int getSpreadType() {
		return spreadType;
	}

	public String getStockCode() {
		return stockCode;
	}

	public String getStockName() {
		return stockName;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setAskPrice(double askPrice) {
		this.askPrice = askPrice;
	}

	public void setBidPrice(double bidPrice) {
		this.bidPrice = bidPrice;
	}

	public void setClicks(int clicks) {
		this.clicks = clicks;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setLotSize(int lotSize) {
		this.lotSize = lotSize;
	}

	public void setNominalPrice(double nominalPrice) {
		this.nominalPrice = nominalPrice;
	}

	public void setSpreadType(int spreadType) {
		this.spreadType = spreadType;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	/**
	 * Parses the same way as the QuoteItem2 constructor but leaves clicks and timestamp with their
	 * previous values.
	 */
	public void setStockInfo(QuoteItem2 quoteItem) {
		this.stockCode = quoteItem.getStockCode();
		
		String name;
		
		if (MQS.isLanguage("sc")){
			name = quoteItem.getNameSc();
		} else if (MQS.isLanguage("tc")) {
			name = quoteItem.getNameTc();
		} else { // EN
			MQS.isLanguage("en");
			name = quoteItem.getNameEn();
		}
		
		this.stockName = name;
		this.nominalPrice = Double.parseDouble(quoteItem.getLastPrice() == null ? "0" : quoteItem.getLastPrice());
		this.lotSize = Integer.parseInt(quoteItem.getLotSize() == null ? "0" : quoteItem.getLotSize());
		this.spreadType = Integer.parseInt(quoteItem.getSpreadType() == null ? "0" : quoteItem.getSpreadType());
		this.currency = quoteItem.getCurrency() == null ? "" : quoteItem.getCurrency();
		this.bidPrice = Double.parseDouble(quoteItem.getBidPrice() == null ? "0" : quoteItem.getBidPrice());
		this.askPrice = Double.parseDouble(quoteItem.getAskPrice() == null ? "0" : quoteItem.getAskPrice());
	}

	public void setStockName(String stockName) {
		this.stockName = stockName;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setValues(StockInfoStruct item) {
		this.stockCode = item.getStockCode();
		this.stockName = item.getStockName();
		this.nominalPrice = item.getNominalPrice();
		this.lotSize = item.getLotSize();
		this.spreadType = item.getSpreadType();
		// Reads through getCurrency, so the copy gets the source's currency already truncated to
		// three characters, or "" for null.
		this.currency = item.getCurrency();
		this.bidPrice = item.getBidPrice();
		this.askPrice = item.getAskPrice();
		this.clicks = item.getClicks();
		this.timestamp = item.getTimestamp();
	}

	/**
	 * Leaves nominal, bid and ask prices, clicks and timestamp unchanged; only code, name, lot
	 * size, spread type and currency can be updated.
	 */
	public void setValuesFromRecent(QuoteItem2 item) {
		// Any exception, for example NumberFormatException from a lot size of "1a", ends the
		// method silently; fields assigned before it stay changed and later ones keep their old
		// values.
		try {
			String stockCode = item.getStockCode();
			if (stockCode != null && !"".equals(stockCode)) { // Stock code

				this.stockCode = StockFormatter.padToFiveDigitsStr(stockCode);
			}

			// The branch runs only when getName is non-empty, but the stored name comes from the
			// language-specific getter, and a null result there falls back to the English name.
			if (item.getName() != null && !"".equals(item.getName())) { // Stock name
				String name;
				if (MQS.isLanguage("sc")) {
					name = item.getNameSc();
				} else if (MQS.isLanguage("tc")) {
					name = item.getNameTc();
				} else { // EN
					MQS.isLanguage("en");
					name = item.getNameEn();
				}

				this.stockName = name;
				if (this.stockName == null) {
					this.stockName = item.getNameEn();
				}
			}

			String lotSize = item.getLotSize();

			if (lotSize != null && !"".equals(lotSize)) { // Lot size
				this.lotSize = Integer.parseInt(lotSize);
			}

			String spreadType = item.getSpreadType();

			// A single space also counts as absent for spread type; other blank values such as two
			// spaces reach parseInt, throw, and end the update in the catch.
			if (spreadType != null && !"".equals(spreadType) && !" ".equals(spreadType)) { // Spread type
				this.spreadType = Integer.parseInt(spreadType);
			}

			String currency = item.getCurrency();

			if (currency != null && !"".equals(currency)) { // Currency
				this.currency = currency;
			}
		} catch (Exception e) {
		}
	}
}
