/*
 * Collects callbacks from the social, anonymous-auth, push, experiment and track listener styles
 * into one queue, in the order they arrive. A test reads them back one at a time with next. A
 * success records its payload, or the JSON for a track call, with the action name dropped. An
 * error records a string starting with "error".
 */
package com.meldelix.api;

import com.meldelix.core.anon.AnonymousAuth;
import com.meldelix.core.util.SocialUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a listener for every client's callback style that writes down what it is told: the
 * result itself, or "error <code> <message>".
 */
@SuppressWarnings("rawtypes")
public class Recorder implements SocialUtil.SocialResponseListener, AnonymousAuth.AnonymousAuthListener,
        PushNotification.PushNotificationResponseListener, Experiment.ExperimentHandler, Track.TrackListener {

    /**
     * A blocking queue lets callbacks from other threads add entries while the test thread waits
     * in next; it is unbounded, so add never blocks.
     */
    private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<Object>();

    private void add(Object event) {
        // A null payload is stored as the string "null" because a BlockingQueue rejects null
        // elements.
        mEvents.add(event == null ? "null" : event);
    }

    @Override
    public void onRequestComplete(Object response) {
        add(response);
    }

    @Override
    public void onSuccess(Object result) {
        add(result);
    }

    @Override
    public void onSuccess(String zid) {
        add(zid);
    }

    @Override
    public void onResponse(Object response) {
        add(response);
    }

    @Override
    public void onSuccess(String trackAction, String json) {
        add(json);
    }

    @Override
    public void onError(int code, String message) {
        add("error " + code + " " + message);
    }

    @Override
    public void onError(String message) {
        add("error " + message);
    }

    @Override
    public void onError(String trackAction, int code, String message) {
        add("error " + code + " " + message);
    }

    /** The next thing told, waiting up to ten seconds. */
    public Object next() throws InterruptedException {
        // Returns null if nothing arrives within ten seconds, so a missing callback fails an
        // assertion instead of hanging the test.
        return mEvents.poll(10, TimeUnit.SECONDS);
    }
}
