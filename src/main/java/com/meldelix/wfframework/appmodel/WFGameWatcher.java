package com.meldelix.wfframework.appmodel;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.features.FeatureManagerListener;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.remoteservice.ThreadMode;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * WFGameWatcher establishes whether an opponent is watching a game by periodically calling the game watcher API with the current opponents
 */
public class WFGameWatcher implements FeatureManagerListener {
    private static final String LOG_TAG = WFGameWatcher.class.getSimpleName();

    //Message flags for the poll handler
    private static final int MESSAGE_START_POLL = 102;

    private List<Long> mUserList;

    /**
     * Null until the first successful response, so every isOpponentWatching returns false before
     * then.
     */
    private Map<Long, Long> mCachedResult;

    //remote calls happen in background will be marked active until completed to ensure
    //removeMessages(...) will have desired effect and not cancel remote calls
    private boolean mRequestActive;

    //interval of gamewatcher poll in seconds
    private long mPollInterval;

    //Handler for the long running polling task to get gamewatcher data
    private Handler mPollHandler;

    //Feature enablement
    private boolean mEnabled;

    //Callback for users of this class to fire on notification of watcher data back from server
    public static interface WFGameWatcherListener {
        public abstract void onGameWatchersReceived(Map<Long,Long> result);
    }

    private Context mContext;

    private WFGameWatcherListener mGameWatcherListener;

    public WFGameWatcher(Context initContext, WFGameWatcherListener listener){
        this(initContext);
        mGameWatcherListener = listener;
    }

    public WFGameWatcher(Context initContext) {
        Toybox.getFeatureManager().register(this);
        mEnabled = Toybox.getFeatureManager().isActive("observer");

        mUserList = new ArrayList<Long>();
        mContext = initContext.getApplicationContext();
        mRequestActive = false;
        // Config value is in seconds; the default 10 gives a 10000 ms delay between ticks.
        mPollInterval = Toybox.getConfigManager().getLong("GamewatcherPollTimer"
                , 10L);
        mPollHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg != null) {
                    switch (msg.what) {
                        case MESSAGE_START_POLL:
                            // The next poll is queued before the active-request check, so the
                            // cycle keeps running even when this tick skips its request.
                            mPollHandler.sendEmptyMessageDelayed(msg.what, mPollInterval * 1000);
                            // This locks the Handler, not the watcher, so it does not exclude the
                            // synchronized watcher methods.
                            synchronized(this){
                                // An empty list or a request still in flight skips this tick; the
                                // next tick is already queued.
                                if(mRequestActive || mUserList.isEmpty()) {
                                    return;
                                } else {
                                    mRequestActive = true;
                                }
                            }
                            // The live list is passed, so interestedIn or noLongerInterestedIn
                            // during the call change what the request sees.
                            WFFramework.getRemoteService().getGameWatchers(mContext, mUserList,
                                    new WFDefaultRemoteServiceCallback<Map<Long, Long>, Void>(
                                            mContext, null) {
                                @Override
                                public void onPostExecute(int requestId,
                                        Map<Long, Long> result) {
                                    // Here this is the callback object, so this lock is separate
                                    // from the watcher's lock.
                                    synchronized(this){
                                        mCachedResult = result;
                                    }
                                    if(mGameWatcherListener != null) {
                                        mGameWatcherListener.onGameWatchersReceived(result);
                                    }
                                }

                                @Override
                                public void onError(int requestId,
                                        WFRemoteServiceErrorCode errorCode,
                                        String errorMessage) {
                                    synchronized(this){
                                        // Clearing the flag on error, completion and cancel lets
                                        // later ticks send requests again.
                                        mRequestActive = false;
                                    }
                                }

                                @Override
                                public void onComplete(int requestId,
                                        Map<Long, Long> result) {
                                    synchronized(this){
                                        mRequestActive = false;
                                    }
                                }

                                @Override
                                public void onCancelled(int requestId) {
                                    synchronized(this){
                                        mRequestActive = false;
                                    }
                                }

                            }, ThreadMode.BackgroundThread);
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        //NOTE: Will not receive updates from server until startPolling() is called
    }

    /**
     * Will not add duplicates
     * @param userID The user id to start watching games for when polling
     */
    public synchronized void interestedIn(long userID) {
        // Negative ids and the id 4 are never added; duplicates are ignored.
        if(userID>=0 && userID != 4 && !mUserList.contains(userID)) {
            mUserList.add(userID);
        }
    }

    /**
     * @param userID The user id to stop watching when polling
     */
    public synchronized void noLongerInterestedIn(long userID) {
        if(userID>=0 && userID != 4 && mUserList.contains(userID)) {
            // The argument is a long, so this picks remove(Object) after boxing and drops the
            // matching id, not the entry at that index.
            mUserList.remove(userID);
        }
    }

    /**
     * Removes all users from the watch list; polling makes no requests while it is empty
     */
    public synchronized void clearInterests() {
        mUserList.clear();
    }

    /**
     * Must be called to get updates from server on watchers
     */
    public synchronized void startPolling(){
        if(mPollHandler != null) {
            //Start polling if request is not active and polling is enabled
            if(!mRequestActive && mEnabled) {
                // Removing queued messages first keeps a repeated start from running two poll
                // cycles at once.
                mPollHandler.removeMessages(MESSAGE_START_POLL);
                mPollHandler.sendEmptyMessage(MESSAGE_START_POLL);
            }
        }
    }

    /**
     * Stops scheduling further polls. A request already in progress still completes.
     */
    public synchronized void stopPolling(){
        if(mPollHandler != null) {
            mPollHandler.removeMessages(MESSAGE_START_POLL);
        }
    }

    /**
     * Reports on current cached gamewatcher status for the given game
     * @return True if opponent is watching that specific game or false
     */
    public synchronized boolean isOpponentWatching(WFGame game){
        // The cache maps opponent id to one game id, so an opponent counts as watching only the
        // game stored for them.
        return game != null &&
                mCachedResult != null &&
                //Guarantees that if user had no result, has no active items.
                mCachedResult.get(game.getOpponentId()) != null &&
                //Guarantees that map has game we are looking for
                mCachedResult.get(game.getOpponentId()).longValue() == game.getGameId();
    }

    /**
     * Reports on request user watching game status
     * @param opponentID The user to check watching status
     * @param gameID The game to verify user is watching
     * @return True if opponent is watching that specific game or false
     */
    public synchronized boolean isOpponentWatching(long opponentID, long gameID){
        return mCachedResult != null &&
                mCachedResult.get(opponentID) != null &&
                mCachedResult.get(opponentID).longValue() == gameID;
    }

    /**
     * Reports on request game watched by any user
     * @param gameID The game to check watching status for
     * @return True if any opponent is watching that specific game or false
     */
    public synchronized boolean isOpponentWatching(long gameID){
        // The long is boxed to Long, so contains compares by value against the cached game ids.
        return mCachedResult != null &&
                mCachedResult.values().contains(gameID);
    }

    @Override
    public void onFeatureChanged(String feature) {
        synchronized(this){
            mEnabled = Toybox.getFeatureManager().isActive("observer");
            if(!mEnabled) {
                // stopPolling is synchronized on the watcher, and this thread already holds that
                // lock, so the reentrant call does not block.
                stopPolling();
            }
        }
    }
}
