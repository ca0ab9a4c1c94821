package com.meldelix.core.net;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.meldelix.core.net.dao.DaoMaster;
import com.meldelix.core.net.dao.DaoSession;
import com.meldelix.core.net.dao.Request;
import com.meldelix.core.net.dao.RequestDao;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * This singleton class will control code execution of all network requests.
 * Immediate requests are executed on a fixed thread pool, while all other
 * requests are persisted to a DB queue and later executed on a separate
 * fixed thread pool.
 * </br></br>
 * A burst timer mechanism is available to trigger client requests after no
 * activity for a given time. This is used by the client as a <b>system wide
 * piggyback</b>, which will allow clients to execute queued requests when other
 * clients initiate immediate requests.
 *
 */
public class ConnectionManager extends Observable {

    private static final String LOG_TAG = "ConnectionManager";

    /** Database constants */
    private static final String DB_THREAD_NAME = "znet_thread";

    /** Default connection settings */
    private static long BURST_INTERVAL = 120000L; // 2 minutes
    private static int CONNECTION_TIMEOUT = 10000; // 10 seconds
    private static int SOCKET_TIMEOUT = 30000; // 30 seconds
    private static int WIFI_ONLY_BUFFER = 1; // one day
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
     */
    private static final long WIFI_BUFFER_MODIFIER = 1000*60*60*24L;

    /** Singleton that holds connection manager instance */
    public static final ConnectionManager INSTANCE = new ConnectionManager();

    /** Fixed thread pool constants */
    private static final int IMMEDIATE_POOL_SIZE = 2;
    private static final int NON_IMMEDIATE_POOL_SIZE = 3;

    private Context mContext;
    private RequestQueue<RequestTask> mQueue = new RequestQueue<RequestTask>();

    /**
     * Enforces uniqueness on observer instances. Can be compared to a
     * {@link Set} based collection
     */
    private List<String> mUniqueClientNames = new ArrayList<String>();

    /** The fixed thread pool for immediate requests */
    private ExecutorService mImmediateExecutor;

    /** The fixed thread pool for all other non-immediate requests */
    private ExecutorService mNonImmediateExecutor;

    /** Handler used to process DB transations in the background */
    private Handler mBackgroundHandler;

    /**
     * Used for all none deterministic situations when the initiating
     * client is not specified.
     */
    private UnknownClientOwner mUnknownClientOwner;

    /**
     * Usage of this class is NOT recommended. Below is
     * a policy class to vend away the {@link BaseClient}
     * constructor. {@link BaseClient} is recommended usage.
     *
     */
    private class UnknownClientOwner extends BaseClient {

        /**
         * Base constructor.
         *
         * @param n_Context
         *            The context that holds the base application context.
         */
        public UnknownClientOwner(final android.content.Context n_Context) {
            super(n_Context);
        }

        @Override
        public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> n_Queue) {
            return n_Queue;
        }
    }

    /** Burst timer that sends notifications when idle for a given period */
    private Timer mBurstTimer;

    /**
     * Helper class to handle DB interactions via enumeration
     *
     */
    private enum DBHelper {
        INSTANCE;

        private static final String DB_NAME = "meldelix-request-db";
        private boolean mIsInitialized = false;
        private SQLiteDatabase mDb;
        private DaoSession mSession;
        private RequestDao mRequestDao;

        /**
         * Method to initialize a DB connection based on incoming context
         * @param n_Context
         */
        public void init(final Context n_Context) {
            if (n_Context != null) {
                try {
                    // The application context is used so the helper does not hold on to a
                    // shorter-lived context.
                    final DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(n_Context.getApplicationContext(), DB_NAME, null);
                    mDb = helper.getWritableDatabase();
                    final DaoMaster masterDao = new DaoMaster(mDb);
                    mSession = masterDao.newSession();
                    mRequestDao = mSession.getRequestDao();
                    // This flag is set only after every DAO step has succeeded. Any exception
                    // leaves the helper uninitialized, and DB-backed methods then do nothing.
                    mIsInitialized = true;
                } catch (Exception ex) {
                    Log.e(LOG_TAG, ex.getMessage());
                }
            } else {
                Log.e(LOG_TAG, "Could not init DB helper, context is null");
            }
        }

        /**
         * Attempt to close DB connection.
         */
        public void close() {
            // close() does nothing to the handles if the DB never opened, but it always clears the
            // initialized flag.
            if (mDb != null && mDb.isOpen()) {
                mRequestDao = null;
                mSession.clear();
                mSession = null;
                mDb.close();
                mDb = null;
            }
            mIsInitialized = false;
        }

        /**
         * Check DB initialization status.
         *
         * @return True if initialized; false otherwise
         */
        public boolean isInitialized() { return mIsInitialized; }

        /**
         * Get the current database object.
         *
         * @return The current database object.
         */
        public RequestDao getRequestDao() { return mRequestDao; }
    }

    /**
     * This class is responsible for holding a queue of requests added
     * directly into memory.
     *
     * @param <T>
     *      Specifies the collection type
     */
    public class RequestQueue<T> {

        /** The in memory collection */
        private List<T> mQueue;

        /**
         * Basic constructor.
         */
        public RequestQueue() {
            mQueue = new ArrayList<T>();
        }

        /**
         * Add an entry to the collection.
         *
         * @param n_QueueItem
         *      Incoming asynchronous task.
         */
        public synchronized void add(final T n_QueueItem) {
            mQueue.add(n_QueueItem);
        }

        /**
         * Removal an entry from the collection.<br>
         * <br>
         * If the queue size is read 0, a notification will be sent to observers
         * when requests remain in the DB; otherwise the burst timer is restarted.
         *
         * @param n_QueueItem
         *      Incoming asynchronous task
         */
        public void remove(final T n_QueueItem) {
            // The manager's lock comes first, in the order a dispatch takes both locks (it adds to
            // this queue while holding the manager's), so the two cannot deadlock, and no dispatch
            // runs between the check below and its notice.
            synchronized (ConnectionManager.this) {
                removeAndCheck(n_QueueItem);
            }
        }

        private synchronized void removeAndCheck(final T n_QueueItem) {
            mQueue.remove(n_QueueItem);

            // Immediate tasks also call remove(), which is a no-op on the list but still runs this
            // check. If stored rows remain, observers are told to drain them now; otherwise the
            // idle burst timer starts again.
            if (mQueue.size() == 0) {
                if (DBHelper.INSTANCE.isInitialized()) {
                    if (DBHelper.INSTANCE.getRequestDao().count() > 0) {
                        notifyStateChange();
                    } else {
                        restartBurstTimer();
                    }
                } else {
                    restartBurstTimer();
                }
            }
        }
    }

    /**
     * Decoration class for the executable inserted into the queue.
     *
     */
    @SuppressWarnings("rawtypes")
    private class RequestTask extends FutureTask<Void> {

        /**
         * The incoming request.
         */
        private BaseRequest<?> mRequest;

        /**
         * Constructor for the operation object.
         *
         * @param n_Request
         *      The completion handler to invoke on a successful network
         *      request.
         */
        public RequestTask(final BaseRequest<?> n_Request) {
            super(new Runnable() {
                @Override
                public void run() {
                    n_Request.execute(buildClient());
                }
            }, null);
            mRequest = n_Request;

            // Only non-immediate tasks are tracked in memory. That way the queue empties only when
            // every dispatched queued request has finished or been cancelled.
            if (!mRequest.isImmediate()) {
                mQueue.add(this);
            }
        }

        /**
         * Cancel method. Allows us to intercept the request and perform a DB
         * drop if needed.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // mayInterruptIfRunning is ignored and false is passed, so a task that is already
            // running is never interrupted. Cleanup below runs only if the cancel actually took
            // effect.
            final boolean canCancel = super.cancel(false);
            if (canCancel) {
                dropRequestFromDB();
                mRequest.cancel();
                mQueue.remove(this);
            }
            return canCancel;
        }

        /**
         * Remove the request from storage.
         */
        private void dropRequestFromDB() {
            if (DBHelper.INSTANCE.isInitialized()) {
                if (!mRequest.isImmediate()) {
                    // Negative tracking ids are never used as DB keys.
                    if (mRequest.getTrackingId() >= 0) {
                        DBHelper.INSTANCE.mRequestDao.deleteByKey(mRequest.getTrackingId());
                    }
                }
            }
        }

        /**
         * Override post execute method to clear the request from the in memory
         * queue.
         */
        @Override
        protected void done() {
            // done() also fires after a successful cancel(). The cancelled path skips this block
            // because cancel() has already dropped the row and removed the task from the queue.
            if (!isCancelled()) {
                dropRequestFromDB();
                mRequest.onPostExecute();
                mQueue.remove(this);
            }
        }

    }

    /**
     * Instantiates a new connection manager.
     */
    private ConnectionManager() {
        // The burst timer starts as soon as the singleton is created, before init().
        restartBurstTimer();

        mImmediateExecutor = Executors.newFixedThreadPool(IMMEDIATE_POOL_SIZE);
        mNonImmediateExecutor = Executors.newFixedThreadPool(NON_IMMEDIATE_POOL_SIZE);

        final HandlerThread backgroundThread = new HandlerThread(DB_THREAD_NAME);
        backgroundThread.start();
        // All persistence for queued requests runs serially on this one looper thread.
        mBackgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Initialize the DAO/DB with this call.
     *
     * @param n_Context
     *            The application context.
     */
    public synchronized void init(final Context n_Context) {
        // Initialization happens once; later calls, including ones with a different context, are
        // ignored while the DB stays initialized.
        if (n_Context != null && !DBHelper.INSTANCE.isInitialized()) {
            mContext = n_Context.getApplicationContext();
            DBHelper.INSTANCE.init(mContext);

            /**
             * Create the client owner instance here and not in the
             * constructor of this class to ensure context is available.
             */
            mUnknownClientOwner = new UnknownClientOwner(mContext);
        }
    }

    /**
     * Overrides the default uniqueness of
     * {@link Observable#addObserver(Observer)} to ensure only unique
     * instances are added.<br>
     * <br>
     * The specifics of this method allow us to dispatch our client queues
     * at a specified interval instead of on a queue count basis.
     *
     * @param n_Observer n_Observer
     *            the observer
     * @throws UnsupportedOperationException If an observer of the same class
     *                has already been added.
     */
    @Override
    public synchronized void addObserver(final Observer n_Observer) {
        // Uniqueness is by class name, so a second instance of the same observer class is rejected
        // even though Observable would accept it.
        final String clientName = n_Observer.getClass().getName();
        if (mUniqueClientNames.contains(clientName)) {
            throw new UnsupportedOperationException("Observer has already been added on connection manager");
        }
        mUniqueClientNames.add(clientName);
        super.addObserver(n_Observer);
    }

    /**
     * Override to remove the instance of the clients name, and handle observer
     * removal.
     */
    @Override
    public synchronized void deleteObserver(final Observer n_Observer) {
        // Removal is also by class name, so deleting any instance of a class frees that name for
        // re-registration.
        mUniqueClientNames.remove(n_Observer.getClass().getName());
        super.deleteObserver(n_Observer);
    }

    /**
     * Clear the hash contents, and defer to {@link Observable} for observer
     * removal.
     */
    @Override
    public synchronized void deleteObservers() {
        mUniqueClientNames.clear();
        super.deleteObservers();
    }

    /**
     * Allows altering of the wifi buffer allotment (in days). Will be used to
     * ignore brief windows/times of wifi availability for those times when user
     * queues up a request.
     *
     * @param n_WifiBufferInDays
     *            Number of days a wifi only request may wait before it is
     *            executed on any network.
     */
    public void setWifiOnlyBuffer(int n_WifiBufferInDays) {
        // Only positive day counts are accepted. Anything else keeps the previous buffer.
        if (n_WifiBufferInDays > 0) {
            WIFI_ONLY_BUFFER = n_WifiBufferInDays;
        } else {
            Log.w(LOG_TAG, "Unable to alter wifi buffer, supplied value is 0 or less");
        }
    }

    /**
     * Build the http client.
     *
     * @return The http client object.
     */
    private HttpClient buildClient() {
        final HttpParams params = new BasicHttpParams();

        /* Set the http version */
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, false);

        /* Set socket and connection timeout */
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);

        /* Register schemes HTTP and HTTPS */
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // Every request builds its own client and connection manager, so no connections are shared
        // between requests.
        final ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(manager, params);
    }

    /**
     * Generically check for an available network.<br/>
     * <br/>
     * This method is variable reliant on the mContext variable which is
     * generated from the init() method (initialize DB).
     *
     * @return True if the network is present, false otherwise.
     * @see {@link #init(Context)}
     */
    private boolean hasActiveNetwork() {
        return getNetworkInfo() != null;
    }

    /**
     * Surface the network info object that allos us to identify fine grained information
     * on a connection state.
     *
     * @return The {@link NetworkInfo} object.
     */
    private NetworkInfo getNetworkInfo() {
        NetworkInfo info = null;
        if (mContext == null) {
            // Without init(), every network check fails. Immediate requests are then cancelled and
            // queues are not processed.
            Log.w(LOG_TAG, "Active network is missing a valid context, will always fail");
        } else {
            final ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = connectivityManager.getActiveNetworkInfo();
        }
        return info;
    }

    /**
     * Main execution method of this singleton class. Should be invoked by any
     * {@link BaseClient} to publish a request for execution, or to persist the
     * request to the DB for later execution.
     *
     * @param n_Request
     *            The request object to process.
     * @param initiator
     *            The initiating client.
     */
    @SuppressWarnings("rawtypes")
    public void executeRequest(final BaseRequest<?> n_Request, final ClientDispatchHandler initiator) {
        // Requests that are already cancelled are dropped silently, whether immediate or not.
        if (!n_Request.isCancelled()) {
            if (n_Request.isImmediate()) {
                if (hasActiveNetwork()) {
                    // The burst is posted to the background thread, so observers are notified off
                    // the caller's thread, in parallel with the immediate request itself.
                    mBackgroundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendPiggyBackBurst(initiator);
                        }
                    });
                    mImmediateExecutor.execute(new RequestTask(n_Request));
                } else {
                    // Without an active network, an immediate request is failed with code 600 and
                    // cancelled instead of being persisted.
                    n_Request.setError(BaseRequest.SC_INTERNAL_CLIENT_ERROR, "No active network");
                    n_Request.cancel();
                }
            } else {
                if (DBHelper.INSTANCE.isInitialized()) {
                    mBackgroundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            /**
                             * Removal of the listener will prevent any dead object from
                             * being serialized.
                             */
                            n_Request.setListener(null);
                            ObjectOutputStream ooStream = null;
                            try {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                ooStream = new ObjectOutputStream(bos);
                                // The whole request graph must be Serializable. An IOException
                                // here is logged and the request is not stored.
                                ooStream.writeObject(n_Request);

                                // The stored client id is the initiator's class name.
                                // executeRequestQueue and getRequestCount look rows up by the same
                                // class name, so the two must stay consistent. A null initiator
                                // files rows under UnknownClientOwner's class name.
                                String clientName = initiator == null ? mUnknownClientOwner.getClass().getName() : initiator.getClass().getName();
                                DBHelper.INSTANCE.getRequestDao().insert(
                                        new Request(null, clientName, bos.toByteArray(),
                                                n_Request.getPriority().ordinal(), n_Request.isWifiOnly(), System.currentTimeMillis()));
                                Log.i(LOG_TAG, "Storing non-immediate request for client: " + clientName);

                            } catch (IOException ioEx) {
                                Log.e(LOG_TAG, "IO Exception writing object to stream: " + ioEx.toString());
                            } finally {
                                if (ooStream != null) {
                                    try {
                                        ooStream.close();
                                    } catch (IOException e) {
                                        Log.e(LOG_TAG, "IO Exception closing object stream: " + e.getMessage());
                                    }
                                }
                            }

                        }
                    });
                } else {
                    Log.e(LOG_TAG, "Unable to persist non-immediate request, connection manager requires init()");
                }
            }
        }
    }

    /**
     * Utility method used to, on a successful immediate request, trigger process
     * of all requests currently waiting to be executed. A.K.A. - The Piggy Back
     * Manager :)
     *
     * @param initiator
     *            The initiating client instance.
     */
    private synchronized void sendPiggyBackBurst(final ClientDispatchHandler initiator) {
        // Observers are notified only while the burst timer is armed. After that the timer stays
        // off until the in-memory queue drains and remove() restarts it.
        if (mBurstTimer != null) {
            notifyStateChange();
            Log.i(LOG_TAG,
                    "Notifying observers of piggy-back burst from: "
                            + ((initiator == null) ? "ad-hoc immediate request" : initiator.getClass().getName()));
        }
        cancelBurstTimer();
    }

    /**
     * Sets state to changed and notifies observers
     */
    private synchronized void notifyStateChange() {
        setChanged();
        notifyObservers();
    }

    /**
     * This method surfaces the request count for a specific client name (the
     * client's class name). This will allow the app to identify requests that
     * have not yet been executed.
     *
     * @param n_ClientOwner
     *            The client class name.
     * @return The number of requests persisted to the DB. 0 if the client name
     *         is not found, or if there are none.
     */
    public int getRequestCount(final String n_ClientOwner) {
        // Returns 0 when the DB is not initialized or the name is null, instead of querying.
        return (DBHelper.INSTANCE.isInitialized() && n_ClientOwner != null) ?
                DBHelper.INSTANCE.getRequestDao().queryBuilder()
                    .where(RequestDao.Properties.ClientId.eq(n_ClientOwner)).list().size() : 0;
    }

    /**
     * Remove a {@link BaseRequest} from the DB.
     *
     * @param n_RequestId
     *            Id to the DB record for the request.
     */
    public void dropRequestFromDB(final long n_RequestId) {
        if (DBHelper.INSTANCE.isInitialized()) {
            DBHelper.INSTANCE.mRequestDao.deleteByKey(n_RequestId);
        }
    }

    /**
     * Execute requests currently queued within the DB based on the incoming
     * client and specific dispatch settings. Also takes into account states
     * where, instead of {@link NetworkInfo} settings, we can use the last
     * successful execution date.
     *
     * @param n_ClientInstance
     *            The incoming client requesting DB based request execution.
     * @param n_LimitQueueBy
     *            Limit of how many requests to execute.
     * @param n_IsWifiChecked
     *            Whether or not we want wifi only execution. If we do, we'll
     *            use the supplied date reference to check if executions need
     *            to be processed.
     * @param n_LastWifiCheckTimeStamp
     *            Timestamp of the last known execution of the client. Used to
     *            limit queue execution based on supplied buffer constants.
     */
    public void executeRequestQueue(final ClientDispatchHandler n_ClientInstance,
            final int n_LimitQueueBy, final boolean n_IsWifiChecked, final long n_LastWifiCheckTimeStamp) {
        if (hasActiveNetwork() && DBHelper.INSTANCE.isInitialized()) {
            // The idle timer is stopped while this client's queue is being dispatched. It is
            // restarted from RequestQueue.remove once the dispatched tasks finish.
            cancelBurstTimer();

            List<BaseRequest<?>> queue = new ArrayList<BaseRequest<?>>();
            final RequestDao dao = DBHelper.INSTANCE.getRequestDao();
            List<Request> records = null;
            final String clientName = n_ClientInstance.getClass().getName();

            Log.i(LOG_TAG, "execute requests for client: " + clientName
                            + ", wifiOnlyFlag: " + n_IsWifiChecked);

            // getNetworkInfo() is only dereferenced after hasActiveNetwork() returned true above.
            // Wifi-only filtering applies only when the caller asks for it and the active network
            // is not wifi.
            if (getNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI && n_IsWifiChecked) {

                Log.i(LOG_TAG, "network: NOT wifi");

                // A non-positive or missing timestamp becomes 0, so the cutoff below goes negative
                // and no wifi-only row can pass the "created < ?" test. On a non-wifi network,
                // only rows not flagged wifi-only are then picked.
                final long lastChecked = (n_LastWifiCheckTimeStamp > 0) ? n_LastWifiCheckTimeStamp : 0L;
                // WIFI_BUFFER_MODIFIER is a long, so the product is computed in long arithmetic.
                // For example, 30 days gives 2,592,000,000 ms, which would overflow an int.
                final long wifiBuffer = WIFI_BUFFER_MODIFIER * WIFI_ONLY_BUFFER;

                StringBuilder builder = new StringBuilder();
                builder.append("where ");
                builder.append(RequestDao.Properties.ClientId.columnName).append(" = ? ").append("and ");
                builder.append("(");
                builder.append(RequestDao.Properties.WifiOnly.columnName).append(" = 0 ").append("or ");
                builder.append(RequestDao.Properties.Created.columnName).append(" < ?) ");
                builder.append("order by ");
                builder.append(RequestDao.Properties.Priority.columnName).append(" desc ");
                builder.append("limit ?");

                // The second argument is the cutoff: last check time minus the buffer. With a one
                // day buffer (86,400,000 ms) and a last check at 200,000,000, a wifi-only row runs
                // on a non-wifi network only if it was created before 113,600,000. The limit is
                // passed as a string bind value.
                records = dao.queryRaw(builder.toString(), clientName, String.valueOf(lastChecked - wifiBuffer), String.valueOf(n_LimitQueueBy));

            } else  {
                Log.i(LOG_TAG, "network: wifi");
                records = dao.queryBuilder().where(RequestDao.Properties.ClientId.eq(clientName))
                        .orderDesc(RequestDao.Properties.Priority).limit(n_LimitQueueBy).list();
            }

            for (final Request record : records) {
                // Rows with no payload are skipped and left in the DB.
                if (record.getData() == null || record.getData().length <= 0) {
                    continue;
                }

                ObjectInputStream oIStream = null;
                try {
                    oIStream = new ObjectInputStream(new ByteArrayInputStream(record.getData()));
                    // If a row fails to deserialize, it is logged and skipped. Its row stays in
                    // the DB and is picked up again on the next call.
                    final BaseRequest<?> reqObject = (BaseRequest<?>) oIStream.readObject();

                    /**
                     * We set a tracking ID which allows us to clear the DB
                     * records with a known id.
                     */
                    reqObject.setTrackingId(record.getId());
                    queue.add(reqObject);
                } catch (StreamCorruptedException sce) {
                    Log.e(LOG_TAG, "Stream corrupted while reading object stream: " + sce.getMessage());
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IO Exception reading object from stream: " + e.getMessage());
                } catch (ClassNotFoundException cnfEx) {
                    Log.e(LOG_TAG, "Class not found re-inflating object: " + cnfEx.getMessage());
                } finally {
                    if (oIStream != null) {
                        try {
                            oIStream.close();
                        } catch (IOException ioEx) {
                            Log.e(LOG_TAG, "IO Exception closing object stream: " + ioEx.getMessage());
                        }
                    }
                }
            }

            // The client may filter, reorder or replace the list, and it may return null; both
            // null and empty lists dispatch nothing.
            queue = n_ClientInstance.preQueueDispatch(queue);
            if (queue != null && queue.size() > 0) {
                synchronized (this) {
                    for (final BaseRequest<?> request : queue) {
                        if (!request.isCancelled()) {
                            // Constructing the task registers a non-immediate request in the in-memory
                            // queue, so it must happen before execution.
                            final RequestTask task = new RequestTask(request);
                            if (request.isImmediate()) {
                                mImmediateExecutor.execute(task);
                            } else {
                                mNonImmediateExecutor.execute(task);
                            }
                        }
                    }
                }
            }
        } else {
            Log.w(LOG_TAG, "No active network, or connection manager requires init() in order process client queues");
        }
    }

    /**
     * This method starts or restarts the burst timer to fire. There is a
     * built-in default idle/inactive interval of two minutes. We include a hook
     * method to allow this duration to be configured by the client as needed.
     */
    public synchronized void restartBurstTimer() {
        cancelBurstTimer();
        try {
            Log.i(LOG_TAG, "Restarting burst timer");
            mBurstTimer = new Timer();
            // The task repeats every BURST_INTERVAL until cancelled, not just once. A non-positive
            // interval makes scheduleAtFixedRate throw IllegalArgumentException, which is caught
            // below, leaving no timer armed.
            mBurstTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    notifyStateChange();
                    Log.i(LOG_TAG, "Burst notification to observing clients sent");
                }
            }, BURST_INTERVAL, BURST_INTERVAL);
            Log.i(LOG_TAG, "Burst timer has been started");
        } catch (IllegalArgumentException illArgEx) {
            Log.e(LOG_TAG, illArgEx.getMessage());
        } catch (IllegalStateException illStateEx) {
            Log.e(LOG_TAG, illStateEx.getMessage());
        }
    }

    /**
     * Cancels the timing by cancelling the timer and allowing JVM gc to collect
     * it later.<br>
     * There is a small chance a request has already been made and gets executed
     * after this gets called, however it's probability is low and better
     * handled at the client side.
     */
    private synchronized void cancelBurstTimer() {
        if (mBurstTimer != null) {
            mBurstTimer.cancel();
            mBurstTimer.purge();
            mBurstTimer = null;

            Log.i(LOG_TAG, "Cancelled burst timer");
        }
    }

    /**
     * Method used to alter the interval we wait to begin a burst as long as
     * only system(installed applications) remains idle.
     *
     * @param n_IntervalInMilliseconds
     *            The interval to elapse in order for the callback to be
     *            invoked.
     */
    public synchronized void setBurstTimer(long n_IntervalInMilliseconds) {
        // The new interval is not validated. It takes effect only on the next restartBurstTimer()
        // call; a timer already running keeps its old period.
        BURST_INTERVAL = n_IntervalInMilliseconds;
    }

    /**
     * Closes the DB connection when this instance is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // The DB is closed in a try block so super.finalize() still runs if close() throws.
            DBHelper.INSTANCE.close();
        } finally {
            super.finalize();
        }
    }

}
