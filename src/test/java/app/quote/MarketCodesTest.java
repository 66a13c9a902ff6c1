/*
 * Tests static-data loaders that MarketCodes registers once for the class, so data loaded in one
 * test stays loaded for the others. load() wraps the text in an ItemEntry keyed by the static-data
 * number and hands it to that number's handler. The lookups walkPriceLevels and isKnownCode then
 * read what was loaded. The broker test feeds one row to BrokerParser and reads the three language
 * lists it returns.
 */
package app.quote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import model.ItemEntry;

/** Static data reaches the loaders as SubscriptionManager.dispatch hands it on: in an ItemEntry. */
public class MarketCodesTest {

	@BeforeClass
	public static void register() {
		new MarketCodes().registerLoaders();
	}

	private static void load(String key, String text) {
		ItemEntry entry = new ItemEntry(key);
		entry.setValue(text);
		MarketCodes.handlers.get(key).parse(key, "108", entry);
	}

	@Test
	public void priceLevelsGiveTickSteps() {
		// Each level gives the tick below its price. Two steps up from 9.99 go 9.99 → 10.00 with
		// tick 0.01, then → 10.02 with tick 0.02. One step down from 10.0 is 9.99, and an unloaded
		// market gives null.
		load("7", "HKT:10 0.01|20 0.02$");
		assertEquals(10.02, MarketCodes.walkPriceLevels("HKT", 9.99, 2), 1e-9);
		assertEquals(9.99, MarketCodes.walkPriceLevels("HKT", 10.0, -1), 1e-9);
		assertEquals(null, MarketCodes.walkPriceLevels("NONE", 10.0, 1));
	}

	@Test
	public void warrantCodesBecomeKnownCodes() {
		assertFalse(MarketCodes.isKnownCode("12345"));
		// A row with the "x." prefix becomes known both without it ("12345") and with it
		// ("x.23456"). The unprefixed row "plain" does not.
		load("60", "x.12345,A,Some warrant,TC,SC|x.23456,A,Other,TC2,SC2,note|plain,A,a,b,c|");
		assertTrue(MarketCodes.isKnownCode("12345"));
		assertTrue(MarketCodes.isKnownCode("x.23456"));
		assertFalse(MarketCodes.isKnownCode("plain"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void brokerListsTakeTheTitleOfTheirLanguage() { // static data 5, as dispatch parses it
		// One row: code, then the TC, SC and English names. Each language's list takes its own
		// name as the title at index 1 of its first entry.
		java.util.Map<String, Object> lists = new app.quote4.BrokerParser().parse("1234,Peak TC,Peak SC,Peak Capital,HK,1234");
		assertEquals("Peak TC", ((java.util.List<String[]>) lists.get("brokers_tc")).get(0)[1]);
		assertEquals("Peak SC", ((java.util.List<String[]>) lists.get("brokers_sc")).get(0)[1]);
		assertEquals("Peak Capital", ((java.util.List<String[]>) lists.get("brokers_en")).get(0)[1]);
	}
}
