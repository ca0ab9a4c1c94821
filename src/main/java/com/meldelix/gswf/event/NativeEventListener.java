package com.meldelix.gswf.event;

/**
 * Handlers that want to receive native events should implement this interface
 */
public interface NativeEventListener {
    /**
     * Listen to the event
     * @param evt   the fired event
     */
    public void onNativeEvent(NativeEvent evt);
}
