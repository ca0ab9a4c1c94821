/*
 * Runs a RemoteServiceCommand through AsyncTask and maps the task lifecycle onto the command's
 * hooks. preExecute runs before the work, then execute and postExecuteOnCurrentThread run on the
 * background thread, and postExecuteOnCallbackThread runs afterwards; if the task is cancelled,
 * the command's cancel runs instead. Each task takes an id from a static counter when it is built.
 * A static map of running tasks, keyed by that id, lets cancelRequest reach a task by id alone. A
 * task joins the map only once its background work starts, so cancelRequest issued before then
 * finds nothing.
 */
package com.meldelix.toybox.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

/**
 * Base class for performing work as an AsyncTask.
 *
 */
public class RemoteServiceAsyncTask  extends AsyncTask<Void, Void, Void> {
    private static int mRequestIdPool = 0;
    /**
     * Shared across all instances and guarded by the class lock through the synchronized static
     * helpers below.
     */
    private static SparseArray<RemoteServiceAsyncTask> mRequests = new SparseArray<RemoteServiceAsyncTask>();
    protected int mRequestId;

    protected Context mContext = null;
    protected RemoteServiceCommand<?> mCommand = null;

    /**
     * Synchronized so tasks built on different threads never get the same id; ids start at 0 and
     * increase by one.
     */
    private static synchronized int generateRequestId() {
        return mRequestIdPool++;
    }

    private static synchronized void addRequestToMap(RemoteServiceAsyncTask task) {
        mRequests.put(task.getRequestId(), task);
    }

    private static synchronized void removeRequestFromMap(RemoteServiceAsyncTask task) {
        mRequests.remove(task.getRequestId());
    }

    public synchronized static void cancelRequest(int id) {
        RemoteServiceAsyncTask task = mRequests.get(id);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * RemoteServiceAsyncTask
     *
     * @param xiContext Context
     * @param xiRemoteServiceCommand RemoteServiceCommand<?>
     */
    public RemoteServiceAsyncTask(Context xiContext, RemoteServiceCommand<?> xiRemoteServiceCommand) {
        // The application context is kept rather than the caller's, so the task does not hold on
        // to an Activity.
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

    @Override
    protected Void doInBackground(Void... xiParams) {
        // The task is registered here, not in the constructor, and is removed in onPostExecute or
        // onCancelled.
        addRequestToMap(this);

        Thread.currentThread().setName(mCommand.getClass().getName());
        this.mCommand.execute();
        this.mCommand.postExecuteOnCurrentThread();
        return null;
    }

    @Override
    protected void onPreExecute() {
        this.mCommand.preExecute();
    }

    @Override
    protected void onPostExecute(Void xiVoid) {
        this.mCommand.postExecuteOnCallbackThread();
        removeRequestFromMap(this);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls onCancelled instead of onPostExecute after a cancel, so
        // postExecuteOnCallbackThread is skipped for cancelled tasks.
        this.mCommand.cancel();
        removeRequestFromMap(this);
    }
}
