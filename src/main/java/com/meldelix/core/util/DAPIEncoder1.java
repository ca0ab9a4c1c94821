/*
 * Builds the strings used to call a remote API: hand-assembled JSON payloads, SHA-1 hex signatures
 * over colon-joined fields plus the version, a batch body, session JSON, and complete request
 * URLs. encode merges the payload and signature steps into one URL of the form base?p=<URL-encoded
 * JSON>&s=<hash>&v=1.1. Every method is static and shares only the constants, so call order does
 * not matter and no state carries over between calls.
 */
package com.meldelix.core.util;

import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIRequest1;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DAPIEncoder1 {
	private DAPIEncoder1() {
		//Static Helper Only
	}

	public static final String DAPI_BASE_URL = "http://api.sample.example/";
	public static final String DAPI_BASE_SSL_URL = "https://api.sample.example/";
	public static final String DAPI_BATCH_CALL = "batch.multiCall";
	public static final String DAPI_VERSION = "1.1";

	/**
	 * Only al and us are escaped through JSONObject.quote; a, id, ai, sn and u are written between
	 * quotes exactly as given, and a null argument becomes the text null inside those quotes.
	 */
	public static String encodePayload(String appId, String args, String gid, String authToken, String snId, String userSessionId, String userId) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"a\":\"").append(appId).append("\",");
		sb.append("\"al\":").append(JSONObject.quote(args)).append(",");
		sb.append("\"id\":\"").append(gid).append("\",");
		sb.append("\"ai\":\"").append(authToken).append("\",");
		sb.append("\"sn\":\"").append(snId).append("\",");
		sb.append("\"us\":").append(JSONObject.quote(userSessionId)).append(",");
		sb.append("\"u\":\"").append(userId).append("\"");
		sb.append("}");

		return sb.toString();		     
	}

	/**
	 * Same layout as the seven-argument form but stops after sn, so the object closes with no
	 * trailing comma.
	 */
	public static String encodePayload(String appId, String args, String gid, String authToken, String snId) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"a\":\"").append(appId).append("\",");
		sb.append("\"al\":").append(JSONObject.quote(args)).append(",");
		sb.append("\"id\":\"").append(gid).append("\",");
		sb.append("\"ai\":\"").append(authToken).append("\",");
		sb.append("\"sn\":\"").append(snId).append("\"");
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Each field, and the secret when it is non-empty, is followed by a colon, with the version
	 * last. For example, fields A, B, C, D, E and no secret are hashed as "A:B:C:D:E:1.1". Returns
	 * null if SHA1 is unavailable.
	 */
	public static String encodeSignature(String appId, String args, String gid, String authToken, String snId, String appSecret) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(appId).append(":");
		sb.append(args).append(":");
		sb.append(gid).append(":");
		sb.append(authToken).append(":");
		sb.append(snId).append(":");

		if(!TextUtils.isEmpty(appSecret)) {
			sb.append(appSecret).append(":");
		}
		sb.append(DAPI_VERSION);

		String hash = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			// getBytes() with no argument uses the platform default charset, so non-ASCII fields
			// hash according to that charset.
			md.update(sb.toString().getBytes());
			byte[] mdbytes = md.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < mdbytes.length; i++) {
				// Masking with 0xFF maps the signed byte to 0–255, so byte -1 gives "ff". Byte 10
				// gives "a", which is padded to "0a", so a 20-byte digest always yields 40 hex
				// characters.
				String s = Integer.toHexString(0xFF & mdbytes[i]);
				if(s.length() < 2) {
					hexString.append("0");
				}
				hexString.append(s);
			}
			hash = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hash;
	}

	/**
	 * Signature without an app secret.
	 * @param appId
	 * @param args
	 * @param gid
	 * @param authToken
	 * @param snId
	 * @return
	 * @throws Exception
	 */
	public static String encodeSignature(String appId, String args, String gid, String authToken, String snId) throws Exception {
		// Passing null drops the secret segment, because TextUtils.isEmpty is true for null.
		return encodeSignature(appId, args, gid, authToken, snId, null);
	}

	/**
	 * Joins each request's toString output with commas, using isFirst to skip the comma before the
	 * first element; an empty list yields {"calls":[]}.
	 */
	public static String encodeMultiCall(List<DAPIRequest1> calls) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"calls\":[");
		boolean isFirst = true;

		for(DAPIRequest1 call : calls) {
			if(isFirst) {
				isFirst = false;
			}
			else {
				sb.append(",");
			}
			sb.append(call.toString());
		}
		sb.append("]}");

		return sb.toString();
	}

	public static String encodeFacebookSession(String fbUserId, String fbAccessToken) throws JSONException {
		JSONObject session = new JSONObject();
		session.put("user_id", fbUserId);
		session.put("access_token", fbAccessToken);
		// oauth is stored as a JSON boolean, not the string "true".
		session.put("oauth", true);
		
		return session.toString();
	}

	public static String encodeAnonymousSession(String zid, String userSessionId) throws JSONException {
		// Returns just the session id as a quoted JSON string literal, e.g. abc becomes "abc" with
		// its quotes.
		return JSONObject.quote(userSessionId); 
	}
	
	public static String encode(String baseUrl, String appId, String args, String gid, String authToken, String snId, String userSession, String userId, String authKey) throws Exception {
		StringBuilder url = new StringBuilder();
		url.append(baseUrl);
		url.append("?p=");

		StringBuilder payload = new StringBuilder();
		payload.append("{");
		payload.append("\"a\":\"").append(appId).append("\",");
		payload.append("\"al\":").append(JSONObject.quote(args)).append(",");
		payload.append("\"id\":\"").append(gid).append("\",");
		payload.append("\"ai\":\"").append(authToken).append("\",");
		payload.append("\"sn\":\"").append(snId).append("\"");

		if(userSession != null) {
			// The leading comma is needed because the sn entry above closed without one.
			payload.append(",\"us\":").append(JSONObject.quote(userSession)).append(",");
			payload.append("\"u\":\"").append(userId).append("\"");
		}
		payload.append("}");

		// Add in the p= part of the URL.
		url.append(URLEncoder.encode(payload.toString(), "UTF-8"));

		// A signature is added when a session or an authKey is present. authKey joins the hashed
		// string only when there is no session, so with a session the hash covers only the five
		// fields and the version.
		if(userSession != null || authKey != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(appId).append(":");
			sb.append(args).append(":");
			sb.append(gid).append(":");
			sb.append(authToken).append(":");
			sb.append(snId).append(":");

			if(userSession == null) {
				sb.append(authKey).append(":");
			}
			sb.append(DAPI_VERSION);

			String hash = null;
			try {
				MessageDigest md = MessageDigest.getInstance("SHA1");
				md.update(sb.toString().getBytes());
				byte[] mdbytes = md.digest();
				StringBuffer hexString = new StringBuffer();
				for (int i = 0; i < mdbytes.length; i++) {
					String s = Integer.toHexString(0xFF & mdbytes[i]);
					if(s.length() < 2) {
						hexString.append("0");
					}
					hexString.append(s);
				}
				hash = hexString.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// If SHA1 is unavailable the hash stays null and the s parameter is left out, while v
			// is still added.
			if(hash != null) {
				url.append("&s=").append(hash);
			}
		}

		url.append("&v=").append(DAPI_VERSION);

		return url.toString();
	}

	public static String encode(String appId, String args, String gid, String authToken, String snId, String userSession, String userId, String authKey) throws Exception {
		// Uses the HTTPS base URL by default.
		return encode(DAPI_BASE_SSL_URL, appId, args, gid, authToken, snId, userSession, userId, authKey);
	}
}
