/*
 * Runs a RemoteServiceCommand on a new plain Thread instead of an AsyncTask. execute calls the
 * command's preExecute on the caller's thread, then the new thread runs execute and
 * postExecuteOnCurrentThread, then posts to the main looper so postExecuteOnCallbackThread runs on
 * the main thread. Ids come from a static counter separate from RemoteServiceAsyncTask's, so the
 * two classes can hand out the same number. Tasks are registered in a static map while the
 * background work runs and removed after the main-thread callback. No cancel path is provided.
 */
package com.meldelix.toybox.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

/**
 * Base class for performing HTTP request work.
 *
 * Callers should supply implementation for RemoteServiceCommand
 * as the task parameter.
 */
public class RemoteServiceTask {
    private static int mRequestIdPool = 0;
    private static SparseArray<RemoteServiceTask> mRequests = new SparseArray<RemoteServiceTask>();
    protected int mRequestId;

    protected Context mContext = null;
    protected RemoteServiceCommand<?> mCommand = null;

    private static synchronized int generateRequestId() {
        return mRequestIdPool++;
    }

    private static synchronized void addRequestToMap(RemoteServiceTask task) {
        mRequests.put(task.getRequestId(), task);
    }

    private static synchronized void removeRequestFromMap(RemoteServiceTask task) {
        mRequests.remove(task.getRequestId());
    }

    /**
     * RemoteServiceTask
     *
     * @param xiContext Context
     * @param xiRemoteServiceCommand RemoteServiceCommand<?>
     */
    public RemoteServiceTask(Context xiContext, RemoteServiceCommand<?> xiRemoteServiceCommand) {
        // The application context is kept so the task does not hold on to the caller's Activity.
        this.mContext = xiContext.getApplicationContext();
        this.mCommand = xiRemoteServiceCommand;
        this.mRequestId = generateRequestId();
    }

    /**
     * getRequestId()
     *
     * @return the id of the task.
     */
    public int getRequestId() {
        return mRequestId;
    }

    protected void doInBackground() {
        // Registration happens on the background thread, just before the command runs.
        addRequestToMap(this);

        Thread.currentThread().setName(mCommand.getClass().getName());
        mCommand.execute();
        mCommand.postExecuteOnCurrentThread();
    }

    protected void onPreExecute() {
        mCommand.preExecute();
    }

    protected void onPostExecute() {
        mCommand.postExecuteOnCallbackThread();
        removeRequestFromMap(this);
    }

    public void execute() {
        // preExecute runs on whichever thread calls execute, which is the UI thread only when
        // execute is called from it.
        onPreExecute();

        // Each call starts a new thread, so calling execute twice runs the same command twice,
        // sharing its fields.
        new Thread(new Runnable() {
            public void run() {
                doInBackground();

                // Posting through a Handler on the main looper puts the callback hook on the UI
                // thread; if doInBackground throws, nothing is posted and the task stays
                // registered.
                new Handler(Looper.getMainLooper()).post(new  Runnable() {
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        }).start();
    }
}
