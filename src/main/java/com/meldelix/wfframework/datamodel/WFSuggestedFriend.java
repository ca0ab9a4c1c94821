/*
 * Pairs a suggested user with a category, and each category carries a ZTrack family string, which
 * is empty for None.
 */
package com.meldelix.wfframework.datamodel;

public class WFSuggestedFriend {
	private final WFUser mUser;
	private final WFSuggestedFriendCategory mDisplayState;
	
	public enum WFSuggestedFriendCategory {
		/**
		 * The family strings do not follow the constant names: NewPlayer maps to new_user, while
		 * NewUser maps to new.
		 */
		NewUser("new"), LowEngagement("low"), HighEngagement("high"), RecentOpponent("recent_opponent"), RecentPlayer("recent_player"), NewPlayer("new_user"), InactiveUser("inactive_user"),  None("");
		
		private final String mZTrackFamily;
		
		private WFSuggestedFriendCategory(String ztrackFamily) {
			mZTrackFamily = ztrackFamily;
		}

		/**
		 * @return the mZTrackFamily
		 */
		public String getZTrackFamily() {
			return mZTrackFamily;
		}

	}
	
	public WFSuggestedFriend(WFUser user, WFSuggestedFriendCategory displayState) {
		mUser = user;
		mDisplayState = displayState;
	}
	
	public WFUser getUser() {
		return mUser;
	}
	
	/**
	 * Returns the category passed to the constructor, which this class calls the display state.
	 */
	public WFSuggestedFriendCategory getDisplayState() {
		return mDisplayState;
	}
}
