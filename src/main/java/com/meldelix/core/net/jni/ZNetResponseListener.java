/*
 * Collects a request's outcome into fields that native code reads back through the getters, then
 * signals completion to native code on the main thread. onSuccess and onError record the code,
 * message, headers and body. readResponse reads the body fully into memory, or writes it to
 * mResponsePath when one is set, leaving the stored body null. The posted notifyComplete call
 * passes mResponsePointer, which nothing in this class assigns, along with the success flag and
 * the in-memory body length.
 */
package com.meldelix.core.net.jni;

import android.content.Context;
import android.os.Handler;

import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Java ResponseListener which native code can call into.
 */
public class ZNetResponseListener implements ResponseListener<ZNetResponse> {

    private static final String LOG_TAG = "ZDKZNetResponseListener";
    /**
     * Stays -1 until onSuccess or onError records a status or error code.
     */
    private int mCode = -1;
    private String mMessage = "";
    private byte[] mResponse = null;
    /**
     * Filled by onSuccess. A repeated header name keeps only its last value, and the map is never
     * cleared, so entries build up if the listener is reused.
     */
    private Map<String, String> mResponseHeaders = new HashMap<String, String>();

    // this is used when streaming to a file
    private String mResponsePath = null;

    // this is the native ZNetResponseListener pointer
    private long mResponsePointer = 0;

    // used to deliver the completion callback on the main thread
    private Handler mMainThreadHandler;

    public ZNetResponseListener(Context context) {
        // Bound to the main looper, so notifyComplete runs on the main thread whichever thread
        // delivered the result.
        mMainThreadHandler = new Handler(context.getMainLooper());
    }

    public int getResponseCode() {
        return mCode;
    }
    public String getResponseMessage() {
        return mMessage;
    }
    public byte[] getResponseBody() {
        return mResponse;
    }
    public int getResponseHeaderCount() {
        return mResponseHeaders.size();
    }
    /**
     * Returns the names as an Object[] of Strings; pass each one to getResponseHeader to get its
     * value.
     */
    public Object[] getResponseHeaderKeys() {
        return mResponseHeaders.keySet().toArray();
    }
    public String getResponseHeader(String key) {
        if (key == null) {
            return null;
        }
        return mResponseHeaders.get(key);
    }

    public String getResponsePath() {
        return mResponsePath;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, ZNetResponse response) {
        mCode = statusCode;
        // The path must be stored before readResponse runs, because readResponse uses
        // mResponsePath to choose between a file and memory.
        mResponsePath = response.getStreamingPath();
        mResponse = readResponse(response.getContent());

        for (Header h : headers) {
            mResponseHeaders.put(h.getName(), h.getValue());
        }
        // The length is 0 when the body went to a file or could not be read, since mResponse is
        // null then. It is copied to a final local so the Runnable can use it.
        final int length = (mResponse != null ? mResponse.length : 0);
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyComplete(mResponsePointer, true, length);
            }
        });
    }

    @Override
    public void onError(int code, String message, ZNetResponse response) {
        mCode = code;
        mMessage = message;
        // The error body is read so native code can inspect it, yet completion reports success
        // false and length 0 whatever the body size.
        mResponse = readResponse(response.getContent());
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyComplete(mResponsePointer, false, 0);
            }
        });
    }

    /**
     * Attempt to read the response body into a byte[], or into the file at
     * the streaming path if one is set.
     * @param content
     * @return the content, or null if it was streamed to a file or an error occurs
     */
    private byte[] readResponse(HttpEntity content) {

        // No entity means there is no body to read or consume.
        if (content == null) {
            return null;
        }

        byte[] result = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            in = content.getContent();

            if (in != null) {
                // Missing parent directories are created first. If the directory still cannot be
                // made, opening the file throws FileNotFoundException, an IOException that the
                // catch below logs.
                if (mResponsePath != null) {
                    File dest = new File(mResponsePath);
                    File dir = dest.getParentFile();
                    if (dir != null && !dir.exists()) {
                        dir.mkdirs();
                    }
                    out = new BufferedOutputStream(new FileOutputStream(mResponsePath));

                } else {
                    out = new ByteArrayOutputStream();
                }

                // Copies in 1024-byte chunks until read returns -1; a 2500-byte body takes reads
                // of 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                // The check is by type because out is declared as OutputStream. A file destination
                // is only complete once the finally block closes the buffered stream.
                if (out instanceof ByteArrayOutputStream) {
                    result = ((ByteArrayOutputStream) out).toByteArray();
                }
            }
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Illegal state: " + e.toString());
        } catch (IOException e) {
            Log.e(LOG_TAG, "IO exception: " + e.toString());
        } finally {
            // Output is closed before input. Failures here are only logged and leave the returned
            // result unchanged.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                // make sure content is consumed to release resources
                content.consumeContent();
            } catch (IllegalStateException e) {
                Log.e(LOG_TAG, "Illegal state: " + e.toString());
            } catch (IOException e) {
                Log.e(LOG_TAG, "IO exception: " + e.toString());
            }
        }

        return result;
    }

    /**
     * Native completion callback: responsePtr identifies the native listener, and length is the
     * size of the body held in memory.
     */
    private native void notifyComplete(long responsePtr, boolean success, long length);
}
