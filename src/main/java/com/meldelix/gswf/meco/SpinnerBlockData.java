/*
 * Holds the spinner block entries parsed from a JSON object's "protos" array and finds one by its
 * id.
 */
package com.meldelix.gswf.meco;

import com.meldelix.core.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class SpinnerBlockData {
    private static final String LOG_TAG = SpinnerBlockData.class.getSimpleName();

    private List<SpinnerBlockElement> list = new ArrayList<SpinnerBlockElement>();

    SpinnerBlockData(JSONObject data) {
        parseJson(data);
    }

    private void parseJson(JSONObject data) {
        try {
            JSONArray dataList = data.getJSONArray("protos");
            for (int i = 0; i < dataList.length(); i++) {
                try {
                    // An entry that is not an object or lacks a required field is logged and
                    // skipped, and later entries are still loaded.
                    JSONObject value = dataList.getJSONObject(i);
                    list.add(new SpinnerBlockElement(value));
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Could not parse proto spinner block element at index " + i, e);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not parse proto spinner block data", e);
        }
    }

    /**
     * Callers get a read-only view; adding or removing through it throws
     * UnsupportedOperationException.
     */
    List<SpinnerBlockElement> getSpinnerBlockElements() {
        // Return an unmodifiable version of our list
        return Collections.unmodifiableList(list);
    }

    /**
     * Linear scan in array order: with duplicate ids the earliest entry wins, and an unknown id
     * gives null.
     */
    SpinnerBlockElement getSpinnerBlockElement(int id) {
        SpinnerBlockElement result = null;

        for (SpinnerBlockElement item : list) {
            if (item.getId() == id) {
                result = item;
                break;
            }
        }

        return result;
    }
}
