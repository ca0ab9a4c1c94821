/*
 * Part of the plain stand-in for the game's servers (see StandInServer): the game server's
 * resources and the economy API, answered from in-memory state in the shapes the app's parsers
 * read (user/game/move/chat-message XML, sync documents, coin store JSON).
 */
package com.meldelix.stubs.server;

import com.meldelix.stubs.server.StandInServer.Reply;
import com.meldelix.stubs.server.StandInServer.Request;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GameServer {

    private static final int MAX_NAME_LENGTH = 40;
    private static final int START_COINS = 100;

    static final class User {
        long mId;
        String mEmail;
        String mName;
        String mPassword;       // null: any password is taken (accounts made by a Facebook log in)
        String mPhone = "";
        Date mCreatedAt = new Date();
        long mFbUid;
        long mXp;
        long mLevel = 1;
        int mCoins = START_COINS;
        String mAvatar;
        Long mWatching;
        final Map<String, String> mElements = new LinkedHashMap<String, String>();    // further elements of the user document
        boolean mMergeLocked;   // a merge into this account is still being finished
        final Map<String, Integer> mInventory = new LinkedHashMap<String, Integer>();
        final Set<String> mPurchased = new HashSet<String>();
        final Set<String> mPackages = new HashSet<String>();
        final Map<String, Map<String, Object>> mPendingGifts = new LinkedHashMap<String, Map<String, Object>>();
        final Set<Long> mSeenGames = new HashSet<Long>();
        // economy API: balance per currency ordinal and goods
        long mMecoCoins = START_COINS;
        final Map<String, Object> mGoods = new LinkedHashMap<String, Object>();
        final Map<String, Object> mMecoMessages = new LinkedHashMap<String, Object>();
    }

    static final class Game {
        long mId;
        long mCreatedBy;
        long mOpponent = -1;
        boolean mMatchmaking;
        boolean mWasMatchmaking;
        boolean mPassAndPlay;   // the opponent is the second player on the same phone: seat 4, "Player 2"
        long mSeed;
        String mGameData;
        Date mCreatedAt = new Date();
    }

    static final class Move {
        long mId;
        long mGameId;
        long mUserId;
        int mIndex;
        String mFromX, mToX, mFromY, mToY, mPromoted, mText, mChecksum;
        Date mCreatedAt = new Date();
    }

    static final class Chat {
        long mId;
        long mGameId;
        long mUserId;
        String mMessage;
        String mCode;
        Date mCreatedAt = new Date();
    }

    private final Map<Long, User> mUsers = new LinkedHashMap<Long, User>();
    private final Map<Long, Game> mGames = new LinkedHashMap<Long, Game>();
    private final List<Move> mMoves = new ArrayList<Move>();
    private final List<Chat> mChats = new ArrayList<Chat>();
    private long mNextId = 1;
    private int mNextSendKey = 1;

    GameServer() {
        // the Facebook stand-in's friends who use the app have accounts here (any password logs them in)
        String friends = System.getProperty("standin.facebook.friends", "100002:Ann Local,100003:Ben Local");
        for (String friend : split(friends, ",")) {
            String[] idAndName = friend.split(":", 2);
            User user = new User();
            user.mId = nextId();
            user.mFbUid = Long.parseLong(idAndName[0]);
            user.mName = idAndName[1];
            user.mEmail = idAndName[1].toLowerCase(Locale.US).replace(' ', '.') + "@localhost";
            mUsers.put(user.mId, user);
        }
    }

    private long nextId() {
        if (mNextId == 4) {
            mNextId++;      // the app keeps id 4 for its pass-and-play "Player 2": no account gets it
        }
        return mNextId++;
    }

    synchronized void backdate(long millis) {
        for (Game game : mGames.values()) {
            game.mCreatedAt = new Date(game.mCreatedAt.getTime() - millis);
        }
        for (Move move : mMoves) {
            move.mCreatedAt = new Date(move.mCreatedAt.getTime() - millis);
        }
    }

    synchronized void setUserElement(String email, String name, String text) {
        byEmail(email).mElements.put(name, text);
    }

    // ---- game server ----

    synchronized Reply handle(Request r) {
        String[] parts = r.mPath.replaceAll("^/+|/+$", "").split("/");
        String res = parts[0];
        String sub = parts.length > 1 ? parts[1] : null;
        String m = r.mMethod;

        if (res.equals("users") && sub == null && m.equals("POST")) {
            return register(r);
        }
        if (res.equals("sessions")) {
            return login(r);
        }
        if (res.equals("stats") && "batch".equals(sub)) {
            StandInServer.count("stats/batch");
            Object batch = Json.parseObject(r.mBody).get("stats_batch");
            for (Object event : batch instanceof List ? (List<?>) batch : new ArrayList<Object>()) {
                Map<?, ?> stat = (Map<?, ?>) event;
                StandInServer.count("stats:" + stat.get("type"));
                if (stat.get("counter") != null) {
                    StandInServer.count("stats:" + stat.get("type") + ":" + stat.get("counter"));
                    StandInServer.count("stats:" + stat.get("type") + ":" + stat.get("counter") + ":" + stat.get("kingdom"));
                }
            }
            return Reply.json(Json.obj("status", "ok"));
        }
        if (res.equals("nps")) {
            return Reply.json(Json.obj("url", java.net.URLEncoder.encode(StandInServer.getBaseUrl() + "/pages/survey",
                    StandardCharsets.UTF_8)));
        }
        if (res.equals("users") && "validate_phone_number".equals(sub)) {
            return Reply.json(Json.obj("status", "validated"));
        }

        User me = authenticate(r);
        if (res.equals("users") && m.equals("GET") && (sub == null || sub.equals("matching_fbids"))) {
            // looked up before anyone is logged in (Facebook log in asks who has the account first)
            return sub == null ? getUsers(r, me) : users(r, me, parts);
        }
        if (me == null) {
            return Reply.text(401, "unauthorized");
        }
        switch (res) {
            case "users":
                return users(r, me, parts);
            case "games":
                if (sub == null) {
                    return m.equals("POST") ? createGame(r, me) : Reply.xml(syncDocument(r, me));
                }
                return game(r, me, parts);
            case "moves":
                return move(r, me);
            case "chat_messages":
                return chat(r, me);
            case "logs":
                StandInServer.count("logs");
                return Reply.xml("<log><id>" + nextId() + "</id></log>");
            case "avatars":
                return avatars(r, me);
            case "user_data":
                return Reply.json(userData(me));
            case "xp":
                me.mXp = parseLong(r.param("xp"), me.mXp);
                me.mLevel = parseLong(r.param("level"), me.mLevel);
                return Reply.json(userData(me));
            case "checkin":
                return checkin(r, me);
            case "coin_products":
                return "packages".equals(sub) ? Reply.json(packages(me)) : Reply.json(coinProducts());
            case "packages":
                return Reply.json(packages(me));
            case "mtx_products":
                return Reply.json(coinPacks());
            case "coin_transactions":
                return buyWithCoins(r, me);
            case "inventory_items":
                return useItem(r, me);
            case "game_inventory":
                return gameInventory(r, me);
            case "stats":
                return Reply.json(Json.obj("sendkey", "sk" + (mNextSendKey++)));
            case "mtx_transactions":
                // real-money purchases are never verified here: the answer is always "not paid"
                return Reply.text(402, "unpaid");
            case "leaderboards":
                return leaderboards(r);
            case "whatsthephrase":
                return "gifting".equals(sub) ? sendGift(r, me) : acceptGifts(r, me);
            case "example":
                return Reply.text(200, "");
            case "tweeter":
                if ("create_from_client.json".equals(sub)) {
                    return Reply.text(403, "not linked");
                }
                if (sub == null) {
                    return new Reply(200, "text/html", "<html><body>Twitter is not available here.</body></html>");
                }
                return Reply.json(Json.obj());
            default:
                return Reply.text(404, "no such resource");
        }
    }

    private User authenticate(Request r) {
        String auth = r.header("Authorization");
        if (auth == null) {
            return null;
        }
        if (auth.startsWith("Basic ")) {
            auth = auth.substring(6);
        }
        String decoded;
        try {
            decoded = new String(Base64.getMimeDecoder().decode(auth.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        User user = byEmail(decoded.substring(0, colon));
        String password = decoded.substring(colon + 1);
        return user != null && (user.mPassword == null || user.mPassword.equals(password)) ? user : null;
    }

    private User byEmail(String email) {
        for (User user : mUsers.values()) {
            if (user.mEmail.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private User byName(String name) {
        for (User user : mUsers.values()) {
            if (user.mName.equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    private User byFbUid(long fbUid) {
        for (User user : mUsers.values()) {
            if (fbUid != 0 && user.mFbUid == fbUid) {
                return user;
            }
        }
        return null;
    }

    private Reply register(Request r) {
        String email = tag(r.mBody, "email");
        String name = tag(r.mBody, "name");
        String password = tag(r.mBody, "password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Reply.errors(422, "Email is invalid");
        }
        if (byEmail(email) != null) {
            return Reply.errors(422, "Email has already been taken");
        }
        if (name == null || name.trim().isEmpty()) {
            name = email.substring(0, email.indexOf('@'));
        }
        if (name.length() > MAX_NAME_LENGTH || byName(name) != null) {
            return Reply.text(412, "name too long or taken");
        }
        User user = new User();
        user.mId = nextId();
        user.mEmail = email.toLowerCase(Locale.US);
        user.mName = name;
        user.mPassword = password;
        String phone = tag(r.mBody, "phone-number");
        user.mPhone = phone == null ? "" : phone;
        mUsers.put(user.mId, user);
        Reply reply = Reply.xml(sessionXml("user", user));
        reply.mStatus = 201;
        return reply;
    }

    private Reply login(Request r) {
        String token = tag(r.mBody, "access_token");
        if (token != null) {
            long fbUid = fbUidOfToken(token);
            User user = byFbUid(fbUid);
            if (user == null) {
                // a Facebook log in with no account yet makes one
                user = new User();
                user.mId = nextId();
                user.mFbUid = fbUid;
                user.mEmail = "fb" + fbUid + "@localhost";
                user.mName = "Player" + user.mId;
                mUsers.put(user.mId, user);
            }
            return Reply.xml(sessionXml("user", user));
        }
        String email = tag(r.mBody, "login");
        String password = tag(r.mBody, "password");
        User user = email == null ? null : byEmail(email);
        if (user == null) {
            return Reply.text(404, "user not found");
        }
        if (user.mPassword == null || user.mPassword.isEmpty()) {
            user.mPassword = password;
        } else if (!user.mPassword.equals(password)) {
            return Reply.text(401, "wrong password");
        }
        String fbToken = r.header("X-Access-Token");
        if (fbToken != null && user.mFbUid == 0 && byFbUid(fbUidOfToken(fbToken)) == null) {
            // a log in made with a Facebook session attaches it to an account that has none
            user.mFbUid = fbUidOfToken(fbToken);
        }
        return Reply.xml(sessionXml("user", user));
    }

    /**
     * The Facebook stand-in signs in one local account, so every access token stands for that
     * account's Facebook id: -Dstandin.facebook.uid, default 100001 (the stand-in's account).
     */
    static long fbUidOfToken(String token) {
        return Long.getLong("standin.facebook.uid", 100001L);
    }

    private Reply getUsers(Request r, User me) {
        String id = r.param("id");
        if (id != null) {
            User user = mUsers.get(parseLong(id, -1));
            String fbToken = r.header("X-Access-Token");
            if (user != null && me == user && fbToken != null && user.mFbUid == 0) {
                User other = byFbUid(fbUidOfToken(fbToken));
                if (other != null && other != user) {
                    return Reply.text(412, "facebook account already attached");
                }
                user.mFbUid = fbUidOfToken(fbToken);
            }
            return user == null ? Reply.text(404, "user not found") : Reply.xml(userXml("user", user));
        }
        if (r.param("name") != null) {
            User user = byName(r.param("name"));
            return user == null ? Reply.text(404, "user not found") : Reply.xml(userXml("user", user));
        }
        List<User> found = new ArrayList<User>();
        for (String email : split(r.param("email_addresses"), ",")) {
            User user = byEmail(email);
            if (user != null) {
                found.add(user);
            }
        }
        for (String phone : split(r.param("phone_numbers"), ",")) {
            for (User user : mUsers.values()) {
                String digits = user.mPhone.replaceAll("\\D", "");
                if (!digits.isEmpty() && (digits.endsWith(phone) || phone.endsWith(digits))) {
                    found.add(user);
                }
            }
        }
        return found.isEmpty() ? Reply.text(404, "user not found") : Reply.xml(usersXml(found));
    }

    private Reply users(Request r, User me, String[] parts) {
        String sub = parts.length > 1 ? parts[1] : "";
        if (sub.equals("matching_fbids")) {
            List<User> found = new ArrayList<User>();
            for (String fbId : split(r.param("fb_ids"), ",")) {
                User user = byFbUid(parseLong(fbId, 0));
                if (user != null) {
                    found.add(user);
                }
            }
            return Reply.xml(usersXml(found));
        }
        if (sub.equals("preview_merge.json")) {
            User other = mergeSource(r.form());
            if (other == null || other == me) {
                return Reply.text(401, "cannot merge");
            }
            List<Object> pair = new ArrayList<Object>();
            pair.add(Json.obj("id", me.mId, "login", me.mEmail, "name", me.mName));
            pair.add(Json.obj("id", other.mId, "login", other.mEmail, "name", other.mName));
            return Reply.json(pair);
        }
        if (sub.equals("merge.json")) {
            User other = mergeSource(r.form());
            if (other == null || other == me) {
                return Reply.text(401, "cannot merge");
            }
            for (Game game : mGames.values()) {
                if (game.mCreatedBy == other.mId) {
                    game.mCreatedBy = me.mId;
                }
                if (game.mOpponent == other.mId) {
                    game.mOpponent = me.mId;
                }
            }
            for (Move move : mMoves) {
                if (move.mUserId == other.mId) {
                    move.mUserId = me.mId;
                }
            }
            me.mCoins += other.mCoins;
            if (me.mFbUid == 0) {
                me.mFbUid = other.mFbUid;
            }
            mUsers.remove(other.mId);
            me.mMergeLocked = true;
            return Reply.text(200, "");
        }
        User user = mUsers.get(parseLong(sub, -1));
        if (user == null) {
            return Reply.text(404, "user not found");
        }
        if (user == me && me.mMergeLocked) {
            // the first look at a merged account answers that the merge is still locked
            me.mMergeLocked = false;
            return Reply.text(418, "merge in progress");
        }
        if (r.mMethod.equals("PUT")) {
            if (user != me) {
                return Reply.text(401, "not your account");
            }
            Map<String, String> form = r.form();
            String name = form.get("user[name]");
            if (name != null && !name.isEmpty() && !name.equalsIgnoreCase(me.mName)) {
                if (name.length() > MAX_NAME_LENGTH || byName(name) != null) {
                    return Reply.errors(422, "Name has already been taken");
                }
                me.mName = name;
            }
            String login = form.get("user[login]");
            if (login != null && !login.isEmpty() && !login.equalsIgnoreCase(me.mEmail)) {
                if (byEmail(login) != null) {
                    return Reply.errors(422, "Email has already been taken");
                }
                me.mEmail = login.toLowerCase(Locale.US);
            }
            if (form.get("user[password]") != null && !form.get("user[password]").isEmpty()) {
                me.mPassword = form.get("user[password]");
            }
            if (form.get("user[phone_number]") != null) {
                me.mPhone = form.get("user[phone_number]");
            }
        }
        return Reply.xml(userXml("user", user));
    }

    private User mergeSource(Map<String, String> params) {
        if (params.get("merge_token") != null) {
            return byFbUid(fbUidOfToken(params.get("merge_token")));
        }
        User user = params.get("merge_login") == null ? null : byEmail(params.get("merge_login"));
        if (user != null && user.mPassword != null && !user.mPassword.equals(params.get("merge_password"))) {
            return null;
        }
        return user;
    }

    private Reply createGame(Request r, User me) {
        String createType = r.param("create_type");
        long opponentId = parseLong(r.param("opponent_id"), -1);
        Game game = null;
        if (opponentId <= 0 && !"PassAndPlay".equals(createType)) {
            // random opponent: join a game another user is waiting in, else wait
            for (Game waiting : mGames.values()) {
                if (waiting.mMatchmaking && waiting.mCreatedBy != me.mId) {
                    waiting.mMatchmaking = false;
                    waiting.mWasMatchmaking = true;
                    waiting.mOpponent = me.mId;
                    game = waiting;
                    break;
                }
            }
            if (game == null) {
                game = newGame(me, tag(r.mBody, "game_data"));
                game.mMatchmaking = true;
            }
        } else {
            if (opponentId > 0 && !mUsers.containsKey(opponentId) && !"PassAndPlay".equals(createType)) {
                return Reply.text(404, "opponent not found");
            }
            game = newGame(me, tag(r.mBody, "game_data"));
            game.mOpponent = opponentId;
            game.mPassAndPlay = "PassAndPlay".equals(createType);
        }
        Reply reply = Reply.xml(gameXml(game));
        reply.mStatus = 201;
        return reply;
    }

    private Game newGame(User me, String gameData) {
        Game game = new Game();
        game.mId = nextId();
        game.mCreatedBy = me.mId;
        game.mSeed = (long) (Math.random() * Integer.MAX_VALUE);
        game.mGameData = gameData;
        mGames.put(game.mId, game);
        return game;
    }

    private Reply game(Request r, User me, String[] parts) {
        Game game = mGames.get(parseLong(parts[1], -1));
        if (game == null || !inGame(game, me)) {
            return Reply.text(404, "game not found");
        }
        if (parts.length > 2 && parts[2].equals("nudge")) {
            // the nudged player's next sync carries the nudge time (epoch seconds) in the game data
            String data = game.mGameData == null ? "" : game.mGameData.trim();
            String nudged = "\"nudged\":\"" + System.currentTimeMillis() / 1000 + "\"";
            game.mGameData = data.startsWith("{") && !data.equals("{}") ? "{" + nudged + "," + data.substring(1) : "{" + nudged + "}";
            return Reply.text(200, "");
        }
        StringBuilder sb = new StringBuilder("<games>").append(gameXml(game)).append("<moves>");
        for (Move move : mMoves) {
            if (move.mGameId == game.mId) {
                sb.append(moveXml(move));
            }
        }
        sb.append("</moves><chat-messages>");
        for (Chat chat : mChats) {
            if (chat.mGameId == game.mId) {
                sb.append(chatXml(chat));
            }
        }
        return Reply.xml(sb.append("</chat-messages></games>").toString());
    }

    private static boolean inGame(Game game, User user) {
        return game.mCreatedBy == user.mId || game.mOpponent == user.mId;
    }

    /** The sync: the user's games (open-seat ones first), then new moves and chat messages, then the user. */
    private String syncDocument(Request r, User me) {
        long movesSince = parseLong(r.param("moves_since"), 0);
        long chatsSince = parseLong(r.param("chat_messages_since"), 0);
        StringBuilder sb = new StringBuilder("<games>");
        Set<Long> firstSeen = new HashSet<Long>();
        for (int pass = 0; pass < 2; pass++) {
            // the parser keeps the previous game's opponent when a game has none, so those go first
            for (Game game : mGames.values()) {
                if (inGame(game, me) && (game.mOpponent <= 0) == (pass == 0)) {
                    sb.append(gameXml(game));
                    if (me.mSeenGames.add(game.mId)) {
                        firstSeen.add(game.mId);
                    }
                }
            }
        }
        sb.append("<moves>");
        for (Move move : mMoves) {
            Game game = mGames.get(move.mGameId);
            if (game != null && inGame(game, me) && (move.mId > movesSince || firstSeen.contains(game.mId))) {
                sb.append(moveXml(move));
            }
        }
        sb.append("</moves><chat-messages>");
        for (Chat chat : mChats) {
            Game game = mGames.get(chat.mGameId);
            if (game != null && inGame(game, me) && (chat.mId > chatsSince || firstSeen.contains(game.mId))) {
                sb.append(chatXml(chat));
            }
        }
        sb.append("</chat-messages>");
        sb.append(sessionXml("current-user", me));
        return sb.append("</games>").toString();
    }

    private Reply move(Request r, User me) {
        Game game = mGames.get(parseLong(tag(r.mBody, "game-id"), -1));
        if (game == null || !inGame(game, me)) {
            return Reply.text(404, "game not found");
        }
        int index = (int) parseLong(tag(r.mBody, "move-index"), -1);
        for (Move other : mMoves) {
            if (other.mGameId == game.mId && other.mIndex == index) {
                return Reply.text(412, "move index already played");
            }
        }
        Move move = new Move();
        move.mId = nextId();
        move.mGameId = game.mId;
        move.mUserId = me.mId;
        move.mIndex = index;
        move.mFromX = tag(r.mBody, "from-x");
        move.mToX = tag(r.mBody, "to-x");
        move.mFromY = tag(r.mBody, "from-y");
        move.mToY = tag(r.mBody, "to-y");
        move.mPromoted = tag(r.mBody, "promoted");
        move.mText = tag(r.mBody, "text");
        move.mChecksum = tag(r.mBody, "board-checksum");
        mMoves.add(move);
        Reply reply = Reply.xml(moveXml(move));
        reply.mStatus = 201;
        return reply;
    }

    private Reply chat(Request r, User me) {
        Game game = mGames.get(parseLong(tag(r.mBody, "game-id"), -1));
        if (game == null || !inGame(game, me)) {
            return Reply.text(404, "game not found");
        }
        Chat chat = new Chat();
        chat.mId = nextId();
        chat.mGameId = game.mId;
        chat.mUserId = me.mId;
        chat.mMessage = tag(r.mBody, "message");
        chat.mCode = tag(r.mBody, "code");
        mChats.add(chat);
        Reply reply = Reply.xml(chatXml(chat));
        reply.mStatus = 201;
        return reply;
    }

    private Reply avatars(Request r, User me) {
        if (r.mMethod.equals("POST")) {
            me.mAvatar = r.param("avatar");
            return Reply.text(200, "");
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (String id : split(r.param("user_ids"), ";")) {
            User user = mUsers.get(parseLong(id, -1));
            if (user != null && user.mAvatar != null) {
                map.put(id, user.mAvatar);
            }
        }
        return Reply.json(map);
    }

    private Reply checkin(Request r, User me) {
        if (r.mMethod.equals("POST")) {
            me.mWatching = r.param("game_id") == null ? null : parseLong(r.param("game_id"), -1);
            return Reply.xml("<checkin><user-id>" + me.mId + "</user-id></checkin>");
        }
        if (r.mMethod.equals("DELETE")) {
            me.mWatching = null;
            return Reply.xml("<checkin><user-id>" + me.mId + "</user-id></checkin>");
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (String id : split(r.param("user_ids"), ";")) {
            User user = mUsers.get(parseLong(id, -1));
            map.put(id, user == null ? null : user.mWatching);
        }
        return Reply.json(map);
    }

    private Map<String, Object> userData(User me) {
        StringBuilder inventory = new StringBuilder();
        for (Map.Entry<String, Integer> item : me.mInventory.entrySet()) {
            for (int i = 0; i < item.getValue(); i++) {
                inventory.append(inventory.length() > 0 ? "," : "").append(item.getKey());
            }
        }
        Map<String, Object> opponents = new LinkedHashMap<String, Object>();
        for (Game game : mGames.values()) {
            long other = game.mCreatedBy == me.mId ? game.mOpponent : game.mCreatedBy;
            if (inGame(game, me) && mUsers.containsKey(other)) {
                opponents.put(String.valueOf(other), mUsers.get(other).mName);
            }
        }
        return Json.obj("xp", me.mXp, "level", me.mLevel, "coin", me.mCoins, "inventory_items", inventory.toString(),
                "purchased_items", String.join(",", me.mPurchased), "recent_opponents", opponents,
                "pending_gifts", new LinkedHashMap<String, Object>(me.mPendingGifts));
    }

    // ---- coin store: products bought with coins, packages of products, coin packs (real money) ----

    private static final String[][] PRODUCTS = {
        // identifier, name, coin cost, type
        {"com.meldelix.gswf.powerups.extra_time", "Extra Time", "10", "powerup"},
        {"com.meldelix.gswf.powerups.reveal_letter", "Reveal a Letter", "20", "powerup"},
        {"com.meldelix.gswf.vowels.free_vowel", "Free Vowel", "5", "vowel"},
    };

    private static List<Object> coinProducts() {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < PRODUCTS.length; i++) {
            list.add(Json.obj("product_name", PRODUCTS[i][1], "product_identifier", PRODUCTS[i][0],
                    "description", PRODUCTS[i][1], "store_image_url", "", "store_priority", i + 1,
                    "inventory_quantity", 1, "coin_cost", Integer.parseInt(PRODUCTS[i][2]),
                    "coin_msrp", Integer.parseInt(PRODUCTS[i][2]), "available_start", "null", "available_end", "null",
                    "expires_at", "null", "updated_at", iso(new Date(0)), "product_type", PRODUCTS[i][3],
                    "one_use", Boolean.TRUE, "hot", Boolean.FALSE, "sale", Boolean.FALSE, "hidden", Boolean.FALSE));
        }
        return list;
    }

    private static List<Object> packages(User me) {
        List<Object> products = new ArrayList<Object>();
        products.add(Json.obj("product_identifier", PRODUCTS[0][0], "product_name", PRODUCTS[0][1], "quantity", 3,
                "updated_at", iso(new Date(0))));
        products.add(Json.obj("product_identifier", PRODUCTS[1][0], "product_name", PRODUCTS[1][1], "quantity", 2,
                "updated_at", iso(new Date(0))));
        List<Object> list = new ArrayList<Object>();
        list.add(Json.obj("package_identifier", "com.meldelix.gswf.packages.starter", "package_name", "Starter Pack",
                "description", "Three extra times and two letters", "store_priority", 1, "coin_cost", 60,
                "on_sale_cost", 60, "on_sale", Boolean.FALSE, "on_sale_until", "null",
                "purchased", me.mPackages.contains("com.meldelix.gswf.packages.starter"), "one_buy", Boolean.FALSE,
                "is_new", Boolean.TRUE, "description_image", "", "thumbnail_image", "", "store_tab", "powerups",
                "store_subtab", "", "available_start", "null", "available_end", "null", "mtx_identifier", "com.meldelix.gswf.mtx.starter",
                "usd_cost", 1.99, "package_products", products));
        return list;
    }

    private static List<Object> coinPacks() {
        List<Object> list = new ArrayList<Object>();
        int[] quantities = {100, 500};
        double[] prices = {0.99, 3.99};
        for (int i = 0; i < quantities.length; i++) {
            // the id ends in the pack's number (1 to 7), which picks its picture in the store
            list.add(Json.obj("product_identifier", "com.meldelix.gswf.coins." + (i + 1), "store_image_url", "",
                    "product_name", quantities[i] + " Coins", "description", null, "store_priority", i + 1,
                    "coin_quantity", quantities[i], "hot", Boolean.FALSE, "sale", Boolean.FALSE,
                    "hidden", Boolean.FALSE, "store_price_usd", prices[i]));
        }
        return list;
    }

    private Reply buyWithCoins(Request r, User me) {
        String productId = r.param("product_identifier");
        String packageId = r.param("package_identifier");
        if (packageId != null) {
            if (!packageId.equals("com.meldelix.gswf.packages.starter")) {
                return Reply.text(404, "no such package");
            }
            if (me.mCoins < 60) {
                return Reply.text(412, "not enough coins");
            }
            me.mCoins -= 60;
            me.mPackages.add(packageId);
            List<Object> purchased = new ArrayList<Object>();
            for (int i = 0; i < 3; i++) {
                purchased.add(PRODUCTS[0][0]);
                addItem(me, PRODUCTS[0][0], 1);
            }
            for (int i = 0; i < 2; i++) {
                purchased.add(PRODUCTS[1][0]);
                addItem(me, PRODUCTS[1][0], 1);
            }
            return Reply.json(Json.obj("coin_balance", me.mCoins, "coin_adjustment", -60, "user_id", me.mId,
                    "package_identifier", packageId, "purchased", purchased));
        }
        for (String[] product : PRODUCTS) {
            if (product[0].equals(productId)) {
                int cost = Integer.parseInt(product[2]);
                if (me.mCoins < cost) {
                    return Reply.text(412, "not enough coins");
                }
                me.mCoins -= cost;
                addItem(me, productId, 1);
                return Reply.json(Json.obj("coin_balance", me.mCoins, "coin_adjustment", -cost, "user_id", me.mId,
                        "transactable", Json.obj("product_identifier", productId,
                                "inventory_quantity", me.mInventory.get(productId))));
            }
        }
        return Reply.text(404, "no such product");
    }

    private static void addItem(User me, String productId, int quantity) {
        me.mPurchased.add(productId);
        Integer have = me.mInventory.get(productId);
        me.mInventory.put(productId, (have == null ? 0 : have) + quantity);
    }

    private Reply useItem(Request r, User me) {
        String productId = r.param("product_identifier");
        Integer have = me.mInventory.get(productId);
        if (have == null || have <= 0) {
            return Reply.text(412, "item not in inventory");
        }
        me.mInventory.put(productId, have - 1);
        mUsedItems.add(Json.obj("product_identifier", productId, "game_id", parseLong(r.param("game_id"), -1),
                "user_id", me.mId, "product_type", "powerup", "platform", "android"));
        return Reply.json(Json.obj("status", "used", "remaining", have - 1));
    }

    private final List<Object> mUsedItems = new ArrayList<Object>();

    /** The items used in one game, as a JSON array of {product_identifier, game_id, user_id, product_type, platform}. */
    @SuppressWarnings("unchecked")
    private Reply gameInventory(Request r, User me) {
        long gameId = parseLong(r.param("game_id"), -1);
        List<Object> list = new ArrayList<Object>();
        for (Object item : mUsedItems) {
            if (((Map<String, Object>) item).get("game_id").equals(gameId)) {
                list.add(item);
            }
        }
        return Reply.json(list);
    }

    private Reply leaderboards(Request r) {
        Map<String, Object> board = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, String> param : r.mQuery.entrySet()) {
            if (param.getKey().equals("game_type") || param.getKey().equals("device_token")) {
                continue;
            }
            boolean facebook = param.getKey().contains("fb") || param.getKey().contains("facebook");
            for (String id : split(param.getValue(), ",")) {
                User user = facebook ? byFbUid(parseLong(id, 0)) : mUsers.get(parseLong(id, -1));
                if (user == null) {
                    continue;
                }
                int games = 0;
                long opponent = user.mId;
                for (Game game : mGames.values()) {
                    if (inGame(game, user)) {
                        games++;
                        opponent = game.mCreatedBy == user.mId && game.mOpponent > 0 ? game.mOpponent : game.mCreatedBy;
                    }
                }
                User other = mUsers.get(opponent);
                board.put(String.valueOf(user.mId), Json.obj("gwf_id", user.mId, "fb_id", user.mFbUid, "key", board.size() + 1,
                        "opponent", Json.obj("gwf_id", opponent, "name", other == null ? "" : other.mName),
                        "games", String.valueOf(games)));
            }
        }
        return Reply.json(board);
    }

    private Reply sendGift(Request r, User me) {
        User receiver = mUsers.get(parseLong(r.param("receiver_id"), -1));
        int giftId = (int) parseLong(r.param("gift_id"), -1);
        if (receiver == null || giftId < 0) {
            return Reply.json(Json.obj("result", 0));
        }
        Map<String, Object> fromMe = receiver.mPendingGifts.get(String.valueOf(me.mId));
        if (fromMe == null) {
            fromMe = new LinkedHashMap<String, Object>();
            receiver.mPendingGifts.put(String.valueOf(me.mId), fromMe);
        }
        fromMe.put(String.valueOf(System.nanoTime()), (long) giftId);
        return Reply.json(Json.obj("result", 1, "gift_id", giftId));
    }

    @SuppressWarnings("unchecked")
    private Reply acceptGifts(Request r, User me) {
        Map<String, Object> cache = Json.parseObject(r.param("cache"));
        Map<String, Object> accepted = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> sender : cache.entrySet()) {
            Map<String, Object> pending = me.mPendingGifts.get(sender.getKey());
            if (pending == null || !(sender.getValue() instanceof Map)) {
                continue;
            }
            Map<String, Object> taken = new LinkedHashMap<String, Object>();
            for (String stamp : ((Map<String, Object>) sender.getValue()).keySet()) {
                if (pending.containsKey(stamp)) {
                    taken.put(stamp, pending.remove(stamp));
                }
            }
            if (pending.isEmpty()) {
                me.mPendingGifts.remove(sender.getKey());
            }
            accepted.put(sender.getKey(), taken);
        }
        return Reply.json(Json.obj("result", 1, "gifts_dict", accepted));
    }

    /** Server config values; a test may add or change values (StandInServer.putConfig). */
    final Map<String, Object> mConfig = Json.obj("EnableCoinStore", "YES", "EnablePatcher", "NO");

    synchronized Map<String, Object> config() {
        return new LinkedHashMap<String, Object>(mConfig);
    }

    /** Patch files by path under <base>/patch/asset/ (StandInServer.putPatchFile). */
    final Map<String, String> mPatchFiles = new LinkedHashMap<String, String>();

    /** A patch file, or the table of contents (toc.json) computed from the files held. */
    synchronized Reply patch(String name) {
        if (name.equals("toc.json")) {
            List<Object> files = new ArrayList<Object>();
            for (Map.Entry<String, String> file : mPatchFiles.entrySet()) {
                byte[] bytes = file.getValue().getBytes(StandardCharsets.UTF_8);
                files.add(Json.obj("path", file.getKey(), "size", bytes.length, "md5", md5(bytes)));
            }
            return Reply.json(Json.obj("files", files));
        }
        String text = mPatchFiles.get(name);
        return text == null ? Reply.text(404, "no such file") : new Reply(200, "application/octet-stream", text);
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- economy HTTP API (<base>/economy/<function>), player found by the me_zid header ----

    private static final String[] GOODS = {"prize_trophy", "category_movies", "com.meldelix.gswf.powerups.extra_time"};

    synchronized Reply economy(Request r, String function) {
        User player = mecoPlayer(r.header("me_zid"));
        Map<String, Object> body = Json.parseObject(r.mBody);
        switch (function) {
            case "catalog":
                return Reply.json(Json.obj("catalog", catalog()));
            case "currencies_and_goods":
                return Reply.json(currenciesAndGoods());
            case "startup": {
                Map<String, Object> startup = currenciesAndGoods();
                startup.put("catalog", catalog());
                startup.put("player", mecoPlayerJson(player, r.header("me_zid")));
                startup.put("player_messages", mecoMessages(player, r.header("acknowledged_player_messages")));
                return Reply.json(startup);
            }
            case "account":
            case "players/map":
                return Reply.json(Json.obj("player", mecoPlayerJson(player, r.header("me_zid"))));
            case "virtual_transactions":
                return virtualTransaction(player, r.header("me_zid"), body);
            case "transactions":
            case "transactions/screen":
                // real-money purchases answer unpaid: no grant, no digest
                return new Reply(402, "application/json", Json.write(Json.obj("error", "unpaid")));
            case "prepare_incentive":
                return Reply.json(Json.obj("incentive", body.get("incentive")));
            default:
                return new Reply(404, "application/json", Json.write(Json.obj("error", "unknown function")));
        }
    }

    private final Map<String, User> mMecoPlayers = new LinkedHashMap<String, User>();

    private User mecoPlayer(String zid) {
        String key = zid == null ? "0" : zid;
        User player = mMecoPlayers.get(key);
        if (player == null) {
            player = new User();
            mMecoPlayers.put(key, player);
        }
        return player;
    }

    private static Map<String, Object> mecoPlayerJson(User player, String zid) {
        List<Object> balance = new ArrayList<Object>();
        balance.add(player.mMecoCoins);
        return Json.obj("balance", balance, "inventory", new LinkedHashMap<String, Object>(player.mGoods),
                "zid", zid == null ? "0" : zid);
    }

    private static Map<String, Object> currenciesAndGoods() {
        List<Object> goods = new ArrayList<Object>();
        for (int i = 0; i < GOODS.length; i++) {
            String good = GOODS[i];
            // a prize's id, which the engine and gifts name it by, is its place in GOODS
            String xData = good.startsWith("prize_") ? Json.write(Json.obj("prize_id", i + 1)) : "{}";
            goods.add(Json.obj("good_code", good, "name", good, "x_data", xData, "durable", good.startsWith("prize_"),
                    "good_type", good.startsWith("prize_") ? "Prize" : good.startsWith("category_") ? "Category" : "Custom"));
        }
        return Json.obj("codes", list("coin"), "singular_names", list("Coin"), "plural_names", list("Coins"),
                "number_of_virtual_currencies", 1, "goods", goods);
    }

    private static Map<String, Object> catalog() {
        List<Object> categories = new ArrayList<Object>();
        for (String code : new String[] {"power_ups", "coin_packs", "gifts", "miscellaneous", "com.meldelix.economy.incentives"}) {
            categories.add(Json.obj("category_code", code, "name", code, "description", ""));
        }
        List<Object> items = new ArrayList<Object>();
        Map<String, Object> powerUp = item("com.meldelix.gswf.powerups.extra_time", "Extra Time", "power_ups", 10, -10,
                Json.obj("com.meldelix.gswf.powerups.extra_time", 1));
        powerUp.put("stereotype", "spend");
        powerUp.put("free", Boolean.TRUE);     // spent, not bought: its coin adjustment is taken, not its price
        items.add(powerUp);
        items.add(item("com.meldelix.gswf.gifts.trophy", "Trophy", "gifts", 5, 0, Json.obj("prize_trophy", 1)));
        Map<String, Object> pack = item("com.meldelix.gswf.coins.100", "100 Coins", "coin_packs", 0, 100, Json.obj());
        pack.put("real_purchase_required", Boolean.TRUE);
        pack.put("real_purchase_available", Boolean.TRUE);
        pack.put("unit_price_currency_code", "USD");
        pack.put("unit_price_amount", 0.99);
        pack.put("localized_unit_price_currency_code", "USD");
        pack.put("localized_unit_price_amount", 0.99);
        items.add(pack);
        for (String data : new String[] {"proto_global", "proto_spinner", "proto_spinner_block"}) {
            Map<String, Object> dataItem = item("com.meldelix.gswf.data." + data, data, "miscellaneous", 0, 0, Json.obj());
            dataItem.put("x_data", Json.write(Json.obj("protos", new ArrayList<Object>())));
            dataItem.put("stereotype", "reward");
            items.add(dataItem);
        }
        return Json.obj("categories", categories, "campaigns", new ArrayList<Object>(), "items", items);
    }

    private static Map<String, Object> item(String code, String name, String category, long coinPrice, long coinGrant,
            Map<String, Object> goods) {
        List<Object> goodAdjustments = new ArrayList<Object>();
        if (!goods.isEmpty()) {
            goodAdjustments.add(goods);
        }
        return Json.obj("processor_sku", code, "original_processor_sku", code, "item_code", code, "variant_code", "default", "name", name,
                "description", name, "category_code", category, "updated_at", iso(new Date(0)),
                "virtual_purchase_required", coinPrice > 0, "virtual_purchase_available", coinPrice > 0,
                "free", coinPrice == 0 && coinGrant == 0, "priority", 1,
                "virtual_prices", list(coinPrice), "original_virtual_prices", list(coinPrice),
                "virtual_currency_adjustments", list(coinGrant), "good_adjustments", goodAdjustments,
                "x_data", "{}", "tags", new ArrayList<Object>());
    }

    /**
     * Applies a virtual transaction and answers with the adjustments made to the sender. An item
     * transaction (processor_sku, variant_code, quantity, the price's currency ordinal when it has a
     * price) is worked out from this server's catalog: minus price times quantity, plus the item's
     * grants times quantity. Any other transaction carries its own adjustments. With a receiver_zid
     * the grants go to the receiver with a player message (a gift, or a transfer the sender pays).
     * A sender left with a negative balance or good is refused with 428.
     */
    @SuppressWarnings("unchecked")
    private Reply virtualTransaction(User player, String zid, Map<String, Object> body) {
        Object value = body.get("virtual_transaction");
        Map<String, Object> t = value instanceof Map ? (Map<String, Object>) value : Json.obj();
        Object sku = t.get("processor_sku");
        Object receiver = t.get("receiver_zid");
        long coins = 0;
        long grantedCoins;
        Map<String, Long> goods = new LinkedHashMap<String, Long>();
        Map<String, Long> grantedGoods = new LinkedHashMap<String, Long>();
        String title = "Transfer";
        if (sku != null) {
            Map<String, Object> item = null;
            for (Object candidate : (List<Object>) catalog().get("items")) {
                Map<String, Object> c = (Map<String, Object>) candidate;
                if (sku.equals(c.get("processor_sku")) && java.util.Objects.equals(c.get("variant_code"), t.get("variant_code"))) {
                    item = c;
                }
            }
            if (item == null) {
                return new Reply(428, "application/json", Json.write(Json.obj("error", "unknown item")));
            }
            long quantity = t.get("quantity") instanceof Number ? ((Number) t.get("quantity")).longValue() : 1;
            Object ordinal = t.get("virtual_currency_price_ordinal");
            if (ordinal instanceof Number && !Boolean.TRUE.equals(item.get("free"))) {
                coins -= ((Number) ((List<Object>) item.get("virtual_prices")).get(((Number) ordinal).intValue())).longValue() * quantity;
            }
            grantedCoins = ((Number) ((List<Object>) item.get("virtual_currency_adjustments")).get(0)).longValue() * quantity;
            for (Object entry : (List<Object>) item.get("good_adjustments")) {
                for (Map.Entry<String, Object> good : ((Map<String, Object>) entry).entrySet()) {
                    grantedGoods.put(good.getKey(), ((Number) good.getValue()).longValue() * quantity);
                }
            }
            title = (String) item.get("name");
        } else {
            Object currency = t.get("virtual_currency_adjustments");
            grantedCoins = currency instanceof List && !((List<Object>) currency).isEmpty()
                    && ((List<Object>) currency).get(0) instanceof Number ? ((Number) ((List<Object>) currency).get(0)).longValue() : 0;
            Object adjustments = t.get("good_adjustments");
            for (Object entry : adjustments instanceof List ? (List<Object>) adjustments : new ArrayList<Object>()) {
                if (!(entry instanceof Map)) {
                    continue;
                }
                for (Map.Entry<String, Object> good : ((Map<String, Object>) entry).entrySet()) {
                    Object qty = good.getValue() instanceof Map ? ((Map<String, Object>) good.getValue()).get("qty") : good.getValue();
                    grantedGoods.put(good.getKey(), qty instanceof Number ? ((Number) qty).longValue() : 0);
                }
            }
            if (receiver != null) {
                // a transfer: the sender gives what the receiver gets
                coins -= grantedCoins;
                for (Map.Entry<String, Long> good : grantedGoods.entrySet()) {
                    goods.put(good.getKey(), -good.getValue());
                }
            }
        }
        if (receiver == null) {
            coins += grantedCoins;
            goods.putAll(grantedGoods);
        }
        if (player.mMecoCoins + coins < 0) {
            return new Reply(428, "application/json", Json.write(Json.obj("error", "insufficient balance")));
        }
        for (Map.Entry<String, Long> good : goods.entrySet()) {
            if (quantity(player, good.getKey()) + good.getValue() < 0) {
                return new Reply(428, "application/json", Json.write(Json.obj("error", "insufficient goods")));
            }
        }
        player.mMecoCoins += coins;
        List<Object> goodsOut = new ArrayList<Object>();
        for (Map.Entry<String, Long> good : goods.entrySet()) {
            player.mGoods.put(good.getKey(), quantity(player, good.getKey()) + good.getValue());
            goodsOut.add(Json.obj(good.getKey(), good.getValue()));
        }
        if (receiver != null) {
            User to = mecoPlayer(String.valueOf(receiver));
            to.mMecoCoins += grantedCoins;
            List<Object> grantsOut = new ArrayList<Object>();
            for (Map.Entry<String, Long> good : grantedGoods.entrySet()) {
                to.mGoods.put(good.getKey(), quantity(to, good.getKey()) + good.getValue());
                grantsOut.add(Json.obj(good.getKey(), good.getValue()));
            }
            to.mMecoMessages.put("message-" + nextId(), Json.obj("date", iso(new Date()),
                    "type", sku != null ? "player_gift" : "player_transfer", "title", title, "message", title,
                    "sending_player_zid", parseLong(zid, 0), "currency_adjustments", list(grantedCoins), "good_adjustments", grantsOut));
        }
        return Reply.json(Json.obj("virtual_transaction", Json.obj("transaction_identifier", t.get("transaction_identifier"),
                "virtual_currency_adjustments", list(coins), "good_adjustments", goodsOut,
                "good_adjustment_expiries", new ArrayList<Object>()), "player", mecoPlayerJson(player, zid)));
    }

    private static long quantity(User player, String good) {
        Object have = player.mGoods.get(good);
        return have instanceof Number ? ((Number) have).longValue() : 0;
    }

    /** The player's messages whose codes the client has not acknowledged (comma list in a header). */
    private static Map<String, Object> mecoMessages(User player, String acknowledged) {
        Map<String, Object> messages = new LinkedHashMap<String, Object>(player.mMecoMessages);
        for (String code : split(acknowledged, ",")) {
            messages.remove(code);
        }
        return messages;
    }

    // ---- XML of the answers ----

    private String userXml(String tag, User user) {
        StringBuilder sb = new StringBuilder("<").append(tag).append(">");
        el(sb, "id", user.mId);
        el(sb, "name", user.mName);
        el(sb, "email", user.mEmail);
        el(sb, "created-at", iso(user.mCreatedAt));
        el(sb, "phone-number", user.mPhone);
        if (user.mFbUid != 0) {
            el(sb, "fb_uid", user.mFbUid);
        }
        el(sb, "features", System.getProperty("standin.features"));     // server features the app turns on
        for (Map.Entry<String, String> element : user.mElements.entrySet()) {
            el(sb, element.getKey(), element.getValue());
        }
        return sb.append("</").append(tag).append(">").toString();
    }

    /** The signed-in user, with the session token the economy and DAPI services take. */
    private String sessionXml(String tag, User user) {
        String xml = userXml(tag, user);
        return xml.substring(0, xml.length() - tag.length() - 3) + "<dapi_session_token>"
                + DapiService.tokenFor(String.valueOf(user.mId)) + "</dapi_session_token></" + tag + ">";
    }

    private String usersXml(List<User> users) {
        StringBuilder sb = new StringBuilder("<users>");
        for (User user : users) {
            sb.append(userXml("user", user));
        }
        return sb.append("</users>").toString();
    }

    private String gameXml(Game game) {
        StringBuilder sb = new StringBuilder("<game>");
        el(sb, "id", game.mId);
        el(sb, "created-by-user-id", game.mCreatedBy);
        el(sb, "created-at", iso(game.mCreatedAt));
        el(sb, "is-matchmaking", game.mMatchmaking);
        el(sb, "was-matchmaking", game.mWasMatchmaking);
        el(sb, "random-seed", game.mSeed);
        el(sb, "game_data", game.mGameData == null ? "" : game.mGameData);
        sb.append("<users>");
        for (long id : new long[] {game.mCreatedBy, game.mOpponent}) {
            User user = mUsers.get(id);
            if (game.mPassAndPlay && id == game.mOpponent) {
                sb.append("<user><id>").append(id).append("</id><name>Player 2</name></user>");
            } else if (user != null) {
                sb.append("<user>");
                el(sb, "id", user.mId);
                el(sb, "name", user.mName);
                sb.append("</user>");
            }
        }
        return sb.append("</users></game>").toString();
    }

    private static String moveXml(Move move) {
        StringBuilder sb = new StringBuilder("<move>");
        el(sb, "id", move.mId);
        el(sb, "game-id", move.mGameId);
        el(sb, "user-id", move.mUserId);
        el(sb, "move-index", move.mIndex);
        el(sb, "created-at", iso(move.mCreatedAt));
        el(sb, "from-x", move.mFromX);
        el(sb, "to-x", move.mToX);
        el(sb, "from-y", move.mFromY);
        el(sb, "to-y", move.mToY);
        el(sb, "promoted", move.mPromoted);
        el(sb, "text", move.mText);
        el(sb, "board-checksum", move.mChecksum);
        return sb.append("</move>").toString();
    }

    private static String chatXml(Chat chat) {
        StringBuilder sb = new StringBuilder("<chat-message>");
        el(sb, "id", chat.mId);
        el(sb, "game-id", chat.mGameId);
        el(sb, "user-id", chat.mUserId);
        el(sb, "created-at", iso(chat.mCreatedAt));
        el(sb, "message", chat.mMessage == null ? "" : chat.mMessage);
        el(sb, "code", chat.mCode == null ? "0" : chat.mCode);
        return sb.append("</chat-message>").toString();
    }

    private static void el(StringBuilder sb, String name, Object value) {
        if (value != null) {
            sb.append('<').append(name).append('>').append(StandInServer.esc(String.valueOf(value)))
                    .append("</").append(name).append('>');
        }
    }

    // ---- small helpers ----

    /** Text of the first <name>..</name> (or null for none / <name/>), entities decoded. */
    static String tag(String xml, String name) {
        if (xml == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("<" + Pattern.quote(name) + "(?:\\s[^>]*)?>(.*?)</" + Pattern.quote(name) + ">",
                Pattern.DOTALL).matcher(xml);
        if (!matcher.find()) {
            return null;
        }
        String text = matcher.group(1);
        if (text.startsWith("<![CDATA[") && text.endsWith("]]>")) {
            return text.substring(9, text.length() - 3);
        }
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static long parseLong(String text, long fallback) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static List<String> split(String text, String separator) {
        List<String> parts = new ArrayList<String>();
        if (text != null) {
            for (String part : text.split(Pattern.quote(separator))) {
                if (!part.trim().isEmpty()) {
                    parts.add(part.trim());
                }
            }
        }
        return parts;
    }

    private static List<Object> list(Object... values) {
        List<Object> list = new ArrayList<Object>();
        for (Object value : values) {
            list.add(value);
        }
        return list;
    }
}
