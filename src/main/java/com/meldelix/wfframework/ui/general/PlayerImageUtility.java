/*
 * Builds a player's avatar bitmap. It is either the player's Facebook photo with rounded corners
 * or a letter tile drawn off-screen from a layout. getAvailablePlayerBitmap tries the Facebook
 * path first and falls back to the tile. When the photo is not available at once, a later download
 * may be handed to a weakly held PlayerImageListener on the main thread, so a caller can get a
 * tile now and the photo afterwards.
 */
package com.meldelix.wfframework.ui.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.toybox.utils.BitmapUtils;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.gamedata.WFLetterTile;

import java.lang.ref.WeakReference;

public class PlayerImageUtility {
    //Default size is 90dp for the tiles
    private static final int TILE_SIZE = 90;

    /**
     * Inflates the tile layout with no parent, so it gets no layout params from a parent and they
     * must be set here. It then fills in the letter and value, sizes the view to exactly TILE_SIZE
     * dp square, lays it out and draws it into a new bitmap. For example, at a display density of
     * 2.0 the bitmap is 180x180 pixels.
     */
    public static Bitmap getPlayerTileBitmap(Context context, WFUser player, boolean showValue) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout v = (RelativeLayout)inflater.inflate(R.layout.player_image_tile, null);

        TextView letterText = (TextView) v.findViewById(R.id.player_tile_letter);
        TextView valueText = (TextView) v.findViewById(R.id.player_tile_value);
        // The same asset font is applied to both the letter and the value text.
        Typeface typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "HelveticaAndBold.ttf");
        letterText.setTypeface(typeface);
        valueText.setTypeface(typeface);

        String playerName = player.getDisplayName();
        // When the name has no matching letter tile, the first character of the name is shown with
        // "?" as its value. An empty display name shows no letter.
        WFLetterTile tile = WFLetterTile.getLetterTile(playerName);
        if (tile != null) {
            letterText.setText(tile.getCharacter());
            valueText.setText(tile.getCharacterValue());
        } else {
            letterText.setText(playerName.length() > 0 ? playerName.substring(0, 1) : "");
            valueText.setText("?");
        }

        if (!showValue) {
            valueText.setVisibility(View.GONE);
            // With the value hidden, the letter is pushed down by 14dp of top padding.
            letterText.setPadding(0, UIUtils.convertDpToPx(context, 14), 0, 0);
        }

        //Give the view the tile size
        v.setLayoutParams(new RelativeLayout.LayoutParams(UIUtils.convertDpToPx(context, TILE_SIZE), UIUtils.convertDpToPx(context, TILE_SIZE)));

        //Measure and place the bitmap
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getLayoutParams().width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(v.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        // Layout must come before createBitmap, because getWidth and getHeight stay 0 until the
        // view is laid out, and createBitmap rejects a zero size.
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        Bitmap tileBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tileBitmap);
        v.draw(canvas);

        return tileBitmap;
    }

    /**
     * Returns the rounded photo if getFBImage hands one back at once, and null otherwise,
     * including when there is no valid session. The listener is held through a WeakReference so a
     * pending download does not keep it alive.
     */
    public static Bitmap getPlayerFacebookBitmap(Context context, final WFUser player, final PlayerImageListener listener) {
        Bitmap playerBitmap = null;
        if(Toybox.getFacebookManager().isSessionValid()) {
            final WeakReference<PlayerImageListener> listenerRef = new WeakReference<PlayerImageListener>(listener);
            playerBitmap = Toybox.getFacebookManager().getFBImage(context, player.getFacebookId(), false, false, new FacebookFriendImageListener() {
                @Override
                public void onDownloadImage(long fbId, final Bitmap delayedPlayerBitmap) {
                    // The download callback is posted to the main looper so the listener always
                    // runs on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A null download result is dropped and the listener is not called.
                            if (delayedPlayerBitmap != null) {
                                PlayerImageListener listenerObj = listenerRef.get();
                                if (listenerObj != null) {
                                    listenerObj.onFacebookImageDownloaded(BitmapUtils.roundImageCorners(delayedPlayerBitmap, false), player);
                                }
                            }
                        }
                    });
                }
                // Download errors are ignored, so the listener gets no call in that case.
                @Override
                public void onDownloadImageError(long fbId) {}
            }, true);
        }
        if (playerBitmap != null)
            return BitmapUtils.roundImageCorners(playerBitmap, false);
            
        return null;
    }

    /**
     * Even when the tile is returned, the listener may later receive the Facebook photo for the
     * same player.
     */
    public static Bitmap getAvailablePlayerBitmap(Context context, WFUser player, boolean showValue, PlayerImageListener listener) {
        Bitmap playerBitmap = getPlayerFacebookBitmap(context, player, listener);
        if (playerBitmap == null) {
            playerBitmap = getPlayerTileBitmap(context, player, showValue);
        }
        return playerBitmap;
    }

    public interface PlayerImageListener {
        public void onFacebookImageDownloaded(Bitmap bitmap, WFUser user);
    }
}
