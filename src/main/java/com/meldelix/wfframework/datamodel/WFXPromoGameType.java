/*
 * Holds fixed descriptive data for one promoted game type. The constructor sets each field once
 * and getters read it back, with a toString summary and a helper that shortens the title.
 */
package com.meldelix.wfframework.datamodel;

import java.util.Arrays;

public class WFXPromoGameType {

    private final String mAppId, mTitleText, mDetailText, mName;
    /**
     * The array reference is stored and returned as given, so a caller that changes its elements
     * changes this object's schemes.
     */
    private final String[] mUrlSchemes;
    private final int mNumMoves;

    public WFXPromoGameType(String appId, String titleText, int numMoves, String detailText, String name,
                            String[] urlSchemes) {
        mAppId = appId;
        mTitleText = titleText;
        mNumMoves = numMoves;
        mDetailText = detailText;
        mName = name;
        mUrlSchemes = urlSchemes;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getTitleText() {
        return mTitleText;
    }

    public int getNumMoves() {
        return mNumMoves;
    }

    public String getDetailText() {
        return mDetailText;
    }

    public String getName() {
        return mName;
    }

    public String[] getUrlSchemes() {
        return mUrlSchemes;
    }

    @Override
    public String toString() {
        String[] urlSchemes = getUrlSchemes();

        // Leaves out the title and detail text, and prints an empty string for a null scheme
        // array.
        return String.format("<%s: app_id=%s, name=%s, numMoves=%d, urlSchemes=%s>",
                getClass().getName(),
                getAppId(),
                getName(),
                getNumMoves(),
                (urlSchemes == null)? "" : Arrays.toString(urlSchemes));
    }

    /**
     * Returns the first word of the mTitleText split by a single white space
     */
    public String getShortDisplayName() {

        String shortDisplayName = getTitleText();

        if (shortDisplayName != null) {
            // Splits on each single whitespace character. "Alpha Beta" gives "Alpha", but a title
            // with leading whitespace gives an empty first component.
            String[] components = shortDisplayName.split("\\s");

            if (components.length > 0) {
                shortDisplayName = components[0];
            } else {
                // A title made only of whitespace splits into zero parts, because split drops
                // trailing empty strings, so it ends up here.
                shortDisplayName = "";
            }
        } else {
            shortDisplayName = "";
        }

        return shortDisplayName;
    }
}
