/*
 * Error codes passed to WFCallback.onError to tell callers why an app model operation failed,
 * covering connection, account, game, social, purchase and content failures.
 */
package com.meldelix.wfframework.appmodel;

public enum WFAppModelErrorCode {
  UnexpectedFailure,
  Cancelled,
  TimedOut,
  NoConnection,
  UnknownServerFailure,
  UnauthorizedAccess,
  AccountMergeInProgress,
  UserNotFound,
  UsernameAlreadyExists,
  UsernameTooLong,
  IncorrectPassword,
  UserEmailAlreadyExists,
  /**
   * The chat center reports this both for a message that is blank after trimming and for a server
   * rejection of a message.
   */
  InvalidMessage,
  ValidationError,
  TooManyGames,
  TooManyGamesInvite,
  CouldntMakeGameCurrent,
  InvalidMove,
  InvalidOpponent,
  RandomGameAlreadyPending,
  UnactivatedAccount,
  PasswordNotSet,
  MergingAccountsTimedOut, 
  FacebookUserNotFound,
  FacebookAttachFailed,
  FacebookAlreadyAttached, 
  TooManyTweets,
  UnauthorizedTwitterAccess, 
  CouldntIdentifyPurchaseUser, 
  RemoteContentFetchFailed, 
  AttSmsValidationRequestSent, 
  AttSmsValidationUnkownFailure 
}
