/*
 * Static helpers for social-network calls: string key names, a gap-free block of integer status
 * codes, an enum whose constants each render as a fixed string code, a generic result callback,
 * and a helper that turns a friend list into a JSON array. The enum's toString values and getSNID
 * form a round trip, so they must change together. Nothing here holds state, and every member is
 * static or constant.
 */
package com.meldelix.core.util;

import java.util.ArrayList;

import org.json.JSONArray;

public class SocialUtil {


    /**
     * Key names kept as public constants; nothing in this class reads them.
     */
    public static final String ACCESS_TOKEN     = "access_token";
    public static final String APP_ID           = "app_id";
    public static final String APP_SECRET       = "app_secret";
    public static final String EXPIRES          = "expires";
    public static final String SN_ID            = "snid";
    public static final String SNUID            = "snUid";
    public static final String ZID              = "zid";

    // error handling codes
    public static final int STATUS_NOT_REGISTERED                       = 400;
    public static final int STATUS_UNSUPPORTED_NETWORK                  = 401;
    public static final int STATUS_SESSION_NOT_ACTIVE                   = 402;
    public static final int STATUS_MISSING_INPUT                        = 403;
    public static final int STATUS_LOGIN_CANCELLED                      = 404;
    public static final int STATUS_LOGIN_FAILED                         = 405;
    public static final int STATUS_LOGIN_SESSION_INVALID                = 406;
    public static final int STATUS_LOGIN_GET_USER_INFO_FAILED           = 407;
    public static final int STATUS_LOGIN_TOKEN_EXTENDED                 = 408;
    public static final int STATUS_LOGOUT_FAILED                        = 409;
    public static final int STATUS_USER_NOT_LOGGED_IN                   = 410;
    public static final int STATUS_GET_FRIENDS_FAILED                   = 411;
    public static final int STATUS_ADD_FRIENDS_FAILED                   = 412;
    public static final int STATUS_GET_APP_USING_FRIENDS_FAILED         = 413;
    public static final int STATUS_GET_NON_APP_USING_FRIENDS_FAILED     = 414;
    public static final int STATUS_ADD_NEIGHBORS_FAILED                 = 415;
    public static final int STATUS_GET_NEIGHBORS_FAILED                 = 416;
    public static final int STATUS_REMOVE_NEIGHBORS_FAILED              = 417;
    public static final int STATUS_SEND_REQUEST_FAILED                  = 418;
    public static final int STATUS_PUBLISH_FEED_FAILED                  = 419;
    public static final int STATUS_USER_MAPPING_FAILED                  = 420;
    public static final int STATUS_DAPI_CALL_FAILED                     = 421;
    public static final int STATUS_DAPI_RESPONSE_FORMAT_ERROR           = 422;

    /**
     * The codes run without gaps from 400 up to STATUS_ERROR at 429, and each value is distinct,
     * so a status int maps back to exactly one name.
     */
    public static final int STATUS_INVALID_DAPI_CALL                    = 423;
    public static final int STATUS_AUTH_SESSION_NOT_SET                = 424;

    //--------- Dialog status codes ------//
    public static final int STATUS_FEED_DIALOG_FAILED                   = 425;
    public static final int STATUS_FEED_DIALOG_CANCELLED                = 426;

    public static final int STATUS_REQUEST_DIALOG_FAILED                = 427;
    public static final int STATUS_REQUEST_DIALOG_CANCELLED             = 428;
    //----------------------------- END Dialog status codes -----------------------------------------------//

    public static final int STATUS_ERROR                                = 429;

    /**
     * Different SNID(social network ids).
     */
    public static enum SNID {
        /**
         * Each constant overrides toString to return its string code, and getSNID matches against
         * these exact strings, so editing one changes which input maps to that constant.
         */
        Facebook {
            public String toString() {
                return "1";
            }
        },

        Meldelix {
            public String toString() {
                return "18";
            }
        },

        MeldelixWFN {
            public String toString() {
                return "104";
            }
        },

        Anonymous {
            public String toString() {
                return "24";
            }
        };

        /**
         * Linear lookup comparing the input with each constant's toString using String.equals, so
         * matching is on exact text, not on numeric value: a code with a leading zero or extra
         * spaces returns null, as do null and any unknown code. A new constant also needs its own
         * branch here.
         */
        public static SNID getSNID(String snId) {
            SNID snid = null;

            if (Facebook.toString().equals(snId)) {
                snid = Facebook;
            }
            else if (Meldelix.toString().equals(snId)) {
                snid = Meldelix;
            }
            else if (MeldelixWFN.toString().equals(snId)) {
                snid = MeldelixWFN;
            }
            else if (Anonymous.toString().equals(snId)) {
                snid = Anonymous;
            }

            return snid;
        }

    };

    /**
     * On success, onRequestComplete receives a result of type ResponseType; on failure, onError
     * receives an int status and a message.
     */
    public interface SocialResponseListener <ResponseType> {
        public void onRequestComplete(ResponseType response);
        public void onError(int status, String message);
    };


    // collects the zids of the given friends, or null when there are none
    public static JSONArray getZidsArray(ArrayList<Friend> zidsList) {
        JSONArray zids = null;

        // A null or empty list yields null, not an empty JSONArray, so callers must check for
        // null; a null element throws NullPointerException when its mZid is read.
        if (zidsList != null && !zidsList.isEmpty()) {
            zids = new JSONArray();

            // put appends, so the array keeps the list's order.
            for (Friend friend: zidsList) {
                zids.put(friend.mZid);
            }
        }

        return zids;
    }
}
