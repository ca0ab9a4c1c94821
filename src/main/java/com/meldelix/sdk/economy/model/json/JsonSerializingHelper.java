/*
 * Converts lists of serializable model objects, and sets of tags, to and from org.json arrays.
 * Writing calls each object's toJsonObject. Reading loads each entry's class from the name stored
 * under the class key and calls that class's static fromJsonObject(JSONObject) through reflection.
 * An entry can therefore be read back only if its class can be loaded and declares that method.
 */
package com.meldelix.sdk.economy.model.json;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common logic used in serializing/deserializing objects
 */
public class JsonSerializingHelper implements JsonSerializingConstants {

    private static final String LOG_TAG = JsonSerializingHelper.class.getSimpleName();

    public static JSONArray jsonArrayFromObjects(List<? extends JsonSerializable> objects) throws JSONException {
        JSONArray array = new JSONArray();
        for (JsonSerializable object : objects) {
            array.put(object.toJsonObject());
        }
        return array;
    }

    public static List<?> objectsFromJsonArray(JSONArray array) throws JSONException {
        List<Object> objects = new ArrayList<Object>();
        // A null array gives an empty list instead of an exception.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // This lookup sits outside the try block, so an element that is not an object
                // throws JSONException instead of being skipped.
                JSONObject json = array.getJSONObject(i);

                try {
                    Class<?> klass = Class.forName(json.getString(JSON_CLASS));
                    // The receiver passed to invoke is ignored for a static method; the result is
                    // added untyped, and callers cast the list.
                    objects.add(klass.getMethod("fromJsonObject", JSONObject.class).invoke(klass, json));
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Could not convert json into Economy model object", e);
                }
            }
        }
        return objects;
    }

    public static JSONArray tagsToJsonArray(Set<String> tags) throws JSONException {
        JSONArray json = new JSONArray();
        for (String tag : tags) {
            json.put(tag);
        }
        return json;
    }

    public static Set<String> tagsFromJsonArray(JSONArray json) throws JSONException {
        // Duplicates collapse and order is not kept; for example, ["a","a","b"] becomes {a, b}.
        Set<String> tags = new HashSet<String>();
        for (int i = 0; i < json.length(); i++) {
            tags.add(json.getString(i));
        }
        return tags;
    }


    public static JSONArray adjustmentsToJsonArray(List<AccountAdjustmentRecord> adjustments) throws JSONException {
        JSONArray result = new JSONArray();
        for (AccountAdjustmentRecord adjustment : adjustments) {
            result.put(adjustment.toJsonObject());
        }
        return result;
    }

    public static List<AccountAdjustmentRecord> adjustmentsFromJsonArray(JSONArray json) throws JSONException {
        // The cast is unchecked, so a stored element of another type only fails when the caller
        // uses it as an AccountAdjustmentRecord.
        return (List<AccountAdjustmentRecord>) objectsFromJsonArray(json);
    }


}
