/*
 * Asks the server to verify an in-app store purchase with a POST to mtx_transactions. The game
 * type goes in the query string, and a JSON body describes one purchased item and the store user.
 * The reply is JSON but is not inspected, and parseJson simply returns true. parseXml asserts
 * because XML replies are not expected, and it returns true when assertions are off.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFVerifyAmazonAppstorePurchaseCommand extends WFRemoteServiceCommand<Boolean> {
    /**
     * This is the tag for the warning logged when the request body cannot be built.
     */
    private final String LOG_TAG = WFVerifyAmazonAppstorePurchaseCommand.class.getName();
    private final String mItemSku;
    private final String mRequestId;
    /**
     * This value is sent as user_identifier at the top level of the body, outside the transaction
     * object.
     */
    private final String mUserId;
    private final String mPurchaseToken;

    public WFVerifyAmazonAppstorePurchaseCommand(Context context, String itemSku, String requestId, String userId,
                                                 String purchaseToken, WFRemoteServiceCallback<Boolean> callback) {
        super(context, callback);

        mItemSku = itemSku;
        mRequestId = requestId;
        mUserId = userId;
        mPurchaseToken = purchaseToken;
    }

    @Override
    protected TaskParameters getParameters()
    {
        return new TaskParameters() {

                @Override
                public String getHttpMethod() {
                    return "POST";
                }

                @Override
                public String getUrl() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("game_type", getGameType());
                    return buildServerUrl((String)Toybox.getConfigManager().getString("ServerUrl", "http://localhost"),
                                          "mtx_transactions", params);
                }

                @Override
                public BodyType getRequestBodyType() {
                    return BodyType.JSON;
                }

                @Override
                public String getRequestBody() {
                    // The transaction is nested under mtx_transaction, for example
                    // {"mtx_transaction":{"product_identifier":"sku","quantity":1,"transaction_identifier":"req","inapp_signature":"token"},"user_identifier":"uid"}.
                    // JSONObject does not fix the key order in its output.
                    JSONObject mtxTransaction = new JSONObject();
                    JSONObject rootObject = new JSONObject();
                    String bodyStr = null;

                    try
                    {
                        mtxTransaction.put("product_identifier", mItemSku);
                        // Quantity is fixed at 1, so each command submits a single unit of the
                        // item.
                        mtxTransaction.put("quantity", 1);
                        mtxTransaction.put("transaction_identifier", mRequestId);
                        mtxTransaction.put("inapp_signature", mPurchaseToken);

                        rootObject.put("mtx_transaction", mtxTransaction);
                        rootObject.put("user_identifier", mUserId);
                        // The body is turned into a string only after every put has succeeded. If
                        // any put throws, bodyStr stays null.
                        bodyStr = rootObject.toString();
                    }
                    catch (JSONException e)
                    {
                        // The failure is logged but not rethrown, so getRequestBody returns null
                        // in that case.
                        Log.w(LOG_TAG, e.getLocalizedMessage());
                    }

                    return bodyStr;
                }

                @Override
                public BodyType getResponseBodyType() {
                    return BodyType.JSON;
                }
            };
    }

    @Override
    protected Boolean parseJson(JSONObject json) throws JSONException {
        return true;
    }

    @Override
    protected Boolean parseXml(String xml) throws IOException {
        assert(false) : "XML not supported by service";
        return true;
    }
}
