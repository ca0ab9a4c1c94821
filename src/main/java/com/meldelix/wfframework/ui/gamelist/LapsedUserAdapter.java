/*
 * Adapter that fills list rows for lapsed users supplied by a LapsedUserViewDataSource. Each row
 * shows a "play with" line, a "last played" line and a checkbox. It also shows either a Facebook
 * profile picture or a blank tile with the name's first letter and its tile value. Checkbox states
 * are kept in the adapter per row position, so recycled row views show the right state. Owners
 * must set the data source before rows are requested; the listeners are optional.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.toybox.utils.BitmapUtils;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.gamedata.WFLetterTile;

import java.util.Date;

public class LapsedUserAdapter extends BaseAdapter
{
	private static class OpponentViewHolder
	{
		ImageView profileImage;
		TextView playNameText;
		TextView playedSinceText;
		TextView iconLetter;
		TextView iconLetterValue;
		CheckBox checkBox;
	}

	public interface LapsedUserOnCheckedChangedListener
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, int position);
	}

	protected final Context mContext;
	private LapsedUserView.LapsedUserViewDataSource mDataSource;
	private LapsedUserOnCheckedChangedListener mOnCheckedChangeListener;
	private FacebookFriendImageListener mImageListener;
	private Typeface mTypeface;
	/**
	 * Keyed by row position, not user id; positions never toggled read as checked.
	 */
	private final SparseBooleanArray mCheckedPositions = new SparseBooleanArray();

	public LapsedUserAdapter(Context context)
	{
		mContext = context;
	}

	public void setOnCheckedChangeListener(LapsedUserOnCheckedChangedListener listener)
	{
		mOnCheckedChangeListener = listener;
	}

	public void setLoadImageListener(FacebookFriendImageListener listener)
	{
		mImageListener = listener;
	}

	public void setDataSource(LapsedUserView.LapsedUserViewDataSource dataSource)
	{
		mDataSource = dataSource;
	}

	public LapsedUserView.LapsedUserViewDataSource getDataSource()
	{
		return mDataSource;
	}

	//returns the check box id
	public int getCheckBoxViewId()
	{
		return R.id.play_with_checkbox;
	}

	@Override
	public int getCount()
	{
		// A missing data source yields zero rows; getItem, getItemId and getView assume it is set.
		return mDataSource == null ? 0 : mDataSource.getTotalUsersToDisplay();
	}

	@Override
	public Object getItem(int position)
	{
		return mDataSource.getUserToDisplayAtPosition(position);
	}

	@Override
	public long getItemId(int position)
	{
		WFUser user = mDataSource.getUserToDisplayAtPosition(position);
		// A null user at the position gives id 0.
		return user != null ? user.getUserId() : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View v = convertView;

		if (v == null)
		{
			// Inflation, the holder lookup and styling run only for new views; recycled views
			// reuse the holder stored in the tag.
			v = LayoutInflater.from(mContext).inflate(R.layout.lapsed_user_cell, null);

			OpponentViewHolder holder = new OpponentViewHolder();
			holder.profileImage = (ImageView) v.findViewById(R.id.image_icon_background);
			holder.playNameText = (TextView) v.findViewById(R.id.text_play_with);
			holder.playedSinceText = (TextView) v.findViewById(R.id.text_played_when);
			holder.iconLetter = (TextView) v.findViewById(R.id.text_letter);
			holder.iconLetterValue = (TextView) v.findViewById(R.id.text_value);
			holder.checkBox = (CheckBox) v.findViewById(R.id.play_with_checkbox);

			v.setTag(R.integer.tag_view_holder, holder);

			holder.playNameText.setTextAppearance(mContext, R.style.default_lapsed_user_play_with);
			holder.playedSinceText.setTextAppearance(mContext, R.style.default_lapsed_user_played_since);
			holder.checkBox.setButtonDrawable(R.drawable.lapsed_user_checkbox);
		}

		OpponentViewHolder holder = (OpponentViewHolder) v.getTag(R.integer.tag_view_holder);

		WFUser opponent = mDataSource.getUserToDisplayAtPosition(position);

		// The old listener is removed before restoring the state, so setChecked on a recycled view
		// does not record a change for the position that view showed earlier.
		holder.checkBox.setOnCheckedChangeListener(null);
		// The default of true means every row starts checked until the user unchecks it.
		holder.checkBox.setChecked(mCheckedPositions.get(position, true));
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The local state is updated before the outside listener is told, so the listener
				// can read current states.
				mCheckedPositions.put(position, isChecked);
				if (mOnCheckedChangeListener != null)
				{
					mOnCheckedChangeListener.onCheckedChanged(buttonView, isChecked, position);
				}
			}
		});

		// For a null user the row keeps whatever text and image a recycled view already showed.
		if (opponent != null)
		{
			// The Facebook name and picture are used only when the session is valid and the user
			// has a positive Facebook id.
			boolean isFacebookUser = Toybox.getFacebookManager().isSessionValid() && opponent.getFacebookId() > 0;
			configureIconForUser(holder, opponent, isFacebookUser);
			holder.playNameText.setText(getPlayWithString(opponent, isFacebookUser));
			holder.playedSinceText.setText(getPlayedSinceString(opponent, isFacebookUser));
		}

		return v;
	}

	private String getSafeString(int id)
	{
		return mContext != null ? mContext.getString(id) : "";
	}

	protected String getPlayWithString(WFUser opponent, boolean isFacebookUser)
	{
		return getSafeString(R.string.txt_lapsed_user_play) + " " +
				(isFacebookUser ? opponent.getFacebookName() : opponent.getDisplayName());
	}

	protected String getPlayedSinceString(WFUser opponent, boolean isFacebookUser)
	{
		String name = isFacebookUser ? opponent.getFacebookName() : opponent.getDisplayName();
		Date playDate = opponent.getLastGameActiveDate();
		if (playDate != null)
		{
			long playTime = playDate.getTime();
			// Elapsed time picks the text: under 24 hours is "today", under 48 hours "yesterday",
			// and under 7 days (604,800,000 ms, within int range) "this week". Anything older, or
			// a missing date, is "recently". For example, a game 30 hours ago gives "yesterday".
			if ((System.currentTimeMillis() - playTime) < (24 * 60 * 60 * 1000))
			{
				return name + " " + getSafeString(R.string.txt_lapsed_user_played_today);
			}
			if ((System.currentTimeMillis() - playTime) < (2 * 24 * 60 * 60 * 1000))
			{
				return name + " " + getSafeString(R.string.txt_lapsed_user_played_yesterday);
			}
			if ((System.currentTimeMillis() - playTime) < (7 * 24 * 60 * 60 * 1000))
			{
				return name + " " + getSafeString(R.string.txt_lapsed_user_played_this_week);
			}
		}
		return name + " " + getSafeString(R.string.txt_lapsed_user_played_recently);
	}

	private void configureIconForUser(OpponentViewHolder holder, WFUser opponent, boolean isFacebookUser)
	{
		configureLetterForUser(opponent, isFacebookUser, holder.iconLetter, holder.iconLetterValue);

		if (isFacebookUser)
		{
			boolean refreshOnLoadActive = Toybox.getFeatureManager().isActive("fb-refresh-friends-on-load");
			// When no bitmap is returned, the image view keeps its current image; the tag records
			// which Facebook id the row now shows, and non-Facebook rows clear it.
			Bitmap faceBookImage = Toybox.getFacebookManager().getFBImage(mContext, opponent.getFacebookId(), refreshOnLoadActive, false, mImageListener);
			if (faceBookImage != null)
			{
				holder.profileImage.setImageBitmap(BitmapUtils.roundImageCorners(faceBookImage, true));
			}
			holder.profileImage.setTag(opponent.getFacebookId());
		}
		else
		{
			holder.profileImage.setImageResource(R.drawable.letterblank_shadow);
			holder.profileImage.setTag(null);
		}
	}

	private void configureLetterForUser(WFUser opponent, boolean isFacebookUser, TextView iconTextView, TextView valueTextView)
	{
		if (isFacebookUser)
		{
			iconTextView.setVisibility(View.INVISIBLE);
			valueTextView.setVisibility(View.INVISIBLE);
		}
		else
		{
			iconTextView.setVisibility(View.VISIBLE);
			valueTextView.setVisibility(View.VISIBLE);

			if (mTypeface == null)
			{
				// The typeface is loaded from assets once and reused for every later row.
				mTypeface = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), "HelveticaAndBold.ttf");
			}

			if (opponent != null)
			{
				String playerName = opponent.getDisplayName();
				iconTextView.setTypeface(mTypeface);
				WFLetterTile.W.getCharacter();

				// An empty or null name shows "?", otherwise the first character in upper case.
				String letter = "?";
				if (playerName != null && playerName.length() > 0)
				{
					letter = playerName.substring(0, 1).toUpperCase();
				}

				iconTextView.setText(letter);

				valueTextView.setTypeface(mTypeface);
				WFLetterTile.W.getCharacterValue();

				// The value stays "?" when the name is null or getLetterTile returns no tile.
				String tileValue = "?";
				if (playerName != null)
				{
					WFLetterTile letterTile = WFLetterTile.getLetterTile(playerName);
					if (letterTile != null)
					{
						tileValue = letterTile.getCharacterValue();
					}
				}

				valueTextView.setText(tileValue);
			}
		}
	}
}
