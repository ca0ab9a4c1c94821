package com.meldelix.core.net;

import android.content.Context;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Primary interface for all HTTP requests executed through the ZNet system.
 * Here, we set headers, add requests to the queue, provide access to the base
 * url, queue size, etc...
 * 
 */
public abstract class BaseClient implements Observer, ClientDispatchHandler
{
    private static final String LOG_TAG = "BaseClient";
    private String              mBaseUrl;
    private String              mClientName;
    /**
     * Batch size passed to executeRequestQueue on every flush. setQueueSize stores any int
     * unchanged, including zero or negative values.
     */
    private int                 MAX_QUEUE_SIZE = 10;
    /**
     * A shared singleton, so all clients queue into one manager. Requests are counted per client
     * name.
     */
    private ConnectionManager   mConnectionManager = ConnectionManager.INSTANCE;
    private boolean             mIsWifiOnly        = false;
    private Map<String, String> mHeaders           = new HashMap<String, String>();

    /**
     * Constructor (must be implemented by child classes)
     * @param context
     */
    public BaseClient(final Context context) 
    {
        // Fails fast, so the manager is always initialised before anything is queued.
        if (null == context)
        {
            throw new IllegalArgumentException("Context required for ZNet client");
        }
        // The application context keeps the singleton from holding an Activity.
        mConnectionManager.init(context.getApplicationContext());
        // The manager keeps a reference to this client while it is registered, and every
        // notification flushes it.
        mConnectionManager.addObserver(this);
        // The fully-qualified name of the concrete subclass, so instances of one subclass share
        // one request count.
        mClientName = getClass().getName();
        Log.i(LOG_TAG, "New client created, name: " + mClientName);
    }

    /**
     * Add an http header to the request before it's executed
     * @param name the header's name identifier (e.g. Content-Type)
     * @param value the value of the header (e.g. application/json)
     */
    public void addHeader(final String name, final String value) 
    {
        // Null names or values are dropped with a warning. An existing name has its value
        // replaced.
        if (name != null && value != null) 
        {
            mHeaders.put(name, value);
        } 
        else 
        {
            Log.w(LOG_TAG, "header name or value is null, ignored...");
        }
    }

    /**
     * Get the value of an existing http header (if it exists)
     * @param name the header name
     * @return the value of the header id'd by name. If the header does not exist,
     *         null is returned
     */
    public String getHeaderValue(final String name) 
    {
        return mHeaders.get(name);
    }

    /**
     * Get all stored header keys
     * @return An objet array containing all stored header key strings
     */
    public Object[] getHeaderKeys() 
    {
        // A snapshot array in unspecified HashMap order. Later addHeader calls do not change it.
        return mHeaders.keySet().toArray();
    }

    /**
     * Get the total number of headers to be applied to the request
     * @return the total number of headers configured on this client
     */
    public int getHeaderCount() 
    {
        return mHeaders.size();
    }

    /**
     * Sets the default endpoint for the client.
     * @param baseUrl the default endpoint as a url string
     */
    public void setBaseUrl(final String baseUrl) 
    {
        mBaseUrl = baseUrl;
    }

    /**
     * Access the defined endpoint by the client
     * @return get defined base url
     */
    public String getBaseUrl() 
    {
        return mBaseUrl;
    }

    /**
     * Wifi Only Switch
     * @description Enables the use of Wifi only acccess to send requests.
     */
    public void enableWifiOnly() 
    {
        mIsWifiOnly = true;
    }

    /**
     * Wifi Only Switch (inverse)
     * @description Turns off Wi-Fi only option on this particular client.
     *              See {@link BaseClient#enableWifiOnly()}
     */
    public void disableWifiOnly() 
    {
        mIsWifiOnly = false;
    }

    /**
     * Inquiry method to look at the client's Wi-Fi only switch.
     * @return true if enabled (requests only send via Wi-Fi), false otherwise
     */
    public boolean isWifiOnly() 
    {
        return mIsWifiOnly;
    }

    /**
     * Returns the max number of requests to execute in a single batch 
     * on this client
     * @return int indicating the configured max queue size for the client
     */
    public synchronized int getQueueSize() 
    {
        return MAX_QUEUE_SIZE;
    }

    /**
     * Adds request to the pending requests maintained in {@link ConnectionManager}
     * @param request a configured request ready for execution
     */
    public void addRequestToQueue(final BaseRequest<?> request) 
    {
        // When the request runs is up to ConnectionManager. This client is passed as its dispatch
        // handler.
        mConnectionManager.executeRequest(request, this);
    }

    /**
     * Set the max queue size for the client
     * @param queueSize int defining max batch size
     */
    public synchronized void setQueueSize(final int queueSize) 
    {
        MAX_QUEUE_SIZE = queueSize;
    }
    
    /**
     * Access the request count via {@link ConnectionManager}
     * @return int defining the count of requests waiting to be executed
     */
    public int getRequestCount()
    {
    	return mConnectionManager.getRequestCount(mClientName);
    }

    @Override
    public synchronized void update(Observable observable, Object observerData)
    {
        // Only notifications from ConnectionManager trigger a flush. Others are ignored.
        if (observable instanceof ConnectionManager)
        {
            // Runs while holding this client's lock, since update is synchronized.
            flush();
            Log.i(LOG_TAG, "responding to observable update");
        }
    }

    /**
     * Flushing queue will only execute request pool at the 
     * pre-configured batch size
     */
    public void flush()
    {
        // Batch size, the Wi-Fi flag and the time in milliseconds are read at call time. Later
        // changes do not affect this batch.
        mConnectionManager.executeRequestQueue(this, MAX_QUEUE_SIZE, mIsWifiOnly, System.currentTimeMillis());
    }
}
