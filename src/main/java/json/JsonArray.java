package json;

import org.json.JSONArray;
import org.json.JSONException;

/** A JSON array whose objects come back as JsonObject. */
public class JsonArray extends JSONArray {

	public JsonArray() {
	}

	public JsonArray(String json) throws JSONException {
		super(json);
	}

	public JsonObject getJsonObject(int index) throws JSONException {
		return new JsonObject(getJSONObject(index).toString());
	}

	public JsonObject getObject(int index) throws JSONException {
		return getJsonObject(index);
	}
}
