package com.meldelix.gswf.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dispatches native events to registered listeners.
 */
public class NativeEventManager {

    /**
     * Created eagerly when the class loads, so getInstance() never returns null and needs no
     * locking.
     */
    protected static NativeEventManager                 instance = new NativeEventManager();
    protected List<NativeEventListener>                 eventListenerList;

    /**
     * Singleton - private constructor
     */
    private NativeEventManager() {
        // Synchronized so single calls are thread-safe; compound steps below still lock the list
        // themselves.
        eventListenerList = Collections.synchronizedList(new ArrayList<NativeEventListener>());
    }

    /**
     * @return              Singleton for NativeEventManager
     */
    public static NativeEventManager getInstance() {
        return instance;
    }

    /**
     * Request to be notified when native events occur
     *
     * @param handler
     *            A NativeEventListener
     */
    public void addEventListener(NativeEventListener handler) {
        synchronized (eventListenerList) {
            // The check and add run under one lock so two threads cannot both register the same
            // handler twice.
            if (!eventListenerList.contains(handler))
                eventListenerList.add(handler);
        }
    }

    /**
     * Remove yourself as an event handler
     *
     * @param handler
     *            NativeEventListener
     * @return true if you were actually removed
     */
    public boolean removeEventListener(NativeEventListener handler) {
        synchronized (eventListenerList) {
            return eventListenerList.remove(handler);
        }
    }

    /**
     * Fire the event to all the event handlers added.
     *
     * @param evt
     *            NativeEvent
     */
    public void fireEvent(NativeEvent evt) {
        // Listeners are called on a snapshot taken under the lock, so a listener may add or remove
        // listeners during dispatch without a ConcurrentModificationException, and the lock is not
        // held while handlers run.
        List <NativeEventListener> tempEventListenerList = new ArrayList <NativeEventListener> ();

        synchronized (eventListenerList) {
            tempEventListenerList.addAll(eventListenerList);
        }

        // A listener removed after the snapshot may still receive this one event; an exception
        // from a listener stops delivery to the rest.
        for (NativeEventListener eventListener : tempEventListenerList) {
          eventListener.onNativeEvent(evt);
        }
    }

    public void fireEvent(String eventType, boolean abAdded) {
        fireEvent(new NativeEvent(eventType, abAdded));
    }
}
