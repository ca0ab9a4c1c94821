package com.meldelix.sdk.economy.remoteservice;

import android.content.Context;
import android.os.Build;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpGetRequest;
import com.meldelix.core.net.request.simple.HttpPostRequest;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyZNetClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the RemoteService for connecting over HTTP.
 */
public class HttpRemoteService extends RemoteService {
    private static final String LOG_TAG = HttpRemoteService.class.getSimpleName();

    private static final String ORIGINAL_HTTP_API_URL = "https://api.economy.example/v1/";
    private EconomyZNetClient mZNetClient;

    private static final HttpRemoteService mInstance = new HttpRemoteService();

    /**
     * Gets the singleton instance of the HttpRemoteService.
     * 
     * @return  The singleton instance of the HttpRemoteService.
     */
    public static HttpRemoteService getInstance() {
        return mInstance;
    }

    private HttpRemoteService() {
    }

    /**
     * Gets the instance of the ZNetClient to use for HTTP requests. Creates a
     * new instance if one doesn't already exist.
     * 
     * @return  The instance of the ZNetClient to use for HTTP requests.
     */
    private EconomyZNetClient getZNetClient() {
        // Lazily recreates the client after onDestroy has cleared it, using the context stored by
        // initialize.
        if (mZNetClient == null) {
            mZNetClient = new EconomyZNetClient(mContext);
        }
        return mZNetClient;
    }

    /**
     * Gets the appropriate URL for the target API function.
     * 
     * @param   function The name of the API function.
     * @return  The formed URL for the target function.
     */
    private String getUrlWithFunction(String function) {
        String overrideUrl = EconomyConfiguration.sharedConfiguration().getOverrideApiUrl();

        StringBuilder sb = new StringBuilder();
        // The override, when set, replaces the whole base, so it must end with a separator for the
        // function to append cleanly; "catalog" on the default base gives the default base
        // followed by "catalog".
        sb.append(overrideUrl == null ? ORIGINAL_HTTP_API_URL : overrideUrl);
        sb.append(function);

        return sb.toString();
    }

    /**
     * Logs details about an HTTP request.
     * 
     * @param   url The URL of the request
     * @param   parameters The payload parameters for the request.
     */
    private void logRequestDetails(String url, JSONObject parameters) {
        EconomyLog.d(LOG_TAG, "REQUEST: " + url);
        EconomyLog.d(LOG_TAG, "Headers: " + getCommonHeaders().toString());
        EconomyLog.d(LOG_TAG, "Payload: " + (parameters == null ? "" : parameters.toString()));
    }

    /**
     * Gets a map containing headers that need to exist on all calls to the
     * server.
     * 
     * @return  A map containing headers that need to exist on all calls to the
     *          server.
     */
    private Map<String, String> getCommonHeaders() {
        EconomyConfiguration mobileEconomyConfiguration = EconomyConfiguration.sharedConfiguration();

        // A fresh map is built on every call, so configuration changes take effect on the next
        // request and callers may modify the result.
        Map<String, String> headers = new HashMap<String, String>();
        SocialUtil.SNID snid = mobileEconomyConfiguration.getSnid();
        // A missing network id is sent as the anonymous value rather than leaving the header
        // absent or null.
        headers.put("me_snid", snid == null ? SocialUtil.SNID.Anonymous.toString() : snid.toString());
        headers.put("me_zid", Long.toString(mobileEconomyConfiguration.getSnuid()));
        headers.put("me_version", "1.75");
        headers.put("me_game_version", mobileEconomyConfiguration.getGameVersion());
        headers.put("me_game_id", Integer.toString(mobileEconomyConfiguration.getGameId()));
        headers.put("me_game_sku_id", Integer.toString(mobileEconomyConfiguration.getGameSkuId()));
        headers.put("me_os", "android");
        headers.put("me_os_version", Build.VERSION.RELEASE);
        headers.put("me_device_model", Build.MODEL);
        headers.put("me_device_manufacturer", Build.MANUFACTURER);
        // Sent in base two, so a stored size value of 2 goes out as "10"; if initialize never ran
        // or failed, the -1 default goes out as thirty-two ones.
        headers.put("me_screen_layout", Integer.toBinaryString(mScreenLayout));
        headers.put("me_locale", Locale.getDefault().toString());
        headers.put("me_time_zone", getTimeZone());
        headers.put("me_time_zone_offset", getTimeZoneOffset());
        headers.put("Content-Type", "application/json");
        if (mobileEconomyConfiguration.isDeveloperMode()) {
            headers.put("me_env", "test");
            // The client time header is added only in developer mode, and then only when current
            // client time is wanted or an explicit time is set; it may still carry null if the
            // first flag is set and no time is stored.
            if (mobileEconomyConfiguration.shouldUseCurrentClientTime() || mobileEconomyConfiguration.getClientTime() != null) {
                headers.put("me_client_time", mobileEconomyConfiguration.getClientTime());
            }
        }
        return headers;
    }

    /**
     * Parses the response content for the JSON payload as necessary and logging
     * out the response details.
     * 
     * @param   url The URL of the request.
     * @param   responseCode The HTTP response code from the request.
     * @param   data An HttpEntity containing the response payload.
     * 
     * @return  A JSONObject containing the parsed content of the response for
     *          the payload.
     */
    private static JSONObject getResponseContent(String url, int responseCode,
            HttpEntity data) {
        JSONObject responseContent = null;
        if (data != null) {
            try {
                // The entity is consumed here, so it can be read only once; a body that is not a
                // JSON object yields null rather than an exception.
                responseContent = new JSONObject(EntityUtils.toString(data));
            }
            catch (JSONException e) {
                EconomyLog.e(LOG_TAG, "Parsing data failed: " + e.getMessage(), e);
            }
            catch (IOException e) {
                EconomyLog.e(LOG_TAG, "Parsing data failed: " + e.getMessage(), e);
            }
        }
        EconomyLog.d(LOG_TAG, "RESPONSE: " + url);
        EconomyLog.d(LOG_TAG, "Code: " + responseCode);
        // Prints "null" when nothing was parsed, which is how an empty or unparseable body shows
        // in the log.
        EconomyLog.d(LOG_TAG, "Payload: " + (responseContent == null ? responseContent : responseContent.toString()));
        return responseContent;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.meldelix.sdk.economy.remoteservice.RemoteService#initialize(android.
     * content.Context)
     */
    @Override
    public void initialize(Context context) {
        super.initialize(context);
        // Created here with the given context so that a later getZNetClient call does not need
        // mContext to be set first.
        if (mZNetClient == null) {
            mZNetClient = new EconomyZNetClient(context);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.meldelix.sdk.economy.remoteservice.RemoteService#fetchItemCatalog(com
     * .meldelix.sdk.economy.remoteservice.RemoteRequestListener)
     */
    @Override
    public void fetchItemCatalog(RemoteRequestListener listener) {
        // In simulated airplane mode the listener gets error 600 at once and nothing is queued.
        if (enforceAirplaneMode(listener)) {
            return;
        }
        String url = getUrlWithFunction("catalog");
        logRequestDetails(url, null);
        HttpGetRequest req = new HttpGetRequest(url, getCommonHeaders(), new HttpRemoteServiceRequestListener(url, listener));
        getZNetClient().addRequestToQueue(req);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.meldelix.sdk.economy.remoteservice.RemoteService#fetchCurrenciesAndGoods
     * (com.meldelix.sdk.economy.remoteservice.RemoteRequestListener)
     */
    @Override
    public void fetchCurrenciesAndGoods(RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }
        String url = getUrlWithFunction("currencies_and_goods");
        logRequestDetails(url, null);
        HttpGetRequest req = new HttpGetRequest(url, getCommonHeaders(), new HttpRemoteServiceRequestListener(url, listener));
        getZNetClient().addRequestToQueue(req);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.meldelix.sdk.economy.remoteservice.RemoteService#mapPlayer(org.json.
     * JSONObject, com.meldelix.sdk.economy.remoteservice.RemoteRequestListener)
     */
    @Override
    public void mapPlayer(JSONObject parameters, RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }
        String url = getUrlWithFunction("players/map");
        try {
            // Mutates the caller's object, adding the current identity as the old one before the
            // request is sent; a null parameters object throws here.
            parameters.put("old_snid", EconomyConfiguration.sharedConfiguration().getSnid());
            parameters.put("old_zid", EconomyConfiguration.sharedConfiguration().getSnuid());
        }
        catch (JSONException e) {
            // Unlike the other POST methods, a JSON failure here is thrown rather than reported to
            // the listener.
            throw new RuntimeException(e);
        }
        logRequestDetails(url, parameters);
        HttpPostRequest req = new HttpPostRequest(getUrlWithFunction("players/map"), getCommonHeaders(), new ByteArrayEntity(parameters.toString().getBytes()),
                new HttpRemoteServiceRequestListener(url, listener));
        // The only request queued with the extra flag set.
        getZNetClient().addRequestToQueue(req, true);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.meldelix.sdk.economy.remoteservice.RemoteService#fetchStartupData(com
     * .meldelix.sdk.economy.remoteservice.RemoteRequestListener)
     */
    @Override
    public void fetchStartupData(RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }
        String url = getUrlWithFunction("startup");
        HttpGetRequest req = new HttpGetRequest(url, getCommonHeaders(), new HttpRemoteServiceRequestListener(url, listener));
        // The acknowledged codes are sent as a header on the startup request, and an empty string
        // is sent when there are none or reading them failed.
        req.addHeader("acknowledged_player_messages", getAcknowledgedPlayerMessageCodes());
        getZNetClient().addRequestToQueue(req);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.meldelix.sdk.economy.remoteservice.RemoteService#fetchUserAccountData
     * (com.meldelix.sdk.economy.remoteservice.RemoteRequestListener)
     */
    @Override
    public void fetchUserAccountData(RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }
        String url = getUrlWithFunction("account");
        HttpGetRequest req = new HttpGetRequest(url, getCommonHeaders(), new HttpRemoteServiceRequestListener(url, listener));
        getZNetClient().addRequestToQueue(req);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.meldelix.sdk.economy.remoteservice.RemoteService#screenIAPPurchase(org
     * .json.JSONObject, com.meldelix.sdk.economy.remoteservice.RemoteRequestListener)
     */
    @Override
    public void screenIAPPurchase(JSONObject parameters, RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }
        String url = getUrlWithFunction("transactions/screen");
        logRequestDetails(url, parameters);
        JSONObject parent = new JSONObject();
        try {
            // The caller's parameters are nested under a "transaction" key rather than sent as the
            // top-level body.
            parent.put("transaction", parameters);
            HttpPostRequest req = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(parent.toString().getBytes()), new HttpRemoteServiceRequestListener(
                    url, listener));
            getZNetClient().addRequestToQueue(req);
        }
        catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Screen IAP Purchase request.", e);
            // A local build failure is reported with code 500, the same code used for an
            // unparseable server reply.
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.meldelix.sdk.economy.remoteservice.RemoteService#createIAPPurchase(org
     * .json.JSONObject, com.meldelix.sdk.economy.remoteservice.RemoteRequestListener)
     */
    @Override
    public void createIAPPurchase(JSONObject parameters, RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }
        String url = getUrlWithFunction("transactions");
        logRequestDetails(url, parameters);
        JSONObject parent = new JSONObject();
        try {
            parent.put("transaction", parameters);
            HttpPostRequest req = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(parent.toString().getBytes()), new HttpRemoteServiceRequestListener(
                    url, listener));
            getZNetClient().addRequestToQueue(req);
        }
        catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Create IAP Purchase request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.meldelix.sdk.economy.remoteservice.RemoteService#createVirtualTransaction
     * (org.json.JSONObject,
     * com.meldelix.sdk.economy.remoteservice.RemoteRequestListener)
     */
    @Override
    public void createVirtualTransaction(JSONObject parameters, RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) {
            return;
        }
        String url = getUrlWithFunction("virtual_transactions");
        logRequestDetails(url, parameters);
        JSONObject parent = new JSONObject();
        try {
            parent.put("virtual_transaction", parameters);
            HttpPostRequest req = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(parent.toString().getBytes()), new HttpRemoteServiceRequestListener(
                    url, listener));
            getZNetClient().addRequestToQueue(req);
        }
        catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Virtual Purchase request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /*
      * (non-Javadoc)
      * @see com.meldelix.sdk.economy.remoteservice.RemoteService#prepareIncentive(org.json.JSONObject, com.meldelix.sdk.economy.remoteservice.RemoteRequestListener)
      */
    @Override
    public void prepareIncentive(JSONObject parameters, RemoteRequestListener listener) {
        // Unlike the other requests, the incentive calls skip the airplane-mode check, so they are
        // queued even in simulated airplane mode.
        String url = getUrlWithFunction("prepare_incentive");
        logRequestDetails(url, parameters);
        JSONObject parent = new JSONObject();
        try {
            parent.put("incentive", parameters);
            HttpPostRequest req = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(parent.toString().getBytes()), new HttpRemoteServiceRequestListener(
                    url, listener));
            getZNetClient().addRequestToQueue(req);
        }
        catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Prepare Incentive request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /*
      * (non-Javadoc)
      * @see com.meldelix.sdk.economy.remoteservice.RemoteService#applyIncentive(org.json.JSONObject, com.meldelix.sdk.economy.remoteservice.RemoteRequestListener)
      */
    @Override
    public void applyIncentive(JSONObject parameters, RemoteRequestListener listener) {
        // Shares the endpoint and wrapper key with createVirtualTransaction; only the calling
        // method differs.
        String url = getUrlWithFunction("virtual_transactions");
        logRequestDetails(url, parameters);
        JSONObject parent = new JSONObject();
        try {
            parent.put("virtual_transaction", parameters);
            HttpPostRequest req = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(parent.toString().getBytes()), new HttpRemoteServiceRequestListener(
                    url, listener));
            getZNetClient().addRequestToQueue(req);
        }
        catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Prepare Incentive request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /**
     * Count metrics are dropped by this transport.
     */
    @Override
    public void logCount(JSONObject parameters) {}

    /*
     * (non-Javadoc)
     * @see com.meldelix.sdk.economy.remoteservice.RemoteService#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (mZNetClient != null) {
            // The client is unregistered from connection changes before the reference is cleared;
            // the next request rebuilds it.
            ConnectionManager.INSTANCE.deleteObserver(mZNetClient);
            mZNetClient = null;
        }
    }

    /**
     * Checks and returns true if the client is in simulated airplane mode.
     * 
     * @param   listener The listener to report an error message to in the event
     *          that the client is in simulated airplane mode.
     *          
     * @return  true if airplane mode was enforced, false otherwise.
     */
    private boolean enforceAirplaneMode(RemoteRequestListener listener) {
        boolean enforced = false;

        if (isAirplaneMode()) {
            // Code 600 lies outside the HTTP range, so listeners can tell the simulated outage
            // apart from server codes.
            listener.onError(600,
                    "Could not connect to server (simulated airplane mode)", null);
            enforced = true;
        }

        return enforced;
    }

    /**
     * Listener implementation for HTTP requests made by HttpRemoteService.
     */
    private class HttpRemoteServiceRequestListener implements ResponseListener<HttpEntity> {
        private String mUrl;
        private RemoteRequestListener mListener;

        /**
         * Constructs a new listener for an HTTP request for HttpRemoteService.
         * 
         * @param   url The URL of the request.
         * @param   listener The RemoteRequestListener to notify about the
         *          success or error status of the request.
         */
        public HttpRemoteServiceRequestListener(String url,
                RemoteRequestListener listener) {
            mUrl = url;
            mListener = listener;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.meldelix.core.net.request.ResponseListener#onSuccess(int,
         * org.apache.http.Header[], java.lang.Object)
         */
        @Override
        public void onSuccess(int responseCode, Header[] headers, HttpEntity data) {
            // A success code with a missing or non-JSON body is turned into error 500, so
            // onSuccess always receives a non-null object.
            JSONObject content = getResponseContent(mUrl, responseCode, data);
            if (content == null) {
                // We couldn't parse the response, so fail this request.
                mListener.onError(500,
                        "Request failed to parse", content);
            }
            else {
                mListener.onSuccess(content);
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * com.meldelix.core.net.request.ResponseListener#onError(int,
         * java.lang.String, java.lang.Object)
         */
        @Override
        public void onError(int errorCode, String message, HttpEntity data) {
            // Error bodies are parsed too; content may be null, and the transport's code and
            // message pass through unchanged.
            JSONObject content = getResponseContent(mUrl, errorCode, data);
            mListener.onError(errorCode, message, content);
        }
    }
}
