/*
 * Fetches the given URL through ServerSession, reads the "futMktStatus" JSON field and returns 1
 * only when it equals "1"; any other value or a JSONException returns 0.
 */
package app.depth;

import org.json.JSONException;

import app.server.ServerSession;
import json.JsonData;

public class MarketStatusParser {

	public static int parseMarketStatus(String urlString) {

		int refreshInterval = 0;
		String response = ServerSession.fetchUrlWithBrace(urlString);
		JsonData results = null;

		try {
			results = new JsonData(response);
			String flagValue = results.getString("futMktStatus");
			if (flagValue != null && !flagValue.equals("")
					&& !flagValue.equals("0")) {
				if (flagValue.equals("1")) {
					refreshInterval = 1;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return refreshInterval;
	}
}
