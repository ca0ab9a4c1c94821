package com.meldelix.sdk.economy.remoteservice;

import android.content.Context;
import android.content.res.Configuration;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The main class for connecting to the Economy API.
 */
public abstract class RemoteService {
    private static final String LOG_TAG = RemoteService.class.getSimpleName();

    protected Context mContext;

    protected boolean mAirplaneMode = false;
    protected int mScreenLayout = -1;

    /**
     * Gets the singleton instance of the RemoteService.
     * 
     * @return  The RemoteService singleton instance.
     */
    public static RemoteService getInstance() {
        // Chosen on every call from the current network mode, so the two singletons may both be in
        // use over time and each needs its own initialize.
        boolean useDapi = EconomyConfiguration.sharedConfiguration().getNetworkMode() == EconomyConfiguration.NetworkMode.DAPI;
        return useDapi ? DapiRemoteService.getInstance() : HttpRemoteService.getInstance();
    }

    /**
     * Gets the code used to identify a server rejected request.
     * 
     * @return  The server rejected request code.
     */
    public static int getServerRejectedRequestCode() {
        // HTTP 428 is the code that marks a request the server rejected.
        return 428;
    }

    /**
     * Returns whether the RemoteService simulates and enforces airplane mode
     * (no connections allowed).
     * 
     * @return  true if airplane mode is currently enabled, false otherwise.
     */
    public boolean isAirplaneMode() {
        return mAirplaneMode;
    }

    /**
     * Sets whether the RemoteService should enforce airplane mode (no
     * connections allowed).
     * 
     * @param   airplaneMode true if airplane mode should be enforced, false 
     *          otherwise.
     */
    public void setAirplaneMode(boolean airplaneMode) {
        mAirplaneMode = airplaneMode;
    }

    /**
     * Initializes the RemoteService with a given context.
     * 
     * @param   context The state of the application.
     */
    public void initialize(Context context) {
        mContext = context;
        try {
            // Keeps only the size bits of the layout; on failure the field stays -1.
            mScreenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        }
        catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not determine screen layout value!", e);
        }
    }

    /**
     * Returns a comma separated list of codes for the PlayerMessages that have
     * been acknowledged by the user.
     * 
     * @return  A comma separated list of codes for the PlayerMessages that have
     *          been acknowledged by the user.
     */
    protected String getAcknowledgedPlayerMessageCodes() {
        StringBuilder codes = new StringBuilder();
        try {
            // Any failure, including a missing cache, leaves the list as built so far and is only
            // logged.
            List<PlayerMessage> playerMessages = LocalStorage.getInstance().getInMemoryCache().getPlayerMessages(true);
            for (PlayerMessage message : playerMessages) {
                codes.append(message.getCode()).append(",");
            }

            // If we added anything, delete the excess comma.
            if (!playerMessages.isEmpty()) {
                // Removes the trailing comma, so codes A and B give "A,B"; an empty list gives the
                // empty string.
                codes.deleteCharAt(codes.length() - 1);
            }
        }
        catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get acknowledged player messages codes", e);
        }
        return codes.toString();
    }

    /**
     * Gets the current timezone of the running client.
     * 
     * @return  The current timezone of the running client.
     */
    protected String getTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();
        // Short name, daylight or standard by the current moment, for example "PST" or "PDT".
        return timeZone.getDisplayName(timeZone.inDaylightTime(new Date()), TimeZone.SHORT);
    }

    /**
     * Gets the current timezone offset of the running client.
     * 
     * @return  The current timezone offset of the running client.
     */
    protected String getTimeZoneOffset() {
        // The "Z" pattern gives a signed offset such as "-0800" or "+0530".
        return (new SimpleDateFormat("Z", Locale.getDefault())).format(new Date());
    }

    /**
     * Requests an item catalog.
     * 
     * @param   listener The RemoteRequestListener to inform of any successes or
     *          errors with the request.
     */
    public abstract void fetchItemCatalog(final RemoteRequestListener listener);

    /**
     * Requests all currencies and virtual goods.
     * 
     * @param   listener The RemoteRequestListener to inform of any successes or
     *          errors with the request.
     */
    public abstract void fetchCurrenciesAndGoods(final RemoteRequestListener listener);

    /**
     * Attempts to map a user's old snuid/snid to a new snuid/snid.
     * 
     * @param   parameters The parameters to send to the mapPlayer method.
     * @param   listener The RemoteRequestListener to inform of any successes or
     *          errors with the request.
     */
    public abstract void mapPlayer(JSONObject parameters, final RemoteRequestListener listener);

    /**
     * Requests data for startup.
     * 
     * @param   listener The RemoteRequestListener to inform of any successes or
     *          errors with the request.
     */
    public abstract void fetchStartupData(final RemoteRequestListener listener);

    /**
     * Requests the user's account data.
     * 
     * @param   listener The RemoteRequestListener to inform of any successes or
     *          errors with the request.
     */
    public abstract void fetchUserAccountData(final RemoteRequestListener listener);

    /**
     * Sends an IAP to the server for screening.
     * 
     * @param   parameters The parameters to send to the screenIAPPurchase method.
     * @param   listener The RemoteRequestListener to inform of any successes or
     *          errors with the request.
     */
    public abstract void screenIAPPurchase(JSONObject parameters, final RemoteRequestListener listener);

    /**
     * Creates an IAP purchase.
     * 
     * @param   parameters The parameters to send to the createIAPPurchase method.
     * @param   listener The RemoteRequestListener to inform of any successes or
     *          errors with the request.
     */
    public abstract void createIAPPurchase(JSONObject parameters, final RemoteRequestListener listener);

    /**
     * Creates a virtual transaction.
     * 
     * @param   parameters The parameters to send to the createVirtualTransaction method.
     * @param   listener The RemoteRequestListener to inform of any successes or
     *          errors with the request.
     */
    public abstract void createVirtualTransaction(JSONObject parameters, final RemoteRequestListener listener);

    /**
     * Prepares an incentive for transaction. 
     * 
     * @param parameters    The parameters required by the API.
     * @param listener      The listener for the response.
     */
    public abstract void prepareIncentive(JSONObject parameters, final RemoteRequestListener listener);

    /**
     * Applies an incentive.
     * 
     * @param parameters    The parameters required by the API.
     * @param listener      The listener for the response.
     */
    public abstract void applyIncentive(JSONObject parameters, final RemoteRequestListener listener);

    /**
     * Logs a custom count metric.
     * 
     * @param   params The parameters of the count metric.
     */
    public abstract void logCount(JSONObject params);

    /**
     * Destroys the RemoteService.
     */
    public abstract void onDestroy();
}
