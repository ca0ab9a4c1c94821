/*
 * Wraps three remote profile actions (get, set and flag) behind one process-wide instance. Each
 * public method builds a JSON argument object and passes it to executeDapiCall. That method looks
 * up the user session for the given network id, builds a DAPIRequest from the session's
 * credentials and hands it to ConnectionManager. Replies arrive later at one of two private
 * handlers, which parse them into a GetProfileResponse or a Boolean and forward the result or an
 * error to the caller's SocialResponseListener. Profile and its nested enums convert between Java
 * objects and the JSON keys sent and received.
 */
package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers get an instance only through getSharedInstance, because the constructor is private.
 */
public class Profiles {

    private static final String TAG = Profiles.class.getSimpleName();

    /**
     * Action names passed to DAPIRequest: both set overloads use the set action, get uses the get
     * action and flag uses the flag action.
     */
    private static final String SET_PROFILES = "profile.set";
    private static final String GET_PROFILES = "profile.get";
    private static final String FLAG_PROFILES = "profile.flag";

    /**
     * Keys of the JSON argument object: get sends zids and fields, set sends zid and fields, and
     * flag sends zid and data.
     */
    private static final String PARAM_ZIDS = "zids";
    private static final String PARAM_FIELDS = "fields";
    private static final String PARAM_ZID = "zid";
    private static final String PARAM_DATA = "data";

    /**
     * Created lazily on the first getSharedInstance call and reused after that.
     */
    private static Profiles mProfiles;
    /**
     * Always the application context, because getSharedInstance passes
     * context.getApplicationContext(); it is used for the session lookup and for
     * ConnectionManager.init.
     */
    private final Context mContext;

    /**
     * Result of get, filled by GetProfilesResponseHandler. It is a non-static inner class, so each
     * instance needs an enclosing Profiles instance. Entries are keyed by zid, a repeated zid
     * overwrites the earlier profile, and HashMap accepts a null key.
     */
    public class GetProfileResponse {

        public Map<String, Profile> mProfile = new HashMap<String, Profile>();

        public void add(String zid, Profile profile) {
            mProfile.put(zid, profile);
        }

        public Profile get(String zid) {
            return mProfile.get(zid);
        }

        /**
         * Returns the map's live key set, so removing a key from it also removes that profile from
         * the response.
         */
        public Set<String> getKeys() {
            return mProfile.keySet();
        }

        @Override
        public String toString() {
            return mProfile.toString();
        }
    }

    /**
     * Value holder for one profile. Fields are set only in the constructor, all are strings except
     * privacy, and any of them may be null when the source JSON lacked the key.
     */
    public static class Profile {
        private String mZid;
        private String mFirstName;
        private String mLastName;
        private Privacy mPrivacy;
        private String mLastUpdate;
        private String mImage;
        private String mImageId;
        private String mLocation;
        private String mGender;
        private String mBirthday;
        private String mImageLock;
        private String mTextLock;

        public Profile(String zid, String firstName, String lastName, Privacy privacy, String lastUpdate,
                        String image, String imageId, String location, String gender, String birthday, String imageLock, String textLock) {
            this.mZid = zid;
            this.mFirstName = firstName;
            this.mLastName = lastName;
            this.mPrivacy = privacy;
            this.mLastUpdate = lastUpdate;
            this.mImage = image;
            this.mImageId = imageId;
            this.mLocation = location;
            this.mGender = gender;
            this.mBirthday = birthday;
            this.mImageLock = imageLock;
            this.mTextLock = textLock;
        }

        public String getZid() {
            return mZid;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }

        public Privacy getPrivacy() {
            return mPrivacy;
        }

        public String getLastUpdate() {
            return mLastUpdate;
        }

        public String getImage() {
            return mImage;
        }

        public String getImageId() {
            return mImageId;
        }

        public String getLocation() {
            return mLocation;
        }

        public String getGender() {
            return mGender;
        }

        public String getBirthday() {
            return mBirthday;
        }

        public String getImageLock() {
            return mImageLock;
        }

        public String getTextLock() {
            return mTextLock;
        }

        /**
         * Each field is read with optString and a null default, so a missing key becomes null
         * rather than an empty string. The zid comes from the argument, not the JSON. An unknown
         * or missing privacy value becomes null through Privacy.getPrivacy.
         */
        public static Profile fromJSONObject(String zid, JSONObject profileJSON) {
            return new Profile(zid,
                    profileJSON.optString(ProfileField.FirstName.getKey(), null),
                    profileJSON.optString(ProfileField.LastName.getKey(), null),
                    Privacy.getPrivacy(profileJSON.optString(ProfileField.Privacy.getKey(), null)),
                    profileJSON.optString(ProfileField.LastUpdate.getKey(), null),
                    profileJSON.optString(ProfileField.Image.getKey(), null),
                    profileJSON.optString(ProfileField.ImageId.getKey(), null),
                    profileJSON.optString(ProfileField.Location.getKey(), null),
                    profileJSON.optString(ProfileField.Gender.getKey(), null),
                    profileJSON.optString(ProfileField.Birthday.getKey(), null),
                    profileJSON.optString(ProfileField.ImageLock.getKey(), null),
                    profileJSON.optString(ProfileField.TextLock.getKey(), null));
        }

        /**
         * Builds the fields object sent by set. With includeNull true, all eleven non-zid keys are
         * written and null fields become "", so a profile with only firstName "Ann" yields
         * firstName "Ann" plus ten keys holding "". With includeNull false, the same profile
         * yields just {"firstName":"Ann"}. The zid is never written. Privacy is written as its
         * wire value, for example Friends becomes "friends".
         */
        public static JSONObject toJSONObject(Profile profile, boolean includeNull) throws JSONException {
            JSONObject jsonProfile = new JSONObject();

            if (includeNull) {
                jsonProfile.put(ProfileField.FirstName.getKey(), ((profile.getFirstName() != null) ? profile.getFirstName() : ""));
                jsonProfile.put(ProfileField.LastName.getKey(), ((profile.getLastName() != null) ? profile.getLastName() : ""));
                jsonProfile.put(ProfileField.Privacy.getKey(), ((profile.getPrivacy() != null) ? profile.getPrivacy().getValue() : ""));
                jsonProfile.put(ProfileField.LastUpdate.getKey(), ((profile.getLastUpdate() != null) ? profile.getLastUpdate() : ""));
                jsonProfile.put(ProfileField.Image.getKey(), ((profile.getImage() != null) ? profile.getImage() : ""));
                jsonProfile.put(ProfileField.ImageId.getKey(), ((profile.getImageId() != null) ? profile.getImageId() : ""));
                jsonProfile.put(ProfileField.Location.getKey(), ((profile.getLocation() != null) ? profile.getLocation() : ""));
                jsonProfile.put(ProfileField.Gender.getKey(), ((profile.getGender() != null) ? profile.getGender() : ""));
                jsonProfile.put(ProfileField.Birthday.getKey(), ((profile.getBirthday() != null) ? profile.getBirthday() : ""));
                jsonProfile.put(ProfileField.ImageLock.getKey(), ((profile.getImageLock() != null) ? profile.getImageLock() : ""));
                jsonProfile.put(ProfileField.TextLock.getKey(), ((profile.getTextLock() != null) ? profile.getTextLock() : ""));

            } else {
                // In this mode a null field is left out of the object entirely instead of being
                // sent as an empty string.
                if (profile.getFirstName() != null) {
                    jsonProfile.put(ProfileField.FirstName.getKey(), profile.getFirstName());
                }
                if (profile.getLastName() != null) {
                    jsonProfile.put(ProfileField.LastName.getKey(), profile.getLastName());
                }
                if (profile.getPrivacy() != null) {
                    jsonProfile.put(ProfileField.Privacy.getKey(), profile.getPrivacy().getValue());
                }
                if (profile.getLastUpdate() != null) {
                    jsonProfile.put(ProfileField.LastUpdate.getKey(), profile.getLastUpdate());
                }
                if (profile.getImage() != null) {
                    jsonProfile.put(ProfileField.Image.getKey(), profile.getImage());
                }
                if (profile.getImageId() != null) {
                    jsonProfile.put(ProfileField.ImageId.getKey(), profile.getImageId());
                }
                if (profile.getLocation() != null) {
                    jsonProfile.put(ProfileField.Location.getKey(), profile.getLocation());
                }
                if (profile.getGender() != null) {
                    jsonProfile.put(ProfileField.Gender.getKey(), profile.getGender());
                }
                if (profile.getBirthday() != null) {
                    jsonProfile.put(ProfileField.Birthday.getKey(), profile.getBirthday());
                }
                if (profile.getImageLock() != null) {
                    jsonProfile.put(ProfileField.ImageLock.getKey(), profile.getImageLock());
                }
                if (profile.getTextLock() != null) {
                    jsonProfile.put(ProfileField.TextLock.getKey(), profile.getTextLock());
                }
            }

            return jsonProfile;
        }

        /**
         * Maps each profile attribute to its JSON key. Zid is used only to read a response item's
         * zid and in toString; toJSONObject does not write it.
         */
        public enum ProfileField {
            Zid("zid"),
            FirstName("firstName"),
            LastName("lastName"),
            Privacy("privacy"),
            LastUpdate("lastUpdate"),
            Image("image"),
            ImageId("imageId"),
            Location("location"),
            Gender("gender"),
            Birthday("birthday"),
            ImageLock("imageLock"),
            TextLock("textLock");

            private String mKey;

            private ProfileField(String key) {
                this.mKey = key;
            }

            public String getKey() {
                return mKey;
            }

            /**
             * Linear scan with an exact, case-sensitive match, so "FirstName" returns null while
             * "firstName" returns FirstName. A null or unknown key also returns null.
             */
            public static ProfileField getProfileField(String field) {
                for (ProfileField pField : ProfileField.values()) {
                    if (pField.getKey().equals(field)) {
                        return pField;
                    }
                }
                return null;
            }
        }

        /**
         * Privacy levels with the lowercase strings used on the wire.
         */
        public enum Privacy {
            User("user"),
            Friends("friends"),
            Everyone("everyone");

            private String mValue;

            private Privacy(String value) {
                this.mValue = value;
            }

            public String getValue() {
                return mValue;
            }

            /**
             * equals(null) is false for every value, so a null input falls through and returns
             * null; fromJSONObject relies on this when the privacy key is missing.
             */
            public static Privacy getPrivacy(String privacy) {
                for (Privacy candidate : Privacy.values()) {
                    if (candidate.getValue().equals(privacy)) {
                        return candidate;
                    }
                }
                return null;
            }
        }

        /**
         * Prints every field, including zid, as key=value in a fixed order. Null fields print as
         * "null". Privacy prints as the enum name (for example Friends) rather than its wire
         * value, because append(Object) calls the enum's toString.
         */
        @Override
        public String toString() {
            StringBuffer out = new StringBuffer();
            out.append('{');
            out.append(ProfileField.Zid.getKey()).append('=').append(this.mZid).append(',');
            out.append(ProfileField.FirstName.getKey()).append('=').append(this.mFirstName).append(',');
            out.append(ProfileField.LastName.getKey()).append('=').append(this.mLastName).append(',');
            out.append(ProfileField.Privacy.getKey()).append('=').append(this.mPrivacy).append(',');
            out.append(ProfileField.LastUpdate.getKey()).append('=').append(this.mLastUpdate).append(',');
            out.append(ProfileField.Image.getKey()).append('=').append(this.mImage).append(',');
            out.append(ProfileField.ImageId.getKey()).append('=').append(this.mImageId).append(',');
            out.append(ProfileField.Location.getKey()).append('=').append(this.mLocation).append(',');
            out.append(ProfileField.Gender.getKey()).append('=').append(this.mGender).append(',');
            out.append(ProfileField.Birthday.getKey()).append('=').append(this.mBirthday).append(',');
            out.append(ProfileField.ImageLock.getKey()).append('=').append(this.mImageLock).append(',');
            out.append(ProfileField.TextLock.getKey()).append('=').append(this.mTextLock);
            out.append('}');

            return out.toString();
        }
    }

    /**
     * synchronized so that two threads racing on the first call cannot create two instances. The
     * context matters only on the first call; later calls ignore their argument.
     */
    public static synchronized Profiles getSharedInstance(Context context) {

        if (mProfiles == null) {
            // Keeping the application context instead of the caller's context stops the long-lived
            // instance from holding on to an Activity.
            mProfiles = new Profiles(context.getApplicationContext());
        }

        return mProfiles;
    }

    private Profiles(Context context) {
        this.mContext = context;
    }

    /**
     * Shared by get, set and flag. The session must exist before anything is sent; if it is
     * missing, the method throws InvalidParameterException synchronously and the caller's listener
     * is never notified. The request carries the action, the serialized arguments, the session's
     * app id, token and user, and the listener that receives the asynchronous reply.
     */
    private void executeDapiCall(SocialUtil.SNID snid, String action, JSONObject argumentList,
                                 ResponseListener<DAPIResponse> listener)
            throws InvalidParameterException, IllegalStateException {
        UserSession userSession = UserSessionManager.getInstance(mContext).getSession(snid);
        if (userSession == null) {
            throw new InvalidParameterException("User session is null. Not a valid snid: " + snid);
        }

        // Logs the full argument object at debug level, including any profile values being set.
        Log.d(TAG, argumentList.toString());
        Log.d(TAG, action);

        DAPIRequest request = new DAPIRequest("https://api.dapi-host.example/",
                action, argumentList.toString(), userSession.mAppId,
                snid, userSession.getDapiToken(), userSession
                .getDapiUser(), listener);
        // init is called before every request, so callers need no separate setup step.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Fetches profiles for one or more zids. A null or empty zids array throws immediately.
     * optFilterFields is sent under "fields" only when it is non-null, so a call with ["a","b"]
     * and ["firstName"] sends {"zids":["a","b"],"fields":["firstName"]}. A missing session throws
     * from executeDapiCall.
     */
    public void get(SocialUtil.SNID snid, JSONArray zids, JSONArray optFilterFields, final SocialUtil.SocialResponseListener<GetProfileResponse> listener)
            throws InvalidParameterException {

        if (zids == null || zids.length() == 0) {
            throw new InvalidParameterException("Need zids to retrieve profiles for");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_ZIDS, zids);
            if (optFilterFields != null) {
                argList.put(PARAM_FIELDS, optFilterFields);
            }

            executeDapiCall(snid,
                    GET_PROFILES,
                    argList,
                    new GetProfilesResponseHandler(listener, SocialUtil.STATUS_ERROR));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create Get Profiles Request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }



    /**
     * Rejects a null profile, converts it with toJSONObject in the requested includeNull mode and
     * delegates to the JSON overload. A conversion failure is thrown here as
     * InvalidParameterException, while the JSON overload reports its own failures through the
     * listener.
     */
    public void set(SocialUtil.SNID snid, String zidOptional, Profile profile, boolean includeNull, SocialUtil.SocialResponseListener<Boolean> listener) throws InvalidParameterException {
        if (profile == null) {
            throw new InvalidParameterException("Profile object is null");
        }
        try {
           set(snid, zidOptional, Profile.toJSONObject(profile, includeNull), listener);
        } catch (JSONException e) {
            throw new InvalidParameterException("Failed to convert profile object to json");
        }
    }

    /**
     * The zid is added only when it is non-null and non-empty. For example, zid "" with
     * {"gender":"f"} sends {"fields":{"gender":"f"}}. fieldUpdates is placed under "fields"
     * exactly as given.
     */
    public void set(SocialUtil.SNID snid, String zidOptional, JSONObject fieldUpdates, SocialUtil.SocialResponseListener<Boolean> listener) {

        JSONObject argList = new JSONObject();
        try {
            if (zidOptional != null && zidOptional.length() > 0) {
                argList.put(PARAM_ZID, zidOptional);
            }

            argList.put(PARAM_FIELDS, fieldUpdates);

            executeDapiCall(snid,
                    SET_PROFILES,
                    argList,
                    new UpdateProfilesResponseHandler(listener, SocialUtil.STATUS_ERROR));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create Set Profiles Request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Sends the zid and the lockFields array, the latter under "data". The reply goes through the
     * same Boolean handler that set uses.
     */
    public void flag(SocialUtil.SNID snid, String zid, JSONArray lockFields, SocialUtil.SocialResponseListener<Boolean> listener) {

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_DATA, lockFields);

            executeDapiCall(snid, FLAG_PROFILES, argList, new UpdateProfilesResponseHandler(listener, SocialUtil.STATUS_ERROR));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create Flag Profiles Request", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    /**
     * Created once per get request. Every failure path reports mErrorCode, except a JSON parse
     * failure, which uses its own literal code.
     */
    private class GetProfilesResponseHandler implements
            ResponseListener<DAPIResponse> {

        private final SocialUtil.SocialResponseListener<GetProfileResponse> mListener;
        private final int mErrorCode;

        public GetProfilesResponseHandler(SocialUtil.SocialResponseListener<GetProfileResponse> listener, int errorCode) {
            this.mErrorCode = errorCode;
            this.mListener = listener;
        }

        public void onSuccess(int responseCode, Header[] headers,
                              DAPIResponse content) {

            // Covers both a missing reply and a reply marked unsuccessful. When content is null,
            // the message appended is the text "null".
            if (content == null || !content.isSuccess()) {
                String msg = content != null ? content.getMsg() : null;
                Log.e(TAG, "DAPI Profiles call request failed: " + msg);
                this.mListener.onError(this.mErrorCode, "Profiles request failed: " + msg);
            } else {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + content);

                // The data is expected to be a JSON object whose values are profile objects. The
                // outer keys appear only in log messages, and each profile's zid is read from its
                // own "zid" field.
                String response = content.getData();
                if (TextUtils.isEmpty(response)) {
                    Log.e(TAG, "Empty response");
                    mListener.onError(mErrorCode, "Get Profile request failed");
                } else {
                    JSONObject responseData;
                    try {
                        // Parsing is the only step whose failure ends the method early; the
                        // listener receives onError and never onRequestComplete.
                        responseData = new JSONObject(content.getData());
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to parse JSON data", e);
                        mListener.onError(418, "Failed to parse JSON data" + e.getMessage());
                        return;
                    }

                    GetProfileResponse responseResult = new GetProfileResponse();
                    Iterator<String> keys = responseData.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();

                        // Each entry gets its own try, so one bad entry is logged and skipped
                        // while the rest are still added. For example,
                        // {"u1":{"zid":"u1","firstName":"Ann"},"u2":5} yields a response holding
                        // only u1.
                        try {
                            JSONObject profileJSON = responseData.getJSONObject(key);
                            // If an item has no zid key, the value is null and the profile is
                            // stored under a null key; a second such item replaces the first.
                            String zid = profileJSON.optString(Profile.ProfileField.Zid.getKey(), null);

                            responseResult.add(zid, Profile.fromJSONObject(zid, profileJSON));
                        } catch (JSONException e) {
                            Log.e(TAG, "Unable to parse out profile from JSON: " + key, e);
                        }
                    }

                    // Exceptions thrown by the caller's onRequestComplete are caught and logged so
                    // they do not propagate into the code that delivered the reply.
                    try {
                        mListener.onRequestComplete(responseResult);
                    } catch (Exception e) {
                        Log.e(TAG, "Error notifying listener of the response", e);
                    }
                }
            }
        }

        /**
         * Transport-level failure. The incoming errorCode and content are not passed on; the
         * caller receives mErrorCode together with the original message.
         */
        @Override
        public void onError(int errorCode, String errorMessage,
                            DAPIResponse content) {

            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                this.mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of Profiles response", e);
            }
        }
    }

    /**
     * Handles replies for set and flag. It has the same structure as the get handler, but the
     * payload is a single boolean.
     */
    private class UpdateProfilesResponseHandler implements
            ResponseListener<DAPIResponse> {

        private final SocialUtil.SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;

        public UpdateProfilesResponseHandler(SocialUtil.SocialResponseListener<Boolean> listener, int errorCode) {
            this.mErrorCode = errorCode;
            this.mListener = listener;
        }

        public void onSuccess(int responseCode, Header[] headers,
                              DAPIResponse content) {

            if (content == null || !content.isSuccess()) {
                String msg = content != null ? content.getMsg() : null;
                Log.e(TAG, "DAPI Profiles call update failed: " + msg);
                this.mListener.onError(mErrorCode, "Profiles update failed: " + msg);
            } else {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + content);

                String response = content.getData();
                if (TextUtils.isEmpty(response)) {
                    Log.e(TAG, "Empty response");
                    mListener.onError(mErrorCode, "Update Profile request failed");
                } else {
                    boolean result;
                    try {
                        // parseBoolean returns true only for "true" in any letter case. Any other
                        // non-empty text, such as "1", gives false, and that false is still
                        // delivered through onRequestComplete rather than onError.
                        result = Boolean.parseBoolean(response);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to retrieve result: " + response);
                        result = false;
                    }

                    try {
                        mListener.onRequestComplete(result);
                    } catch (Exception e) {
                        Log.e(TAG, "Error notifying listener of the response", e);
                    }
                }
            }
        }

        /**
         * Like the get handler, it swaps the incoming error code for mErrorCode and keeps the
         * message.
         */
        @Override
        public void onError(int errorCode, String errorMessage,
                            DAPIResponse content) {

            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                this.mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of Profiles response", e);
            }
        }
    }
}
