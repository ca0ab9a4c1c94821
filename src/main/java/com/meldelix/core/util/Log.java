package com.meldelix.core.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Convenience wrapper class that only writes to the system logs
 * when DEBUG_MODE is on; every message is also appended to a
 * console file in the cache directory once a context is set.
 */
public class Log {

	/**
	 * The file lives in the cache directory, so the system may delete it; every write recreates it
	 * as needed.
	 */
	private static final String CONSOLE_FILE = "zlog.log";
	private static Context CONTEXT = null;
	private static final String FORMATTED_TAG = "%50s";
	/**
	 * Size limit in bytes, 64 KiB; a file larger than this is truncated on the next write.
	 */
	private static final long MAX_LOG_SIZE = 65536;
	/**
	 * Age limit in milliseconds: 24 * 60 * 60 * 1000 = 86400000, one day since the last
	 * modification.
	 */
	private static final long RECYCLE_INTERVAL = 86400000;
	/**
	 * Stays true until init is called, so system logging is on by default.
	 */
	private static boolean DEBUG_MODE = true;
	
	/**
	 * Set up the log class with application specific information;
	 * required for cached logging.
	 * @param cxt Context
	 * @param debug Whether messages are also sent to the system log
	 */
	public static void init(Context cxt, boolean debug) {
		// Until this is set, Logging.log returns early and nothing is written to the console file.
		CONTEXT = cxt;
        DEBUG_MODE = debug;
	}

    /**
     * Return the path to the console log file
     * @return String path to file or null
     */
	public static String pathToFile() {
		// Returns null before init; callers must handle that case.
		return (CONTEXT != null) ? CONTEXT.getCacheDir().getAbsolutePath() + "/" + CONSOLE_FILE : null;
	}

	// ----------------------------
	// INFO: i
	// ----------------------------
    /**
     * Print an 'I'nformation type of log message
     * @param tag Tag to group my
     * @param msg Message to log
     */
	public static void i(String tag, String msg) {
		if (DEBUG_MODE) {
			
			android.util.Log.i(tag, msg);
		}
        // The file write happens whether or not DEBUG_MODE is on, once a context is set.
        Logging.INSTANCE.log("i", tag, msg);
	}

    /**
     *  Print an 'I'nformation type of log message, and a stack trace
     * @param tag Tag to group my
     * @param msg Message to log
     * @param tr The reported exception
     */
	public static void i(String tag, String msg, Throwable tr) {
		if (DEBUG_MODE) {
			android.util.Log.i(tag, msg, tr);			
		}
        // The throwable is written through its toString, so the file gets no stack trace, only the
        // class and message.
        Logging.INSTANCE.log("i", tag, ((msg + ", ") + tr));
	}

	// ----------------------------
	// WARNING: w
	// ----------------------------
    /**
     * Log a 'W'arning message
     * @param tag Tag to group by
     * @param msg Message to log
     */
	public static void w(String tag, String msg) {

		if (DEBUG_MODE) {
			
			android.util.Log.w(tag, msg);
		}
        Logging.INSTANCE.log("w", tag, msg);
	}

    /**
     * Log a 'W'arning message, and a stack trace
     * @param tag Tag to group by
     * @param tr The reported exception
     */
	public static void w(String tag, Throwable tr) {

		if (DEBUG_MODE) {
			
			android.util.Log.w(tag, tr);
		}
        // Throws NullPointerException if tr is null, before any file write.
        Logging.INSTANCE.log("w", tag, tr.toString());
	}

    /**
     * Log a 'W'arning message, and a stack trace
     * @param tag Tag to group by
     * @param msg Message to log
     * @param tr The reported exception
     */
	public static void w(String tag, String msg, Throwable tr) {
		if (DEBUG_MODE) {
			
			android.util.Log.w(tag, msg, tr);
		}
        Logging.INSTANCE.log("w", tag, ((msg + ", ") + tr));
	}

	// ----------------------------
	// DEBUG: d
	// ----------------------------
    /**
     * Log a 'D'ebug message
     * @param tag Tag to group by
     * @param msg Message to log
     */
	public static void d(String tag, String msg) {
		if (DEBUG_MODE) {
			
			android.util.Log.d(tag, msg);

		}
        Logging.INSTANCE.log("d", tag, msg);
	}

    /**
     * Log a 'D'ebug message, and a stack trace
     * @param tag Tag to group by
     * @param msg Message to log
     * @param tr The reported exception
     */
	public static void d(String tag, String msg, Throwable tr) {
		if (DEBUG_MODE) {
			
			android.util.Log.d(tag, msg, tr);
		}
        Logging.INSTANCE.log("d", tag, ((msg + ", ") + tr));
	}

	// ----------------------------
	// ERROR: e
	// ----------------------------
    /**
     * Log a 'E'rror message
     * @param tag Tag to group by
     * @param msg Message to log
     */
	public static void e(String tag, String msg) {
		if (DEBUG_MODE) {
			
			android.util.Log.e(tag, msg);
		}
        Logging.INSTANCE.log("e", tag, msg);
	}

    /**
     * Log a 'E'rror message, and a stack trace
     * @param tag Tag to group by
     * @param msg Message to log
     * @param tr The reported exception
     */
	public static void e(String tag, String msg, Throwable tr) {
		if (DEBUG_MODE) {
			
			android.util.Log.e(tag, msg, tr);
		}
        Logging.INSTANCE.log("e", tag, ((msg + ", ") + tr));
	}

	// ----------------------------
	// VERBOSE: v
	// ----------------------------
    /**
     * Log a 'V'erbose output message
     * @param tag Tag to group by
     * @param msg Message to log
     */
	public static void v(String tag, String msg) {
		if (DEBUG_MODE) {
			
			android.util.Log.v(tag, msg);
		}
        Logging.INSTANCE.log("v", tag, msg);
	}

    /**
     * Log a 'V'erbose output message, and a stack trace
     * @param tag Tag to group by
     * @param msg Message to log
     * @param tr The reported exception
     */
	public static void v(String tag, String msg, Throwable tr) {
		if (DEBUG_MODE) {
			
			android.util.Log.v(tag, msg, tr);
		}
        Logging.INSTANCE.log("v", tag, ((msg + ", ") + tr));
	}


	// ----------------------------
	// WTF: wtf
	// these are obnoxious - you should probably reconsider
	// what message type you're really going for before
	// using these to push info to the logs!
	// ----------------------------

    /**
     * Log a 'W'hat a 'T'errible 'F'ailure message, and a stack trace
     * @param tag Tag to group by
     * @param msg Message to log
     * @param tr The reported exception
     */
	public static void wtf(String tag, String msg, Throwable tr) {

		// Below SDK 8 the call falls back to e, so the file line is tagged "e", not "wtf".
		if (Build.VERSION.SDK_INT < 8) {
			// this only exists in SDK 8+
			Log.e(tag, msg, tr);
			
			return;
		}

		if (DEBUG_MODE) {
			
			android.util.Log.wtf(tag, msg, tr);			
		}
        Logging.INSTANCE.log("wtf", tag, ((msg + ", ") + tr));
	}

    /**
     * Log a 'W'hat a 'T'errible 'F'ailure, happened message
     * @param tag Tag to group by
     * @param msg Message to log
     */
	public static void wtf(String tag, String msg) {

		if (Build.VERSION.SDK_INT < 8) {
			// this only exists in SDK 8+
			Log.e(tag, msg);
			return;
		}

		if (DEBUG_MODE) {
			android.util.Log.wtf(tag, msg);
			
		}
        Logging.INSTANCE.log("wtf", tag, msg);
	}

    /**
     * Log a 'W'hat a 'T'error 'F'ailure, happened message
     * @param tag Tag to group by
     * @param tr The reported exception
     */
	public static void wtf(String tag, Throwable tr) {

		if (Build.VERSION.SDK_INT < 8) {
			// this only exists in SDK 8+
			Log.e(tag, tr.getMessage(), tr);
			
			return;
		}

		if (DEBUG_MODE) {
			android.util.Log.wtf(tag, tr);
			
		}
        // Only this overload and the other wtf overloads reach the file with a three-letter type,
        // which keeps its width unchanged.
        Logging.INSTANCE.log("wtf", tag, tr.toString());
	}

    /**
     * Enum logging class with handy methods and a (you guessed it) Singleton
     */
    private static enum Logging {
        /**
         * A single enum constant gives one lazily started writer thread per process.
         */
        INSTANCE;

        private static String LOG_THREAD_NAME = "ZLogHandler";
        private static String LOG_TAG = "Logging";

        private HandlerThread mBackgroundThread = null;
        private Handler mBackgroundHandler = null;
        private SimpleDateFormat mDateFormat;
        private File mConsoleFile;

        /**
         * Determine whether the console file exists and is either older than
         * RECYCLE_INTERVAL or larger than MAX_LOG_SIZE.
         * @return True if the file should be recycled
         */
        private synchronized boolean fileIsStale(Context cxt, String fileName) {

            // maintain only one File reference
            if (mConsoleFile == null) {
                // The File is created once and reused; a fileName passed on later calls is
                // ignored.
                mConsoleFile = new File(cxt.getCacheDir(), fileName);
            }

            // make sure we do existance and staleness test only
            return ((mConsoleFile.exists()) && ((System.currentTimeMillis() - mConsoleFile.lastModified()) > RECYCLE_INTERVAL || (mConsoleFile.length() > MAX_LOG_SIZE)));
        }

        /**
         * Format the current date to something meaningful, but short
         * @param date Date obj to format
         * @return String of the pretty date
         */
        private synchronized String formatDate(Date date) {
            // SimpleDateFormat is not thread safe; the method is synchronized so the one instance
            // can be shared.
            if (mDateFormat == null) {
                mDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
            }
            return mDateFormat.format(date);
        }

        /**
         * Writes all log information to disk on a background thread
         * @param type The {@link Log} type
         * @param tag Tag used to group logs
         * @param item Body of the event information
         */
        public void log(String type, String tag, String item) {
            // Messages logged before init are dropped from the file, not queued.
            if (CONTEXT == null) {
                return;
            }
            // This check and the thread start are not synchronized, so two threads logging at once
            // can both start a thread.
            if (mBackgroundHandler == null && mBackgroundThread == null) {
                try { // in case of a double prep operation initiation
                    // start the logging thread
                    mBackgroundThread = new HandlerThread(LOG_THREAD_NAME);
                    mBackgroundThread.start();
                    mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

                }
                catch (IllegalThreadStateException ise) {
                    android.util.Log.e(LOG_TAG, ise.getMessage());
                }
            }

            // file writing to disk may occur on a background thread
            if (mBackgroundHandler != null) {

                // normalize the logtype width
                final String levelTag = (type.length() == 1) ? type + "  " : type;
                // push it all out on background thread
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final StringBuilder formatBuilder = new StringBuilder();
                        // Example line: "D   03-14 09:26:53.589\t" + the tag right-aligned in 50
                        // characters + "\t" + item. The date comes from when the task runs, not
                        // when it was posted.
                        formatBuilder.append(levelTag.toUpperCase()).append(" ").append(formatDate((new Date()))).append("\t").append(String.format(FORMATTED_TAG, tag)).append("\t").append(item).append("\n");
                        // The last argument is append mode: a stale file, older than one day or
                        // over 64 KiB, is overwritten instead of appended to.
                        FileUtils.saveTextFile(CONTEXT.getCacheDir(), CONSOLE_FILE, formatBuilder.toString(), !fileIsStale(CONTEXT, CONSOLE_FILE));

                    }
                });
            }
        }
    }

}
