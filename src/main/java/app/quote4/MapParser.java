/*
 * Splits the text at "|" and each record at commas, then nests the times under market and then
 * contract, in HashMaps created on first use.
 */
package app.quote4;

import java.util.HashMap;
import java.util.Map;

import app.quote.NullableTextRecord;

/**
 * Trading hours: records "market,contract,open,morning close,lunch end,afternoon open,close"
 * separated by "|", into market -> contract -> the five times (blank ones null).
 */
public class MapParser {

	public Map<String, Map<String, NullableTextRecord>> parse(String content) {
		Map<String, Map<String, NullableTextRecord>> map = new HashMap<String, Map<String, NullableTextRecord>>();
		for (String record : content.split("\\|")) {
			// A limit of -1 keeps trailing empty fields, so a record that ends in blank times
			// still has seven fields.
			String[] f = record.split(",", -1);
			// Empty text gives one record with a single field, which is skipped here, as is any
			// short record.
			if (f.length < 7) {
				continue;
			}
			NullableTextRecord times = new NullableTextRecord();
			times.setPrimary(f[2]);
			times.setSecondary(f[3]);
			times.setTertiary(f[4]);
			times.setQuaternary(f[5]);
			times.setQuinary(f[6]);
			Map<String, NullableTextRecord> market = map.get(f[0]);
			if (market == null) {
				market = new HashMap<String, NullableTextRecord>();
				map.put(f[0], market);
			}
			// A repeated market and contract pair replaces the earlier times, so the last record
			// wins.
			market.put(f[1], times);
		}
		return map;
	}
}
