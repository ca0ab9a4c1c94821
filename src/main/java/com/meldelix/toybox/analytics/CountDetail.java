package com.meldelix.toybox.analytics;

import android.os.Build;

import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.localstorage.fileaccess.SerializableObject;
import com.meldelix.core.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Base class for all of our counters.
 * Counters are kept in memory and written to file, then read back as events.
 */
public abstract class CountDetail extends SerializableObject {

    protected static final String TAG = "CountDetail";

    public static final String DETAIL_PATH = "ztcountdetail/stats.obj";
    /**
     * Where the last session's stats are kept at start, so this session's dumps do not overwrite
     * them before they are reported.
     */
    public static final String OLD_DETAIL_PATH = "ztcountdetail/old_stats.obj";

    // Value for event fields that are not used
    protected static final String UNUSED_FIELD = "";
    private static final FileAccess.FileType FILE_TYPE = FileAccess.FileType.INTERNAL;

    /**
     * A single fair permit serializes file writes, reads and moves of the stats file. It does not
     * guard sRunningBests.
     */
    protected static Semaphore sLock = new Semaphore(1, true);

    // Populated with any CountDetail as queried at runtime
    protected static HashMap<String, CountDetail> sRunningBests = new HashMap<String, CountDetail>();

    private static final long serialVersionUID = 1L;

    /**
     * Dump the stats to file while holding the lock.
     */
    public static void dumpStats(String sessionId) {
        FileAccess manager = LocalStorage.INSTANCE.getFileAccessManager();
        ArrayList<CountDetail> details = new ArrayList<CountDetail>();
        // The details are copied outside the lock. A concurrent updateDetail can add an entry
        // during this loop and throw ConcurrentModificationException.
        for (CountDetail detail : sRunningBests.values()) {
            details.add(detail);
        }

        try
        {
            // Grab the lock!
            sLock.acquire();

            // Milliseconds since the epoch, written as a decimal string. Every event read back
            // from this file carries this same timestamp.
            String ts = String.valueOf(Calendar.getInstance().getTimeInMillis());

            // Get the FrameworkModes
            ArrayList<String> modes = GameModeManager.getInstance().getAllTimeModes();

            DetailVector vectorWrapper = new DetailVector(sessionId, ts, details, modes);
            // The write overwrites the whole file, so it holds only the latest dump.
            manager.writeObject(DETAIL_PATH, vectorWrapper, FILE_TYPE);
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, "Interrupted Exception: " + e);
        }
        catch (NullPointerException e)
        {
            // A NullPointerException here is taken to mean that no storage location was available.
            // Any other runtime exception is not caught and propagates.
            Log.e(TAG, "Couldn't find a place to store detail stats");
        }
        finally
        {
            // This runs even when acquire was interrupted, so it releases a permit that was never
            // taken and can raise the permit count above one.
            sLock.release();
        }
    }

    /**
     * Read the stats of the last session from file and turn them into events.
     * @return {@link List}
     */
    public static List<Map<String, String>> getStatsFromLastSession() {
        List<Map<String, String>> stats = new ArrayList<Map<String, String>>();
        FileAccess manager = LocalStorage.INSTANCE.getFileAccessManager();

        try
        {
            // Grab the lock!
            sLock.acquire();

            // A null result means that no file exists. A corrupt file or one of the wrong type
            // fails the cast and is caught below, returning whatever events were collected before
            // the failure.
            DetailVector vectorWrapper = (DetailVector)manager.readObject(OLD_DETAIL_PATH, FILE_TYPE);
            if (vectorWrapper != null) {
                for (CountDetail detail : vectorWrapper.getDetails()) {
                    stats.add(detail.toEvent(vectorWrapper.getSessionId(), vectorWrapper.getTimestamp()));
                }

                // Each mode adds four constant events, so the result holds one event per detail
                // plus four times the number of modes.
                for (String mode : vectorWrapper.getModes()) {
                    stats.addAll(CountDetail.getConstantsForMode(mode, vectorWrapper.getSessionId(), vectorWrapper.getTimestamp()));
                }
            } else {
                Log.w(TAG, "File with count detail not found: " + OLD_DETAIL_PATH);
            }


        }
        catch (InterruptedException e)
        {
            Log.e(TAG, "Interrupted Exception: " + e);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception: " + e);
        }
        finally
        {
            // As in dumpStats, an interrupt still releases a permit here.
            sLock.release();
        }

        return stats;
    }

    /**
     * Gets the constants that are reported for each mode.
     *
     * @param mode {@link String}
     * @param sessionId {@link String}
     * @param ts {@link String}
     * @return constants {@link List}
     */
    private static List<Map<String, String>> getConstantsForMode(String mode, String sessionId, String ts) {
        List<Map<String, String>> stats = new ArrayList<Map<String, String>>();

        // HW
        stats.add(getConstant(sessionId, mode, "HW Version", Build.MANUFACTURER + " " + Build.MODEL, ts));

        // SW
        stats.add(getConstant(sessionId, mode, "SW Version", String.valueOf(Build.VERSION.SDK_INT), ts));

        // WF
        stats.add(getConstant(sessionId, mode, "WF Version", com.meldelix.toybox.analytics.CIPROManager.getInstance().getVersionName(), ts));

        // Carrier
        stats.add(getConstant(sessionId, mode, "Carrier", com.meldelix.toybox.analytics.CIPROManager.getInstance().getCarrierName(), ts));


        return stats;
    }

    /**
     * Build an event out of a constant entry
     * @param tagName {@link String}
     * @param value {@link String}
     * @return event {@link HashMap}
     */
    private static Map<String, String> getConstant(String sessionId, String mode, String tagName, String value, String ts) {
        Map<String, String> event = new HashMap<String, String>();

        // Constant events share the same field layout as counter events. The tag name goes in
        // string_4 and the value in string_5, and every number field is left empty.
        event.put("string_1", "CIPRO-Constant-1");
        event.put("string_2", sessionId);
        event.put("string_3", mode);
        event.put("string_4", tagName);
        event.put("string_5", value);
        event.put("string_6", UNUSED_FIELD);
        event.put("string_7", UNUSED_FIELD);
        event.put("string_8", UNUSED_FIELD);

        event.put("number_1", UNUSED_FIELD);
        event.put("number_2", UNUSED_FIELD);
        event.put("number_3", UNUSED_FIELD);
        event.put("number_4", UNUSED_FIELD);
        event.put("number_5", UNUSED_FIELD);
        event.put("number_6", UNUSED_FIELD);
        event.put("number_7", UNUSED_FIELD);
        event.put("number_8", UNUSED_FIELD);
        event.put("client_device_ts", ts);

        return event;
    }

    /**
     * Move the stats file to the old stats path while holding the lock.
     */
    public static void saveForLaterOldStats() {
        FileAccess manager = LocalStorage.INSTANCE.getFileAccessManager();
        try
        {
            sLock.acquire();
            // The true argument is passed through to moveFile, and its meaning depends on
            // FileAccess.
            manager.moveFile(OLD_DETAIL_PATH, DETAIL_PATH, true, FILE_TYPE);
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, "Interrupted Exception: " + e);
        }
        finally
        {
            sLock.release();
        }
    }

    /**
     * No-op.
     */
    @Override
    public void postInflation() {

    }

    /**
     * No-op.
     */
    @Override
    public void preSerialize() {

    }

    /**
     * Builds an event map out of this counter.
     * @param sessionId
     * @param timestamp
     */
    public abstract Map<String, String> toEvent(String sessionId, String timestamp);

}
