/*
 * Callback contract for startup: a cache-available notice, success with a list of player messages,
 * and an error carrying a retryable flag.
 */
package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.PlayerMessage;

import java.util.List;

public interface StartupListener {
    void onCacheAvailable();
    void onStartupSuccess(List<PlayerMessage> messages);
    public void onStartupError(EconomyErrorCode error, String errorMessage, boolean retryable);
}
