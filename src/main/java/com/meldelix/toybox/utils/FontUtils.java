/*
 * Loads a Typeface from a font file, given its path relative to the app's assets folder.
 */
package com.meldelix.toybox.utils;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtils {

    public static Typeface getTypeface( Context xiContext, String xiAssetsFontPath) {
        Typeface result = Typeface.createFromAsset(xiContext.getAssets(), xiAssetsFontPath);
        return result;
    }

}
