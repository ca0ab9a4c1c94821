/*
 * Gives static access to three data sets read from economy catalog items, each parsed into its own
 * holder on first use and cached afterwards. Every public getter first calls the matching init
 * method and then reads from the cached holder. When the holder could not be built, the getter
 * falls back to 0, an empty array or null.
 */
package com.meldelix.gswf.meco;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;

import org.json.JSONObject;

public class MecoDataHelper {
    private static final String LOG_TAG = MecoDataHelper.class.getSimpleName();

    private static GlobalData       globalData          = null;
    private static SpinnerData      spinnerData         = null;
    private static SpinnerBlockData spinnerBlockData    = null;

    public static int getGlobalValue(String key) {
        initGlobalData();
        return globalData != null ? globalData.getValue(key) : 0;
    }

    public static int[] getRounds() {
        initSpinnerData();

        return spinnerData != null ? spinnerData.getRounds() : new int[0];
    }

    public static int[] getSpinnerBlocksIDs(int round) {
        initSpinnerData();

        return spinnerData != null ? spinnerData.getSpinnerBlockIDs(round) : new int[0];
    }

    public static SpinnerBlockElement getSpinnerBlockElement(int id) {
        initSpinnerBlockData();

        return spinnerBlockData != null ? spinnerBlockData.getSpinnerBlockElement(id) : null;
    }

    /**
     * If the catalog lookup or the item's data throws, the error is logged and the field stays
     * null, so the next call tries the load again. Once the holder exists it is kept even if its
     * parse found nothing, because the holder constructors catch their own parse errors.
     */
    private static void initGlobalData() {
        if (globalData == null) {
            try {
                JSONObject data = EconomyManager.getSharedManager().getCatalog().getItemByCode("com.meldelix.gswf.data.proto_global").getXData();
                globalData = new GlobalData(data);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not load proto global data from MECO catalog", e);
            }
        }
    }

    /**
     * Public so callers can load the spinner data before the first getter call; the same null
     * check makes repeat calls do nothing.
     */
    public static void initSpinnerData() {
        if (spinnerData == null) {
            try {
                JSONObject data = EconomyManager.getSharedManager().getCatalog().getItemByCode("com.meldelix.gswf.data.proto_spinner").getXData();
                spinnerData = new SpinnerData(data);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not load proto spinner data from MECO catalog", e);
            }
        }
    }

    public static void initSpinnerBlockData() {
        if (spinnerBlockData == null) {
            try {
                JSONObject data = EconomyManager.getSharedManager().getCatalog().getItemByCode("com.meldelix.gswf.data.proto_spinner_block").getXData();
                spinnerBlockData = new SpinnerBlockData(data);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not load proto spinner block data from MECO catalog", e);
            }
        }
    }

}
