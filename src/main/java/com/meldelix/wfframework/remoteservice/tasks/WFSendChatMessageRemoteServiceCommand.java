package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFChatMessage;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WFSendChatMessageRemoteServiceCommand extends WFRemoteServiceCommand<WFChatMessage> {

    private String mMessage;
    private int mCode;
    private long mUserId;
    private long mChatSessionId;

    public WFSendChatMessageRemoteServiceCommand(Context context, String message, int code, long userId, long chatSessionId, WFRemoteServiceCallback<WFChatMessage> callback) {
        super(context, callback);
        mMessage = message;
        mCode = code;
        mUserId = userId;
        mChatSessionId = chatSessionId;
    }

    @Override
    protected TaskParameters getParameters() {
        // Built on each call, so the URL reflects the configuration and C2DM token at request
        // time.
        return new TaskParameters() {

            @Override
            public String getHttpMethod() {
                return "POST";
            }

            @Override
            public String getUrl() {
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"),
                        CHAT_MESSAGE_RESOURCE, null);
            }

            @Override
            public BodyType getRequestBodyType() {
                return BodyType.XML;
            }

            @Override
            public String getRequestBody() {
                return WFFramework.getSerializer().serializeChatMessageFields(mMessage, mCode, mUserId, mChatSessionId);
            }

            @Override
            public BodyType getResponseBodyType() {
                return BodyType.XML;
            }
        };
    }

    @Override
    protected WFChatMessage parseJson(JSONObject result) throws JSONException {
        // Fails only with assertions enabled; otherwise yields a null result.
        assert false: "JSON not supported by service";
        return null;
    }

    @Override
    protected WFChatMessage parseXml(String body) throws IOException {
        return WFFramework.getSerializer().parseChatMessage(body);
    }
}
