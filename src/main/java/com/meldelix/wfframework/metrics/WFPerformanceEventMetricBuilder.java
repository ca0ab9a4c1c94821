/*
 * Registers this app's performance metrics on top of the inherited Toybox builder. initializeKeys
 * gives each metric and event field on WFPerformanceEventMetricConstants a generated key.
 * initializeAndGetMetrics reads those fields to pair each metric key with a two-entry event list,
 * then appends a PerformanceEventMetric to the caller's list. Each metric's onComplete decides
 * what gets reported: five ztCount stats for the load, create and login flows, a seconds count
 * plus a session counter for chat and move submits, a debug log line for the page-load metrics, or
 * nothing. The event lists copy the field values at the moment they are built, so the keys must be
 * set before the metrics are created.
 */
package com.meldelix.wfframework.metrics;

import android.content.Context;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.metrics.BasePerformanceEventMetricBuilder;
import com.meldelix.toybox.metrics.PerformanceEventMetric;
import com.meldelix.toybox.metrics.ToyboxPerformanceEventMetricBuilder;
import com.meldelix.toybox.utils.ApplicationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Both overrides call the parent first and then add this app's keys or metrics; the only state the
 * class adds is the static log tag.
 */
public class WFPerformanceEventMetricBuilder extends ToyboxPerformanceEventMetricBuilder
{
    /**
     * Tag for the Log.d lines written by the login and page-load metrics. It is taken from the
     * class's simple name, so it follows a rename of the class.
     */
    private static final String LOG_TAG = WFPerformanceEventMetricBuilder.class.getSimpleName();

    /**
     * Assigns a newly generated key to every metric and event field that initializeAndGetMetrics
     * reads. The fields are static, so every reader of WFPerformanceEventMetricConstants sees
     * these values. A repeated call reassigns each field with whatever the generators return next.
     */
    @Override
    protected void initializeKeys()
    {
        // Calls the parent first so the inherited key setup still runs; an override without this
        // call would replace it entirely.
        super.initializeKeys();
        // Twenty metric keys are assigned here, one for each of the twenty PerformanceEventMetric
        // objects that initializeAndGetMetrics registers.
        WFPerformanceEventMetricConstants.METRIC_LOAD_GAMEBOARD_FROM_GAMELIST = BasePerformanceEventMetricBuilder.generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_LOBBY_LOAD = BasePerformanceEventMetricBuilder.generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_CREATE_GAME = BasePerformanceEventMetricBuilder.generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_USER_LOGIN = BasePerformanceEventMetricBuilder.generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_USER_SETTINGS = BasePerformanceEventMetricBuilder.generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_NEW_GAME = generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_NEW_GAME_RANDOM = generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_NEW_GAME_FB = generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_NEW_GAME_USERNAME = generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_NEW_GAME_CONTACT = generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_NEW_GAME_PNP = generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_ACCOUNT_SETTINGS_LOAD = generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_CHICLET = generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_ADS = generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_GETGAMES = generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_CHAT_SUBMIT = BasePerformanceEventMetricBuilder.generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_MOVE_SUBMIT = BasePerformanceEventMetricBuilder.generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_FRESH_INSTALL = BasePerformanceEventMetricBuilder.generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_NEWS_TICKER = generateMetricKey();
        WFPerformanceEventMetricConstants.METRIC_NEWS_TAB = generateMetricKey();

        // Event keys, 38 of them, fill the 40 slots of the twenty two-entry lists below. The
        // counts differ because EVENT_GAME_LOADED and EVENT_GAMELIST_REFRESHED each appear as the
        // second entry of two lists.
        WFPerformanceEventMetricConstants.EVENT_GAMELIST_SELECT_GAME = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_GAME_LOADED = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_GAMELIST_CREATE_VIEW = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_GAMELIST_REFRESHED = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_GAME_CREATE_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_USER_LOGIN_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_USER_SETTINGS_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_USER_SETTINGS_STOP = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_NEW_GAME_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_NEW_GAME_STOP = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_NEW_GAME_RANDOM_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_NEW_GAME_RANDOM_STOP = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_NEW_GAME_FB_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_NEW_GAME_FB_STOP = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_NEW_GAME_USERNAME_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_NEW_GAME_USERNAME_STOP = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_NEW_GAME_CONTACT_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_NEW_GAME_CONTACT_STOP = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_NEW_GAME_PNP_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_NEW_GAME_PNP_STOP = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_ACCOUNT_SETTINGS_LOAD_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_ACCOUNT_SETTINGS_LOAD_STOP = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_CHICLET_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_CHICLET_STOP = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_ADS_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_ADS_STOP = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_GETGAMES_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_GETGAMES_STOP = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_CHAT_SUBMIT_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_CHAT_SUBMIT_STOP = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_MOVE_SUBMIT_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_MOVE_SUBMIT_STOP = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_FRESH_INSTALL_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_FRESH_INSTALL_STOP = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_NEWS_TICKER_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_NEWS_TICKER_STOP = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_NEWS_TAB_START = ToyboxPerformanceEventMetricBuilder.generateEventKey();
        WFPerformanceEventMetricConstants.EVENT_NEWS_TAB_STOP = ToyboxPerformanceEventMetricBuilder.generateEventKey();
    }

    /**
     * Appends one PerformanceEventMetric per flow to pList, which must be non-null because add is
     * called on it directly. Each metric gets its metric key and a new list whose first entry is
     * the start event and whose second is the end event. The key values are read from the static
     * fields when each add runs, so initializeKeys must already have run; otherwise the lists hold
     * the fields' earlier values.
     */
    @Override
    protected void initializeAndGetMetrics(List<PerformanceEventMetric> pList)
    {
        // Runs the parent's version first, so any metrics the parent adds come before these twenty
        // in pList.
        super.initializeAndGetMetrics(pList);
        
        // Load gameboard
        List<Integer> copiedLoadGamesEventKeys = new ArrayList<Integer>();
        // The start event is the game-list selection. The end event, EVENT_GAME_LOADED, is also
        // the end of the create-game list below, so one load event closes both lists.
        copiedLoadGamesEventKeys.add(WFPerformanceEventMetricConstants.EVENT_GAMELIST_SELECT_GAME);
        copiedLoadGamesEventKeys.add(WFPerformanceEventMetricConstants.EVENT_GAME_LOADED);

        // Anonymous subclass that overrides only onComplete. The timing, network and byte totals
        // come from getters on PerformanceEventMetric.
        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_LOAD_GAMEBOARD_FROM_GAMELIST, copiedLoadGamesEventKeys) {
            @Override
            protected void onComplete(Context pContext)
            {
                // The connection type is looked up once and reused as the fourth argument of all
                // five counts, so every stat from one completion carries the same value.
                String connnectionType = getConnectionTypeZTrack(pContext);
                // Each completion posts five ztCount calls that differ only in the stat name and
                // its value: total_time, network_time, average_network_time, sent and received.
                // Each number becomes text through String.valueOf; a total of 1840 becomes "1840".
                // The third argument is null here, whereas create_game fills it from the extras.
                Toybox.getAnalyticsManager().ztCount("perf", "load_gameboard", null, connnectionType, "total_time", String.valueOf(getTotalTimeDifference()), null);
                Toybox.getAnalyticsManager().ztCount("perf", "load_gameboard", null, connnectionType, "network_time", String.valueOf(getAggregatedNetworkDuration()), null);
                Toybox.getAnalyticsManager().ztCount("perf", "load_gameboard", null, connnectionType, "average_network_time", String.valueOf(getAggregatedAverageNetworkDuration()), null);
                Toybox.getAnalyticsManager().ztCount("perf", "load_gameboard", null, connnectionType, "sent", String.valueOf(getAggregatedBytesSent()), null);
                Toybox.getAnalyticsManager().ztCount("perf", "load_gameboard", null, connnectionType, "received", String.valueOf(getAggregatedBytesReceived()), null);
            }

        });

        // Lobby load ends on EVENT_GAMELIST_REFRESHED, the same end event as the user-login list
        // below.
        List<Integer> eventKeys = new ArrayList<Integer>();
        // Add the start events.
        eventKeys.add(WFPerformanceEventMetricConstants.EVENT_GAMELIST_CREATE_VIEW);
        // Add the end events
        eventKeys.add(WFPerformanceEventMetricConstants.EVENT_GAMELIST_REFRESHED);
        // Reports the same five stats as the gameboard metric, under the name lobby_load.
        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_LOBBY_LOAD ,eventKeys ){

            @Override
            protected void onComplete(Context pContext)
            {
                // As above, one connection-type lookup feeds all five lobby_load counts.
                String connectionType = getConnectionTypeZTrack(pContext);
                Toybox.getAnalyticsManager().ztCount("perf", "lobby_load", null, connectionType, "total_time", String.valueOf(getTotalTimeDifference()), null);
                Toybox.getAnalyticsManager().ztCount("perf", "lobby_load", null, connectionType, "network_time", String.valueOf(getAggregatedNetworkDuration()), null);
                Toybox.getAnalyticsManager().ztCount("perf", "lobby_load", null, connectionType, "average_network_time", String.valueOf(getAggregatedAverageNetworkDuration()), null);
                Toybox.getAnalyticsManager().ztCount("perf", "lobby_load", null, connectionType, "sent", String.valueOf(getAggregatedBytesSent()), null);
                Toybox.getAnalyticsManager().ztCount("perf", "lobby_load", null, connectionType, "received", String.valueOf(getAggregatedBytesReceived()), null);
            }

        });

        // Mobile GameCreate
        List<Integer> mobileGameCreateEvents = new ArrayList<Integer>();
        // Starts at game creation and ends on the same EVENT_GAME_LOADED used by the gameboard
        // metric.
        mobileGameCreateEvents.add(WFPerformanceEventMetricConstants.EVENT_GAME_CREATE_START);
        mobileGameCreateEvents.add(WFPerformanceEventMetricConstants.EVENT_GAME_LOADED);

        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_CREATE_GAME, mobileGameCreateEvents){

            @Override
            protected void onComplete(Context pContext)
            {
                // One connection-type lookup is shared by the five create_game counts.
                String connectionType = getConnectionTypeZTrack(pContext);
                // Game create type from the metric extras, if present
                String gameCreateType = null;
                // The extras may be null or may lack the create-type key. In either case
                // gameCreateType stays null, and the counts go out with a null third argument.
                final Map<Object, Object> extras = getExtras();
                if (extras != null && extras.containsKey(WFPerformanceEventMetricConstants.EXTRA_KEY_GAME_CREATE_TYPE)) {
                    // String.valueOf on the stored Object turns a key that is present but mapped
                    // to null into the text "null", not a null reference. Any other value becomes
                    // its toString form; an Integer 3 becomes "3".
                    gameCreateType = String.valueOf(extras.get(WFPerformanceEventMetricConstants.EXTRA_KEY_GAME_CREATE_TYPE));
                }

                // ZTrack log
                Toybox.getAnalyticsManager().ztCount("perf", "create_game", gameCreateType, connectionType, "total_time", String.valueOf(getTotalTimeDifference()), null);
                // The remaining four stats repeat the pattern with the same gameCreateType and
                // connectionType as total_time.
                Toybox.getAnalyticsManager().ztCount("perf", "create_game", gameCreateType, connectionType, "network_time", String.valueOf(getAggregatedNetworkDuration()), null);
                Toybox.getAnalyticsManager().ztCount("perf", "create_game", gameCreateType, connectionType, "average_network_time", String.valueOf(getAggregatedAverageNetworkDuration()), null);
                Toybox.getAnalyticsManager().ztCount("perf", "create_game", gameCreateType, connectionType, "sent", String.valueOf(getAggregatedBytesSent()), null);
                Toybox.getAnalyticsManager().ztCount("perf", "create_game", gameCreateType, connectionType, "received", String.valueOf(getAggregatedBytesReceived()), null);
            }

        });

        // User Login
        List<Integer> userLoginEvents = new ArrayList<Integer>();
        // User login runs from the login start until the game list refreshes. That end event is
        // shared with lobby load.
        userLoginEvents.add(WFPerformanceEventMetricConstants.EVENT_USER_LOGIN_START);
        userLoginEvents.add(WFPerformanceEventMetricConstants.EVENT_GAMELIST_REFRESHED);

        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_USER_LOGIN, userLoginEvents){

            @Override
            protected void onComplete(Context pContext)
            {
                String connectionType = getConnectionTypeZTrack(pContext);
                // Writes a debug line in milliseconds before the counts. getTotalTimeDifference is
                // called again for the total_time stat rather than reused from here.
                Log.d(LOG_TAG, "user login delta:" + String.valueOf(getTotalTimeDifference()) + "ms");

                // Reports the same five stats as the other load metrics, under user_login with a
                // null third argument.
                Toybox.getAnalyticsManager().ztCount("perf", "user_login", null, connectionType, "total_time", String.valueOf(getTotalTimeDifference()), null);
                Toybox.getAnalyticsManager().ztCount("perf", "user_login", null, connectionType, "network_time", String.valueOf(getAggregatedNetworkDuration()), null);
                Toybox.getAnalyticsManager().ztCount("perf", "user_login", null, connectionType, "average_network_time", String.valueOf(getAggregatedAverageNetworkDuration()), null);
                Toybox.getAnalyticsManager().ztCount("perf", "user_login", null, connectionType, "sent", String.valueOf(getAggregatedBytesSent()), null);
                Toybox.getAnalyticsManager().ztCount("perf", "user_login", null, connectionType, "received", String.valueOf(getAggregatedBytesReceived()), null);

            }

        });

        // User Settings
        List<Integer> userSettingsEvents = new ArrayList<Integer>();
        // The user-settings metric pairs its own start and stop events, with no key shared with
        // other metrics.
        userSettingsEvents.add(WFPerformanceEventMetricConstants.EVENT_USER_SETTINGS_START);
        userSettingsEvents.add(WFPerformanceEventMetricConstants.EVENT_USER_SETTINGS_STOP);

        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_USER_SETTINGS, userSettingsEvents){

            // The handler is empty. The metric is still registered with its start and stop keys,
            // but completing it logs and reports nothing here.
            @Override
            protected void onComplete(Context pContext)
            {

            }

        });

        //Chat Submit
        List<Integer> chatSubmitEvents = new ArrayList<Integer>();
        // The chat-submit metric pairs its own start and stop events.
        chatSubmitEvents.add(WFPerformanceEventMetricConstants.EVENT_CHAT_SUBMIT_START);
        chatSubmitEvents.add(WFPerformanceEventMetricConstants.EVENT_CHAT_SUBMIT_STOP);

        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_CHAT_SUBMIT, chatSubmitEvents){

            @Override
            protected void onComplete(Context pContext)
            {
                // Increments the session counter chat_sent before the timing count, whatever the
                // submit took.
                Toybox.getAnalyticsManager().ztSessionStatCounterIncrement("chat_sent");
                // The version name goes into the fifth ztCount argument and the plain connection
                // type from ApplicationUtils into the fourth. The perf metrics instead use
                // getConnectionTypeZTrack for the fourth argument and leave the fifth as the stat
                // name.
                String subproduct = ApplicationUtils.getVersionName(pContext);
                String network = ApplicationUtils.getConnectionType(pContext);
                // Convert to seconds
                long timeTakenInSeconds = getTotalTimeDifference() / 1000;
                // The conversion above uses integer division, which truncates: 2999 ms becomes 2
                // seconds, and anything under 1000 ms becomes 0, so all sub-second submits report
                // "0".
                Toybox.getAnalyticsManager().ztCount("server_performance_tracking", "chat_sent", "time_to_respond", network, subproduct, String.valueOf(timeTakenInSeconds), null);

            }

        });

        //Move Submit
        List<Integer> moveSubmitEvents = new ArrayList<Integer>();
        // The move-submit metric pairs its own start and stop events.
        moveSubmitEvents.add(WFPerformanceEventMetricConstants.EVENT_MOVE_SUBMIT_START);
        moveSubmitEvents.add(WFPerformanceEventMetricConstants.EVENT_MOVE_SUBMIT_STOP);

        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_MOVE_SUBMIT, moveSubmitEvents){

            @Override
            protected void onComplete(Context pContext)
            {
                // Convert to seconds
                long timeTakenInSeconds = getTotalTimeDifference() / 1000;
                // Uses the same truncating millisecond-to-second division as chat, but passes null
                // for the network and version arguments. Unlike chat, the session counter
                // moves_made is incremented after the count rather than before it.
                Toybox.getAnalyticsManager().ztCount("server_performance_tracking", "moves_sent", "time_to_respond", null, null,  String.valueOf(timeTakenInSeconds), null);
                Toybox.getAnalyticsManager().ztSessionStatCounterIncrement("moves_made");

            }
        });

        //New game Pages load
        // newGameLoad
        List<Integer> newGameEvents = new ArrayList<Integer>();
        // The general new-game page metric; the specific new-game variants below each have their
        // own pair of events.
        newGameEvents.add(WFPerformanceEventMetricConstants.EVENT_NEW_GAME_START);
        newGameEvents.add(WFPerformanceEventMetricConstants.EVENT_NEW_GAME_STOP);

        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_NEW_GAME, newGameEvents) {
            @Override
            protected void onComplete(final Context pContext)
            {
                // Writes only a debug line in milliseconds. No analytics call is made for this
                // metric or for the new-game variants, account settings, chiclet, ads and
                // get-games metrics that follow.
                Log.d(LOG_TAG, "createGame delta:" + String.valueOf(getTotalTimeDifference()) + "ms");
            }
        });

        // newGameRandom
        List<Integer> newGameRandomEvents = new ArrayList<Integer>();
        // The random-opponent variant uses its own start and stop events, so it is timed
        // separately from the general new-game metric.
        newGameRandomEvents.add(WFPerformanceEventMetricConstants.EVENT_NEW_GAME_RANDOM_START);
        newGameRandomEvents.add(WFPerformanceEventMetricConstants.EVENT_NEW_GAME_RANDOM_STOP);

        // Log-only, with the tag text createGameRandom so its line can be told apart from the
        // general createGame line.
        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_NEW_GAME_RANDOM, newGameRandomEvents) {
            @Override
            protected void onComplete(final Context pContext)
            {
                Log.d(LOG_TAG, "createGameRandom delta:" + String.valueOf(getTotalTimeDifference()) + "ms");
            }
        });

        // newGameFB
        List<Integer> newGameFBEvents = new ArrayList<Integer>();
        // The FB variant has its own start and stop pair.
        newGameFBEvents.add(WFPerformanceEventMetricConstants.EVENT_NEW_GAME_FB_START);
        newGameFBEvents.add(WFPerformanceEventMetricConstants.EVENT_NEW_GAME_FB_STOP);

        // Log-only, with the tag text createGameFB.
        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_NEW_GAME_FB, newGameFBEvents) {
            @Override
            protected void onComplete(final Context pContext)
            {
                Log.d(LOG_TAG, "createGameFB delta:" + String.valueOf(getTotalTimeDifference()) + "ms");
            }
        });

        // newGameUsername
        List<Integer> newGameUsernameEvents = new ArrayList<Integer>();
        // The username variant has its own start and stop pair.
        newGameUsernameEvents.add(WFPerformanceEventMetricConstants.EVENT_NEW_GAME_USERNAME_START);
        newGameUsernameEvents.add(WFPerformanceEventMetricConstants.EVENT_NEW_GAME_USERNAME_STOP);

        // Log-only, with the tag text createGameUsername.
        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_NEW_GAME_USERNAME, newGameUsernameEvents) {
            @Override
            protected void onComplete(final Context pContext)
            {
                Log.d(LOG_TAG, "createGameUsername delta:" + String.valueOf(getTotalTimeDifference()) + "ms");
            }
        });

        // newGameContact
        List<Integer> newGameContactEvents = new ArrayList<Integer>();
        // The contact variant has its own start and stop pair.
        newGameContactEvents.add(WFPerformanceEventMetricConstants.EVENT_NEW_GAME_CONTACT_START);
        newGameContactEvents.add(WFPerformanceEventMetricConstants.EVENT_NEW_GAME_CONTACT_STOP);

        // Log-only, with the tag text createGameContact.
        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_NEW_GAME_CONTACT, newGameContactEvents) {
            @Override
            protected void onComplete(final Context pContext)
            {
                Log.d(LOG_TAG, "createGameContact delta:" + String.valueOf(getTotalTimeDifference()) + "ms");
            }
        });

        // newGamePNP
        List<Integer> newGamePNPEvents = new ArrayList<Integer>();
        // The PNP variant has its own start and stop pair.
        newGamePNPEvents.add(WFPerformanceEventMetricConstants.EVENT_NEW_GAME_PNP_START);
        newGamePNPEvents.add(WFPerformanceEventMetricConstants.EVENT_NEW_GAME_PNP_STOP);

        // Log-only, with the tag text createGamePNP.
        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_NEW_GAME_PNP, newGamePNPEvents) {
            @Override
            protected void onComplete(final Context pContext)
            {
                Log.d(LOG_TAG, "createGamePNP delta:" + String.valueOf(getTotalTimeDifference()) + "ms");
            }
        });

        //Account settings load
        List<Integer> accountSettingsLoadEvents = new ArrayList<Integer>();
        // The account-settings load metric pairs its own start and stop events.
        accountSettingsLoadEvents.add(WFPerformanceEventMetricConstants.EVENT_ACCOUNT_SETTINGS_LOAD_START);
        accountSettingsLoadEvents.add(WFPerformanceEventMetricConstants.EVENT_ACCOUNT_SETTINGS_LOAD_STOP);

        // Log-only, with the delta in milliseconds under accountSettingsLoad.
        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_ACCOUNT_SETTINGS_LOAD, accountSettingsLoadEvents) {
            @Override
            protected void onComplete(final Context pContext)
            {
                Log.d(LOG_TAG, "accountSettingsLoad delta:" + String.valueOf(getTotalTimeDifference()) + "ms");
            }
        });

        //Chiclet Load
        List<Integer> chicletLoadEvents = new ArrayList<Integer>();
        // The chiclet metric pairs its own start and stop events.
        chicletLoadEvents.add(WFPerformanceEventMetricConstants.EVENT_CHICLET_START);
        chicletLoadEvents.add(WFPerformanceEventMetricConstants.EVENT_CHICLET_STOP);

        // Log-only; the delta is logged in milliseconds, with no conversion to seconds as the
        // submit metrics do.
        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_CHICLET, chicletLoadEvents) {
            @Override
            protected void onComplete(final Context pContext)
            {
                Log.d(LOG_TAG, "chicletLoad delta:" + String.valueOf(getTotalTimeDifference()) + "ms");
            }
        });

        //Ads Load
        List<Integer> adLoadEvents = new ArrayList<Integer>();
        // The ads metric pairs its own start and stop events.
        adLoadEvents.add(WFPerformanceEventMetricConstants.EVENT_ADS_START);
        adLoadEvents.add(WFPerformanceEventMetricConstants.EVENT_ADS_STOP);

        // Log-only, with the delta in milliseconds under the ADS label.
        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_ADS, adLoadEvents) {
            @Override
            protected void onComplete(final Context pContext)
            {
                Log.d(LOG_TAG, "ADS delta:" + String.valueOf(getTotalTimeDifference()) + "ms");
            }
        });

        //Load Games
        List<Integer> loadGamesEvents = new ArrayList<Integer>();
        // The get-games metric pairs its own start and stop events. Its key is separate from the
        // lobby-load metric, which ends on the game-list refresh.
        loadGamesEvents.add(WFPerformanceEventMetricConstants.EVENT_GETGAMES_START);
        loadGamesEvents.add(WFPerformanceEventMetricConstants.EVENT_GETGAMES_STOP);

        // Log-only, with the delta in milliseconds under GetGames.
        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_GETGAMES, loadGamesEvents) {
            @Override
            protected void onComplete(final Context pContext)
            {
                Log.d(LOG_TAG, "GetGames delta:" + String.valueOf(getTotalTimeDifference()) + "ms");
            }
        });


        //fresh install
        List<Integer> freshInstallEvents = new ArrayList<Integer>();
        // The fresh-install metric pairs its own start and stop events.
        freshInstallEvents.add(WFPerformanceEventMetricConstants.EVENT_FRESH_INSTALL_START);
        freshInstallEvents.add(WFPerformanceEventMetricConstants.EVENT_FRESH_INSTALL_STOP);

        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_FRESH_INSTALL, freshInstallEvents) {
            // The handler is empty, so the fresh-install metric completes without any log line or
            // analytics count here.
            @Override
            protected void onComplete(final Context pContext)
            {
            }
        });

        //News Ticker
        List<Integer> newsTickerLoadEvents = new ArrayList<Integer>();
        // The news-ticker metric pairs its own start and stop events. It is still registered even
        // though its handler does nothing.
        newsTickerLoadEvents.add(WFPerformanceEventMetricConstants.EVENT_NEWS_TICKER_START);
        newsTickerLoadEvents.add(WFPerformanceEventMetricConstants.EVENT_NEWS_TICKER_STOP);

        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_NEWS_TICKER, newsTickerLoadEvents) {
            @Override
            protected void onComplete(final Context pContext)
            {
                //Nothing happens when a news ticker loads
            }
        });

        //News tab
        List<Integer> newsTabLoadEvents = new ArrayList<Integer>();
        // The news-tab metric pairs its own start and stop events and is registered like the
        // others, which keeps the metric list at twenty entries.
        newsTabLoadEvents.add(WFPerformanceEventMetricConstants.EVENT_NEWS_TAB_START);
        newsTabLoadEvents.add(WFPerformanceEventMetricConstants.EVENT_NEWS_TAB_STOP);

        pList.add(new PerformanceEventMetric(WFPerformanceEventMetricConstants.METRIC_NEWS_TAB, newsTabLoadEvents) {
            @Override
            protected void onComplete(final Context pContext)
            {
                //Nothing happens when a user visits the news tab
            }
        });
    }
}
