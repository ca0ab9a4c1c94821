/*
 * Sends crash reports through the base client's request queue: submitCrashLogs wraps the URL, the
 * crash XML strings and the listener in a CrashRequest and enqueues it.
 */
package com.meldelix.sdk.mobilereporter.net;

import android.content.Context;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import java.util.List;

public class CrashClient extends BaseClient {	
	public CrashClient(Context applicationContext) {
		super(applicationContext);
	}

	public void submitCrashLogs(String url, List<String> data, ResponseListener<Boolean> listener) { 
		CrashRequest request = new CrashRequest(url, data, listener);
		addRequestToQueue(request);
	}
	
	/**
	 * Returns the queued list unchanged, with no merging or filtering.
	 */
	@Override
	public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queuedRequests) {
		return queuedRequests;
	}
}
