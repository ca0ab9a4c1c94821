/*
 * Keeps one process-wide instance of each framework service in static fields and hands them out
 * through static getters. These cover remote service, local storage, the various centers and
 * managers, data homes, serializer, analytics, app config and performance metrics. Each getter
 * builds a default implementation the first time it finds its field null, then returns that same
 * object on later calls. Setters replace the stored object, so an app supplying its own
 * implementation should call the setter before anything calls the matching getter; otherwise
 * earlier callers keep a reference to the default. Tutorial and performance-metric services come
 * from their classes' getInstance methods rather than from constructors.
 */
package com.meldelix.wfframework;

import com.meldelix.toybox.metrics.DefaultPerformanceMetricManager;
import com.meldelix.wfframework.appmodel.WFAnalyticsDetailer;
import com.meldelix.wfframework.appmodel.WFChatCenter;
import com.meldelix.wfframework.appmodel.WFDefaultChatCenter;
import com.meldelix.wfframework.appmodel.WFDefaultGameCenter;
import com.meldelix.wfframework.appmodel.WFDefaultInventoryCenter;
import com.meldelix.wfframework.appmodel.WFDefaultLeaderboardCenter;
import com.meldelix.wfframework.appmodel.WFDefaultSuggestedFriendsManager;
import com.meldelix.wfframework.appmodel.WFDefaultUserCenter;
import com.meldelix.wfframework.appmodel.WFDefaultUtilityCenter;
import com.meldelix.wfframework.appmodel.WFDefaultWidgetCenter;
import com.meldelix.wfframework.appmodel.WFGameCenter;
import com.meldelix.wfframework.appmodel.WFInventoryCenter;
import com.meldelix.wfframework.appmodel.WFLeaderboardCenter;
import com.meldelix.wfframework.appmodel.WFSuggestedFriendsManager;
import com.meldelix.wfframework.appmodel.WFUserCenter;
import com.meldelix.wfframework.appmodel.WFUtilityCenter;
import com.meldelix.wfframework.appmodel.WFWidgetCenter;
import com.meldelix.wfframework.appmodel.incentivizedfacebook.DefaultIncentivizedFacebookManager;
import com.meldelix.wfframework.appmodel.incentivizedfacebook.IncentivizedFacebookManager;
import com.meldelix.wfframework.appmodel.tutorial.DefaultTutorialManager;
import com.meldelix.wfframework.appmodel.tutorial.TutorialManager;
import com.meldelix.wfframework.datamodel.WFAppConfig;
import com.meldelix.wfframework.localstorage.WFDefaultLocalStorage;
import com.meldelix.wfframework.localstorage.WFLocalStorage;
import com.meldelix.wfframework.localstorage.datahomes.WFChatMessageDataHome;
import com.meldelix.wfframework.localstorage.datahomes.WFGameDataHome;
import com.meldelix.wfframework.localstorage.datahomes.WFGameInventoryDataHome;
import com.meldelix.wfframework.localstorage.datahomes.WFInventoryDataHome;
import com.meldelix.wfframework.localstorage.datahomes.WFLeaderboardDataHome;
import com.meldelix.wfframework.localstorage.datahomes.WFMoveDataHome;
import com.meldelix.wfframework.localstorage.datahomes.WFTransientDataHome;
import com.meldelix.wfframework.localstorage.datahomes.WFUserDataHome;
import com.meldelix.wfframework.metrics.WFPerformanceEventMetricBuilder;
import com.meldelix.wfframework.payments.WFDefaultPurchaseCenter;
import com.meldelix.wfframework.payments.WFPurchaseCenter;
import com.meldelix.wfframework.remoteservice.WFHttpRemoteService;
import com.meldelix.wfframework.remoteservice.WFRemoteService;
import com.meldelix.wfframework.serialization.WFDefaultSerializer;
import com.meldelix.wfframework.serialization.WFSerializer;

/**
 * This class serves as an access point/hub to the framework. This object offers the access
 * points that are required by the framework to communicate with external services/interfaces.
 * Use the setters to replace the default implementations of any of the below referenced objects.
 */
 public class WFFramework {
    /**
     * Starts as false and changes only through setTablet; nothing in this class reads the device
     * to derive it.
     */
    @Deprecated
    private static boolean mTablet = false;
    /**
     * Every service field below starts null, and null means "not created yet": the matching getter
     * fills it with a default on first access, and a setter may fill it with a replacement
     * instead.
     */
    private static WFUserCenter mUserCenter = null;
    private static WFGameCenter mGameCenter = null;
    private static WFChatCenter mChatCenter = null;
    private static WFUtilityCenter mUtilityCenter = null;
    private static WFLeaderboardCenter mLeaderboardCenter = null;
    private static WFWidgetCenter mWidgetCenter = null;
    private static IncentivizedFacebookManager mIncentivizedFacebookManager = null;
    private static WFRemoteService mRemoteService = null;
    private static WFLocalStorage mLocalStorage = null;
    private static WFInventoryCenter mInventoryCenter = null;
    private static WFSerializer mSerializer = null;
    private static WFUserDataHome mUserDataHome = null;
    private static WFGameDataHome mGameDataHome = null;
    private static WFMoveDataHome mMoveDataHome = null;
    private static WFTransientDataHome mTransientDataHome = null;
    private static WFChatMessageDataHome mChatMessageDataHome = null;
    private static WFInventoryDataHome mInventoryDataHome = null;
    private static WFGameInventoryDataHome mGameInventoryDataHome = null;
    private static WFLeaderboardDataHome mLeaderboardDataHome = null;
    private static WFAnalyticsDetailer mAnalyticsDetailer = null;
    private static DefaultPerformanceMetricManager mPerformanceMetricManager = null;
    private static WFPurchaseCenter mPurchaseCenter = null;
    private static WFAppConfig mAppConfig = null;
    private static TutorialManager mTutorialManager = null;
    private static WFSuggestedFriendsManager mSuggestedFriendManager = null;
    
    /**
     * Whether we are on a tablet size device.
     * Deprecated.  Use Context.getResources().getConfiguration().screenLayout directly
     * @return true if we are on a tablet size device, false otherwise.
     */
    @Deprecated
    public static boolean isTablet() {
    	return mTablet;
    }
    
    /**
     * Sets whether we are on a tablet size device.
     * Deprecated.  Use Context.getResources().getConfiguration().screenLayout directly
     * @param tablet Is tablet
     */
    @Deprecated
    public static void setTablet(boolean tablet) {
    	mTablet = tablet;
    }

    /**
     * Get the remote service to use for server communication.
     * @return The remote service to use for server communication.
     */
    public static WFRemoteService getRemoteService() {
        // On the first call this creates a WFHttpRemoteService and stores it, so every later
        // caller shares that one object until setRemoteService swaps it.
        if (null == mRemoteService) {
            mRemoteService = new WFHttpRemoteService();
        }
        return mRemoteService;
    }

    /**
     * Get the local storage.
     * @return The local storage.
     */
    public static WFLocalStorage getLocalStorage() {
        // Code that already holds the default local storage keeps using it even if setLocalStorage
        // is called later, because callers keep the reference this method returned.
        if (null == mLocalStorage) {
            mLocalStorage = new WFDefaultLocalStorage();
        }
        return mLocalStorage;
    }

    /**
     * Same lazy pattern as the other getters: the default inventory center is built with its
     * no-argument constructor only when no instance has been set or created yet.
     */
    public static WFInventoryCenter getInventoryCenter() {
        if (null == mInventoryCenter) {
            mInventoryCenter = new WFDefaultInventoryCenter();
        }
        return mInventoryCenter;
    }

    /**
     * The default serializer is created on demand; an app that needs a different format should
     * call setSerializer before any code serializes through this getter.
     */
    public static WFSerializer getSerializer() {
        if (null == mSerializer) {
            mSerializer = new WFDefaultSerializer();
        }
        return mSerializer;
    }


    /**
     * Returns the stored user center, creating a WFDefaultUserCenter only when the field is still
     * null.
     */
    public static WFUserCenter getUserCenter() {
        if (null == mUserCenter) {
            mUserCenter = new WFDefaultUserCenter();
        }
        return mUserCenter;
    }

    /**
     * Returns the stored chat center, creating a WFDefaultChatCenter only when the field is still
     * null.
     */
    public static WFChatCenter getChatCenter() {
        if (null == mChatCenter) {
            mChatCenter = new WFDefaultChatCenter();
        }
        return mChatCenter;
    }

    public static WFGameCenter getGameCenter() {
        if (null == mGameCenter) {
            mGameCenter = new WFDefaultGameCenter();
        }
        return mGameCenter;
    }
    
    public static WFUtilityCenter getUtilityCenter() {
        if (null == mUtilityCenter) {
            mUtilityCenter = new WFDefaultUtilityCenter();
        }
        return mUtilityCenter;
    }

    /**
     * Returns the stored leaderboard center, creating a WFDefaultLeaderboardCenter only when the
     * field is still null.
     */
    public static WFLeaderboardCenter getLeaderboardCenter() {
        if (null == mLeaderboardCenter) {
            mLeaderboardCenter = new WFDefaultLeaderboardCenter();
        }
        return mLeaderboardCenter;
    }
    
    public static WFWidgetCenter getWidgetCenter() {
        if (null == mWidgetCenter) {
            mWidgetCenter = new WFDefaultWidgetCenter();
        }
        return mWidgetCenter;
    }
    
    /**
     * Get the IncentivizedFacebookManager object
     * @return The object that implements IncentivizedFacebookManager
     */
    public static IncentivizedFacebookManager getIncentivizedFacebookManager() {
    	// A null field here means neither this getter nor setIncentivizedFacebookManager has
    	// stored a manager yet.
    	if(null == mIncentivizedFacebookManager) {
    		mIncentivizedFacebookManager = new DefaultIncentivizedFacebookManager();
    	}
    	return mIncentivizedFacebookManager;
    }
    
    /**
     * Data homes are concrete classes built with no arguments; a subclass instance passed to
     * setUserDataHome takes the default's place for all later calls.
     */
    public static WFUserDataHome getUserDataHome() {
        if(null == mUserDataHome) {
            mUserDataHome = new WFUserDataHome();
        }
        return mUserDataHome;
    }

    public static WFGameDataHome getGameDataHome() {
        if(null == mGameDataHome) {
            mGameDataHome = new WFGameDataHome();
        }
        return mGameDataHome;
    }

    public static WFMoveDataHome getMoveDataHome() {
        if(null == mMoveDataHome) {
            mMoveDataHome = new WFMoveDataHome();
        }
        return mMoveDataHome;
    }

    /**
     * The transient data home is replaced through the setGameDataHome overload that takes a
     * WFTransientDataHome, not through a setter named after it.
     */
    public static WFTransientDataHome getTransientDataHome() {
        if(null == mTransientDataHome) {
            mTransientDataHome = new WFTransientDataHome();
        }
        return mTransientDataHome;
    }

    public static WFChatMessageDataHome getChatMessageDataHome() {
        if(null == mChatMessageDataHome) {
            mChatMessageDataHome = new WFChatMessageDataHome();
        }
        return mChatMessageDataHome;
    }

    /**
     * The inventory, game inventory and leaderboard data homes have only getters in this class, so
     * each keeps the instance built on its first use.
     */
    public static WFInventoryDataHome getInventoryDataHome() {
        if (null == mInventoryDataHome) {
            mInventoryDataHome = new WFInventoryDataHome();
        }
        return mInventoryDataHome;
    }

    public static WFGameInventoryDataHome getGameInventoryDataHome() {
        if (null == mGameInventoryDataHome) {
            mGameInventoryDataHome = new WFGameInventoryDataHome();
        }
        return mGameInventoryDataHome;
    }

    public static WFLeaderboardDataHome getLeaderboardDataHome() {
        if(null == mLeaderboardDataHome) {
            mLeaderboardDataHome = new WFLeaderboardDataHome();
        }
        return mLeaderboardDataHome;
    }
    
    /**
     * Get the config object
     * @return The config object.
     */
    public static WFAppConfig getAppConfig() {
        // When no config was set, a WFAppConfig from its no-argument constructor is used; calling
        // setAppConfig before first use lets the app supply its own values.
        if (null == mAppConfig) {
            mAppConfig = new WFAppConfig();
        }
        return mAppConfig;
    }

    public static WFAnalyticsDetailer getAnalyticsDetailer() {
        if (null == mAnalyticsDetailer) {
            mAnalyticsDetailer = new WFAnalyticsDetailer();
        }
        return mAnalyticsDetailer;
    }

    /**
     * The purchase center has only a getter in this class, so the WFDefaultPurchaseCenter built
     * here stays in use for the life of the process.
     */
    public static WFPurchaseCenter getPurchaseCenter() {
        if (null == mPurchaseCenter) {
            mPurchaseCenter = new WFDefaultPurchaseCenter();
        }
        return mPurchaseCenter;
    }

    public static TutorialManager getTutorialManager() {
        if (null == mTutorialManager) {
            // Unlike most getters, this stores the shared instance from
            // DefaultTutorialManager.getInstance() instead of constructing one, so this field and
            // that class refer to the same object.
            mTutorialManager = DefaultTutorialManager.getInstance();
        }
        return mTutorialManager;
    }

    public static WFSuggestedFriendsManager getSuggestedFriendsManager() {
        if (null == mSuggestedFriendManager) {
            mSuggestedFriendManager = new WFDefaultSuggestedFriendsManager();
        }
        return mSuggestedFriendManager;
    }

    public static DefaultPerformanceMetricManager getPerformanceMetricManager() {
        if(null == mPerformanceMetricManager) {
            // Fetches the shared manager and installs a WFPerformanceEventMetricBuilder inside the
            // null check. This field is assigned only here, so the builder is installed once, on
            // the first call, and later calls return the already-initialized manager.
            mPerformanceMetricManager = DefaultPerformanceMetricManager.getInstance();
            mPerformanceMetricManager.initializeEventMetrics(new WFPerformanceEventMetricBuilder());
        }
        return mPerformanceMetricManager;
    }

    /**
     * Setters store the argument without checks; passing null clears the field, and the matching
     * getter then creates a fresh default on its next call.
     */
    public static void setAnalyticsDetailer(WFAnalyticsDetailer analyticsDetailer) {
        mAnalyticsDetailer = analyticsDetailer;
    }
    
    public static void setUserCenter(WFUserCenter userCenter) {
        mUserCenter = userCenter;
    }

    public static void setGameCenter(WFGameCenter gameCenter) {
        mGameCenter = gameCenter;
    }

    public static void setChatCenter(WFChatCenter chatCenter) {
        mChatCenter = chatCenter;
    }

    public static void setUtilityCenter(WFUtilityCenter utilityCenter) {
        mUtilityCenter = utilityCenter;
    }
    
    public static void setLocalStorage(WFLocalStorage localStorage) {
        mLocalStorage = localStorage;
    }

    public static void setInventoryCenter(WFInventoryCenter inventoryCenter) {
        mInventoryCenter = inventoryCenter;
    }
    
    /**
     * Swapping the remote service affects only code that calls getRemoteService again; objects
     * holding the earlier instance keep sending through it.
     */
    public static void setRemoteService(WFRemoteService remoteService) {
        mRemoteService = remoteService;
    }

    public static void setSerializer(WFSerializer serializer) {
        mSerializer = serializer;
    }
    
    public static void setIncentivizedFacebookManager(IncentivizedFacebookManager incentivizedFacebookManager) {
    	mIncentivizedFacebookManager = incentivizedFacebookManager;
    }
    
    //The following are all Data Homes, they can be set to override the default.
    public static void setUserDataHome(WFUserDataHome userDataHome) {
        mUserDataHome = userDataHome;
    }
    
    /**
     * Java picks between this and the overload below by argument type: a WFGameDataHome sets the
     * game data home.
     */
    public static void setGameDataHome(WFGameDataHome gameDataHome) {
        mGameDataHome = gameDataHome;
    }
    
    public static void setMoveDataHome(WFMoveDataHome moveDataHome){
        mMoveDataHome = moveDataHome;
    }
    
    /**
     * Despite its name, this overload takes a WFTransientDataHome and replaces the transient data
     * home, leaving the game data home untouched.
     */
    public static void setGameDataHome(WFTransientDataHome transientDataHome){
        mTransientDataHome = transientDataHome;
    }
    
    public static void setChatMessageDataHome(WFChatMessageDataHome chatMessageDataHome){
        mChatMessageDataHome = chatMessageDataHome;
    }

    /**
     * Replacing the config after components have read it does not change values they already
     * copied out.
     */
    public static void setAppConfig(WFAppConfig appConfig) {
        mAppConfig = appConfig;
    }
    
    /**
     * Setting a tutorial manager here does not change what DefaultTutorialManager.getInstance()
     * returns; only callers going through getTutorialManager see the replacement.
     */
    public static void setTutorialManager(TutorialManager tutorialManager) {
    	mTutorialManager = tutorialManager;
    }
    
    public static void setLeaderboardCenter(WFLeaderboardCenter leaderboardCenter) {
    	mLeaderboardCenter = leaderboardCenter;
    }

    public static void setWidgetCenter(WFWidgetCenter widgetCenter) {
    	mWidgetCenter = widgetCenter;
    }

    /**
     * The setter's name is singular while the getter is getSuggestedFriendsManager; both read and
     * write the same mSuggestedFriendManager field.
     */
    public static void setSuggestedFriendManager(WFSuggestedFriendsManager suggestedFriendManager) {
        mSuggestedFriendManager = suggestedFriendManager;
    }
}
