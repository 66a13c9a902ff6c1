package app.model;

/**
 * A row that QuoteHelper fills for a list page (the rankings, the A/H page, the A-share watch
 * list and recent searches): QuoteHelper keeps the price with setChangePercent, the %-change with
 * setChangeRatio and the premium with setChangeRatioText, and these pages read them back as
 * getNominal, getChangePercent and getPremium.
 */
public class QuoteRow extends StockQuote {

	public QuoteRow() {
	}

	public QuoteRow(String code) {
		super(code);
	}

	@Override
	public String getNominal() {
		return price;
	}

	@Override
	public String getChangePercent() {
		return getChangeRatio();
	}

	@Override
	public String getPremium() {
		return getChangeRatioText();
	}
}
