/*
 * Sends an SMS code to the server's users/validate_phone_number endpoint as a GET query parameter
 * and reports the outcome as a Boolean. The command framework asks getParameters for the method,
 * URL and body types, then hands the reply to a parse method. Here the request body type is None
 * and the response body type is JSON, so parseJson is the parse method this request depends on.
 */
package com.meldelix.wfframework.payments;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.tasks.WFRemoteServiceCommand;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFSmsVerificationRequest extends WFRemoteServiceCommand<Boolean> {

    private String mSmsCode = null;

    private interface RequestParams {
        /**
         * Query parameter name that carries the SMS code.
         */
        String SMS_TOKEN = "sms_token";
    }

    public WFSmsVerificationRequest(Context context, String smsCode, WFRemoteServiceCallback<Boolean> callback) {
        super(context, callback);

        this.mSmsCode = smsCode;
    }

    @Override
    protected TaskParameters getParameters() {
        return new TaskParameters() {
            @Override
            public String getHttpMethod() {
                return "GET";
            }

            @Override
            public String getUrl() {
                Map<String, String> params = new HashMap<String, String>();
                // The code is read from the outer instance when the URL is built, not when the
                // parameters object is created.
                params.put(RequestParams.SMS_TOKEN, WFSmsVerificationRequest.this.mSmsCode);

                // Base URL comes from the "ServerUrl" config entry, falling back to localhost when
                // it is not set.
                String baseUrl = Toybox.getConfigManager().getString("ServerUrl", "http://localhost");
                return WFSmsVerificationRequest.this.buildServerUrl(baseUrl, "users/validate_phone_number", params);
            }

            @Override
            public BodyType getRequestBodyType() {
                return BodyType.None;
            }

            @Override
            public String getRequestBody() {
                return null;
            }

            @Override
            public BodyType getResponseBodyType() {
                return BodyType.JSON;
            }
        };
    }

    @Override
    protected Boolean parseJson(JSONObject json) throws JSONException {
        // Any reply that parses as JSON counts as a successful verification; its contents are not
        // inspected.
        return Boolean.TRUE;
    }

    @Override
    protected Boolean parseXml(String xml) throws IOException {
        return null;
    }
}
