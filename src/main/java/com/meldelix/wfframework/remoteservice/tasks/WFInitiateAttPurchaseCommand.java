/*
 * Starts an Att purchase of one item by POSTing a JSON body with the product SKU and a phone
 * number to the mtx_transactions endpoint, with game_type in the query. Any reply that is not an
 * error counts as success, so parseJson always returns true. On failure, parseJsonErrors records
 * in mJsonErrorCode whether the JSON status was sms_sent, and translateServerErrorCode reads that
 * field. The special mapping therefore applies only when the error body has been parsed before the
 * HTTP code is translated.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFInitiateAttPurchaseCommand extends WFRemoteServiceCommand<Boolean> {
    private final String LOG_TAG = WFInitiateAttPurchaseCommand.class.getSimpleName();

    // Hold error code passed by JSON during request, which is used to possibly "translate" the outgoing error code.
    private WFRemoteServiceErrorCode mJsonErrorCode = WFRemoteServiceErrorCode.Unrecognized;

    private final String mItemSku;
    private final String mPhoneNumber;

    public WFInitiateAttPurchaseCommand(Context context, String itemSku, String phoneNumber, WFRemoteServiceCallback<Boolean> callback) {
        super(context, callback);
        mItemSku = itemSku;
        mPhoneNumber = phoneNumber;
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("game_type", getGameType());
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), "mtx_transactions", params);
            }

            @Override
            public BodyType getRequestBodyType() {
                return BodyType.JSON;
            }

            @Override
            public String getRequestBody() {
                // For SKU s and phone p the body is
                // {"mtx_transaction":{"product_identifier":s},"phone_number":p}. With org.json,
                // putting a null value leaves that key out. If building the body throws
                // JSONException, the method returns null instead of passing the exception on.
                String body = null;

                try {
                    // build "mtx_transaction" object
                    JSONObject mtxTransaction = new JSONObject();
                    mtxTransaction.put("product_identifier", mItemSku);

                    // build root
                    JSONObject requestRoot = new JSONObject();
                    requestRoot.put("mtx_transaction", mtxTransaction);
                    requestRoot.put("phone_number", mPhoneNumber);

                    body = requestRoot.toString();
                }
                catch (JSONException ex) {
                    // ignore, body stays null
                }

                return body;
            }

            @Override
            public BodyType getResponseBodyType() {
                return BodyType.JSON;
            }
        };
    }

    @Override
    protected Boolean parseJson(JSONObject json) throws JSONException {
        // If the server doesn't respond with an error, we treat it as a success
        return true;
    }

    @Override
    protected Boolean parseXml(String content) throws IOException {
        assert false : "XML not supported by service";
        return true;
    }

    @Override
    protected void parseJsonErrors(JSONObject json) throws JSONException {
        // capture error code and response contents
        String status = json.getString(ErrorResponse.STATUS);
        if (ErrorResponse.STATUS_SMS_SENT.equals(status)) {
            mJsonErrorCode = WFRemoteServiceErrorCode.AttSmsValidationRequestSent;
        }
    }

    @Override
    protected WFRemoteServiceErrorCode translateServerErrorCode(int serverErrorCode) {
        // check for response with status of "sms_sent" to JSON error and response code 412 overall.
        if (serverErrorCode == 412 && mJsonErrorCode == WFRemoteServiceErrorCode.AttSmsValidationRequestSent) {
            return mJsonErrorCode;
        }
        return super.translateServerErrorCode(serverErrorCode);
    }

    /**
     * Holds the key and the status value that are looked up in the JSON error body.
     */
    private interface ErrorResponse {
        public static final String STATUS = "status";

        // value for status
        public static final String STATUS_SMS_SENT = "sms_sent";
    }
}
