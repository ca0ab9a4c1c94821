/*
 * Shared string keys, a refresh interval, failure codes and limits for the Facebook integration.
 * FacebookImageHandler builds profile picture URLs from FB_URL, FB_URL_TYPE and
 * FB_USER_IMAGE_SIZE.
 */
package com.meldelix.toybox.facebook;

/**
 * Constants used by the Facebook integration.
 */
public class FacebookConstants {
    /**
     * The private constructor keeps the class from being instantiated, since it only carries
     * static members.
     */
    private FacebookConstants() {}

    public static final String FB_KEY = "facebook-session";
    public static final String FB_EXPIRES = "expires_in";
    public static final String FB_TOKEN = "access_token";
    /**
     * The FB_USER_* keys hold the same values as the matching FB_JSON_KEY_* keys below, except the
     * ID, which is "fb_id" here but "id" as a JSON key.
     */
    public static final String FB_USER_ID = "fb_id";
    public static final String FB_USER_FIRST_NAME = "first_name";
    public static final String FB_USER_LAST_NAME = "last_name";
    public static final String FB_USER_EMAIL = "email";

    public static final String FB_LAST_UPDATED = "last_updated";
    /**
     * 1000 * 60 * 60 * 4 = 14,400,000 milliseconds. It is computed in int arithmetic, which it
     * fits, before widening to long.
     */
    public static final long   FB_REFRESH_RATE_LIMIT = 1000 * 60 * 60 * 4;  // 4 hours

    // Object properties
    public static final String FB_JSON_KEY_ID = "id";
    public static final String FB_JSON_KEY_EMAIL = "email";
    public static final String FB_JSON_KEY_NAME = "name";
    public static final String FB_JSON_KEY_FIRST_NAME = "first_name";
    public static final String FB_JSON_KEY_LAST_NAME = "last_name";
    public static final String FB_JSON_KEY_FRIENDS = "friends";

    // App Request properties
    public static final String FB_JSON_KEY_APPLICATION = "application";
    public static final String FB_JSON_KEY_GAME_ID = "game_id";
    public static final String FB_JSON_KEY_REQUEST_TYPE = "request_type";
    public static final String FB_JSON_KEY_PAYLOAD = "data";

    /**
     * Already ends in a slash, and the image URL format adds another, so built URLs contain "//"
     * after the host. An application may point it at another Graph server.
     */
    public static String FB_URL = "http://graph.facebook.com/";
    /**
     * With the format "%s/%d/%s?%s", an ID of 42 yields FB_URL + "/42/picture?type=large".
     */
    public static final String FB_URL_TYPE = "picture";
    public static final String FB_USER_IMAGE_SIZE = "type=large";

    /**
     * Each failure kind has its own negative code, from -1 through -8, so they never collide with
     * each other.
     */
    public static final int FB_LOGIN_FAILURE = -1;
    public static final int FB_LOGIN_CANCELED = -2;
    public static final int FB_LOGOUT_FAILURE = -3;
    public static final int FB_DOWNLOAD_MY_INFO_FAILURE = -4;
    public static final int FB_DOWNLOAD_MY_FRIENDS_FAILURE = -5;
    public static final int FB_DOWNLOAD_MY_APP_FRIENDS_FAILURE = -6;
    public static final int FB_DOWNLOAD_FRIEND_FULL_IMAGE_FAILURE = -7;
    public static final int FB_DOWNLOAD_FRIEND_PREVIEW_IMAGE_FAILURE = -8;

    public static final int MAX_LOADED_FRIEND_FULL_IMAGES = 20;
    public static final int MAX_IMAGE_REQUESTS = 40;
}
