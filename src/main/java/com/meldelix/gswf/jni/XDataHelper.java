/*
 * Builds a new map from the entries of the "loc" object in an item's extra data, with each value
 * turned into a string.
 */
package com.meldelix.gswf.jni;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class XDataHelper {
  public static Map<String, String> getTranslatedDict(JSONObject xData) {
    Map<String, String> translatedDict = new HashMap<String, String>();

    // extract "loc" dict
    JSONObject jsonDict = xData.optJSONObject("loc");
    // A missing or non-object "loc" gives an empty map; xData itself must not be null.
    if (jsonDict != null) {
      Iterator<?> keyIterator = jsonDict.keys();
      while (keyIterator.hasNext()) {
        String key = (String)keyIterator.next();
        translatedDict.put(key, jsonDict.optString(key));
      }
    }
    
    return translatedDict;
  }
}
