/*
 * Error kinds reported to WFRemoteServiceCallback.onError, from connection problems such as
 * NoConnection and TimedOut to account, game, merge and Twitter conditions.
 */
package com.meldelix.wfframework.remoteservice;

public enum WFRemoteServiceErrorCode
{
    Unrecognized,
    NoConnection,
    TimedOut,
    InternalServerError,
    InternalClientError,
    UnauthorizedAccess,
    EmailAlreadyExists,
    IncorrectPassword,
    UserNotFound,
    UsernameAlreadyExists,
    UsernameTooLong,
    UnactivatedAccount,
    LoginFailed,
    InvalidMessage, 
    ValidationFailed,
    TooManyGames,
    ServiceTooManyGames, // Too many games 
    InvalidMove,
    PasswordNotSet,
    AccountMergeInProgress,
    TooManyTweets,
    UnauthorizedTwitterAccess,
    AttSmsValidationRequestSent

}
