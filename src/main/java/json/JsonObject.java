package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose nested objects and arrays come back as JsonObject and JsonArray. */
public class JsonObject extends JSONObject {

	public JsonObject() {
	}

	public JsonObject(String json) throws JSONException {
		super(json);
	}

	public JsonObject getJsonObject(String name) throws JSONException {
		return new JsonObject(getJSONObject(name).toString());
	}

	public JsonArray getJsonArray(String name) throws JSONException {
		return new JsonArray(getJSONArray(name).toString());
	}

	/** Nested arrays and objects come back as JsonArray and JsonObject. */
	@Override
	public Object get(String name) throws JSONException {
		return nested(super.get(name));
	}

	static Object nested(Object value) throws JSONException {
		if (value instanceof JSONObject && !(value instanceof JsonObject)) return new JsonObject(value.toString());
		if (value instanceof JSONArray && !(value instanceof JsonArray)) return new JsonArray(value.toString());
		return value;
	}

	public JsonObject getObject(String name) throws JSONException {
		return getJsonObject(name);
	}

	public JsonArray getArray(String name) throws JSONException {
		return getJsonArray(name);
	}
}
