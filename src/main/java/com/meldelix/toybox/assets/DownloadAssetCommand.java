/*
 * Downloads one resource by HTTP GET as raw bytes, optionally stores them in the device cache, and
 * then tells a DownloadDelegate the outcome under the caller's id. parseBinary hands the response
 * bytes through unchanged, while the JSON and XML hooks return null or do nothing.
 * postExecuteOnCurrentThread does the cache write and can turn a successful download into an
 * error, and postExecuteOnCallbackThread reports Downloaded or Error from the error code at that
 * point.
 */
package com.meldelix.toybox.assets;

import android.content.Context;

import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.toybox.utils.RemoteServiceCommand;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAssetCommand extends RemoteServiceCommand<byte[]> {

    protected String _id;
    protected String _url;
    /**
     * Cache file name; when it is null, the bytes are only passed to the listener and never saved.
     */
    protected String _saveFilename;
    /**
     * Must not be null, because the callback calls it without a check.
     */
    protected DownloadDelegate _listener;

    public DownloadAssetCommand(Context context, String id, String url, String saveFilename, DownloadDelegate listener) {
        super(context);
        _id = id;
        _url = url;
        _saveFilename = saveFilename;
        _listener = listener;
    }

    @Override
    public void postExecuteOnCurrentThread() {
        // Only store to disk if a filename was given and there was no error
        if (mErrorCode == 0 && _saveFilename != null) {
            try {
                if (!CurrentDevice.writeCacheDataAsBytes(mContext, _saveFilename, mResult)) {
                    setError(SC_INTERNAL_CLIENT_ERROR, "Could not write to local storage");
                }
            }
            catch (IOException e) {
                setError(SC_INTERNAL_CLIENT_ERROR, "Could not write to local storage");
            }
        }
    }

    @Override
    public void postExecuteOnCallbackThread() {
        // mResult goes to the delegate whatever the status; the status is Downloaded only when
        // mErrorCode is 0.
        _listener.downloadCompleted(
                _id, mResult,
                mErrorCode == 0 ? DownloadStatus.DownloadStatusDownloaded : DownloadStatus.DownloadStatusError);
    }

    @Override
    protected TaskParameters getParameters() {
        return new TaskParameters() {
            @Override
            public String getHttpMethod()               { return "GET"; }

            @Override
            public String getUrl()                      { return _url; }

            @Override
            public BodyType getRequestBodyType()        { return BodyType.None; }

            @Override
            public String getRequestBody()              { return null; }

            @Override
            public BodyType getResponseBodyType()       { return BodyType.Binary; }
        };
    }

    @Override
    protected void addCustomHeaders(HttpRequest request) {
    }

    @Override
    protected byte[] parseBinary(byte[] content) throws IOException {
        // Returns the same array it was given, without copying.
        return content;
    }

    @Override
    protected byte[] parseJson(JSONObject json) throws JSONException {
        return null;
    }

    @Override
    protected byte[] parseJsonArray(JSONArray json) throws JSONException {
        return null;
    }

    @Override
    protected byte[] parseXml(String content) throws IOException {
        return null;
    }

    @Override
    protected void readCustomHeaders(HttpResponse response) {
    }

    @Override
    protected void parseJsonErrors(JSONObject json) throws JSONException {
    }
    
    @Override
    protected void parseJsonArrayErrors(JSONArray jsonArr) throws JSONException {
    }

    @Override
    protected void parseXmlErrors(String content) throws IOException {
    }

}
