package com.meldelix.sdk.economy.util;

import android.content.Context;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Economy ZNetClient - Provides the differentiation of synchronous/asynchronous requests.
 */
public class EconomyZNetClient extends BaseClient {
    /**
     * Requests held back until the executing list drains or, for asynchronous ones, until only
     * asynchronous requests are running; kept in arrival order.
     */
    private List<MobileEconomyBaseRequest> mWaitQueue = new ArrayList<MobileEconomyBaseRequest>();
    /**
     * Requests handed to the base client and not yet answered. It holds either one synchronous
     * request or any number of asynchronous ones, never a mix.
     */
    private List<MobileEconomyBaseRequest> mExecutingQueue = new ArrayList<MobileEconomyBaseRequest>();

    public EconomyZNetClient(Context context) {
        super(context);
    }

    @Override
    public void addRequestToQueue(BaseRequest<?> baseRequest) {
        // Requests added through the base signature are always treated as asynchronous.
        addRequestToQueue((BaseRequest) baseRequest, false);
    }

    /**
     * Adds a request to the execution queue of the ZNetClient.
     * If nothing is executing, or the request is asynchronous while only asynchronous requests are executing and
     * nothing is waiting, it is marked as executing and dispatched immediately.
     *
     * Otherwise it is added to the wait queue to be dispatched later.
     *
     * @param baseRequest the request to dispatch
     * @param isSynchronous whether the request must run on its own
     */
    public void addRequestToQueue(BaseRequest<HttpEntity> baseRequest, boolean isSynchronous) {
        synchronized (this) {
            // Wrapping replaces the request's listener here, before the queue decision, so even a
            // request that waits will report back to this client once it runs.
            MobileEconomyBaseRequest request = new MobileEconomyBaseRequest(baseRequest, isSynchronous);

            boolean shouldExecute = false;

            synchronized (this) {
                // An asynchronous request may join running asynchronous ones only when nothing
                // waits, so it cannot overtake a queued synchronous request.
                if (mExecutingQueue.isEmpty() || (!isSynchronous && mWaitQueue.isEmpty()
                        && !isSynchronous(mExecutingQueue.get(0)))) {
                    mExecutingQueue.add(request);
                    shouldExecute = true;

                    EconomyLog.i("MESYNC", "executing " + request.toString() + "(" + isSynchronous + ")");
                } else {
                    mWaitQueue.add(request);

                    EconomyLog.i("MESYNC", "queuing " + request.toString() + "(" + isSynchronous + ")");
                }
            }

            if (shouldExecute) {
                // Dispatch happens after the queue bookkeeping so that the executing list already
                // holds the request when its response arrives.
                super.addRequestToQueue(baseRequest);
            }
        }
    }

    public void onResponse(final BaseRequest<?> request) {
        if (request != null) {
            List<MobileEconomyBaseRequest> executedBaseRequests = new ArrayList<MobileEconomyBaseRequest>();

            synchronized (this) {

                // The loop breaks right after removing, which keeps the for-each iterator from
                // being used on the modified list.
                for (final MobileEconomyBaseRequest executedRequest : mExecutingQueue) {
                    if (executedRequest != null && request.equals(executedRequest.mBaseRequest)) {
                        mExecutingQueue.remove(executedRequest);

                        EconomyLog.i("MESYNC", "finished " + executedRequest.toString() + "(" + executedRequest.mIsSynchronous + ")");

                        break;
                    }
                }

                // Waiting requests are released only once every executing request has answered;
                // partial completion releases nothing.
                if (mExecutingQueue.isEmpty()) {
                    for (final MobileEconomyBaseRequest waitRequest : mWaitQueue) {
                        final boolean isSync = isSynchronous(waitRequest);
                        // a synchronous request stays in the wait queue if other requests were
                        // already taken from it; otherwise it is taken alone
                        if (!isSync || executedBaseRequests.isEmpty()) {
                            mExecutingQueue.add(waitRequest);
                            executedBaseRequests.add(waitRequest);

                            EconomyLog.i("MESYNC", "queuing " + waitRequest.toString() + "(" + isSync + ")");

                            if (isSync) {
                                // A synchronous request is released alone, so nothing after it is
                                // taken.
                                break;
                            }
                        } else {
                            // A synchronous request met after asynchronous ones ends this batch;
                            // it runs once they all finish.
                            break;
                        }

                    }

                    // Only the released prefix is removed, leaving the rest in order.
                    mWaitQueue.removeAll(executedBaseRequests);
                }
            }

            // must forward the requests that have been queued up outside of the thread lock
            for (final MobileEconomyBaseRequest queuedRequest : executedBaseRequests) {
                if (queuedRequest != null) {
                    super.addRequestToQueue(queuedRequest.mBaseRequest);
                }
            }
        }
    }

    /**
     * A null entry counts as asynchronous.
     */
    private boolean isSynchronous(MobileEconomyBaseRequest request) {
        return request != null && request.mIsSynchronous;
    }

    @Override
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queuedRequests) {
        // Returns the list unchanged, leaving the dispatch order to the base client.
        return queuedRequests;
    }

    /**
     * Pairs a request with its synchronous flag and hooks its listener so that completion drives
     * the queues.
     */
    private class MobileEconomyBaseRequest {
        BaseRequest<HttpEntity> mBaseRequest;
        boolean mIsSynchronous;
        MobileEconomyBaseRequest(BaseRequest<HttpEntity> baseRequest, boolean isSynchronous) {
            mBaseRequest = baseRequest;

            // wrap the original listener so the client is notified first and the
            // caller's listener still gets the responses it expects.
            final ResponseListener<HttpEntity> originalListener = mBaseRequest.getListener();
            mBaseRequest.setListener(new ResponseListener<HttpEntity>() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, HttpEntity response) {
                    // The client is told first so the next requests are released even if the
                    // caller's listener throws.
                    EconomyZNetClient.this.onResponse(baseRequest);

                    // Assumes the request had a listener before wrapping; a null one would throw
                    // here after the queues were updated.
                    originalListener.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onError(int errorCode, String errorMessage, HttpEntity response) {
                    EconomyZNetClient.this.onResponse(baseRequest);

                    originalListener.onError(errorCode, errorMessage, response);
                }
            });

            mIsSynchronous = isSynchronous;
        }
    }
}
