/*
 * Hands the queued requests to a native client object just before dispatch. preQueueDispatch
 * passes the queue as an array, with its size and the stored native pointer, to
 * notifyQueueIsReady. If native code returns an array, its elements become the new queue and the
 * caller's list is emptied. If it returns null, the original list is dispatched unchanged.
 */
package com.meldelix.core.net.jni;

import android.content.Context;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * ZNetClient
 *
 * References a native C++ ZNet client and dispatches requests.
 */
public class ZNetClient extends BaseClient {

    private static final String LOG_TAG = "ZNetClient";

    // the C++ object
    private long mClientPointer = 0;

    public ZNetClient(Context context){
        super(context);

    }

    @Override
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queuedRequests) {
        List<BaseRequest<?>> requestQueue = queuedRequests;

        BaseRequest<?>[] outQueue = (BaseRequest<?>[]) notifyQueueIsReady(mClientPointer,
                requestQueue.toArray(), requestQueue.size());

        if (outQueue != null) {
            Log.i(LOG_TAG, "on preQueueDispatch, modified queue found");
            requestQueue = new ArrayList<BaseRequest<?>>();
            for (BaseRequest<?> req : outQueue) {
                requestQueue.add(req);
            }
            // The input list is emptied only when it is replaced, so requests left out of the
            // native result are no longer queued there.
            queuedRequests.clear();
        } else {
            Log.w(LOG_TAG, "modified queue is null, using default");
        }

        return requestQueue;
    }

    private native Object[] notifyQueueIsReady(long clientAddr, Object[] queue, int count);
}
