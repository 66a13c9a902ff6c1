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

	/** Nested arrays and objects come back as JsonArray and JsonObject. */
	@Override
	public Object get(int index) throws JSONException {
		return JsonObject.nested(super.get(index));
	}

	public JsonObject getObject(int index) throws JSONException {
		return getJsonObject(index);
	}
}
