package com.meldelix.wfframework.appmodel.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;

/**
 * Class responsible for managing polling for updates to Words With Friends
 * games.
 */
public class WFSyncService extends Service {
    private static final boolean DEBUG_SYNC = false;

    private static final String LOG_TAG = WFSyncService.class.getSimpleName();

    private static final long ONE_SECOND = 1000;
    private long mGameId;

    private SyncServicePollType mPollType;
    private static final String SERVICE_TAG = "WFSync";
    
    /**
     * Keys for the extras carried by intents that start WFSyncService; both the alarm receiver and
     * the manager write them.
     */
    public static class SyncServiceIntentKeys {
    	public static String POLL_TYPE = "PollType";
        public static String GAME_ID = "GameId";

        private SyncServiceIntentKeys() {}
    }
    
    public enum SyncServicePollType {
    	Force, Short, Long, Background, C2dm, C2dmFail,
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent == null) {
    		// Restarted by the system without an intent; just reschedule the alarms.
    		WFSyncServiceManager.getInstance().scheduleSync(this);
    	} else {
    		this.onHandleIntent(intent);
    	}
        // START_STICKY makes the system restart the service with a null intent, which the branch
        // above handles.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    private static long getShortPollTime() {
        return Toybox.getConfigManager().getLong("ShortPollTimer", 60);
    }
    
    private static long getBackgroundPollTime() {
        return WFFramework.getUserCenter().getUserPreferences().getBackgroundNotificationInterval();
    }

    private static long getLongPollTime() {
        return Toybox.getConfigManager().getLong("LongPollTimer", 120);
    }

    private static long getLastUpdateTime() {
        // since the app could be backgrounded during a sync,
        // recalculate how much time has passed since the last update
    	return Toybox.getConfigManager().getLong("LastSync", 0);
    }
    
    private static void resetLastUpdateTime() {
    	Toybox.getConfigManager().setLong("LastSync", System.currentTimeMillis());
    }
    
    /**
     * Decides, based on the poll type and the time of the last update,
     * whether the game state has to be refreshed, and refreshes it on
     * a separate thread if so.
     */
    protected void onHandleIntent(Intent intent) {
    	String pollType = intent.getStringExtra(SyncServiceIntentKeys.POLL_TYPE);
    	// A missing poll type falls back to Short; an unknown name makes valueOf throw
    	// IllegalArgumentException.
    	mPollType = (pollType == null) ? SyncServicePollType.Short : SyncServicePollType.valueOf(pollType);
    	mGameId = intent.getLongExtra(SyncServiceIntentKeys.GAME_ID, 0);
    	
        long pollTime=0;
        // Short and Long timers are read from config in seconds, so pollTime stays in seconds
        // until it is scaled below.
        if (mPollType == SyncServicePollType.Short) {
            pollTime = getShortPollTime();
        } else if (mPollType == SyncServicePollType.Long) {
            pollTime = getLongPollTime();
        } else if (mPollType == SyncServicePollType.Background || mPollType == SyncServicePollType.C2dmFail) {
            // the background interval is stored in milliseconds
            pollTime = getBackgroundPollTime() / ONE_SECOND;
        } else if (mPollType == SyncServicePollType.C2dm) {
            // C2dm needs no wait, so any C2dm message refreshes straight away.
            pollTime = 0;
        }

        // Scales seconds to milliseconds, e.g. a ShortPollTimer of 60 gives 60000 ms.
        pollTime = pollTime * ONE_SECOND;
        long now, previous;
        previous = getLastUpdateTime();
        // the server takes a bit to post stuff
        now = System.currentTimeMillis() + 5 * ONE_SECOND;
        
        // Force skips the time check. With LastSync 0 on first run, any poll type is due.
        if ((now >= previous + pollTime) || mPollType == SyncServicePollType.Force) {
            // The refresh runs off the main thread because onStartCommand runs on the main thread.
            Thread refreshThread = new Thread(new Runnable() {
                public void run() {
                    WFFramework.getGameCenter().refreshState(mPollType);

                    //set last update time - must be the same thread to be able to do whatever is needed after it is complete
                    WFSyncService.resetLastUpdateTime();
                }
            });
            refreshThread.setName(SERVICE_TAG);
            refreshThread.start();
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
