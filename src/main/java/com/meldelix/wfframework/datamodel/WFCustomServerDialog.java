/*
 * Models a dialog described by the server: title, message, a type parsed from an identifier, up to
 * three positional buttons, list-cell texts, a priority, optional metadata and an image. The
 * constructor splits the image argument into a name and an optional URL, and setting the name
 * immediately tries to load a local bitmap asset of that name. If no bitmap is loaded,
 * fetchImageFromServer requests it remotely, and the callback reads the asset by name again and
 * hands the result to the listener. fetchMetaImageFromServer does the same for the metadata's
 * image. Both fetches store their listener in one shared field, so a later call replaces the
 * listener of an earlier one.
 */
package com.meldelix.wfframework.datamodel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.appmodel.WFRemoteContentResult;

import java.util.ArrayList;

public class WFCustomServerDialog {
  /**
   * The list is read bottom-first: index 0 is the bottom button, 1 the middle and 2 the top, so a
   * one-element list yields only a bottom button.
   */
  private static final int BUTTON_INDEX_BOTTOM = 0;
  private static final int BUTTON_INDEX_MIDDLE = 1;
  private static final int BUTTON_INDEX_TOP = 2;

  /**
   * Path segment placed between the configured server URL and the image name when no full image
   * URL was given.
   */
  private static final String IMAGE_RESOURCE = "images/icons";

  /**
   * Stays null until a local asset with the image name is found or a fetch callback sets it;
   * fetchImageFromServer starts a request only while this is null.
   */
  private Bitmap mImage;
  private String mImageName;

  /**
   * Set only when the constructor's image argument contains "http:"; otherwise it stays null and
   * the URL is built from configuration.
   */
  private String mImageURL;

  private String mTitle;
  private String mMessage;
  private MessageType mType;
  private int mPriority;

  private WFCustomServerDialogMetaData mMetaData;

  private ArrayList<WFCustomServerDialogButton> mButtons;

  private String mCellHeaderText;
  private String mCellDetailText;

  /**
   * Listener from the most recent fetch call, read by both callbacks when a request finishes.
   */
  private OnCustomDialogImageDownloadListener mListener;

  public static interface OnCustomDialogImageDownloadListener {
    void onBitmapRetrieved(Bitmap bitmap);
  }

  /**
   * image must not be null, because indexOf is called on it before any check.
   */
  public WFCustomServerDialog(String title, String message, String type,
      ArrayList<WFCustomServerDialogButton> buttons, String cellHeaderText, String cellDetailText,
      String image, int priority, WFCustomServerDialogMetaData metaData) {
    this.setTitle(title);
    this.setMessage(message);
    this.setType(MessageType.get(type));
    this.setButtons(buttons);
    this.setCellHeaderText(cellHeaderText);
    this.setCellDetailText(cellDetailText);

    // Only strings containing "http:" count as URLs; a string starting with "https:" does not
    // contain it and is kept whole as the image name.
    if (image.indexOf("http:") >= 0) {
      String[] results = image.split("/");
      if (results.length > 0) {
        String imageName = results[results.length - 1];
        this.setImageURL(image);
        this.setImageName(imageName);
      } else {
        this.setImageName(image);
      }
    } else {
      this.setImageName(image);
    }

    this.setPriority(priority);
    this.setMetaData(metaData);
  }

  /**
   * The name is stored before the lookup so the getter returns the new value; a failed lookup
   * leaves any earlier bitmap in place rather than clearing it.
   */
  private void setImageName(String imageName) {
    if (imageName == null || !imageName.equals(this.getImageName())) {
      this.mImageName = imageName;
      Bitmap image =
          Toybox.getAssetManager().getBitmapAsset(WFCustomServerDialog.this.getImageName());
      if (image != null) {
        this.setImage(image);
      }
    }
  }

  public String getImageName() {
    return this.mImageName;
  }

  /**
   * True only when the constructor saw "http:" in the image argument.
   */
  public boolean hasImageURL() {
    return (this.getImageURL() != null);
  }

  private void setImageURL(String imageURL) {
    this.mImageURL = imageURL;
  }

  public String getImageURL() {
    return this.mImageURL;
  }

  public String getTitle() {
    return this.mTitle;
  }

  private void setTitle(String title) {
    this.mTitle = title;
  }

  public String getMessage() {
    return this.mMessage;
  }

  private void setMessage(String message) {
    this.mMessage = message;
  }

  public MessageType getType() {
    return this.mType;
  }

  private void setType(MessageType type) {
    this.mType = type;
  }

  public int getPriority() {
    return this.mPriority;
  }

  private void setPriority(int priority) {
    this.mPriority = priority;
  }

  public WFCustomServerDialogMetaData getMetaData() {
    return this.mMetaData;
  }

  private void setMetaData(WFCustomServerDialogMetaData data) {
    this.mMetaData = data;
  }

  /**
   * Each button getter returns null when the list is null or too short for its index.
   */
  public WFCustomServerDialogButton getTopButton() {
    if (this.mButtons != null && this.mButtons.size() > BUTTON_INDEX_TOP) {
      return this.mButtons.get(BUTTON_INDEX_TOP);
    } else {
      return null;
    }
  }

  public WFCustomServerDialogButton getMiddleButton() {
    if (this.mButtons != null && this.mButtons.size() > BUTTON_INDEX_MIDDLE) {
      return this.mButtons.get(BUTTON_INDEX_MIDDLE);
    } else {
      return null;
    }
  }

  public WFCustomServerDialogButton getBottomButton() {
    if (this.mButtons != null && this.mButtons.size() > BUTTON_INDEX_BOTTOM) {
      return this.mButtons.get(BUTTON_INDEX_BOTTOM);
    } else {
      return null;
    }
  }

  private void setButtons(ArrayList<WFCustomServerDialogButton> buttons) {
    this.mButtons = buttons;
  }

  public String getCellHeaderText() {
    return this.mCellHeaderText;
  }

  private void setCellHeaderText(String text) {
    this.mCellHeaderText = text;
  }

  public String getCellDetailText() {
    return this.mCellDetailText;
  }

  private void setCellDetailText(String text) {
    this.mCellDetailText = text;
  }

  public Bitmap getImage() {
    return this.mImage;
  }

  private void setImage(Bitmap image) {
    this.mImage = image;
  }

  private void setOnCustomImageDownloadListener(OnCustomDialogImageDownloadListener listener) {
    this.mListener = listener;
  }

  private OnCustomDialogImageDownloadListener getListener() {
    return this.mListener;
  }

  /**
   * Returns true only when a request was started; it returns false when a bitmap is already loaded
   * or there is no image name. Without a stored URL the address is built from the "ServerUrl"
   * setting, so a name "star" gives ServerUrl + "/images/icons/star.png". The name passed with the
   * request is the same one onComplete later uses for the asset lookup.
   */
  public boolean fetchImageFromServer(OnCustomDialogImageDownloadListener listener) {
    boolean isFetchingRemotely = false;
    if (this.getImage() == null && this.getImageName() != null) {
      String imageURL = null;
      if (!this.hasImageURL()) {
        String serverURL =
            Toybox.getConfigManager().getString("ServerUrl", "http://localhost");
        imageURL =
            serverURL + "/" + IMAGE_RESOURCE + "/" + this.getImageName() + ".png";
      } else {
        imageURL = this.getImageURL();
      }

      // The listener is stored before the request so that a callback running during the call still
      // finds it.
      this.setOnCustomImageDownloadListener(listener);
      WFFramework.getUtilityCenter().fetchRemotePublicContent("0",
          imageURL, this.getImageName(), mCallback);
      isFetchingRemotely = true;
    }

    return isFetchingRemotely;
  }

  /**
   * Needs metadata whose URL and derived name are both present. Unlike fetchImageFromServer it
   * does not check for an existing bitmap, and its result overwrites this dialog's image, not the
   * metadata's own image field.
   */
  public boolean fetchMetaImageFromServer(OnCustomDialogImageDownloadListener listener) {
    boolean isFetchingRemotely = false;
    if (this.getMetaData() != null && this.getMetaData().getDialogImageURL() != null
        && this.getMetaData().getImageName() != null) {
      this.setOnCustomImageDownloadListener(listener);
      WFFramework.getUtilityCenter().fetchRemotePublicContent("0",
          this.getMetaData().getDialogImageURL(), this.getMetaData().getImageName(), mMetaCallback);
      isFetchingRemotely = true;
    }

    return isFetchingRemotely;
  }

  /**
   * On error, and only when a listener is set, the app's notification icon is decoded and stored
   * as a fallback before the listener is called; without a listener the image stays as it was.
   */
  private WFCallback<WFRemoteContentResult> mCallback = new WFCallback<WFRemoteContentResult>() {
    @Override
    public void onError(WFAppModelErrorCode errorCode, String errorStatus) {
      if (WFCustomServerDialog.this.getListener() != null) {
        Bitmap image =
            BitmapFactory.decodeResource(WFApplication.getApplication().getResources(),
                R.drawable.ic_stat_notify_icon);
        WFCustomServerDialog.this.setImage(image);
        WFCustomServerDialog.this.getListener().onBitmapRetrieved(WFCustomServerDialog.this.getImage());
      }
    }

    @Override
    public void onComplete(WFRemoteContentResult result) {
      // The bitmap comes from a fresh asset lookup by name, so it is null if no asset of that name
      // is found, and the listener then receives null.
      WFCustomServerDialog.this.setImage(Toybox.getAssetManager().getBitmapAsset(
          WFCustomServerDialog.this.getImageName()));
      if (WFCustomServerDialog.this.getListener() != null) {
        WFCustomServerDialog.this.getListener().onBitmapRetrieved(WFCustomServerDialog.this.getImage());
      }
    }
  };

  private WFCallback<WFRemoteContentResult> mMetaCallback = new WFCallback<WFRemoteContentResult>() {
    // Errors for the metadata image are ignored: the listener is not called and the image is
    // unchanged.
    @Override
    public void onError(WFAppModelErrorCode errorCode, String errorStatus) {
    }

    @Override
    public void onComplete(WFRemoteContentResult result) {
      // Looks up the metadata's image name but stores the result in the dialog's own image.
      WFCustomServerDialog.this.setImage(Toybox.getAssetManager().getBitmapAsset(
          WFCustomServerDialog.this.getMetaData().getImageName()));
      if (WFCustomServerDialog.this.getListener() != null) {
        WFCustomServerDialog.this.getListener().onBitmapRetrieved(WFCustomServerDialog.this.getImage());
      }
    }
  };

  /*
   * Support classes for the definition of the different types of messages that can be displayed on
   * the client
   */
  public enum MessageType {
    /**
     * Each constant pairs with the identifier string the server sends; NONE, with an empty
     * identifier, is the fallback.
     */
    XPROMO_OFFER("xpromo_offer"), XPROMO_REWARD("xpromo_reward"), OLD_VERSION("old_version"), SET_PASSWORD(
        "set_password"), RATE_IN_APP_STORE("rate_in_app_store_prompt"), FACEBOOK_CONNCTED(
        "facebook_connected"), OLD_OS_VERSION("old_os_version"), SURVEY("survey"), MERGE_FAILURE(
        "merge_failure"), NONE("");

    private String mIdentifier;

    private MessageType(String value) {
      this.mIdentifier = value;
    }

    public String getIdentifier() {
      return this.mIdentifier;
    }

    /**
     * Null, empty and unknown identifiers all give NONE, and matching ignores case, so "SURVEY"
     * gives SURVEY. NONE's empty identifier can never match, because empty input is rejected
     * before the loop.
     */
    public static final MessageType get(String identifier) {
      MessageType value = MessageType.NONE;
      if (identifier != null && !identifier.equals("")) {
        for (MessageType type : values()) {
          if (type.getIdentifier().equalsIgnoreCase(identifier)) {
            value = type;
            break;
          }
        }
      }

      return value;
    }
  }

  /**
   * One action button parsed from server fields; an unknown type string becomes ButtonType.NONE.
   */
  public static class WFCustomServerDialogButton {
    private String mText;
    private ButtonType mType;
    /**
     * Both flags are stored exactly as received and only exposed through their getters.
     */
    private boolean mRemoveFromBar;
    private boolean mRequiresRemoval;
    private String mURL;

    public WFCustomServerDialogButton(String buttonType, String text, boolean removeFromBar,
        boolean requiresRemoval, String url) {
      this.setButtonType(ButtonType.get(buttonType));
      this.setText(text);
      this.setRemoveFromBar(removeFromBar);
      this.setRequiresRemoval(requiresRemoval);
      this.setURL(url);
    }

    private void setButtonType(ButtonType type) {
      this.mType = type;
    }

    public ButtonType getType() {
      return this.mType;
    }

    private void setText(String text) {
      this.mText = text;
    }

    public String getText() {
      return this.mText;
    }

    private void setRemoveFromBar(boolean removeFromBar) {
      this.mRemoveFromBar = removeFromBar;
    }

    public boolean shouldRemoveFromBar() {
      return this.mRemoveFromBar;
    }

    private void setRequiresRemoval(boolean requiresRemoval) {
      this.mRequiresRemoval = requiresRemoval;
    }

    public boolean doesRequireRemoval() {
      return this.mRequiresRemoval;
    }

    private void setURL(String url) {
      this.mURL = url;
    }

    public String getURL() {
      return this.mURL;
    }

    /*
     * Support classes for the definition of the different types of buttons that are can appear on
     * the different types of custom server messages that can be displayed on the client
     */
    public enum ButtonType {
      OPEN_URL("open_url"), OPEN_FB_FRIENDS("open_fb_friends"), BROWSER_VIEW("browser_view"), SILENT_URL(
          "silent_url"), COLLECT_REWARD("collect_reward"), PLAY_OR_INSTALL_URL(
          "play_or_install_url"), NONE("");

      private String mIdentifier;

      private ButtonType(String value) {
        this.mIdentifier = value;
      }

      public String getIdentifier() {
        return this.mIdentifier;
      }

      /**
       * Same lookup rule as MessageType.get: null, empty or unrecognised input gives NONE, and the
       * comparison ignores case.
       */
      public static final ButtonType get(String identifier) {
        ButtonType value = ButtonType.NONE;
        if (identifier != null && !identifier.equals("")) {
          for (ButtonType type : values()) {
            if (type.getIdentifier().equalsIgnoreCase(identifier)) {
              value = type;
              break;
            }
          }
        }

        return value;
      }
    }
  }

  /**
   * Extra data for a dialog, with an image name derived from the last path segment of the dialog
   * image URL.
   */
  public static class WFCustomServerDialogMetaData {
    private String mXpromoId;
    private String mDialogImageURL;
    private String mInstallURL;
    private String mAppURL;

    /**
     * Set only through setImage; fetchMetaImageFromServer writes to the owning dialog's image
     * instead.
     */
    private Bitmap mImage;
    private String mImageName;

    public WFCustomServerDialogMetaData(String xpromoId, String dialogImageURL, String installURL,
        String appURL) {
      this.mXpromoId = xpromoId;
      this.mDialogImageURL = dialogImageURL;
      this.mInstallURL = installURL;
      this.mAppURL = appURL;

      if (this.mDialogImageURL != null) {
        // With no "/" the index is -1 and the whole string becomes the name; "h/p/x.png" gives
        // "x.png", and a trailing "/" gives an empty name, which still passes the null check in
        // fetchMetaImageFromServer.
        int index = this.mDialogImageURL.lastIndexOf("/");
        this.mImageName = this.mDialogImageURL.substring(index + 1);
      }
    }

    public String getXpromoId() {
      return this.mXpromoId;
    }

    public String getDialogImageURL() {
      return this.mDialogImageURL;
    }

    public String getInstallURL() {
      return this.mInstallURL;
    }

    public String getAppURL() {
      return this.mAppURL;
    }

    public Bitmap getImage() {
      return this.mImage;
    }

    public void setImage(Bitmap image) {
      this.mImage = image;
    }

    public String getImageName() {
      return this.mImageName;
    }
  }
}
