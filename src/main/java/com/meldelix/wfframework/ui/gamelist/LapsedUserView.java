/*
 * Shows a list of users from a data source, tracks which rows are checked, and reports close or
 * start-game actions to a delegate. The constructors inflate the layout, wire the buttons and
 * adapter, and schedule the close button to fade in after a delay. setDataSource must then be
 * called: it hands the source to the adapter and builds one tracker per position. Row checkbox
 * changes come back through onCheckedChanged and update those trackers. The start button later
 * reads them to pick which users go to the delegate. Analytics counts are sent on close, start,
 * check and uncheck.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.toybox.utils.BitmapUtils;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.datamodel.WFUser;

import java.util.ArrayList;
import java.util.List;

public class LapsedUserView extends RelativeLayout implements LapsedUserAdapter.LapsedUserOnCheckedChangedListener{

	// Our common tag
	private static final String LOG_TAG = LapsedUserView.class.getSimpleName();

	/**
	 * Delay in milliseconds before initialize's posted Runnable calls fadeInView on the close
	 * button; 3000 is three seconds.
	 */
	protected static final long CLOSE_BUTTON_DELAY = 3000l;

	/**
	 * Receives the user's actions; the button listeners call it without a null check, so it must
	 * be set before either button can be clicked.
	 */
	public static interface LapsedUserViewDelegate{
		public void onCreateGame(List<WFUser> usersToPlay);
		public void onClose();
	}

	/**
	 * Supplies the rows by position, from 0 to getTotalUsersToDisplay() - 1; a position may yield
	 * null, and setDataSource then leaves that tracker null.
	 */
	public static interface LapsedUserViewDataSource{
		public int getTotalUsersToDisplay();
		public WFUser getUserToDisplayAtPosition(int position);
	}

	// UI
	protected ListView mListView;
	protected LapsedUserAdapter mLapsedUserAdapter = null;

	// Data
	private LapsedUserViewDelegate mDelegate;
	private LapsedUserViewDataSource mDataSource;
	/**
	 * One tracker per data-source position, indexed the same way as the adapter positions passed
	 * to onCheckedChanged. It stays null until setDataSource is called.
	 */
	private LapsedUserListTracker mTracker[];

	public LapsedUserView(Context context) {
		super(context);
		initialize();
	}	

	public LapsedUserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}	

	public LapsedUserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Initializes UI state of the control
	 */
	protected void initialize(){

		// Inflate our layout
		LayoutInflater.from(getContext()).inflate(R.layout.lapsed_user_view, this);

		//////////////
		// CONTAINER
		//////////////
		View background = findViewById(R.id.lapsed_user_background_container);
		background.setBackgroundResource(R.drawable.lapsed_user_frame);

		/////////////////
		// CLOSE BUTTON
		/////////////////
		final View close = findViewById(R.id.lapsed_user_close_button);
		close.setOnClickListener(mOnCloseButtonClickListener);
		close.setBackgroundResource(R.drawable.lapsed_user_close_button);

		/////////
		// TITLE
		/////////
		TextView title = (TextView) findViewById(R.id.lapsed_user_title_text);
		title.setText(this.getContext().getString(R.string.txt_lapsed_user_heading));
		title.setTextAppearance(this.getContext(), R.style.default_lapsed_user_heading);

		///////////////
		// DESCRIPTION
		///////////////
		TextView description = (TextView) findViewById(R.id.lapsed_user_description_text);
		description.setText(this.getContext().getString(R.string.txt_lapsed_user_body));
		description.setTextAppearance(this.getContext(), R.style.default_lapsed_user_body);

		////////////////
		// PRIOR GAMES
		////////////////
		(mLapsedUserAdapter = new LapsedUserAdapter((getContext() != null) ? getContext().getApplicationContext() : getContext())).setOnCheckedChangeListener(this);
		// The adapter reports each row's checkbox change back to this view and uses mImageListener
		// for profile pictures; it has no data until setDataSource is called.
		mLapsedUserAdapter.setLoadImageListener(mImageListener);
		mListView = (ListView)findViewById(R.id.lapsed_user_list_view);
		mListView.setDividerHeight(0);
		mListView.setAdapter(mLapsedUserAdapter);

		//////////////////
		// START GAME BUTTON
		//////////////////
		View startGame = findViewById(R.id.lapsed_user_start_game_button);
		startGame.setOnClickListener(mOnStartGameButtonClickListener);
		startGame.setBackgroundResource(R.drawable.lapsed_user_start_button);
		TextView startGameText = (TextView) findViewById(R.id.lapsed_user_start_game_button_text);
		startGameText.setText(this.getContext().getString(R.string.txt_lapsed_user_start_game));
		startGameText.setTextAppearance(this.getContext(), R.style.default_lapsed_user_start_button);
		ImageView plus = (ImageView) findViewById(R.id.lapsed_user_start_game_button_plus);
		plus.setImageResource(R.drawable.lapsed_user_plus);

		// Delay before showing close button in screen
		this.postDelayed(new Runnable(){
			@Override
			public void run() {
				// View.postDelayed runs this on the UI thread, so the close button can be touched
				// directly.
				fadeInView(close);
			}
		}, CLOSE_BUTTON_DELAY);			

	}

	/**
	 * Makes the view visible and enabled, then animates its alpha from 0 to 1 over 1000 ms.
	 */
	protected static void fadeInView(View view){
		
		// Set visibility
		view.setVisibility(View.VISIBLE);
		view.setEnabled(true);

		// Fade in from invisible
		Animation fadeInAnimation = new AlphaAnimation(0f, 1f); 
		
		// Set properties
		fadeInAnimation.setDuration(1000l);

		// Start animation
		view.startAnimation(fadeInAnimation);
	}

	protected final OnClickListener mOnCloseButtonClickListener = new OnClickListener(){
		public void onClick(View v){
			Toybox.getAnalyticsManager().ztCount("flows", 
					"react_modal_2", 
					"click_close",
					null, null, null, null); 
			// Only closes through the delegate; the view does not remove itself.
			getDelegate().onClose();
		}
	};
	protected final OnClickListener mOnStartGameButtonClickListener = new OnClickListener(){
		public void onClick(View v){

			// Initialize local variables
			List<WFUser> usersToPlay = new ArrayList<WFUser>(getDataSource().getTotalUsersToDisplay());

			// Assemble user list from trackers
			if(mTracker != null){
				// Trackers start checked, so every listed user is included unless unchecked. For
				// example, with three rows and the second unchecked, positions 0 and 2 are sent
				// and the context is "two".
				for(int i = 0; i < mTracker.length; i++){
					if(mTracker[i] != null && mTracker[i].mIsChecked){
						usersToPlay.add(getDataSource().getUserToDisplayAtPosition(i));
					}
				}
			}
			// With nothing selected, a toast is shown and the delegate is not called.
			if(usersToPlay.size() == 0){
				Toast.makeText(getContext(), R.string.txt_lapsed_user_none_selected_toast, Toast.LENGTH_LONG).show();
			}
			else{
				
				// Only counts from 1 to 3 get a label; larger counts send a null context.
				String contextValue = null;
				if(usersToPlay.size() == 1){
					contextValue = "one";
				}
				else if(usersToPlay.size() == 2){
					contextValue = "two";
				}
				else if(usersToPlay.size() == 3){
					contextValue = "three";
				}
				
				Toybox.getAnalyticsManager().ztCount("flows", 
						"react_modal_2", 
						"click_start_game",
						contextValue,
						null, null, null);
				
				getDelegate().onCreateGame(usersToPlay);
			}
		}
	};
	protected final FacebookFriendImageListener mImageListener = new FacebookFriendImageListener(){
		public void onDownloadImage(final long fbUserId, final Bitmap image){
			// post puts the lookup on the UI thread, where the list's views may be touched.
			post(new Runnable(){
				public void run(){

					// Initialize local variables
					View candidate = mListView.findViewWithTag(Long.valueOf(fbUserId));

					if(candidate != null && candidate instanceof ImageView){
						Bitmap roundImage = BitmapUtils.roundImageCorners(image, true);

						if(roundImage != null){

							// Give the view the image
							((ImageView)candidate).setImageBitmap(roundImage);
							// Clearing the tag stops a later callback for the same id from finding
							// and overwriting this view.
							candidate.setTag(null);
						}
					}
				}
			});
		}

		// Errors post an empty Runnable, so a failed download leaves the row's image unchanged.
		public void onDownloadImageError(final long fbUserId){
			post(new Runnable(){
				public void run(){
				}
			});
		}
	};

	public void setDelegate(LapsedUserViewDelegate delegate){
		mDelegate = delegate;
	}

	public LapsedUserViewDelegate getDelegate(){
		return mDelegate;
	}

	public void setDataSource(LapsedUserViewDataSource dataSource){
		mDataSource = dataSource;
		// The adapter gets the same source, so rows and trackers share positions.
		mLapsedUserAdapter.setDataSource(dataSource);

		// Build list to assist with tracking checkboxes
		if(mDataSource != null){
			// The size is read once here; if the source later changes its count, the trackers are
			// not rebuilt until setDataSource is called again.
			int size = mDataSource.getTotalUsersToDisplay();

			// Initialize all users to display trackers
			mTracker = new LapsedUserListTracker[size];
			// For example, a source of 3 users yields three trackers, all checked by default.
			for(int i = 0; i < mTracker.length; i++){
				WFUser user = mDataSource.getUserToDisplayAtPosition(i);
				if(user != null){
					mTracker[i] = new LapsedUserListTracker(i, user.getUserId());
				}
			}
		}
	}

	public LapsedUserViewDataSource getDataSource(){
		return mDataSource;
	}

	@Override
	public void onCheckedChanged(CompoundButton c, boolean isChecked, int position){
		// Positions outside the tracker array, or rows without a tracker, are ignored.
		if(mTracker != null 
				&& position >= 0
				&& position < mTracker.length){
			LapsedUserListTracker tracker = mTracker[position]; 
			if(tracker != null){

				// Report the change
				if(tracker.mIsChecked && !isChecked){

					String contextValue = null;
					if(mDataSource != null){
						if(mDataSource.getTotalUsersToDisplay() == 1){
							contextValue = "one";
						}
						else if(mDataSource.getTotalUsersToDisplay() == 2){
							contextValue = "two";
						}
						else if(mDataSource.getTotalUsersToDisplay() == 3){
							contextValue = "three";
						}
					}

					Toybox.getAnalyticsManager().ztCount("flows", 
							"react_modal_2", 
							"click_uncheck", 
							contextValue, 
							null, null, null); 
				}
				else if(!tracker.mIsChecked && isChecked){
					Toybox.getAnalyticsManager().ztCount("flows", 
							"react_modal_2", 
							"click_check", 
							null, null, null, null); 
				}

				// The state is stored even when it did not change, and mHasModified becomes true
				// on any callback.
				tracker.mIsChecked = isChecked;
				tracker.mHasModified = true;
			}
		}
	}

	@Override
	public String toString(){
		String retVal;

		// Before setDataSource there are no trackers, so the default View text is used.
		if(mTracker == null){
			retVal = super.toString();
		}
		else{
			StringBuilder builder = new StringBuilder("[ ");
			for(int i = 0; i < mTracker.length; i++){
				builder.append(mTracker[i]).append(" ");
			}
			builder.append("]");
			retVal = builder.toString();
		}

		return retVal;
	}

	private class LapsedUserListTracker{
		public int mPosition;
		public long mUserId;

		/**
		 * Defaults to checked, so a user counts as selected until their checkbox reports false.
		 */
		public boolean mIsChecked = true;
		public boolean mHasModified = false;

		public LapsedUserListTracker(int position, long userId){
			mPosition = position;
			mUserId = userId;
		}

		@Override
		public String toString(){
			StringBuilder builder = new StringBuilder();

			builder.append("[");
			builder.append("Position=").append(mPosition).append(", ");
			builder.append("UserID=").append(mUserId).append(", ");
			builder.append("IsChecked=").append(mIsChecked).append(", ");
			builder.append("HasModified=").append(mHasModified);
			builder.append("]");

			return builder.toString();
		}
	}
}
