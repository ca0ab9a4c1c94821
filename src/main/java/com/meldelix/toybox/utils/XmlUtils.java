/*
 * Escapes text for use in markup through Android's TextUtils.htmlEncode, returning null when given
 * null.
 */
package com.meldelix.toybox.utils;

import android.text.TextUtils;

public class XmlUtils {
    public static String escapeLiteral(String source) {
        String safeSource = null;
        if (source != null) {
            safeSource = TextUtils.htmlEncode(source);
        }
        return safeSource;
    }
}
