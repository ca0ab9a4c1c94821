/*
 * Adds one Gameshow call to the framework's remote-service contract: an example request for a game
 * id whose callback carries no result value.
 */
package com.meldelix.gswf.remoteservice;

import android.content.Context;

import com.meldelix.wfframework.remoteservice.ThreadMode;
import com.meldelix.wfframework.remoteservice.WFRemoteService;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

public interface GameshowRemoteService extends WFRemoteService
{
    int doExampleRequest(Context pContext, long pGameId, WFRemoteServiceCallback<Void> pRemoteServiceCallback, ThreadMode pThreadMode);
}
