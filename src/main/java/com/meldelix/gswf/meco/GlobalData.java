/*
 * Turns a JSON object whose "protos" array holds key/value entries into a lookup of integer values
 * by string key.
 */
package com.meldelix.gswf.meco;

import com.meldelix.core.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class GlobalData {
    private static final String LOG_TAG = GlobalData.class.getSimpleName();

    private Map<String, Integer> map = new HashMap<String, Integer>();

    GlobalData(JSONObject data) {
        parseJson(data);
    }

    /**
     * A missing or malformed "protos" array leaves the map empty, while a single bad entry is
     * logged and skipped and the rest are still read. When a key repeats, the later entry's value
     * replaces the earlier one.
     */
    private void parseJson(JSONObject data) {
        try {
            JSONArray list = data.getJSONArray("protos");
            for (int i = 0; i < list.length(); i++) {
                JSONObject value = list.getJSONObject(i);
                try {
                    map.put(value.getString("key"), value.getInt("value"));
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Could not parse proto global element at index " + i, e);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not parse proto global data", e);
        }
    }

    int getValue(String key) {
        return map.get(key);
    }

}
