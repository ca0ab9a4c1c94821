package com.meldelix.wfframework.meco;

/**
 * A callback interface used to notify class implementors of Meco-related events.
 */
public interface EconomyStartupListener {
    /**
     * Called when the economy is ready
     */
    public void onEconomyReady();
    
    /**
     * Called when coin displays should be refreshed.
     */
    public void onRefreshCoinDisplay();
}
