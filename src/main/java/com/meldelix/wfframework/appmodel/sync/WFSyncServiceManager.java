package com.meldelix.wfframework.appmodel.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.c2dm.C2dmAvailability;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class managing the sync behaviors of Words With Friends. Has tightly coupled
 * interfaces into WFSyncService, so code involved with the sync process should
 * only exist in either here OR WFSyncService.
 */
public class WFSyncServiceManager {
    private static final String LOG_TAG = WFSyncServiceManager.class.getSimpleName();

    private static final long ONE_SECOND = 1000;

    /** Singleton instance */
    private static final WFSyncServiceManager sSingleton = new WFSyncServiceManager();

    /**
     * Gets the singleton instance of WFSyncServiceManager
     * @return WFSyncServiceManager singleton
     */
    public static WFSyncServiceManager getInstance() {
        return sSingleton;
    }

    /** Constructor */
    private WFSyncServiceManager() {
    }
        
    private static long getShortPollTime() {
        return Toybox.getConfigManager().getLong("ShortPollTimer", 60);
    }
    private static long getLongPollTime() {
        return Toybox.getConfigManager().getLong("LongPollTimer", 120);
    }
    
    /**
     * This method gets called on a variety of events, from register to
     * sign-in to resumes and backgrounding. It is a centralized method
     * to allow scheduling alarms from one central location vs multiple
     * scattered ones.
     * 
     */
    public void scheduleSync(Context context)
    {
    	// With C2DM, any background alarm is cancelled first and replaced by a daily C2dmFail
    	// fallback.
    	if(C2dmAvailability.isC2dmSupported(context)) {
    		cancelSyncInBackground(context);
	    	// With C2DM available, only poll once a day as a fallback.
	    	Intent intent = new Intent(context, WFSyncServiceAlarmReceiver.class);
	        intent.putExtra(WFSyncService.SyncServiceIntentKeys.POLL_TYPE, WFSyncService.SyncServicePollType.C2dmFail.name());
	        long triggerAtMillis = SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY;
	        // wakeup true selects an exact repeating alarm; the background branch passes false and
	        // gets an inexact one.
	        scheduleSync(context, intent, true, triggerAtMillis, AlarmManager.INTERVAL_DAY);
    	} else if(WFFramework.getUserCenter().hasCurrentUser()) {

	        long backgroundRefreshMillis=
	        	WFFramework.getUserCenter().getUserPreferences().getBackgroundNotificationInterval();   	 

	        // Background sync is disabled.
	        if(backgroundRefreshMillis == -1) {
	        	cancelSyncInBackground(context);
	        	return;
	        }
	        	
	        //set up the alarm for background notifications
	        Intent intent = new Intent(context, WFSyncServiceAlarmReceiver.class);
	        intent.putExtra(WFSyncService.SyncServiceIntentKeys.POLL_TYPE, WFSyncService.SyncServicePollType.Background.name());
	        long triggerAtMillis = SystemClock.elapsedRealtime();
	        // The first background alarm fires one full interval from now, not at once.
	        triggerAtMillis += backgroundRefreshMillis;

	        scheduleSync(context, intent, false, triggerAtMillis, backgroundRefreshMillis);
    	}
    }
    
    private static void scheduleSync(Context context, Intent intent, boolean wakeup, long triggerAtMillis, long intervalMillis) {
    	// Request code 0 and an intent with the same target make every alarm share one
    	// PendingIntent. FLAG_UPDATE_CURRENT replaces the poll type extra, so only one sync alarm
    	// exists at a time.
    	PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(wakeup) {
        	am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, intervalMillis, sender);
        } else {
        	am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, intervalMillis, sender);
        }
    }

    public void cancelSyncInBackground(Context context)
    {
    	Intent intent = new Intent(context, WFSyncServiceAlarmReceiver.class);
        // The matching intent and request code here must equal those in scheduleSync, or the
        // cancel misses the alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    public void doSync(Context context, WFSyncService.SyncServicePollType pollType)
    {
    	Intent syncIntent = new Intent(Intent.ACTION_SYNC, null, context, WFSyncService.class);
    	syncIntent.putExtra(WFSyncService.SyncServiceIntentKeys.POLL_TYPE, pollType.name());
    	context.startService(syncIntent);
    }
    
    /**
     * The caller owns the returned Timer and must cancel it to stop the repeating Long polls.
     */
    public Timer doSyncAfterLongDelay(Context context){
    	// This is more or less the same as the alarm receiver,
    	// except we're holding this timer at shorter intervals.
        Timer syncingTimer = new Timer();
        final Context callbackContext = context;
        syncingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				WFSyncServiceManager.getInstance().doSync(callbackContext, WFSyncService.SyncServicePollType.Long);
			}
        	
        }, getLongPollTime()*ONE_SECOND, getLongPollTime() *ONE_SECOND);
		return syncingTimer;
    }

    public Timer doSyncAfterShortDelay(Context context){
    	// This is more or less the same as the alarm receiver,
    	// except we're holding this timer at shorter intervals.
        Timer syncingTimer = new Timer();
        final Context callbackContext = context;
        syncingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				WFSyncServiceManager.getInstance().doSync(callbackContext, WFSyncService.SyncServicePollType.Short);
			}
        	
        }, getLongPollTime()*ONE_SECOND, getShortPollTime() *ONE_SECOND);
		return syncingTimer;
    }
    
    /**
     * The gameId is sent with poll type Short, so the service still applies the short-interval
     * check and may skip the refresh.
     */
    public void doSync(Context context, long gameId)
    {
    	if(context != null) // Limit foreground force sync's to pollType's of short.
    	{
	    	Intent queryService = new Intent(Intent.ACTION_SYNC, null, context, WFSyncService.class);
	        queryService.putExtra(WFSyncService.SyncServiceIntentKeys.POLL_TYPE, WFSyncService.SyncServicePollType.Short.name());
	        queryService.putExtra(WFSyncService.SyncServiceIntentKeys.GAME_ID, gameId);
	    	context.startService(queryService);
    	}
    }
    
    /**
     * Repeats a short sync for gameId every ShortPollTimer seconds until the returned Timer is
     * cancelled.
     */
    public Timer doSyncAfterDelay(Context context, long gameId){
    	// This is more or less the same as the alarm receiver,
    	// except we're holding this timer at shorter intervals.
        Timer syncingTimer = new Timer();
        final Context callbackContext = context;
        final long callbackGameId = gameId;
        syncingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				WFSyncServiceManager.getInstance().doSync(callbackContext, callbackGameId);
			}
        	
        }, getShortPollTime() *ONE_SECOND, getShortPollTime() *ONE_SECOND);
		return syncingTimer;
    }
    
}
