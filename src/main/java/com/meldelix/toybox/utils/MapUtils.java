package com.meldelix.toybox.utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Map conversions for building requests.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /**
     * One pair per entry, in the map's iteration order, ready for URLEncodedUtils.format.
     */
    public static List<NameValuePair> convertMapToNameValuePairList(Map<String, String> map) {
        // A null map throws. An empty map gives an empty list, and the list is sized to the entry
        // count.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return pairs;
    }
}
