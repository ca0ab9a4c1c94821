/*
 * Holds integer keys for performance metrics and their start and stop events, grouped by the
 * screen or action measured, plus one string key for the type of game created. Every int field is
 * a mutable static that starts at 0 and gets no value in this class. These keys mean something
 * only after they are assigned at run time, in the way the FPS builder assigns its own constant.
 */
package com.meldelix.wfframework.metrics;

public class WFPerformanceEventMetricConstants {
    /**
     * Until assigned, this and every other int key reads 0, so any two unassigned keys compare
     * equal.
     */
    public static int METRIC_CREATE_GAME;

    /**
     * The only field given a value here, and a string rather than an int key.
     */
    public static String EXTRA_KEY_GAME_CREATE_TYPE = "create_game_type";

    public static int METRIC_USER_LOGIN;
    public static int EVENT_USER_LOGIN_START;

    public static int METRIC_GETGAMES;
    public static int EVENT_GETGAMES_START;
    public static int EVENT_GETGAMES_STOP;

    public static int METRIC_LOBBY_LOAD;
    public static int METRIC_CHICLET;
    public static int EVENT_CHICLET_START;
    public static int EVENT_CHICLET_STOP;

    public static int METRIC_USER_SETTINGS;
    public static int EVENT_USER_SETTINGS_START;
    public static int EVENT_USER_SETTINGS_STOP;

    public static int METRIC_ACCOUNT_SETTINGS_LOAD;
    public static int EVENT_ACCOUNT_SETTINGS_LOAD_START;
    public static int EVENT_ACCOUNT_SETTINGS_LOAD_STOP;

    public static int METRIC_ADS;
    public static int EVENT_ADS_START;
    public static int EVENT_ADS_STOP;

    public static int METRIC_NEWS_TAB;
    public static int EVENT_NEWS_TAB_START;
    public static int EVENT_NEWS_TAB_STOP;

    public static int METRIC_NEWS_TICKER;
    public static int EVENT_NEWS_TICKER_START;
    public static int EVENT_NEWS_TICKER_STOP;

    public static int METRIC_FRESH_INSTALL;
    public static int EVENT_FRESH_INSTALL_START;
    public static int EVENT_FRESH_INSTALL_STOP;

    public static int METRIC_NEW_GAME;
    public static int EVENT_NEW_GAME_START;
    public static int EVENT_NEW_GAME_STOP;

    public static int METRIC_NEW_GAME_USERNAME;
    public static int EVENT_NEW_GAME_USERNAME_START;
    public static int EVENT_NEW_GAME_USERNAME_STOP;

    public static int METRIC_NEW_GAME_RANDOM;
    public static int EVENT_NEW_GAME_RANDOM_START;
    public static int EVENT_NEW_GAME_RANDOM_STOP;

    public static int METRIC_NEW_GAME_FB;
    public static int EVENT_NEW_GAME_FB_START;
    public static int EVENT_NEW_GAME_FB_STOP;

    public static int METRIC_NEW_GAME_CONTACT;
    public static int EVENT_NEW_GAME_CONTACT_START;
    public static int EVENT_NEW_GAME_CONTACT_STOP;

    public static int METRIC_NEW_GAME_PNP;
    public static int EVENT_NEW_GAME_PNP_START;
    public static int EVENT_NEW_GAME_PNP_STOP;

    /**
     * A start event with no matching stop event or metric field in this class.
     */
    public static int EVENT_GAME_CREATE_START;

    /**
     * Paired with a single loaded event rather than a start and stop pair.
     */
    public static int METRIC_LOAD_GAMEBOARD_FROM_GAMELIST;
    public static int EVENT_GAME_LOADED;

    /**
     * These three game-list events have no metric field of their own here.
     */
    public static int EVENT_GAMELIST_CREATE_VIEW;
    public static int EVENT_GAMELIST_REFRESHED;
    public static int EVENT_GAMELIST_SELECT_GAME;

    public static int METRIC_CHAT_SUBMIT;
    public static int EVENT_CHAT_SUBMIT_START;
    public static int EVENT_CHAT_SUBMIT_STOP;

    public static int METRIC_MOVE_SUBMIT;
    public static int EVENT_MOVE_SUBMIT_START;
    public static int EVENT_MOVE_SUBMIT_STOP;

}
