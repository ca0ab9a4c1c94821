/*
 * Holds one spinner block entry read from JSON and exposes its fields through getters.
 */
package com.meldelix.gswf.meco;

import org.json.JSONException;
import org.json.JSONObject;

public class SpinnerBlockElement {
    private int     id                  = -1;
    private String  type                = null;
    private int     value               = 0;
    private String  bgColor             = null;
    private long    startTime           = 0;
    private long    endTime             = 0;
    private String  customSpinAsset     = null;
    private String  customLockedAsset   = null;
    private String  customUnlockedAsset = null;

    SpinnerBlockElement(JSONObject data) throws JSONException {
        // optInt keeps -1 when "id" is absent or not numeric, which triggers the fallback below.
        // For example, {"proto_spinner_block_id": 12} gives id 12, and with neither key the id
        // stays -1.
        id                  = data.optInt("id", id);

        // fall back to 'proto_spinner_block_id' when 'id' is absent
        if (id == -1) {
            id = data.optInt("proto_spinner_block_id", id);
        }

        // type, value, start_time and end_time are required: getString, getInt and getLong throw
        // JSONException when a key is missing, which aborts construction.
        type                = data.getString("type");
        value               = data.getInt("value");
        // optString returns an empty string for an absent key, so the optional string fields end
        // up empty rather than null.
        bgColor             = data.optString("bg_color");
        startTime           = data.getLong("start_time");
        endTime             = data.getLong("end_time");
        customSpinAsset     = data.optString("custom_spin_asset");
        customLockedAsset   = data.optString("custom_locked_asset");
        customUnlockedAsset = data.optString("custom_unlocked_asset");
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    public String getBgColor() {
        return bgColor;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getCustomSpinAsset() {
        return customSpinAsset;
    }

    public String getCustomLockedAsset() {
        return customLockedAsset;
    }

    public String getCustomUnlockedAsset() {
        return customUnlockedAsset;
    }
}
