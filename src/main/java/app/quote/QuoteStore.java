package app.quote;

import java.util.Map;
import quote.QuoteItem2;
import com.talrotia.global.MQS;
import java.util.concurrent.ConcurrentHashMap;

/** The static details (names, currency, lot, spread type, market, type) of the quotes seen so far, by code. */
public class QuoteStore {

	private final Map<String, QuoteItem2> quotes = new ConcurrentHashMap<String, QuoteItem2>();

	public QuoteItem2 get(String code) {
		return code == null ? null : quotes.get(code);
	}

	/**
	 * Merges into the code's cached details: a quote update carries only the fields it was sent
	 * (a push of field 34 alone has no currency), so a null value keeps what is cached. A code is
	 * known from a quote that names it: a push without names (prices, lot, currency) makes no entry.
	 */
	public void add(String code, String nameTc, String nameSc, String nameEn, String currency, String lotSize, String spreadType, String market, String type) {
		if (code == null) {
			return;
		}
		QuoteItem2 item = quotes.get(code);
		if (item == null) {
			if (nameTc == null && nameSc == null && nameEn == null) {
				return;
			}
			item = new QuoteItem2();
			item.setCode(code);
		}
		item.setNameTc(or(nameTc, item.getNameTc()));
		item.setNameSc(or(nameSc, item.getNameSc()));
		item.setNameEn(or(nameEn, item.getNameEn()));
		item.setCurrency(or(currency, item.getCurrency()));
		item.setLotSize(or(lotSize, item.getLotSize()));
		item.setSpreadType(or(spreadType, item.getSpreadType()));
		item.setMarket(or(market, item.getMarket()));
		item.setType(or(type, item.getType()));
		// the name the pages show (getName, getStockName) in the current language, as the quote parsers set it
		item.setName(MQS.pickLocalizedNameThree(item.getNameTc(), item.getNameSc(), item.getNameEn()));
		quotes.put(code, item);
	}

	private static String or(String value, String cached) {
		return value != null ? value : cached;
	}
}
