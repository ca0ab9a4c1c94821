/*
 * Chat center that sends messages through the remote service and reads, trims and marks messages
 * held in local storage. Sending builds a service callback. Its onPostExecute stores the returned
 * message, and its onComplete forwards the result to the caller's WFCallback. Reading loads a
 * game's stored messages and permanently deletes the oldest beyond the requested maximum. It then
 * optionally marks the rest read and refreshes the affected games' unread counts. init(Context)
 * from the base class must run first, since both error strings and service calls use getContext().
 */
package com.meldelix.wfframework.appmodel;

import android.os.Handler;

import com.meldelix.core.util.Log;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFChatMessage;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.remoteservice.ThreadMode;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// TODO: Add progress dialog support
public class WFDefaultChatCenter extends WFBaseAppModelCenter implements WFChatCenter {
    private static final String LOG_TAG = WFDefaultChatCenter.class.getSimpleName();
    
    /**
     * Only messages with code 0 are marked read. Collecting game ids in a set means each affected
     * game's unread count is refreshed once, however many of its messages were marked. The storage
     * calls still run when the list is empty.
     */
    protected void markChatMessagesRead(List<WFChatMessage> chatMessages) {
        List<Integer> primaryKeysToMarkRead = new ArrayList<Integer>(); 
        Set<Long> gameIds = new HashSet<Long>();

        for (WFChatMessage message : chatMessages) {
            if (message.getCode() == 0) {
                primaryKeysToMarkRead.add(Integer.valueOf(message.getPrimaryKey()));
                gameIds.add(Long.valueOf(message.getGameId()));
            }
        }

        WFFramework.getLocalStorage().markChatMessagesRead(primaryKeysToMarkRead);

        // Update the WFGames so they know that their unread chat message counts have changed, so that they can send notifications accordingly.
        WFFramework.getLocalStorage().updateUnreadMessageCount(gameIds);
    }

    /**
     * Throws IllegalStateException with no current user. Throws IllegalArgumentException when the
     * game is not in local storage, but that check runs only for non-blank messages.
     */
    public void sendChatMessage(String message, final long gameId, final WFCallback<WFChatMessage> callback) {
      if (!WFFramework.getUserCenter().hasCurrentUser()) {
        throw new IllegalStateException("A current user is required");
      }
      
      message = message.trim();
      if (message.length() == 0) {
        // A message that is blank after trimming is reported to callback.onError asynchronously,
        // so the caller's thread needs a looper for this Handler.
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            callback.onError(WFAppModelErrorCode.InvalidMessage, 
                getContext().getString(R.string.error_code_invalid_message));
          }
        });
      } else {
        WFRemoteServiceCallback<WFChatMessage> serviceCallback = new WFDefaultRemoteServiceCallback<WFChatMessage, WFChatMessage>(
            getContext(), callback) {
          @Override
          public void onComplete(int requestId, WFChatMessage result) {
            if (mCallback != null) {
              mCallback.onComplete(result);
            }
          }

          @Override
          public void onPostExecute(int requestId, WFChatMessage chatMessage) {

            // A game ID of 0 from the server is replaced by the game the message was sent for.
            if (chatMessage.getGameId() == 0) {
              chatMessage.setGameId(gameId);
            }

            WFFramework.getLocalStorage().createChatMessage(chatMessage, true);
          }

          // TODO: Probably need refactored into WFDefaulRemoteServiceCallback,
          // so we aren't specifying these for every callback.
          @Override
          public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
            // notifyCallbackOnError returns true when it has handled the error. Here that means a
            // server InvalidMessage is turned into the app model InvalidMessage with its localized
            // text. Any other error falls through to the default handling.
            if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.InvalidMessage,
                WFAppModelErrorCode.InvalidMessage, R.string.error_code_invalid_message)) {
              return;
            }

            super.onError(requestId, errorCode, errorMessage);
          }
        };

        WFGame game = WFFramework.getLocalStorage().getGame(gameId);
        if (game == null) {
          Log.w(LOG_TAG, "Attempted to send chat messages for game that does not exist.");
          throw new IllegalArgumentException("Game does not exist");
        }

        // The message is sent with code 0. The work runs on a background thread, and the callbacks
        // are delivered on the UI thread.
        WFFramework.getRemoteService().sendChatMessage(getContext(), message, 0, WFFramework.getUserCenter().getCurrentUser().getUserId(), game.getGameId(), serviceCallback,
            ThreadMode.BackgroundThreadCallbackToUI);
      }
    }

    /**
     * Defaults to marking the returned messages as read.
     */
    public List<WFChatMessage> getChatMessages(long gameId, int maxMessageCount) {
      return getChatMessages(gameId, maxMessageCount, true);
    }

    /**
     * An unknown game id yields an empty, mutable list, and nothing is deleted or marked.
     */
    public List<WFChatMessage> getChatMessages(long gameId, int maxMessageCount, boolean markMessagesRead) {
      WFGame game = WFFramework.getLocalStorage().getGame(gameId);
      List<WFChatMessage> messages;

      /* Verify the game exists before fetching chat messages. */
      if (null == game) {
        Log.w(LOG_TAG, "Attempted to load chat messages for game that does not exist.");
        messages = new ArrayList<WFChatMessage>();
      } else {
        messages = WFFramework.getLocalStorage().findChatMessagesByGameId(game.getGameId());
        // Messages come oldest first, so removing index 0 drops the oldest. For example, 12 stored
        // with a maximum of 10 deletes the two oldest from storage, not just from the result. A
        // maximum of 0 or less deletes every stored message for the game.
        while (messages.size() > maxMessageCount) {
          WFChatMessage toBeRemoved = messages.remove(0);
          WFFramework.getLocalStorage().deleteChatMessage(toBeRemoved.getPrimaryKey());
        }

        // Marking runs after trimming, so deleted messages are never marked read.
        if (markMessagesRead) {
          markChatMessagesRead(messages);
        }
      }

      return messages;
    }

    /**
     * Unlike markChatMessagesRead, this marks by primary key without checking the message code and
     * without refreshing the game's unread count.
     */
    public void markChatMessageRead(WFChatMessage chatMessage) {
        List<Integer> messages = new ArrayList<Integer>();
        messages.add(Integer.valueOf(chatMessage.getPrimaryKey()));
        WFFramework.getLocalStorage().markChatMessagesRead(messages);
    }
}
