package com.sensetime.sensearsourcemanager.utils;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * @return the entries of a JSON object as text, or null when the text is empty or not a JSON object
     */
    public static Map<String, String> parse(String json) {
        // Null and "" both give null.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Numbers and nested values are kept as their JSON text.
                map.put(key, object.optString(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }
}
