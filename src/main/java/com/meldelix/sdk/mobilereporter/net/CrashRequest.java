/*
 * Uploads a batch of crash XML strings and reports whether the server accepted them. The
 * constructor joins the strings into one <crashes> document and sets the headers. onPreExecute
 * puts that document into a form-encoded POST body under the key "xmlstring". onPostExecute reads
 * the XML reply, which may be gzip-compressed, looks for a result element and passes the outcome
 * to the listener through onSuccess or onError.
 */
package com.meldelix.sdk.mobilereporter.net;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CrashRequest extends BaseRequest<Boolean> {
	private static final String CRASH_DATA_KEY = "xmlstring";
	private static final String LOG_TAG = "CrashRequest";
	
	private static final long serialVersionUID = -6444557371215650592L;
	/**
	 * Appended as-is to the URL given to the constructor; no separator is added.
	 */
	private static final String mEndPoint = "/crash_v200.php";
	
	private final String mData;

	public CrashRequest(String url, List<String> crashData, ResponseListener<Boolean> listener) {
		// The body is left null here; it is attached in onPreExecute from mData.
		super(url + mEndPoint, Type.POST, null, listener);
		addHeader("User-Agent", "Quincy/Android");
		addHeader("Accept", "text/xml");
		// Asking for gzip is matched by the decompression branch in onPostExecute.
		addHeader("Accept-Encoding", "gzip");
		mData = configureCrashes(crashData);
	}

	@Override
	public void onPreExecute(HttpRequestBase request) {
		// The cast below depends on the request being a POST, as set in the constructor.
		List<NameValuePair> data = new ArrayList<NameValuePair>(); 
		data.add(new BasicNameValuePair(CRASH_DATA_KEY, mData));
		
		UrlEncodedFormEntity entity = null;
		
		try {
			entity = new UrlEncodedFormEntity(data);
			((HttpEntityEnclosingRequestBase)request).setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			// On this failure the entity is never set on the request.
			Log.e(LOG_TAG, e.getMessage());
		}
	}
	
	/**
	 * Appends each string as-is inside one root element: items "A" and "B" give
	 * "<crashes>AB</crashes>", and an empty list gives "<crashes></crashes>".
	 */
	private String configureCrashes(List<String> crashData) { 
		StringBuilder sb = new StringBuilder();
		sb.append("<crashes>");
		for ( String crash : crashData ) { 
			sb.append(crash);
		}
		sb.append("</crashes>");
		
		return sb.toString();
	}

	@Override
	public void onPostExecute() {
		// Without a listener the response is never read.
		if (hasListener()) {
			boolean success = false;
			InputStream is = null;
			
			if ( !hasErrors() ) { 
				// get entity + parse.
				HttpEntity entity = getResponse() != null ? getResponse().getEntity() : null;
					
				if ( entity != null ) { 
					try { 
						Header encoding = entity.getContentEncoding();

						// Only a Content-Encoding of gzip, in any letter case, is unzipped; any
						// other value is read raw.
						if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) { 
							is = new GZIPInputStream(new BufferedInputStream(entity.getContent()));
						} else {
							is = entity.getContent();
						}
						
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
						XmlPullParser xpp = factory.newPullParser();
						xpp.setInput(is, "UTF8");
						
						int eventType = xpp.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) {
							switch ( eventType ) { 
								case XmlPullParser.START_TAG: {
									// success becomes true once any result element holds a number
									// of 0 or above, and a later negative result does not reset
									// it. For example, "<result>0</result>" gives true and
									// "<result>-1</result>" leaves it false. A reply with no
									// result element reports false through onSuccess.
									if ( xpp.getName().equalsIgnoreCase("result") ) { 
										String body = xpp.nextText();
										// A non-numeric result throws NumberFormatException. It is
										// caught below and reported through onError.
										int response = Integer.parseInt(body);
										
										if ( response >= 0 ) {
											success = true;
										}
									}
								}
							}
							
							eventType = xpp.next();
						}
						
						// This is reached only when parsing finishes. A parse or IO exception is
						// logged and reported through onError.
						getListener().onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(), success);
					} catch ( XmlPullParserException pe ) { 
						Log.e(LOG_TAG, pe.getMessage());
						getListener().onError(getResponse().getStatusLine().getStatusCode(), pe.getMessage(), success);
					} catch ( NumberFormatException nfe ) { 
						Log.e(LOG_TAG, nfe.getMessage());
						getListener().onError(getResponse().getStatusLine().getStatusCode(), nfe.getMessage(), success);
					} catch ( IllegalStateException ise ) {
						Log.e(LOG_TAG, ise.getMessage());
						getListener().onError(getResponse().getStatusLine().getStatusCode(), ise.getMessage(), success);
					} catch ( IOException ioe ) { 
						Log.e(LOG_TAG, ioe.getMessage());
						getListener().onError(getResponse().getStatusLine().getStatusCode(), ioe.getMessage(), success);
					} finally { 
						// The stream is closed on both the success and the error paths.
						try {
							if ( is != null ) { 
								is.close();
							}
						} catch (IOException e) {
							Log.e(LOG_TAG, e.getMessage());
						}
					}
				} else { 
					// A missing entity, or a missing response, is reported with the client-side
					// error code.
					getListener().onError(BaseRequest.SC_INTERNAL_CLIENT_ERROR, "Response entity is null", success);
				}
			} else { 
				getListener().onError(getErrorCode(), getErrorMessage(), success);
			}
		}
	}
}
