/*
 * Supplies one local identifier per app install. The first call loads it from a private
 * shared-preferences file, or if it is absent, generates and stores a fresh one; either way it is
 * cached in a static field for later calls. Callers use only getUuid, while restore and save serve
 * it.
 */
package com.meldelix.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;

import java.util.UUID;

/**
 * UUID manager - keeps a locally generated ID persisted in shared preferences
 */
public class UuidManager {

    private static final String TAG = "UuidManager";

    private static final String UUID_KEY = "uuid";

    public static final String BACKUP_PERFERENCES_FILE_NAME = "uuid_preferences";

    /**
     * Once set it is never cleared, so later calls skip preferences entirely.
     */
    private static String mUuid = null;

    /**
     * The singleton accessor for the UUID
     * @param cxt Context
     * @return UUID String
     */
    public static String getUuid(Context cxt) {
        // On a cache miss, restore returns null when the key was never saved, and that null is
        // what triggers generation.
        if (mUuid == null) {
            mUuid = restore(cxt);
            if (mUuid == null) {
                mUuid = generateNewUuid();
                Log.d(TAG, "Saving UUID: " + mUuid);
                save(mUuid, cxt);
            }
        }
        else {
            Log.d(TAG, "UUID already exists: " + mUuid);
        }

        return mUuid;
    }

    /**
     * Generate a new random UUID without dashes
     * @return Valid String UUID value
     */
    private static String generateNewUuid() {
        String uuid = UUID.randomUUID().toString();
        // The 36-character UUID text minus its four dashes leaves 32 lowercase hex characters.
        uuid = uuid.toLowerCase().replace("-", "");
        Log.d(TAG, "Generating a new UUID: " + uuid);
        return uuid;
    }

    private static String restore(Context context) {
        String ret = null;
        SharedPreferences prefs = context.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        // A null default is the signal getUuid uses to create a new ID.
        ret = prefs.getString(UUID_KEY, null);
        Log.d(TAG, "Retrieving key: " + UUID_KEY + " with value: " + ret);
        return ret;
    }

    private static void save(String value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(UUID_KEY, value);
        SharedPreferencesCompat.apply(editor);
        Log.d(TAG, "Backing up locally in shared preferences: " + UUID_KEY + " value: " + value);
    }

}
