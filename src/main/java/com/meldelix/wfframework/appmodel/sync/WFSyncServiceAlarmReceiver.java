/*
 * Receives the repeating alarm broadcasts that WFSyncServiceManager schedules and turns each one
 * into a start of WFSyncService. It forwards the poll type as a string extra, but only while a
 * user is signed in.
 */
package com.meldelix.wfframework.appmodel.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldelix.wfframework.WFFramework;

/**
 * Class to receive Alarms from the WFSyncServiceManager, so we don't
 * run WFSyncService constantly.
 *
 */
public class WFSyncServiceAlarmReceiver extends BroadcastReceiver {

	private WFSyncService.SyncServicePollType mPollType;

	@Override
	public void onReceive(Context context, Intent intent) {
		
        String pollType = intent.getStringExtra(WFSyncService.SyncServiceIntentKeys.POLL_TYPE);
        // A missing extra falls back to Background. Any other value must exactly match a
        // SyncServicePollType constant name, or valueOf throws IllegalArgumentException.
        mPollType = (pollType == null) ? WFSyncService.SyncServicePollType.Background : WFSyncService.SyncServicePollType.valueOf(pollType);
		
        // With no current user the broadcast is dropped and no service is started.
        if(WFFramework.getUserCenter().hasCurrentUser())
        {
            Intent pollingService = new Intent(Intent.ACTION_SYNC, null, context, WFSyncService.class);
            // The enum has no toString override, so this writes the constant's name, which the
            // service's valueOf parses back.
            pollingService.putExtra(WFSyncService.SyncServiceIntentKeys.POLL_TYPE, mPollType.toString());
            context.startService(pollingService);
        }
		
	}

}
