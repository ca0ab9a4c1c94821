package com.meldelix.wfframework.ui.gamelist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFAppConfig;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Fragment that suggests past opponents to start new games with; it is both data source and
 * delegate for its LapsedUserView, and hands the final choice to its LapsedUserFragmentListener.
 */
public class LapsedUserFragment extends WFBaseFragment implements LapsedUserView.LapsedUserViewDataSource, LapsedUserView.LapsedUserViewDelegate{

	public static final String LOG_TAG = LapsedUserFragment.class.getSimpleName();

	private LapsedUserView mLapsedUserView;
	private List<WFUser> mUsersToDisplay;

	public static interface LapsedUserFragmentListener extends WFBaseFragmentListener{
		public void onCreateGame(LapsedUserFragment fragment, long[] userIds);
		public void onClose(LapsedUserFragment fragment);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is built once here, before the view exists, so the view's trackers and the
        // adapter see a fixed set of users for the fragment's life.
        mUsersToDisplay = refreshUsersToDisplay();
        if(mUsersToDisplay.size() == 0){
        	// With nobody to suggest, the fragment asks its listener to close it straight away and
        	// records no display event.
        	onClose();
        }
        else{

        	// Only sizes one to three get a label; any larger list is counted with a null context
        	// value.
        	String contextValue = null;
        	if(mUsersToDisplay.size() == 1){
        		contextValue = "one";
        	}
        	else if(mUsersToDisplay.size() == 2){
        		contextValue = "two";
        	}
        	else if(mUsersToDisplay.size() == 3){
        		contextValue = "three";
        	}

        	Toybox.getAnalyticsManager().ztCount("flows", "react_modal_2", "displayed", contextValue,  null, null, null); 
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(getLayoutId(), container, false);

		mLapsedUserView = (LapsedUserView) v.findViewById(R.id.lapsed_user_view);
		mLapsedUserView.setDataSource(this);
		mLapsedUserView.setDelegate(this);
		return v;
	}

	public int getLayoutId(){
		return R.layout.lapsed_user_fragment;
	}

	@Override
	protected LapsedUserFragmentListener getFragmentListener() {
		return (LapsedUserFragmentListener)super.getFragmentListener();
	}

	@Override
	public void onCreateGame(List<WFUser> usersToPlay) {
		// Without a listener the selection is dropped; a null user leaves a zero id in its slot,
		// so the array length always equals the list size.
		if(getFragmentListener() != null
				&& usersToPlay != null){
			long[] userIds = new long[usersToPlay.size()];

			for(int i=0; i < usersToPlay.size(); i++){
				WFUser user = usersToPlay.get(i);
				if(user != null){
					userIds[i] = user.getUserId();
				}
			}
			getFragmentListener().onCreateGame(this, userIds);
		}
	}

	@Override
	public void onClose() {
		if(getFragmentListener() != null){
			getFragmentListener().onClose(this);
		}
	}

	/**
	 * Builds the suggestion list: past opponents from finished games first, ranked by games
	 * played, then random Facebook friends if slots remain. Any exception is swallowed and returns
	 * whatever was gathered so far, possibly empty.
	 */
	private List<WFUser> refreshUsersToDisplay() {
		// Initialize local variables.
		List<WFUser> usersToDisplay = new ArrayList<WFUser>();
		long startTimestamp = System.currentTimeMillis();

		try {
			// Store our current user information
			WFUser currentUser = WFFramework.getUserCenter().getCurrentUser();

			// Grab the number of users we wish to display, and the maximum number of active games
			// we wish to allow opponent to have.
			int userDisplayLimit = WFAppConfig.getLapsedUserNumDisplay();
			int activeGamesLimitForCreate = WFAppConfig.getMaxActiveGamesToCreate();

			// Get the user identifiers for users with an active game.
			List<Long> activeGamesOpponentIds = getActiveGameOpponentIds();

			// Determine the effective maximum games we wish to show.
			int numberActiveGames = 0;
			List<WFGame> activeGames = WFFramework.getGameDataHome().findActiveGames();
			if(activeGames != null){
				numberActiveGames = activeGames.size();
			}
			// Slots are capped by how many more games the player may start. For example, a display
			// limit of 3, a create limit of 20 and 19 active games leave 1 slot; at 20 or more
			// active games the result is empty.
			userDisplayLimit = Math.min(userDisplayLimit, activeGamesLimitForCreate - numberActiveGames);

			if(userDisplayLimit > 0){

				// Create a map from opponent to the number of games we've played against them
				// to display the match with the most games played.  
				Map<Long, OpponentCount> opponentMap = new HashMap<Long, OpponentCount>();

				// Search for any games over.
				List<WFGame> gameOverList = WFFramework.getGameDataHome().findGameOverGames();
				// Finished games against someone still in an active game are dropped, so nobody
				// already being played is suggested.
				if(gameOverList != null){

					// Remove any game that had opponents that we are still playing against.
					removeGamesWithOpponentIds(gameOverList, activeGamesOpponentIds);

					// Sort our game over list by resigned vs non-resigned.
					List<WFGame> resignedGameList = new ArrayList<WFGame>();
					List<WFGame> nonResignedGameList = new ArrayList<WFGame>();

					// For each game, check if it was resigned or not.
					for(WFGame gameOver : gameOverList){
						if(wasResigned(gameOver)){
							resignedGameList.add(gameOver);
						}
						else{
							nonResignedGameList.add(gameOver);
						}
					}

					// For each non-resigned game, update our opponent map.
					for(WFGame gameOver : nonResignedGameList){
						updateOpponentCount(opponentMap, gameOver);
					}

					// If we don't have the needed displayable users yet, add resigned user list 
					// to the opponent map.
					if(opponentMap.size() < userDisplayLimit){

						// Add the resigned game list into the opponent map.
						for(WFGame gameOver : resignedGameList){
							updateOpponentCount(opponentMap, gameOver);
						}
					}
				}

				// If our opponent map is greather than or equal to the number of users that
				// we wish to display, grab the top X-displayable users.
				if(opponentMap.size() >= userDisplayLimit){

					// Sort the values in the opponent map.
					List<OpponentCount> countList = new ArrayList<OpponentCount>(opponentMap.values());
					Collections.sort(countList);

					// Get our top X users.
					for(int i=0; i < userDisplayLimit; i++){
						usersToDisplay.add(countList.get(i).mUser);
					}
				}

				// Otherwise, fill up the display list with current facebook friends not playing in a game.
				else{	    	  

					// Fill the remaining slots with randomly chosen Facebook users.
					if(userDisplayLimit - opponentMap.size() > 0
							&& Toybox.getFacebookManager().isSessionValid()){

						// Get all known users.
						List<WFUser> userList = WFFramework.getUserDataHome().find();
						List<WFUser> highEngageUsers = new ArrayList<WFUser>();
						List<WFUser> lowEngageUsers = new ArrayList<WFUser>();

						// Loop through, build list
						for(WFUser user : userList){

							// Skip users that aren't valid.
							if(user == null 
									|| user.getFacebookId() <= 0 
									|| opponentMap.containsKey(user.getUserId())
									|| activeGamesOpponentIds.contains(user.getUserId())
									|| user.getUserId() == currentUser.getUserId()){
								continue;
							}

							// Users within the high engagement range go in one list, all others
							// in the second list.  Both lists are used if both exist.
							int numGames = user.getNumActiveGames();
							if(numGames >= WFAppConfig.getUserHighEngagementMin() 
									&& numGames <= WFAppConfig.getUserHighEngagementMax()){
								highEngageUsers.add(user);
							}
							else{
								lowEngageUsers.add(user);
							}
						}

						// Set up our random selection
						Random numberGenerator = new Random();

						// Add item to map list.
						while(userDisplayLimit - opponentMap.size() > 0 && !highEngageUsers.isEmpty()){
							chooseRandomOpponent(numberGenerator, activeGamesLimitForCreate, highEngageUsers, opponentMap);
						}

						// If we still need more games, and our next list has data in it, look there.
						while(userDisplayLimit - opponentMap.size() > 0 && !lowEngageUsers.isEmpty()){
							chooseRandomOpponent(numberGenerator, activeGamesLimitForCreate, lowEngageUsers, opponentMap);
						}
					}

					// Sort the values in the opponent map.
					List<OpponentCount> countList = new ArrayList<OpponentCount>(opponentMap.values());
					Collections.sort(countList);

					for(OpponentCount opponent : countList){
						usersToDisplay.add(opponent.mUser);
					}
				}

			}
		}
		catch (Exception ex) {
		}

		finally{
		}

		// Return our users.
		return usersToDisplay;
	}

	/**
	 * Picks one user at random from a non-empty pool and adds them with a count of zero when they
	 * are under the game limit; the user is removed from the pool either way, so later draws never
	 * repeat them.
	 */
	private void chooseRandomOpponent(Random randomGenerator, int activeGamesLimitForCreate, List<WFUser> selectionPool, Map<Long, OpponentCount> depositPool) {

		// Select a random user.
		int randomUserIndex = randomGenerator.nextInt(selectionPool.size());
		WFUser currentRandomUser = selectionPool.get(randomUserIndex);

		// If the user isn't valid, skip them.
		if(currentRandomUser != null){

			// Only add users below the active game limit.
			if(currentRandomUser.getNumActiveGames() < activeGamesLimitForCreate){

				// Add the current user into our opponent list.
				OpponentCount opponentCount = new OpponentCount(currentRandomUser, 0);
				depositPool.put(currentRandomUser.getUserId(), opponentCount);
			}
		}

		// Remove this friend from the selection pool
		selectionPool.remove(currentRandomUser);
	}

	/**
	 * A game counts as resigned when its last stored move is a resign move; a null game or a game
	 * with no moves counts as not resigned.
	 */
	private static boolean wasResigned(WFGame game) {

		// Initialize local variables.
		boolean isResigned = false;

		// Check if our last move had that flag set, as that means the game was resigned.
		if(game != null){

			// Get the last game move, and check if it was a resignation.
			WFMove lastMove = WFFramework.getMoveDataHome().getLastMove(game.getGameId());
			if(lastMove != null){
				isResigned = lastMove.isResignMove();
			}
		}

		// Return our result.
		return isResigned;
	}

	/**
	 * Adds one game to its opponent's tally, creating the entry at count 1; opponents at or above
	 * the create limit and unknown users are left out.
	 */
	private void updateOpponentCount(Map<Long, OpponentCount> opponentMap, WFGame game) {
		// Check to see if we're tracking when we have played against
		// this opponent before.
		if(opponentMap != null
				&& game != null){

			// Skip opponent id 4.
			long opponentId = game.getOpponentId();
			if(opponentId == 4L){
				return;
			}

			// Grab the opponent user.
			WFUser currentOpponent = WFFramework.getUserCenter().getUser(opponentId);
			if(currentOpponent != null){  

				// If the opponent has too many active games with them, move on.
				if(currentOpponent.getNumActiveGames() >= WFAppConfig.getMaxActiveGamesToCreate()){
					return;
				}

				// Check our opponent map for the current opponent.
				OpponentCount opponentCount = opponentMap.get(opponentId);
				if(opponentCount == null){
					opponentCount = new OpponentCount(currentOpponent, 1);
					opponentMap.put(opponentId, opponentCount);
				}
				else{
					opponentCount.mCount++;
				}
			}
		}
	}

	private static List<Long> getActiveGameOpponentIds() {

		// Initialize local variables.
		List<Long> activeGamesOpponentIds = new ArrayList<Long>();

		// Look for all of our active games.
		List<WFGame> activeGames = WFFramework.getGameDataHome().findActiveGames();
		// Collects each opponent id once, ignoring matchmaking games and ids of zero or below.
		for(WFGame game : activeGames){

			// If the current game isn't valid, skip forward.
			if(game == null 
					|| game.getOpponentId() <= 0 
					|| game.isMatchMaking()
					|| activeGamesOpponentIds.contains(game.getOpponentId())){
				continue;
			}

			// Otherwise, add the opponent identifier of the current game.
			activeGamesOpponentIds.add(game.getOpponentId());
		}

		// Return our results.
		return activeGamesOpponentIds;
	}

	/**
	 * Remove any games from the game list that have an element in the
	 * opponent identifier list already.
	 * 
	 * @param gameList - The game list that we wish to remove.
	 * @param opponentIdList - The list of ids that we are comparing by.
	 */
	private static void removeGamesWithOpponentIds(List<WFGame> gameList, List<Long> opponentIdList) {

		// If the game list is valid, loop through it in reverse, and remove any
		// games that have an opponent id already.
		if(gameList != null){
			// Walking backwards lets removal by index happen without skipping the element that
			// shifts into the freed slot.
			for(int i = gameList.size() - 1; i >= 0; i--){
				WFGame currentGame = gameList.get(i);
				if(currentGame != null 
						&& opponentIdList.contains(currentGame.getOpponentId())){
					gameList.remove(i);
				}
			}
		}
	}

	/**
	 * Sort key for suggestions: higher game counts first, then on equal counts by last move date,
	 * earliest first, with a missing date placed ahead of a present one.
	 */
	private class OpponentCount implements Comparable<OpponentCount>{

		public WFUser mUser;
		public int mCount;
		public Date mLastMoveMadeByUser;

		public OpponentCount(WFUser user, int count){
			mUser = user;
			mCount = count;

			// If the user is valid, grab their last move.
			if(mUser != null){

				WFMove move = WFFramework.getMoveDataHome().getLastMoveByUser(mUser.getUserId());
				if(move != null){
					mLastMoveMadeByUser = move.getCreatedAt();
				}
			}
		}

		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(OpponentCount another) {

			// Initialize local variables
			int result = 1;

			// If the user we are comparing to is valid, lets
			// compare.
			if(another != null){  

				// If we have the same count, compare dates.
				if(another.mCount == mCount){

					// Check that they are valid.
					if(another.mLastMoveMadeByUser != null){
						result = (mLastMoveMadeByUser == null) ? -1 : mLastMoveMadeByUser.compareTo(another.mLastMoveMadeByUser);
					}
				}

				// Otherwise, just compare counts.
				else{
					// Reversed subtraction gives a descending order by count; for example, counts
					// 5 and 2 give -3, putting the 5 first.
					result = another.mCount - mCount;
				}
			}

			// Return our result.
			return result;
		}

		@Override
		public String toString(){
			return "[userId=" + ((mUser != null) ? mUser.getUserId() : "") + " count=" + mCount + " lastPlayed=" + mLastMoveMadeByUser + "]";
		}
	}

	@Override
	public int getTotalUsersToDisplay() {
		return (mUsersToDisplay == null) ? 0 : mUsersToDisplay.size();
	}

	@Override
	public WFUser getUserToDisplayAtPosition(int position) {
		WFUser userToDisplay = null;
		// Out-of-range positions return null rather than throwing, which the view's tracker setup
		// relies on.
		if(mUsersToDisplay == null 
				|| mUsersToDisplay.size() == 0
				|| position < 0
				|| position >= mUsersToDisplay.size()){
			userToDisplay = null;
		}
		else{
			userToDisplay = mUsersToDisplay.get(position);
		}
		return userToDisplay;
	}
}
