/*
 * Keeps an in-memory debug log as a 200-slot ring buffer of strings, plus named sideboard text
 * logs held in a map. The sideboard logs work only while the sideboard-logging feature is active.
 * Plain messages, failed asserts, device info and merged sideboard logs each go into the buffer as
 * a single string through add. addWithStackTrace uses the same wrap-around indexing directly.
 * Readers get a count of filled slots or a list view of the raw array, and a separate helper
 * writes a single text file to external storage.
 */
package com.meldelix.toybox.logging;

import android.os.Build;
import android.os.Environment;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.features.DefaultFeatureManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks file logs and aggregates debug information over their execution flows
 */
public class DefaultLogManager implements LogManager {
    /**
     * Capacity of the ring buffer; once it is full, each new entry overwrites the oldest slot.
     */
    private static final int MAX_LOGS = 200;
    /**
     * Caps how many frames of the current thread's stack go into one entry.
     */
    private static final int MAX_STACK_DEPTH = 10;
    private static final String LOG_TAG = DefaultLogManager.class.getSimpleName();
    private static final LogManager sSingleton = new DefaultLogManager();

    /**
     * Allocated on the first non-null message, so an instance that never logs holds no array.
     */
    private String[] mLogMsgs = null;
    /**
     * Slot the next message fills. It is -1 only until the array exists, and from then on it stays
     * between 0 and 199.
     */
    private int mLogMsgIndex = -1;
    /**
     * Maps a sideboard name to its accumulated text, with each line ending in a newline.
     */
    private Map<String,String> mSideboardLogs = new HashMap<String,String>();

    public static LogManager getInstance() {
        return sSingleton;
    }

    @Override
    public void add(String logMsg) {
        // Null messages are dropped without using a slot.
        if (logMsg != null) {
            if (mLogMsgs == null) {
                mLogMsgs = new String[MAX_LOGS];
                mLogMsgIndex = 0;
            }

            if (mLogMsgIndex >= 0 && mLogMsgIndex < MAX_LOGS) {
                mLogMsgs[mLogMsgIndex] = logMsg;
                // Advancing past the last slot wraps to 0: with 200 entries stored, the 201st
                // message replaces slot 0 and the next one goes to slot 1.
                if (++mLogMsgIndex >= MAX_LOGS) {
                    mLogMsgIndex = 0;
                }
            }
        }
    }

    @Override
    public void addWithStackTrace(String logMsg) {
        if (logMsg != null) {
            if (mLogMsgs == null) {
                mLogMsgs = new String[MAX_LOGS];
                mLogMsgIndex = 0;
            }

            if (mLogMsgIndex >= 0 && mLogMsgIndex < MAX_LOGS) {

                // Each kept frame becomes one line below the message, giving the file name, the
                // method and the line number.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                StringBuilder sb = new StringBuilder();
                sb.append(logMsg);
                sb.append('\n');

                int stackDepth = 0;
                if (stackTrace != null) {
                    for (StackTraceElement e : stackTrace) {
                        ++stackDepth;
                        // The counter is bumped before the check, so frames 1 to 10 are written
                        // and the 11th ends the loop.
                        if (stackDepth > MAX_STACK_DEPTH) {
                            // Don't track the whole stack, just some
                            // of it.
                            break;
                        }
                        sb.append(e.getFileName());
                        sb.append(": ");
                        sb.append(e.getMethodName());
                        sb.append("() line: ");
                        sb.append(e.getLineNumber());
                        sb.append('\n');
                    }
                }

                // Stored with the same wrap-around rule as add, so a stack-trace entry takes one
                // slot however many lines it has.
                mLogMsgs[mLogMsgIndex] = sb.toString();
                if (++mLogMsgIndex >= MAX_LOGS) {
                    mLogMsgIndex = 0;
                }
            }
        }
    }

    @Override
    public int logCount() {
        int count = 0;

        if (mLogMsgs == null) {
            count = 0;
        } else {
            // Counts filled slots, not messages ever added, so the result tops out at 200 once the
            // buffer wraps.
            for (int i = 0; i < MAX_LOGS; ++i) {
                if (mLogMsgs[i] != null) {
                    ++count;
                }
            }
        }
        return count;
    }

    @Override
    public List<String> getLogs() {
        if (mLogMsgs == null) {
            return new ArrayList<String>();
        } else {
            // Returns a fixed-size list backed by the array: 200 elements, with nulls for unused
            // slots, in slot order rather than arrival order once the buffer has wrapped. Later
            // adds show through the same list.
            return Arrays.asList(mLogMsgs);
        }
    }

    @Override
    public void ntAddAssertEntryFromFile(boolean expression, String func, String msg) {
    	this.ntAddAssertEntryFromFile(expression, func, msg, null);
    }

    @Override
    public void ntAddAssertEntryFromFile(boolean expression, String func, String msg, String optMsg) {
        // A true expression logs nothing. A false one adds two entries, the assertion text and
        // then a device-info block.
        if (!expression) {
            StringBuilder args = new StringBuilder();
            args.append("ASSERTION FAILED - func ");
            args.append(func);
            args.append(" msg: ");
            args.append(msg);
            args.append(" optMsg: ");
            // A null optMsg is appended as the text null, which is what the three-argument
            // overload produces.
            args.append(optMsg);
            this.add(args.toString());
            this.logUsefulDeviceInfo();
        }
    }
    
    @Override
    public void ntAddSoftAssertEntryFromFile(boolean expression, String func, String msg) {
        this.ntAddSoftAssertEntryFromFile(expression, func, msg, null);
    }

    @Override
    public void ntAddSoftAssertEntryFromFile(boolean expression, String func, String msg, String optMsg) {
        if (!expression) {
            StringBuilder args = new StringBuilder();
            // Same as the hard assert apart from this prefix, which lets a reader tell the two
            // kinds apart in the buffer.
            args.append("SOFT ASSERT - func ");
            args.append(func);
            args.append(" msg: ");
            args.append(msg);
            args.append(" optMsg: ");
            args.append(optMsg);
            this.add(args.toString());
            this.logUsefulDeviceInfo();
        }
    }

    @Override
    public void logUsefulDeviceInfo() {
        // The seven build fields go into one multi-line entry, so this takes a single slot.
        StringBuilder deviceInfo = new StringBuilder();

        deviceInfo.append("OS Version: ").append(Build.VERSION.RELEASE).append("\n");
        deviceInfo.append("SDK Version: ").append(Build.VERSION.SDK_INT).append("\n");
        deviceInfo.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        deviceInfo.append("Model: ").append(Build.MODEL).append("\n");
        deviceInfo.append("Product: ").append(Build.PRODUCT).append("\n");
        deviceInfo.append("Device: ").append(Build.DEVICE).append("\n");
        deviceInfo.append("Brand: ").append(Build.BRAND).append("\n");

        this.add(deviceInfo.toString());
    }

    @Override
    public void createSideboardLog(String sbLogName) {
        // Only create logs if the "sideboard-logging" feature
        // is active so that we leave zero footprint
        // if it's disabled.
        if (DefaultFeatureManager.getInstance().isActive("sideboard-logging")) {
            // Resets an existing sideboard log with that name to empty text.
            mSideboardLogs.put(sbLogName, "");
        }
    }

    @Override
    public void addToSideboardLog(String sbLogName, String logMsg) {
        // isActive is false until the feature manager is initialized, so every sideboard method
        // does nothing before that.
        if (DefaultFeatureManager.getInstance().isActive("sideboard-logging")) {
            String oldLog = mSideboardLogs.get(sbLogName);
            StringBuffer newLog = new StringBuffer();

            // Appending to a name that was never created starts a new log, so calling
            // createSideboardLog first is optional.
            if (oldLog == null) {
                oldLog = "";
            }
            newLog.append(oldLog);
            newLog.append(logMsg);
            newLog.append('\n');
            mSideboardLogs.put(sbLogName, newLog.toString());
        }
    }

    @Override
    public String getSideboardLog(String sbLogName) {
        String result = "";
        if (DefaultFeatureManager.getInstance().isActive("sideboard-logging")) {
            // Returns empty text both when the feature is off and when the name is unknown, so
            // callers cannot tell these cases apart.
            result = mSideboardLogs.get(sbLogName);
            if (result == null) {
                result = "";
            }
        }
        return result;
    }

    @Override
    public void removeSideboardLog(String sbLogName) {
        if (DefaultFeatureManager.getInstance().isActive("sideboard-logging")) {
            // While the feature is off, removal is skipped and any existing text stays in the map.
            mSideboardLogs.remove(sbLogName);
        }
    }

    @Override
    public void addSideboardToLog(String sbLogName) {
        if (DefaultFeatureManager.getInstance().isActive("sideboard-logging")) {
            String log = mSideboardLogs.get(sbLogName);
            // An unknown name adds nothing. A known one, even if empty, becomes a single main-log
            // entry between begin and end banners.
            if (log != null) {
                // Append the sideboard log to the main log.
                this.add("Sideboard Log: " + sbLogName + " begins ============================================\n"
                        + log
                        + "Sideboard Log: " + sbLogName + " ends ==============================================\n");
            }
        }
    }

    @Override
    public void writeToLogFileonSDCard(String logfile, String message) {
        try {
            // The file goes directly under the external storage root, and only when that directory
            // reports it is writable; otherwise the call does nothing.
            File root  = Environment.getExternalStorageDirectory();
            if (root.canWrite()) {
                File       gpxfile = new File(root, logfile);
                // A FileWriter without an append flag replaces earlier contents, so each call
                // leaves only the latest message in the file.
                FileWriter gpxwriter = new FileWriter(gpxfile);
                BufferedWriter out = new BufferedWriter(gpxwriter);
                out.write(message);
                out.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not write file " + e.getMessage());
        }
    }

}
