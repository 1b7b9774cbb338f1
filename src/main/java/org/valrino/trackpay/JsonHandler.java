package org.valrino.trackpay;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the string values of a JSON object reply; anything else reads as an empty object. */
public class JsonHandler {
    private JSONObject jsonObject;

    public JsonHandler(String json) {
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException ex) {
            jsonObject = new JSONObject();
        }
    }

    /** The key's value as a string, or null where the key is absent. */
    public String getKeyValue(String key) {
        return jsonObject.has(key) ? jsonObject.optString(key) : null;
    }
}
