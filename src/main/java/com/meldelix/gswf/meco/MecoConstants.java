package com.meldelix.gswf.meco;

/**
 * Sync intervals and timeouts are in milliseconds, for example 1000*60*30 = 1,800,000 for thirty
 * minutes.
 */
public interface MecoConstants {
    int GAME_ID = 5001130;
    int GAME_SKU_ID_FREE = 80;

    int GAME_SKU_ID_PAID = 81;

    // how often to run sync
    int FULL_SYNC_INTERVAL = (1000*60*30);
    // how often to run  player data sync
    int PLAYER_DATA_SYNC_INTERVAL = (1000*60*10);

    // how long we should go without a successful sync before we just error out
    int SYNC_TIMEOUT_INTERVAL = (1000*60*60*6);

    // number of times we will retry on startup if MECO hasn't initialized
    int NUM_STARTUP_RETRIES = 3;

    int TEST_SNID = 22;
    int TEST_SNUID = 132;
    /**
     * These are placeholders that must be replaced before use.
     */
    String TEST_DAPI_TOKEN = "YOUR_DAPI_TOKEN";

    String HMAC_KEY = "YOUR_HMAC_KEY";

    // item type
    String GOODS_TYPE_CATEGORY                  = "Category";
    String GOODS_TYPE_PRIZE                     = "Prize";

    // item codes
    String ITEM_CODE_POWER_UP_PREFIX            = "com.meldelix.gswf.powerups.";
    String ITEM_CODE_VOWEL_PREFIX               = "com.meldelix.gswf.vowels.";
    String ITEM_CODE_CUSTOM_UGC_SHUFFLE         = "com.meldelix.gswf.misc.custom_ugc_shuffle";
    String ITEM_CODE_CUSTOM_UGC_HINT            = "com.meldelix.gswf.misc.custom_ugc";
    String ITEM_CODE_CATEGORY_SHUFFLE           = "com.meldelix.gswf.misc.category_shuffle";
    String ITEM_CODE_POINTS_ROLLOVER            = "com.meldelix.gswf.misc.points_rollover";

    // good codes
    String GOOD_CODE_PREFIX_PRIZES              = "prize_";
    String GOOD_CODE_PREFIX_CATEGORIES          = "category_";

    // category codes
    String CATEGORY_CODE_GIFTS                  = "gifts";
    String CATEGORY_CODE_COIN_PACKS             = "coin_packs";
    String CATEGORY_CODE_POWER_UPS              = "power_ups";
    String CATEGORY_CODE_VOWELS                 = "vowels";
    String CATEGORY_CODE_MISCELLANEOUS          = "miscellaneous";
    String CATEGORY_CODE_PRIZES                 = "prizes";
    String CATEGORY_CODE_CATEGORIES             = "categories";
    String CATEGORY_CODE_UGC_HINTS              = "ugc_hints";

    // currency codes
    String CURRENCY_CODE_COINS                  = "coin";
}
