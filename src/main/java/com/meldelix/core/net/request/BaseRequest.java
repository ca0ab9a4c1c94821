package com.meldelix.core.net.request;

import android.net.Uri;

import com.meldelix.core.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

/**
 * This class can be overridden to create HTTP requests.
 *
 */
public abstract class BaseRequest<Response> implements Serializable {
    /**
     * Error code used for failures that happen on the client side (no client or request, protocol
     * or I/O errors), kept above the standard HTTP status range so it never collides with a server
     * status.
     */
    private static final String LOG_TAG = "BaseRequest";
    public static final int SC_INTERNAL_CLIENT_ERROR = 600;

    public static enum Type {
        GET,
        PUT,
        POST,
    }

    public static enum Priority {
        VeryLow,
        Low,
        Normal,
        High,
        VeryHigh
    }

    /** Current URL for the Request */
    protected String mUrl;

    /** @serial */
    private static final long serialVersionUID = -4396740160093087524L;

    /** @serial */
    private boolean mIsImmediate = true;

    /** @serial */
    private HttpResponse mResponse = null;

    /** @serial */
    private int mErrorCode = 0;

    /** @serial */
    private String mErrorMessage;

    /** @serial
     * Callback Listener
     */
    private ResponseListener<Response> mListener;

    /** @serial
     * Priority
     */
    private Priority mPriority = Priority.Normal;

    /** @serial
     * Current request cancelled
     */
    private boolean mIsCancelled = false;

    /* @serial */
    private Type mRequestType = null;

    /* @serial */
    private Map<String, String> mHeaders = new HashMap<String, String>();

    /* @serial */
    private Map<String, String> mParams = new HashMap<String, String>();

    /** @serial
     * Http Entity bytes for posts and puts
     */
    private byte[] mHttpEntityBytes = null;

    /** @serial
     * Defined if this specific request should always be done
     * over WIFI
     */
    private boolean mIsWifiOnly = false;

    /** @serial
     * Used to identify a specific request
     */
    private long mTrackingId = -1;

    /**
     * Not read anywhere in this class; subclasses may set and use it.
     */
    protected long mRequestPointer = 0;

    /**
     * Constructor used for requests without a listener
     *
     * @param url Interface full url
     * @param requestType enum with Request Type
     * @param parameters query parameters appended to the url for GET calls
     */
    public BaseRequest(String url, Type requestType, Map<String, String> parameters) {
        this.mUrl = url;
        this.mRequestType = requestType;
        // Requests built without a listener are not immediate, while the listener constructor
        // below makes them immediate.
        this.mIsImmediate = false;
        this.mListener = null;
        if (parameters != null) {
            // A caller's map is kept by reference, not copied, so later changes to it show up in
            // the GET query string.
            this.mParams = parameters;
        }
    }

    /**
     * Base request constructor
     *
     * @param url Interface full url
     * @param requestType enum with Request Type
     * @param parameters query parameters appended to the url for GET calls
     * @param listener ResponseListener implementation to handle responses
     */
    public BaseRequest(String url, Type requestType, Map<String, String> parameters, ResponseListener<Response> listener) {
        this.mUrl = url;
        this.mRequestType = requestType;
        this.mIsImmediate = true;
        this.mListener = listener;
        if (parameters != null) {
            this.mParams = parameters;
        }
    }


    public Map<String,String> getParams() {
        return mParams;
    }
    
    /**
     * Setter for the trackingId
     *
     * @param trackingId tracking id to use
     */
    public void setTrackingId(long trackingId) {
        this.mTrackingId = trackingId;
    }


    /**
     * Getter for the associated trackingId
     *
     * @return {@link long} trackingId
     */
    public long getTrackingId() {
        return this.mTrackingId;
    }

    /**
     * Enable wifi only request
     */
    public void enableWifiOnly() {
        this.mIsWifiOnly = true;
    }

    /**
     * Change Wifi Only configuration for this request
     */
    public void disableWifiOnly() {
        this.mIsWifiOnly = false;
    }

    /**
     * Returns true if this request can only be performed over wifi
     *
     * @return {@link boolean}
     */
    public boolean isWifiOnly() {
        return mIsWifiOnly;
    }

    /**
     * Return true if this request is cancelled
     * @return {@link boolean}
     */
    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Changes the request priority
     * @param priority {@link Priority}
     */
    public void setPriority(Priority priority) {
        this.mPriority = priority;
    }

    /**
     * Returns the priority for this request
     * @return {@link Priority}
     */
    public Priority getPriority() {
        return mPriority;
    }

    /**
     * Convenience method to add a header
     *
     * @param name name of the header
     * @param value value of the header
     */
    public void addHeader(String name, String value) {

        // A null name or value is dropped with a warning, so a header never ends up holding null.
        if (name != null && value != null) {
            mHeaders.put(name, value);
        } else {
            Log.w(LOG_TAG, "header name or value is null, ignored...");
        }
    }

    /**
     * Convenience method for getting a header value
     *
     * @param name header name to fetch
     * @return header value
     */
    public String getHeaderValue(String name) {
        return mHeaders.get(name);
    }

    /**
     * Convenience method fir removing a header value
     *
     * @param name Header to remove
     */
    public void removeHeaderValue(String name) {
        mHeaders.remove(name);
    }

    /**
     * Sets the Request headers
     *
     * @param headers {@link java.util.Map}
     */
    protected void setHeaders(Map<String, String> headers) {
        // Replaces the header map wholesale, so headers added before this call are lost; a null
        // map makes execute throw when it reads the headers.
        mHeaders = headers;
    }


    /**
     * Getter for HttpResponse object
     *
     * @return HttpResponse
     */
    protected HttpResponse getResponse() {
        return mResponse;
    }

    /**
     * Return true if this request has errors.
     *
     * @return {@link boolean}
     */
    protected boolean hasErrors() {
        // Any non-zero code counts as an error, both HTTP statuses outside 2xx and
        // SC_INTERNAL_CLIENT_ERROR.
        return mErrorCode != 0;
    }

    /**
     * Get Current Error Code for this request
     *
     * @return {@link int}
     */
    protected int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Get Current Error Message for this request
     *
     * @return {@link String}
     */
    protected String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Getter for ResponseListener
     *
     * @return what is in mListener
     */
    public ResponseListener<Response> getListener() {
        return mListener;
    }


    public void setListener(ResponseListener<Response> listener) {
        mListener = listener;
    }


    /**
     * @return true if there is a listener
     */
    protected boolean hasListener() {
        return mListener != null;
    }


    /**
     * Called after the request has been executed to deliver the result
     *
     */
    abstract public void onPostExecute();


    /**
     * Sets the HttpEntity bytes for POST and PUT requests
     *
     * @param httpEntityBytes {@link byte[]}
     */
    public void setBody(byte[] httpEntityBytes) {
        this.mHttpEntityBytes = httpEntityBytes;
    }


    /**
     * Returns the body bytes
     *
     * @return {@link byte[]}
     */
    public byte[] getBody() {
        return mHttpEntityBytes;
    }


    /**
     * onPreExecute Method called right before the request is executed.
     *
     * Override method with your custom onPreExecute code
     *
     * @param httpRequest {@link HttpRequestBase}
     */
    public void onPreExecute(HttpRequestBase httpRequest) {
    }


    /**
     * Executes the request
     *
     * @param httpClient
     */
    public void execute(HttpClient httpClient) {
        // This stays null if the URL is null, the type is unset, or construction throws; execute
        // then records SC_INTERNAL_CLIENT_ERROR below.
        HttpRequestBase httpRequest = null;

        if (mUrl != null) {
            try {
                if (mRequestType == Type.GET) {
                    if (mParams != null) {
                        Uri parsedUrl = Uri.parse(mUrl);
                        Uri.Builder uribldr = parsedUrl.buildUpon();
                        Set<String> keySet = mParams.keySet();
                        for(String key: keySet) {
                            // Entries with a null key or a null value are skipped and never sent.
                            if (key != null && mParams.get(key) != null) {
                                uribldr.appendQueryParameter(key, mParams.get(key));
                            }
                        }
                        try {
                            httpRequest = new HttpGet(uribldr.build().toString());
                        } catch(UnsupportedOperationException e) {
                            Log.e(LOG_TAG, "Operation unsupported in constructing GET: " + e.getMessage());
                        }
                    } else {
                        httpRequest = new HttpGet(mUrl);
                    }
                } else if (mRequestType == Type.PUT) {
                    httpRequest = new HttpPut(mUrl);
                } else if (mRequestType == Type.POST) {
                    httpRequest = new HttpPost(mUrl);
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        } else {
            Log.e(LOG_TAG, "Interface URL is invalid, request is null");
        }

        // Headers are added only after a request object exists; setting them earlier would fail
        // with a null request.
        if (httpClient != null && httpRequest != null) {
            Set<String> keySet = mHeaders.keySet();
            for(String key: keySet) {
                if (key != null && mHeaders.get(key) != null) {
                    httpRequest.addHeader(key, mHeaders.get(key));
                }
            }

            // The cast only holds because just PUT and POST reach this branch, and both requests
            // carry a body.
            if ((mRequestType == Type.POST || mRequestType == Type.PUT) && mHttpEntityBytes != null) {
                ((HttpEntityEnclosingRequestBase)httpRequest).setEntity(new ByteArrayEntity(mHttpEntityBytes));
            }

            // This is a NOP for standard BaseRequest,
            // but enables subclasses to finalize request data
            // before sending the request.
            onPreExecute(httpRequest);

            // Only a status outside 200-299 is an error; 3xx counts as a failure too.
            try {
                mResponse = httpClient.execute(httpRequest);
                if (mResponse != null) {
                    if ((mResponse.getStatusLine().getStatusCode() < 200 || mResponse.getStatusLine().getStatusCode() >= 300)) {
                       // An error set earlier, for example in onPreExecute, takes priority over
                       // the HTTP status.
                       if (mErrorCode == 0) {
                           setError(mResponse.getStatusLine().getStatusCode(), mResponse.getStatusLine().toString());
                           Log.e(LOG_TAG, mResponse.getStatusLine().toString());
                       }
                    }
                }
            } catch (ClientProtocolException e) {
                setError(SC_INTERNAL_CLIENT_ERROR, e.getMessage());
                Log.e(LOG_TAG, e.getMessage());
            } catch (IOException e) {
                setError(SC_INTERNAL_CLIENT_ERROR, e.getMessage());
                Log.e(LOG_TAG, e.getMessage());
            }

        } else {
            String errorMessage = "Client and/or request object invalid";
            setError(SC_INTERNAL_CLIENT_ERROR, errorMessage);
            Log.e(LOG_TAG, errorMessage);
        }
    }


    /**
     * Cancel this request
     */
    public void cancel() {
        // Cancelling tells the listener through onError with whatever error is currently stored,
        // which is code 0 and a null message if nothing failed yet.
        mIsCancelled = true;
        if (mListener != null) {
            mListener.onError(mErrorCode, mErrorMessage, null);
        }
    }


    public boolean isImmediate() {
        return mIsImmediate;
    }

    public void setIsImmediate(boolean isImmediate) {
        this.mIsImmediate = isImmediate;
    }

    /**
     * Public so outside code can mark a request as failed; any non-zero code makes hasErrors true.
     */
    public void setError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }
}
