/*
 * Hosts the Cocos2d-x GL surface for one game screen and connects it to native code through
 * GameshowJNIBridge. The constructor inflates the layout, wires the chat button, back key and
 * renderer, and passes a storage directory to native code. After 100 ms it queues work on the GL
 * thread that sets the tall-screen flag once and then either opens the store menu or loads the
 * current game by ID. The static s_isLoading flag is set at construction. It is cleared when the
 * native refreshWithGame or iapStoreView event ends, which also hides the progress view and
 * updates the chat button, or when onPause runs. onResume registers for native events and
 * onNativeEvent unregisters once loading ends.
 */
package com.meldelix.gswf.ui.game;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelix.gswf.Gameshow;
import com.meldelix.gswf.R;
import com.meldelix.gswf.event.NativeEvent;
import com.meldelix.gswf.event.NativeEventListener;
import com.meldelix.gswf.event.NativeEventManager;
import com.meldelix.gswf.jni.GameshowJNIBridge;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.metrics.WFPerformanceEventMetricConstants;
import com.meldelix.wfframework.ui.game.WFGameView;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxEditBoxDialog;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

@SuppressLint("ViewConstructor")
public class GameshowGameView extends WFGameView implements Cocos2dxHelper.Cocos2dxHelperListener, NativeEventListener {

    static {
        // Runs when the class is first initialized, so the native library is loaded before any
        // GameshowJNIBridge call made by the constructor.
        System.loadLibrary("game");
    }

    /**
     * Matched against NativeEvent.getType() in onNativeEvent; the end of either event marks
     * loading as finished.
     */
    public static final String REFRESH_WITH_GAME_EVENT = "refreshWithGame";
    public static final String IAP_STORE_VIEW_EVENT = "iapStoreView";
    /**
     * Guards the screen-height check so it runs at most once per view instance, even if the
     * GL-thread runnable runs again.
     */
    private boolean heightSet = false;
    
    public interface GameshowGameViewListener {
        public boolean onBackPressed();
    }

    private Button mChatButton;
    protected boolean mChatButtonVisible = false;
    private GameshowGameViewListener mExampleGameViewListener;

    /**
     * Codes compared with GameshowJNIBridge.getCurrentGameState(); within this class only
     * SPINNING_STATE is checked, in updateChatButton().
     */
    public static int GUESSING_STATE = 1;
    public static int SOLVING_STATE = 2;
    public static int SELECTION_STATE = 3;
    public static int SPINNING_STATE = 4;
    public static int POWERUP_VOWEL_STATE = 5;
    public static int VIEW_STATE = 6;
    public static int REPLAY_STATE = 7;
    public static int PLACING_BOMB_STATE = 8;
    public static int TYPING_STATE = 9;
    public static int HINT_TYPING_STATE = 10;
    public static int EDUCATE_STATE = 11;

    public static boolean s_Initialized = false;
    /**
     * Shared by all instances: true from construction until the native load event ends or onPause
     * runs; onResume skips hiding the progress view while it is true.
     */
    public static boolean s_isLoading = false;
    private View mProgressView;

    private Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;

    public GameshowGameView(Context context, GameshowGameViewListener pExampleGameViewListener) {
        super(context);

        GameshowGameView.s_isLoading = true;

        mExampleGameViewListener = pExampleGameViewListener;

        // Each new view becomes Cocos2dxHelper's listener, so the engine reaches the view on screen.
        if (!GameshowGameView.s_Initialized) {
            GameshowGameView.s_Initialized = true;
        }
        Cocos2dxHelper.init(getContext(), this);

        LayoutInflater.from(context).inflate(R.layout.game_view, this, true);

        mChatButton = (Button) findViewById(R.id.btn_game_view_chat);
        mChatButton.setOnClickListener(mChatButtonOnClickListener);

        this.mCocos2dxGLSurfaceView = (Cocos2dxGLSurfaceView) this.findViewById(R.id.cocos2dxglsurfaceview_game_view);
        Log.d("COCOS2D", mCocos2dxGLSurfaceView.toString());
        this.mCocos2dxGLSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer());

        mProgressView = findViewById(R.id.game_view_loading_bar);

        setupKeyListener();

        if (Gameshow.getUtilityCenter().getIsStore()) {
            this.disableAllTopButtons();
        }

        // Uses the app's external files directory when one is returned, otherwise internal
        // storage, always with a trailing separator so native code can append file names.
        final boolean externalStorageAvailable = context.getExternalFilesDir(null) == null ? false : true;
        final String storagePath = (externalStorageAvailable) ? context.getExternalFilesDir(null) + File.separator : context.getFilesDir() + File.separator;
        GameshowJNIBridge.setStorageDir(storagePath);
        
        // Runs once, 100 ms after construction, on the UI thread, then hops to the GL thread so
        // the JNI calls below execute on the renderer thread.
        postDelayed(new Runnable() {
				
			@Override
			public void run() {
				runOnGLThread(new Runnable(){
					@Override
					public void run() {
						if (heightSet == false) {
							heightSet = true;
	
							View glview = GameshowGameView.this.findViewById(R.id.cocos2dxglsurfaceview_game_view);
		    
							int width = glview.getWidth();
							int height = glview.getHeight();
		                    
							// Scales the surface to a 320-unit width: a 480x640 surface gives
							// scale 1.5 and newH 426, which is below 458, so the flag is false;
							// 640x1136 gives newH 568, so it is true.
							float scale = (float)width/ (float)320;
							int newH = (int)((float)height / scale);

							boolean is_iphone5 = (newH >= 458); // height scaled to a 320-wide screen; 458 or more selects the tall layout
				    
							GameshowJNIBridge.setIsIphone5(is_iphone5);
						}
						
						// The store flag set by GameshowGameListActivity.showStore is consumed and
						// reset here, so the next view opened loads a game instead of the store.
						if (Gameshow.getUtilityCenter().getIsStore()) {
							Gameshow.getUtilityCenter().setIsStore(false);
							GameshowJNIBridge.openStoreMenu();
						} 
						else {
							long gameID =  Gameshow.getGameCenter().getCurrentGameId();
							GameshowJNIBridge.refreshWithGameID(gameID);
						}
					}
					
				});
			}
		}, 100);

    }

    @Override
    public void refreshUI()
    {
        // Throws IllegalStateException without a data source; the chat button is then disabled
        // only while the data source reports the game over.
        if (this.getDataSource() == null) {
            throw new IllegalStateException("View requires a data source");
        }

        if (mChatButton != null) {

            WFGameViewDataSource dataSource = this.getDataSource();
            boolean gameOver = dataSource.isGameOver(this);
            mChatButton.setEnabled(!gameOver);
        }
    }

    @Override
    public void refreshGameWatcher() {
    }

    /**
     * The dialog is posted to the UI thread, so this call returns right away.
     */
    @Override
    public void showDialog(final String pTitle, final String pMessage) {
        // showing a dialog needs the UI thread
        post(new Runnable() {
            @Override
            public void run() {
                // A null listener on the OK button means the button only dismisses the dialog.
                new AlertDialog.Builder(getContext()).setTitle(pTitle).setMessage(pMessage)
                        .setPositiveButton("OK", null).create().show();
            }
        });
    }

    @Override
    public void showEditTextDialog(final String pTitle, final String pMessage, final int pInputMode, final int pInputFlag, final int pReturnType, final int pMaxLength) {
        // showing a dialog needs the UI thread
        post(new Runnable() {
            @Override
            public void run() {
                // Passes the input mode, flags, return type and maximum length straight to the
                // Cocos2d-x edit box dialog.
                new Cocos2dxEditBoxDialog(getContext(),
                        pTitle, pMessage, pInputMode, pInputFlag, pReturnType, pMaxLength).show();
            }
        });
    }

    /**
     * Runnables queued here run on the GL surface's renderer thread, in the order they were
     * queued.
     */
    @Override
    public void runOnGLThread(final Runnable pRunnable) {
        this.mCocos2dxGLSurfaceView.queueEvent(pRunnable);
    }

    private final OnClickListener mChatButtonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(final View pView) {
            // With no delegate set, the click does nothing.
            if (getDelegate() != null) {
                getDelegate().showChat(GameshowGameView.this);
            }
        }
    };

    public void setupKeyListener() {
        // The no-argument form enables back-key handling.
        this.setupKeyListener(true);
    }

    public void setupKeyListener(final boolean backButtonEnabled) {
        this.mCocos2dxGLSurfaceView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(final View pView, final int pKeyCode, final KeyEvent pKeyEvent) {
                // Only the back key's ACTION_UP event is consumed, and only when enabled;
                // ACTION_DOWN and every other key return false and pass on to normal handling.
                boolean handled = true;
                switch (pKeyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (backButtonEnabled && pKeyEvent.getAction() == KeyEvent.ACTION_UP) {
                            GameshowGameView.this.mExampleGameViewListener.onBackPressed();
                        } else {
                            handled = false;
                        }
                        break;
                    default:
                        handled = false;
                }
                return handled;
            }
        });
    }

    /**
     * Not a View lifecycle callback: the GL surface pauses and native events stop arriving only
     * when this method is called.
     */
    public void onPause() {
        NativeEventManager.getInstance().removeEventListener(this);
        this.mCocos2dxGLSurfaceView.onPause();
        // Clearing the flag means the next onResume hides the progress view and updates the chat
        // button at once, without waiting for a native load event.
        if(s_isLoading) {
            s_isLoading = false;
        }
    }

    public void onResume() {
        // Registration is undone by onPause or by onNativeEvent once a load-finished event
        // arrives.
        NativeEventManager.getInstance().addEventListener(this);

        if (Gameshow.getUtilityCenter().getIsStore() || WFFramework.getUserCenter().getCurrentUser() == null) {
            this.hideAllTopButtons();
        }

        this.mCocos2dxGLSurfaceView.onResume();

        this.hideAllTopButtons();

        // While a load is still running, the progress view stays up; onNativeEvent hides it when
        // the load ends.
        if(!s_isLoading) {
            mProgressView.setVisibility(View.INVISIBLE);
            updateChatButton();
        }
    }

    public void hideAllTopButtons() {
        mChatButton.setVisibility(View.INVISIBLE);
    }

    public void disableAllTopButtons() {
        mChatButton.setEnabled(false);
    }

    public void updateChatButton() {

        // While the native game is spinning, the chat button is forced hidden (force true, visible
        // false); in any other state its visibility follows the current game.
        int currentGameState = GameshowJNIBridge.getCurrentGameState();

        if (currentGameState == SPINNING_STATE) {
            updateChatButton(true, false);
            Log.d("GameShowGameView", "Current native game state is: " + currentGameState);
        } else {
            updateChatButton(false,false);
        }
    }

    public void updateChatButton(boolean force, boolean visible) {

        // In the tutorial, the chat button and unread badge are left unchanged.
        if (Gameshow.getUtilityCenter().getIsTutorial()) {
            return;
        }
        // Update the chat bubble button depending on received messages
        ImageView chatBubble = (ImageView) findViewById(R.id.image_chat_bubble);
        TextView numUnreadChats = (TextView) findViewById(R.id.text_num_unread_chats);

        long currGameID = Gameshow.getGameCenter().getCurrentGameId();
        WFGame currGame = Gameshow.getGameCenter().getGame(currGameID);

        // Stays 0 when the current game ID matches no game.
        int num = 0;
        if (currGame != null) {
            num = currGame.getNumberOfUnreadChatMessages();
        }

        // When not forced and no current game exists, the method returns early, leaving the button
        // and badge as they were.
        if (!force) {
            if (currGame == null) {
                return;
            } else if (currGame.isGameOver()) {
                // There is no point in allowing a user to send a ChatMessage on a GameOver Game
                this.mChatButton.setVisibility(View.INVISIBLE);
            } else {
                this.mChatButton.setVisibility(View.VISIBLE);
            }
        } else {
            this.mChatButton.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);
        }

        // A hidden chat button hides the badge with INVISIBLE. A visible button with no unread
        // messages removes the badge with GONE. With 3 unread messages the bubble shows and the
        // text reads "3".
        if (mChatButton == null || mChatButton.getVisibility() == View.INVISIBLE) {
            if (chatBubble != null && numUnreadChats != null) {
                chatBubble.setVisibility(View.INVISIBLE);
                numUnreadChats.setVisibility(View.INVISIBLE);
            }
        } else {
            if (chatBubble != null && numUnreadChats != null) {
                if (num <= 0) {
                    chatBubble.setVisibility(View.GONE);
                    numUnreadChats.setVisibility(View.GONE);
                } else {
                    chatBubble.setVisibility(View.VISIBLE);
                    numUnreadChats.setText(Integer.toString(num));
                    numUnreadChats.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onNativeEvent(final NativeEvent event) {
        // Only end events (isStart false) of the two load types count. The work is posted because
        // it touches views, and the view unregisters so later events are ignored until the next
        // onResume.
        if (!event.isStart() && (event.getType().equals(REFRESH_WITH_GAME_EVENT) || event.getType().equals(IAP_STORE_VIEW_EVENT))) {
            this.post(new Runnable() {
                public void run() {
                    NativeEventManager.getInstance().removeEventListener(GameshowGameView.this);

                    GameshowGameView.s_isLoading = false;
                    mProgressView.setVisibility(View.INVISIBLE);
                    updateChatButton();
                    GameshowGameView.s_isLoading = false;
                    if (event.getType().equals(REFRESH_WITH_GAME_EVENT)) {
                        // The game-loaded metric is recorded only for a game refresh, not for
                        // opening the store.
                        WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_GAME_LOADED);
                    }
                }
            });
        }
    }

}
