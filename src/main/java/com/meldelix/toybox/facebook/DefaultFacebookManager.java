/*
 * Singleton that wraps the legacy Facebook SDK client and keeps the signed-in user's state for the
 * app. init builds the client and image handler and reloads the token and basic user fields from
 * the "facebook-session" preferences. Login, refresh and logout share mFB, mCurrentFbUser and
 * mIsRefreshing, and each reports back through the caller's listener. A refresh makes two requests
 * in a row: it first loads the profile and friend list from "me", then reads which friends use the
 * app. init has to run first, since most methods call through mFB or the image handler, which stay
 * null until then.
 */
package com.meldelix.toybox.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.core.util.Log;
import com.meldelix.toybox.R;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.facebook.listeners.BaseFacebookDialogListener;
import com.meldelix.toybox.facebook.listeners.BaseFacebookRequestListener;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.toybox.facebook.listeners.FacebookLoginListener;
import com.meldelix.toybox.facebook.listeners.SimpleFacebookListener;
import com.meldelix.toybox.utils.ApplicationUtils;
import com.meldelix.toybox.utils.CurrentDevice;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultFacebookManager implements FacebookManager {
	
	private static final String LOG_TAG = DefaultFacebookManager.class.getSimpleName();

	public static final boolean SORT_ON_FIRSTNAME = true;

	// Members
	private static final DefaultFacebookManager sSingleton = new DefaultFacebookManager();
	/**
	 * Null until init; methods that check it simply do nothing before init.
	 */
	private Facebook mFB = null;
	private String mFbAppId;
	/**
	 * Set by restoreSession when a saved id exists and by a successful profile parse; cleared on
	 * login failure and logout. isSessionValid requires it to be non-null.
	 */
	private FacebookUser mCurrentFbUser;
	/**
	 * True from the start of fetchOrUpdateCurrentUserInfo until its last request or any error path
	 * finishes.
	 */
	private boolean mIsRefreshing;
	/**
	 * Static, so the setting applies to every later authorize call for the life of the process.
	 */
	private static boolean sForceDialogAuth = false;
    /**
     * Start time of the "me" request, used to report its response time in whole seconds.
     */
    private long mZTrackLoadFacebookFriendsTime;

    // Handle all facebook Image requests (fetch & caching)
	private FacebookImageHandler mFacebookImageHandler;	

 	public static DefaultFacebookManager getInstance() {
        return sSingleton;
    }

	private DefaultFacebookManager() {}

	/**
	 * Rejects a null or empty id before any state is touched, so a failed call leaves an earlier
	 * init in place.
	 */
	public void init(Context context, String fbAppId) {
		if (fbAppId == null || fbAppId.length() == 0) {
			throw new IllegalArgumentException("Must provide Facebook App Id");
		}
		
		mFbAppId = fbAppId;
		mFB = new Facebook(mFbAppId);
		mFacebookImageHandler = new FacebookImageHandler();
		
        // Pull data out of preferences
        restoreSession(context.getApplicationContext());
	}

    @Override
    public void setForceDialogBasedAuth(boolean force) {
        sForceDialogAuth = force;
    }

    @Override
    public boolean forceDialogBasedAuth() {
        return sForceDialogAuth;
    }

    /**
     * Splits the comma-separated permissions and trims each one, so "email, user_friends" becomes
     * ["email","user_friends"]. After authorization it saves the session, then loads the profile.
     * The app listener gets onInitialConnect first and then exactly one of onSuccess, onError or
     * onCancel.
     */
    public void login(final Activity activity, final FacebookLoginListener appListener, String perms) {
		String[] permissions = perms.split(",");
        for(int i = 0; i < permissions.length; i++) {
            permissions[i] = permissions[i].trim();
        }
		
		authorize(activity, permissions, new BaseFacebookDialogListener() {
			// Shared by the cancel, dialog-error and profile-fetch-error paths, so every failure
			// leaves no current user.
			private void handleLoginFailure(boolean cancel) {
			    // Indicate we don't have a valid FacebookUser object
			    mCurrentFbUser = null;
			    
	            if (cancel) {
	            	appListener.onCancel();
	            } else {
	            	appListener.onError();
	            }
			}
			
			@Override
			public void onComplete(Bundle values) {
				super.onComplete(values);
				
				appListener.onInitialConnect();
				
	            // Only save session upon completion (not cancel or error)
	            saveSession(activity);

				fetchOrUpdateCurrentUserInfo(activity, new SimpleFacebookListener() {
					@Override
					public void onSuccess() {
						appListener.onSuccess();					
					}
					
					@Override
					public void onError() {
						handleLoginFailure(false);
					}
				});
			}

			@Override
			public void onCancel() {
				handleLoginFailure(true);
			}
			
			@Override
			public void respondToError() {
				handleLoginFailure(false);
			}
		});
	}
	
	/**
	 * Passes the activity result to the SDK so single sign-on can finish and fire the login
	 * listener; does nothing before init.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (mFB != null) {
			mFB.authorizeCallback(requestCode, resultCode, data);
		}
	}
	
	public void refreshCurrentUserInfo(Context context, SimpleFacebookListener loginListener) {
		refreshCurrentUserInfo(context, loginListener, true);
	}
	
	/**
	 * With force false, the fetch happens only when needsRefresh reports the saved timestamp is
	 * over four hours old. The timestamp is written before fetching, so a failed fetch still
	 * delays the next non-forced refresh.
	 */
	public void refreshCurrentUserInfo(Context context, SimpleFacebookListener loginListener, boolean force) {
		boolean needsToRefresh = force;
		if (!needsToRefresh) {
			needsToRefresh = needsRefresh(context);
		}
		
		if (needsToRefresh) {
			SharedPreferences prefs = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("last_updated", System.currentTimeMillis());
			SharedPreferencesCompat.apply(editor);
			
			fetchOrUpdateCurrentUserInfo(context, loginListener);
		}
	}
	
	/**
	 * Reads only the shared flag; the context is not used.
	 */
	public boolean isRefreshing(Context context) {
		return mIsRefreshing;
	}
	
	/**
	 * Both the success and the error callback clear the stored preferences and the current user,
	 * so local sign-out happens whatever the server answers.
	 */
	public void logout(final Context context, final SimpleFacebookListener appListener) {
		new AsyncFacebookRunner(mFB).logout(context, new BaseFacebookRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				clearSession(context);
				mCurrentFbUser = null;
				if (appListener != null) {
					appListener.onSuccess();
				}
			}
			
			@Override
			public void respondToError() {
				clearSession(context);
				mCurrentFbUser = null;
				if (appListener != null) {
					appListener.onError();
				}
			}
		});
	}
	
	public FacebookUser getCurrentFacebookUser() {
		return mCurrentFbUser;
	}
	
	public void postFeedMessageToWall(Activity activity, String feed) {
		if (mFB != null) {
			Bundle bundle = new Bundle();
			bundle.putString("attachment", feed);
	
			mFB.dialog(activity, "stream.publish", bundle, new BaseFacebookDialogListener(activity));
		}
	}

	public void postFeedMessageToFriendsWall(Activity activity, long friendId, String feed) {
		if (mFB != null) {
			Bundle bundle = new Bundle();
			bundle.putString("target_id", Long.toString(friendId));
			bundle.putString("attachment", feed);
			
			mFB.dialog(activity, "stream.publish", bundle, new BaseFacebookDialogListener(activity));
		}
	}

	/**
	 * Builds a one-element JSON array, so linkname "Play" gives [{ "text" : "Play" , "href" : ...
	 * }]. JSONObject.quote escapes quotes inside either value.
	 */
	public void postFeedMessageToFriendsWall(Activity activity, long friendId, String feed, String linkurl, String linkname) {
		if (mFB != null) {
			Bundle bundle = new Bundle();
			bundle.putString("target_id", Long.toString(friendId));
			bundle.putString("attachment", feed);
			bundle.putString("action_links",
					"[{ "
					+ "\"text\" : " + JSONObject.quote(linkname) + " , "
					+ "\"href\" : " + JSONObject.quote(linkurl) + " }]");
			
			mFB.dialog(activity, "stream.publish", bundle, new BaseFacebookDialogListener());
		}
	}

	/**
	 * The dialog is opened without checking mFB, so init must have run. A cancel, or an empty
	 * result bundle, which is treated as one, reaches only the base listener; the given listener
	 * gets no callback then.
	 */
	public void makeAppRequest(Activity activity, long facebookId, String message, String title, final SimpleFacebookListener listener) {
		Bundle params = new Bundle();
		params.putString("to", Long.toString(facebookId));
		params.putString("message", message);
		if (title != null) {
			params.putString("title", title);
		}
		
		mFB.dialog(activity, "apprequests", params, new BaseFacebookDialogListener(activity) {
		    @Override
		    public void onComplete(Bundle values) {
		        if (values.size() != 0) {
                    super.onComplete(values);
		        	listener.onSuccess();
		        } else {
		        	// No values returned, treat as a cancel
		            onCancel();
		        }
		    }
		    
		    @Override
		    public void onCancel() {
		        super.onCancel();
		    }
		    
			@Override
			public void respondToError() {
			    super.respondToError();
				listener.onError();
			}
		});
	}
	
	/**
	 * An activity code of -1 makes the legacy SDK skip single sign-on and use the web dialog.
	 */
	private void authorize(Activity activity, String[] permissions, Facebook.DialogListener listener) {
		if (mFB != null) {
		    mFB.authorize(activity, permissions, sForceDialogAuth ? -1 : FacebookManager.FACEBOOK_SSO_ACTIVITY_CODE, listener);
		}
	}
	
	/**
	 * Needs both a valid token and a loaded user, so a restored token without a saved user id
	 * counts as signed out.
	 */
	public boolean isSessionValid() {
		return ((mFB != null) && mFB.isSessionValid() && (mCurrentFbUser != null));
	}
	
	/**
	 * Returns null unless isSessionValid holds. hasCachedAccessToken, by contrast, only checks
	 * that a token is present.
	 */
	public String getAccessToken() {
		String accessToken = null;
		
		if (mFB != null && isSessionValid()) {
			accessToken = mFB.getAccessToken();
		}

		return accessToken;
	}
	
	/**
	 * Returns 0 before init.
	 */
	public long getAccessExpires() {
		long accessExpires = 0;
		
		if (mFB != null) {
			accessExpires = mFB.getAccessExpires();
		}
		
		return accessExpires;
	}
	
	public boolean hasCachedAccessToken() {
		return mFB != null && mFB.getAccessToken() != null;
	}
	
	/**
	 * Requires init. commit writes synchronously and returns whether the write succeeded; user
	 * fields are written only when a user is loaded.
	 */
	public boolean saveSession(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString("access_token", mFB.getAccessToken());
		editor.putLong("expires_in", mFB.getAccessExpires());

		if (mCurrentFbUser != null) {
			editor.putLong("fb_id", mCurrentFbUser.getId());
			editor.putString("email", mCurrentFbUser.getEmail());
			editor.putString("first_name", mCurrentFbUser.getFirstName());
			editor.putString("last_name", mCurrentFbUser.getLastName());
		}
		return editor.commit();
	}

	/**
	 * Missing keys give a null token and expiry 0. An fb_id of -1 marks "no saved user". The user
	 * is rebuilt even when the token has expired, and the result reflects only token validity.
	 */
	public boolean restoreSession(Context context) {
		SharedPreferences savedSession = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		
		mFB.setAccessToken(savedSession.getString("access_token", null));
		mFB.setAccessExpires(savedSession.getLong("expires_in", 0));
		
		long fbid = savedSession.getLong("fb_id", -1);
		String firstName = savedSession.getString("first_name", null);
		String lastName = savedSession.getString("last_name", null);
		String email = savedSession.getString("email", null);
		
		if (fbid != -1) {
			mCurrentFbUser = new FacebookUser(fbid, firstName, lastName , email);
		}
		
		return mFB.isSessionValid();
	}
	
	/**
	 * Removes every key in the file, including last_updated, so the next non-forced refresh will
	 * fetch.
	 */
	public void clearSession(Context context) {
	    SharedPreferences prefs = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.clear();
	    SharedPreferencesCompat.apply(editor);
	}
	
	/**
	 * With force set, the token is extended without condition; otherwise the SDK decides whether
	 * it is needed. Returns false before init.
	 */
	public boolean extendAccessTokenIfNecessary(Activity activity, Facebook.ServiceListener serviceListener, boolean force) {
		return mFB != null ? (force ? mFB.extendAccessToken(activity, serviceListener) : mFB.extendAccessTokenIfNeeded(activity, serviceListener))
						   : false;
	}
	
	/**
	 * Posts only to ids found in the current user's friend list; for id 12345 the graph path is
	 * "12345/feed". The result is not reported to the caller, and mCurrentFbUser must be non-null.
	 */
	public void postMessageToFriendsWall(long fbId, String message) {
		FacebookFriend friend = mCurrentFbUser.getFacebookFriendById(fbId);
		if(friend != null) {
			final String path = Long.toString(friend.getFacebookId()) + "/feed";
			
			final Bundle bundle = new Bundle();
			bundle.putString("message", message);
			
			BaseFacebookRequestListener listener = new BaseFacebookRequestListener();
			
			new AsyncFacebookRunner(mFB).request(path, bundle, "POST", listener, null);
		}
	}
	
	public void postToWallDialog(Activity activity) {
		BaseFacebookDialogListener listener = new BaseFacebookDialogListener(activity);
		
		mFB.dialog(activity, "stream.publish", listener);
	}
	
	public void postToWallDialog(Activity activity, String attachments) {
		BaseFacebookDialogListener listener = new BaseFacebookDialogListener(activity);
		
		Bundle bundle = new Bundle();
		bundle.putString("attachment", attachments);
		
		mFB.dialog(activity, "stream.publish", bundle, listener);
	}
	
	public void postToFriendsWallDialog(Activity activity, long fbId) {
		BaseFacebookDialogListener listener = new BaseFacebookDialogListener(activity);
		
		Bundle bundle = new Bundle();
		bundle.putString("target_id", Long.toString(fbId));
		
		mFB.dialog(activity, "stream.publish", bundle, listener);
	}
	
	public void postToFriendsWallDialog(Activity activity, long fbId, String attachments) {
		BaseFacebookDialogListener listener = new BaseFacebookDialogListener(activity);
		
		Bundle bundle = new Bundle();
		bundle.putString("target_id", Long.toString(fbId));
		bundle.putString("attachment", attachments);
		
		mFB.dialog(activity, "stream.publish", bundle, listener);
	}
	
	/**
	 * Lists the user's app requests and deletes each one that was sent by this app id, has a
	 * payload game_id equal to gameId, and has request_type "turn_notification". Failures are only
	 * logged.
	 */
	public void clearGameNotifications(final long gameId) {
		Bundle params = new Bundle();
		new AsyncFacebookRunner(mFB).request("me/apprequests", params, new AsyncFacebookRunner.RequestListener() {
			
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {
				Log.e(LOG_TAG, "Failure to clear game notifications on facebook", e);
			}
			
			@Override
			public void onIOException(IOException e, Object state) {
				Log.e(LOG_TAG, "Failure to clear game notifications on facebook", e);
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				Log.e(LOG_TAG, "Failure to clear game notifications on facebook", e);
			}
			
			@Override
			public void onFacebookError(FacebookError e, Object state) {
				Log.e(LOG_TAG, "Failure to clear game notifications on facebook", e);
			}
			
			@Override
			public void onComplete(String response, Object state) {
				// One try block wraps the whole loop, so a single malformed request stops
				// processing of all the requests after it.
				try {					
					JSONArray arr = Util.parseJson(response).getJSONArray("data");
					for(int currRequest = 0; currRequest < arr.length(); currRequest++) {
						JSONObject obj = arr.getJSONObject(currRequest);

						String appID = obj.getJSONObject("application").getString("id");
						if(appID.equals(mFbAppId)) {
							// The request's "data" field is itself a JSON string, so it is parsed
							// a second time to reach game_id and request_type.
							JSONObject payload = Util.parseJson(obj.getString("data"));
							long gId = Long.parseLong(payload.getString("game_id"));
							if(gId == gameId) {
								String requestType = payload.getString("request_type");
								if(requestType.equals("turn_notification")) {
									String reqID = obj.getString("id");
									// Each delete is fire-and-forget: all its callbacks are empty,
									// and the outer state object is passed through.
									new AsyncFacebookRunner(mFB).request(reqID, new Bundle(), "DELETE", new AsyncFacebookRunner.RequestListener() {
										
										@Override
										public void onMalformedURLException(MalformedURLException e, Object state) {
										}
										
										@Override
										public void onIOException(IOException e, Object state) {
										}
										
										@Override
										public void onFileNotFoundException(FileNotFoundException e, Object state) {
										}
										
										@Override
										public void onFacebookError(FacebookError e, Object state) {
										}
										
										@Override
										public void onComplete(String response, Object state) {
										}
									}, state);
								}
							}
						}
					}
				} catch(JSONException e) {
					Log.e(LOG_TAG, "Failed to parse JSON", e);
				} catch (FacebookError e) {
					Log.e(LOG_TAG, "Failed to parse JSON", e);
				} catch (NumberFormatException e) {
					Log.e(LOG_TAG, "Failed to parse JSON", e);
				}
			}
		});
	}
	
	// Image Cache request
	public Bitmap getFBImage(Context context, long facebookId, boolean forceDownload, boolean noDownload, FacebookFriendImageListener listener) {
		// Passes the current user along so the image handler can work with the friend data it
		// holds.
		return mFacebookImageHandler.fetchFriendImage(context, facebookId, forceDownload, noDownload, listener, mCurrentFbUser);
	}

	public Bitmap getFBImage(Context context, long facebookId, boolean forceDownload, boolean noDownload, FacebookFriendImageListener listener, boolean noDefault) {
		return mFacebookImageHandler.fetchFriendImage(context, facebookId, forceDownload, noDownload, listener, mCurrentFbUser, noDefault);
	}

	public void resetImageHandler(Context context, boolean hardReset) {
		mFacebookImageHandler.clearCache(context, hardReset);
	}

	@Override
	public void verifyFacebookAuthentication(final Context context) {
		if (!CurrentDevice.hasActiveNetwork(context) || !isSessionValid()) {
			return;
		}
		new AsyncFacebookRunner(mFB).request("me", new Bundle(), new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				try {
					if (response != null) {
						JSONObject facebookResponse = new JSONObject(response);
						if (facebookResponse.has("error")) {
							JSONObject errorJSON = facebookResponse.getJSONObject("error");
							if (errorJSON.has("type") && "OAuthException".equals(errorJSON.getString("type"))) {
								logout(context, new SimpleFacebookListener() {
									@Override
									public void onSuccess() {
										// The runner's callbacks come in off the main thread, so
										// the toast is posted to the main looper.
										Handler handler = new Handler(Looper.getMainLooper());
										handler.post(new Runnable() {
											@Override
											public void run() {
												Toast toast = Toast.makeText(context.getApplicationContext(), context.getString(R.string.txt_facebook_auth_failure), Toast.LENGTH_LONG);
												toast.show();
											}
										});
									}
									@Override
									public void onError() {
									}
								});
							}
						}
					}
				} catch (JSONException e) {

				}
			}

			@Override
			public void onIOException(IOException e, Object state) {
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
			}

			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				if (e != null) {
					e.printStackTrace();
				}
			}
		});
	}

	private static boolean needsRefresh(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		// A missing timestamp defaults to 0, so the first call ever always refreshes. 14400000 ms
		// is 4 × 60 × 60 × 1000.
		long lastUpdated = prefs.getLong("last_updated", 0);
		// Refresh after 4 hours
		return (System.currentTimeMillis() - lastUpdated) > 14400000L;
	}
	
	/**
	 * Chains two requests: the "me" request with fields, then the friends.getAppUsers request.
	 * Every way out ends by clearing mIsRefreshing and calling appListener.onSuccess or onError
	 * once, if a listener is given.
	 */
	private void fetchOrUpdateCurrentUserInfo(final Context context, final SimpleFacebookListener appListener) {
		mIsRefreshing = true;

		Bundle getInfoBundle = new Bundle();
		getInfoBundle.putString("fields","id,first_name,last_name,email,friends");

		mZTrackLoadFacebookFriendsTime = System.currentTimeMillis();

		new AsyncFacebookRunner(mFB).request("me", getInfoBundle,
				new BaseFacebookRequestListener() {
					@Override
					public void onComplete(String response, Object state) {
						try {
							super.onComplete(response, state);

							// Elapsed time is sent in whole seconds by integer division, so 2500
							// ms is reported as "2".
							Toybox.getAnalyticsManager().ztCount("server_performance_tracking", "load_facebook_friends",
									"time_to_respond", ApplicationUtils.getConnectionType(context),
									ApplicationUtils.getVersionName(context),
									String.valueOf((System.currentTimeMillis() - mZTrackLoadFacebookFriendsTime) / 1000), null);

							try {
								// parseUser returns null on bad input. getId then throws, the
								// catch below logs it, and the null user sends control to the
								// error branch.
								mCurrentFbUser = parseUser(response);

								// download the user's facebook picture
								mFacebookImageHandler.saveUserFacebookImage(context, mCurrentFbUser.getId());
							}
							catch (Exception e) {
                                Toybox.getLogManager().add("Error when parsing facebook user information (Exception): " + e.getLocalizedMessage());
							}
							// The local reference lets the app-friends callback update the user
							// parsed here even if mCurrentFbUser is replaced or cleared before
							// that callback runs.
							final FacebookUser currentFbUserRef = mCurrentFbUser;
							if (currentFbUserRef != null) {
								saveSession(context);
								
								Bundle params = new Bundle();
								params.putString("method", "friends.getAppUsers");
								
								new AsyncFacebookRunner(mFB).request(params, new BaseFacebookRequestListener() {
									@Override
									public void onComplete(String response, Object state) {
										super.onComplete(response, state);

										// parseAppFriends can return null or a partial list if
										// parsing fails, and that result is stored as given.
										currentFbUserRef.setAppFriends(parseAppFriends(response));
										mIsRefreshing = false;
										if (appListener != null) {
											appListener.onSuccess();
										}
									}

									@Override
									public void respondToError() {
										mIsRefreshing = false;
										if (appListener != null) {
											appListener.onError();
										}
									}
								});
							}
							else {
								mIsRefreshing = false;
								if (appListener != null) {
									appListener.onError();
								}
							}
						}
						catch (Exception e) {
							mIsRefreshing = false;
							if (appListener != null) {
								appListener.onError();
							}
						}
					}

					@Override
					public void respondToError() {
						mIsRefreshing = false;
						if (appListener != null) {
							appListener.onError();
						}
					}
				});
	}
	
	/**
	 * first_name, last_name, id and email are required: a missing one throws and the method
	 * returns null. Friends are optional. With no "friends" object the list stays null; with no
	 * "data" array it is empty; otherwise it is sorted by FacebookFriend.ALPHA_ORDER_COMPARATOR.
	 */
	private static FacebookUser parseUser(String response) {
		FacebookUser user = null;
		
		try {
			List<FacebookFriend> friends = null;

			JSONObject obj = Util.parseJson(response);

			final String firstName = obj.getString("first_name");
			final String lastName = obj.getString("last_name");
			final Long id = obj.getLong("id");
			final String email = obj.getString("email");

			// obj is reused; from here on it refers to the nested friends object.
			obj = obj.optJSONObject("friends");
			if (obj != null) {
				JSONArray data = obj.optJSONArray("data");
				if (data != null) {
					friends = new ArrayList<>(data.length());

					for (int i = 0; i < data.length(); i++) {
						JSONObject friend = data.getJSONObject(i);

						final String name = friend.getString("name");
						final Long friendId = friend.getLong("id");

						friends.add(new FacebookFriend(friendId, name));
					}

					Collections.sort(friends, FacebookFriend.ALPHA_ORDER_COMPARATOR);
				}
				else {
					friends = new ArrayList<>(0);
				}
			}

			user = new FacebookUser(id, firstName, lastName, email);
			user.setFacebookFriends(friends);
		}
		catch (FacebookError e) {
			Toybox.getLogManager().add("Error when parsing my facebook information (FBError): " + e.getLocalizedMessage());
		}
		catch (Exception e) {
			Toybox.getLogManager().add("Error when parsing my facebook information (Exception): " + e.getLocalizedMessage());
		}
		
		return user;
	}
	
	/**
	 * Expects a JSON-like list of ids, so "[123, 456]" becomes "123,456" after brackets and
	 * whitespace are stripped, and is then split on commas. Ids that are not numbers, or not in
	 * the current user's friend list, are dropped. Any other exception is logged, and the list
	 * built so far is returned unsorted, or null if it was never created.
	 */
	private List<FacebookFriend> parseAppFriends(String response) {
		List<FacebookFriend> appFriends = null;

		try {

			final String[] splitResponse = response.replaceAll("[\\[\\]\\s]", "").split(",");

			appFriends = new ArrayList<>(splitResponse.length);
			for (String currFriendId : splitResponse) {
				// Skips empty tokens, for example the single "" that "[]" produces after
				// stripping.
				if (currFriendId.trim().length() == 0) { continue; }
				try {
					long friendId = Long.parseLong(currFriendId);

					FacebookFriend currFriend = mCurrentFbUser.getFacebookFriendById(friendId);
					if (currFriend != null) {
						appFriends.add(currFriend);
					}
				}
				catch (NumberFormatException e) {
					continue;
				}
			}

			Collections.sort(appFriends, FacebookFriend.ALPHA_ORDER_COMPARATOR);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Error when parsing app friends information", e);
            Toybox.getLogManager().add("Error when parsing my facebook friends information (Exception): " + e.getLocalizedMessage());
		}

		return appFriends;
	}

}
