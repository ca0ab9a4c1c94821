/*
 * Creates a new game on the server with a POST to games. The query carries the game type, the
 * zTrackString form of the create type and, when there is one, the opponent id. The caller's game
 * data is serialized by the serializer and sent as an XML body. The XML reply is parsed into a
 * WFGame using the authenticated user's id. Two status codes are mapped to game-count errors
 * before the base translation takes over.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WF server communication -- create game task.
 *
 */
public class WFCreateGameRemoteServiceCommand extends WFRemoteServiceCommand<WFGame>
{
    /**
     * Zero or a negative value means no opponent; opponent_id is then left out of the query.
     */
    private final long mOpponentId;
    /**
     * Raw game data that serializeGameFields wraps when the body is built.
     */
    private final String mGameData;
    
    public WFCreateGameRemoteServiceCommand(
        Context context,
        long opponentId,
        String gameData,
        WFRemoteServiceCallback<WFGame> callback)
    {
        super(context, callback);
        mOpponentId = opponentId;
        mGameData = gameData;
    }
    
    @Override
    protected TaskParameters getParameters()
    {
        return new TaskParameters()
        {
            public String getUrl()
            {
                // Build the URL.
                Map<String, String> params = new HashMap<String, String>();
                params.put("game_type", getGameType());
                params.put("create_type", getCreateType().zTrackString());
                // Example: opponentId 0 omits the parameter, and opponentId 42 adds
                // opponent_id=42.
                if(mOpponentId > 0)
                {
                    params.put("opponent_id", String.valueOf(mOpponentId));
                }
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), "games", params);
            }
    
            public String getHttpMethod()
            {
                return "POST";
            }
    
            public String getRequestBody()
            {
                // The request and response are both XML. That is why parseXml below builds the
                // result and parseJson only asserts.
                return WFFramework.getSerializer().serializeGameFields(mGameData);
            }
    
            public BodyType getRequestBodyType()
            {
                return BodyType.XML;
            }
            
            public BodyType getResponseBodyType()
            {
                return BodyType.XML;
            }
        };
    }
    
    @Override
    protected WFGame parseJson(JSONObject rootJObject) throws JSONException
    {
        assert(false) : "JSON not supported by service";
        return null;
    }
    
    @Override
    protected WFGame parseXml(String rootTag) throws IOException
    {
        // mAuthenticatedUser is not set in this class and must be non-null by the time the reply
        // is parsed, or getUserId throws a NullPointerException.
        return WFFramework.getSerializer().parseGame(rootTag, mAuthenticatedUser.getUserId());
    }
    
    @Override
    protected WFRemoteServiceErrorCode translateServerErrorCode(int errorCode)
    {
        // 412 maps to TooManyGames and 409 maps to ServiceTooManyGames. Every other code falls
        // through to the base class mapping unchanged.
        if (errorCode == 412) return WFRemoteServiceErrorCode.TooManyGames;
        if (errorCode == 409) return WFRemoteServiceErrorCode.ServiceTooManyGames;
        return super.translateServerErrorCode(errorCode);
    }
}
