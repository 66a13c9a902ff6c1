package app.quote;

import java.util.Map;
import quote.QuoteItem2;
import java.util.concurrent.ConcurrentHashMap;

/** The static details (names, currency, lot, market, type) of the quotes seen so far, by code. */
public class QuoteStore {

	private final Map<String, QuoteItem2> quotes = new ConcurrentHashMap<String, QuoteItem2>();

	public QuoteItem2 get(String code) {
		return code == null ? null : quotes.get(code);
	}

	public void add(String code, String nameTc, String nameSc, String nameEn, String currency, String lotSize, String market, String type) {
		if (code == null) {
			return;
		}
		QuoteItem2 item = new QuoteItem2();
		item.setCode(code);
		item.setNameTc(nameTc);
		item.setNameSc(nameSc);
		item.setNameEn(nameEn);
		item.setCurrency(currency);
		item.setLotSize(lotSize);
		item.setMarket(market);
		item.setType(type);
		quotes.put(code, item);
	}
}
