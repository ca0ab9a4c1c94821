package com.meldelix.sdk.economy.model.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model object that writes itself as JSON; the class is read back through its static
 * fromJsonObject (see JsonSerializingHelper).
 */
public interface JsonSerializable {
    JSONObject toJsonObject() throws JSONException;

    /**
     * Throws JSONException, as toJsonObject does, when a value cannot be written.
     */
    String toJsonString() throws JSONException;
}
