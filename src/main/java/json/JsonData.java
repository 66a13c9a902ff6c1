package json;

import org.json.JSONException;

/** A JSON reply read as an object. */
public class JsonData extends JsonObject {

	public JsonData(String json) throws JSONException {
		super(json);
	}
}
