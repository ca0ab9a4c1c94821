package com.meldelix.wfframework.remoteservice;

/**
 * Receives a request's outcome. onPostExecute gets the raw status, an error code, the success and
 * retry flags and the result, while onComplete, onError and onCancelled each cover one outcome for
 * a requestId. The public fields hold bytes sent and received and the request duration; their
 * units are not fixed here.
 */
public abstract class WFRemoteServiceCallback<Result> {
    public long mBytesSent;
    public long mBytesReceived;
    public long mRequestDuration;

    public abstract void onPostExecute( int status,
                                        int boltError,
                                        int requestId, 
                                        boolean succeeded, 
                                        boolean isRetrying, 
                                        Result result );

    public abstract void onComplete( int requestId, 
                                     Result result );

    public abstract void onError( int requestId, 
                                  WFRemoteServiceErrorCode errorCode, 
                                  String errorMessage );

    public abstract void onCancelled( int requestId );
}
