/*
 * Tracks app sessions and forwards analytics to Flurry and to a ZTrack server. onStart and onStop
 * keep a count of active starts. The first start of a session notifies registered reporters and
 * queues a session-start count. When the count falls to zero, a five-minute timer ends the
 * session: it uploads the per-session counters and timings and flushes the queue. Every ZTrack
 * method builds a string map, stamps it with the client and game ids from init, and adds it to a
 * shared queue guarded by a one-permit semaphore; the queue is sent as one batch on a new thread
 * once it exceeds its size limit or the session ends. Feature-flag changes can only switch either
 * service off.
 */
package com.meldelix.toybox.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.features.DefaultFeatureManager;
import com.meldelix.toybox.features.FeatureManagerListener;
import com.meldelix.toybox.utils.CurrentDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * This manager is used to handle profiling details sent to
 * upstream targets.  It sends Flurry and ZTrack events.
 */
public class DefaultAnalyticsManager implements AnalyticsManager, FeatureManagerListener {
  private static final String LOG_TAG = DefaultAnalyticsManager.class.getSimpleName();

  /* =========*
   ZTRACK Vars
   * =========*/
  public static final String ZT_INTERSTITIAL = "interstitial";
  public static final String ZT_CLICKED = "clicked";
  public static final String ZT_MEMORY_WARNINGS = "memory_warnings";
  private static final String ZT_ENDED = "ended";
  private static final String ZT_SESSION = "session";
  public static final String ZT_ADS = "ads";
  public static final String ZT_BURSTLY = "burstly";
  public static final String ZT_BANNER = "banner";
  /**
   * Five minutes in milliseconds (5 * 60 * 1000 = 300000); used both as Flurry's session
   * continuation window and as the delay before the session-end timer fires, so both services end
   * a session after the same quiet period.
   */
  private static final int SESSION_END_TIMEOUT = 5 * 60 * 1000;
  public static final String ZT_DEVICE_LAUNCH = "device_launch";
  private static final String ZT_STARTED = "started";
  private static final String ZT_TOTAL_TIME = "total_time";
  private static final String ZT_SESSION_STATS = "session_stats";
  private static final String ZT_SESSION_LENGTH = "session_length";
  private static final String LIFECYCLE_LOG_TAG = "Lifecycle";
  private static final String ZTRACK_TAG = "ZTrack";
  private static final boolean DEBUG_ZTRACK = false;
  private static final boolean DEBUG_ACTIVITY_LIFECYCLE = false;
  private static final boolean ENABLE_SESSION_STATS_UPLOAD = true;

  /**
   * -1 means no session start is recorded; set when a new session begins and reset to -1 once that
   * session's length has been uploaded.
   */
  private long mZTrackSessionStartTime = -1;
  private boolean mVerbose = false;
  /**
   * Number of onStart calls not yet matched by onStop; 0 means nothing is active.
   */
  private int mSessionCounter = 0;
  /**
   * Makes startup reporting happen once per process, on the first onStart.
   */
  private boolean mStartedUp = false;
  private boolean mFlurryEnabled = false;
  private String mFlurryId;
  private int mZTrackClientId;
  private int mZTrackGameId;
  private String mZTrackServerUrl;
  private boolean mZTrackEnabled = false;
  /**
   * Queue length that triggers a flush; with 5, the sixth queued event sends the batch. It is
   * public, so callers can change it.
   */
  public int mMaxZTrackQueueSize = 5;
  /**
   * Pending ZTrack events; read and written only while mLock is held.
   */
  private List<Map<String, String>> mZtEvents = new ArrayList<Map<String, String>>();
  /**
   * Non-null while a session-end countdown is pending; onStart uses this to tell a resumed session
   * from a new one.
   */
  private Timer mSessionEndTimer;

  private static final int MAX_AVAILABLE = 1;
  /**
   * Static fair semaphore with a single permit, used as a mutex around mZtEvents; it is not
   * reentrant, so code holding it must not call a method that acquires it again.
   */
  private static final Semaphore mLock = new Semaphore(MAX_AVAILABLE, true);
  private Context mContext;

  private AnalyticsDetailer mDetailer = null;
  /**
   * Cached value for sessionRandomNegative; 0 means not yet drawn.
   */
  private int mRandomNegative = 0;

  /**
   * Per-session counters and summed timings, guarded by this object's monitor and cleared after
   * each session-end upload.
   */
  private Map<String, Integer> mSessionCounterMap = new HashMap<String, Integer>();
  private Map<String, Long> mSessionTimingMap = new HashMap<String, Long>();
  /**
   * Reporters notified on startup, session start and session end; guarded by synchronizing on the
   * set itself, and their callbacks run while that lock is held.
   */
  private Set<AnalyticsReporter> mAnalyticsReporters = new HashSet<AnalyticsReporter>();

  /**
   * Created eagerly when the class loads, which also registers it with the feature manager before
   * init runs.
   */
  private static DefaultAnalyticsManager sSingleton = new DefaultAnalyticsManager();

  public static DefaultAnalyticsManager getInstance() {
    return sSingleton;
  }

  /** Ensure that only our getInstance creates one of us */
  private DefaultAnalyticsManager() {
    DefaultFeatureManager.getInstance().register(this);
  }

  @Override
  public void setVerbose(boolean enabled) {
    mVerbose = enabled;
  }

  @Override
  public void init(Context context, AnalyticsDetailer detailer, AnalyticsConfig... configs) {
    // A varargs call with no arguments yields a zero-length array, so this rejects init() with no
    // configs as well as an explicit null.
    if (configs == null || configs.length == 0) {
      throw new IllegalArgumentException("Must provide one or more configs during initialization");
    }

    // Keeps the application context, since it is held for the life of the singleton and used later
    // from the timer and command threads.
    mContext = context.getApplicationContext();

    // Iterate through the configs and enable the corresponding analytics
    for (AnalyticsConfig config : configs) {
      if (config instanceof AnalyticsConfig.FlurryAnalyticsConfig) {
        mFlurryEnabled = true;
        mFlurryId = ((AnalyticsConfig.FlurryAnalyticsConfig)config).flurryId;
      } else if (config instanceof AnalyticsConfig.ZTrackAnalyticsConfig) {
        mZTrackEnabled = true;
        mZTrackGameId = ((AnalyticsConfig.ZTrackAnalyticsConfig)config).zTrackGameId;
        mZTrackClientId = ((AnalyticsConfig.ZTrackAnalyticsConfig)config).zTrackClientId;
        mZTrackServerUrl = ((AnalyticsConfig.ZTrackAnalyticsConfig)config).zTrackServerUrl;
      }
    }

    mDetailer = detailer;
  }

  @Override
  public void registerAnalyticsReporter(AnalyticsReporter reporter) {
    synchronized(mAnalyticsReporters) {
      mAnalyticsReporters.add(reporter);
    }
  }

  @Override
  public void deregisterAnalyticsReporter(AnalyticsReporter reporter) {
    synchronized(mAnalyticsReporters) {
      mAnalyticsReporters.remove(reporter);
    }
  }

  private void sessionIncrementCounter(Context context) {
    // Startup data goes out once per process, before the session bookkeeping below.
    if (!mStartedUp) {
      mStartedUp = true;
      reportOnceAStartupData(context);
    }
    mSessionCounter++;
    // Only the step from 0 to 1 matters; nested starts just raise the count. If an end timer is
    // pending, cancelling it continues the current session without a new "started" event or start
    // time; otherwise a new session begins.
    if (mSessionCounter == 1) {
      // If our Timer was set, let's just cancel it.
      if (mSessionEndTimer != null) {
        mSessionEndTimer.cancel();
        mSessionEndTimer = null;
      } else {
        reportOnceASessionData(context);
        getInstance().ztCount(ZT_SESSION, ZT_STARTED, null, null, null, "1", null);
        mZTrackSessionStartTime = System.currentTimeMillis();
      }
    }
  }

  private void reportOnceASessionData(Context context) {
    synchronized(mAnalyticsReporters) {
      for (AnalyticsReporter reporter : mAnalyticsReporters) {
        reporter.reportOnceASessionData(context);
      }
    }
  }

  private void reportOnceASessionEndData(Context context) {
    synchronized(mAnalyticsReporters) {
      for (AnalyticsReporter reporter : mAnalyticsReporters) {
        reporter.reportOnceASessionEndData(context);
      }
    }
  }

  private void reportOnceAStartupData(Context context) {
    synchronized(mAnalyticsReporters) {
      for (AnalyticsReporter reporter : mAnalyticsReporters) {
        reporter.reportOnceAStartupData(context);
      }
    }
  }

  private void sessionDecrementCounter(Context context) {
    /**
     * If the Session is about to end, we start a five minute timer
     *  to see if anything new starts up.
     */
    mSessionCounter--;
    if (mSessionCounter == 0 && mSessionEndTimer == null) {
      mSessionEndTimer = new Timer("Session End Timer");
      mSessionEndTimer.schedule(new TimerTask() {

        @Override
        public void run() {
          // Runs on the timer thread after the quiet period; the "ended" count is queued before
          // the stats, so both go out in the flush below.
          reportOnceASessionEndData(mContext);
          getInstance().ztCount(ZT_SESSION, ZT_ENDED, null, null, null, "1", null);
          if (ENABLE_SESSION_STATS_UPLOAD) {
            // Locks this object so the upload and the clear are one step with respect to the
            // synchronized stat writers; a stat added between them would otherwise be cleared
            // without being sent.
            synchronized (DefaultAnalyticsManager.this) {
              ztUploadSessionStats();
              ztClearSessionStats();
            }
          }
          // Sends everything queued, including the session-end events above, without waiting for
          // the size limit.
          flushZTrackEvents();
          // Clearing the field lets the next onStop schedule a fresh timer and tells the next
          // onStart that a new session is starting.
          mSessionEndTimer = null;
        }
      }, SESSION_END_TIMEOUT);
    }
    // An onStop without a matching onStart would push the count below zero; clamping lets the next
    // onStart count from zero, so it still starts a session.
    if (mSessionCounter < 0) {
      mSessionCounter = 0;
    }
  }

  //
  // ANALYTICS INTERFACE
  //

  /* Analytics Interface */
  @Override
  public void onStart(Context context) {
    getInstance().sessionIncrementCounter(context);
    if (mFlurryEnabled) {
      // Gives Flurry the same five-minute window, so a quick stop/start pair keeps one Flurry
      // session.
      FlurryAgent.setContinueSessionMillis(SESSION_END_TIMEOUT);
      FlurryAgent.onStartSession(context, mFlurryId);
    }
  }

  @Override
  public void onStop(Context context) {
    getInstance().sessionDecrementCounter(context);
    if (mFlurryEnabled) {
      FlurryAgent.onEndSession(context);
    }
  }

  /**
   * Method to register the flurry logEvent.
   *
   * @param event
   *          The Flurry event to log.
   */
  @Override
  public void logEvent(String event) {
    if (mFlurryEnabled) {
      FlurryAgent.onEvent(event);
    }
  }

  /**
   * Method to register the flurry logEvent with parameters.
   *
   * @param event
   *          The Flurry event to log.
   * @param params
   *          Parameters used for the event.
   */
  @Override
  public void logEvent(String event, Map<String, String> params) {
    if (mFlurryEnabled) {
      FlurryAgent.onEvent(event, params);
    }
  }

  @Override
  public void logEvent(String event, String... params) {
    // Treats params as alternating key, value pairs: ("level","3","mode","hard") gives {level=3,
    // mode=hard}; a trailing key with no value, as in ("a","1","b"), is dropped.
    if (mFlurryEnabled) {
      Map<String, String> p = new HashMap<String, String>();
      boolean isKey = true;
      String key = null;

      for (String param : params) {
        if (isKey == true) {
          key = param;
          isKey = false;
        } else if (isKey == false) {
          p.put(key, param);
          isKey = true;
        }
      }
      FlurryAgent.onEvent(event, p);
    }
  }

  private void addZTrackEventToQueue(Map<String, String> event) {
    // The flush is decided under the lock but done after release, because flushZTrackEvents
    // acquires the same non-reentrant semaphore and would block forever if called while it is
    // held.
    boolean flush = false;
    try {
      mLock.acquire();
      mZtEvents.add(event);
      if (mVerbose) {
        Log.i(ZTRACK_TAG, event.toString());
      }
      // Events still queue while ZTrack is disabled; only the size-triggered flush depends on the
      // flag.
      if (mZTrackEnabled && mZtEvents.size() > mMaxZTrackQueueSize) {
        flush = true;
      }
    } catch (InterruptedException e) {
      Log.e(LOG_TAG, "Interrupted Exception: " + e);
    } finally {
      mLock.release();
    }
    if (flush) {
      flushZTrackEvents();
    }
  }

  /**
   * Drops queued events without sending them; used when the feature flag turns ZTrack off.
   */
  private void purgeZTrackEvents() {
    try {
      mLock.acquire();
      mZtEvents.clear();
    } catch (InterruptedException e) {
      Log.e(LOG_TAG, "Interrupted Exception: " + e);
      return;
    } finally {
      mLock.release();
    }
  }

  private void flushZTrackEvents() {
    // Moves the queue into a copy and clears it under the lock, then sends the copy after release,
    // so producers are not blocked while the send is set up.
    List<Map<String, String>> copyList = null;

    try {
      mLock.acquire();

    if (mZtEvents.size() > 0) {
      copyList = new ArrayList<Map<String, String>>(mZtEvents.size());
      copyList.addAll(mZtEvents);
      mZtEvents.clear();
    }
    } catch (InterruptedException e) {
      Log.e(LOG_TAG, "Interrupted Exception: " + e);
    } finally {
      mLock.release();
    }
    if (copyList != null && copyList.size() > 0) {
      // The server payload wraps all events in a single "stats_batch" list.
      Map<String, List<Map<String, String>>> messageBatch = new HashMap<String, List<Map<String, String>>>();
      messageBatch.put("stats_batch", copyList);
      transmitToZTrackServer(messageBatch);
    }
  }

  private void transmitToZTrackServer(Map<String, List<Map<String, String>>> postField) {
    // Each batch gets its own thread; the command uses the server URL from init and the detailer.
    AnalyticsRemoteServiceCommand zcount = new AnalyticsRemoteServiceCommand(mContext, mZTrackServerUrl, postField,
        mDetailer);
    new Thread(zcount).start();
  }

  /**
   * Ids are sent as decimal strings; without a ZTrack config in init they stay at the int default
   * 0.
   */
  private void addZTrackSharedParameters(Map<String, String> event) {
    event.put("client_id", String.valueOf(mZTrackClientId));
    event.put("game_id", String.valueOf(mZTrackGameId));
  }

  /* =============
   ZTRACK INTERFACE
   * ============= */

  @Override
  public void ztCount(String zcounter, String zkingdom, String zphylum, String zclass, String zfamily, String zvalue,
      String milestone) {
    // Delegates with timestamp false, so the event carries no "ts" field.
    ztCount(zcounter, zkingdom, zphylum, zclass, zfamily, zvalue, milestone, false);
  }

  @Override
  public void ztSampledCount(String zcounter, String zkingdom, String zphylum, String zclass, String zfamily,
      String zvalue, String milestone, int rate) {
    // Manage the Event First
    HashMap<String, String> event = new HashMap<String, String>();
    String type = "count";
    event.put("type", type);
    event.put("counter", zcounter);
    event.put("kingdom", zkingdom);

    // Optional
    if (zphylum != null) {
      event.put("phylum", zphylum);
    }
    if (zclass != null) {
      event.put("class", zclass);
    }
    if (zfamily != null) {
      event.put("family", zfamily);
    }
    if (zvalue != null) {
      event.put("value", zvalue);
    }
    if (milestone != null) {
      event.put("milestone", milestone);
    }

    // Add sample rate.
    event.put("rate", Integer.toString(rate));

    addZTrackSharedParameters(event);
    addZTrackEventToQueue(event);
  }

  @Override
  public void ztCount(String zcounter, String zkingdom, String zphylum, String zclass, String zfamily, String zvalue,
      String milestone, boolean timestamp) {
    if (!mZTrackEnabled) {
      return;
    }

    // Manage the Event First
    HashMap<String, String> event = new HashMap<String, String>();
    String type = "count";
    event.put("type", type);
    event.put("counter", zcounter);
    event.put("kingdom", zkingdom);

    // Optional
    if (zphylum != null) {
      event.put("phylum", zphylum);
    }
    if (zclass != null) {
      event.put("class", zclass);
    }
    if (zfamily != null) {
      event.put("family", zfamily);
    }
    if (zvalue != null) {
      event.put("value", zvalue);
    }
    if (milestone != null) {
      event.put("milestone", milestone);
    }
    // Unix time in whole seconds: milliseconds divided by 1000, truncated.
    if (timestamp) {
      event.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
    }

    addZTrackSharedParameters(event);
    addZTrackEventToQueue(event);
  }

  @Override
  public void ztCount(String zcounter, String zkingdom, String zphylum, String zclass, String zfamily, String zgenus,
      String zvalue, String milestone, boolean timestamp) {
    if (!mZTrackEnabled) {
      return;
    }

    // Manage the Event First
    HashMap<String, String> event = new HashMap<String, String>();
    String type = "count";
    event.put("type", type);
    event.put("counter", zcounter);
    event.put("kingdom", zkingdom);

    // Optional
    if (zphylum != null) {
      event.put("phylum", zphylum);
    }
    if (zclass != null) {
      event.put("class", zclass);
    }
    if (zfamily != null) {
      event.put("family", zfamily);
    }
    if (zgenus != null) {
      event.put("genus", zgenus);
    }
    if (zvalue != null) {
      event.put("value", zvalue);
    }
    if (milestone != null) {
      event.put("milestone", milestone);
    }
    if (timestamp) {
      event.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
    }

    addZTrackSharedParameters(event);
    addZTrackEventToQueue(event);
  }

  public void ztCountDetail(String user_id, List<Map<String, String>> events) {
    if (!mZTrackEnabled) {
      return;
    }

    // Each caller-supplied map is changed in place (user_id, type "count_dtl" and the shared ids
    // are added) and then queued on its own, so a long list can trigger several flushes along the
    // way.
    for (Map<String, String> event : events) {
      event.put("user_id", user_id);
      event.put("type", "count_dtl");
      addZTrackSharedParameters(event);
      addZTrackEventToQueue(event);
    }
  }

  @Override
  public void ztSocialWithUid(String uid, String verb, String target, boolean timestamp) {
    if (!mZTrackEnabled) {
      return;
    }

    // Manage the Event First
    HashMap<String, String> event = new HashMap<String, String>();
    // Only uid is required; verb and target are added when non-null.
    String cmd = "social";
    event.put("type", cmd);
    event.put("uid", uid);

    // Optional
    if (verb != null) {
      event.put("verb", verb);
    }
    if (target != null) {
      event.put("target", target);
    }
    if (timestamp) {
      event.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
    }

    addZTrackSharedParameters(event);
    addZTrackEventToQueue(event);
  }

  @Override
  public void ztMessageFromUid(String u1, String u2, String channel, String category, String subcategory,
      boolean timestamp) {
    String genus = null;
    String zkey = null;
    // Delegates with no genus and no send key.
    ztMessageFromUid(u1, u2, channel, category, subcategory, genus, zkey, timestamp);
  }

  @Override
  public void ztMessageFromUid(String u1, String u2, String channel, String category, String subcategory, String genus,
      String zkey, boolean timestamp) {
    if (!mZTrackEnabled) {
      return;
    }

    // Manage the Event First
    HashMap<String, String> event = new HashMap<String, String>();
    String cmd = "message";
    event.put("type", cmd);

    // Optional
    if (u1 != null) {
      event.put("fromuid", u1); // message from
    }
    if (u2 != null) {
      event.put("touid", u2); // message to
    }
    if (channel != null) {
      event.put("channel", channel); // communication medium
    }
    if (category != null) {
      event.put("category", category); // type of message, e.g. gift
    }
    if (subcategory != null) {
      event.put("subcategory", subcategory); // type of gift, e.g. roses
    }
    if (genus != null) {
      event.put("genus", genus); // type of genus
    }
    if (zkey != null) {
      event.put("sendkey", zkey); // cdx, sharing
    }
    if (timestamp) {
      event.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
    }

    addZTrackSharedParameters(event);
    addZTrackEventToQueue(event);
  }

  @Override
  public void ztAssociateWithUid(String uid, String key, String kingdom, String phylum, String zclass, String value,
      boolean timestamp) {
    if (!mZTrackEnabled) {
      return;
    }

    // Manage the Event First
    HashMap<String, String> event = new HashMap<String, String>();
    String cmd = "associate";
    event.put("type", cmd);
    // The id goes under "user_id" here, while the social event uses "uid".
    event.put("user_id", uid);
    event.put("key", key);

    if (kingdom != null) {
      event.put("kingdom", kingdom);
    }
    if (phylum != null) {
      event.put("phylum", phylum);
    }
    if (zclass != null) {
      event.put("class", zclass);
    }
    if (value != null) {
      event.put("value", value);
    }
    if (timestamp) {
      event.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
    }

    addZTrackSharedParameters(event);
    addZTrackEventToQueue(event);
  }

  @Override
  public void ztAssociateWithUid(String deviceId, String uid, String zkey) {
    if (!mZTrackEnabled) {
      return;
    }
    boolean timestamp = false;
    // Device details fill the generic associate slots: software version as kingdom, OS version as
    // phylum, device name as class and deviceId as value, with no timestamp.
    String softwareVersion = Toybox.getConfigManager().getSoftwareVersion();
    String osVersion = CurrentDevice.getOSVersion();
    String deviceName = CurrentDevice.getModelAndVersion();

    ztAssociateWithUid(uid, zkey, softwareVersion, osVersion, deviceName, deviceId, timestamp);
  }

  @Override
  public void ztInstallWithUid(String uid, boolean timestamp) {
    if (!mZTrackEnabled) {
      return;
    }

    // Create event map
    Map<String, String> event = new HashMap<String, String>();
    // Install events, like visit events, carry only the type, the user id, an optional ts and the
    // shared ids.
    String cmd = "install";
    event.put("type", cmd);
    event.put("user_id", uid);
    if (timestamp) {
      event.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
    }
    addZTrackSharedParameters(event);
    addZTrackEventToQueue(event);
  }

  @Override
  public void ztVisitWithUid(String uid, boolean timestamp) {
    if (!mZTrackEnabled) {
      return;
    }

    // Create event map
    Map<String, String> event = new HashMap<String, String>();
    String cmd = "visit";
    event.put("type", cmd);
    event.put("user_id", uid);
    if (timestamp) {
      event.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
    }
    addZTrackSharedParameters(event);
    addZTrackEventToQueue(event);
  }

  @Override
  public void onFeatureChanged(String featureName) {
    // Only analytics enabled at initialization can stay enabled; the feature flags can only turn them off.
    mZTrackEnabled = mZTrackEnabled ? DefaultFeatureManager.getInstance().isActive("ztrack") : mZTrackEnabled;
    mFlurryEnabled = mFlurryEnabled ? DefaultFeatureManager.getInstance().isActive("flurry") : mFlurryEnabled;

    // Once ZTrack is off, anything already queued is discarded rather than sent.
    if (!mZTrackEnabled) {
      purgeZTrackEvents();
    }
  }

  @Override
  public void visitAnalyticsLink(String url) {
    // Runs whatever the Flurry and ZTrack flags say, on its own thread.
    VisitLinkRemoteServiceCommand visitLink = new VisitLinkRemoteServiceCommand(mContext, url);
    new Thread(visitLink).start();
  }

  //
  // Session-only manager methods
  //

  @Override
  public void ztSessionStatCounterIncrementMemoryWarning() {
    // Counts under the key "memory_warnings".
    ztSessionStatCounterIncrement(ZT_MEMORY_WARNINGS);
  }

  @Override
  synchronized public void ztSessionStatCounterIncrement(String key) {
    // Null keys are ignored; the first increment stores 1, so three calls with "crash" leave
    // crash=3 for the upload.
    if (key != null) {
      Integer currentValue = mSessionCounterMap.get(key);
      if (currentValue == null) {
        currentValue = 1;
      } else {
        currentValue++;
      }
      mSessionCounterMap.put(key, currentValue);
    }
  }

  @Override
  synchronized public void ztSessionStatTimingAdd(String key, Long milliseconds) {
    // Only positive durations count; adding 1500 and then 2500 under "load" stores 4000, which the
    // upload sends as 4 seconds.
    if (key != null && milliseconds > 0) {
      Long currentDuration = mSessionTimingMap.get(key);
      if (currentDuration == null) {
        currentDuration = milliseconds;
      } else {
        currentDuration += milliseconds;
      }
      mSessionTimingMap.put(key, currentDuration);
    }
  }

  private void ztUploadSessionStats() {
    // The session length is sent once per session; after the reset to -1, a second upload without
    // a new start sends no length.
    if (mZTrackSessionStartTime != -1) {
      // Whole seconds, so a start 90500 ms ago gives 90; a negative result from a clock change is
      // skipped.
      long sessionDurationSeconds = (System.currentTimeMillis() - mZTrackSessionStartTime) / 1000;
      if (sessionDurationSeconds >= 0) {
        getInstance().ztCount(ZT_SESSION_STATS, ZT_SESSION_LENGTH, ZT_TOTAL_TIME, null, null,
            String.valueOf(sessionDurationSeconds), null);
      }
      mZTrackSessionStartTime = -1;
    }

    // These maps are read under the object lock, held by the caller, that also guards their
    // writers.
    Set<String> keySet = mSessionCounterMap.keySet();
    for (String key : keySet) {
      getInstance().ztCount(ZT_SESSION_STATS, key, null, null, null, String.valueOf(mSessionCounterMap.get(key)), null);
    }

    keySet = mSessionTimingMap.keySet();
    for (String key : keySet) {
      // Timings are sent in seconds using integer division, so a total under 1000 ms appears as 0.
      getInstance().ztCount(ZT_SESSION_STATS, key, ZT_TOTAL_TIME, null, null,
          String.valueOf(mSessionTimingMap.get(key) / 1000), null);
    }
  }

  /**
   * Called right after the upload under the same lock, so each session's stats are sent once.
   */
  private void ztClearSessionStats() {
    mSessionCounterMap.clear();
    mSessionTimingMap.clear();
  }

  /* Helper Method */
  private static int getRandomFromRange(int min, int max) {
    Random rand = new Random();
    // nextInt needs a positive bound, so max must exceed min; the result falls in [min, max - 1].
    return rand.nextInt(max - min) + min;
  }

  private static int randomNegative() {
    // The span is -1 - Integer.MIN_VALUE = 2147483647, so values fall from Integer.MIN_VALUE to -2
    // and are never 0, the not-yet-drawn marker.
    return getRandomFromRange(Integer.MIN_VALUE, -1);
  }

  @Override
  public int sessionRandomNegative() {
    // Drawn on the first call and then returned unchanged; nothing here resets it.
    if (mRandomNegative == 0) {
      mRandomNegative = randomNegative();
    }
    return mRandomNegative;
  }

  @Override
  public int getZtrackClientId() {
    // Zero until init receives a ZTrack config.
    return mZTrackClientId;
  }

  @Override
  public int getZtrackGameId() {
    return mZTrackGameId;
  }

}
