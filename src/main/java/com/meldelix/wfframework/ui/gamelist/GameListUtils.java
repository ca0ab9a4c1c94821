/*
 * Builds display strings for a suggested friend from string resources. The description depends on
 * the friend's display state and, in the high-engagement case, on how long ago the friend last
 * played. The dialog message combines the full application name with the friend's short name.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;

import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.datamodel.WFSuggestedFriend;

import java.util.Date;

public class GameListUtils {

	public static String getSuggestedFriendDescription(Context activity, WFSuggestedFriend suggestedFriend)
	{
		String returnString;
		
		Resources resources = activity.getResources();
		switch(suggestedFriend.getDisplayState())
		{
			// NewUser shares its branch with any state not listed below; it is the only branch
			// that formats the application name into the string.
			case NewUser:
			default:
				returnString = String.format(resources.getString(R.string.txt_create_game_desc_suggested_friend_new), WFApplication.getApplicationName(activity));
				break;
			case NewPlayer:
				returnString = resources.getString(R.string.txt_create_game_desc_suggested_friend_new_user);
				break;
			case RecentPlayer:
				returnString = resources.getString(R.string.txt_create_game_desc_suggested_friend_recent);
				break;
			case InactiveUser:
				returnString = resources.getString(R.string.txt_create_game_desc_suggested_friend_inactive_user);
				break;
			case RecentOpponent:
				returnString = resources.getString(R.string.txt_create_game_desc_suggested_friend_recent_opponent);
				break;
			case HighEngagement:
				// Pick the text by how recently the friend was active in a game
				Date lastActive = suggestedFriend.getUser().getLastGameActiveDate();
				// The windows are 86,400,000 ms and 604,800,000 ms before now. For example, a
				// friend last active 3 days ago is not after lastDay but is after lastWeek, so
				// high_2 is chosen. Because after() is strict, activity exactly 24 hours ago falls
				// into the next bucket.
				Date lastDay = new Date(System.currentTimeMillis() - (24L * 60L * 60L * 1000L));
				Date lastWeek = new Date(System.currentTimeMillis() - (7L * 24L * 60L * 60L * 1000L));
				if (lastActive.after(lastDay))
				{
					returnString = resources.getString(R.string.txt_create_game_desc_suggested_friend_high_1);
				}
				else if (lastActive.after(lastWeek))
				{
					returnString = resources.getString(R.string.txt_create_game_desc_suggested_friend_high_2);
				}
				else
				{
					// Has not been active within a week
					returnString = resources.getString(R.string.txt_create_game_desc_suggested_friend_high_3);
				}
				break;
			case LowEngagement:
				returnString = resources.getString(R.string.txt_create_game_desc_suggested_friend_low);
				break;
		}
		
		return returnString;
	}
	
	public static String getSuggestedFriendDialogMessage(Context activity, WFSuggestedFriend suggestedFriend)
	{
		Resources resources = activity.getResources();
		// Spaces in the short name become non-breaking spaces so the name is not split across
		// lines, and periods are removed. For example, "Ann B." becomes "Ann B" with a
		// non-breaking space.
		return String.format(resources.getString(R.string.txt_suggested_friend_message), WFApplication.getApplicationFullName(activity), suggestedFriend.getUser().getShortDisplayName().replace(" ", Html.fromHtml("&#160;")).replace(".", ""));
	}
}
