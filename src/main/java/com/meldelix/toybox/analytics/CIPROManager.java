/*
 * A process-wide singleton that caches the app version and network operator name, builds a session
 * ID, and records per-mode transaction and CPU details through CountDetail classes. Each detail
 * call adds the running game modes to the caller's set and updates one entry per mode. It then
 * writes stats with the session ID, at most once per two-minute window. init must run first,
 * because it sets the cached values, initializes file access, and creates the session ID that each
 * dump uses.
 */
package com.meldelix.toybox.analytics;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.UuidManager;
import com.meldelix.toybox.utils.ApplicationUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CIPROManager {

    /**
     * Created eagerly, and getInstance always returns this one object.
     */
    private static CIPROManager sSingleton = new CIPROManager();
    private static final String TAG = "CountDetailManager";
    private String mSessionId;
    /**
     * Starts at 0, so the first detail call after startup always dumps.
     */
    private long mLastTimeDumped;
    private static final long DUMP_THRESHOLD = 120000; // 2 minutes
    /**
     * These values are static and shared by every caller, and they stay null until init runs.
     */
    private static String carrierName;
    private static String versionName;

    public static CIPROManager getInstance() {
        return sSingleton;
    }

    public void init(Context context) {
        // Keeps the application context rather than whatever context was passed in.
        context = context.getApplicationContext();

        // Cache the app version and carrier name
        versionName = ApplicationUtils.getVersionName(context);
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        carrierName = manager.getNetworkOperatorName();

        // Configure FileAccess
        FileAccess fileAccess = LocalStorage.INSTANCE.getFileAccessManager();
        // File access is set up before CountDetail.saveForLaterOldStats runs below.
        fileAccess.init(context);

        // Configure a session ID
        mSessionId = UuidManager.getUuid(context)+String.valueOf(Calendar.getInstance().getTimeInMillis());

        // Configure local storage for stats from the last session
        CountDetail.saveForLaterOldStats();
    }

    public List<Map<String, String>> getStatsFromLastSession() {
        return CountDetail.getStatsFromLastSession();
    }

    public String getVersionName() {
        return versionName;
    }

    public String getCarrierName() {
        return carrierName;
    }

    /**
     * modes must be non-null and is changed in place: the running modes are added, duplicates
     * collapse because it is a set, and one TransactionCountDetail update is made per resulting
     * mode.
     */
    public void transactionCountDetail(String transactionName, HashSet<String> modes, String signalState, String signalStrength, long uploadBandwidth, long downloadBandwidth, long requestSize, long responseSize) {
        // lets add the default ones as well
        modes.addAll(GameModeManager.getInstance().getRunningModes());
        for (String mode: modes) {
            TransactionCountDetail.updateDetail(transactionName, mode, signalState, signalStrength, uploadBandwidth, downloadBandwidth, requestSize, responseSize);
        }
        dumpAllStats();
    }

    public void cpuCountDetail(String module, HashSet<String> modes, int value) {
        // lets add the default ones as well
        modes.addAll(GameModeManager.getInstance().getRunningModes());
        for (String mode: modes) {
            CPUCountDetail.updateDetail(module, mode, getFrameNumber(), value);
        }
        dumpAllStats();
    }

    private int getFrameNumber() {
        return 1;
    }

    /**
     * Dumps only when strictly more than 120000 ms have passed since the last dump. With the last
     * dump at 1,000,000 ms, a call at 1,100,000 (gap 100,000) skips, and a call at 1,130,000 (gap
     * 130,000) dumps and resets the mark.
     */
    private void dumpAllStats() {
        long now = Calendar.getInstance().getTimeInMillis();
        if (now - mLastTimeDumped > DUMP_THRESHOLD) {
            mLastTimeDumped = now;
            CountDetail.dumpStats(mSessionId);
            Log.i(TAG, "Dumping stats");
        }
    }
}
