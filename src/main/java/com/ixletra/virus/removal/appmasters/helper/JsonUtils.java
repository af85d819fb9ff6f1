package com.ixletra.virus.removal.appmasters.helper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON reads that give a default instead of throwing when the key is missing or of another type.
 */
public class JsonUtils {

    public static JSONObject getJSONObject(JSONObject object, String key, JSONObject defaultValue) {
        JSONObject value = object.optJSONObject(key);
        return value != null ? value : defaultValue;
    }

    public static JSONArray getJSONArray(JSONObject object, String key, JSONArray defaultValue) {
        JSONArray value = object.optJSONArray(key);
        return value != null ? value : defaultValue;
    }

    public static int getInt(JSONObject object, String key, int defaultValue) {
        return object.optInt(key, defaultValue);
    }
}
