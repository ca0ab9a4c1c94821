/*
 * Turns each Gameshow call into a remote-service command and runs it through the framework's HTTP
 * service. Every method repeats the same steps: build the command with the call's arguments and
 * callback, copy this service's authenticated user, fb-attached flag and game type onto it, then
 * pass it to runCommand with the requested thread mode and return runCommand's int.
 */
package com.meldelix.gswf.remoteservice;

import android.content.Context;

import com.meldelix.gswf.appmodel.GameshowAcceptGiftsRequestCallback;
import com.meldelix.gswf.appmodel.GameshowSendGiftingRequestCallback;
import com.meldelix.gswf.remoteservice.tasks.GameshowAcceptingGiftsRemoteServiceCommand;
import com.meldelix.gswf.remoteservice.tasks.GameshowRemoteServiceCommand;
import com.meldelix.gswf.remoteservice.tasks.GameshowSendingGiftRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.ThreadMode;
import com.meldelix.wfframework.remoteservice.WFHttpRemoteService;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.tasks.WFRemoteServiceCommand;

public class GameshowHttpRemoteService extends WFHttpRemoteService implements GameshowRemoteService
{
    
    public GameshowHttpRemoteService()
    {
        super();
    }




	@Override
	public int doExampleRequest(Context pContext, long pGameId, WFRemoteServiceCallback<Void> pRemoteServiceCallback, ThreadMode pThreadMode)
	{
		// These settings must be copied before runCommand, since the gift commands put the game
		// type into their URLs.
		WFRemoteServiceCommand<?> command = new GameshowRemoteServiceCommand(pContext, pGameId, pRemoteServiceCallback);
		command.setAuthenticatedUser(mAuthenticatedUser);
		command.setFbAttached(mFbAttached);
		command.setGameType(getGameType());
		return runCommand(pContext, command, pThreadMode);
	}
	
	public int sendGiftingRequest(Context pContext, GameshowSendGiftingRequestCallback pRemoteServiceCallback, int pGiftId, int pReceiverId, ThreadMode pThreadMode)
	{
		// The int receiver id is widened to long inside the command.
		WFRemoteServiceCommand<?> command = new GameshowSendingGiftRemoteServiceCommand(pContext, pRemoteServiceCallback, pGiftId, pReceiverId);
		command.setAuthenticatedUser(mAuthenticatedUser);
		command.setFbAttached(mFbAttached);
		command.setGameType(getGameType());
		return runCommand(pContext, command, pThreadMode);
	}



	
	
	public int acceptGiftsRequest(Context pContext, GameshowAcceptGiftsRequestCallback pRemoteServiceCallback, String cache, ThreadMode pThreadMode)
	{
		// The cache string is passed through unchanged and sent as the cache parameter.
		WFRemoteServiceCommand<?> command = new GameshowAcceptingGiftsRemoteServiceCommand(pContext, pRemoteServiceCallback, cache);
		command.setAuthenticatedUser(mAuthenticatedUser);
		command.setFbAttached(mFbAttached);
		command.setGameType(getGameType());
		return runCommand(pContext, command, pThreadMode);
	}
	
	
	

}
