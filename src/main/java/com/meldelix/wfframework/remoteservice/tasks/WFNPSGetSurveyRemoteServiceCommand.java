/*
 * Requests a survey link from the NPS proxy. The constructor collects device, app and current-user
 * details into a string map once. The anonymous TaskParameters later POSTs that map as a UTF-8
 * form body to the proxy path on the host from WFApplication. parseJson URL-decodes the reply's
 * "url" field into the String result for the callback. The map is filled only in the constructor,
 * so the values reflect the state when the command was built, not when it is sent.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.ApplicationUtils;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.toybox.utils.MapUtils;
import com.meldelix.toybox.utils.RemoteServiceCommand;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WFNPSGetSurveyRemoteServiceCommand extends WFRemoteServiceCommand<String> {

    private static final String LOG_TAG = WFNPSGetSurveyRemoteServiceCommand.class.getSimpleName();

    /**
     * These are the form field names posted to the proxy. Each one is put into mParams once per
     * construction.
     */
    private String KEY_MOVE_COUNT = "moveCount";
    private String KEY_NATIVE_CLIENT = "nativeClient";
    private String KEY_GAME_ID = "game_id";
    private String KEY_ZTRACK_CLIENT_ID = "ZTrackClientId";
    private String KEY_LOCALE = "locale";
    private String KEY_APP_VERSION = "appVersion";
    private String KEY_SURVEY_ID = "surveyId";
    private String KEY_LAST_LOGGED_IN = "last_logged_in_ts";
    private String KEY_FB_ID = "user_fb_id";
    private String KEY_GWF_ID = "user_gwf_id";
    private String KEY_HAS_FACEBOOK = "hasFacebook";
    private String KEY_OS_VERSION = "osVersion";
    private String KEY_GAME_VERSION = "gameVersion";
    private String KEY_BUNDLE_ID = "bundle_id";

    /**
     * The form fields are filled by the constructor and read by getRequestBody. HashMap gives no
     * guaranteed key order, so the field order in the encoded body is not fixed.
     */
    private Map<String, String> mParams = new HashMap<String, String>();

    /**
     * Get Survey URL, nps_proxy
     * POST	nps_proxy.php	Returns a URL to take a User Research Survey POST
     * /nps/nps_proxy.php
     * @param context
     */
    public WFNPSGetSurveyRemoteServiceCommand(Context context, int surveyId, WFRemoteServiceCallback<String> callback) {
        super(context, callback);
        // moveCount stays 0 when find() returns null, so the field is always sent: "0" with no
        // stored moves, or "12" for twelve moves.
        int moveCount = 0;
        List<WFMove> moves = WFFramework.getMoveDataHome().find();
        if (moves != null) {
            moveCount = moves.size();
        }
        mParams.put(KEY_MOVE_COUNT, String.valueOf(moveCount));
        mParams.put(KEY_NATIVE_CLIENT, "Android");
        mParams.put(KEY_GAME_ID, String.valueOf(Toybox.getAnalyticsManager().getZtrackGameId()));
        mParams.put(KEY_ZTRACK_CLIENT_ID, String.valueOf(Toybox.getAnalyticsManager().getZtrackClientId()));
        mParams.put(KEY_LOCALE, Locale.getDefault().toString());
        mParams.put(KEY_APP_VERSION, ApplicationUtils.getVersionName(context));
        mParams.put(KEY_SURVEY_ID, String.valueOf(surveyId));

        // For Mobile Survey
        mParams.put(KEY_OS_VERSION, CurrentDevice.getOSVersion());
        // gameVersion uses the same version name as appVersion, so both fields carry identical
        // values.
        mParams.put(KEY_GAME_VERSION, ApplicationUtils.getVersionName(context));
        // bundle_id is the config software name with the SKU qualifier string appended directly,
        // with no separator between them.
        mParams.put(KEY_BUNDLE_ID, Toybox.getConfigManager().getSoftwareName() +
                WFApplication.getAppSku(WFApplication.getApplication()).getAppSkuQualifierString());
        //end for mobile

        WFUser user = WFFramework.getUserCenter().getCurrentUser();
        // User fields are added only when a current user exists; otherwise the body carries just
        // the device and app fields.
        if (user != null) {
            Date lastLoggedInDate = user.getLastGameActiveDate();
            // A missing last-active date falls back to now, so last_logged_in_ts is then the
            // current time in epoch milliseconds.
            if (lastLoggedInDate == null) {
                lastLoggedInDate = new Date();
            }
            mParams.put(KEY_LAST_LOGGED_IN, String.valueOf(lastLoggedInDate.getTime()));
            mParams.put(KEY_FB_ID, String.valueOf(user.getFacebookId()));
            // hasFacebook is "1" only for a positive id; zero or negative ids give "0", while
            // user_fb_id still sends the raw number.
            mParams.put(KEY_HAS_FACEBOOK, (user.getFacebookId() > 0) ? String.valueOf(1) : String.valueOf(0));
            mParams.put(KEY_GWF_ID, String.valueOf(user.getServerId()));
        }
    }

    @Override
    protected TaskParameters getParameters() {
        return new TaskParameters() {
            @Override
            public String getHttpMethod() {
                return "POST";
            }
            @Override
            public String getUrl() {
                //Build the server url
                String server = WFApplication.getApplication().getNPSSurveyURL();
                String serverUrl = buildServerUrl(String.format("https://%s", server), "nps/nps_proxy.php", null);
                return serverUrl;
            }

            @Override
            public BodyType getRequestBodyType() {
                return BodyType.FormEncoded;
            }

            @Override
            public String getRequestBody() {
                // This encodes mParams as name=value pairs joined by "&" with UTF-8
                // percent-encoding, for example moveCount=3&nativeClient=Android&locale=en_US.
                return URLEncodedUtils.format(MapUtils.convertMapToNameValuePairList(mParams), "UTF-8");
            }

            @Override
            public BodyType getResponseBodyType() {
                return BodyType.JSON;
            }
        };
    }

    /**
     * If the server offers JSON responses for this query
     * @param json
     * @return The NPS Survey URL, or null if it is missing or cannot be decoded
     * @throws org.json.JSONException
     */
    @Override
    protected String parseJson(JSONObject json) throws JSONException {
        String surveyURL = null;
        // Returns null when the reply is null or has no "url" key. Otherwise the value is
        // URL-decoded, so "%2F" becomes "/".
        if (json != null && json.has("url")) {
            String encodedURL = json.getString("url");
            try {
                // A malformed percent sequence makes decode throw IllegalArgumentException, which
                // is not caught here. The caught exception can only leave surveyURL null.
                surveyURL = URLDecoder.decode(encodedURL, "UTF-8");
            } catch ( UnsupportedEncodingException uee) {

            }
        }
        return surveyURL;
    }

    /**
     * NPS Survey  does not support XML. Ever.
     * @param root   The root node of the XML
     * @return
     * @throws java.io.IOException
     */
    @Override
    protected String parseXml(String root) throws IOException {
        // The response type is JSON, so this path is not expected to run; with assertions disabled
        // it simply returns null.
        assert (false) : "XML not supported by service";
        return null;
    }
}
