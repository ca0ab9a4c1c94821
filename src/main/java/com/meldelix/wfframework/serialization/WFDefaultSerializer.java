/*
 * Converts between the game server's XML and JSON payloads and the app's data model objects. XML
 * input is read with an XmlPullParser, outgoing request bodies are written with an XmlSerializer
 * or as form-encoded pairs, and user data, store catalogs, purchase results, leaderboards and
 * dialogs are read with org.json. Each XML parser loops over pull events with boolean flags
 * marking which element is open, collects fields into locals and builds its object when the
 * matching end tag arrives. The list and sync parsers hand their own parser to the single-item
 * parsers, which return while still on the item's end tag, so the outer loop resumes from there.
 * Missing required fields and parse errors are logged and rethrown as unchecked exceptions.
 */
package com.meldelix.wfframework.serialization;

import android.text.Html;
import android.util.Xml;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.utils.DateUtils;
import com.meldelix.toybox.utils.MapUtils;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.datamodel.WFBuyCoinProductPackageResult;
import com.meldelix.wfframework.datamodel.WFBuyCoinProductResult;
import com.meldelix.wfframework.datamodel.WFChatMessage;
import com.meldelix.wfframework.datamodel.WFCustomServerDialog;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFInventoryItem;
import com.meldelix.wfframework.datamodel.WFLeaderboardEntry;
import com.meldelix.wfframework.datamodel.WFLocalNotification;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFRemoteServiceSyncResult;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.datamodel.WFUserData;
import com.meldelix.wfframework.datamodel.WFUserResult;
import com.meldelix.wfframework.datamodel.WFXPromoGameType;
import com.meldelix.wfframework.payments.WFCoinPack;
import com.meldelix.wfframework.payments.WFCoinProduct;
import com.meldelix.wfframework.payments.WFCoinProductPackage;
import com.meldelix.wfframework.ui.launch.MainActivity;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Keeps no per-call state in fields: every method creates its own parser, serializer and
 * collections, and the protected helpers and parse methods are the extension points a subclass can
 * override or reuse.
 */
public class WFDefaultSerializer implements WFSerializer
{
    /**
     * Fixed from this class literal, so log lines carry this class's simple name even when a
     * subclass does the work.
     */
    private static final String LOG_TAG = WFDefaultSerializer.class.getSimpleName();

    /**
     * Writes one leaf element such as <login>value</login> with an empty namespace; the serialize
     * methods call it once per field while a surrounding element is open, so the order of calls is
     * the order of elements in the output.
     */
    protected void append(XmlSerializer xml, String name, String value) throws IOException
    {
        xml.startTag("", name);
        xml.text(value);
        xml.endTag("", name);
    }

    /**
     * A null string counts as missing. The IOException is caught by the protected XML parse
     * methods and rethrown as IllegalStateException, so a missing required element reaches callers
     * as that unchecked type.
     */
    protected void throwIfNotSet(String field, String fieldName) throws IOException
    {
        if (field == null)
        {
            throw new IOException("Missing required element: " + fieldName);
        }
    }

    /**
     * -1 is the sentinel the parse methods give required numeric fields before reading; a value of
     * exactly -1 sent by the server cannot be told apart from an absent element and also throws.
     */
    protected void throwIfNotSet(int field, String fieldName) throws IOException
    {
        if (field == -1)
        {
            throw new IOException("Missing required element: " + fieldName);
        }
    }

    /**
     * Same -1 rule as the int overload, used for the ids parsed as long.
     */
    protected void throwIfNotSet(long field, String fieldName) throws IOException
    {
        if (field == -1)
        {
            throw new IOException("Missing required element: " + fieldName);
        }
    }

    /**
     * Dates start as null in the parse methods, so a null here means the element was never seen.
     */
    protected void throwIfNotSet(Date field, String fieldName) throws IOException
    {
        if (field == null)
        {
            throw new IOException("Missing required element: " + fieldName);
        }
    }

    /**
     * Reads a single user element from the parser's current position and stops on its closing tag.
     * With first set, fields are collected at once, which is needed when the caller is already on
     * a <current-user> start tag, since only <user> turns collection on by itself. With first
     * cleared, everything before a <user> start tag is skipped. The returned result holds a null
     * user if the closing tag never arrives before the document ends.
     */
    protected WFUserResult parseUser(XmlPullParser xml, boolean first)
    {
        WFUser user = null;
        List<WFXPromoGameType> gameTypeList = null;
        List<WFLocalNotification> localNotificationList = null;
        // Starts as an empty map rather than null, so the result carries an empty map when no
        // variants element appears.
        Map<String,Integer> experimentVariants = new HashMap<String,Integer>();

        try
        {
            int event = xml.getEventType();
            // Numeric fields that are checked at the end start at -1; id and name are the only
            // required ones, so every other field may be absent and is passed to WFUser as its
            // default.
            long id = -1;
            String email = null;
            String name = null;
            Date createdAt = null;
            String phoneNumber = null;
            Date currentEulaId = null;
            Long shortPollTimer = null;
            Long longPollTimer = null;
            Long backgroundPollTimer = null;
            Long mergeLockedNotificationTimer = null;
            String userFeatures = null;
            Date gameLastActive = null;
            // Not checked by throwIfNotSet, so -1 reaches WFUser unchanged when the element is
            // absent.
            int activeGameCount = -1;
            // Defaults to 0 rather than -1, so an absent uid element and an explicit 0 look the
            // same to WFUser.
            long facebookUid = 0;
            String facebookName = null;
            String facebookFeedId = null;
            String facebookInviteFeedId = null;
            String twitterInviteText = null;
            String twitterInviteLink = null;
            String twitterBragText = null;
            String twitterBragLink = null;
            String gameTypesString = null;
            String localNotifications = null;
            String customServerDialog = null;
            String dapiToken = null;
            // Inside a <users> list the caller passes true while on the <user> start tag; that tag
            // sets inUser again anyway, so first only changes the outcome for a root that is not
            // named user.
            boolean inUser = first;
            boolean done = false;
            final String ELEMENT_USER_GAME_LAST_ACTIVE;
            final String ELEMENT_USER_ACTIVE_GAME_COUNT;

            // These two element names come from WFApplication instead of literals, so the tags
            // accepted for last-active and active-game-count depend on the running application;
            // they are fetched once per call before the loop. Because they are compared after the
            // fixed names, a name equal to an earlier tag such as id would be taken by that
            // earlier branch.
            ELEMENT_USER_GAME_LAST_ACTIVE = WFApplication.getLastActiveElement(WFApplication.getApplication());
            ELEMENT_USER_ACTIVE_GAME_COUNT = WFApplication.getActiveGameCountElement(WFApplication.getApplication());
            // Ends at the end of the document or once the closing user tag has set done; with done
            // set the loop never calls next() again.
            while (event != XmlPullParser.END_DOCUMENT && !done)
            {
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                    {
                        String tagName = xml.getName();

                        // A nested <user> tag also turns collection on; tags seen while inUser is
                        // false are ignored.
                        if (tagName.equalsIgnoreCase("user"))
                        {
                            inUser = true;
                        }
                        else if (inUser)
                        {
                            // Every branch calls nextText(), which leaves the parser on the
                            // field's own end tag (for example </id>); the END_TAG case then sees
                            // a name that is neither user nor current-user and simply breaks, and
                            // the trailing next() moves on.
                            if (tagName.equalsIgnoreCase("id"))
                            {
                                // Long.valueOf throws NumberFormatException on non-numeric text;
                                // only IOException and XmlPullParserException are caught below, so
                                // that exception leaves this method without being wrapped or
                                // logged.
                                id = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("email"))
                            {
                                email = xml.nextText();
                            }
                            else if (tagName.equalsIgnoreCase("name"))
                            {
                                name = xml.nextText();
                            }
                            else if (tagName.equalsIgnoreCase("created-at"))
                            {
                                createdAt = DateUtils.dateFromISO8601(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("phone-number"))
                            {
                                phoneNumber = xml.nextText();
                            }
                            else if (tagName.equalsIgnoreCase("eula_id"))
                            {
                                // The element holds a number that DateUtils.dateFromLong turns
                                // into a Date; it is stored in extraData under the key
                                // CurrentEulaDate, not as a WFUser constructor argument.
                                currentEulaId = DateUtils.dateFromLong(Long.valueOf(xml.nextText()));
                            }
                            else if (tagName.equalsIgnoreCase("features"))
                            {
                                userFeatures = xml.nextText();
                            }
                            else if ("variants".equalsIgnoreCase(tagName))
                            {
                                // Replaces the initial empty map; for example the text a:1,b:2
                                // becomes {a=1, b=2}, and entries that cannot be parsed are
                                // dropped by parseExperimentVariants.
                                experimentVariants = parseExperimentVariants(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("long_poll_timer"))
                            {
                                // The poll timers are held as Long objects so that null can mean
                                // absent; only the ones present are copied into extraData at the
                                // closing tag.
                                longPollTimer = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("short_poll_timer"))
                            {
                                shortPollTimer = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("background_poll_timer"))
                            {
                                backgroundPollTimer = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("merge-locked-notification-timer"))
                            {
                                mergeLockedNotificationTimer = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase(ELEMENT_USER_GAME_LAST_ACTIVE))
                            {
                                gameLastActive = DateUtils.dateFromISO8601(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("fb_uid"))
                            {
                                facebookUid = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("fb-uid"))
                            {
                                facebookUid = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("facebook_name"))
                            {
                                facebookName = xml.nextText();
                            }
                            else if (tagName.equalsIgnoreCase("facebook-name"))
                            {
                                facebookName = xml.nextText();
                            }
                            else if (tagName.equalsIgnoreCase("facebook_feed_id"))
                            {
                                facebookFeedId = xml.nextText();
                            }
                            else if (tagName.equalsIgnoreCase("facebook_invite_feed_id"))
                            {
                                facebookInviteFeedId = xml.nextText();
                            }
                            else if (tagName.equalsIgnoreCase("twitter_brag_post_text"))
                            {
                                twitterBragText = xml.nextText();
                            }
                            else if (tagName.equalsIgnoreCase("twitter_brag_post_link"))
                            {
                                twitterBragLink = xml.nextText();
                            }
                            else if (tagName.equalsIgnoreCase("twitter_invite_post_text"))
                            {
                                twitterInviteText = xml.nextText();
                            }
                            else if (tagName.equalsIgnoreCase("twitter_invite_post_link"))
                            {
                                twitterInviteLink = xml.nextText();
                            }
                            else if (tagName.equalsIgnoreCase("game_types"))
                            {
                                gameTypesString = xml.nextText();
                            }
                            else if (tagName.equalsIgnoreCase("custom_dialog_json"))
                            {
                                String source = xml.nextText();

                                // Blank or whitespace-only text is ignored, leaving
                                // customServerDialog null rather than an empty string.
                                if (source != null && source.trim().length() > 0)
                                {
                                    // Html.fromHtml interprets the text as HTML and toString()
                                    // keeps only the resulting plain text, so markup and character
                                    // entities in the element are resolved before the value is
                                    // stored.
                                    customServerDialog = (Html.fromHtml(source).toString());
                                }
                            }
                            else if (tagName.equalsIgnoreCase("local-notification-json"))
                            {
                                // Kept as raw text here; it is decoded as a JSON array only after
                                // the closing tag, so a malformed value cannot stop the rest of
                                // the user from being read.
                                localNotifications = xml.nextText();
                            }
                            else if (tagName.equalsIgnoreCase(ELEMENT_USER_ACTIVE_GAME_COUNT))
                            {
                                // Unlike the other numeric fields this uses Integer.parseInt; a
                                // non-numeric value throws NumberFormatException out of the
                                // method.
                                activeGameCount = Integer.parseInt(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("dapi_session_token"))
                            {
                                dapiToken = xml.nextText();
                            }
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG:
                    {
                        String tagName = xml.getName();

                        // Accepts both closing names so the same method serves a bare <user>
                        // document and the <current-user> block inside sync data; the inUser check
                        // keeps a stray closing tag outside the user from ending the parse.
                        if ((tagName.equalsIgnoreCase("user") || tagName.equalsIgnoreCase("current-user")) && inUser)
                        {
                            // Only values that were actually present are added, so consumers of
                            // extraData test for a key's presence rather than for a null value.
                            Map<String, Object> extraData = new HashMap<String, Object>();

                            if (backgroundPollTimer != null)
                            {
                                extraData.put("BackgroundPollTimer", backgroundPollTimer);
                            }
                            if (shortPollTimer != null)
                            {
                                extraData.put("ShortPollTimer", shortPollTimer);
                            }
                            if (longPollTimer != null)
                            {
                                extraData.put("LongPollTimer", longPollTimer);
                            }
                            if (currentEulaId != null)
                            {
                                extraData.put("CurrentEulaDate", currentEulaId);
                            }
                            if (userFeatures != null)
                            {
                                extraData.put("features", userFeatures);
                            }
                            if (mergeLockedNotificationTimer != null) {
                                extraData.put("MergeLockedNotificationTimer", mergeLockedNotificationTimer);
                            }

                            // Checked before WFUser is built and before the JSON fields are
                            // decoded; a failure throws IOException, which the catch below turns
                            // into IllegalStateException.
                            throwIfNotSet(id, "id");
                            throwIfNotSet(name, "name");

                            // The argument order here must match the WFUser constructor; several
                            // adjacent arguments are plain strings, so a swap would still compile.
                            user = new WFUser(id, email, name, phoneNumber, createdAt, extraData,
                                    gameLastActive, facebookUid, facebookName, facebookFeedId,
                                    facebookInviteFeedId, twitterInviteText, twitterInviteLink,
                                    twitterBragText, twitterBragLink, customServerDialog,
                                    activeGameCount, dapiToken);

                            // Game types are best effort: on a JSONException, including one raised
                            // by a non-object element inside parseGameTypes, gameTypeList stays
                            // null while the user is still returned.
                            if (gameTypesString != null) {
                                try {
                                    JSONArray gameTypesJSONArray = new JSONArray(gameTypesString);

                                    gameTypeList = parseGameTypes(gameTypesJSONArray);

                                } catch (JSONException e) {
                                    // Don't stop parsing the user if we can't parse the game types for whatever reason
                                }
                            }
                            // Same best-effort rule for local notifications: a JSONException
                            // leaves localNotificationList null without failing the user.
                            if (localNotifications != null) {
                                try {
                                    JSONArray localNotificationsJSONArray = new JSONArray(localNotifications);

                                    localNotificationList = parseLocalNotifications(localNotificationsJSONArray);

                                } catch (JSONException e) {
                                    // Don't stop parsing the user if we can't parse the local notifications for whatever reason
                                }
                            }

                            // Setting done and skipping the trailing next() matters to the
                            // callers: parseUsers and parseSyncData call next() themselves from
                            // this position, so advancing here as well would skip the following
                            // event, which can be the next <user> start tag when no whitespace
                            // sits between elements.
                            inUser = false;
                            done = true;
                            // Leave the parser positioned on the closing tag
                            continue;
                        }

                        break;
                    }

                    default:
                        // Do nothing.
                        break;
                }

                event = xml.next();
            }
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not parse user", e);
            throw new IllegalStateException("Could not parse user", e);
        }
        catch (XmlPullParserException e)
        {
            Log.e(LOG_TAG, "Could not parse user", e);
            throw new IllegalStateException("Could not parse user", e);
        }

        // Built even when no closing tag was reached, in which case the user is null and the lists
        // are null.
        return new WFUserResult(user, gameTypeList, localNotificationList, experimentVariants);
    }

    /**
     * Turns the JSON text from the game_types element into WFXPromoGameType objects, one per array
     * element; a null array yields null rather than an empty list.
     */
    private static List<WFXPromoGameType> parseGameTypes(JSONArray jsonArray) throws JSONException {
        if(jsonArray == null) {
            return null;
        }

        // Presized to the array length because every object element produces exactly one entry.
        List<WFXPromoGameType> wfGameTypes =  new ArrayList<WFXPromoGameType>(jsonArray.length());

        for(int i = 0; i < jsonArray.length(); i ++) {
            // getJSONObject throws JSONException when an element is not an object; parseUser
            // catches that and drops the whole list, not just the one entry.
            JSONObject valueObject = jsonArray.getJSONObject(i);
            if (valueObject != null) {
                String [] urlSchemes = null;
                // The url_scheme value is a comma-separated list; for example the text " a, b" is
                // split into two parts that the loop trims to a and b.
                String urlSchemeString = valueObject.optString("url_scheme");
                if (urlSchemeString != null) {
                    urlSchemes = urlSchemeString.split("[,]");
                    for (int j = 0; j < urlSchemes.length; j++) {
                        urlSchemes[j] = urlSchemes[j].trim();
                    }
                }
                // Missing keys fall back to org.json defaults through the opt methods: empty
                // strings for the text fields and 0 for number_of_moves.
                wfGameTypes.add(new WFXPromoGameType(valueObject.optString("app_id"),
                        valueObject.optString("title_text"),
                        valueObject.optInt("number_of_moves"),
                        valueObject.optString("detail_text"),
                        valueObject.optString("name"),
                        urlSchemes));
            }
        }

        return wfGameTypes;
    }

    /**
     * Returns list of WFLocalNotifications given jsonArray. Each json object holds the fields
     * "alert", "url", "ztrack_notification_category" and an optional "action_params" object.
     *
     * Note: the "action_params" ends up as a query string in the outgoing notification's URL.
     */
    private static List<WFLocalNotification> parseLocalNotifications(JSONArray jsonArray) throws JSONException {
        // A null array yields null; the caller stores that result directly in the user result.
        if (jsonArray == null) {
            return null;
        }

        List<WFLocalNotification> wfLocalNotifications = new ArrayList<WFLocalNotification>(jsonArray.length());

        for (int i =0; i < jsonArray.length(); i++) {
            JSONObject valueObject = jsonArray.getJSONObject(i);
            if (valueObject == null) {
                continue;
            }
            // Missing keys give empty strings through optString, so a notification is still added
            // when fields are absent.
            String alert = valueObject.optString("alert");
            String url = valueObject.optString("url");
            String ztrackCategory = valueObject.optString("ztrack_notification_category");

            // When present, each string-valued entry of action_params becomes a key=value pair
            // that is appended to the notification url as a query string.
            JSONObject jsonParamObj = valueObject.optJSONObject("action_params");
            if (jsonParamObj != null) {
                StringBuffer query = new StringBuffer();

                Iterator<?> allKeys = jsonParamObj.keys();
                while (allKeys.hasNext()) {
                    Object currentKey = allKeys.next();
                    if (currentKey instanceof String) {
                        Object currentValue = jsonParamObj.opt((String)currentKey);
                        // Only string values are written; numbers, booleans and nested objects are
                        // skipped.
                        if (currentValue instanceof String) {
                            // "launch_action" is mapped to the launch action key of the main activity
                            if ("launch_action".equals(currentKey))
                                currentKey = MainActivity.LaunchAction.getKey();

                            query.append((String) currentKey).append("=").append((String) currentValue);
                        }
                    }
                    // The separator is added whenever more keys remain, checked after each key
                    // whether or not that key produced a pair.
                    if (allKeys.hasNext()) {
                        query.append("&");
                    }
                }

                // The URL carries the parameters used to launch a specific screen
                if ((url != null) && url.contains("?")) {
                    // If the url already carries a query it is extended with &, so a?b=1 plus id=5
                    // becomes a?b=1&id=5; otherwise ? starts a new one.
                    url = url +"&";
                } else {
                    url = url + "?";
                }

                // Only reached when action_params exists; notifications without it keep their url
                // unchanged.
                url = url + query.toString();
            }

            // The alert, the url with any appended query and the category are the only values
            // passed on; everything else in the JSON object is ignored.
            WFLocalNotification notificationToAdd = new WFLocalNotification(alert, url, ztrackCategory);
            wfLocalNotifications.add(notificationToAdd);
        }

        return wfLocalNotifications;
    }

    /**
     * Reads one game element and stops on its closing tag. Game fields are taken only while no
     * users block is open, and every user listed inside <users> is compared with currentUserId:
     * the id and name of a user that differs become the opponent. If several users differ, the
     * last one read wins; for example users 7 and 9 with currentUserId 7 give opponent 9.
     */
    protected WFGame parseGame(XmlPullParser xml, long currentUserId)
    {
        WFGame game = null;

        try
        {
            int event = xml.getEventType();
            long gameId = -1;
            Date createdAt = null;
            long createdByUserId = -1;
            long opponentUserId = -1;
            String opponentName = null;
            boolean isMatchMaking = false;
            boolean wasMatchMaking = false;
            String currentName = null;
            long currentUserId2 = -1;
            long randomSeed = -1;
            boolean done = false;
            boolean inUsers = false;
            // The branch order below relies on these flags: inUser is tested before inUsers and
            // inGame, so the id and name of a listed user never overwrite the game's own id.
            boolean inUser = false;
            boolean inGame = false;
            String gameData = null;
            Map<String, String> customData = null;

            while (event != XmlPullParser.END_DOCUMENT && !done)
            {
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                    {
                        String tagName = xml.getName();

                        // Because the <game> tag sets inGame itself, callers can hand over a
                        // parser positioned either before or on the game's start tag.
                        if (tagName.equalsIgnoreCase("game"))
                        {
                            inGame = true;
                        }
                        else if (tagName.equalsIgnoreCase("users"))
                        {
                            inUsers = true;
                        }
                        else if (inUser)
                        {
                            // While inside a <user> only name and id are read; any other child tag
                            // is ignored.
                            if (tagName.equalsIgnoreCase("name"))
                            {
                                currentName = xml.nextText();
                            }
                            else if (tagName.equalsIgnoreCase("id"))
                            {
                                // Not reset between users, so a user block without an id element
                                // is compared using the previous user's id.
                                currentUserId2 = Long.valueOf(xml.nextText());
                            }
                        }
                        else if (inUsers)
                        {
                            if (tagName.equalsIgnoreCase("user"))
                            {
                                inUser = true;
                            }
                        }
                        else if (inGame)
                        {
                            if (tagName.equalsIgnoreCase("id"))
                            {
                                gameId = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("created-by-user-id"))
                            {
                                createdByUserId = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("is-matchmaking"))
                            {
                                // True only when the text equals true ignoring case; any other
                                // text, including an empty element, gives false.
                                isMatchMaking = xml.nextText()
                                        .equalsIgnoreCase(Boolean.TRUE.toString());
                            }
                            else if (tagName.equalsIgnoreCase("created-at"))
                            {
                                createdAt = DateUtils.dateFromISO8601(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("random-seed"))
                            {
                                randomSeed = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("was-matchmaking"))
                            {
                                wasMatchMaking = xml.nextText()
                                        .equalsIgnoreCase(Boolean.TRUE.toString());
                            }
                            else if (tagName.equalsIgnoreCase("game_data"))
                            {
                                gameData = xml.nextText();
                            }
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG:
                    {
                        String tagName = xml.getName();

                        // Game id, creator and creation date are required; opponent, random seed
                        // and game data may be absent and keep their -1 or null defaults.
                        if (tagName.equalsIgnoreCase("game") && inGame)
                        {
                            throwIfNotSet(gameId, "id");
                            throwIfNotSet(createdByUserId, "created-by-user-id");
                            throwIfNotSet(createdAt, "created-at");

                            // customData is always null here and the two 0 arguments are passed as
                            // literals; no element in the game XML supplies them.
                            game = new WFGame(gameId, createdAt, createdByUserId, opponentUserId, opponentName,
                                    isMatchMaking, wasMatchMaking, randomSeed, 0, gameData, customData, 0);

                            inGame = false;
                            done = true;
                            continue;
                        }
                        else if (tagName.equalsIgnoreCase("users") && inUsers)
                        {
                            inUsers = false;
                        }
                        else if (tagName.equalsIgnoreCase("user") && inUser)
                        {
                            // Closing the user block is the point where its collected id is
                            // compared with currentUserId, so the user's id must appear inside the
                            // block for the comparison to use it.
                            inUser = false;

                            // A user whose id equals currentUserId is the caller and leaves the
                            // opponent fields unchanged.
                            if (currentUserId2 != currentUserId)
                            {
                                opponentUserId = currentUserId2;
                                opponentName = currentName;
                            }
                        }
                        break;
                    }

                    default:
                        // Do nothing.
                        break;
                }

                // Reached only when the loop has not just finished; after the closing game tag the
                // continue skips this, leaving the parser on </game> for the caller.
                event = xml.next();
            }
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not parse game", e);
            throw new IllegalStateException("Could not parse game", e);
        }
        catch (XmlPullParserException e)
        {
            Log.e(LOG_TAG, "Could not parse game", e);
            throw new IllegalStateException("Could not parse game", e);
        }

        return game;
    }

    /**
     * Reads one move element and stops on its closing tag. The flag first says the caller is
     * already on the move's start tag; because a <move> tag sets inMove itself, both values behave
     * the same when the parser sits on that tag.
     */
    protected WFMove parseMove(XmlPullParser xml, boolean first)
    {
        WFMove move = null;

        try
        {
            int event = xml.getEventType();
            long id = -1;
            long gameId = -1;
            Date createdAt = null;
            long userId = -1;
            // The five identifying fields start at -1 or null and are required at the closing tag;
            // the coordinates, promotion value and checksum default to 0 and are optional.
            int moveIndex = -1;
            int sx = 0;
            int dx = 0;
            int sy = 0;
            int dy = 0;
            int promoted = 0;
            String text = null;
            int boardChecksum = 0;
            // With first cleared, tags outside a <move> element are skipped until one opens.
            boolean inMove = first;
            boolean done = false;

            while (event != XmlPullParser.END_DOCUMENT && !done)
            {
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                    {
                        String tagName = xml.getName();

                        if (tagName.equalsIgnoreCase("move"))
                        {
                            inMove = true;
                        }
                        else if (inMove)
                        {
                            if (tagName.equalsIgnoreCase("id"))
                            {
                                id = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("game-id"))
                            {
                                gameId = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("created-at"))
                            {
                                createdAt = DateUtils.dateFromISO8601(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("user-id"))
                            {
                                userId = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("move-index"))
                            {
                                moveIndex = Integer.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("from-x"))
                            {
                                // The coordinate, promotion and checksum fields tolerate bad text:
                                // a NumberFormatException resets the value to 0 instead of failing
                                // the move, unlike id, game-id, user-id and move-index, whose
                                // parse errors escape uncaught.
                                try {
                                    sx = Integer.valueOf(xml.nextText());
                                } catch (NumberFormatException nfe) {
                                    sx = 0;
                                }
                            }
                            else if (tagName.equalsIgnoreCase("to-x"))
                            {
                                try {
                                    dx = Integer.valueOf(xml.nextText());
                                } catch (NumberFormatException nfe) {
                                    dx = 0;
                                }
                            }
                            else if (tagName.equalsIgnoreCase("from-y"))
                            {
                                try {
                                    sy = Integer.valueOf(xml.nextText());
                                } catch (NumberFormatException nfe) {
                                    sy = 0;
                                }
                            }
                            else if (tagName.equalsIgnoreCase("to-y"))
                            {
                                try {
                                    dy = Integer.valueOf(xml.nextText());
                                } catch (NumberFormatException nfe) {
                                    dy = 0;
                                }
                            }
                            else if (tagName.equalsIgnoreCase("promoted"))
                            {
                                try {
                                    promoted = Integer.valueOf(xml.nextText());
                                } catch (NumberFormatException nfe) {
                                    promoted = 0;
                                }
                            }
                            else if (tagName.equalsIgnoreCase("text"))
                            {
                                text = xml.nextText();
                            }
                            else if (tagName.equalsIgnoreCase("board-checksum"))
                            {
                                try {
                                    boardChecksum = Integer.valueOf(xml.nextText());
                                } catch (NumberFormatException nfe) {
                                    boardChecksum = 0;
                                }
                            }
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG:
                    {
                        String tagName = xml.getName();

                        // All five required fields are checked in this order, so the exception
                        // message names the first one missing.
                        if (tagName.equalsIgnoreCase("move") && inMove)
                        {
                            throwIfNotSet(gameId, "game-id");
                            throwIfNotSet(id, "id");
                            throwIfNotSet(userId, "user-id");
                            throwIfNotSet(moveIndex, "move-index");
                            throwIfNotSet(createdAt, "created-at");

                            move = new WFMove(id, gameId, createdAt, userId, moveIndex, sx,
                                    dx, sy, dy, promoted, text, boardChecksum);

                            inMove = false;
                            done = true;
                            continue;
                        }
                        break;
                    }

                    default:
                        // Do nothing.
                        break;
                }

                event = xml.next();
            }
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not parse move", e);
            throw new IllegalStateException("Could not parse move", e);
        }
        catch (XmlPullParserException e)
        {
            Log.e(LOG_TAG, "Could not parse move", e);
            throw new IllegalStateException("Could not parse move", e);
        }

        return move;
    }

    /**
     * Reads one chat-message element and stops on its closing tag, with first meaning the parser
     * is already inside the message. Game id, user id, id, creation date and message text are
     * required; code is optional.
     */
    protected WFChatMessage parseChatMessage(XmlPullParser xml, boolean first)
    {
        WFChatMessage chatMessage = null;

        try
        {
            int event = xml.getEventType();
            long id = -1;
            String message = null;
            Date createdAt = null;
            // Defaults to 0 when the element is absent, and 0 is passed to WFChatMessage as is.
            int code = 0;
            long userId = -1;
            long gameId = -1;
            boolean inChatMessage = first;
            boolean done = false;

            while (event != XmlPullParser.END_DOCUMENT && !done)
            {
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                    {
                        String tagName = xml.getName();

                        // As with moves, this tag sets the flag itself, so callers may pass first
                        // as false while positioned on it.
                        if (tagName.equalsIgnoreCase("chat-message"))
                        {
                            inChatMessage = true;
                        }
                        else if (inChatMessage)
                        {
                            if (tagName.equalsIgnoreCase("id"))
                            {
                                id = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("code"))
                            {
                                code = Integer.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("created-at"))
                            {
                                createdAt = DateUtils.dateFromISO8601(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("user-id"))
                            {
                                userId = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("game-id"))
                            {
                                gameId = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("message"))
                            {
                                message = xml.nextText();
                            }
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG:
                    {
                        String tagName = xml.getName();

                        // A missing message element throws, but an empty <message/> element gives
                        // an empty string from nextText() and passes the check.
                        if (tagName.equalsIgnoreCase("chat-message") && inChatMessage)
                        {
                            throwIfNotSet(gameId, "game-id");
                            throwIfNotSet(userId, "user-id");
                            throwIfNotSet(id, "id");
                            throwIfNotSet(createdAt, "created-at");
                            throwIfNotSet(message, "message");

                            chatMessage = new WFChatMessage(id, message, userId, createdAt, code, gameId);

                            inChatMessage = false;
                            done = true;
                            continue;
                        }
                        break;
                    }

                    default:
                        // Do nothing.
                        break;
                }

                event = xml.next();
            }
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not parse chat message", e);
            throw new IllegalStateException("Could not parse chat message", e);
        }
        catch (XmlPullParserException e)
        {
            Log.e(LOG_TAG, "Could not parse chat message", e);
            throw new IllegalStateException("Could not parse chat message", e);
        }

        return chatMessage;
    }

    /**
     * Accepts two shapes: a root <user> element, returned immediately as a one-element list, or a
     * <users> wrapper whose <user> children are parsed in document order. Parsing stops at
     * </users>. Pull and IO errors here become IllegalArgumentException, while errors raised
     * inside parseUser arrive as IllegalStateException.
     */
    public List<WFUser> parseUsers(String xmlString)
    {
        try
        {
            List<WFUser> users = new ArrayList<WFUser>();
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(new StringReader(xmlString));
            int event = xml.getEventType();
            boolean inUsers = false;
            boolean done = false;

            while (event != XmlPullParser.END_DOCUMENT && !done)
            {
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                    {
                        String tagName = xml.getName();

                        // A <user> tag seen before any <users> wrapper is treated as a single-user
                        // document; the method returns without reading further.
                        if (inUsers == false && tagName.equalsIgnoreCase("user"))
                        {
                            users = new ArrayList<WFUser>(1);
                            WFUserResult userResult = this.parseUser(xml, true);
                            // Only the user is kept; the game types, notifications and variants in
                            // the user result are dropped.
                            users.add(userResult.getUser());
                            return users;
                        }
                        else if (tagName.equalsIgnoreCase("users"))
                        {
                            inUsers = true;
                        }
                        else if (inUsers && tagName.equalsIgnoreCase("user"))
                        {
                            // parseUser returns while on the </user> tag, and this loop's next()
                            // then moves to whatever follows, usually the next <user>.
                            WFUserResult userResult = this.parseUser(xml, true);
                            users.add(userResult.getUser());
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG:
                    {
                        String tagName = xml.getName();

                        // Content after </users> is never read.
                        if (tagName.equalsIgnoreCase("users") && inUsers)
                        {
                            inUsers = false;
                            done = true;
                            continue;
                        }
                        break;
                    }

                    default:
                        // Do nothing.
                        break;
                }

                event = xml.next();
            }

            // Empty when the document has a <users> wrapper with no children or no recognised
            // elements at all.
            return users;
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not parse users", e);
            throw new IllegalArgumentException("Could not parse users", e);
        }
        catch (XmlPullParserException e)
        {
            Log.e(LOG_TAG, "Could not parse users", e);
            throw new IllegalArgumentException("Could not parse users", e);
        }
    }

    /**
     * Parses a document with first cleared, so only a <user> element turns field collection on; a
     * document whose root is <current-user> with no nested <user> gives a null user. Only
     * XmlPullParserException from setInput is caught here, because the protected parse method
     * wraps its own errors.
     */
    public WFUser parseUser(String data)
    {
        WFUser user = null;
        WFUserResult userResult = null;

        try
        {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(new StringReader(data));
            // Everything in the user result apart from the user itself is discarded.
            userResult = this.parseUser(xml, false);
            user = userResult.getUser();

        }
        catch (XmlPullParserException e)
        {
            Log.e(LOG_TAG, "Could not parse user", e);
            throw new IllegalArgumentException("Could not parse user", e);
        }

        return user;
    }

    /**
     * Builds WFUserData from a JSON object. Inventory entries are counted from a comma-separated
     * list, purchased entries not already counted are added with quantity 0, every key outside the
     * fixed set is copied as text into extended data, and recent opponents are copied as a string
     * map.
     */
    public WFUserData parseUserData(JSONObject userJSON)
    {
        // Absent numbers default to -1, so -1 here means the key was missing.
        long xp = userJSON.optLong("xp", -1);
        long level = userJSON.optLong("level", -1);
        long coin = userJSON.optLong("coin", -1);
        String inventoryItemsStringList = userJSON.optString("inventory_items", "");
        JSONObject recentOpponentsJSON = userJSON.optJSONObject("recent_opponents");
        String purchasedItemsList = userJSON.optString("purchased_items", "");
        List<WFInventoryItem> inventoryItems = null;
        final Map<String, Integer> inventoryMap = new HashMap<String, Integer>();

        // Counts repeated names: the text a, b ,a gives a=2 and b=1 after trimming, and empty
        // pieces from doubled commas are skipped.
        if (inventoryItemsStringList != null && inventoryItemsStringList.length() > 0)
        {
            String[] inventoryItemStrings = inventoryItemsStringList.split(",");

            for (String inventoryItem : inventoryItemStrings)
            {
                inventoryItem = inventoryItem.trim();

                if (inventoryItem.length() > 0)
                {
                    Integer currentQuantity = inventoryMap.get(inventoryItem);

                    inventoryMap.put(inventoryItem, currentQuantity == null ? 1 : currentQuantity + 1);
                }
            }
        }

        // Purchased items only fill gaps: with inventory a=2 and purchased a,c the result is a=2
        // and c=0, so an item already counted keeps its count.
        if (purchasedItemsList != null)
        {
            String[] purchasedItemsStrings = purchasedItemsList.split(",");

            for (String purchasedItem : purchasedItemsStrings)
            {
                purchasedItem = purchasedItem.trim();

                // The containsKey check also drops duplicates inside the purchased list itself,
                // since the first occurrence puts the key in the map.
                if (purchasedItem.length() > 0 && !inventoryMap.containsKey(purchasedItem))
                {
                    inventoryMap.put(purchasedItem, 0);
                }
            }
        }

        // inventoryItems stays null rather than an empty list when neither list named any item;
        // the order of entries follows the HashMap, not the input.
        if (inventoryMap.size() > 0)
        {
            inventoryItems = new ArrayList<WFInventoryItem>(inventoryMap.size());

            for (final Map.Entry<String, Integer> inventoryPair : inventoryMap.entrySet())
            {
                inventoryItems.add(new WFInventoryItem(inventoryPair.getKey(), inventoryPair.getValue()));
            }
        }

        // Keys handled above are excluded so they are not copied a second time into extended data.
        final Set<String> excludedNames = new HashSet<String>(Arrays.asList("xp", "level", "coin", "inventory_items",
                        "purchased_items", "recent_opponents"));

        final Map<String, String> extendedData = new HashMap<String, String>();

        try
        {
            // Each copied value is turned into text, so nested objects and arrays arrive as their
            // JSON text.
            JSONArray keys = userJSON.names();

            // names() is null for an empty object
            for (int j = 0; keys != null && j < keys.length(); j++)
            {
                String key = keys.getString(j);
                if (!excludedNames.contains(key))
                {
                    // A JSON null value is stored as its text form rather than skipped.
                    extendedData.put(key, userJSON.get(key).toString());
                }
            }
        } catch (JSONException e) {
            //ignore
        }

        Map<String, String> recentOpponents = new HashMap<String, String>();
        // A JSONException partway through keeps the pairs already copied, so the map can be partly
        // filled.
        if (recentOpponentsJSON != null) {
            try {
                JSONArray keys = recentOpponentsJSON.names();

                for (int i = 0; keys != null && i < keys.length(); i++) {
                    recentOpponents.put(keys.getString(i), recentOpponentsJSON.getString(keys.getString(i)));
                }
            } catch (JSONException e) {
                // don't break stuff if we can't get this data.
            }
        }

        return new WFUserData(xp, level, coin, inventoryItems, extendedData, recentOpponents);
    }

    /**
     * Maps numeric user ids to avatar strings. Keys that do not parse as a long are logged at info
     * level and skipped; for example {"12":"a.png","x":"b.png"} gives {12=a.png}.
     */
    public Map<Long, String> parseUserAvatars(JSONObject avatarData) {
        Map<Long, String> avatarMap = new HashMap<Long, String>();

        Iterator<?> i = avatarData.keys();
        while (i.hasNext()) {
            Object o = i.next();
            try {
                // The key's text form is used both for the number and for the lookup, so the value
                // read is the one stored under that exact key.
                Long key = Long.parseLong(o.toString());
                String avatarUrl = avatarData.optString(o.toString());
                avatarMap.put(key, avatarUrl);
            } catch (NumberFormatException nfe) {
                Log.i(LOG_TAG, "Failed to parse avatar value", nfe);
            }
        }
        return avatarMap;
    }

    /**
     * Builds the XML registration body. The email argument fills both the login and email
     * elements, and the login argument fills the name element. A null phone number is written as
     * an empty element.
     */
    public String serializeRegistrationFields(String email, String login,
            String password, String phoneNumber)
    {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try
        {
            xml.setOutput(writer);
            // Writes an XML declaration with UTF-8 encoding and standalone set, matching the other
            // serialize methods.
            xml.startDocument("UTF-8", true);
            xml.startTag("", "user");
            // Element order follows the calls: login, email, password, name, phone-number, all
            // inside <user>.
            this.append(xml, "login", email);
            this.append(xml, "email", email);
            this.append(xml, "password", password);
            this.append(xml, "name", login);
            // Only the phone number has a null fallback here.
            this.append(xml, "phone-number", phoneNumber == null ? "" : phoneNumber);
            xml.endTag("", "user");
            xml.endDocument();
            return writer.toString();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not serialize registration fields", e);
            throw new IllegalArgumentException("Could not serializer registration fields", e);
        }
    }

    /**
     * Builds the XML login body with login and password elements inside <login_request>; the same
     * root is used by the access-token login below.
     */
    public String serializeLoginFields(String email, String password)
    {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try
        {
            xml.setOutput(writer);
            xml.startDocument("UTF-8", true);
            xml.startTag("", "login_request");
            this.append(xml, "login", email);
            this.append(xml, "password", password);
            xml.endTag("", "login_request");
            xml.endDocument();
            return writer.toString();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not serialize login fields", e);
            throw new IllegalArgumentException("Could not serialize login fields", e);
        }
    }

    /**
     * Parses a <games> list into WFGame objects, passing currentUserId to each game so the
     * opponent can be chosen. Parsing stops at </games>, and pull or IO errors become
     * IllegalArgumentException.
     */
    public List<WFGame> parseGames(String xmlString, long currentUserId)
    {
        try
        {
            List<WFGame> games = new ArrayList<WFGame>();
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(new StringReader(xmlString));
            int event = xml.getEventType();
            boolean inGames = false;
            boolean done = false;

            while (event != XmlPullParser.END_DOCUMENT && !done)
            {
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                    {
                        String tagName = xml.getName();

                        // Content before the <games> tag is ignored, so a wrapper element around
                        // the list does not disturb parsing.
                        if (tagName.equalsIgnoreCase("games"))
                        {
                            inGames = true;
                        }
                        else if (inGames)
                        {
                            // Any start tag directly inside <games> is handed to parseGame, which
                            // reads through </game> and leaves the parser there for this loop's
                            // next().
                            games.add(this.parseGame(xml, currentUserId));
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG:
                    {
                        String tagName = xml.getName();

                        if (tagName.equalsIgnoreCase("games") && inGames)
                        {
                            inGames = false;
                            done = true;
                            continue;
                        }
                        break;
                    }

                    default:
                        // Do nothing.
                        break;
                }

                event = xml.next();
            }

            return games;
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not parse games", e);
            throw new IllegalArgumentException("Could not parse games", e);
        }
        catch (XmlPullParserException e)
        {
            Log.e(LOG_TAG, "Could not parse games", e);
            throw new IllegalArgumentException("Could not parse games", e);
        }
    }

    /**
     * Parses a document holding one game element; the returned game is null if no closing game tag
     * is reached.
     */
    public WFGame parseGame(String data, long currentUserId)
    {
        WFGame game = null;

        try
        {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(new StringReader(data));
            game = this.parseGame(xml, currentUserId);
        }
        catch (XmlPullParserException e)
        {
            Log.e(LOG_TAG, "Could not parse game", e);
            throw new IllegalArgumentException("Could not parse game", e);
        }

        return game;
    }

    /**
     * Parses a <moves> list into WFMove objects in document order, stopping at </moves>.
     */
    public List<WFMove> parseMoves(String xmlString)
    {
        try
        {
            List<WFMove> moves = new ArrayList<WFMove>();
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(new StringReader(xmlString));
            int event = xml.getEventType();
            boolean inMoves = false;
            boolean done = false;

            while (event != XmlPullParser.END_DOCUMENT && !done)
            {
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                    {
                        String tagName = xml.getName();

                        if (tagName.equalsIgnoreCase("moves"))
                        {
                            inMoves = true;
                        }
                        else if (inMoves)
                        {
                            // first is false, but the current tag is the <move> start tag, which
                            // sets the move flag anyway, so the move's fields are still read.
                            moves.add(this.parseMove(xml, false));
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG:
                    {
                        String tagName = xml.getName();

                        if (tagName.equalsIgnoreCase("moves") && inMoves)
                        {
                            inMoves = false;
                            done = true;
                            continue;
                        }
                        break;
                    }

                    default:
                        // Do nothing.
                        break;
                }

                event = xml.next();
            }

            return moves;
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not parse moves", e);
            throw new IllegalArgumentException("Could not parse moves", e);
        }
        catch (XmlPullParserException e)
        {
            Log.e(LOG_TAG, "Could not parse moves", e);
            throw new IllegalArgumentException("Could not parse moves", e);
        }
    }

    /**
     * Parses a document with one move element; null comes back if no closing move tag is reached.
     */
    public WFMove parseMove(String data)
    {
        WFMove move = null;

        try
        {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(new StringReader(data));
            move = this.parseMove(xml, false);
        }
        catch (XmlPullParserException e)
        {
            Log.e(LOG_TAG, "Could not parse move", e);
            throw new IllegalArgumentException("Could not parse move", e);
        }

        return move;
    }

    /**
     * Builds the XML move body. The element names match the ones parseMove reads, except that
     * moveId is written as primary_key, while parseMove reads the move id from an id element.
     */
    public String serializeMoveFields(int sx, int dx, int sy, int dy,
            int promoted, String text, long gameId, int moveId, int moveIndex,
            int checksum)
    {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try
        {
            xml.setOutput(writer);
            xml.startDocument("UTF-8", true);
            xml.startTag("", "move");
            this.append(xml, "from-x", String.valueOf(sx));
            this.append(xml, "to-x", String.valueOf(dx));
            this.append(xml, "from-y", String.valueOf(sy));
            this.append(xml, "to-y", String.valueOf(dy));
            this.append(xml, "promoted", String.valueOf(promoted));
            this.append(xml, "text", text);
            this.append(xml, "game-id", String.valueOf(gameId));
            // The only element here that parseMove does not read.
            this.append(xml, "primary_key", String.valueOf(moveId));
            this.append(xml, "move-index", String.valueOf(moveIndex));
            this.append(xml, "board-checksum", String.valueOf(checksum));
            xml.endTag("", "move");
            xml.endDocument();
            return writer.toString();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not serialize move", e);
            throw new IllegalArgumentException("Could not serializer move", e);
        }
    }

    /**
     * Parses a <chat-messages> list in document order, stopping at </chat-messages>.
     */
    public List<WFChatMessage> parseChatMessages(String xmlString)
    {
        try
        {
            List<WFChatMessage> chatMessages = new ArrayList<WFChatMessage>();
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(new StringReader(xmlString));
            int event = xml.getEventType();
            boolean inChatMessages = false;
            boolean done = false;

            while (event != XmlPullParser.END_DOCUMENT && !done)
            {
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                    {
                        String tagName = xml.getName();

                        if (tagName.equalsIgnoreCase("chat-messages"))
                        {
                            inChatMessages = true;
                        }
                        else if (inChatMessages)
                        {
                            // The parser sits on the <chat-message> start tag, which sets the
                            // message flag itself, so first can be false.
                            chatMessages.add(this.parseChatMessage(xml, false));
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG:
                    {
                        String tagName = xml.getName();

                        if (tagName.equalsIgnoreCase("chat-messages") && inChatMessages)
                        {
                            inChatMessages = false;
                            done = true;
                            continue;
                        }
                        break;
                    }

                    default:
                        // Do nothing.
                        break;
                }

                event = xml.next();
            }

            return chatMessages;
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not parse chat messages", e);
            throw new IllegalArgumentException("Could not parse chat messages", e);
        }
        catch (XmlPullParserException e)
        {
            Log.e(LOG_TAG, "Could not parse chat messages", e);
            throw new IllegalArgumentException("Could not parse chat messages", e);
        }
    }

    public WFChatMessage parseChatMessage(String data)
    {
        WFChatMessage chatMessage = null;

        try
        {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(new StringReader(data));
            chatMessage = this.parseChatMessage(xml, false);
        }
        catch (XmlPullParserException e)
        {
            Log.e(LOG_TAG, "Could not parse chat message", e);
            throw new IllegalArgumentException("Could not parse chat message", e);
        }

        return chatMessage;
    }

    /**
     * Builds the XML chat message body with message, code, user-id and game-id; id and created-at,
     * which parseChatMessage requires, are not written.
     */
    public String serializeChatMessageFields(String message, int code,
            long userId, long gameId)
    {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try
        {
            xml.setOutput(writer);
            xml.startDocument("UTF-8", true);
            xml.startTag("", "chat-message");
            this.append(xml, "message", message);
            this.append(xml, "code", String.valueOf(code));
            this.append(xml, "user-id", String.valueOf(userId));
            this.append(xml, "game-id", String.valueOf(gameId));
            xml.endTag("", "chat-message");
            xml.endDocument();
            return writer.toString();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not serialize chat message", e);
            throw new IllegalArgumentException("Could not serializer chat message", e);
        }
    }

    /**
     * Wraps the given text in <text> inside a <log> root.
     */
    public String serializeLogs(String text)
    {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try
        {
            xml.setOutput(writer);
            xml.startDocument("UTF-8", true);
            xml.startTag("", "log");
            this.append(xml, "text", text);
            xml.endTag("", "log");
            xml.endDocument();
            return writer.toString();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not serialize logs", e);
            throw new IllegalArgumentException("Could not serialize logs", e);
        }
    }

    /**
     * Unlike the other serialize methods this returns a form-encoded string, not XML. Field names
     * use bracket notation such as user[name]; URLEncodedUtils.format encodes them, so a name A B
     * becomes user%5Bname%5D=A+B.
     */
    public String serializeUserFields(String email, String password,
            String name, String phoneNumber)
    {
        Map<String, String> userFields = new HashMap<String, String>();

        userFields.put("user[name]", name);
        userFields.put("user[phone_number]", phoneNumber);
        userFields.put("user[login]", email);
        userFields.put("user[password]", password);

        // Pair order depends on how MapUtils turns the HashMap into a list, not on the order of
        // the puts above.
        return URLEncodedUtils.format(MapUtils.convertMapToNameValuePairList(
                userFields), "UTF-8");
    }

    /**
     * Reads a combined sync document in one pass. Games are parsed inline with the same opponent
     * logic as parseGame, <current-user> is handed to parseUser, and each <move> and
     * <chat-message> inside its list is handed to its own parser. The loop stops at the closing
     * </games> tag, so only content before that point is read. Pull and IO errors become
     * IllegalArgumentException.
     */
    public WFRemoteServiceSyncResult parseSyncData(String data,
            long currentUserId)
    {
        WFRemoteServiceSyncResult result = null;

        try
        {
            List<WFGame> games = new ArrayList<WFGame>();
            WFUser user = null;
            List<WFXPromoGameType> gameTypeList = null;
            List<WFLocalNotification> localNotificationList = null;
            List<WFMove> moves = new ArrayList<WFMove>();
            List<WFChatMessage> chatMessages = new ArrayList<WFChatMessage>();
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(new StringReader(data));
            int event = xml.getEventType();
            boolean inChatMessages = false;
            boolean inMoves = false;
            boolean inUsers = false;
            boolean inUser = false;
            boolean inGames = false;
            boolean inGame = false;
            boolean done = false;
            long gameId = -1;
            Date createdAt = null;
            long createdByUserId = -1;
            long opponentUserId = -1;
            String opponentName = null;
            boolean isMatchMaking = false;
            boolean wasMatchMaking = false;
            String currentUserName = null;
            long currentUserId2 = -1;
            long randomSeed = -1;
            String gameData = null;
            Map<String, String> customData = null;
            // Stays null unless a <current-user> element is found, unlike parseUser's empty-map
            // default.
            Map<String,Integer> experimentVariants = null;

            while (event != XmlPullParser.END_DOCUMENT && !done)
            {
                switch (event)
                {
                    case XmlPullParser.START_TAG:
                    {
                        String tagName = xml.getName();

                        // Container and top-level tags are tested before the state flags, so a
                        // <game> or <users> tag is never mistaken for a field of whatever block is
                        // open.
                        if (tagName.equalsIgnoreCase("games"))
                        {
                            inGames = true;
                        }
                        else if (tagName.equalsIgnoreCase("game"))
                        {
                            inGame = true;
                        }
                        else if (tagName.equalsIgnoreCase("current-user"))
                        {
                            // parseUser is called with first set because the parser is on
                            // <current-user>, a tag that would not turn collection on by itself;
                            // it returns on the closing tag and this loop's next() continues from
                            // there.
                            WFUserResult userResult = this.parseUser(xml, true);

                            user = userResult.getUser();
                            gameTypeList = userResult.getGameTypes();
                            localNotificationList = userResult.getLocalNotifications();
                            experimentVariants = userResult.getExperimentVariants();
                        }
                        else if (tagName.equalsIgnoreCase("users"))
                        {
                            inUsers = true;
                        }
                        else if (tagName.equalsIgnoreCase("chat-messages"))
                        {
                            inChatMessages = true;
                        }
                        else if (tagName.equalsIgnoreCase("moves"))
                        {
                            inMoves = true;
                        }
                        else if (inUser)
                        {
                            // inUser is tested before inGame, so the id and name inside a listed
                            // user do not overwrite the game's fields.
                            if (tagName.equalsIgnoreCase("name"))
                            {
                                currentUserName = xml.nextText();
                            }
                            else if (tagName.equalsIgnoreCase("id"))
                            {
                                currentUserId2 = Long.valueOf(xml.nextText());
                            }
                        }
                        else if (inChatMessages)
                        {
                            if (tagName.equalsIgnoreCase("chat-message"))
                            {
                                // first is set because the parser is already on the <chat-message>
                                // start tag.
                                chatMessages.add(this.parseChatMessage(xml, true));
                            }
                        }
                        else if (inMoves)
                        {
                            if (tagName.equalsIgnoreCase("move"))
                            {
                                // Same hand-off for moves: parseMove returns on </move> and this
                                // loop continues from there.
                                moves.add(this.parseMove(xml, true));
                            }
                        }
                        else if (inUsers)
                        {
                            if (tagName.equalsIgnoreCase("user"))
                            {
                                inUser = true;
                            }
                        }
                        else if (inGame)
                        {
                            // Game fields are read only while no user, chat, move or users block
                            // is open, matching the order of the branches above.
                            if (tagName.equalsIgnoreCase("id"))
                            {
                                gameId = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("created-by-user-id"))
                            {
                                createdByUserId = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("is-matchmaking"))
                            {
                                isMatchMaking = xml.nextText()
                                        .equalsIgnoreCase(Boolean.TRUE.toString());
                            }
                            else if (tagName.equalsIgnoreCase("created-at"))
                            {
                                createdAt = DateUtils.dateFromISO8601(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("random-seed"))
                            {
                                randomSeed = Long.valueOf(xml.nextText());
                            }
                            else if (tagName.equalsIgnoreCase("was-matchmaking"))
                            {
                                wasMatchMaking = xml.nextText()
                                        .equalsIgnoreCase(Boolean.TRUE.toString());
                            }
                            else if (tagName.equalsIgnoreCase("game_data"))
                            {
                                gameData = xml.nextText();
                            }
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG:
                    {
                        String tagName = xml.getName();

                        // Reaching </games> ends the whole parse, so sections placed after the
                        // games list are never seen.
                        if (tagName.equalsIgnoreCase("games") && inGames)
                        {
                            inGames = false;
                            done = true;
                            continue;
                        }
                        else if (tagName.equalsIgnoreCase("game") && inGame)
                        {
                            // The field variables are reset after each game, so a game that
                            // leaves out a field gets the default value, not the previous game's.
                            WFGame game = new WFGame(gameId, createdAt, createdByUserId, opponentUserId,
                                    opponentName, isMatchMaking, wasMatchMaking, randomSeed, 0, gameData,
                                    customData, 0);

                            // Unlike parseGame, no required-field check happens here, so a game
                            // lacking id, creator or creation date is still added with its -1 or
                            // null defaults.
                            games.add(game);

                            // The opponent fields are cleared as well, so a game whose users block
                            // lists only the current user gets -1 and null rather than the
                            // previous game's opponent.
                            gameId = -1;
                            createdAt = null;
                            createdByUserId = -1;
                            opponentUserId = -1;
                            opponentName = null;
                            isMatchMaking = false;
                            wasMatchMaking = false;
                            currentUserName = null;
                            currentUserId2 = -1;
                            randomSeed = -1;
                            gameData = null;

                            inGame = false;
                        }
                        else if (tagName.equalsIgnoreCase("chat-messages") && inChatMessages)
                        {
                            inChatMessages = false;
                        }
                        else if (tagName.equalsIgnoreCase("moves") && inMoves)
                        {
                            inMoves = false;
                        }
                        else if (tagName.equalsIgnoreCase("users") && inUsers)
                        {
                            inUsers = false;
                        }
                        else if (tagName.equalsIgnoreCase("user") && inUser)
                        {
                            inUser = false;

                            // Same rule as parseGame: a user whose id differs from currentUserId
                            // becomes the opponent of the game being read, and the last such user
                            // wins.
                            if (currentUserId2 != currentUserId)
                            {
                                opponentUserId = currentUserId2;
                                opponentName = currentUserName;
                            }
                        }
                        break;
                    }

                    default:
                        // Do nothing.
                        break;
                }

                event = xml.next();
            }

            // The games, moves and chat message lists are never null, while user, game types,
            // notifications and variants are null when no <current-user> was present.
            result = new WFRemoteServiceSyncResult(games, moves, chatMessages, user, gameTypeList, localNotificationList,
                    experimentVariants);
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not parse sync data", e);
            throw new IllegalArgumentException("Could not parse sync data", e);
        }
        catch (XmlPullParserException e)
        {
            Log.e(LOG_TAG, "Could not parse sync data", e);
            throw new IllegalArgumentException("Could not parse sync data", e);
        }

        return result;
    }

    /**
     * Delegates with null, which produces an empty <game/> element.
     */
    public String serializeGameFields()
    {
        return serializeGameFields(null);
    }

    /**
     * Builds the XML game body; the game_data child is written only when data is given, using the
     * same start, text and end steps as append.
     */
    public String serializeGameFields(String gameData)
    {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try
        {
            xml.setOutput(writer);
            xml.startDocument("UTF-8", true);
            xml.startTag("", "game");
            // A null gameData leaves the <game> element empty, while an empty string still writes
            // a game_data element.
            if (gameData != null)
            {
                xml.startTag("", "game_data");
                xml.text(gameData);
                xml.endTag("", "game_data");

            }
            xml.endTag("", "game");
            xml.endDocument();
            return writer.toString();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not serialize game", e);
            throw new IllegalArgumentException("Could not serialize game", e);
        }
    }

    /**
     * Collects the text of each <error> inside <errors>. A body that is empty or whose trimmed
     * text does not start with < returns an empty list without parsing, so plain-text responses
     * produce no messages. For example <errors><error>Name taken</error></errors> gives [Name
     * taken].
     */
    public List<String> parseErrors(String data)
    {
        List<String> errors;

        // The check trims only for the < test, so a whitespace-only body passes the length test,
        // fails the < test and also returns an empty list.
        if (data.length() == 0 || !data.trim().startsWith("<"))
        {
            errors = new ArrayList<String>();
        }
        else
        {
            try
            {
                errors = new ArrayList<String>();
                XmlPullParser xml = Xml.newPullParser();
                xml.setInput(new StringReader(data));
                int event = xml.getEventType();
                boolean inErrors = false;
                boolean inError = false;
                boolean done = false;

                while (event != XmlPullParser.END_DOCUMENT && !done)
                {
                    switch (event)
                    {
                        case XmlPullParser.START_TAG:
                        {
                            String tagName = xml.getName();

                            // <error> tags outside an <errors> block are ignored.
                            if (tagName.equalsIgnoreCase("errors"))
                            {
                                inErrors = true;
                            }
                            else if (inErrors && tagName.equalsIgnoreCase("error"))
                            {
                                // nextText() leaves the parser on </error>, which the END_TAG case
                                // then sees while inError is set.
                                errors.add(xml.nextText());
                                inError = true;
                            }
                            break;
                        }

                        case XmlPullParser.END_TAG:
                        {
                            String tagName = xml.getName();

                            // Parsing stops at </errors>; anything after it is not read.
                            if (tagName.equalsIgnoreCase("errors") && inErrors)
                            {
                                inErrors = false;
                                done = true;
                                continue;
                            }
                            else if (tagName.equalsIgnoreCase("error") && inError)
                            {
                                inError = false;
                            }
                            break;
                        }

                        default:
                            // Do nothing.
                            break;
                    }

                    event = xml.next();
                }
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, "Could not parse errors", e);
                throw new IllegalArgumentException("Could not parse errors", e);
            }
            catch (XmlPullParserException e)
            {
                Log.e(LOG_TAG, "Could not parse errors", e);
                throw new IllegalArgumentException("Could not parse errors", e);
            }
        }

        return errors;
    }

    /**
     * Builds the XML body for a token-based login: one access_token element inside
     * <login_request>.
     */
    public String serializeLoginFacebookFields(String accessToken)
    {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try
        {
            xml.setOutput(writer);
            xml.startDocument("UTF-8", true);
            xml.startTag("", "login_request");
            this.append(xml, "access_token", accessToken);
            xml.endTag("", "login_request");
            xml.endDocument();
            return writer.toString();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not serialize facebook login fields", e);
            throw new IllegalArgumentException("Could not facebook login fields", e);
        }
    }

    /**
     * Maps user ids to game ids from a JSON object keyed by user id. Keys that are not numeric,
     * values that are JSON null and any value that cannot be read as a long are skipped; for
     * example {"5":12,"6":null,"x":3} gives {5=12}.
     */
    public Map<Long, Long> parseGameWatchers(JSONObject json)
    {
        Map<Long, Long> gameWatchers = new HashMap<Long, Long>();

        Iterator<?> i = json.keys();
        while (i.hasNext())
        {
            Object o = i.next();

            // The instanceof test also excludes null, so only string keys are considered.
            if (o != null && o instanceof String)
            {
                try
                {
                    Long userId = Long.valueOf((String) o);

                    // JSON null values are skipped before getLong is called.
                    if (!json.isNull((String)o))
                    {
                        Long gameId = json.getLong((String)o);

                        gameWatchers.put(userId, gameId);
                    }
                }
                catch (Exception e)
                {
                    // Ignore and continue with next one
                }
            }
        }

        return gameWatchers;
    }

    /**
     * A null array gives an empty list; a non-object element makes getJSONObject throw, and that
     * JSONException leaves the method, so one bad entry fails the whole list.
     */
    public List<WFCoinPack> parseCoinPacks(JSONArray jsonArray) throws JSONException
    {
        if (jsonArray != null)
        {
            List<WFCoinPack> result = new ArrayList<WFCoinPack>(jsonArray.length());

            for (int j = 0; j < jsonArray.length(); j++)
            {
                // Entries keep the array's order.
                result.add(parseCoinPack(jsonArray.getJSONObject(j)));
            }
            return result;
        }
        return new ArrayList<WFCoinPack>(0);
    }

    /**
     * Builds one coin pack. Most keys are optional with defaults: priority 1, quantity 0, price 0,
     * flags false. The description key must be present, because get throws JSONException when it
     * is missing.
     */
    private static WFCoinPack parseCoinPack(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject == null)
        {
            throw new JSONException("Could not parse null Coin Pack");
        }

        String productId = jsonObject.optString("product_identifier");
        String productImageUrl = jsonObject.optString("store_image_url");
        String name = jsonObject.optString("product_name", "");
        // A JSON null description becomes an empty string; any other value is used through its
        // text form.
        Object descObject = jsonObject.get("description");
        String description = descObject == JSONObject.NULL ? "" : descObject.toString();
        // store_priority defaults to 1 here and in parseCoinProduct, while parseCoinProductPackage
        // uses optInt's default of 0.
        int priority = jsonObject.optInt("store_priority", 1);
        int quantity = jsonObject.optInt("coin_quantity");
        boolean isHot = jsonObject.optBoolean("hot", false);
        boolean isOnSale = jsonObject.optBoolean("sale", false);
        boolean isHidden = jsonObject.optBoolean("hidden", false);
        double price = jsonObject.optDouble("store_price_usd", 0);

        return new WFCoinPack(productId, productImageUrl, name, description, priority, quantity,
                price, isHot, isOnSale, isHidden);
    }

    /**
     * Same contract as parseCoinPacks: null gives an empty list, and a non-object element throws
     * out of the method.
     */
    public List<WFCoinProduct> parseCoinProducts(JSONArray jsonArray)
            throws JSONException
    {
        if (jsonArray != null)
        {
            List<WFCoinProduct> result = new ArrayList<WFCoinProduct>(jsonArray.length());

            for (int j = 0; j < jsonArray.length(); j++)
            {
                result.add(parseCoinProduct(jsonArray.getJSONObject(j)));
            }
            return result;
        }
        return new ArrayList<WFCoinProduct>(0);
    }

    /**
     * Builds one coin product. Numbers and flags have explicit defaults, and the four dates go
     * through getDate, which turns a null marker into a null Date.
     */
    private static WFCoinProduct parseCoinProduct(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject == null)
        {
            throw new JSONException("Could not parse null Coin Product");
        }

        String name = jsonObject.optString("product_name");
        String productId = jsonObject.optString("product_identifier");
        String description = jsonObject.optString("description");
        String productImageUrl = jsonObject.optString("store_image_url");
        int priority = jsonObject.optInt("store_priority", 1);
        int inventoryQuantity = jsonObject.optInt("inventory_quantity", 0);
        int coinCost = jsonObject.optInt("coin_cost", 0);
        int coinMsrp = jsonObject.optInt("coin_msrp", 0);
        // getDate is applied to every date key, whether or not it is present.
        Date availableStartDate = getDate(jsonObject, "available_start");
        Date availableEndDate = getDate(jsonObject, "available_end");
        Date expiresAt = getDate(jsonObject, "expires_at");
        Date updatedAt = getDate(jsonObject, "updated_at");
        String productType = jsonObject.optString("product_type");
        boolean oneUse = jsonObject.optBoolean("one_use", false);
        boolean isHot = jsonObject.optBoolean("hot", false);
        boolean isOnSale = jsonObject.optBoolean("sale", false);
        boolean isHidden = jsonObject.optBoolean("hidden", false);

        return new WFCoinProduct(productId, name, description, productImageUrl, priority,
                inventoryQuantity, coinCost, availableStartDate, availableEndDate, expiresAt,
                updatedAt, productType, oneUse, isHot, isOnSale, isHidden, coinMsrp);
    }

    /**
     * Same list contract as the other catalog parsers: null gives an empty list and one non-object
     * element fails the whole call.
     */
    public List<WFCoinProductPackage> parseCoinProductPackages(JSONArray jsonArray)
        throws JSONException
    {
        if (jsonArray != null)
        {
            List<WFCoinProductPackage> result = new ArrayList<WFCoinProductPackage>(jsonArray.length());

            for (int j = 0; j < jsonArray.length(); j++)
            {
                result.add(parseCoinProductPackage(jsonArray.getJSONObject(j)));
            }
            return result;
        }
        return new ArrayList<WFCoinProductPackage>(0);
    }

    /**
     * Builds one package from optional keys; numbers default to 0 and flags to false through the
     * opt methods, and the nested product list is parsed by parsePackageProductSummary.
     */
    private static WFCoinProductPackage parseCoinProductPackage(JSONObject jsonObject)
        throws JSONException
    {
        String identifier = jsonObject.optString("package_identifier");
        String name = jsonObject.optString("package_name");
        String description = jsonObject.optString("description");
        int storePriority = jsonObject.optInt("store_priority");
        int coinCost = jsonObject.optInt("coin_cost");
        int onSaleCoinCost = jsonObject.optInt("on_sale_cost");
        boolean onSale = jsonObject.optBoolean("on_sale");
        Date onSaleUntil = getDate(jsonObject, "on_sale_until");
        boolean purchased = jsonObject.optBoolean("purchased");
        boolean oneBuy = jsonObject.optBoolean("one_buy");
        boolean isNew = jsonObject.optBoolean("is_new");
        String descImageUrl = jsonObject.optString("description_image");
        String thumbUrl = jsonObject.optString("thumbnail_image");
        String storeTab = jsonObject.optString("store_tab");
        String storeSubtab = jsonObject.optString("store_subtab");
        Date startDate = getDate(jsonObject, "available_start");
        Date endDate = getDate(jsonObject, "available_end");
        String mtxIdentifier = jsonObject.optString("mtx_identifier");
        // optDouble without a fallback returns NaN when usd_cost is absent or not numeric, so NaN
        // is the marker for a missing price.
        double price = jsonObject.optDouble("usd_cost");
        List<WFCoinProductPackage.ProductSummary> products =
            parsePackageProductSummary(jsonObject.optJSONArray("package_products"));

        return new WFCoinProductPackage(identifier, name, description, storePriority, coinCost,
                onSaleCoinCost, onSale, onSaleUntil, purchased, oneBuy, isNew, descImageUrl, thumbUrl,
                storeTab, storeSubtab, startDate, endDate, mtxIdentifier, price, products);
    }

    /**
     * Turns the package_products array into summaries of identifier, name, quantity and update
     * date; a null or absent array gives an empty list.
     */
    private static List<WFCoinProductPackage.ProductSummary> parsePackageProductSummary(JSONArray jsonArray)
        throws JSONException
    {

        if (jsonArray != null)
        {
            List<WFCoinProductPackage.ProductSummary> result =
                new ArrayList<WFCoinProductPackage.ProductSummary>(jsonArray.length());

            for (int j = 0; j < jsonArray.length(); j++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(j);

                String identifier = jsonObject.optString("product_identifier");
                String name = jsonObject.optString("product_name");
                int quantity = jsonObject.optInt("quantity");
                Date updatedAt = getDate(jsonObject, "updated_at");

                result.add(new WFCoinProductPackage.ProductSummary(identifier, name, quantity, updatedAt));
            }

            return result;
        }
        return new ArrayList<WFCoinProductPackage.ProductSummary>(0);
    }

    /**
     * Requires coin_balance, coin_adjustment and user_id, which throw JSONException when missing;
     * returns null when there is no transactable object.
     */
    public WFBuyCoinProductResult parseBuyCoinProductResult(JSONObject jsonObject) throws JSONException
    {
        int coinBalance = jsonObject.getInt("coin_balance");
        int adjustment = jsonObject.getInt("coin_adjustment");
        int userId = jsonObject.getInt("user_id");
        // Absent or non-object values give null and the method returns null.
        JSONObject transactable = jsonObject.optJSONObject("transactable");

        if (transactable != null)
        {
            String productIdentifier = transactable.getString("product_identifier");
            // Quantity defaults to 1 when the transactable omits inventory_quantity.
            int quantity = transactable.optInt("inventory_quantity", 1);

            return new WFBuyCoinProductResult(coinBalance, adjustment, userId, productIdentifier, quantity);
        }
        return null;
    }

    /**
     * Requires the three balance fields and package_identifier. The purchased array lists item
     * identifiers, one per unit, and is folded into counts: [a, a, b] gives a=2 and b=1. Returns
     * null when the purchased array is absent.
     */
    public WFBuyCoinProductPackageResult parseBuyCoinProductPackageResult(JSONObject jsonObject)
            throws JSONException
    {
        int coinBalance = jsonObject.getInt("coin_balance");
        int adjustment = jsonObject.getInt("coin_adjustment");
        int userId = jsonObject.getInt("user_id");
        String productIdentifier = jsonObject.getString("package_identifier");
        Map<String, Integer> aggregator = new HashMap<String, Integer>();
        // An empty array still produces a result with an empty product list; only an absent or
        // non-array value returns null.
        JSONArray purchased = jsonObject.optJSONArray("purchased");

        if (purchased != null)
        {
            for (int i = 0; i < purchased.length(); i++)
            {
                // Repeated identifiers are what drive the counts in the aggregator below.
                String itemId = purchased.optString(i);

                if (itemId != null)
                {
                    Integer currentCount = aggregator.get(itemId);

                    aggregator.put(itemId, currentCount == null ? 1 : currentCount + 1);
                }
            }

            // Summaries carry only identifier and count, with name and date null, and their order
            // follows the HashMap rather than the array.
            List<WFCoinProductPackage.ProductSummary> products =
                    new ArrayList<WFCoinProductPackage.ProductSummary>(aggregator.keySet().size());

            for (Map.Entry<String, Integer> current : aggregator.entrySet()) {
                products.add(new WFCoinProductPackage.ProductSummary(current.getKey(), null, current.getValue(),
                        null));
            }

            return new WFBuyCoinProductPackageResult(coinBalance, adjustment, userId, productIdentifier, products);
        }
        return null;
    }

    /**
     * Each top-level key holds one entry object. gwf_id, key and the opponent's gwf_id and name
     * are required, and fb_id defaults to -1. The remaining keys of an entry become its custom
     * data, and the result follows key iteration order, not any ranking in the data.
     */
    public List<WFLeaderboardEntry> parseLeaderboardResponse(JSONObject json) throws JSONException
    {
        List<WFLeaderboardEntry> rankings = new ArrayList<WFLeaderboardEntry>();

        Iterator<?> i = json.keys();
        while (i.hasNext()) {
            Object o = i.next();
            if (o != null && o instanceof String) {
                String key = (String)o;
                // getJSONObject throws when a value is not an object, so one malformed entry fails
                // the whole response.
                JSONObject leaderBoardJsonEntry = json.getJSONObject(key);

                // Ids are read before the removals below, which would otherwise make them
                // unavailable.
                long gwfUserId = leaderBoardJsonEntry.getLong("gwf_id");
                long facebookId = leaderBoardJsonEntry.optLong("fb_id", -1);
                long serverKey = leaderBoardJsonEntry.getLong("key");

                JSONObject leaderBoardJsonOpponent = leaderBoardJsonEntry.getJSONObject("opponent");
                long opponentGWFId = leaderBoardJsonOpponent.getLong("gwf_id");
                String opponentDisplayName = leaderBoardJsonOpponent.getString("name");

                //
                // remove common entries prior to processing custom data entries
                //
                leaderBoardJsonEntry.remove("gwf_id");
                // These removals change the entry objects inside the caller's json, so the same
                // object read again no longer holds these keys.
                leaderBoardJsonEntry.remove("fb_id");
                leaderBoardJsonEntry.remove("key");
                leaderBoardJsonEntry.remove("opponent");

                // Whatever is left after the removals, for example a score key, is copied as text
                // into custom data.
                Map<String, String> customData = new HashMap<String, String>();
                Iterator<?> iter = leaderBoardJsonEntry.keys();

                while (iter.hasNext()) {
                    Object entryKey = iter.next();
                    if (entryKey != null && entryKey instanceof String) {
                        String secondLevelKey = (String) entryKey;
                        if (leaderBoardJsonEntry.optString(secondLevelKey) != null) {
                            customData.put(secondLevelKey, leaderBoardJsonEntry.getString(secondLevelKey));
                        }
                    }
                }

                // The first constructor argument is the entry's key value, not the top-level map
                // key under which the entry was found.
                WFLeaderboardEntry leaderboardEntry =
                        new WFLeaderboardEntry(serverKey, gwfUserId, facebookId, opponentGWFId, opponentDisplayName, customData);
                rankings.add(leaderboardEntry);
            }
        }

        return rankings;
    }

    /**
     * Reads a date from an optional key. A value whose text is null, in any case, gives a null
     * Date; any other text, including the text returned for an absent key, is passed to
     * DateUtils.dateFromISO8601.
     */
    private static Date getDate(JSONObject jsonObject, String key)
    {
        String date = jsonObject.optString(key);

        // The null check compares text, so it covers both a JSON null and a string spelled null.
        return "null".equalsIgnoreCase(date) ? null : DateUtils.dateFromISO8601(date);
    }

    /**
     * A null argument returns null. Otherwise the custom_dialog object, its six text fields and
     * the buttons array are required and throw JSONException when missing; priority defaults to 0
     * and meta_data is optional.
     */
    public WFCustomServerDialog parseCustomDialog(JSONObject json) throws JSONException
    {
        if (json == null)
        {
            return null;
        }
        // The dialog fields sit one level down, under custom_dialog, not at the top of the object
        // passed in.
        JSONObject dialogJSON = json.getJSONObject("custom_dialog");

        String dialogTitle = dialogJSON.getString("title");
        String messageText = dialogJSON.getString("message");
        String imageName = dialogJSON.getString("image");
        String messageType = dialogJSON.getString("message_type");
        String cellHeaderText = dialogJSON.getString("cell_header_text");
        String cellDetailText = dialogJSON.getString("cell_detail_text");
        // An absent priority is the only dialog field with a default; the other text fields have
        // none.
        int priority = dialogJSON.optInt("priority", 0);
        JSONObject jsonMetaData = dialogJSON.optJSONObject("meta_data");

        WFCustomServerDialog.WFCustomServerDialogMetaData metaData = null;

        // Without meta_data the dialog gets null metadata rather than one with empty strings.
        if (jsonMetaData != null) {
            String xpromoId = jsonMetaData.optString("xpromo_id");
            String dialogImageURL = jsonMetaData.optString("dialog_image_url");
            String installURL = jsonMetaData.optString("install_url");
            String appURL = jsonMetaData.optString("app_url");

            metaData = new WFCustomServerDialog.WFCustomServerDialogMetaData(xpromoId, dialogImageURL, installURL, appURL);
        }

        // Buttons keep the array's order; a non-object element throws from getJSONObject.
        JSONArray jsonButtonList = dialogJSON.getJSONArray("buttons");

        ArrayList<WFCustomServerDialog.WFCustomServerDialogButton> buttonArray =
                new ArrayList<WFCustomServerDialog.WFCustomServerDialogButton>();

        for (int i = 0; i < jsonButtonList.length(); i++)
        {
            JSONObject buttonObject = jsonButtonList.getJSONObject(i);
            String buttonText = null;
            String buttonType = null;
            String buttonURL = null;
            boolean requiresRemoval = false;
            boolean removeOnClick = false;

            // Every button key is optional and guarded by has(), so a missing key leaves null
            // text, type and url, or false for the two flags.
            if (buttonObject.has("button_text"))
            {
                buttonText = buttonObject.getString("button_text");
            }
            if (buttonObject.has("button_type"))
            {
                buttonType = buttonObject.getString("button_type");
            }
            if (buttonObject.has("button_url"))
            {
                buttonURL = buttonObject.getString("button_url");
            }
            // The remove_from_bar value is stored as removeOnClick.
            if (buttonObject.has("remove_from_bar"))
            {
                removeOnClick = buttonObject.getBoolean("remove_from_bar");
            }
            if (buttonObject.has("requires_removal"))
            {
                requiresRemoval = buttonObject.getBoolean("requires_removal");
            }

            // The constructor takes type before text, the reverse of the order the keys are read
            // above.
            WFCustomServerDialog.WFCustomServerDialogButton button =
                    new WFCustomServerDialog.WFCustomServerDialogButton(
                    buttonType, buttonText, removeOnClick, requiresRemoval, buttonURL);
            buttonArray.add(button);
        }

        return new WFCustomServerDialog(dialogTitle, messageText,
                messageType, buttonArray, cellHeaderText, cellDetailText, imageName,
                priority, metaData);
    }

    /**
     * Returns the sendkey string and throws JSONException when it is missing.
     */
    public String parseSendkey(JSONObject json) throws JSONException
    {
        return json.getString("sendkey");
    }

    /**
     * Parses a comma-separated list of name:number pairs into a map, used for the variants element
     * in parseUser. For example exp1:2,exp2:x,exp3 gives {exp1=2}: a non-numeric number and an
     * entry without exactly one colon are both skipped.
     */
    private static Map<String,Integer> parseExperimentVariants(final String expGroup) {

        // Split before the empty check; an empty string gives an empty map, since the loop is
        // skipped.
        String [] expGroups = expGroup.split(",");

        Map<String,Integer> parsedExpGroups = new HashMap<String,Integer>();

        // A repeated name keeps the last value, because put replaces the earlier entry.
        if(!expGroup.equals("") ) {
            for (String group : expGroups) {

                String[] params = group.split(":");

                // Requiring exactly two parts also drops entries with more than one colon, such as
                // a:1:2.
                if (params.length == 2) {
                    try {
                        int variant = Integer.parseInt(params[1]);
                        parsedExpGroups.put(params[0], variant);
                    } catch (NumberFormatException nfe) {
                        // skip malformed variant entries
                    }
                }
            }
        }
        return parsedExpGroups;
    }
}
