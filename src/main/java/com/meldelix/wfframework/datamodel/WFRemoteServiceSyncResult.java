package com.meldelix.wfframework.datamodel;

import java.util.List;
import java.util.Map;

/**
 * Bundles everything one sync returns. Lists and maps are held by reference as given and may be
 * null, so callers must check before iterating.
 */
public class WFRemoteServiceSyncResult {
	private List<WFGame> mGames;
	private List<WFMove> mMoves;
	private List<WFChatMessage> mChatMessages;
	private WFUser mCurrentUser;
	private List<WFXPromoGameType> mGameTypes;
	private List<WFLocalNotification> mLocalNotifications;
	/**
	 * Final, unlike the other fields, so the experiment variants cannot be replaced after
	 * construction, though the map's contents may still change.
	 */
	private final Map<String, Integer> mExperimentVariants;
	/**
	 * @param games
	 * @param moves
	 * @param chatMessages
	 * @param currentUser
	 * @param gameTypes
	 * @param localNotifications
	 * @param experimentVariants
	 */
	public WFRemoteServiceSyncResult(List<WFGame> games, List<WFMove> moves,
			List<WFChatMessage> chatMessages, WFUser currentUser, List<WFXPromoGameType> gameTypes, List<WFLocalNotification> localNotifications,
			Map<String, Integer> experimentVariants) {
		super();
		this.mGames = games;
		this.mMoves = moves;
		this.mChatMessages = chatMessages;
		this.mCurrentUser = currentUser;
		this.mGameTypes = gameTypes;
		this.mLocalNotifications = localNotifications;
		this.mExperimentVariants = experimentVariants;
	}
	/**
	 * @return the games
	 */
	public List<WFGame> getGames() {
		return mGames;
	}
	/**
	 * @param games the mGames to set
	 */
	public void setGames(List<WFGame> games) {
		this.mGames = games;
	}
	/**
	 * @return the moves
	 */
	public List<WFMove> getMoves() {
		return mMoves;
	}
	/**
	 * @param moves the mMoves to set
	 */
	public void setMoves(List<WFMove> moves) {
		this.mMoves = moves;
	}
	/**
	 * @return the chatMessages
	 */
	public List<WFChatMessage> getChatMessages() {
		return mChatMessages;
	}
	/**
	 * @param chatMessages the mChatMessages to set
	 */
	public void setChatMessages(List<WFChatMessage> chatMessages) {
		this.mChatMessages = chatMessages;
	}
	/**
	 * @return the mCurrentUser
	 */
	public WFUser getCurrentUser() {
		return mCurrentUser;
	}
	/**
	 * @param currentUser the mCurrentUser to set
	 */
	public void setCurrentUser(WFUser currentUser) {
		this.mCurrentUser = currentUser;
	}
	
	/**
	 * @return the mGameTypes
	 */
	public List<WFXPromoGameType> getGameTypes() {
		return mGameTypes;
	}
	
	/**
	 * Unlike the other lists, notifications and game types have no setter, so they are fixed at
	 * construction.
	 */
	public List<WFLocalNotification> getLocalNotifications() {
		return mLocalNotifications;
	}
	
	/**
	 * @return the mExperimentVariants
	 */
	public Map<String, Integer> getExperimentVariants() {
		return mExperimentVariants;
	}
}
