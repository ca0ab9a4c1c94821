/*
 * Shared base for the framework's remote service commands. Subclasses supply request parameters
 * and XML parsing. This class adds device, product, authentication, Facebook token and cookie
 * headers in addCustomHeaders, and builds resource URLs with an optional device token query
 * parameter. readCustomHeaders passes the Client-Version and Set-Cookie response headers to
 * parseClientVersion and parseCookie. convertServerErrorCode records a typed
 * WFRemoteServiceErrorCode next to the numeric code. The two postExecute methods then give the
 * callback the byte counts, the duration, and either the result or the typed error. The cookie is
 * static, so a value captured by one command is sent by every later command in the process.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;
import android.content.Intent;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.ApplicationUtils;
import com.meldelix.toybox.utils.CryptoUtils;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.toybox.utils.MapUtils;
import com.meldelix.toybox.utils.RemoteServiceCommand;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.c2dm.C2dmAvailability;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.datamodel.WFUserPreferences;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WFRemoteServiceCommand<Result> extends RemoteServiceCommand<Result> {
    
    private static final String LOG_TAG = WFRemoteServiceCommand.class.getSimpleName();

    // Obtain client minimum version, required DB version, and the DB / game DB reset flags
    protected void parseClientVersion(String clientVersion) {
        
    	// If the input is valid
        if (clientVersion != null) {
        	
        	// Walk the string as the format of these remote variables is "a, b, c, d" where all are ints.
        	// This comes back as a single variable from the header with comma separators.
        	int nextDelimiterOffset;
        	// Expects at least three commas. With fewer, indexOf returns -1 and substring(0, -1)
        	// throws StringIndexOutOfBoundsException. For "40, 7, 0, 1" the walk yields "40", then
        	// "7" from " 7, 0, 1", then "0", and finally "1".
        	String clientVersionString;
        	String requiredDBVersionString;
        	String forcedDBResetString;
        	String forcedGameDBResetString;
        	
        	// Walk to pull out the client version
        	nextDelimiterOffset = clientVersion.indexOf(",");
        	clientVersionString = clientVersion.substring(0, nextDelimiterOffset).trim();
        	// Drops the consumed field and its comma so the next indexOf finds the following
        	// separator.
        	clientVersion = clientVersion.substring(nextDelimiterOffset+1, clientVersion.length());
        	
        	// Walk to pull out the required DB Version
        	nextDelimiterOffset = clientVersion.indexOf(",");
        	requiredDBVersionString = clientVersion.substring(0, nextDelimiterOffset).trim();
        	clientVersion = clientVersion.substring(nextDelimiterOffset+1, clientVersion.length());
        	
        	// Walk to pull out the forced DB reset flag
        	nextDelimiterOffset = clientVersion.indexOf(",");
        	forcedDBResetString = clientVersion.substring(0, nextDelimiterOffset).trim();
        	clientVersion = clientVersion.substring(nextDelimiterOffset+1, clientVersion.length());
            
        	// The remainder is the forced Game DB reset flag
            forcedGameDBResetString = clientVersion.substring(0, clientVersion.length()).trim();
            	
            // Set minimum version data on the commands so it can be propagated out to clients through the callback.
        	mMinimumClientVersion = Integer.valueOf(clientVersionString);        	
        	mRequiredDBVersion = Integer.valueOf(requiredDBVersionString);
        	mForcedDBReset = forcedDBResetString.equals("1");
            mForcedGameDBReset = forcedGameDBResetString.equals("1");
        }
    }
    
    // Cookie value for requests 
    private static String sCookie = null;

    // Obtain cookie response value
    protected void parseCookie(String cookie) {
        // A missing header leaves the previous cookie in place. The header value is stored whole,
        // including any attributes it carries. addCustomHeaders then echoes it from every command
        // instance.
        if(cookie != null) {
        	sCookie = cookie;
        }
    }
    
    /**
     * Typed error passed to onError; holds whichever of convertServerErrorCode or setError ran
     * last.
     */
    protected WFRemoteServiceErrorCode mServiceErrorCode;
    /**
     * Query parameter name under which buildServerUrl sends the stored C2DM registration id.
     */
    private static final String PARAM_C2DM_REGISTRATION = "device_token";
    /**
     * Path segments appended after the host by buildServerUrl; each subclass picks one per
     * request, and some contain a slash to reach a nested path.
     */
    protected static final String LOGS_RESOURCE = "logs";
    protected static final String XP_RESOURCE = "xp";
    protected static final String WATCHERS_RESOURCE = "checkin";
    protected static final String USER_RESOURCE = "users";
    protected static final String SESSION_RESOURCE = "sessions";
    protected static final String GAME_RESOURCE = "games";
    protected static final String MOVE_RESOURCE = "moves";
    protected static final String CHAT_MESSAGE_RESOURCE = "chat_messages";
    protected static final String TWITTER_RESOURCE = "tweeter";
    protected static final String LEADERBOARD_RESOURCE = "leaderboards";
    
    // MTX resources
    protected static final String MTX_PRODUCTS = "mtx_products";
    protected static final String MTX_TRANSACTIONS = "mtx_transactions";    
    protected static final String MTX_SMS_VERIFICATION = "users/validate_phone_number";
    
    // Coin Purchase resources
    protected static final String COIN_PRODUCTS = "coin_products";
    protected static final String COIN_PRODUCT_PACKAGES = "packages";
    protected static final String COIN_TRANSACTIONS = "coin_transactions";

    protected static final String AVATARS_RESOURCE = "avatars";
    protected static final String GAME_INVENTORY = "game_inventory";
    protected static final String USER_XP = "xp";
    protected static final String USER_FACEBOOK_ID_RESOURCE = "users/matching_fbids";

    protected static final String USE_INVENTORY_ITEMS = "inventory_items/use";    
    
    //Data refresh calls
    protected static final String USER_DATA = "user_data";
    
    // SENDKEY resource
    protected static final String SENDKEY_RESOURCE = "stats/sendkey";
        
    protected static final String NPS_RESOURCE = "nps/nps_proxy.php";
    
    /**
     * Device-Platform header values, chosen by getPlatform from the tablet check.
     */
    private static final String ANDROID = "Android";
    private static final String ANDROID_HD = "AndroidHD";
    
    private static final String HEADER_CLIENT_VERSION = "Client-Version";
    private static final String HEADER_SET_COOKIE = "Set-Cookie";            
    private static final String HEADER_COOKIE = "Cookie";

    /**
     * Source of the Authorization header; while null, no Authorization header is sent.
     */
    protected WFUser mAuthenticatedUser;
    protected String mGameType;
	/**
	 * May be null, in which case both postExecute methods do nothing.
	 */
	protected WFRemoteServiceCallback<Result> mCallback;
	protected boolean mFbAttached;
	/**
	 * Filled by parseClientVersion and left at 0 or false when no Client-Version header arrives;
	 * reported only through onPostExecute.
	 */
	protected int mMinimumClientVersion;
	protected int mRequiredDBVersion;
    protected boolean mForcedDBReset;
	protected boolean mForcedGameDBReset;
	
	protected WFGame.WFGameCreationType mCreateType;
	
	/**
	 * Facebook token forwarding starts off until setFbAttached(true) is called.
	 */
	protected WFRemoteServiceCommand(Context context, WFRemoteServiceCallback<Result> callback) {
        super(context);
        this.mCallback = callback;
        this.mFbAttached = false;
    }

    public void setAuthenticatedUser(WFUser user) {
        this.mAuthenticatedUser = user;
    }

    public void setFbAttached(boolean fbAttached) {
        this.mFbAttached = fbAttached;
    }
    
    public void setGameType(String gameType) {
    	this.mGameType = gameType;
    }

    /**
     * Returns null when no user is set, which makes addCustomHeaders omit Authorization.
     */
    protected String getUserAuthentication() { 
        return mAuthenticatedUser != null ? mAuthenticatedUser.getEncodedAuthentication() : null;
    }
    
    protected boolean isFacebookAttached() {
        return mFbAttached;
    }
    
    protected String getGameType() {
    	return mGameType;
    }
    
    private static String getPlatform() {
    	return WFFramework.isTablet() ? ANDROID_HD : ANDROID;
    }
    
    /**
     * Spaces in the OS version and model are replaced by %20, so "Galaxy Tab" is sent as
     * "Galaxy%20Tab". User-Agent joins software name, SKU qualifier, a slash and the version,
     * while X-Product leaves out the qualifier. The two no-cache headers ask HTTP caches not to
     * serve stored responses.
     */
    @Override
    protected void addCustomHeaders(HttpRequest request) {
        request.setHeader("User-Agent", Toybox.getConfigManager().getSoftwareName() +
        		WFApplication.getAppSku(WFApplication.getApplication()).getAppSkuQualifierString() 
        		+ "/" + Toybox.getConfigManager().getSoftwareVersion());

        request.setHeader("Device-OS", CurrentDevice.getOSVersion().replace(" ", "%20"));
        request.setHeader("Device-Id", CurrentDevice.getDeviceId(mContext));
        request.setHeader("Device-Model", CurrentDevice.getModel().replace(" ", "%20"));
        request.setHeader("Device-Platform", getPlatform());
        request.setHeader("X-Product", Toybox.getConfigManager().getSoftwareName() +
                "/" + Toybox.getConfigManager().getSoftwareVersion());
        
        request.setHeader("Cache-Control", "no-cache");
        request.setHeader("Pragma", "no-cache");
        
        if(getUserAuthentication() != null) {
            request.setHeader("Authorization", getUserAuthentication());
        }
        //Add facebook access token
        if(isFacebookAttached() &&
                Toybox.getFacebookManager().getAccessToken() != null &&
                Toybox.getFacebookManager().isSessionValid()) {
            // Sent only when the command is marked Facebook-attached and the Facebook session is
            // valid with a non-null token.
            request.setHeader("X-Access-Token", Toybox.getFacebookManager().getAccessToken());
        }
        
        // Add the cookie value, if one has been set, to all outgoing requests.
        if (sCookie != null) {
            request.setHeader(HEADER_COOKIE, sCookie);
        }
    }

    /**
     * Only the first occurrence of each header is read, so any further Set-Cookie headers are
     * ignored. Absent headers leave earlier values untouched.
     */
    @Override
    protected void readCustomHeaders(HttpResponse response) {
    	
    	Header clientVersionHttpHeader;
    	Header setCookieHttpHeader;
    	
    	// Parse header value "Client-Version" from the response, that contains shared minimum client version information.
    	clientVersionHttpHeader = response.getFirstHeader(HEADER_CLIENT_VERSION);
    	if (clientVersionHttpHeader != null) {
    		this.parseClientVersion(clientVersionHttpHeader.getValue());
    	}
    	
    	// Parse header value "Set-Cookie" from the response, that contains shared value.
    	setCookieHttpHeader = response.getFirstHeader(HEADER_SET_COOKIE);
    	if (setCookieHttpHeader != null) {
    		this.parseCookie(setCookieHttpHeader.getValue());
    	}
    }

    protected String buildServerUrl(String hostUrl, String resourceName, Map<String, String> params) {
    	if (params == null) {
    		params = new HashMap<String, String>();
    	}

    	// Check if we should pass the C2DM token to the server
    	if (C2dmAvailability.isC2dmSupported(mContext)) {
            // The registration id is read only when C2DM is supported; a null id adds no
            // parameter.
            WFUserPreferences userPreferences = WFFramework.getLocalStorage().getUserPreferences();
            String c2dmRegistrationId = userPreferences.getC2dmRegistrationId();
        	
        	// Device C2DM registration ID
        	if (c2dmRegistrationId != null) {
            	params.put(PARAM_C2DM_REGISTRATION, c2dmRegistrationId);
        	}
    	}
    	    	
    	// Create URL construction helper
    	StringBuilder builder = new StringBuilder(hostUrl);
    	builder.append("/").append(resourceName);
    	
    	// Add top-level URL parameters
    	if (!params.isEmpty()) {
    		builder.append("?").append(URLEncodedUtils.format(MapUtils.convertMapToNameValuePairList(params), "UTF-8"));
    	}
    	
    	return builder.toString();
	}
    
    @Override
    public void preExecute() {
    }

    /**
     * Copies the transfer statistics to the callback before notifying it. A nonzero mErrorCode
     * selects onError with the typed code. If that code is UnauthorizedAccess and
     * requiresAuthorizedAccess() is true, the getUnauthorizedAccessAction broadcast goes out
     * first. Otherwise onComplete receives mResult. The first argument passed is 0 in both cases.
     */
    @Override
    public void postExecuteOnCallbackThread() {
   		if(mCallback != null) {
   			mCallback.mBytesSent = mBytesSent;
   			mCallback.mBytesReceived = mBytesReceived;
   			mCallback.mRequestDuration = mRequestDuration;
   			if (mErrorCode != 0) {
                // If this request has a 401 return AND requires a successful user authentication, broadcast to the rest of the app
                if(mServiceErrorCode == WFRemoteServiceErrorCode.UnauthorizedAccess && requiresAuthorizedAccess()) {
                    mContext.sendBroadcast(new Intent(getUnauthorizedAccessAction(mContext)));
                }
                mCallback.onError(0, mServiceErrorCode, mErrorMessage);
            } else {
                mCallback.onComplete(0, mResult);
            }
        }
    }
    
    /**
     * For successful requests only, hands the version data parsed from Client-Version, together
     * with the result, to onPostExecute. Errors reach the callback solely through the
     * callback-thread variant.
     */
    @Override
    public void postExecuteOnCurrentThread() {
   		if(mCallback != null) {
   			mCallback.mBytesSent = mBytesSent;
   			mCallback.mBytesReceived = mBytesReceived;
   			mCallback.mRequestDuration = mRequestDuration;
   			if(mErrorCode == 0) {
   				mCallback.onPostExecute(0, mMinimumClientVersion, mRequiredDBVersion, mForcedDBReset, mForcedGameDBReset, mResult);
   			}
   		}
    }
    
    protected Map<String, String> buildLoginParams(Context context, String email) {
        StringBuilder sb = new StringBuilder();
        sb.append(Toybox.getConfigManager().getSoftwareName() + WFApplication.getAppSku(WFApplication.getApplication()).getAppSkuQualifierString())
                .append(", ")
                .append(Toybox.getConfigManager().getSoftwareCode()).append(", ")
                .append(email.toLowerCase());
        
        String hash = "";
        try {
        	hash = CryptoUtils.sha1HexHash(sb.toString());
        }
        catch (NoSuchAlgorithmException e) {
        	Log.e(LOG_TAG, "buildLoginParams NoSuchAlgorithmException exception: " + e);
        }
        catch (UnsupportedEncodingException e) {
        	Log.e(LOG_TAG, "buildLoginParams UnsupportedEncodingException exception: " + e);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("device_identifier", CurrentDevice.getDeviceId(context));
        params.put("device_model", CurrentDevice.getModel());
        params.put("bundle_name", Toybox.getConfigManager().getSoftwareName() + WFApplication.getAppSku(WFApplication.getApplication()).getAppSkuQualifierString());
        params.put("client_version", String.valueOf(Toybox.getConfigManager().getSoftwareCode()));
        params.put("hash", hash);
        params.put("udid", CurrentDevice.getDeviceId(context));
        return params;
    }

    /**
     * Skips null values so the map never holds a null to encode; an existing key is overwritten.
     */
    protected void addParams(Map<String, String> params, String key, String value) {
        if(value != null) {
            params.put(key, value);
        }
    }
    
    /**
     * A null list gives null and an empty list gives "". ["a","b","c"] with "," gives "a,b,c", and
     * a null element is appended as "null".
     */
    protected String listToString(List<String> strings, String joinString) {
        if(strings == null) {
            return null;
        }
        boolean firstItem = true;
        StringBuilder sb = new StringBuilder();
        for(String string : strings) {
            if(!firstItem) {
                sb.append(joinString);
            }
            sb.append(string);
            firstItem = false;
        }
        return sb.toString();
    }

    /**
     * Same joining as listToString: [1, 2] with "," gives "1,2", and a null id becomes "null"
     * through String.valueOf.
     */
    protected String listOfIdsToString(List<Long> ids, String joinString) {
        if(ids == null) {
            return null;
        }
        boolean firstItem = true;
        StringBuilder sb = new StringBuilder();
        for(Long id : ids) {
            if(!firstItem) {
                sb.append(joinString);
            }
            sb.append(String.valueOf(id));
            firstItem = false;
        }
        return sb.toString();
    }
    
    /**
     * Maps HTTP statuses and the superclass's SC_ sentinel codes to typed errors. No-network and
     * no-response both become NoConnection, and any unlisted code becomes Unrecognized, so the
     * result is never null. Subclasses override this to add statuses and fall back here.
     */
    protected WFRemoteServiceErrorCode translateServerErrorCode(int serverErrorCode) {
        WFRemoteServiceErrorCode serviceErrorCode = null;
        
        switch (serverErrorCode) {
            case 500:
                serviceErrorCode = WFRemoteServiceErrorCode.InternalServerError;
                break;
            case 401:
                serviceErrorCode = WFRemoteServiceErrorCode.UnauthorizedAccess;
                break;
            case SC_INTERNAL_CLIENT_ERROR:
                serviceErrorCode = WFRemoteServiceErrorCode.InternalClientError;
                break;
            case SC_NO_NETWORK_ERROR:
                serviceErrorCode = WFRemoteServiceErrorCode.NoConnection;
                break;
            case SC_NO_RESPONSE_ERROR:
                serviceErrorCode = WFRemoteServiceErrorCode.NoConnection;
                break;
            
            case SC_418:
                serviceErrorCode = WFRemoteServiceErrorCode.AccountMergeInProgress;
                break;
            default:
                serviceErrorCode = WFRemoteServiceErrorCode.Unrecognized;
                break;
        }
        
        return serviceErrorCode;
    }
    
    //parse out errors if response was not successful
    @Override
    protected void parseXmlErrors(String body) throws IOException {
        // An empty body, or a null or empty error list, leaves the error state set from the status
        // code. Otherwise the messages are joined with a blank line, so ["Bad name","Too short"]
        // becomes "Bad name\n\nToo short". That text is stored as ValidationFailed, replacing the
        // typed code from convertServerErrorCode.
        if(body != null && body.length() > 0) {
            List<String> errors = WFFramework.getSerializer().parseErrors(body);
            if(errors != null && errors.size() > 0) {
                StringBuilder sb = new StringBuilder();
                boolean firstLine = true;
                for(String error : errors) {
                    if(!firstLine) {
                        sb.append("\n\n");
                    }
                    sb.append(error);
                    firstLine = false;
                }
                setError(WFRemoteServiceErrorCode.ValidationFailed, sb.toString());
            }
        }
    }

    /**
     * Fails only with assertions enabled; otherwise returns without recording any error.
     */
    @Override
    protected void parseJsonErrors(JSONObject result) throws JSONException {
        assert false: "JSON not supported by service";
    }

    @Override
    protected void parseJsonArrayErrors(JSONArray result) throws JSONException {
        assert false: "JSON not supported by service";
    }

	/**
	 * Array responses always produce a null result.
	 */
	@Override
	protected Result parseJsonArray(JSONArray result) throws JSONException {
		return null;
	}
	
    protected void setError(WFRemoteServiceErrorCode errorCode, String errorMessage) {
        setError(errorCode.ordinal(), errorMessage);
        // Set after the numeric code, which passes through convertServerErrorCode and would
        // otherwise replace the typed code with the ordinal's HTTP mapping.
        mServiceErrorCode = errorCode;
    }
    
    /**
     * Records the typed code as a side effect and returns the superclass conversion unchanged.
     * Subclasses that change the typed mapping override translateServerErrorCode instead.
     */
    @Override
    protected int convertServerErrorCode(int serverErrorCode) {
        mServiceErrorCode = translateServerErrorCode(serverErrorCode);
        return super.convertServerErrorCode(serverErrorCode);
    }

    // Broadcast action sent when a service call returns a 401 and a successful user authentication is required.
    public static String getUnauthorizedAccessAction(Context context) {
    	// Yields "<package>.user_deauthorized", for example "com.example.game.user_deauthorized".
    	// The same string is what receivers must register for.
    	return String.format("%s.%s", ApplicationUtils.getPackageName(context.getApplicationContext()),
    			"user_deauthorized");
    }
    /**
     * A subclass returning false suppresses the broadcast while still reporting UnauthorizedAccess
     * through onError.
     */
    protected boolean requiresAuthorizedAccess() {
        return true;
    }
    
    public void setCreateType(WFGame.WFGameCreationType createType) {
    	mCreateType = createType;
    }
    public WFGame.WFGameCreationType getCreateType() {
    	return mCreateType;
    }
}
