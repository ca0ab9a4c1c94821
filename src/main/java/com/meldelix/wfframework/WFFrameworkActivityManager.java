package com.meldelix.wfframework;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * WFFrameworkActivityManager holds the Activity classes required by the WordsWithFriends Framework. Override these classes in the 
 * application if there exists any activities that replaces the default implementation. 
 *
 * This class acts as a singleton.
 */
public class WFFrameworkActivityManager {
    //the singleton for this class
    private static final WFFrameworkActivityManager sSingleton = new WFFrameworkActivityManager();
    // instance variables for our activities
    private Map<WFFrameworkActivityIdentifier, Class<? extends Activity>> mActivities = new HashMap<WFFrameworkActivityIdentifier, Class<? extends Activity>>();
    
    /**
     * Keys for the activity map. Each constant maps to at most one Activity class, and a key is
     * absent until set is called for it.
     */
    public enum WFFrameworkActivityIdentifier {
    	Main,
    	GameEntry,
    	Game,
    	Chat,
    	Login,
    	Options,
    	Settings,
    	UserAccountSettings,
    	Twitter,
    	CreateGames,
    	Help,
    	TermsOfService,
    	UserAccountSupport,
    	Website,
    	SearchUser,
    	ContactList,
    	GameList,
    	FacebookContacts,
    	GwfSync,
    	Store,
    	Leaderboard,
    	LeaderDetails,
    	GenericWebActivity,
    	LapsedUserActivity,
    	NPSSurvey,
    	FTUE
    }
    
    /**
     * Get an instance of WFFrameworkActivityManager
     * @return An instance of WFFrameworkActivityManager
     */
    public static WFFrameworkActivityManager getInstance() {
	// Always the same eagerly created instance, so every part of the app reads and writes one
	// shared map.
	return sSingleton;
    }

    /**
     * Private so that the static instance stays the only one.
     */
    private WFFrameworkActivityManager() {
    }
    
    /**
     * Returns null both for a null identifier and for an identifier that was never set; callers
     * cannot tell the two cases apart.
     */
    public Class<? extends Activity> get(WFFrameworkActivityIdentifier activity) {
    	// The null check guards the lookup so a null key never reaches the map.
    	return (null == activity) ? null : mActivities.get(activity);
    }
    
    /**
     * Stores the class for the identifier, replacing any earlier entry. A null identifier is
     * ignored silently.
     */
    public void set(WFFrameworkActivityIdentifier identifier, Class<? extends Activity> activity) {
    	// Without this guard a null key could be stored, and get would never reach it because it
    	// returns null first for a null identifier.
    	if (null != identifier) {
    		// A null activity is stored as a value. get then returns null just as if the key had
    		// never been set.
    		mActivities.put(identifier, activity);
    	}
    }
    
    /**
     * Get the main activity
     * @return The main activity
     */
    public Class<? extends Activity> getMainActivity() {
    	// The named getters and setters below are shorthand for get and set with a fixed
    	// identifier. They share the same map, so setting through either route is visible through
    	// the other.
    	return get(WFFrameworkActivityIdentifier.Main);
    }
    
    /**
     * Setting the default main activity
     * @param mainctivity The default main activity.
     */
    public void setMainActivity(Class<? extends Activity> mainctivity) {
    	set(WFFrameworkActivityIdentifier.Main, mainctivity);
    }
    
    /**
     * Get the game entry activity
     * @return The game entry activity.
     */
    public Class<? extends Activity> getGameEntryActivity() {
    	return get(WFFrameworkActivityIdentifier.GameEntry);
    }
    
    /**
     * Setting the default game entry activity
     * @param gameEntryActivity The default game entry activity.
     */
    public void setGameEntryActivity(Class<? extends Activity> gameEntryActivity) {
    	set(WFFrameworkActivityIdentifier.GameEntry, gameEntryActivity);
    }
    
    /**
     * Get the game activity
     * @return The game activity
     */
    public Class<? extends Activity> getGameActivity() {
    	return get(WFFrameworkActivityIdentifier.Game);
    }
    
    /**
     * Setting the default game activity
     * @param gameActivity The default game activity.
     */
    public void setGameActivity(Class<? extends Activity> gameActivity) {
    	set(WFFrameworkActivityIdentifier.Game, gameActivity);
    }
    
    /**
     * Get the game list activity
     * @return The game list activity
     */
    public Class<? extends Activity> getGameListActivity() {
    	return get(WFFrameworkActivityIdentifier.GameList);
    }
    
    /**
     * Setting the default game list activity
     * @param gameListActivity The default game list activity.
     */
    public void setGameListActivity(Class<? extends Activity> gameListActivity) {
    	set(WFFrameworkActivityIdentifier.GameList, gameListActivity);
    }

    /**
     * Get the chat activity
     * @return The chat activity.
     */
    public Class<? extends Activity> getChatActivity() {
    	return get(WFFrameworkActivityIdentifier.Chat);
    }
    
    /**
     * Setting the default chat activity
     * @param chatActivity The default chat activity.
     */
    public void setChatActivity(Class<? extends Activity> chatActivity) {
    	set(WFFrameworkActivityIdentifier.Chat, chatActivity);
    }
    
    /**
     * Get the login activity
     * @return The login activity.
     */
    public Class<? extends Activity> getLoginActivity() {
    	return get(WFFrameworkActivityIdentifier.Login);
    }
    
    /**
     * Setting the default login activity
     * @param loginActivity The default login activity.
     */
    public void setLoginActivity(Class<? extends Activity> loginActivity) {
    	set(WFFrameworkActivityIdentifier.Login, loginActivity);
    }
    
    /**
     * Get the options activity
     * @return The options activity.
     */
    public Class<? extends Activity> getOptionsActivity() {
    	return get(WFFrameworkActivityIdentifier.Options);
    }
    
    /**
     * Setting the default options activity
     * @param optionsActivity The default options activity.
     */
    public void setOptionsActivity(Class<? extends Activity> optionsActivity) {
    	set(WFFrameworkActivityIdentifier.Options, optionsActivity);
    }

    /**
     * Get the settings activity
     * @return The settings activity.
     */
    public Class<? extends Activity> getSettingsActivity() {
        return get(WFFrameworkActivityIdentifier.Settings);
    }

    /**
     * Setting the default settings activity
     * @param settingsActivity The default settings activity.
     */
    public void setSettingsActivity(Class<? extends Activity> settingsActivity) {
        set(WFFrameworkActivityIdentifier.Settings, settingsActivity);
    }

    /**
     * Get the UserAccount settings activity
     * @return The UserAccount settings activity.
     */
    public Class<? extends Activity> getUserAccountSettingsActivity() {
    	return get(WFFrameworkActivityIdentifier.UserAccountSettings);
    }

    /**
     * Setting the default UserAccount settings activity
     * @param userAccountSettingsActivity The default UserAccount settings activity.
     */
    public void setUserAccountSettingsActivity(Class<? extends Activity> userAccountSettingsActivity) {
    	set(WFFrameworkActivityIdentifier.UserAccountSettings, userAccountSettingsActivity);
    }
    
    /**
     * Get the twitter activity
     * @return The twitter activity
     */
    public Class<? extends Activity> getTwitterActivity() {
	// Returns null until setTwitterActivity or set with Twitter has been called.
	return get(WFFrameworkActivityIdentifier.Twitter);
    }
    
    /**
     * Setting the default twitter activity
     * @param twitterActivity The default twitter activity.
     */
    public void setTwitterActivity(Class<? extends Activity> twitterActivity) {
    	set(WFFrameworkActivityIdentifier.Twitter, twitterActivity);
    }
    
    /**
     * Get the Create Games activity
     * @return The Create Games activity.
     */
    public Class<? extends Activity> getCreateGamesActivity() {
    	return get(WFFrameworkActivityIdentifier.CreateGames);
    }
    
    /**
     * Setting the default Create Games activity
     * @param createGamesActivity The default Create Games activity.
     */
    public void setCreateGamesActivity(Class<? extends Activity> createGamesActivity) {
    	set(WFFrameworkActivityIdentifier.CreateGames, createGamesActivity);
    }
    
    /**
     * Get the help activity
     * @return The help activity.
     */
    public Class<? extends Activity> getHelpActivity() {
    	return get(WFFrameworkActivityIdentifier.Help);
    }
    
    /**
     * Setting the default help activity
     * @param helpActivity The default help activity.
     */
    public void setHelpActivity(Class<? extends Activity> helpActivity) {
    	set(WFFrameworkActivityIdentifier.Help, helpActivity);
    }
    
    /**
     * Get the terms of service activity
     * @return The terms of service activity.
     */
    public Class<? extends Activity> getTermsOfServiceActivity() {
    	return get(WFFrameworkActivityIdentifier.TermsOfService);
    }
    
    /**
     * Setting the default terms of service activity
     * @param termsOfServiceActivity The default terms of service activity.
     */
    public void setTermsOfServiceActivity(Class<? extends Activity> termsOfServiceActivity) {
    	set(WFFrameworkActivityIdentifier.TermsOfService, termsOfServiceActivity);
    }
    
    /**
     * Get the UserAccount support activity
     * @return The UserAccount support activity.
     */
    public Class<? extends Activity> getUserAccountSupportActivity() {
    	return get(WFFrameworkActivityIdentifier.UserAccountSupport);
    }
    
    /**
     * Setting the default UserAccount support activity
     * @param userAccountSupportActivity The default UserAccount support activity.
     */
    public void setUserAccountSupportActivity(Class<? extends Activity> userAccountSupportActivity) {
    	set(WFFrameworkActivityIdentifier.UserAccountSupport, userAccountSupportActivity);
    }
    
    /**
     * Get the website activity
     * @return The website activity.
     */
    public Class<? extends Activity> getWebsiteActivity() {
    	return get(WFFrameworkActivityIdentifier.Website);
    }
    
    /**
     * Setting the default website activity
     * @param websiteActivity The default website activity.
     */
    public void setWebsiteActivity(Class<? extends Activity> websiteActivity) {
    	set(WFFrameworkActivityIdentifier.Website, websiteActivity);
    }

    /**
     * Get the search user activity
     * @return The search user activity.
     */
    public Class<? extends Activity> getSearchUserActivity() {
    	return get(WFFrameworkActivityIdentifier.SearchUser);
    }
    
    /**
     * Set the default search user activity
     * @param searchUserActivity The default search user activity.
     */
    public void setSearchUserActivity(Class<? extends Activity> searchUserActivity) {
    	set(WFFrameworkActivityIdentifier.SearchUser, searchUserActivity);
    }
    
    /**
     * Set the default contact list activity
     * @param contactListActivity The default contact list activity.
     */
    public void setContactListActivity(Class<? extends Activity> contactListActivity) {
    	set(WFFrameworkActivityIdentifier.ContactList, contactListActivity);
    }
    
    /**
     * Get the contact list activity
     * @return The contact list activity
     */
    public Class<? extends Activity> getContactListActivity() {
    	// Reads the entry written by setContactListActivity above.
    	return get(WFFrameworkActivityIdentifier.ContactList);
    }
    
    /**
     * Set the default facebook contacts list activity
     * @param facebookContactsActivity The default facebook contacts list activity.
     */
    public void setFacebookContactsActivity(Class<? extends Activity> facebookContactsActivity) {
    	set(WFFrameworkActivityIdentifier.FacebookContacts, facebookContactsActivity);
    }

    /**
     * Get the facebook contacts list activity
     * @return The facebook contacts list activity
     */
    public Class<? extends Activity> getFacebookContactsActivity() {
    	return get(WFFrameworkActivityIdentifier.FacebookContacts);
    }
    
    /**
     * Setting the default GWF sync activity
     * @param gwfSyncActivity The default GWF sync activity.
     */
    public void setGwfSyncActivity(Class<? extends Activity> gwfSyncActivity) {
    	set(WFFrameworkActivityIdentifier.GwfSync, gwfSyncActivity);
    }
    
    /**
     * Get the GWF sync activity
     * @return The GWF sync activity.
     */
    public Class<? extends Activity> getGwfSyncActivity() {
        // Returns null until a GWF sync activity has been registered.
        return get(WFFrameworkActivityIdentifier.GwfSync);
    }

    /**
     * Setting the default store activity
     * @param storeActivity The default store activity.
     */
    public void setStoreActivity(Class<? extends Activity> storeActivity) {
        set(WFFrameworkActivityIdentifier.Store, storeActivity);
    }

    /**
     * Get the store activity
     * @return The store activity
     */
    public Class<?> getStoreActivity() {
        // Declared as Class<?> rather than Class<? extends Activity>, so callers lose the Activity
        // bound and must cast if they need it. The same applies to the getters below that use
        // Class<?>.
        return get(WFFrameworkActivityIdentifier.Store);
    }

    /**
     * Setting the default generic web view activity
     */
    public void setGenericWebViewActivity(Class<? extends Activity> genericWebViewActivity) {
        set(WFFrameworkActivityIdentifier.GenericWebActivity, genericWebViewActivity);
    }

    /**
     * Get the generic web view activity
     * @return The generic web view activity
     */
    public Class<?> getGenericWebViewActivity() {
        // Stored under the GenericWebActivity key, which differs from the method name.
        return get(WFFrameworkActivityIdentifier.GenericWebActivity);
    }

    /**
     * Setting the default lapsed user activity
     * @param lapsedUserActivity The default lapsed user activity.
     */
    public void setLapsedUserActivity(Class<? extends Activity> lapsedUserActivity) {
    	set(WFFrameworkActivityIdentifier.LapsedUserActivity, lapsedUserActivity);
    }

    /**
     * Get the lapsed user activity
     * @return The lapsed user activity.
     */
    public Class<?> getLapsedUserActivity() {
        // Stored under the LapsedUserActivity key set by setLapsedUserActivity.
        return get(WFFrameworkActivityIdentifier.LapsedUserActivity);
    }

    /**
     * Set the default NPS Survey Activity
     */
    public void setNPSSurveyActivity(Class<? extends Activity> npsSurveyActivity) {
        set(WFFrameworkActivityIdentifier.NPSSurvey, npsSurveyActivity);
    }
    
    /**
     * Get the nps Survey Activity
     * @return The NPS Survey Activity.
     */
    public Class<?> getNPSSurveyActivity() {
        // Reads the NPSSurvey key written by setNPSSurveyActivity.
        return get(WFFrameworkActivityIdentifier.NPSSurvey);
    }
    
    /**
     * Registers the class under the FTUE key; passing null leaves the key mapped to null.
     */
    public void setFtueActivity(Class<? extends Activity> activity) {
        set(WFFrameworkActivityIdentifier.FTUE, activity);
    }

    /**
     * Returns null until setFtueActivity or set with FTUE has stored a class.
     */
    public Class<?> getFtueActivity() {
        return get(WFFrameworkActivityIdentifier.FTUE);
    }

}
