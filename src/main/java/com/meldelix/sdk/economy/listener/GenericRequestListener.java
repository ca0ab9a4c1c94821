package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

/**
 * Outcome of a request that returns no data.
 */
public interface GenericRequestListener {
    void onSuccess();

    /**
     * Called instead of onSuccess when the request fails.
     */
    void onError(EconomyErrorCode error, String errorDescription);
}
