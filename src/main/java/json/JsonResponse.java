package json;

import org.json.JSONException;

/** A JSON reply whose values are read as strings by key. */
public class JsonResponse extends JsonObject {

	public JsonResponse(String json) throws JSONException {
		super(json);
	}

	public String getValue(String key) throws JSONException {
		return getString(key);
	}

	public boolean hasKey(String key) {
		return has(key);
	}
}
