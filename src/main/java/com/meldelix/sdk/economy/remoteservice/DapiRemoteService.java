/*
 * Sends every economy server request as one DAPI call on a single lazily built client, and turns
 * each reply into one call of a RemoteRequestListener. Most requests go through the four-argument
 * call, which wraps the caller's parameters under a key and adds the environment, developer-mode
 * and client-time fields. The three-argument call then logs and sends, and sorts the reply into a
 * transport error, a rejected call, an unreadable payload or success. Configuration must be filled
 * before the first request, because the client reads the network and game id once when it is
 * built.
 */
package com.meldelix.sdk.economy.remoteservice;

import android.content.Context;

import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyConstants;
import com.meldelix.sdk.economy.util.EconomyLog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the RemoteService over DAPI: each request is one call of the method named in
 * EconomyConstants.ServerMethods, made with the user session of the configured network. A reply
 * whose call carries an error is a server rejection (428); the call's data is the reply payload.
 */
public class DapiRemoteService extends RemoteService {
    private static final String LOG_TAG = DapiRemoteService.class.getSimpleName();

    /**
     * Built eagerly, so every caller shares one client and one context.
     */
    private static final DapiRemoteService mInstance = new DapiRemoteService();

    /**
     * Built on first use and set back to null by initialize and onDestroy, so the next request
     * builds a fresh one.
     */
    private UserAuthDAPIClient mDapiClient;

    public static DapiRemoteService getInstance() {
        return mInstance;
    }

    private DapiRemoteService() {
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        // Dropping the client makes the next request rebuild it with the new context and the
        // current snid and game id.
        mDapiClient = null;
    }

    /**
     * Not synchronized, so two threads making the first request together could each build a
     * client.
     */
    private UserAuthDAPIClient getDapiClient() {
        if (mDapiClient == null) {
            mDapiClient = new UserAuthDAPIClient(mContext, EconomyConfiguration.sharedConfiguration().getSnid());
            mDapiClient.setAppId(Integer.toString(EconomyConfiguration.sharedConfiguration().getGameId()));
        }
        return mDapiClient;
    }

    /**
     * Adds the common arguments and calls the method; a local JSON error is reported as 500.
     */
    private void call(String method, String wrapperKey, JSONObject parameters, final RemoteRequestListener listener) {
        // Checked before any arguments are built, so in airplane mode nothing is sent and the
        // listener gets 600 at once.
        if (isAirplaneMode()) {
            listener.onError(600, "Could not connect to server (simulated airplane mode)", null);
            return;
        }
        JSONObject args = new JSONObject();
        try {
            // With a null key the parameters are dropped, so the catalog, currencies and account
            // fetches send only the common fields below.
            if (wrapperKey != null) {
                args.put(wrapperKey, parameters);
            }
            EconomyConfiguration configuration = EconomyConfiguration.sharedConfiguration();
            // The enum constant's name goes in lower case, so the default NONE is sent as "none".
            args.put(EconomyConstants.DapiFields.ENVIRONMENT, configuration.getTestEnvironment().name().toLowerCase());
            args.put(EconomyConstants.DapiFields.DEVELOPER_MODE, configuration.isDeveloperMode());
            if (configuration.getClientTime() != null) {
                args.put(EconomyConstants.DapiFields.CLIENT_TIME, configuration.getClientTime());
            }
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create " + method + " request.", e);
            // A local JSON failure is reported as 500 with the exception's message, and no request
            // is sent.
            listener.onError(500, e.getLocalizedMessage(), null);
            return;
        }
        call(method, args, listener);
    }

    /**
     * Sends args exactly as given, with no common fields and no airplane-mode check; mapPlayer and
     * fetchStartupData call it directly.
     */
    private void call(final String method, JSONObject args, final RemoteRequestListener listener) {
        EconomyLog.d(LOG_TAG, "REQUEST: " + method + " " + args);
        getDapiClient().call(method, args.toString(), new ResponseListener<DAPIResponse>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {
                EconomyLog.d(LOG_TAG, "RESPONSE: " + method + " " + response);
                // The transport succeeded but the call itself failed, so the server's call-error
                // text and raw reply go to the listener.
                if (!response.isSuccess()) {
                    listener.onError(getServerRejectedRequestCode(), response.getDapiCallError(), response.getResponse());
                    return;
                }
                JSONObject data = null;
                try {
                    data = response.getDataJSONObject();
                } catch (JSONException e) {
                    EconomyLog.e(LOG_TAG, "Parsing data failed: " + e.getMessage(), e);
                }
                // Null here covers both a parse exception and a reply with no data object; both
                // become 500 "Request failed to parse".
                if (data == null) {
                    listener.onError(500, "Request failed to parse", null);
                } else {
                    listener.onSuccess(data);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, DAPIResponse response) {
                EconomyLog.d(LOG_TAG, "ERROR: " + method + " " + errorCode + " " + errorMessage);
                // The transport's own code and message pass through unchanged, and the body is
                // attached only when a response exists.
                listener.onError(errorCode, errorMessage, response == null ? null : response.getResponse());
            }
        });
    }

    @Override
    public void fetchItemCatalog(RemoteRequestListener listener) {
        call(EconomyConstants.ServerMethods.LIST_ITEM_CATALOG, null, null, listener);
    }

    @Override
    public void fetchCurrenciesAndGoods(RemoteRequestListener listener) {
        call(EconomyConstants.ServerMethods.LIST_CURRENCIES_AND_GOODS, null, null, listener);
    }

    @Override
    public void mapPlayer(JSONObject parameters, RemoteRequestListener listener) {
        try {
            // Writes old_snid and old_zid into the caller's own object from the current
            // configuration; a JSON failure is thrown to the caller, not sent to the listener.
            parameters.put("old_snid", EconomyConfiguration.sharedConfiguration().getSnid());
            parameters.put("old_zid", EconomyConfiguration.sharedConfiguration().getSnuid());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        call(EconomyConstants.ServerMethods.PLAYERS_MAP, parameters, listener);
    }

    @Override
    public void fetchStartupData(RemoteRequestListener listener) {
        JSONObject parameters = new JSONObject();
        try {
            // The acknowledged codes go in as the only top-level field, and the three-argument
            // call adds no common fields.
            parameters.put(EconomyConstants.DapiFields.ACKNOWLEDGED_PLAYER_MESSAGES, getAcknowledgedPlayerMessageCodes());
        } catch (JSONException e) {
            listener.onError(500, e.getLocalizedMessage(), null);
            return;
        }
        call(EconomyConstants.ServerMethods.STARTUP, parameters, listener);
    }

    @Override
    public void fetchUserAccountData(RemoteRequestListener listener) {
        call(EconomyConstants.ServerMethods.LIST_USER_ACCOUNT, null, null, listener);
    }

    @Override
    public void screenIAPPurchase(JSONObject parameters, RemoteRequestListener listener) {
        // Screening and creating a purchase send the same wrapper key and differ only in the
        // server method.
        call(EconomyConstants.ServerMethods.TRANSACTIONS_SCREEN, EconomyConstants.DapiFields.IAP_PURCHASE, parameters, listener);
    }

    @Override
    public void createIAPPurchase(JSONObject parameters, RemoteRequestListener listener) {
        call(EconomyConstants.ServerMethods.CREATE_TRANSACTION, EconomyConstants.DapiFields.IAP_PURCHASE, parameters, listener);
    }

    @Override
    public void createVirtualTransaction(JSONObject parameters, RemoteRequestListener listener) {
        call(EconomyConstants.ServerMethods.VIRTUAL_TRANSACTIONS, EconomyConstants.DapiFields.VIRTUAL_TRANSACTION, parameters, listener);
    }

    @Override
    public void prepareIncentive(JSONObject parameters, RemoteRequestListener listener) {
        call(EconomyConstants.ServerMethods.PREPARE_INCENTIVE, EconomyConstants.DapiFields.INCENTIVE, parameters, listener);
    }

    @Override
    public void applyIncentive(JSONObject parameters, RemoteRequestListener listener) {
        // Sends the same method and wrapper key as createVirtualTransaction, so the two requests
        // look alike apart from their parameters.
        call(EconomyConstants.ServerMethods.VIRTUAL_TRANSACTIONS, EconomyConstants.DapiFields.VIRTUAL_TRANSACTION, parameters, listener);
    }

    /**
     * Counts are queued with the other DAPI calls; their replies are not read.
     */
    @Override
    public void logCount(JSONObject params) {
        // Queued with no listener, no airplane-mode check and no common fields; params is sent
        // exactly as given.
        getDapiClient().queue(EconomyConstants.ServerMethods.LOG_COUNT, params.toString());
    }

    @Override
    public void onDestroy() {
        if (mDapiClient != null) {
            // Removes the client from ConnectionManager's observers before dropping it, and the
            // next request builds a new one.
            ConnectionManager.INSTANCE.deleteObserver(mDapiClient);
            mDapiClient = null;
        }
    }
}
