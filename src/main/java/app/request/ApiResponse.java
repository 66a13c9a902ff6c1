/*
 * Response to one request: the code holds the request id, and the body holds the raw reply text.
 * Both getter pairs return the same fields.
 */
package app.request;

import com.telvezo.util.Util;

import java.util.HashMap;
import java.util.Map;

public class ApiResponse {
    private int code = -1;
    private String body = "";

    public int getCode() {
        return code;
    }

    /**
     * Parses the body again on each call; a body that is not a JSON object yields a new empty map.
     */
    public Map<String, String> getBodyMap() {
        if (Util.isJsonObject(body)) {
            return Util.parseJsonToMap(body);
        }

        return new HashMap<>();
    }

    public String getBody() {
        return body;
    }

    /** The request id, which the code carries. */
    public int getRequestId() {
        return code;
    }

    public String getData() {
        return body;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
