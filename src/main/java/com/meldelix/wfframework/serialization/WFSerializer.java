/*
 * Declares the conversion layer between server payloads and the data model. Parse methods turn
 * response data into users, games, moves, chat messages, leaderboard entries, user data, coin
 * products and packages, purchase results and dialogs. Serialize methods turn request arguments
 * into body strings. String-taking parse methods receive the raw body, which the parseGames doc
 * says may be XML or JSON, while JSONObject and JSONArray methods take JSON that is already
 * parsed.
 */
package com.meldelix.wfframework.serialization;

import com.meldelix.wfframework.datamodel.WFBuyCoinProductPackageResult;
import com.meldelix.wfframework.datamodel.WFBuyCoinProductResult;
import com.meldelix.wfframework.datamodel.WFChatMessage;
import com.meldelix.wfframework.datamodel.WFCustomServerDialog;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFLeaderboardEntry;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFRemoteServiceSyncResult;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.datamodel.WFUserData;
import com.meldelix.wfframework.payments.WFCoinPack;
import com.meldelix.wfframework.payments.WFCoinProduct;
import com.meldelix.wfframework.payments.WFCoinProductPackage;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface WFSerializer {

	// Parsing
	public String parseSendkey(JSONObject json) throws JSONException;

	public List<String> parseErrors(String data);

	public WFUser parseUser(String data);

	public Map<Long, String> parseUserAvatars(JSONObject json);
	public WFGame parseGame(String data, long gameId);

	/**
	 * Although it lacks the public modifier, this method is public like every interface method;
	 * the same holds for parseChatMessages.
	 */
	WFRemoteServiceSyncResult parseSyncData(String data, long userId);

	/**
	 * Parses the given data and returns a list of games.
	 * 
	 * @param data
	 *            A string with XML or JSON data.
	 * @param userId
	 *            The user id of this user.
	 * @return The list of games.
	 */
	public List<WFGame> parseGames(String data, long userId);

	public List<WFUser> parseUsers(String data);

	public List<WFMove> parseMoves(String data);

	/**
	 * The map is keyed by a long id, as in parseUserAvatars, which maps long ids to strings.
	 */
	public Map<Long, Long> parseGameWatchers(JSONObject json);

	public List<WFLeaderboardEntry> parseLeaderboardResponse(JSONObject json)
			throws JSONException;

	public WFUserData parseUserData(JSONObject json);

	/**
	 * Coin products, packs and packages are each parsed from a JSONArray, one element per item.
	 */
	public List<WFCoinProduct> parseCoinProducts(JSONArray jsonArray)
			throws JSONException;

	public List<WFCoinPack> parseCoinPacks(JSONArray jsonArray)
			throws JSONException;

	public List<WFCoinProductPackage> parseCoinProductPackages(
			JSONArray jsonArray) throws JSONException;

	public WFBuyCoinProductResult parseBuyCoinProductResult(
			JSONObject jsonObject) throws JSONException;

	public WFBuyCoinProductPackageResult parseBuyCoinProductPackageResult(
			JSONObject jsonObject) throws JSONException;

	List<WFChatMessage> parseChatMessages(String data);

	public WFChatMessage parseChatMessage(String data);

	public WFCustomServerDialog parseCustomDialog(JSONObject json) throws JSONException;

	public WFMove parseMove(String data);

	// Serialization
	public String serializeLoginFields(String email, String password);

	public String serializeLoginFacebookFields(String facebookToken);

	public String serializeRegistrationFields(String name, String email,
			String password, String phoneNumber);

	public String serializeUserFields(String notificationToken, String email,
			String facebookToken, String facebookId);

	public String serializeLogs(String data);

	/**
	 * userIds arrives as one String rather than a list, so any joining of several ids happens
	 * before this call.
	 */
	public String serializeGameFields(String userIds);

	/**
	 * This overload takes no user ids.
	 */
	public String serializeGameFields();

	public String serializeChatMessageFields(String message, int code,
			long userId, long gameId);

	/**
	 * gameId and userId are int here, so these ids are limited to the int range, unlike the long
	 * ids the parse methods take.
	 */
	public String serializeMoveFields(int x1, int y1, int x2, int y2,
			int promoted, String text, long boardChecksum, int moveIndex,
			int gameId, int userId);

}
