/*
 * Shows the chat for the current game and, optionally, a rematch section. It serves as data source
 * and delegate for a ChatView and observes the game center. onCreate calls onGameUpdate, which
 * resolves names, ids and photos from the current game and builds mChatPanels, a flat list of
 * date-time and message panels that the view reads by index. onResume registers the observer and
 * schedules a delayed sync, and onPause undoes both. Sending a message and creating a rematch each
 * show a progress dialog that an async callback removes; a rematch chains game creation, setting
 * the current game and opening the game activity.
 */
package com.meldelix.wfframework.ui.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.ApplicationUtils;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkActivityManager;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.appmodel.WFGameCenterObserver;
import com.meldelix.wfframework.appmodel.WFGameManager;
import com.meldelix.wfframework.appmodel.WFGameOverReason;
import com.meldelix.wfframework.appmodel.sync.WFSyncServiceManager;
import com.meldelix.wfframework.datamodel.WFChatMessage;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.metrics.WFPerformanceEventMetricConstants;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;
import com.meldelix.wfframework.ui.general.PlayerImageUtility;
import com.meldelix.wfframework.ui.general.WFGameOverDialogHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * This fragment provides a chat window for playing against another player, including both the ability
 * to send chat messages and a rematch button once the game is complete
 */

public class ChatFragment extends WFBaseFragment implements WFGameCenterObserver,
		ChatView.ChatViewDelegate,
		ChatView.ChatViewDataSource,
		WFGameOverDialogHelper.WFGameOverDialogHelperListener {
	/**
	 * Constants
	 */

	private static final String ARGUMENT_CONFIGURATION = "configuration";

	/*
	* Maximum number of chat messages fetched for display
	* */
	public static final int MAX_CHAT_MESSAGES = 20;

	//cache of ui components
	private ChatView mChatView;

	//local variables
	private static final String LOG_TAG = ChatActivity.class.toString();
	/**
	 * 1000*5*60 = 300000 milliseconds; insertDateTimePanel compares the gaps between message
	 * timestamps against it.
	 */
	private static long FIVE_MINUTES = 1000*5*60l;
	private String mOpponentName;
	private String mOurName;
	/**
	 * Set in onGameUpdate, and -1 when there is no current game; each message's user id is
	 * compared with it to pick the panel side and the name prefix.
	 */
	private long mOpponentId;
	/**
	 * Game whose messages buildList loads and whose id onRefresh looks for; -1 when there is no
	 * current game.
	 */
	private long mGameId;
	/**
	 * Non-null while a delayed sync is scheduled; doDelayedRefresh will not schedule another until
	 * onPause cancels and clears it.
	 */
	private Timer mRefreshTimer;
	/**
	 * Set on each onResume and subtracted in onPause to add the time spent on the chat screen.
	 */
	private long mZTrackTimeStartTimeInChat;
	/**
	 * Holds the bitmap returned in onGameUpdate until the download listener replaces it and
	 * refreshes the view.
	 */
	private Bitmap mOurDisplayPhoto = null;
	private Bitmap mOpponentDisplayPhoto = null;
	/**
	 * Read by index through the data source methods and rebuilt by buildList, which clears it
	 * first.
	 */
	private List<ChatPanelData> mChatPanels = new ArrayList<>();
	/**
	 * -1 means no load measurement is pending; onCreate sets it, and onResume reports it once and
	 * then resets it.
	 */
	private long mZTrackChatLoad = -1; // millis since 1970


	/**
	 * Initialization data for a chat fragment.
	 */
	public static class ChatConfiguration implements Parcelable {
		/**
		 * header configuration
		 */
		public enum HeaderConfiguration {
			/**
			 * Order matters: writeToParcel stores the ordinal and the parcel constructor indexes
			 * values(), so reordering constants changes what a stored configuration reads back as.
			 */
			Blank,
			Username,
			Logo
		}

		/**
		 * Whether a photo is shown
		 */
		public enum MessagePictureConfiguration {
			/**
			 * Parceled by ordinal like HeaderConfiguration, so the constant order must stay fixed.
			 */
			NoPhoto,
			PhotoOnFirst,
			PhotoOnAll
		}

		/**
		 * background image
		 */
		public Integer backgroundResId = null;

		/**
		 * header configuration
		 */
		public HeaderConfiguration headerConfiguration = HeaderConfiguration.Logo;

		/**
		 * typeface for the header entry
		 */
		public String headerTypefaceName = null;

		/**
		 * whether the status is displayed
		 */
		public boolean displayStatus = true;

		/**
		 * date format string
		 */
		public String dateFormatString = null;

		/**
		 * time format string
		 */
		public String timeFormatString = null;

		/**
		 * typeface for the timestamp display
		 */
		public String timestampTypefaceName = null;

		/**
		 * whether to display pictures
		 */
		public MessagePictureConfiguration messagePictureConfiguration = MessagePictureConfiguration.NoPhoto;

		/**
		 * whether the username is displayed before the message
		 */
		public boolean messageDisplayUsername = true;

		/**
		 * typeface for the message display
		 */
		public String messageTypefaceName = null;

		/**
		 * whether to display photo next to input box
		 */
		public boolean inputDisplayPhoto = false;

		/**
		 * background drawable for the input edit text
		 */
		public Integer inputEditTextBackgroundResId = null;

		/**
		 * typeface for the input edit text
		 */
		public String inputEditTextTypefaceName = null;

		/**
		 * typeface for the send button
		 */
		public String sendButtonTypefaceName = null;

		/**
		 * whether the rematch section is displayed in place of the send message block
		 */
		public boolean showRematchSection = false;

		/**
		 * the sound effect played when the play again button is clicked
		 */
		public Integer rematchButtonClickSound = null;

		/**
		 * typeface for the rematch text view
		 */
		public String rematchTextViewTypefaceName = null;

		/**
		 * typeface for the rematch button
		 */
		public String rematchButtonTypefaceName = null;

		/**
		 * Creates an empty configuration;
		 */
		public ChatConfiguration() {}

		/**
		 * Private constructor for parcelable
		 * @param sourceParcel parcel holding the configuration bundle
		 */
		private ChatConfiguration(Parcel sourceParcel) {
			// Reads everything from the single Bundle written by writeToParcel; optional fields
			// are assigned only when their key exists, so a null, written as an absent key, reads
			// back as null.
			Bundle data = sourceParcel.readBundle();
			if (data.containsKey("backgroundResId")) backgroundResId = data.getInt("backgroundResId");
			// Ordinal lookup: Logo is written as 2, and values()[2] yields Logo again.
			headerConfiguration = HeaderConfiguration.values()[data.getInt("headerConfiguration")];
			if (data.containsKey("headerTypefaceName")) headerTypefaceName = data.getString("headerTypefaceName");
			// Booleans are always written, so getBoolean returns the stored value and not its
			// false default.
			displayStatus = data.getBoolean("displayStatus");
			if (data.containsKey("dateFormatString")) dateFormatString = data.getString("dateFormatString");
			if (data.containsKey("timeFormatString")) timeFormatString = data.getString("timeFormatString");
			if (data.containsKey("timestampTypefaceName")) timestampTypefaceName = data.getString("timestampTypefaceName");
			messagePictureConfiguration = MessagePictureConfiguration.values()[data.getInt("messagePictureConfiguration")];
			messageDisplayUsername = data.getBoolean("messageDisplayUsername");
			if (data.containsKey("messageTypefaceName")) messageTypefaceName = data.getString("messageTypefaceName");
			inputDisplayPhoto = data.getBoolean("inputDisplayPhoto");
			if (data.containsKey("inputEditTextBackgroundResId")) inputEditTextBackgroundResId = data.getInt("inputEditTextBackgroundResId");
			if (data.containsKey("inputEditTextTypefaceName")) inputEditTextTypefaceName = data.getString("inputEditTextTypefaceName");
			if (data.containsKey("sendButtonTypefaceName")) sendButtonTypefaceName = data.getString("sendButtonTypefaceName");
			showRematchSection = data.getBoolean("showRematchSection");
			if (data.containsKey("rematchButtonClickSound")) rematchButtonClickSound = data.getInt("rematchButtonClickSound");
			if (data.containsKey("rematchTextViewTypefaceName")) rematchTextViewTypefaceName = data.getString("rematchTextViewTypefaceName");
			if (data.containsKey("rematchButtonTypefaceName")) rematchButtonTypefaceName = data.getString("rematchButtonTypefaceName");
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i) {
			// Packs every field into one Bundle; nullable Integer and String fields are left out
			// when null, which the parcel constructor detects with containsKey.
			Bundle data = new Bundle();
			if (backgroundResId != null) data.putInt("backgroundResId", backgroundResId);
			data.putInt("headerConfiguration", headerConfiguration.ordinal());
			if (headerTypefaceName != null) data.putString("headerTypefaceName", headerTypefaceName);
			data.putBoolean("displayStatus", displayStatus);
			if (dateFormatString != null) data.putString("dateFormatString", dateFormatString);
			if (timeFormatString != null) data.putString("timeFormatString", timeFormatString);
			if (timestampTypefaceName != null) data.putString("timestampTypefaceName", timestampTypefaceName);
			data.putInt("messagePictureConfiguration", messagePictureConfiguration.ordinal());
			data.putBoolean("messageDisplayUsername", messageDisplayUsername);
			if (messageTypefaceName != null) data.putString("messageTypefaceName", messageTypefaceName);
			data.putBoolean("inputDisplayPhoto", inputDisplayPhoto);
			if (inputEditTextBackgroundResId != null) data.putInt("inputEditTextBackgroundResId", inputEditTextBackgroundResId);
			if (inputEditTextTypefaceName != null) data.putString("inputEditTextTypefaceName", inputEditTextTypefaceName);
			if (sendButtonTypefaceName != null) data.putString("sendButtonTypefaceName", sendButtonTypefaceName);
			data.putBoolean("showRematchSection", showRematchSection);
			if (rematchButtonClickSound != null) data.putInt("rematchButtonClickSound", rematchButtonClickSound);
			if (rematchTextViewTypefaceName != null) data.putString("rematchTextViewTypefaceName", rematchTextViewTypefaceName);
			if (rematchButtonTypefaceName != null) data.putString("rematchButtonTypefaceName", rematchButtonTypefaceName);
			parcel.writeBundle(data);
		}

		/**
		 * Lets getParcelable in getConfiguration rebuild the object through the private parcel
		 * constructor.
		 */
		public static final Creator<ChatConfiguration> CREATOR = new Creator<ChatConfiguration>() {
			@Override
			public ChatConfiguration createFromParcel(Parcel parcel) {
				return new ChatConfiguration(parcel);
			}

			@Override
			public ChatConfiguration[] newArray(int i) {
				return new ChatConfiguration[i];
			}
		};
	}

	/**
	 * Interface definition that parent activities must implement, so the fragment
	 * can communicate back.  All methods are currently required.
	 */
	public interface ChatFragmentListener extends WFBaseFragment.WFBaseFragmentListener {

		/**
		 * This is called when the chat window is closed.
		 */
		void onClose(ChatFragment fragment);

		/**
		 * This is called when the chat window wants to show the relevant game
		 *
		 * Parent activity should show relevant game
		 */
		void showGame(ChatFragment fragment);
	}

	/**
	 * This provides the configuration for the chat.
	 * Be sure to set this before the Fragment is Created.
	 */
	private ChatConfiguration mConfiguration = new ChatConfiguration();
	/**
	 * Stores the configuration both in the field and in the fragment arguments, so
	 * getConfiguration can read it back after the fragment is recreated from its arguments;
	 * calling this once the fragment is created throws.
	 */
	public void setConfiguration(ChatConfiguration configuration) {
		if(isCreated()){
			throw new IllegalStateException("You must set the configuration before the Fragment is created.");
		}
		mConfiguration = configuration;
		Bundle fragArgs = new Bundle();
		fragArgs.putParcelable(ARGUMENT_CONFIGURATION, mConfiguration);
		setArguments(fragArgs);
	}


	/**
	 * helper to get the parent's listener back
	 */
	protected ChatFragmentListener getFragmentListener() {
		// The cast throws ClassCastException if the base class's listener is not a
		// ChatFragmentListener.
		return (ChatFragmentListener)super.getFragmentListener();
	}

    /**
     * Constructor
     */
    public ChatFragment() {
		// Required empty public constructor
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Phones require a current user here; tablets skip the check.
	    if (!WFFramework.getUserCenter().hasCurrentUser() && !WFFramework.isTablet()) {
			throw new IllegalStateException("Must have current user to show Chat Activity");
		}
	    // With no current game on a phone, the fragment asks its listener to close it and skips
	    // all setup, including creating the game over helper.
	    if (!WFFramework.getGameCenter().hasCurrentGame() && !WFFramework.isTablet()) {
		    Log.w(LOG_TAG, "No current game is set.  Taking user back to game activity.");
		    finishFragment();
	    }
	    else {
		    // Start of the load measurement that onResume turns into seconds.
		    mZTrackChatLoad = System.currentTimeMillis();
			mGameOverDialogHelper = new WFGameOverDialogHelper(this, false);
		    // On a tablet there may be no current game, so names, ids and panels are filled only
		    // when one exists; this runs before onCreateView, while mChatView is still null.
		    if(WFFramework.getGameCenter().hasCurrentGame()) {
			    onGameUpdate();
		    }
	    }
    }

	/**
	 * Converts chats into legible strings in the form:
	 * 		blah blah blah
	 * or
	 * 		Your Name: blah blah blah
	 * depending on configuration.
	 *
	 * @param message   The message
	 * @return          The string to display
	 */
	private String getMessageDisplayString(WFChatMessage message) {

		StringBuilder messageStringBuilder = new StringBuilder();

		// Show the user name if the configuration allows it
		if (getConfiguration().messageDisplayUsername)
		{
			// Any message whose user id is not the opponent's is labelled with our name.
			messageStringBuilder.append((message.getUserId() == mOpponentId) ? mOpponentName : mOurName);
			messageStringBuilder.append(": ");
		}

		// Add the message
		messageStringBuilder.append(message.getMessage());

		return(messageStringBuilder.toString());
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.chat_fragment, container, false);

		mChatView = (ChatView)v.findViewById(R.id.chat_view);

	    // With the fragment as both data source and delegate, the view reads panels, names and
	    // photos from the methods below and reports sends back through onSend.
	    mChatView.setDataSource(this);
	    mChatView.setDelegate(this);
	    mChatView.applyConfiguration();

	    return v;
    }

	@Override
	public void onResume() {
	    super.onResume();
		// Registered here and removed in onPause, so onRefresh and the other observer callbacks
		// are wired only while the fragment is resumed.
		WFFramework.getGameCenter().addObserver(this);

		// Start a timer going to refresh the data
		doDelayedRefresh();

		if (mZTrackChatLoad != -1) {
			// Integer division truncates to whole seconds, e.g. 2750 ms reports 2.
			long loadTime = (System.currentTimeMillis() - mZTrackChatLoad)/1000;

			Toybox.getAnalyticsManager().ztCount(
					"client_performance_tracking",
					"open_chat_screen",
					"time_to_load",
					ApplicationUtils.getConnectionType(getContext()),
					ApplicationUtils.getVersionName(getContext()),
					String.valueOf(loadTime),
					null);
			// Reset so that a later resume without a new onCreate does not report load time again.
			mZTrackChatLoad = -1;
		}
		Toybox.getAnalyticsManager().ztSessionStatCounterIncrement("chats_opened");
		mZTrackTimeStartTimeInChat = System.currentTimeMillis();

		mChatView.refreshUI();
		// Keeps the soft keyboard hidden when the screen is entered.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onPause() {
		super.onPause();
		WFFramework.getGameCenter().removeObserver(this);

		// Close our timer if it is open
		if (mRefreshTimer != null) {
			// Cancelled and cleared so the next onResume can schedule a fresh delayed sync.
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
		// Elapsed time since the start stamp taken in onResume.
		Toybox.getAnalyticsManager().ztSessionStatTimingAdd("time_in_chat_screen", System.currentTimeMillis()-mZTrackTimeStartTimeInChat);
	}

    /**
     * Callback for sending a chat message.  When complete will clear out the edit box and
     * refresh the chat list.
     */
    private WFCallback<WFChatMessage> mSendChatMessageCallback;
    /**
     * Created once and reused for every send. Both outcomes stop the submit timing event, remove
     * the Sending dialog and re-enable input, undoing what onSend started.
     */
    protected WFCallback<WFChatMessage> getSendChatMessageCallback() {
        if (mSendChatMessageCallback == null) {
            mSendChatMessageCallback = new WFCallback<WFChatMessage>() {
                @Override
                public void onComplete(WFChatMessage chatMessage) {
	                WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_CHAT_SUBMIT_STOP);
                    removeDialog(WFFrameworkConstants.DialogId.ChatFragment_Sending.ordinal());
                    WFFramework.getChatCenter().markChatMessageRead(chatMessage);
	                // The input is cleared only on success, so a failed send keeps the typed text
	                // for another try.
	                mChatView.setMessage("");
	                mChatView.allowFurtherMessages();
                    Toybox.getAnalyticsManager().logEvent("game_action: send_chat");
                    // Rebuilds the panels from the chat center so the new message appears.
                    chatMessageAdded();
                }

                @Override
                public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
	                WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_CHAT_SUBMIT_STOP);
                    removeDialog(WFFrameworkConstants.DialogId.ChatFragment_Sending.ordinal());

	                String displayMessage, displayTitle;
	                // NoConnection gets a network-required message naming the app; every other
	                // error gets the generic could-not-send text.
	                if(errorCode == WFAppModelErrorCode.NoConnection) {
		                displayMessage = getSafeString(R.string.txt_network_required_message,
				                WFApplication.getApplicationFullName(getContext()));
		                displayTitle = getSafeString(R.string.txt_network_required_title);
	                } else {
		                displayMessage = getSafeString(R.string.txt_could_not_send_chat_message);
		                displayTitle = getSafeString(R.string.txt_oops);
	                }
	                mChatView.allowFurtherMessages();
	                showErrorMessage(displayTitle, displayMessage);
                }
            };
        }
        return mSendChatMessageCallback;
    }

    /**
     * Called when a chat message is sent.
     */
    protected void chatMessageAdded() {
	    buildList();
	    mChatView.refreshUI();
    }

	@Override
	public String getCurrentUserName() {
		return mOurName;
	}
	@Override
	public long getOpponentId() {
		return mOpponentId;
	}
	@Override
	public String getOpponentName() {
		return mOpponentName;
	}

	@Override
	public Date getChatDate(int i) {
		// Data source getters index mChatPanels; valid indexes run from 0 to
		// getNumberOfChatPanels() - 1.
		return mChatPanels.get(i).getDate();
	}
	@Override
	public String getChatMessage(int i) {
		return mChatPanels.get(i).getChatMessage();
	}
	@Override
	public ChatView.ChatPanelType getChatPanelType(int i) {
		return mChatPanels.get(i).getType();
	}
	@Override
	public int getNumberOfChatPanels() {
		return mChatPanels.size();
	}
	@Override
	public String getStatus() {
		// Empty on tablets or when there is no game manager; otherwise the current game manager's
		// status text.
		return (WFFramework.isTablet()) ? "" :
				(WFFramework.getGameCenter().getCurrentGameManager() == null) ? "" :
						WFFramework.getGameCenter().getCurrentGameManager().getStatus(getContext());
	}
	protected ChatView getChatView() {
		return mChatView;
	}
	@Override
	public void onSend(ChatView chatView, String message) {
		Toybox.getAnalyticsManager().ztCount("game_actions", "chatted", null, null, null, "1", null);
		// The progress dialog uses the Sending id, which both outcomes of the send callback
		// remove.
		showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), WFFrameworkConstants.DialogId.ChatFragment_Sending.ordinal() , getSafeString(R.string.txt_sending)));
		WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_CHAT_SUBMIT_START);
		// The result arrives in the callback from getSendChatMessageCallback, which re-enables
		// input either way.
		WFFramework.getChatCenter().sendChatMessage(message, mGameId, getSendChatMessageCallback());
	}

	@Override
	public void onRefreshStarted() {
		//no-op
	}
	@Override
	public void onSubmittedMove(WFMove move) {
		//no-op
	}
	@Override
	public void onSubmitMoveError(WFMove move, WFAppModelErrorCode errorCode, String errorMessage) {
		//no-op
	}
	@Override
	public void onSubmitMoveStarted(WFMove move) {
		//no-op
	}
	@Override
	public void onRefreshError(WFAppModelErrorCode errorCode, String errorMessage) {
		//no-op
	}

	@Override
	public void onRefresh(Set<Long> gameIds, Set<Long> moveIds, Set<Long> chatMessageIds, Set<Long> userIds, Map<Long, WFGameOverReason> gameOverIds, Set<Long> matchMadeGameIds, boolean xPromoUpdated) {
		// Only a refresh whose game ids include this game rebuilds the panel list.
		boolean changed = false;
		for (Long gameId : gameIds) {
			if (gameId == mGameId) {
				changed = true;
				break;
			}
		}
		if (changed) {
			// Refresh may arrive off the UI thread, so the list is rebuilt and the view updated on
			// the UI thread, where the view reads the list.
			mChatView.post(new Runnable() { public void run() {
				buildList();
				mChatView.refreshUI();
			} });
		}

		// Handle any game completions that might have happened in nice way for the user
		if(!WFFramework.isTablet() && gameOverIds.size() > 0) {
			mChatView.post(new Runnable() {
				public void run() {
					mGameOverDialogHelper.handleGameOvers(gameOverIds);
				}
			});
		}
	}

	@Override
	public void onGameWatcherUpdate(Map<Long, Long> usersInterestedIn) {
		//no-op
	}

	/**
     * Schedules a delayed sync for the current game, unless one is already pending.
     */
    private void doDelayedRefresh() {
       // Delayed syncs are scheduled only on phones, and only for a known game that is not
       // pass-and-play.
       if(!WFFramework.isTablet()) {
           WFGame game = WFFramework.getGameCenter().getGame(mGameId);
           if  (game != null && !game.isPassAndPlay()) {
               if (mRefreshTimer == null) {
                   mRefreshTimer =  WFSyncServiceManager.getInstance().doSyncAfterDelay(getContext(), mGameId);
               }
           }
       }
    }
	/**
	 * is this too long between two chats?
	 * @return true if more than five minutes passed between the two dates
	 */
	protected boolean insertDateTimePanel(Date curDate, Date prevDate) {
		// Strictly greater: a gap of exactly 300000 ms adds no panel, while 300001 ms does.
		return (curDate.getTime() - prevDate.getTime() > FIVE_MINUTES);
	}

	/**
	 * bundle the chats and times into logical panels.
	 * <p>
	 * A date-time panel is inserted before the first message and whenever a message
	 * is more than five minutes after the last date-time panel.
	 */
	private void buildList() {
		//make the date list
		List<WFChatMessage> messages = WFFramework.getChatCenter().getChatMessages(mGameId, MAX_CHAT_MESSAGES);
		// Cleared first so repeated calls replace the panels rather than append to them.
		mChatPanels.clear();
		Date lastMessageDate = null;
		for (WFChatMessage message : messages) {
			// The gap is measured from the last date-time panel, not the previous message.
			// Messages at minutes 0, 3, 6 and 12 get panels before 0 (first), 6 (6 > 5 after 0)
			// and 12 (6 > 5 after 6); 3 gets none.
			if(lastMessageDate == null || insertDateTimePanel(message.getCreatedAt(), lastMessageDate)) {
				ChatPanelData dateTimePanel = new ChatPanelData(ChatView.ChatPanelType.DateTime, message.getCreatedAt());
				mChatPanels.add(dateTimePanel);
				lastMessageDate = message.getCreatedAt();
			}
			ChatPanelData data;
			// Every message not from the opponent, ours included, becomes a YourChat panel.
			if (message.getUserId() != mOpponentId) {
				data = new ChatPanelData(ChatView.ChatPanelType.YourChat, getMessageDisplayString(message), message.getCreatedAt());
			}
			else {
				data = new ChatPanelData(ChatView.ChatPanelType.TheirChat, getMessageDisplayString(message), message.getCreatedAt());
			}
			mChatPanels.add(data);
		}
	}

	/**
	 * This opens the relevant game the user is chatting about
	 */
	public void showGame() {
		// Without a listener the call does nothing.
		if (getFragmentListener() != null) {
			getFragmentListener().showGame(this);
		}
	}

	/*
	 * Rematch Functionality
     */
	/**
	 * Helper that handles game over prompts and rematch creation.
	 */
	private WFGameOverDialogHelper mGameOverDialogHelper;
	/**
	 * Set when a rematch starts and cleared on every failure and on completion; while it is set,
	 * further play-again clicks are ignored.
	 */
	private boolean mCreatingGame = false;

	// callback from game over dialog
	public void showGameOverPrompt() {
		// The prompt uses the CreateGamePrompt id, which the button handlers below route back to
		// the helper.
		mChatView.post(new Runnable() {
			@Override
			public void run() {
				showDialog(mGameOverDialogHelper.buildGameOverDialog(getActivity(), WFFrameworkConstants.DialogId.ChatFragment_CreateGamePrompt.ordinal()));
			}
		});
	}

	@Override
	public void onPositiveButtonClicked(int dialogId, String extraData) {
		// Only the create-game prompt's buttons go to the helper; other dialog ids fall through to
		// the base fragment.
		if (dialogId == WFFrameworkConstants.DialogId.ChatFragment_CreateGamePrompt.ordinal()) {
			mGameOverDialogHelper.onOkDialog();
		} else {
			super.onPositiveButtonClicked(dialogId, extraData);
		}
	}

	@Override
	public void onNegativeButtonClicked(int dialogId, String extraData) {
		if (dialogId == WFFrameworkConstants.DialogId.ChatFragment_CreateGamePrompt.ordinal()) {
			mGameOverDialogHelper.onCancelDialog();
		} else {
			super.onNegativeButtonClicked(dialogId, extraData);
		}
	}

	// shows the creating game progress dialog
	protected void showCreatingGameDialog() {
		showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), WFFrameworkConstants.DialogId.ChatFragment_CreatingGame.ordinal(), getSafeString(R.string.txt_creating_game)));
	}

	@Override
	public void onCreatingGame() {
		showCreatingGameDialog();
	}

	@Override
	public void onCreatingGameCompleted() {
		removeDialog(WFFrameworkConstants.DialogId.ChatFragment_CreatingGame.ordinal());
	}

	@Override
	public void onCreatingGameFailed(final String errorMessage) {
		// The dialog is removed at once, while the error dialog is posted to the view's thread.
		removeDialog(WFFrameworkConstants.DialogId.ChatFragment_CreatingGame.ordinal());
		mChatView.post(new Runnable() {
			@Override
			public void run() {
				showErrorMessage(getSafeString(R.string.txt_oops), errorMessage);
			}
		});
	}

	@Override
	public void onClickPlayAgain() {
        // Stops repeated taps from starting a second rematch.
        if(!mCreatingGame) {
	        mCreatingGame = true;
	        ChatConfiguration configuration = getConfiguration();
	        if (configuration.rematchButtonClickSound != null) {
		        Toybox.getSoundManager().playSound(configuration.rematchButtonClickSound);
	        }
            Toybox.getAnalyticsManager().logEvent("game_action: create_game: rematch_yes");
            createRematch();
        }
	}

    private void createRematch() {
        showCreatingGameDialog();
        // Chain: createRematchGame, then mRematchCallback makes the new game current, then
        // mSetCurrentGameCallback opens the game activity.
        WFFramework.getGameCenter().createRematchGame(WFFramework.getGameCenter().getCurrentGameId(), mRematchCallback);
    }

    private final WFCallback<WFGame> mRematchCallback = new WFCallback<WFGame>() {
        @Override
        public void onComplete(WFGame result) {
            // The Creating game dialog stays up until mSetCurrentGameCallback finishes.
            WFFramework.getGameCenter().setCurrentGame(result.getGameId(), mSetCurrentGameCallback);
        }

        @Override
        public void onError(WFAppModelErrorCode errorCode, final String errorMessage) {
            // TooManyGames adds an analytics event; every error releases the guard, removes the
            // dialog and shows the message.
            if(errorCode == WFAppModelErrorCode.TooManyGames) {
                Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_client_error");
            }
            mCreatingGame = false;
	        removeDialog(WFFrameworkConstants.DialogId.ChatFragment_CreatingGame.ordinal());
	        showErrorMessage(getSafeString(R.string.txt_oops), errorMessage);
        }
    };

    private final WFCallback<WFGameManager> mSetCurrentGameCallback = new WFCallback<WFGameManager>() {
        @Override
        public void onError(WFAppModelErrorCode errorCode, final String errorMessage) {
            // The toast is posted to the view's thread; the guard and the dialog are cleared
            // directly.
            getChatView().post( new Runnable() { public void run() {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            } });
            mCreatingGame = false;
	        removeDialog(WFFrameworkConstants.DialogId.ChatFragment_CreatingGame.ordinal());
        }

        @Override
        public void onComplete(WFGameManager result) {
            mCreatingGame = false;
	        removeDialog(WFFrameworkConstants.DialogId.ChatFragment_CreatingGame.ordinal());
            Intent intent = new Intent(getActivity(), WFFrameworkActivityManager.getInstance().getGameActivity());
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing game activity in the task forward and
            // finishes the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

	protected void finishFragment() {
		// Closing is left to the listener; without one nothing happens.
		if (getFragmentListener() != null) {
			getFragmentListener().onClose(this);
		}
	}

	public void onGameUpdate() {
		// Expects a current game manager, as onCreate ensures before calling; the returned bitmap
		// is stored now, and the listener swaps in a downloaded image and refreshes the view on
		// its thread.
		mOurDisplayPhoto = PlayerImageUtility.getAvailablePlayerBitmap(getContext(), WFFramework.getGameCenter().getCurrentGameManager().getCurrentUser(), true,
				new PlayerImageUtility.PlayerImageListener() {
					@Override
					public void onFacebookImageDownloaded(Bitmap playerImage, WFUser player) {
						mOurDisplayPhoto = playerImage;
						mChatView.post(new Runnable() {
							public void run() {
								mChatView.refreshUI();
							}
						});
					}
				});
		mOpponentDisplayPhoto = PlayerImageUtility.getAvailablePlayerBitmap(getContext(), WFFramework.getGameCenter().getCurrentGameManager().getOpponent(), true,
				new PlayerImageUtility.PlayerImageListener() {
					@Override
					public void onFacebookImageDownloaded(Bitmap playerImage, WFUser player) {
						mOpponentDisplayPhoto = playerImage;
						mChatView.post(new Runnable() {
							public void run() {
								mChatView.refreshUI();
							}
						});
					}
				});
		// Empty name when there is no current user.
		mOurName = (WFFramework.getUserCenter().getCurrentUser() == null) ? "" : WFFramework.getUserCenter().getCurrentUser().getDisplayName();
		mOpponentId = (WFFramework.getGameCenter().hasCurrentGame()) ? WFFramework.getGameCenter().getCurrentGameManager().getOpponent().getUserId() : -1;
		mGameId = (WFFramework.getGameCenter().hasCurrentGame()) ? WFFramework.getGameCenter().getCurrentGameManager().getGameId() : -1;
		// An opponent id of 4 takes its name from the txt_player2 string instead of the user
		// center.
		if (mOpponentId == 4) mOpponentName = getSafeString(R.string.txt_player2);
		else {
			WFUser user = WFFramework.getUserCenter().getUser(mOpponentId);
			if (user == null) {
				// An opponent missing from the user center shows blank on tablets and the
				// txt_unknown string on phones.
				mOpponentName = (WFFramework.isTablet()) ? "" : getSafeString(R.string.txt_unknown);
			} else mOpponentName = user.getDisplayName();
		}
		buildList();
		// Null during the call from onCreate; onResume refreshes the view once it exists.
		if(mChatView != null) mChatView.refreshUI();
	}

	protected void showErrorMessage(String title, String text) {
		showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(), WFFrameworkConstants.DialogId.ChatFragment_Error.ordinal(), title, text));
	}

	public ChatConfiguration getConfiguration() {
		//pull from the bundle if we have it
		Bundle bundle = getArguments();
		// Arguments take precedence: whenever they hold a configuration, the field is reassigned
		// from them on every call.
		if(bundle != null && bundle.containsKey(ARGUMENT_CONFIGURATION)) {
			mConfiguration = (ChatConfiguration) bundle.getParcelable(ARGUMENT_CONFIGURATION);
		}
		return mConfiguration;
	}

	public Bitmap getOurDisplayPhoto() {
		return mOurDisplayPhoto;
	}

	@Override
	public Bitmap getOpponentDisplayPhoto() {
		return mOpponentDisplayPhoto;
	}

	/**
     * Object that is a little panel of data
     */
    static class ChatPanelData {
        /**
         * DateTime panels from buildList hold a date and a null message; YourChat and TheirChat
         * panels hold display text and the message's date.
         */
        private ChatView.ChatPanelType mType;
        private String mChatMessage;
        private Date mDate;
        /**
         * Leaves the date null, so getChatDate returns null for a panel built this way.
         */
        public ChatPanelData(ChatView.ChatPanelType type, String chatMessage) {
            mType = type;
            mChatMessage = chatMessage;
            mDate = null;
        }
        public ChatPanelData(ChatView.ChatPanelType type, String chatMessage, Date date) {
            mType = type;
            mChatMessage = chatMessage;
            mDate = date;
        }
        public ChatPanelData(ChatView.ChatPanelType type, Date date) {
            mType = type;
            mDate = date;
            mChatMessage = null;
        }
        public ChatView.ChatPanelType getType() {return mType;}
        public String getChatMessage() {return mChatMessage;}
        public Date getDate() {return mDate;}
    }
}
