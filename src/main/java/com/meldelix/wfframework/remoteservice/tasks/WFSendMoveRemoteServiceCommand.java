/*
 * Submits one game move by POST to the moves resource and parses the reply into a WFMove.
 * Coordinates, promotion value, text, game id, primary key, move index and board checksum go into
 * the XML body through the serializer. The custom parameter map travels as URL query parameters
 * through buildServerUrl. translateServerErrorCode adds a case for HTTP 412 and leaves every other
 * status to the base mapping.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFSendMoveRemoteServiceCommand extends WFRemoteServiceCommand<WFMove> {

    private int x1;
    private int x2;
    private int y1;
    private int y2;
    private int mPromoted;
    private String mText;
    private long mGameId;
    private int mPrimaryKey;
    private int mMoveIndex;
    private int mBoardChecksum;
    /**
     * Non-null after construction and holds platform=android; buildServerUrl may also add
     * device_token to it.
     */
    private Map<String, String> mCustomParameters;

    public WFSendMoveRemoteServiceCommand(
            Context context, 
            int x1,
            int x2,
            int y1,
            int y2,
            int promoted,
            String text,
            long gameId,
            int primaryKey,
            int moveIndex,
            int boardChecksum,
            Map<String, String> customParameters,
            WFRemoteServiceCallback<WFMove> callback) {
        super(context, callback);

        this.x1 = x1;
        this.x2 = x2;
        this.y1 = y1;
        this.y2 = y2;
        mPromoted = promoted;
        mText = text;
        mGameId = gameId;
        mPrimaryKey = primaryKey;
        mMoveIndex = moveIndex;
        mBoardChecksum = boardChecksum;
        mCustomParameters = customParameters;
        // A supplied map is used as given, so the caller's map itself gains the platform entry
        // and, when the URL is built, device_token.
        if (mCustomParameters == null) {
            mCustomParameters = new HashMap<String,String>();
        }
        mCustomParameters.put("platform", "android");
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
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"),
                        MOVE_RESOURCE, mCustomParameters);
            }

            @Override
            public BodyType getRequestBodyType() {
                return BodyType.XML;
            }

            @Override
            public String getRequestBody() {
                // The serializer receives the coordinates in the order x1, x2, y1, y2, matching
                // the constructor.
                return WFFramework.getSerializer().serializeMoveFields(x1,
                                                                       x2,
                                                                       y1,
                                                                       y2,
                                                                       mPromoted, 
                                                                       mText,
                                                                       mGameId,
                                                                       mPrimaryKey,
                                                                       mMoveIndex,
                                                                       mBoardChecksum);
            }

            @Override
            public BodyType getResponseBodyType() {
                return BodyType.XML;
            }
        };
    }

    @Override
    protected WFMove parseJson(JSONObject result) throws JSONException {
        // Fails only with assertions enabled; otherwise yields a null result.
        assert false: "JSON not supported by service";
        return null;
    }

    @Override
    protected WFMove parseXml(String body) throws IOException {
    	return WFFramework.getSerializer().parseMove(body);
    }

    /**
     * Status 412 becomes InvalidMove. Other statuses go to the base, so a 401 still yields
     * UnauthorizedAccess and triggers the same broadcast as other commands.
     */
    @Override
    protected WFRemoteServiceErrorCode translateServerErrorCode(int serverErrorCode) {
        WFRemoteServiceErrorCode serviceErrorCode = null;

		switch (serverErrorCode) {
		case 412:
			serviceErrorCode = WFRemoteServiceErrorCode.InvalidMove;
			break;
		default:
			serviceErrorCode = super.translateServerErrorCode(serverErrorCode);
			break;
		}

		return serviceErrorCode;
	}

}
