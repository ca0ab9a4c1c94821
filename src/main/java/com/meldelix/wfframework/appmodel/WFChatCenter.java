package com.meldelix.wfframework.appmodel;

import android.content.Context;

import com.meldelix.wfframework.datamodel.WFChatMessage;

import java.util.List;

/**
 * Abstraction layer between the Word Framework Application Model and the chat model layer.
 *
 * <p>
 * 
 */
public interface WFChatCenter {
  /**
   * Initialize the Chat center.
   *
   * @param context The {@link Context} in which the Chat Center is operating.
   */
  void init(Context context);
  
  /**
   * Sends a chat message for the {@link WFGame} with the specified gameId.
   *
   * @param message The message to send.
   * @param gameId The gameId for the game in which to send the message.
   * @param callback The {@link WFCallback} to be notified of when the message send is complete or there is an error.
   */
  void sendChatMessage(String message, long gameId, WFCallback<WFChatMessage> callback);

  //TODO: This currently has side-effects with updating the cached number of unread messages in the corresponding WFGame and the AppModel emitters. 
  //      We should explicitly break this method down into discrete methods.
  //TODO: Replace maxMessageCount with a general getter options object class that wraps numMessages, markAsRead, etc.
  /**
   * Gets all {@link WFChatMessage}s for the {@link WFGame} with the specified gameId.
   *
   * <p>
   *
   * The chat messages will be ordered by oldest first.
   *
   * @param gameId The gameId for which to fetch {@link WFChatMessage}s.
   * @param maxMessageCount The max number of chat messages to return.
   * 
   * @return A list of {@link WFChatMessage} representing all chat messages for the game idependent of which {@link WFUser} sent them.
   */
  List<WFChatMessage> getChatMessages(long gameId, int maxMessageCount);

  //TODO: This currently has side-effects with updating the cached number of unread messages in the corresponding WFGame and the AppModel emitters. 
  //      We should explicitly break this method down into discrete methods.
  //TODO: Replace maxMessageCount with a general getter options object class that wraps numMessages, markAsRead, etc.
  /**
   * Gets all {@link WFChatMessage}s for the {@link WFGame} with the specified gameId.
   *
   * <p>
   *
   * The chat messages will be ordered by oldest first.
   *
   * @param gameId The gameId for which to fetch {@link WFChatMessage}s.
   * @param maxMessageCount The max number of chat messages to return.
   * @param markMessagesRead Whether to create markers that say chat messages have been read.
   * 
   * @return A list of {@link WFChatMessage} representing all chat messages for the game idependent of which {@link WFUser} sent them.
   */
  List<WFChatMessage> getChatMessages(long gameId, int maxMessageCount, boolean markMessagesRead);

  /**
   * Marks that a chat message has been read.
   *
   * @param chatMessage The chat message to mark as read.
   */
  void markChatMessageRead(WFChatMessage chatMessage);
}
