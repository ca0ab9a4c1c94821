/*
 * Holds per-build settings as interface fields, which Java makes implicitly public static final.
 * The int, boolean and String values are compile-time constants copied into the classes that use
 * them, so changing one requires recompiling those classes. APP_SKU is an enum reference and is
 * read at run time instead.
 */
package com.meldelix.gswf;

import com.meldelix.wfframework.WFApplication;

/** Interface for build configuration constants.
 */
public interface BuildConstants {
    public static final int ZTRACK_CLIENT_ID = 22;

    public static final boolean PAID_VERSION = true;
    public static final boolean MECO_SMOKE = false;
    public static final WFApplication.AppSku APP_SKU = WFApplication.AppSku.GooglePlayStorePaid;

    public static final String FLURRY_ID = "YOUR_FLURRY_ID";

    //Burstly
    public static final String BURSTLY_PUBLISHER_ID = "YOUR_BURSTLY_PUBLISHER_ID";

    public static final String BURSTLY_ZONE_GAME_ID = "YOUR_BURSTLY_ZONE_GAME_ID";
    public static final String BURSTLY_ZONE_GAME_TABLET_ID = "YOUR_BURSTLY_ZONE_GAME_ID";
    public static final String BURSTLY_ZONE_GAMELIST_ID = "YOUR_BURSTLY_ZONE_GAMELIST_ID";
    /**
     * Unlike the ID fields, this holds a key=value parameter string.
     */
    public static final String BURSTLY_ZONE_GAMELIST_PUB_TARGETING_PARAMS = "Millennial=1";
    public static final String BURSTLY_ZONE_GAMELIST_TABLET_ID = "YOUR_BURSTLY_ZONE_GAMELIST_ID";

    //MoPub
    public static final String MOPUB_UNIT_GAME_ID = "YOUR_MOPUB_UNIT_GAME_ID";
    public static final String MOPUB_UNIT_GAMELIST_ID = "YOUR_MOPUB_UNIT_GAMELIST_ID";
    public static final String MOPUB_GREYSTRIPE_ID = "YOUR_MOPUB_GREYSTRIPE_ID";
}
