/*
 * Feeds QuoteBatcher a two-line header packet and then builds a QuoteField from one parsed row,
 * using the header's field ids. It checks that values first sit as raw strings in ItemLists.
 * FormatterRegistry then replaces them with typed values.
 */
package app.quote5;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.formatter.FormatterRegistry;
import app.quote.QuoteField;
import app.quote4.ConfigLoader;
import com.talrotia.global.MQS;
import model.ItemList;

/** A streamed packet's rows into QuoteField values by field id (formatter.properties types them). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QuoteBatcherTest {

	@Test
	public void rowValuesGoUnderTheirFieldIds() {
		// The field types must be in MQS.marketInfoMap before formatRecord runs.
		MQS.marketInfoMap = ConfigLoader.splitValues(ConfigLoader.loadConfigValues("formatter.properties"));
		QuoteBatcher batcher = new QuoteBatcher();
		Vector<String> packet = new Vector<String>();
		packet.add("30,1,0\n");
		packet.add("36,1,38,2");
		batcher.notifyPush(packet);
		// The header line "30,1,0" sets the code column to 1, so in the row below "700" is read as
		// the code.
		assertEquals(1, batcher.codeIndex);

		Vector<String> keys = batcher.splitFields(packet.get(1));
		String[] row = app.quote4.NumberParser.parseLine("1.5,700,12000,\"Tencent, Ltd\"");
		// With keys 36,1,38,2 the row maps 36 to "1.5", 1 to "700", 38 to "12000" and 2 to the
		// quoted name, commas intact.
		QuoteField field = batcher.buildQuote(row[batcher.codeIndex], keys, row, false);
		assertEquals("700", field.getCode());
		assertEquals("1.5", ((ItemList) field.getValues().get("36")).get(0).getValue());

		FormatterRegistry.getInstance().formatRecord("700", field);
		// After formatting, field 36 holds a Double, 38 a Long and 2 a String.
		assertEquals(1.5, (Double) field.getValues().get("36"), 1e-9);
		assertEquals(Long.valueOf(12000), field.getValues().get("38"));
		assertEquals("Tencent, Ltd", field.getValues().get("2"));
	}
}
