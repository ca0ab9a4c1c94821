/*
 * Draws chat rows in a ListView by pulling every value from a ChatViewDataSource: row count, panel
 * type, message text, date, both photos and a shared configuration. getView inflates one of three
 * cell layouts only when no recycled view is passed in, applies the configured typeface once at
 * that point, and then fills the row on every call. getItemViewType and getViewTypeCount both
 * follow the ChatPanelType enum, so a recycled view handed back always has the matching layout. A
 * data source must be set before rows exist, because only getCount checks it for null.
 */
package com.meldelix.wfframework.ui.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.wfframework.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

// The ChatAdapter is responsible for actually drawing the list of chat messages
public class ChatAdapter extends BaseAdapter {
  private final Context mContext;
  /**
   * Null until setDataSource is called.
   */
  private ChatView.ChatViewDataSource mDataSource;
  /**
   * Avatar edge in pixels; both photos are scaled to this square.
   */
  private static final int TILE_SIZE = 75;

  /** Default constructor */
  public ChatAdapter(Context context) {
    super();
    this.mContext = context;
  }

  /** Set the object that will provide our data. */
  public void setDataSource(ChatView.ChatViewDataSource dataSource) {
    this.mDataSource = dataSource;
  }

  /** Get the object that is currently providing our data */
  public ChatView.ChatViewDataSource getDataSource() {
    return this.mDataSource;
  }

  @Override
  public int getCount() {
    // Reports no rows while the data source is missing, so the per-position methods below, which
    // use it unchecked, are not reached.
    return (mDataSource == null) ? 0 : mDataSource.getNumberOfChatPanels();
  }

  @Override
  public int getItemViewType(int position) {
    // The ordinal is the type index: YourChat 0, TheirChat 1, DateTime 2, always below the count
    // of 3 from getViewTypeCount.
    return mDataSource.getChatPanelType(position).ordinal();
  }

  @Override
  public int getViewTypeCount() {
    return ChatView.ChatPanelType.values().length;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * A null typeface name keeps the layout's own typeface; createFromAsset loads the font file by
   * its path under assets.
   */
  private void setupChatView(View chatView) {
    String messageTypefaceName = getDataSource().getConfiguration().messageTypefaceName;
    if (messageTypefaceName != null) {
      TextView et = (TextView)chatView.findViewById(R.id.chat_message_cell_emoticontextview);
      Typeface tf = Typeface.createFromAsset(getContext().getAssets(), messageTypefaceName);
      et.setTypeface(tf);
    }
  }

  private void setupDateTimeView(View dateTimeView) {
    String timestampTypeface = getDataSource().getConfiguration().timestampTypefaceName;
    if (timestampTypeface != null) {
      TextView tv = (TextView)dateTimeView.findViewById(R.id.chat_message_cell_timestamp_textview);
      Typeface tf = Typeface.createFromAsset(getContext().getAssets(), timestampTypeface);
      tv.setTypeface(tf);
    }
  }

  /** Sets the reusable view with the ChatMessage and the color, there are only 3 types of panels: left side chat message, right side chat message, timestamp */
  @Override
  public View getView(int position, View cv, ViewGroup parent) {
    // Get the View type arrays, it should be the same for each.
    ChatView.ChatPanelType chatType = mDataSource.getChatPanelType(position);

    // Load the XML for each ChatPanelType once then cache it as a convert view for reuse
    View convertView = cv;
    // A reused view was inflated for the same panel type, so its typeface is already applied and
    // only the data below needs setting.
    if(cv == null) {
      LayoutInflater inflater = LayoutInflater.from(mContext);
      // Because a root is passed, inflate attaches the cell to this wrapper and returns the
      // wrapper, so convertView is the RelativeLayout and lookups search inside it.
      RelativeLayout parentLayout = new RelativeLayout(mContext);

      switch (chatType) {
      case YourChat:
        convertView = inflater.inflate(R.layout.chat_message_cell_left, parentLayout);
        setupChatView(convertView);
        break;
      case TheirChat:
        convertView = inflater.inflate(R.layout.chat_message_cell_right, parentLayout);
        setupChatView(convertView);
        break;
      case DateTime:
        convertView = inflater.inflate(R.layout.chat_message_cell_timestamp, parentLayout);
        setupDateTimeView(convertView);
        break;
      }
    }

    // Apply data (text) to the chat cell.
    switch (chatType) {
    // Both sender kinds share one fill path; the panel type is read again inside to choose the
    // photo.
    case YourChat:
    case TheirChat:
      configureChatMessagePanel(convertView, position);
      break;
    case DateTime:
      configureDateTimePanel(convertView, mDataSource.getChatDate(position));
      break;
    }

    return convertView;
  }

  protected Context getContext() {
    return mContext;
  }

  /**
   * NoPhoto hides the avatar, PhotoOnAll shows it on every message, and PhotoOnFirst shows it only
   * on the first message of a run from one sender.
   */
  protected void configureChatMessagePanel(View messagePanel, int position) {
    // Set our message and sender photo in the panel
    ImageView iv = (ImageView)messagePanel.findViewById(R.id.chat_message_cell_imageview);
    EmoticonTextView et = (EmoticonTextView)messagePanel.findViewById(R.id.chat_message_cell_emoticontextview);
    et.setEmoticonText(getDataSource().getChatMessage(position));

    switch (getDataSource().getConfiguration().messagePictureConfiguration) {
    case NoPhoto:
      iv.setVisibility(View.GONE);
      break;

    case PhotoOnAll:
      iv.setVisibility(View.VISIBLE);
      if (getDataSource().getChatPanelType(position) == ChatView.ChatPanelType.YourChat) {
        setPlayerImage(iv, getDataSource().getOurDisplayPhoto());
      } else {
        setPlayerImage(iv, getDataSource().getOpponentDisplayPhoto());
      }
      break;

    // With types [YourChat, DateTime, YourChat], position 2 hides its avatar because position 0
    // matches and position 1 is DateTime; position 0 shows it. Since && binds tighter than ||, the
    // second check reads as a single conjunction.
    case PhotoOnFirst:
      // Hide the avatar if the previous message (skipping a single timestamp) came from the same sender
      if (position > 0 && getDataSource().getChatPanelType(position - 1) == getDataSource().getChatPanelType(position) ||
          position > 1 && getDataSource().getChatPanelType(position - 2) == getDataSource().getChatPanelType(position)
              && getDataSource().getChatPanelType(position - 1) == ChatView.ChatPanelType.DateTime) {
        // INVISIBLE keeps the avatar's space, so bubbles in a run stay aligned; the bubble
        // background is set to level 1 here and to level 0 for the first message of a run.
        iv.setVisibility(View.INVISIBLE);
        et.getBackground().setLevel(1);
      } else {
        iv.setVisibility(View.VISIBLE);
        et.getBackground().setLevel(0);
      }
      // The sender's photo is assigned whether the avatar is shown or hidden.
      if (getDataSource().getChatPanelType(position) == ChatView.ChatPanelType.YourChat) {
        setPlayerImage(iv, getDataSource().getOurDisplayPhoto());
      } else {
        setPlayerImage(iv, getDataSource().getOpponentDisplayPhoto());
      }
      break;

    }
  }

  /**
   * Builds a new unfiltered TILE_SIZE square on every bind; the data source must return a non-null
   * photo whenever photos are configured.
   */
  private static void setPlayerImage(ImageView iv, Bitmap bitmap) {
    Bitmap scaledBmp = Bitmap.createScaledBitmap(bitmap, TILE_SIZE, TILE_SIZE, false);
    iv.setImageBitmap(scaledBmp);
  }

  /**
   * The patterns come from the configuration and are used without an explicit locale.
   */
  @SuppressLint("SimpleDateFormat")
  private void configureDateTimePanel(View cellView, Date date) {
    DateFormat dateFormat;
    DateFormat timeFormat;
    String dateTimeString;
    TextView timestampTextView;

    ChatFragment.ChatConfiguration configuration = getDataSource().getConfiguration();

    // A configured pattern wins; otherwise the device's medium date format and its time format are
    // used.
    if (configuration.dateFormatString != null) {
      dateFormat = new SimpleDateFormat(configuration.dateFormatString);
    } else {
      dateFormat = android.text.format.DateFormat.getMediumDateFormat(mContext);
    }
    if (configuration.timeFormatString != null) {
      timeFormat = new SimpleDateFormat(configuration.timeFormatString);
    } else {
      timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
    }
    // The formatted date and time fill the two arguments of the format string resource.
    dateTimeString = mContext.getString(R.string.txt_chat_date_time_format, dateFormat.format(date),
        timeFormat.format(date));
    timestampTextView = (TextView) cellView.findViewById(R.id.chat_message_cell_timestamp_textview);
    timestampTextView.setText(dateTimeString);
  }
}
