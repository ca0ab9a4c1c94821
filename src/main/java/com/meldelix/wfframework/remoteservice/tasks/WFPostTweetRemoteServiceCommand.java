/*
 * Posts a tweet through the game server as a POST to tweeter/create_from_client.json. The text is
 * carried as a "tweet" query parameter, with no request body. The JSON reply is accepted but not
 * read, so success delivers a null Void result. translateServerErrorCode maps this service's 403
 * and 412 statuses to tweet-specific codes and leaves every other status to the base mapping.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.RemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFPostTweetRemoteServiceCommand extends WFRemoteServiceCommand<Void> {
    /**
     * This is the tweet text sent in the URL, fixed at construction.
     */
    private String mTweet;

    public WFPostTweetRemoteServiceCommand(Context context, String tweet, WFRemoteServiceCallback<Void> callback) {
        super(context, callback);
        mTweet = tweet;
    }

    @Override
    protected RemoteServiceCommand.TaskParameters getParameters() {
        return new RemoteServiceCommand.TaskParameters() {
            @Override
            public String getHttpMethod() {
                return "POST";
            }

            @Override
            public String getUrl() {
                Map<String, String> urlParams = new HashMap<String, String>();
                // When mTweet is null the map stays empty, and the URL carries no tweet parameter
                // at all.
                if (mTweet != null) {
                    urlParams.put("tweet", mTweet);
                }

                String server = Toybox.getConfigManager().getString("ServerUrl", "http://localhost");
                String serverUrl = buildServerUrl(server, "tweeter/create_from_client.json", urlParams);
                return serverUrl;
            }

            @Override
            public RemoteServiceCommand.BodyType getRequestBodyType() {
                return BodyType.None;
            }

            @Override
            public String getRequestBody() {
                return null;
            }

            @Override
            public RemoteServiceCommand.BodyType getResponseBodyType() {
                return  BodyType.JSON;
            }
        };
    }

    /**
     * This service returns JSON; nothing is read from it
     * @param json
     * @return Void
     * @throws org.json.JSONException
     */
    @Override
    protected Void parseJson(JSONObject json) throws JSONException {
        // The reply body is ignored, because success carries no data for this command.
        return null;
    }

    /**
     * THe PostTwitter service does not support XML. Ever.
     * @param root   The root node of the XML
     * @return
     * @throws java.io.IOException
     */
    @Override
    protected Void parseXml(String root) throws IOException {
        assert (false) : "XML not supported by service";
        return null;
    }

    @Override
    protected WFRemoteServiceErrorCode translateServerErrorCode(int httpStatusCode) {
        WFRemoteServiceErrorCode serverErrorCode;

        // 403 and 412 are checked first. Any other status, such as 500, falls through to the base
        // class mapping unchanged.
        if (httpStatusCode == 403) {
            //Twitter access is not authorized
            serverErrorCode = WFRemoteServiceErrorCode.UnauthorizedTwitterAccess;
        } else if(httpStatusCode == 412) {
            //Server is telling us too many tweets were posted
            serverErrorCode = WFRemoteServiceErrorCode.TooManyTweets;
        } else {
            //Unknown error. Probably a failure to connect.
            serverErrorCode = super.translateServerErrorCode(httpStatusCode);
        }

        return serverErrorCode;
    }
}
