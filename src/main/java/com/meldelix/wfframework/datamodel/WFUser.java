/*
 * Holds one player's account record: identity, progression, sync markers, social sharing text, a
 * server-sent dialog and a session token, filled by one of several constructors and read through
 * getters. The display-name methods resolve a name through the Facebook manager. They try the
 * signed-in player's own Facebook profile, then a Facebook friend matched by mFacebookId,
 * optionally the Facebook name the server sent, and finally mName. Twitter login state and dialog
 * visibility are global booleans in the config manager, so every instance shares them. The custom
 * dialog is parsed from its JSON text on first request and cached.
 */
package com.meldelix.wfframework.datamodel;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.facebook.FacebookFriend;
import com.meldelix.toybox.facebook.FacebookManager;
import com.meldelix.toybox.facebook.FacebookUser;
import com.meldelix.toybox.utils.Base64;
import com.meldelix.wfframework.WFFramework;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Corresponds to the server data objects within the framework that
 * contain the value objects for the server data fields. 
 */
public class WFUser extends WFModelObject
{
    private static final String LOG_TAG = WFUser.class.getName();
    public static final String SERVER_PREFERENCE_FEATURES = "features";
    public static final String SERVER_PREFERENCE_LONG_POLL_TIMER = "LongPollTimer";
    public static final String SERVER_PREFERENCE_BACKGROUND_POLL_TIMER = "BackgroundPollTimer";
    public static final String SERVER_PREFERENCE_SHORT_POLL_TIMER = "ShortPollTimer";
    public static final String SERVER_PREFERENCE_CURRENT_EULA_DATE = "CurrentEulaDate";
    public static final String SERVER_PREFERENCE_MERGE_NOTIFICATION_TIMER = "MergeLockedNotificationTimer";
    
    /**
     * Server-side user ID; getServerId returns it too, and the name methods compare it with the
     * current user's ID to detect that this user is the signed-in player.
     */
    private long mUserId;
    private String mEmailAddress;
    private String mName;
    private String mPhoneNumber;
    private Date mCreatedAt;
    private Date mLastSignedEulaDate;
    /**
     * Base64 text of "email:password", either set directly or built by
     * setEncodedAuthentication(String, String).
     */
    private String mEncodedAuthentication;
    private Map<String,String> mCustomData;
    private long mXp;
    private long mLevel;
    private long mCoin;
    private Map<String, String> mExtendedData;
    private Map<String, String> mRecentOpponents;
    /**
     * Sync markers are assigned only by the first constructor; users built from server fields keep
     * a null date and zero IDs.
     */
    private Date mLastSyncGameDate;
    private long mLastSyncChatMessageId;
    private long mLastSyncMoveId;
    private Date mLastGameActiveDate;
    /**
     * this is the Facebook ID associated with the WF user
     */
    private long mFacebookId;
    /**
     * this is the Facebook real name associated with the facebook ID
     */
    private String mFacebookName;
    /**
     * this is the facebook feed that will be shared by the client.
     */
    private String mFacebookShareFeed;
    /**
     * this is the facebook request text that will be shared by the client.
     */
    private String mFacebookInviteFeed;
    /**
     * Starts true and only the first constructor overwrites it, so users built through the other
     * constructors always report true.
     */
    private boolean mFacebookIsNew = true;
    /**
     * Text associated with Twitter invite feature
     */
    private String mTwitterInviteText;
    /**
     * Link associated with Twitter invite feature
     */
    private String mTwitterInviteLink;
    /**
     * Text associated with Twitter brag feature
     */
    private String mTwitterBragText;
    /**
     * Link associated with Twitter brag feature
     */
    private String mTwitterBragLink;
    /**
     * This is a JSON object returned from the server which will define a popup dialog
     * that the user should see on some pages of the client
     */
    private String mSerializedCustomServerDialog;
    /**
     * This is a WFCustomServerDialog instance that is created by parsing the JSON object from the server into
     * a data model
     */
    private WFCustomServerDialog mCustomServerDialog;
    
    /**
     * Active game count; the (userId, name) constructor sets it to -1.
     */
    private int mNumActiveGames;
    
    private String mDapiSessionToken;
    /**
     * Raw server properties map; only the 18-argument constructor and setServerProperties assign
     * it, so a user built by the first constructor has null here.
     */
    private Map<String,Object> mServerProperties;
    /**
     * Builds a user with every stored field, including progression, sync markers and custom data;
     * columnId goes to the WFModelObject superclass, the upgrade date becomes the last signed EULA
     * date, and server properties stay null.
     */
    public WFUser(
            int columnId,
            long userId,
            String email,
            String name,
            String phoneNumber,
            String auth,
            Date createdAt,
            Date upgrade,
            long xp,
            long level,
            long coin,
            Map<String,String> extendedData,
            Map<String,String> recentOpponents,
            Date lastSyncGameDate,
            long lastSyncChatMessageId,
            long lastSyncMoveId,
            Date lastGameActiveDate,
            long facebookId,
            String facebookName,
            String facebookShareFeed,
            String facebookInviteFeed,
            boolean facebookIsNew,
            String twitterInviteText,
            String twitterInviteLink,
            String twitterBragText,
            String twitterBragLink,
            Map<String,String> customData,
            String customDialogSerialized,
            int numActiveGames,
            String dapiSessionToken)
    {
        super(columnId);
        mUserId = userId;
        mEmailAddress = email;
        mName = name;
        mPhoneNumber = phoneNumber;
        mCreatedAt = createdAt;
        mLastSignedEulaDate = upgrade;
        mEncodedAuthentication = auth;
        mCustomData = customData;
        mXp = xp;
        mLevel = level;
        mCoin = coin;
        mExtendedData = extendedData;
        mRecentOpponents = recentOpponents;
        mLastSyncGameDate = lastSyncGameDate;
        mLastSyncChatMessageId = lastSyncChatMessageId;
        mLastSyncMoveId = lastSyncMoveId;
        mLastGameActiveDate = lastGameActiveDate;
        mFacebookId = facebookId;
        mFacebookName = facebookName;
        mFacebookShareFeed = facebookShareFeed;
        mFacebookInviteFeed = facebookInviteFeed;
        mFacebookIsNew = facebookIsNew;
        mTwitterInviteText = twitterInviteText;
        mTwitterInviteLink = twitterInviteLink;
        mTwitterBragText = twitterBragText;
        mTwitterBragLink = twitterBragLink;
        mSerializedCustomServerDialog = customDialogSerialized;
        mNumActiveGames = numActiveGames;
        mDapiSessionToken = dapiSessionToken;
    }
    
    /**
     * Same as the next constructor with no Facebook name, which is passed on as null.
     */
    public WFUser(
            long userId,
            String email,
            String name,
            String phoneNumber,
            Date createdAt,
            Map<String, Object> properties,
            Date lastGameActiveDate,
            long facebookId,
            String facebookShareFeed,
            String facebookInviteFeed,
            String twitterInviteText,
            String twitterInviteLink,
            String twitterBragText,
            String twitterBragLink,
            String customDialogSerialized,
            int numActiveGames,
            String dapiSessionToken)
    {
        this(userId, email, name, phoneNumber, createdAt, properties, lastGameActiveDate, facebookId, null, facebookShareFeed, facebookInviteFeed, twitterInviteText, twitterInviteLink, twitterBragText, twitterBragLink, customDialogSerialized, numActiveGames, dapiSessionToken);
    }

    /**
     * Builds a user from server-response fields: the EULA date is set to null, and fields not
     * listed here (xp, level, coin, maps, sync markers, authentication) keep their defaults of
     * zero or null.
     */
    public WFUser(
            long userId,
            String email,
            String name,
            String phoneNumber,
            Date createdAt,
            Map<String, Object> properties,
            Date lastGameActiveDate,
            long facebookId,
            String facebookName,
            String facebookShareFeed,
            String facebookInviteFeed,
            String twitterInviteText,
            String twitterInviteLink,
            String twitterBragText,
            String twitterBragLink,
            String customDialogSerialized,
            int numActiveGames,
            String dapiSessionToken)
    {
        mUserId = userId;
        mEmailAddress = email;
        mName = name;
        mPhoneNumber = phoneNumber;
        mCreatedAt = createdAt;
        mLastSignedEulaDate = null;
        mServerProperties = properties;
        mLastGameActiveDate = lastGameActiveDate;
        mFacebookId = facebookId;
        mFacebookName = facebookName;
        mFacebookShareFeed = facebookShareFeed;
        mFacebookInviteFeed = facebookInviteFeed;
        
        mTwitterInviteText = twitterInviteText;
        mTwitterInviteLink = twitterInviteLink;
        
        mTwitterBragText = twitterBragText;
        mTwitterBragLink = twitterBragLink;
               
        mSerializedCustomServerDialog = customDialogSerialized;
        mNumActiveGames = numActiveGames;
        mDapiSessionToken = dapiSessionToken;
    }
    
    /**
     * Minimal user with only an ID and a name; goes through the 17-argument constructor with null
     * text fields, Facebook ID 0 and an active-game count of -1.
     */
    public WFUser(long userId, String name)
    {
        this(userId, null, name, null, null, null, null, 0, null, null, null, null, null, null, null, -1, null);
    }

    public long getUserId()
    {
        return mUserId;
    }

    public String getEmailAddress()
    {
        return mEmailAddress;
    }

    public String getName()
    {
        return mName;
    }
    
    public String getFacebookName()
    {
        return mFacebookName;
    }
    
    /**
     * Same as getShortDisplayName(false), so a user who is not a Facebook friend gets mName.
     */
    public String getShortDisplayName()
    {
        return getShortDisplayName(false);
    }
    
    /**
     * @param useFacebookData if the user is not a Facebook friend, fall back to
     * the Facebook name the server sent for this user
     */
    public String getShortDisplayName(boolean useFacebookData)
    {
        FacebookManager fbMgr = Toybox.getFacebookManager();
        // Without a valid Facebook session every Facebook lookup is skipped and mName is returned.
        if(fbMgr.isSessionValid() == true)
        {
        	//If this user is me, then we can use the already obtained local Facebook data
        	if(WFFramework.getUserCenter().getCurrentUser() != null && 
        			WFFramework.getUserCenter().getCurrentUser().getUserId() == mUserId)
        	{
        		// For the signed-in player the local Facebook profile wins over any name stored in
        		// this object.
        		FacebookUser fbUser = fbMgr.getCurrentFacebookUser();
        		return fbUser.getShortDisplayName();
        	}
        	else
        	{
                // Looks up a friend of the signed-in Facebook user by this user's stored Facebook
                // ID; a friend found without a short name is treated as not found.
                FacebookFriend fbFriend = fbMgr.getCurrentFacebookUser().getFacebookFriendById(mFacebookId);
        		if (fbFriend != null && fbFriend.getShortDisplayName() != null)
        		{
        			return fbFriend.getShortDisplayName();
        		} 
        		else if (useFacebookData)
        		{
        		    // A null or empty server-sent Facebook name falls through to mName, e.g.
        		    // useFacebookData true with mFacebookName "" returns mName.
        		    if (mFacebookName != null && mFacebookName.length() > 0)
        		    {
        		        return FacebookFriend.getShortDisplayName(mFacebookName);
        		    }
        		}
        	}
        }
        // Reached when the session is invalid, when no friend matches, or when the flag yields no
        // Facebook name.
        return mName;
    }
    
    public String getFirstName()
    {
    	return getFirstName(false);
    }
    
    /**
     * @param useFacebookData if the user is not a Facebook friend, fall back to
     * the Facebook name the server sent for this user
     */
    public String getFirstName(boolean useFacebookData)
    {
    	// Keeps only the text before the first space of the short display name: "Ann Lee" gives
    	// "Ann", and a name with no space is returned whole; a null short name falls back to
    	// mName.
    	String returnName = getShortDisplayName(useFacebookData);
    	if(returnName == null)
    	{
    		returnName = mName;
    	}
    	else
    	{
    		int offset = returnName.indexOf(" ");
    		if(offset != -1)
    			returnName = returnName.substring(0, offset);
    	}
    	return returnName;
    }
    /**
     * Whether the display name matches the generated "zyngawf_N" or "zwf_N" naming scheme.
     */
    public boolean doesUserHaveGenericZwfName(boolean useFacebookData)
    {
    	// Each pattern must match the whole name, and [0-9]* also accepts no digits, so "zwf_" and
    	// "zyngawf_42" match while "zwf_4a" and "xzwf_4" do not; a Facebook-derived name is
    	// checked instead of mName whenever one is found.
    	String name = getDisplayName(useFacebookData);
    	return name.matches("^zyngawf_[0-9]*$") || name.matches("^zwf_[0-9]*$");
    }
    
    /**
     * Resolves the full name; unlike the short form, true uses the server-sent Facebook name and
     * skips the friend lookup, while false uses only the friend lookup, and if the chosen source
     * gives nothing, mName is returned.
     */
    public String getDisplayName(boolean useFacebookData)
    {
        FacebookManager fbMgr = Toybox.getFacebookManager();
        FacebookUser fbUser = fbMgr.getCurrentFacebookUser();
        {
            // All three conditions, including a non-null Facebook user and a known current player,
            // must hold before any Facebook source is tried.
            if(fbMgr.isSessionValid() == true && fbUser != null && WFFramework.getUserCenter().getCurrentUser() != null)
            {            	
            	//If this user is me, then we can use the already obtained local Facebook data
            	if(WFFramework.getUserCenter().getCurrentUser().getUserId() == mUserId)
            	{
            		return fbUser.getDisplayName();
            	}
            	if (useFacebookData)
            	{
            		//If the useFacebookData flag is passed use the facebook name returned from the server for this player
            		if(mFacebookName != null && !mFacebookName.equals(""))
            		{
            			return mFacebookName;
            		}
            	}
                else
                {
                	FacebookFriend fbFriend = fbUser.getFacebookFriendById(mFacebookId);
                	if (fbFriend != null && fbFriend.getDisplayName() != null)
                	{
                		return fbFriend.getDisplayName();
                	}
                }
            }
        }
        
        // Also reached when the current user is unknown or the Facebook user is null.
        return mName;
    }
    
    public String getDisplayName()
    {
        // Behaves like getDisplayName(false): the signed-in player's own Facebook name, then a
        // matching friend's name, then mName.
        FacebookManager fbMgr = Toybox.getFacebookManager();
        FacebookUser fbUser = fbMgr.getCurrentFacebookUser();
        {
            if(fbMgr.isSessionValid() == true && fbUser != null && WFFramework.getUserCenter().getCurrentUser() != null)
            {            	
            	//If this user is me, then we can use the already obtained local Facebook data
            	if(WFFramework.getUserCenter().getCurrentUser().getUserId() == mUserId)
            	{
            		return fbUser.getDisplayName();
            	}
            	else
            	{
            		FacebookFriend fbFriend = fbUser.getFacebookFriendById(mFacebookId);
            		if (fbFriend != null && fbFriend.getDisplayName() != null)
            		{
            			return fbFriend.getDisplayName();
            		}
            	}
            }
        }
        
        return mName;
    }

    public Date getCreatedAt()
    {
        return mCreatedAt;
    }

    public String getPhoneNumber()
    {
        return mPhoneNumber;
    }
    
    /**
     * Comes from the upgrade argument of the first constructor; null for users built from server
     * fields.
     */
    public Date getLastSignedEulaDate()
    {
        return mLastSignedEulaDate;
    }

    public String getEncodedAuthentication()
    {
        return mEncodedAuthentication;
    }

    public Map<String,String> getCustomData()
    {
        return mCustomData;
    }

    public long getLastSyncChatMessageId()
    {
        return mLastSyncChatMessageId;
    }

    public Date getLastSyncGameDate()
    {
        return mLastSyncGameDate;
    }

    public long getLastSyncMoveId()
    {
        return mLastSyncMoveId;
    }

    public void setEncodedAuthentication(String auth)
    {
        mEncodedAuthentication = auth;
    }

    /**
     * Encodes "email:password" as Base64, with the email lower-cased.
     */
    public void setEncodedAuthentication(String emailAddress, String password)
    {
        setEncodedAuthentication(Base64.encodeBytes((emailAddress.toLowerCase() + ":" + password).getBytes()));
    }

    public long getXp()
    {
        return mXp;
    }

    public long getLevel()
    {
        return mLevel;
    }

    public long getCoin()
    {
        return mCoin;
    }

    public Map<String,String> getExtendedData()
    {
        return mExtendedData;
    }

    public Map<String,String> getRecentOpponents()
    {
        return mRecentOpponents;
    }
    
    public Date getLastGameActiveDate()
    {
        return mLastGameActiveDate;
    }
    
    public long getFacebookId()
    {
        return mFacebookId;
    }
    
    public Map<String, Object> getServerProperties()
    {
        return mServerProperties;
    }
    
    public void setServerProperties(Map<String, Object> serverProperties)
    {
        mServerProperties = serverProperties;
    }

    public String getFacebookShareFeed()
    {
        return mFacebookShareFeed;
    }
    
    public String getFacebookInviteFeed()
    {
        return mFacebookInviteFeed;
    }

    public boolean getFacebookIsNew()
    {
        return mFacebookIsNew;
    }
    
    public String getTwitterInviteText() {
        return mTwitterInviteText;
    }

    public String getTwitterInviteLink() {
        return mTwitterInviteLink;
    }

    public String getTwitterInviteTweet() {
        // Joins text and link with one space, e.g. "Join me" and "L" give "Join me L"; a null part
        // prints as "null".
        return String.format("%s %s", getTwitterInviteText(), getTwitterInviteLink());
    }

    public String getTwitterBragText() {
        return mTwitterBragText;
    }

    public String getTwitterBragLink() {
        return mTwitterBragLink;
    }
    
    public boolean isLoggedIntoTwitter() {
        // The flag defaults to false when never set; login and logout below only flip this stored
        // flag.
        return Toybox.getConfigManager().getBoolean("TwitterAuthentication", false);
    }
    
    public void logoutOfTwitter() {
        Toybox.getConfigManager().setBoolean("TwitterAuthentication", false);
    }
    
    public void loginToTwitter() {
        Toybox.getConfigManager().setBoolean("TwitterAuthentication", true);
    }

    @Override
    public long getServerId()
    {
        // The model object's server identity is the user ID.
        return mUserId;
    }

    public String getSerializedServerDialog() {
        return mSerializedCustomServerDialog;
    }

    /**
     * Lazily parses the custom dialog the server sent; returns null if there is none
     * or it could not be parsed.
     */
    public WFCustomServerDialog getCustomServerDialog() {
        // Parsing is attempted only while nothing is cached and serialized text exists; if parsing
        // fails the cache stays null, so the next call parses again.
        if ((mCustomServerDialog == null) && (getSerializedServerDialog() != null)) {
            try {
                mCustomServerDialog = WFFramework.getSerializer().parseCustomDialog(new JSONObject(getSerializedServerDialog()));
            } catch (JSONException e) {
                // Couldn't parse the data from the server, log it and leave the dialog unset.
                Log.e(LOG_TAG, "Failed to create JSON Object from serialized server dialog", e);
            }
        }
        
        return mCustomServerDialog;
    }
    
    public boolean shouldShowCurrentCustomServerDialogPanel() {
        WFCustomServerDialog dialog = getCustomServerDialog();
        if (dialog == null) {
            return false;
        }
        
        // A single config flag that defaults to true and is not keyed to a particular dialog, so
        // turning it off hides any dialog, including ones sent later.
        return Toybox.getConfigManager().getBoolean("CustomDialog", true);
    }
    
    public void stopShowingCurrentCustomServerDialogPanel() {
        // Writes the same global flag that shouldShowCurrentCustomServerDialogPanel reads.
        Toybox.getConfigManager().setBoolean("CustomDialog", false);
    }

    public int getNumActiveGames() {
        return mNumActiveGames;
    }
    
    /**
     * @return The DAPI session token.
     */
    public String getDapiSessionToken() {
    	return mDapiSessionToken;
    }
    
    @Override
    public String toString()
    {
        // Prints one "label = value" line per field; the Facebook name, server properties and
        // parsed dialog are not included.
        StringBuilder sb = new StringBuilder();
        sb.append("USER").append("\n");
        sb.append("PK = ").append(this.getPrimaryKey()).append("\n");
        sb.append("ID = ").append(mUserId).append("\n");
        sb.append("Created At = ").append(mCreatedAt).append("\n");
        sb.append("Email Address = ").append(mEmailAddress).append("\n");
        sb.append("Name = ").append(mName).append("\n");
        sb.append("Phone Number = ").append(mPhoneNumber).append("\n");
        sb.append("Last Signed Eula Date = ").append(mLastSignedEulaDate).append("\n");
        sb.append("Custom Data = ").append(mCustomData).append("\n");
        sb.append("Xp = ").append(mXp).append("\n");
        sb.append("Level = ").append(mLevel).append("\n");
        sb.append("Coin = ").append(mCoin).append("\n");
        sb.append("ExtendedData = ").append(mExtendedData).append("\n");
        sb.append("RecentOpponents = ").append(mRecentOpponents).append("\n");
        sb.append("LastSyncGameDate = ").append(mLastSyncGameDate).append("\n");
        sb.append("LastChatMessageId = ").append(mLastSyncChatMessageId).append("\n");
        sb.append("LastSyncMoveId = ").append(mLastSyncMoveId).append("\n");
        sb.append("Last Game Active Date = ").append(mLastGameActiveDate).append("\n");
        sb.append("facebookId = ").append(mFacebookId).append("\n");
        sb.append("facebookShareFeed = ").append(mFacebookShareFeed).append("\n");
        sb.append("facebookInviteFeed = ").append(mFacebookInviteFeed).append("\n");
        sb.append("facebookIsNew = ").append(Boolean.toString(mFacebookIsNew)).append("\n");
        sb.append("twitterInviteText = ").append(mTwitterInviteText).append("\n");
        sb.append("twitterInviteLink = ").append(mTwitterInviteLink).append("\n");
        sb.append("twitterBragText = ").append(mTwitterBragText).append("\n");
        sb.append("twitterBragLink = ").append(mTwitterBragLink).append("\n");
        sb.append("serializedCustomDialog = ").append(mSerializedCustomServerDialog).append("\n");
        sb.append("Active Games = ").append(mNumActiveGames).append("\n");
        sb.append("dapiSessionToken = ").append(mDapiSessionToken).append("\n");
        return sb.toString();
    }
}
