/*
 * Hosts the game's GameshowGameView and connects it to the framework and to native game code.
 * onCreateView registers the fragment as delegate for both binding classes, builds the view and
 * gets an interstitial ad view from the ad manager. The view's requests for chat, store and ads
 * come in through the listener methods and go either to base-class helpers or to showAd(). The
 * binding delegate methods return callbacks whose results are queued onto the GL thread with
 * runOnGLThread. showAd(), refreshAd() and the AdListener share ad state through mNeedsToDisplayAd
 * and mLastAdLoadedSucceeded. Closing goes through finishFragment(), which detaches the delegates
 * (except in a tutorial) and notifies the host through onClose.
 */
package com.meldelix.gswf.ui.game;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meldelix.gswf.Gameshow;
import com.meldelix.gswf.GameshowConstants;
import com.meldelix.gswf.R;
import com.meldelix.gswf.appmodel.GameshowSendGiftingRequestCallback;
import com.meldelix.gswf.jni.GameshowBindings;
import com.meldelix.gswf.jni.GameshowJNIBridge;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ads.AdConfig;
import com.meldelix.toybox.ads.AdListener;
import com.meldelix.toybox.ads.burstly.BurstlyAdConfig;
import com.meldelix.toybox.ads.ui.AdView;
import com.meldelix.toybox.ads.ui.MoPubAdView;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.appmodel.WFGameCenterSubmitMoveCallback;
import com.meldelix.wfframework.appmodel.WFGameManager;
import com.meldelix.wfframework.datamodel.WFAppConfig;
import com.meldelix.wfframework.datamodel.WFChatMessage;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.jni.WFBindings;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;
import com.meldelix.wfframework.ui.game.WFGameFragment;
import com.meldelix.wfframework.ui.game.WFGameView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

/**
 * Gameshow specific subclass of WFGameFragment
 */
public class GameshowGameFragment extends WFGameFragment 
        implements GameshowGameView.GameshowGameViewListener, WFBindings.WFBindingsDelegate, GameshowBindings.GameshowBindingsDelegate
{
    /**
     * Request code passed to the ad manager's displayInterstitial call in showAd().
     */
    private static final int DISPLAY_AD_REQUEST_CODE = 654;

    private static final String LOG_TAG = GameshowGameFragment.class.getSimpleName();
    
    /**
     * Created in onCreateView and used as the root view, the delegate and the data source. Any
     * method that reaches it before onCreateView, such as onPause or the callbacks, would hit a
     * null field.
     */
    private GameshowGameView mGameView;
    
    /**
     * Interstitial view from the ad manager. It may be null, so every use checks for null first.
     */
    private AdView mAdView;
    
    private boolean willShowAd = false;
    
    private AdConfig mAdConfig;

    /**
     * Set by showAd() when no ad is cached and the view cannot display an uncached ad. onPrecache
     * reads it to show the ad once one is cached, then clears it.
     */
    private boolean mNeedsToDisplayAd = false;
    
    /**
     * Set to true by onLoad and onPrecache and to false by onLoadFailed. In showAd()'s branch
     * where no request is needed, true means the interstitial is displayed and false means
     * refreshAd() is called instead.
     */
    private boolean mLastAdLoadedSucceeded = false;
    
    /**
     * Read once in onCreateView from the app config. It is passed to getInterstitialAd and, when
     * false, lets showAd() rebuild the BurstlyAdConfig targeting parameters.
     */
    private boolean mPrecachingEnabled;
    
    /**
     * Time of the last back press that passed the 500 ms check. It starts at 0, so the first press
     * always passes.
     */
    private long mLastBackButtonTime;

    /**
     * Ad callbacks shared by the ad view and displayInterstitial. Each load outcome removes the
     * loading dialog that showAd() may have opened and records whether the last load succeeded.
     */
    private final AdListener mAdListener = new AdListener() 
    {
        public void onLoadStarted(Map<AdListenerPropertyKey, Object> pProperties) {
          }
		public void onPrecache() 
        {
			removeDialog(GameshowConstants.GameshowDialogId.GameshowGameFragment_LoadingAd.dialogOrdinal());
            // A showAd() call that was waiting for a cached ad is retried here, now that an ad is
            // cached.
            if (mNeedsToDisplayAd) {
                showAd();
                mNeedsToDisplayAd = false;
            }
            mLastAdLoadedSucceeded = true;	
            
        };
		public void onLoad(Map<AdListenerPropertyKey, Object> pProperties) 
		{
			removeDialog(GameshowConstants.GameshowDialogId.GameshowGameFragment_LoadingAd.dialogOrdinal());
            mLastAdLoadedSucceeded = true;
		}
		
		// A failed load makes the next showAd() call refresh the ad instead of displaying it.
		@Override
		public void onLoadFailed(Map<AdListenerPropertyKey, Object> pProperties) {
			removeDialog(GameshowConstants.GameshowDialogId.GameshowGameFragment_LoadingAd.dialogOrdinal());
            mLastAdLoadedSucceeded = false;
		}
    };

    /**
     * Handler that finishes the fragment when it receives a message.
     */
    private Handler finishFragmentHandler = new Handler() {
		// Lets other code end the game by sending a message instead of calling finishFragment()
		// directly. The Handler is built with the no-argument constructor, so messages run on the
		// looper of the thread that constructs the fragment.
		public void handleMessage(Message msg) 
		{
			finishFragment();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater pLayoutInflater, ViewGroup pContainer,
			Bundle pSavedInstanceState) {
		// Both delegates are set before the view is built, so calls from native code reach this
		// fragment. They are cleared again in finishFragment() or onDestroyView().
		WFBindings.setWFBindingsDelegate(this);
		
		GameshowBindings.setBindingsDelegate(this);
		
    	// The fragment is the view's listener, and it is also set as the view's delegate and data
    	// source below.
    	mGameView = new GameshowGameView(getActivity(), this);
		
		mGameView.setDelegate(this);
		mGameView.setDataSource(this);

		mAdConfig = WFApplication.getGameActivityAdConfig(getActivity());

        mPrecachingEnabled = WFAppConfig.isBurstlyPrecachingEnabled(); 

        // Resets the ad manager's cached MoPub view before the interstitial view for this fragment
        // is requested.
        Toybox.getAdManager().resetCachedMoPubAdView();
        mAdView = Toybox.getAdManager().getInterstitialAd(getActivity(), mAdConfig, mAdListener, mPrecachingEnabled);
		
		// Runs the same check as refreshAd() elsewhere: a request is made only when the ad view
		// reports that none is needed.
		refreshAd();
		
		return mGameView;
	}

    /**
     * Clears the binding delegates when the view of a tutorial game is destroyed.
     * For other games they are cleared in finishFragment().
     */
    @Override
    public void onDestroyView() 
    {
        // A tutorial keeps its delegates until the view goes away, so they are cleared here. For
        // other games finishFragment() has already cleared them.
        if(Gameshow.getUtilityCenter().getIsTutorial())
        {
            WFBindings.setWFBindingsDelegate(null);
            GameshowBindings.setBindingsDelegate(null);
        }
        
        super.onDestroyView();
    }

    @Override
	public void onPause() {
		super.onPause();

        mGameView.onPause();
        // MoPub ad views are not told that the activity is hidden, but onResume tells every ad
        // view that it is shown again.
        if (mAdView != null && !(mAdView instanceof MoPubAdView)) 
        {
            mAdView.onHideActivity();
        }
    }

    @Override
    public void onResume() {
		super.onResume();
		mGameView.onResume();
		if(mAdView != null) {
				mAdView.onShowActivity();
			}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is detached before the view is destroyed, so late ad events don't reach
        // this fragment's dialogs or flags.
        if (mAdView != null) 
        {
            mAdView.setAdListener(null);
            mAdView.onDestroy();
        }
    }
	
	@Override
	protected WFGameView getGameView() {
		return mGameView;
	}

	@Override
	protected void exitGame() {
		
	}

    /**
     * Ignores presses within 500 ms of the last one, and while the game is loading or handles
     * the back button itself; otherwise returns the result of the default handling.
     */
    @Override
    public boolean onBackPressed() 
    {
        boolean handled = false;
        long currentBackButtonTime = new Date().getTime();
        
        // Math.abs also accepts a clock that moved backwards. Example: last press at 1000 ms and
        // current press at 1300 ms gives 300, so the press is ignored and the stored time stays
        // 1000. A press at 1600 ms gives 600, so it is accepted and stored.
        if(Math.abs(currentBackButtonTime - mLastBackButtonTime) >= 500)
        {
            mLastBackButtonTime = currentBackButtonTime;
            
            // The default handling runs only when the game is not loading and native code reports
            // that it cannot handle the back button itself. In every other case the method returns
            // false.
            if (!GameshowGameView.s_isLoading && !GameshowJNIBridge.canHandleBackButton()) 
            {
                handled = super.onBackPressed();
            }
        }

        return handled;
    }

	@Override
	protected void finishFragment() 
	{
        // Non-tutorial games clear the delegates here, before the listener is told to close. In
        // the activity shown, onClose calls finish().
        if(!Gameshow.getUtilityCenter().getIsTutorial())
        {
            //Remove the binding delegates so that the jni calls from the game loop no longer
            //reach this fragment. A tutorial keeps them here; they are cleared in onDestroyView().
            WFBindings.setWFBindingsDelegate(null);
            GameshowBindings.setBindingsDelegate(null);
        }
        
        // Without a listener the fragment clears its delegates but nothing closes it.
        if( null != getMyFragmentListener() ) {
            getMyFragmentListener().onClose(this);
        }
	}
	
	protected GameshowGameFragmentListener getMyFragmentListener()
    {
        // The cast fails if the host's listener does not implement GameshowGameFragmentListener.
        // GameshowGameActivity implements it.
        return (GameshowGameFragmentListener) super.getFragmentListener();
    }
	
    // GameshowGameViewListener Interface
    
	@Override
	public boolean returnToGameList() {
		// Going through onBackPressed() means this request also gets the 500 ms check and the
		// loading and native checks.
		return onBackPressed();
	}
	
    @Override
    public boolean onShowChat(boolean pAnimated) 
    {
        // The animation flag is not passed on. The chat, store and ad handlers below all go to
        // helpers that take the game view or no argument.
        return showChat(mGameView);
    }

    @Override
    public boolean onHideChat(boolean pAnimated) 
    {
        return hideChat(mGameView);
    }

    @Override
    public boolean onShowStore(boolean pAnimated) 
    {
        return showStore(mGameView);
    }

    @Override
    public boolean onHideStore(boolean pAnimated) 
    {
        return hideStore(mGameView);
    }
    
    @Override
    public boolean onShowAd(boolean pAnimated) 
    {
        return showAd();
    }

    @Override
    public boolean onHideAd(boolean pAnimated) 
    {
        return hideAd();
    }

    @Override
    public void setBackButtonEnabled(boolean enabled) 
    {
        // The view switches its key listener on or off, which decides whether it sees back
        // presses.
        mGameView.setupKeyListener(enabled);
    }
    
    @Override
    /**
     * Updates the chat button on the view's thread.
     */
    public void setChatButtonVisible(final boolean visible) 
    {
        // The runnable uses the view that is current at this call, through the final local.
        final GameshowGameView gameView = mGameView;
        mGameView.post(new Runnable(){
        
            @Override
            public void run() {
                gameView.updateChatButton(true, visible);
            }
        });
    }

    // Bindings Delegate Interfaces
    
	@Override
	public WFCallback<WFChatMessage> onCreateSendChatCallback(String pCallback) {
        return new WFCallback<WFChatMessage>() {

            @Override
            public void onError(WFAppModelErrorCode pErrorCode, String pErrorMessage) 
            {
                mGameView.runOnGLThread( new Runnable() {

                    @Override
                    public void run() {
                        
                    }
                    
                });
            }

            @Override
            public void onComplete(WFChatMessage pResult) 
            {
                mGameView.runOnGLThread( new Runnable() {

                    @Override
                    public void run() {
                        
                    }
                    
                });
            }

        };
	}

	@Override
	public WFCallback<WFGame> onCreateRematchGameCallback(String pCallback) {
        return new WFCallback<WFGame>() {

            @Override
            public void onError(WFAppModelErrorCode pErrorCode, String pErrorMessage) 
            {
                mGameView.runOnGLThread( new Runnable() {

                    @Override
                    public void run() {
                        
                    }
                    
                });
            }

            @Override
            public void onComplete(WFGame pResult) 
            {
                mGameView.runOnGLThread( new Runnable() {

                    @Override
                    public void run() {
                        
                    }
                    
                });
            }

        };
	}

	@Override
	public WFCallback<WFGameManager> onCreateSetCurrentGameCallback(String pCallback) {
        return new WFCallback<WFGameManager>() 
        {
            public void onError(WFAppModelErrorCode pErrorCode,
                    String pErrorMessage) 
            {
                mGameView.runOnGLThread( new Runnable() {
                    
                    @Override
                    public void run() {
                        
                    }
                });
            }

            public void onComplete(WFGameManager pResult) 
            {
                mGameView.runOnGLThread( new Runnable() {
                    
                    @Override
                    public void run() {
                        
                    }
                });
            }
        };
	}

	@Override
	public WFGameCenterSubmitMoveCallback onCreateSendMoveCallback(String pCallback) {
        return new WFGameCenterSubmitMoveCallback(){

            @Override
            public void onSubmitMoveStarted(WFMove pWFMove) 
            {
            }
            

            @Override
            public void onSubmitMoveFinished(WFMove pWFMove) 
            {
                mGameView.runOnGLThread(new Runnable()
                {
                    @Override
                    public void run() {
                        
                    }
                });
                
            }
            

            @Override
            public void onSubmitMoveFailed(WFMove pWFMove, WFAppModelErrorCode pWFAppModelErrorCode, String pErrorMessage) 
            {
                mGameView.runOnGLThread(new Runnable()
                {
                    @Override
                    public void run() {
                        
                    }
                });
            }
            
        };
	}

	@Override
	public WFGameCenterSubmitMoveCallback onCreateDrawMoveCallback(String pCallback) {
        return new WFGameCenterSubmitMoveCallback(){

            @Override
            public void onSubmitMoveStarted(WFMove pWFMove) 
            {
            }
            

            @Override
            public void onSubmitMoveFinished(WFMove pWFMove) 
            {
                mGameView.runOnGLThread(new Runnable()
                {
                    @Override
                    public void run() {
                        
                    }
                });
                
            }
            

            @Override
            public void onSubmitMoveFailed(WFMove pWFMove, WFAppModelErrorCode pWFAppModelErrorCode, String pErrorMessage) 
            {
                mGameView.runOnGLThread(new Runnable()
                {
                    @Override
                    public void run() {
                        
                    }
                });
            }
            
        };
	}

	@Override
	public WFGameCenterSubmitMoveCallback onCreateGameOverMoveCallback(String pCallback) {
        return new WFGameCenterSubmitMoveCallback(){

            @Override
            public void onSubmitMoveStarted(WFMove pWFMove) 
            {
            }
            

            @Override
            public void onSubmitMoveFinished(WFMove pWFMove) 
            {
                mGameView.runOnGLThread(new Runnable()
                {
                    @Override
                    public void run() {
                        
                    }
                });
                
            }
            

            @Override
            public void onSubmitMoveFailed(WFMove pWFMove, WFAppModelErrorCode pWFAppModelErrorCode, String pErrorMessage) 
            {
                mGameView.runOnGLThread(new Runnable()
                {
                    @Override
                    public void run() {
                        
                    }
                });
            }
            
        };
	}

	@Override
	public WFGameCenterSubmitMoveCallback onCreateResignMoveCallback(String pCallback) {
        return new WFGameCenterSubmitMoveCallback(){

            @Override
            public void onSubmitMoveStarted(WFMove pWFMove) 
            {
            }
            

            @Override
            public void onSubmitMoveFinished(WFMove pWFMove) 
            {
                mGameView.runOnGLThread(new Runnable()
                {
                    @Override
                    public void run() {
                        
                    }
                });
                
            }
            

            @Override
            public void onSubmitMoveFailed(WFMove pWFMove, WFAppModelErrorCode pWFAppModelErrorCode, String pErrorMessage) 
            {
                mGameView.runOnGLThread(new Runnable()
                {
                    @Override
                    public void run() {
                        
                    }
                });
            }
            
        };
	}

	@Override
	public WFGameCenterSubmitMoveCallback onCreateDeclineInviteMoveCallback(String pCallback) {
        return new WFGameCenterSubmitMoveCallback(){

            @Override
            public void onSubmitMoveStarted(WFMove pWFMove) 
            {
            }
            

            @Override
            public void onSubmitMoveFinished(WFMove pWFMove) 
            {
                mGameView.runOnGLThread(new Runnable()
                {
                    @Override
                    public void run() {
                        
                    }
                });
                
            }
            

            @Override
            public void onSubmitMoveFailed(WFMove pWFMove, WFAppModelErrorCode pWFAppModelErrorCode, String pErrorMessage) 
            {
                mGameView.runOnGLThread(new Runnable()
                {
                    @Override
                    public void run() {
                        
                    }
                });
            }
            
        };
	}

	@Override
	public WFCallback<Boolean> onCreateInventoryCenterUseInventoryItemCallback(String pCallback) {
        return new WFCallback<Boolean>() 
        {
            @Override
            public void onError(WFAppModelErrorCode pErrorCode, String pErrorMessage) 
            {
                mGameView.runOnGLThread( new Runnable() {
                    
                    @Override
                    public void run() {
                        
                    }
                });
            }
            
            @Override
            public void onComplete(Boolean pResult) 
            {
                mGameView.runOnGLThread( new Runnable() {
                    
                    @Override
                    public void run() {
                        
                    }
                });
            }
        };
	}

    @Override
    protected void resign() 
    {
        // Back handling goes first, with the same checks as a user's back press, and its result is
        // dropped. The base class's resign runs afterwards in every case.
        onBackPressed();
        super.resign();
    }

    @Override
    public void rematch(WFGameView pWFGameView) 
    {
        // Marks the rematch as requested by the user before calling the boolean overload of
        // rematch.
        mManualRematch = true;
        rematch(true);
    }

    @Override
    public WFCallback<WFGameManager> getSetCurrentGameCallback() {
        // Returns the single shared mCurrentGameCallback instance, not a new one for each call.
        return mCurrentGameCallback;
    }

    /**
     * Returns true whenever ads are enabled and the ad view exists, even if the checks below end
     * without a request or a display. Returns false only when ads are off or there is no ad view.
     */
    private boolean showAd() {
        boolean shown = false;
        if (WFApplication.shouldShowAds()) {
            if (mAdView != null) {
                // Without precaching, the Burstly targeting strings are rebuilt on each call so
                // that they carry the current time and game state. If building them throws, the
                // error is logged, the remaining setter is skipped and the ad flow goes on.
                if(!mPrecachingEnabled && mAdConfig instanceof BurstlyAdConfig) 
                {
                    final BurstlyAdConfig burstlyAdConfig = (BurstlyAdConfig) mAdConfig;
                    try 
                    {
                        burstlyAdConfig.setCrParams( buildCrParams() );
                        burstlyAdConfig.setPubTargetingParams( buildPubTargetingParams() );
                    } 
                    catch (UnsupportedEncodingException e) 
                    {
                        Log.e(LOG_TAG, "Error loading Burstly parameters.", e);
                    }
                } 

                if (mAdView.shouldRequestAd()) {
                    if (mAdView.canDisplayAd()) {
                        // No cached ad: a loading dialog is shown, and the AdListener removes it
                        // on load, precache or failure. Either the ad is requested now, or
                        // mNeedsToDisplayAd is set so that onPrecache shows it later.
                        if (!mAdView.hasAdCached()) {
                            showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                                                                                            GameshowConstants.GameshowDialogId.GameshowGameFragment_LoadingAd.dialogOrdinal(),
                                                                                            getString(R.string.txt_loading)));
                            if (mAdView.canDisplayUncachedAd()) {
                                mAdView.requestAd();
                            } else {
                                mNeedsToDisplayAd = true;
                            }
                        } else {
                            mAdView.requestAd();
                        }
                    }
                } else {
                    //displays the loaded interstitial.
                    if (mLastAdLoadedSucceeded) {
                        // When no request is needed, a successful last load is displayed directly.
                        // Otherwise refreshAd() is called, which requests a new ad because
                        // shouldRequestAd() is false.
                        Toybox.getAdManager().displayInterstitial(getActivity(), mAdConfig, mAdListener, DISPLAY_AD_REQUEST_CODE);
                    } else {
                        refreshAd();
                    }
                }
                shown = true;
            }
        }
        return shown;
    }

    private boolean hideAd() {
        return true;
    }

    /**
     * Builds comma-separated key=value pairs for the user's current game. The email is URL-encoded
     * as UTF-8 and wrapped in single quotes. Example tail:
     * gwf_id=42,last_move_was_a_word=1,words=,pass_and_play=0. The ternary mixes a String and an
     * int, so append receives an Object and writes either 1 or 0.
     */
    private static String buildCrParams() throws UnsupportedEncodingException 
    {
        // Assumes the game center has a current game manager with a current user. The chained
        // calls below are not null-checked.
        final WFGameManager currentGameManager = WFFramework.getGameCenter().getCurrentGameManager();
        final StringBuilder params = new StringBuilder();
        params.append("timestamp=" + System.currentTimeMillis());
        params.append(",");
        params.append("appversion=" + Toybox.getConfigManager().getSoftwareVersion());
        params.append(",");
        params.append("email='");
        params.append(URLEncoder.encode(currentGameManager.getCurrentUser().getEmailAddress(), "UTF-8"));
        params.append("',");
        params.append("gwf_id=");
        params.append(currentGameManager.getCurrentUser().getUserId());
        params.append(",");
        params.append("last_move_was_a_word=");
        params.append(1);
        params.append(",");
        params.append("words=");
        params.append("");
        params.append(",");
        params.append("pass_and_play=");
        params.append(currentGameManager.isPassAndPlay() ? "1" : 0);
        return params.toString();
    }

    /**
     * Uses the same format as buildCrParams but has no user fields. It adds a fixed Millennial
     * entry and a mute flag, and it throws nothing checked.
     */
    private static String buildPubTargetingParams() 
    {
        final WFGameManager currentGameManager = WFFramework.getGameCenter().getCurrentGameManager();
        StringBuffer params = new StringBuffer();
        params.append("timestamp=" + System.currentTimeMillis());
        params.append(",");
        params.append("appversion=" + Toybox.getConfigManager().getSoftwareVersion());
        params.append(",");
        params.append("Millennial=2");
        params.append(",");
        params.append("last_move_was_a_word=");
        params.append(1);
        params.append(",");
        params.append("words=");
        params.append("");
        params.append(",");
        params.append("pass_and_play=");
        params.append(currentGameManager.isPassAndPlay() ? "1" : 0);

        //mute=1 when sounds are disabled, mute=0 otherwise.
        boolean sound = WFFramework.getUserCenter().getUserPreferences().isSoundsEnabled(); 
        params.append(",");
        params.append("mute=");
        // The sound preference is inverted. Example: sounds enabled gives mute=0, sounds disabled
        // gives mute=1.
        params.append( sound ? "0" : "1");
        
        return params.toString();
    }
    
    /**
     * Requests an ad only when the view reports that no request is needed, the opposite of the
     * check that starts showAd().
     */
    public void refreshAd() {
        if (mAdView != null && !mAdView.shouldRequestAd()) {
            mAdView.requestAd();
        }
    }

    /**
     * Handles the result of setting the current game. The creating-game dialog is removed on both
     * paths.
     */
    private final WFCallback<WFGameManager> mCurrentGameCallback = new WFCallback<WFGameManager>()
    {
        @Override
        public void onError(WFAppModelErrorCode errorCode, final String errorMessage) 
        {
            //Show the error on the view's thread.
            getGameView().post(new Runnable() 
            {
                @Override
                public void run() 
                {
                    // The error text from the framework is shown as a short toast on the view's
                    // thread.
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
            removeDialog(WFFrameworkConstants.DialogId.WFGameFragment_CreatingGame.ordinal());
        }

        @Override
        public void onComplete(WFGameManager gameManager) 
        {
            removeDialog(WFFrameworkConstants.DialogId.WFGameFragment_CreatingGame.ordinal());
            // The native refresh is queued onto the GL thread, where the other native game calls
            // in this class are run. The game id is read when the runnable runs, not when the
            // callback completes.
            mGameView.runOnGLThread( new Runnable() 
            {
                public void run() 
                {
                    //Notify the native side of the new current game id.
                    long gameID = Gameshow.getGameCenter().getCurrentGameId();
                    GameshowJNIBridge.refreshWithGameID(gameID);
                }
            });
        }
    };
	
    /**
     * Creates the callback for gifting requests.
     */
	@Override
	public GameshowSendGiftingRequestCallback onCreateSendGiftingRequestCallback() {
		// Each call returns a new callback built without arguments.
		return new GameshowSendGiftingRequestCallback();
	}

    /**
     * Interface that the fragment requires to be implemented by the parent activity.
     */
    public interface GameshowGameFragmentListener extends WFBaseFragment.WFBaseFragmentListener
    {
        /**
         * Called when the game fragment is being closed
         * @param pFragment the fragment
         */
        public void onClose(GameshowGameFragment pFragment);
    }
}
