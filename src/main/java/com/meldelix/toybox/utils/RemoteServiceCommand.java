/*
 * Base for one HTTP exchange: a subclass supplies TaskParameters (URL, method, body and body
 * types), extra headers and parsers. doWork builds and sends the request, unzips a gzip reply, and
 * routes the body by its response BodyType: to parseJson, parseJsonArray, parseXml or parseBinary
 * on a 2xx status, or to the matching parse*Errors hook otherwise. Outcomes are kept in fields
 * (mResult, mErrorCode, mErrorMessage) that callers read after execute returns, and byte counts
 * and timings go to CIPROManager and the performance metric manager. Hooks are meant to run in the
 * order preExecute, execute, postExecuteOnCurrentThread, postExecuteOnCallbackThread, as run does
 * on one thread.
 */
package com.meldelix.toybox.utils;

import android.content.Context;

import com.meldelix.toybox.R;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ToyboxConstants;
import com.meldelix.toybox.analytics.CIPROManager;
import com.meldelix.toybox.analytics.GameModeManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result is the type the subclass's parsers produce; Runnable lets the whole lifecycle run
 * synchronously through run().
 */
public abstract class RemoteServiceCommand<Result> implements Runnable{
    /**
     * Body type that the results in the body of the HTTP request will be.
     */
    public enum BodyType {
        /**
         * As a response type, None skips reading the body: a 2xx reply returns null with no error,
         * while any other status is recorded from the status line.
         */
        None,
        JSON,
        JSONArray,
        XML ,
    /**
     * Body type for url attributes.
     */
        FormEncoded,
        /**
         * As a request type, Binary sets no Content-Type header but still sends getRequestBody()
         * as a string entity.
         */
        Binary  //raw byte array
    };

    private static final String LOG_TAG = RemoteServiceCommand.class.getSimpleName();
    private static final int MAX_DEBUG_LINES = 250;

    /**
     * CONTENT_TYPE const.
     */
    private static final String CONTENT_TYPE = "Content-Type";

    /**
     * SC_418.
     */
    public static final int SC_418 = 418;

    /**
     * SC_INTERNAL_CLIENT_ERROR.
     */
    public static final int SC_INTERNAL_CLIENT_ERROR = 600;

    /**
     * SC_NO_NETWORK_ERROR.
     */
    public static final int SC_NO_NETWORK_ERROR = 601;

    /**
     * SC_NO_RESPONSE_ERROR.
     */
    public static final int SC_NO_RESPONSE_ERROR = 602;

    /**
     * Set by execute; stays null on any failure, on a None response, and when the body text comes
     * back null.
     */
    protected Result mResult = null;
    /**
     * 0 means no error; doWork checks for 0 after the error hooks so that a code a hook set is not
     * overwritten by the HTTP status.
     */
    protected int mErrorCode = 0;
    protected String mErrorMessage = null;

    /**
     * These counts are characters of the URL, body, header names and values, not encoded wire
     * bytes.
     */
    protected long mBytesSent = 0L;
    protected long mBytesReceived = 0L;
    protected long mRequestDuration = 0L;
    /**
     * Only set when a text body is parsed successfully; it is not reset between requests.
     */
    protected int mParseDuration = 0;

    protected Context mContext = null;

    /**
     * RemoteServiceCommand
     *
     * @param xiContext Context
     */
    public RemoteServiceCommand(Context xiContext) {
        // A null context is accepted here; doWork then fails with SC_INTERNAL_CLIENT_ERROR and
        // "context is null".
        if (xiContext != null) {
            this.mContext = xiContext.getApplicationContext();
        }
    }

    /**
     * addCustomHeaders
     * Implement this method to add additional HTTP Headers
     *
     * @param xiRequest the HttpRequest
     */
    protected abstract void addCustomHeaders(HttpRequest xiRequest);

    /**
     * getParameters
     *
     * @return TaskParameters
     */
    protected abstract TaskParameters getParameters();

    /**
     * parseXml
     *
     * @param xiXmlString xml string
     * @return the result
     * @throws IOException on error
     */
    protected abstract Result parseXml(String xiXmlString) throws IOException;

    /**
     * parseBinary
     *
     * @param xiData byte[]
     * @return the result
     * @throws IOException on error
     */
    protected Result parseBinary(byte[] xiData) throws IOException {
        // With no override, a successful binary response yields a null result and no error code.
        return null; // stub
    }

    /**
     * parseJson
     *
     * @param xiJsonObject jsonobject
     * @return result
     * @throws JSONException on error
     */
    protected abstract Result parseJson(JSONObject xiJsonObject) throws JSONException;

    /**
     * parseJsonArray
     *
     * @param xiJsonArray json array
     * @return result
     * @throws JSONException on error
     */
    protected abstract Result parseJsonArray(JSONArray xiJsonArray) throws JSONException;

    /**
     * readCustomHeaders
     * Implement this method to read custom HTTP Headers
     *
     * @param xiResponse HttpResponse
     */
    protected abstract void readCustomHeaders(HttpResponse xiResponse);

    /**
     * parseJsonErrors
     * parses the body of a failed JSON response
     */
    protected abstract void parseJsonErrors(JSONObject xiJsonObject) throws JSONException;

    /**
     * parseJsonArrayErrors
     * parses the body of a failed JSON array response
     */
    protected abstract void parseJsonArrayErrors(JSONArray xiJsonArray) throws JSONException;

    /**
     * parseXmlErrors
     * parses the body of a failed XML response
     */
    protected abstract  void parseXmlErrors(String xiXmlString) throws IOException;

    /**
     * parseBinaryErrors
     * parses the body of a failed binary response
     */
    protected  void parseBinaryErrors(byte[] xiData) throws IOException {}//stub


    /**
     * TaskParameters
     */
    public abstract class TaskParameters {

        /**
         * TaskParameters is an inner class, so each instance is tied to its command; doWork
         * fetches it once per request and reads its getters many times.
         */
        protected TaskParameters() {}

        public abstract String getRequestBody();

        public abstract String getUrl();

        public abstract String getHttpMethod();

        public abstract BodyType getRequestBodyType();

        public abstract BodyType getResponseBodyType();
    }

    /**
     * preExecute()
     * Override this method if perform work on UI thread before performing execute in background
     */
    public void preExecute() { }

    /**
     * cancel()
     * Override this method in order to cancel a pending request
     */
    public void cancel() { }

    /**
     * execute
     *
     * @return Result
     */
    public Result execute() {
        // The result is stored as well as returned, so getResult gives the same value after the
        // call.
        mResult = doWork();
        return mResult;
    }

    /**
     * doWork
     *
     * @return result
     */
    private Result doWork() {
        // Counters and the error state are reset so a reused command reports only its latest request.
        mErrorCode = 0;
        mErrorMessage = null;
        mRequestDuration = 0;
        mBytesSent  = 0;
        mBytesReceived = 0;

        // Checks run in this order: parameters, context, network. Each failure returns null with
        // the error set, before any HTTP client is built.
        TaskParameters taskParams = getParameters();
        if (null == taskParams) {
            setError(SC_INTERNAL_CLIENT_ERROR, "invalid TaskParameters");
            return null;
        }

        if (null == mContext) {
            setError(SC_INTERNAL_CLIENT_ERROR, "context is null");
            return null;
        }

        // No request is attempted without an active network, and the message comes from a
        // localized string resource.
        if (!Reachability.hasActiveNetwork(mContext)) {
            setError(SC_NO_NETWORK_ERROR, mContext.getString(R.string.txt_no_network));
            return null;
        }


        // A fresh client is made for every request, with connect and socket timeouts and buffer
        // size taken from ToyboxConstants.
        HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), ToyboxConstants.NETWORK_REQUEST_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), ToyboxConstants.NETWORK_REQUEST_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(httpClient.getParams(), ToyboxConstants.NETWORK_BUFFER_SIZE);

        try {

            HttpRequestBase request = null;

            // Only POST, PUT, DELETE and GET are built; any other method returns null with
            // SC_INTERNAL_CLIENT_ERROR.
            if (taskParams.getHttpMethod() == "POST") {
                HttpPost httpPost = new HttpPost(taskParams.getUrl());
                request = httpPost;
            } else if (taskParams.getHttpMethod() == "PUT") {
                HttpPut httpPut = new HttpPut(taskParams.getUrl());
                request = httpPut;
            } else if (taskParams.getHttpMethod() == "DELETE") {
                HttpDelete httpDelete = new HttpDelete(taskParams.getUrl());
                request = httpDelete;
            } else if (taskParams.getHttpMethod() == "GET") {
                HttpGet httpGet = new HttpGet(taskParams.getUrl());
                request = httpGet;
            } else {
                setError(SC_INTERNAL_CLIENT_ERROR, "Unsupported HttpMethod");
                return null;
            }

            // set the content type
            if (taskParams.getHttpMethod() == "POST" || taskParams.getHttpMethod() == "PUT") {
                ((HttpEntityEnclosingRequestBase) request).getParams().setParameter("http.protocol.expect-continue", false);

                // Content-Type follows the request BodyType: JSON and JSONArray both send
                // application/json, and Binary and None set none.
                switch (taskParams.getRequestBodyType())
                {
                    case JSON:
                    case JSONArray:
                        request.setHeader(CONTENT_TYPE, "application/json");
                        break;
                    case XML:
                        request.setHeader(CONTENT_TYPE, "application/xml");
                        break;
                    case FormEncoded:
                        request.setHeader(CONTENT_TYPE, "application/x-www-form-urlencoded");
                        break;
                    default:
                        break;
                }

                // send the request body
                mBytesSent += taskParams.getUrl() != null ? (long)taskParams.getUrl().length() : 0L;
                // The cast is valid because only HttpPost and HttpPut reach this block. For
                // example, a 30-character URL and a 20-character body add 50 to mBytesSent. A null
                // body is refused by StringEntity and ends in the generic catch as
                // SC_INTERNAL_CLIENT_ERROR.
                if (taskParams.getRequestBodyType() != BodyType.None) {
                    String s = taskParams.getRequestBody();
                    if(s!=null){
                        mBytesSent += s.length();
                    }
                    StringEntity entityStr = new StringEntity(s, "UTF8");
                    ((HttpEntityEnclosingRequestBase) request).setEntity(entityStr);

                }
            }

            // gzip is offered here and undone when the reply's Content-Encoding says gzip;
            // subclass headers are added after the defaults.
            request.addHeader("Accept-Encoding", "gzip");
            addCustomHeaders(request);

            // request the expected response format
            if (taskParams.getResponseBodyType() == BodyType.XML) {
                // Only XML and JSON ask for a format; JSONArray, Binary, FormEncoded and None send
                // no Accept header.
                request.addHeader("Accept", "text/xml");
            } else if (taskParams.getResponseBodyType() == BodyType.JSON) {
                request.addHeader("Accept", "application/json");
            }

            // Headers are counted only after every header, custom ones included, has been set. For
            // example, Accept-Encoding: gzip adds 15 + 4 = 19.
            mBytesSent += getHeaderTotalBytes(request.getAllHeaders());

            // for logging network connection info
            String linkType = "WIFI";
            String cxType = "N/A";
            // The URL path names the transaction in analytics; the link and connection types are
            // fixed labels, not measured.
            String transactionName = request.getURI().getPath();
            HashSet<String> gameModes = GameModeManager.getInstance().getRunningModes();

            long requestStartTimeMs = System.currentTimeMillis();
            // Only this call is timed; the body is read later, inside the parse timing that starts
            // afterwards.
            HttpResponse response = httpClient.execute(request);
            mRequestDuration = System.currentTimeMillis() - requestStartTimeMs;
            // Reply headers are counted before the analytics call, so the transaction record
            // includes them but not the body.
            mBytesReceived += getHeaderTotalBytes(response.getAllHeaders());

            // Sent once per completed response, with byte totals that do not yet include the
            // response body.
            CIPROManager.getInstance().transactionCountDetail(transactionName, gameModes, linkType, cxType, mBytesSent, mBytesReceived, 0, mRequestDuration);

            long parseStartTime = System.currentTimeMillis();

            InputStream stream = null;

            // stream stays null when the reply has no entity; gzip decoding is chosen only for a
            // Content-Encoding of gzip, compared ignoring case.
            Header encoding = response.getFirstHeader("Content-Encoding");
            if (response.getEntity() == null)
            {
                // no body, e.g. a 204 response
            }
            else if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue()))
            {
                // Wraps the raw content so that later reads return decompressed text.
                GZIPInputStream in = new GZIPInputStream(response.getEntity().getContent());
                stream = in;
            }
            else
            {
                stream = response.getEntity().getContent();
            }


            // Only a 2xx status takes the success path; every other status, including 3xx, goes to
            // the error branch.
            if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {

                if (BodyType.JSON == taskParams.getResponseBodyType() ||
                    BodyType.JSONArray == taskParams.getResponseBodyType() ||
                    BodyType.XML == taskParams.getResponseBodyType()) {
                    String responseText = null;
                    // isEncrypted is false by default; when overridden, decrypt receives the
                    // stream after any gzip decoding.
                    if(isEncrypted())
                    {
                        responseText = decrypt(stream);
                    }
                    else
                    {
                        responseText = StreamUtils.readFully(stream);
                    }


                    // If the text is null, no parser runs and the method falls through to return
                    // null with no error set.
                    if (responseText != null)  {
                        // Characters are counted before trimming, so surrounding whitespace still
                        // counts as received.
                        mBytesReceived += responseText.length();
                        responseText = responseText.trim();

                        // Custom headers are read only on this successful text path, not for
                        // binary replies or error statuses.
                        this.readCustomHeaders(response);
                        Result result = null;
                        if (taskParams.getResponseBodyType() == BodyType.JSON) {
                            // A malformed body throws JSONException, which the catch below turns
                            // into SC_INTERNAL_CLIENT_ERROR with the parser's message.
                            JSONObject json = new JSONObject(responseText);
                            result = parseJson(json);
                        } else if (taskParams.getResponseBodyType() == BodyType.JSONArray) {
                            JSONArray arr = new JSONArray(responseText);
                            result = parseJsonArray(arr);
                        } else if (taskParams.getResponseBodyType() == BodyType.XML) {
                            result = parseXml(responseText);
                        }

                        Toybox.getPerformanceMetricManager().onRemoteServiceCommandMetric(mRequestDuration, mBytesSent, mBytesReceived);

                        // Parse time spans reading, decoding and parsing the body, since timing
                        // began before the stream was read.
                        mParseDuration = (int)(System.currentTimeMillis() - parseStartTime);
                        CIPROManager.getInstance().cpuCountDetail(transactionName, gameModes, mParseDuration);
                        return result;
                    }
                } else if (BodyType.Binary == taskParams.getResponseBodyType()) {
                    // Binary replies skip readCustomHeaders and the parse-time analytics record.
                    byte[] data = StreamUtils.streamToBytes(stream);
                    if (data != null) {
                        mBytesReceived += data.length;
                        Toybox.getPerformanceMetricManager().onRemoteServiceCommandMetric(mRequestDuration, mBytesSent, mBytesReceived);

                        return parseBinary(data);
                    }
                } else if (BodyType.None != taskParams.getResponseBodyType()) {
                    // Only FormEncoded reaches this branch: it has no response parser, so it is
                    // reported as SC_NO_RESPONSE_ERROR.
                    setError(SC_NO_RESPONSE_ERROR, mContext.getString(R.string.txt_no_response));
                }
            } else {
                //read error message in API server
                if(BodyType.JSON == taskParams.getResponseBodyType() ||
                        BodyType.XML == taskParams.getResponseBodyType() ||
                        BodyType.JSONArray == taskParams.getResponseBodyType()) {

                    // Error bodies are read directly, without the isEncrypted and decrypt hooks.
                    String responseText = StreamUtils.readFully(stream);
                    if(responseText != null) {
                        // The hooks may call setError to record a service-specific code; any parse
                        // failure is swallowed so that the status fallback below still applies.
                        try {
                            mBytesReceived += responseText.length();
                            responseText = responseText.trim();
                            if(taskParams.getResponseBodyType() == BodyType.JSON) {
                                JSONObject json = new JSONObject(responseText);
                                parseJsonErrors(json);
                            } else if(taskParams.getResponseBodyType() == BodyType.JSONArray) {
                                JSONArray arr =  new JSONArray(responseText);
                                parseJsonArrayErrors(arr);
                            } else if(taskParams.getResponseBodyType() == BodyType.XML) {
                                parseXmlErrors(responseText);
                            }
                        }catch(Exception e) {
                            // an unparsable error body is ignored
                        }
                    }
                } else if (BodyType.Binary == taskParams.getResponseBodyType()) {
                    byte[] data = StreamUtils.streamToBytes(stream);
                    if(data != null) {
                        mBytesReceived += data.length;
                        try {
                            parseBinaryErrors(data);
                        }catch (Exception ex) {
                            // an unparsable error body is ignored
                        }
                    }
                }

                // The fallback message is the whole status line, for example "HTTP/1.1 404 Not
                // Found", with the code passed through convertServerErrorCode.
                if (0 == mErrorCode) {
                    setError(response.getStatusLine().getStatusCode(), response.getStatusLine().toString());
                }
                Toybox.getPerformanceMetricManager().onRemoteServiceCommandMetric(mRequestDuration, mBytesSent, mBytesReceived);
            }


        } catch (ClientProtocolException exception) {
            // Protocol failures and any IOException, such as a socket timeout or a bad gzip
            // header, are reported as no network.
            setError(SC_NO_NETWORK_ERROR, mContext.getString(R.string.txt_no_network));
        } catch (IOException exception) {
            setError(SC_NO_NETWORK_ERROR, mContext.getString(R.string.txt_no_network));
        } catch (JSONException exception) {
            setError(SC_INTERNAL_CLIENT_ERROR, exception.getLocalizedMessage());
        } catch (Exception exception) {
            // Catches anything else thrown while the request is built or parsed, such as a
            // RuntimeException from a subclass parser.
            setError(SC_INTERNAL_CLIENT_ERROR, exception.getLocalizedMessage());
        }

        // Reached after any error and for replies that produced no parsed result.
        return null;
    }

    /**
     * Empty by default; run and both task wrappers call these after execute.
     */
    public void postExecuteOnCurrentThread() {}
    public void postExecuteOnCallbackThread() {}

    /**
     * convertServerErrorCode
     * overwrite this method if you want to convert status code to your custom status code
     *
     * @param serverErrorCode int
     * @return int mapped error
     */
    protected int convertServerErrorCode(final int serverErrorCode) {
        // Every setError call passes through here, including the local 600 to 602 codes.
        return serverErrorCode;
    }

    /**
     * setError
     *
     * @param xiCode int
     * @param xiMessage String
     */
    public void setError(int xiCode, String xiMessage) {
        // Public so that parse hooks and callers can record an error; doWork keeps any code set
        // during error parsing.
        mErrorCode = convertServerErrorCode(xiCode);
        mErrorMessage = xiMessage;
    }

    /**
     * getErrorCode
     *
     * @return error code
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * getErrorMessage
     *
     * @return error message
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * getResult
     *
     * @return result
     */
    public Result getResult() {
        return mResult;
    }

    @Override
    public void run() {
        // Runs the whole lifecycle on the calling thread, so the callback-thread hook runs on the
        // same thread as the request.
        preExecute();
        execute();
        postExecuteOnCurrentThread();
        postExecuteOnCallbackThread();
    }

    //override when data is encrypted.
    protected boolean isEncrypted()
    {
        return false;
    }

    //override to decrypt when data is encrypted.
    protected String decrypt(InputStream stream)
    {
        // If isEncrypted is overridden but this is not, the null text makes a 2xx reply return
        // null with no error.
        return null;
    }

    /**
     * Returns the total size in bytes for an array of headers (excluding extra characters such as whitespace and colons
     * @param xiHeaders the headers to measure
     * @return The size of the headers in bytes
     */
    private static long getHeaderTotalBytes(Header[] xiHeaders) {
        // Only name and value lengths are summed; a null array or null entries add 0.
        long result = 0;

        if (xiHeaders != null) {
            for (Header header : xiHeaders) {
                if (header != null) {
                    final String headerName = header.getName();
                    final String headerValue = header.getValue();
                    result += (headerName != null ? headerName.length() : 0);
                    result += (headerValue != null ? headerValue.length() : 0);
                }
            }
        }

        return result;
    }
}
