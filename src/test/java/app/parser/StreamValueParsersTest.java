/*
 * Tests the depth, broker-queue and trade-record parsers on '#'-separated rows whose fields are
 * split by '|'. Each test wraps the text with value() and passes it to a parser singleton with a
 * code and a field id, then casts the result. The depth rows read count, volume, side and
 * position. The broker rows read side, position and broker list. The trade rows read price,
 * volume, time, a flag and a sequence. The later parse in each test checks what a second value for
 * the same code does.
 */
package app.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.model.AskBidData;
import app.model.BrokerQueue;
import app.model.DepthArray;
import model.ItemEntry;
import model.ItemList;

/** Depth, broker-queue and trade-record value strings into their classes, as FormatterRegistry hands them on. */
public class StreamValueParsersTest {

	/**
	 * Builds the single-entry list the parsers read, with the entry id matching the field id
	 * passed to parse.
	 */
	private static ItemList value(String id, String text) {
		ItemEntry entry = new ItemEntry(id);
		entry.setValue(text);
		ItemList list = new ItemList();
		list.add(entry);
		return list;
	}

	@Test
	public void hkDepthRowsByPosition() {
		// "12|25000|B|1" gives level 1 a bid count of 12 and a bid volume of 25000, shown
		// shortened as "25K". "3|800|A|2" fills level 2's ask. The row "x|1|B|" has no position,
		// so the size stays 2.
		DepthArray depth = (DepthArray) QuoteDepthParser.getInstance().parse("700", "241", value("241", "12|25000|B|1#3|800|A|2#x|1|B|"));
		assertEquals("12", depth.getLevel(1).getBidCount());
		assertEquals("25K", depth.getLevel(1).getBidVolume().trim());
		assertEquals("800", depth.getLevel(2).getAskVolume().trim());
		assertEquals(2, depth.size());
		depth = (DepthArray) QuoteDepthParser.getInstance().parse("700", "241", value("241", "9|500|A| 3 #8|400|A|4"));
		assertEquals("400", depth.getLevel(4).getAskVolume().trim()); // a padded position ends no row after it
	}

	@Test
	public void brokerQueueKeepsDeepestPositionAndClears() {
		// Three bid rows and one ask row: the bid depth is the deepest bid position, 3, and the
		// ask depth is 2.
		BrokerQueue q = (BrokerQueue) OrderBookParser.getInstance().parse("5", "83", value("83", "B|1|1234,5678#B|3|9999#A|2|4321"));
		assertArrayEquals(new String[] {"1234", "5678"}, q.getEntry(1).getBidBrokers());
		assertEquals(3, q.getBidDepth());
		assertEquals(2, q.getAskDepth());
		// A broker list of "-1" at position 3 clears that position, so the bid depth drops from 3
		// to 2.
		q = (BrokerQueue) OrderBookParser.getInstance().parse("5", "83", value("83", "B|3|-1"));
		assertEquals(2, q.getBidDepth());
	}

	@Test
	public void tradeRecordSkipsOlderSequences() {
		// Sequences 5 and 6: the latest entry is the row with sequence 6, time 10:01:05, flag "A"
		// and volume 500.
		AskBidData trades = (AskBidData) QuoteDetailParser.getInstance().parse("700", "82S1",
				value("82S1", "388.2|1000|10:01:02|U|B|5#388.4|500|10:01:05| |A|6"));
		assertEquals(2, trades.getEntries().size());
		assertEquals("10:01:05", trades.getLatest().getTime());
		assertEquals("A", trades.getLatest().getFlag());
		assertEquals(Long.valueOf(500), trades.getLatest().getVolume());
		// The result is ignored and the assertion reads the first parse's object. Sequence 4 is
		// older than 6, and the entry count stays 2.
		QuoteDetailParser.getInstance().parse("700", "82S1", value("82S1", "388.0|100|10:00:00| |B|4"));
		assertEquals(2, trades.getEntries().size());
	}
}
