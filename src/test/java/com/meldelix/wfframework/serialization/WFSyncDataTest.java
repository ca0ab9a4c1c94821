/*
 * Checks that the default serializer turns a server sync answer into games, moves and chat
 * messages, and that those objects survive a round trip through local storage. Each test parses
 * the XML with 7 as the current user's id, so the other listed user becomes a game's opponent.
 * Robolectric runs the tests and supplies the Android application that storage needs.
 */
package com.meldelix.wfframework.serialization;

import static org.junit.Assert.assertEquals;

import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFRemoteServiceSyncResult;
import com.meldelix.wfframework.localstorage.WFLocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WFSyncDataTest
{
    /** A sync answer as the server sends it: moves and chat messages sit inside "games". */
    private static final String SYNC = "<games>"
            + "<game><id>31</id><created-by-user-id>7</created-by-user-id><created-at>2026-12-01T10:00:00Z</created-at>"
            + "<users><user><id>7</id><name>me</name></user><user><id>9</id><name>Opal</name></user></users></game>"
            + "<moves><move><id>501</id><game-id>31</game-id><user-id>7</user-id><move-index>0</move-index>"
            + "<created-at>2026-12-01T10:01:00Z</created-at><text>B</text></move></moves>"
            + "<chat-messages><chat-message><id>61</id><game-id>31</game-id><user-id>9</user-id>"
            + "<created-at>2026-12-01T10:02:00Z</created-at><message>hi</message></chat-message></chat-messages>"
            + "</games>";

    /**
     * Passing 7 marks user 7 as the caller, which leaves user 9 as the only candidate opponent in
     * game 31.
     */
    private static WFRemoteServiceSyncResult parse()
    {
        return new WFDefaultSerializer().parseSyncData(SYNC, 7);
    }

    @Test
    public void syncAnswerGivesGamesMovesAndChat()
    {
        WFRemoteServiceSyncResult result = parse();
        WFGame game = result.getGames().get(0);
        assertEquals(31, game.getGameId());
        // Game 31 lists users 7 and 9, so the expected opponent is 9, the one whose id differs
        // from 7.
        assertEquals(9, game.getOpponentId());
        assertEquals("Opal", game.getOpponentName());
        assertEquals(0, result.getMoves().get(0).getMoveIndex());
        assertEquals("B", result.getMoves().get(0).getText());
        assertEquals("hi", result.getChatMessages().get(0).getMessage());
        assertEquals(9, result.getChatMessages().get(0).getUserId());
    }

    @Test
    public void gameWithoutOpponentDoesNotTakeThePreviousGamesOpponent()
    {
        // Game 32 lists only the current user, so it has no opponent to pick.
        String sync = "<games>"
                + "<game><id>31</id><users><user><id>7</id><name>me</name></user><user><id>9</id><name>Opal</name></user></users></game>"
                + "<game><id>32</id><users><user><id>7</id><name>me</name></user></users></game>"
                + "</games>";
        WFGame second = new WFDefaultSerializer().parseSyncData(sync, 7).getGames().get(1);
        assertEquals(32, second.getGameId());
        // Expecting -1 and null, not 9 and "Opal", proves that the opponent found for game 31 is
        // not carried into game 32.
        assertEquals(-1, second.getOpponentId());
        assertEquals(null, second.getOpponentName());
    }

    @Test
    public void storedGameMoveAndChatReadBack()
    {
        WFRemoteServiceSyncResult result = parse();
        WFLocalStorage storage = WFFramework.getLocalStorage();
        // Storage must be initialised with an application before any create or find call.
        storage.init(RuntimeEnvironment.getApplication(), "WFSyncDataTest", "wf-sync-test.db", 180);
        storage.createGame(result.getGames().get(0));
        storage.createMove(result.getMoves().get(0));
        storage.createChatMessage(result.getChatMessages().get(0), false);

        // The game is looked up by a long id, while moves and chat are found by an int game id.
        assertEquals("Opal", storage.getGame(31L).getOpponentName());
        assertEquals("B", storage.findMovesByGameId(31).get(0).getText());
        assertEquals("hi", storage.findChatMessagesByGameId(31).get(0).getMessage());
    }
}
