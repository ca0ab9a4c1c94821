package com.meldelix.wfframework.ui.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFGameManager;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.ui.general.Header;
import com.meldelix.wfframework.ui.general.PlayerImageUtility;

import java.util.Calendar;
import java.util.Date;

// The ChatView contains a ChatAdapter and ListView to show the ChatPanels that contain chat messages or timestamps.
// It also has a text edit field and buttons along the bottom
public class ChatView extends RelativeLayout implements View.OnClickListener, TextView.OnEditorActionListener,
        View.OnKeyListener, AdapterView.OnItemClickListener {

  // This is how long after the game ends you are allowed to chat with your opponent
  private static final long DISABLE_CHAT_GAME_OVER_LENGTH = 60 * 60 * 1000;

  /**
   * An enumeration that differentiates between chat messages and date float messages
   */
  public enum ChatPanelType {
    YourChat, TheirChat, DateTime
  };

  /**
   * This delegate receives messages in case you need to know when a user does something on the ChatView
   */
  public interface ChatViewDelegate {
    /**
     * Called when someone taps on the send button
     * @param cv - The ChatView that they tapped send on
     * @param chatMessage - The message to send
     */
    void onSend(ChatView cv, String chatMessage);

    /**
     * Called when someone taps the 'Play Again?' button
     */
    void onClickPlayAgain();
  }

  private ChatAdapter mAdapter;
  private ListView mListView;
  private ViewPager mEmoticonsViewPager;
  private View mEmoticonsContainer;
  private ImageButton mEmoticonsButton;
  private TextView mStatusTextView;
  private Button mSendButton;
  private EmoticonEditText mTypedMessage;
  private View mChatFooter;
  private View mRematchFooter;
  private ChatViewDataSource mDataSource;
  private ChatViewDelegate mDelegate;

  private boolean mBlockingSendButton;

  public ChatView(Context context) {
    super(context);
    initialize();
  }

  public ChatView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public ChatView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize();
  }

  // This is here so that subclasses could inject their own adapter into the ChatView
  protected ChatAdapter getNewChatAdapterInstance() {
    return new ChatAdapter(getContext());
  }

  /**
   * This is called from every constructor, so subclasses that override it run before their own
   * fields are initialised.
   */
  protected void initialize() {
    LayoutInflater.from(getContext()).inflate(R.layout.chat_view, this);

    // Get SubViews
    mStatusTextView = (TextView)findViewById(R.id.chat_view_game_status_textview);
    mSendButton = (Button)findViewById(R.id.chat_view_send_button);
    mSendButton.setOnClickListener(this);
    // This lookup is replaced later by chat_view_chat_footer; here it only serves to find the
    // message edit text.
    mChatFooter = (ViewGroup)findViewById(R.id.chat_view_footer);
    mTypedMessage = (EmoticonEditText)mChatFooter.findViewById(R.id.chat_view_edit_message_emoticonedittext);
    mTypedMessage.setOnClickListener(this);
    mTypedMessage.setOnEditorActionListener(this);

    // Setup our list of Chat messages
    mAdapter = getNewChatAdapterInstance();
    mListView = (android.widget.ListView)findViewById(R.id.chat_view_list_listview);
    mListView.setDividerHeight(0);
    mListView.setFocusable(false);
    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(this);

    // Set the listener that will catch when we tap about anything to hide the keyboard.
    this.setOnClickListener(this);

    // mChatFooter now points at the footer that refreshUI shows or hides, not the view used above
    // to find the edit text.
    mChatFooter = findViewById(R.id.chat_view_chat_footer);
    mRematchFooter = findViewById(R.id.chat_view_rematch_footer);

    // User is usually going to want to open up the keyboard straight away
    mTypedMessage.requestFocus();

    mEmoticonsContainer = findViewById(R.id.chat_view_emoticons_container);
    mEmoticonsButton = (ImageButton) findViewById(R.id.chat_view_emoticons_imagebutton);
    mEmoticonsButton.setOnClickListener(mEmoticonsButtonClickListener);

    mEmoticonsViewPager = (ViewPager) findViewById(R.id.chat_view_emoticons_viewpager);
    mEmoticonsViewPager.setAdapter(new EmoticonAdapter(new EmoticonDelegate() {
      @Override
      public void clickedEmoticon(String emoticonString) {
        // The emoticon button is clicked again so the picker closes before the emoticon's text is
        // added to the message.
        mEmoticonsButton.performClick();
        mTypedMessage.appendEmoticonText(emoticonString);
      }
    }));

    EmoticonPaginator emoticonPaginator = (EmoticonPaginator) findViewById(R.id.chat_view_emoticons_paginator);
    emoticonPaginator.setViewPager(mEmoticonsViewPager);
  }

  /**
   * This toggles the emoticon picker, and the selected state of the button matches whether the
   * picker is visible.
   */
  private OnClickListener mEmoticonsButtonClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (mEmoticonsContainer.getVisibility() == View.VISIBLE) {
        mEmoticonsContainer.setVisibility(View.GONE);
        mEmoticonsButton.setSelected(false);
      } else {
        mEmoticonsContainer.setVisibility(View.VISIBLE);
        mEmoticonsButton.setSelected(true);
      }
    }
  };

  /**
   * This needs the data source to be set first, because the configuration is read from it.
   */
  @SuppressLint("NewApi")
  void applyConfiguration() {
    final ChatFragment.ChatConfiguration configuration = getDataSource().getConfiguration();

    ChatFragment.ChatConfiguration.HeaderConfiguration headerConfig;

    // Set the background
    if (configuration.backgroundResId != null) {
      this.setBackgroundResource(configuration.backgroundResId);
    }

    // Configure the top portion
    Header header = (Header)findViewById(R.id.header);

    // On tablets the logo is hidden before the header mode is applied, but the Logo mode below
    // turns it back on.
    if (WFFramework.isTablet()) {
      header.setLogoVisible(false);
    }

    headerConfig = configuration.headerConfiguration;
    switch (headerConfig) {
    case Blank:
      header.setTitleTextViewVisible(false);
      header.setLogoVisible(false);
      break;
    case Logo:
      header.setTitleTextViewVisible(false);
      header.setLogoVisible(true);
      break;
    case Username:
      header.setTitleTextViewVisible(true);
      header.setLogoVisible(false);
      header.setTitleTextViewText(getDataSource().getOpponentName());
      if (configuration.headerTypefaceName != null) {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), configuration.headerTypefaceName);
        header.setTitleTextViewTypeface(tf);
      }
      break;
    }

    // Set the status visibility
    mStatusTextView.setVisibility(configuration.displayStatus ? View.VISIBLE : View.GONE);

    // Configure the input area picture configuration
    final ImageView inputAreaImageView = (ImageView)findViewById(R.id.chat_view_input_area_imageview);
    if(configuration.inputDisplayPhoto) {
      // A bitmap is shown at once if one is available, and a Facebook image replaces it when its
      // download finishes.
      Bitmap icon = PlayerImageUtility.getAvailablePlayerBitmap(getContext(), WFFramework.getUserCenter()
              .getCurrentUser(), true, new PlayerImageUtility.PlayerImageListener() {
        @Override
        public void onFacebookImageDownloaded(final Bitmap playerImage, WFUser player) {
          // Only update our image
          inputAreaImageView.post(new Runnable() {
            public void run() {
              inputAreaImageView.setImageBitmap(playerImage);
            }
          });
        }
      });
      inputAreaImageView.setImageBitmap(icon);
    } else {
      inputAreaImageView.setVisibility(View.GONE);
    }

    // Set the input text edit
    Integer inputEditTextBackground = configuration.inputEditTextBackgroundResId;
    if (inputEditTextBackground != null) {
      mTypedMessage.setBackgroundResource(inputEditTextBackground);
    }

    String inputEditTextTypefaceName = configuration.inputEditTextTypefaceName;
    if (inputEditTextTypefaceName != null) {
      Typeface tf = Typeface.createFromAsset(getContext().getAssets(), inputEditTextTypefaceName);
      mTypedMessage.setTypeface(tf);
    }

    String sendButtonTypeface = configuration.sendButtonTypefaceName;
    if (sendButtonTypeface != null) {
      Typeface tf = Typeface.createFromAsset(getContext().getAssets(), sendButtonTypeface);
      mSendButton.setTypeface(tf);
    }

    String rematchTextViewTypeface = configuration.rematchTextViewTypefaceName;
    if (rematchTextViewTypeface != null) {
      TextView rematchTextView = (TextView) findViewById(R.id.chat_view_rematch_textview);
      Typeface tf = Typeface.createFromAsset(getContext().getAssets(), rematchTextViewTypeface);
      rematchTextView.setTypeface(tf);
    }

    TextView rematchButton = (TextView) findViewById(R.id.chat_view_rematch_button);
    rematchButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The delegate must already be set by the time the rematch button is tapped.
        getDelegate().onClickPlayAgain();
      }
    });

    String rematchButtonTypeface = configuration.rematchButtonTypefaceName;
    if (rematchButtonTypeface != null) {
      Typeface tf = Typeface.createFromAsset(getContext().getAssets(), rematchButtonTypeface);
      rematchButton.setTypeface(tf);
    }
  }

  /**
   * Refresh the UI if the data in our DataSource has changed. This updates the ListView and the status of the
   * match view without rebuilding the view
   */
  public void refreshUI() {
    mAdapter.notifyDataSetChanged();
    mStatusTextView.setText(mDataSource.getStatus());
    // The list is scrolled to its end so the newest panel is shown after each refresh.
    mListView.setSelection(mAdapter.getCount());

    // An opponent id of -1 means the opponent is not known yet, so sending is turned off.
    if (mDataSource.getOpponentId() == -1) {
      mSendButton.setEnabled(false);
      mTypedMessage.setEnabled(false);
    } else {
      mSendButton.setEnabled(true);
      mTypedMessage.setEnabled(true);
    }

    if (WFFramework.getGameCenter().hasCurrentGame()) {
      WFGameManager gm = WFFramework.getGameCenter().getCurrentGameManager();
      boolean chatEnabled;

      // Chat stays open for one hour after the last move of a finished game. After that the
      // rematch footer takes the place of the input.
      if (gm.isGameOver()) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long lastTime = gm.getLastMoveDate().getTime();
        if (currentTime - lastTime >= DISABLE_CHAT_GAME_OVER_LENGTH) {
          chatEnabled = false;
        } else {
          chatEnabled = true;
        }
      } else {
        chatEnabled = true;
      }

      mChatFooter.setVisibility(chatEnabled ? View.VISIBLE : View.GONE);
      mRematchFooter.setVisibility(chatEnabled ? View.GONE : View.VISIBLE);
    } else {
      mChatFooter.setVisibility(View.GONE);
      mRematchFooter.setVisibility(View.GONE);
    }
  }

  /** Sets the message that appears in the chat text edit view */
  public void setMessage(String message) {
    mTypedMessage.setText(message);
  }

  /** Sets mDelegate to the view controller that will handle all user events */
  public void setDelegate(ChatViewDelegate del) {
    mDelegate = del;
  }

  /** Calling this will allow the user to send chat messages without waiting on their previous message to be received by the opponent. */
  public void allowFurtherMessages() {
    mBlockingSendButton = false;
  }

  /** Sets the view controller to get data from */
  public void setDataSource(ChatViewDataSource dataSource) {
    mDataSource = dataSource;
    mAdapter.setDataSource(mDataSource);
  }

  /**
   * Contains all of the information that the object managing the ChatView needs to provide
   */
  public interface ChatViewDataSource {
    /**
     * The status of the match
     */
    public String getStatus();

    /**
     * The opponent's user id
     * @return - The usedId, -1 if the user hasn't been determined yet
     */
    public long getOpponentId();

    /**
     * The user name of the user on this device
     */
    public String getCurrentUserName();

    /**
     * The name of the opponent, MUST CONTAIN A VALUE
     */
    public String getOpponentName();

    /**
     * The current user's game photo. Only needed if your ChatConfiguration shows pictures
     */
    public Bitmap getOurDisplayPhoto();

    /**
     * The opponent's game photo. Only needed if your ChatConfiguration shows pictures
     */
    public Bitmap getOpponentDisplayPhoto();

    /**
     * Return what the ChatConfiguration of this ChatView should be. Don't keep returning different instances,
     * store it and return that.
     */
    public ChatFragment.ChatConfiguration getConfiguration();

    /**
     * Get the total number of chat messages and date cells. If you have changes to the data
     * of an existing message, just toss a call to refreshUI().
     */
    public int getNumberOfChatPanels();

    /**
     * Get whether this chat panel is a user chat panel user made, a user chat panel their opponent made, or a date panel
     * @param position - position is the index of the panel, including any date panels that are used
     */
    public ChatPanelType getChatPanelType(int position);

    /**
     * If this chat panel is a user chat panel then get the message to display, otherwise return null
     * @param position - position is the index of the panel, including any date panels that are used. Might not be at the Nth "user chat panel"
     * @return - only if it is a user chat panel
     */
    public String getChatMessage(int position);

    /**
     * If this chat panel is a date panel then return the date, otherwise return null
     * @param position - position is the index of the panel, including any date panels that are used. Might not be at the Nth "user chat panel"
     */
    public Date getChatDate(int position);
  }

  // Handles taps on the send button and on the view itself
  @Override
  public void onClick(View sender) {
    if (sender.getId() == R.id.chat_view_send_button) {
      // If they hit the send button then send the chat
      sendChat();
    } else if (sender == this) {
      // Otherwise if they just tapped somewhere else then hide the keyboard
      hideSoftKeyboard();
    }
  }

  // In case the user presses the send button on the keyboard, catch it and send the chat
  @Override
  public boolean onEditorAction(TextView sender, int actionID, KeyEvent event) {
    // A hardware key event arrives only on ACTION_DOWN with no repeat, so a held key sends once. A
    // null event comes from the soft keyboard's action button.
    if (sender.getId() == R.id.chat_view_edit_message_emoticonedittext) {
      if (event != null) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0)) {
          if ((actionID == EditorInfo.IME_ACTION_DONE) || (actionID == EditorInfo.IME_ACTION_UNSPECIFIED)) {
            sendChat();
            return true;
          }
        }
      } else if ((actionID == EditorInfo.IME_ACTION_DONE) || (actionID == EditorInfo.IME_ACTION_UNSPECIFIED)) {
        sendChat();
        return true;
      }
    }
    return false;
  }

  // If the user presses the hardware enter key
  @Override
  public boolean onKey(View sender, int keyCode, KeyEvent event) {
    // This sends on key up only, so one press of Enter sends once. The listener is not registered
    // in this class, so it works only if it is attached somewhere else.
    if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
      sendChat();
      return true;
    }
    return false;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Any touch on the list hides the keyboard
    hideSoftKeyboard();
  }

  /**
   * @return the mDataSource that is currently handling this ChatView's data
   */
  public ChatViewDataSource getDataSource() {
    return mDataSource;
  }

  /**
   * Gets the ChatViewDelegate for this view
   */
  public ChatViewDelegate getDelegate() {
    return mDelegate;
  }

  /**
   * Returns the ChatAdapter instance that is getting the data from
   */
  public ChatAdapter getChatAdapter() {
    return mAdapter;
  }

  // Sends the typed message to the delegate and blocks further sends until allowFurtherMessages() is called
  private void sendChat() {
    // This blocks a double send until the owner calls allowFurtherMessages. Empty text or a
    // missing delegate leaves the block off.
    if (!mBlockingSendButton) {
      hideSoftKeyboard();

      if ((mDelegate != null) && (mTypedMessage.getText().toString().length() > 0)) {
        mBlockingSendButton = true;
        mDelegate.onSend(this, mTypedMessage.getText().toString());
      }
    }
  }

  private void hideSoftKeyboard() {
    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mTypedMessage.getWindowToken(), 0);
  }
  private void showSoftKeyboard() {
    InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    keyboard.showSoftInput(mTypedMessage, 0);
  }
}
