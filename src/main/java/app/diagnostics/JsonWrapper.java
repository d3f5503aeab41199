/*
 * Reads optional fields from a JSONObject, giving the default when the object is null, the key is
 * absent or its value is JSON null. Otherwise the org.json getters are used, which throw
 * JSONException when a value can't be converted. Booleans are read as strings and passed to
 * Converter.parseBoolean.
 */
package app.diagnostics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWrapper {

    private JSONObject json;

    public JsonWrapper(JSONObject json) {
        this.json = json;
    }

    public String optString(String name, String defaultValue) throws JSONException {
        return json != null && json.has(name) && !json.isNull(name) ? json.getString(name) : defaultValue;
    }

    public int optInt(String name) throws JSONException {
        return optInt(name, 0);
    }

    public JSONArray optJSONArray(String name) throws JSONException {
        // No has() check is needed here: org.json's isNull is true for a missing key, so that case
        // also yields null.
        return json != null && !json.isNull(name)? json.getJSONArray(name) : null;
    }

    public String optString(String key) throws JSONException {
        return optString(key, null);
    }

    @Override
    public String toString() {
        return json == null ? "null" : json.toString();
    }

    public boolean optBoolean(String name) throws JSONException {
        return optBoolean(name, false);
    }

    public boolean optBoolean(String name, boolean defaultValue) throws JSONException {
        return json != null && json.has(name) && !json.isNull(name) ? Converter.parseBoolean(json.getString(name)) : defaultValue;
    }

    public int optInt(String name, int defaultValue) throws JSONException {
        return json != null && json.has(name) && !json.isNull(name) ? json.getInt(name) : defaultValue;
    }
}
