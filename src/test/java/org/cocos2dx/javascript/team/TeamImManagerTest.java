/*
 * Checks TeamImManager's help messages and IM history between two players, reusing
 * TeamManagerTest's startAs to switch the device between them and its last helper to read the
 * newest callback sent. A help asked by one player can't be answered by the asker, is answered by
 * the other, reaches the asker and is not collected twice. History is refused outside a guild and
 * otherwise comes ordered by ctime with system messages mixed in.
 */
package org.cocos2dx.javascript.team;

import static org.cocos2dx.javascript.team.TeamManagerTest.has;
import static org.cocos2dx.javascript.team.TeamManagerTest.last;
import static org.cocos2dx.javascript.team.TeamManagerTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Team IM between two players of one team, each on a device of its own. */
@RunWith(RobolectricTestRunner.class)
public class TeamImManagerTest {
    private final TeamManagerTest app = new TeamManagerTest();

    @Before
    public void start() {
        app.start();
    }

    /** The help message of sender in the history list, or null. */
    static JsonObject helpOf(JsonElement history, String sender) {
        // Help messages have msgType "1"; entries without msgType are skipped, and the first match
        // from sender is returned.
        for (JsonElement e : history.getAsJsonArray()) {
            JsonObject m = e.getAsJsonObject();
            if ("1".equals(m.has("msgType") ? m.get("msgType").getAsString() : null)
                    && sender.equals(m.get("fid").getAsString())) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void helpIsAskedAnsweredAndCollectedOnce() throws Exception {
        app.startAs("t-kim", "Kim", 5);
        TeamManager.createTeam("{\"teamName\":\"Kim Team\"}");
        String teamId = str(last("createTeamCallBack"), "teamId");
        // Each player starts the listener once in the team, on its own device id.
        TeamImManager.startMessageListener();
        app.startAs("t-lou", "Lou", 5);
        TeamManager.joinTeam(teamId);
        assertEquals("success", str(last("joinTeamCallBack"), "status"));
        TeamImManager.startMessageListener();

        // Back to Kim: startAs clears the bridge and runs initTeam again, as on a new app start.
        app.startAs("t-kim", "Kim", 5);
        TeamImManager.sendHelpMsg("{\"userName\":\"Kim\",\"icon\":\"3\",\"isVip\":\"Y\"}");
        JsonObject asked = helpOf(last("callbackImHistoryMessage"), "t-kim");
        assertEquals("Kim", asked.get("userName").getAsString());
        assertEquals("Y", asked.get("isVip").getAsString());
        assertEquals(5, asked.get("target").getAsInt());
        assertEquals(0, asked.get("received").getAsInt());

        // Kim can't answer her own call; no help arrives.
        TeamImManager.sendResponseHelpMsg("{\"messageid\":\"" + str(asked, "messageid") + "\",\"fid\":\"t-kim\",\"guildid\":\""
                + teamId + "\",\"userName\":\"Kim\"}");
        assertNull(last("callbackAddHelpLife"));

        app.startAs("t-lou", "Lou", 5);
        // Lou's own initTeam history already holds Kim's help with the same messageid.
        assertEquals(str(asked, "messageid"), str(helpOf(last("callbackImHistoryMessage"), "t-kim"), "messageid"));
        // Cleared so last only finds callbacks caused by Lou's answer.
        Cocos2dxJavascriptJavaBridge.clear();
        TeamImManager.sendResponseHelpMsg("{\"messageid\":\"" + str(asked, "messageid") + "\",\"fid\":\"t-kim\",\"guildid\":\""
                + teamId + "\",\"userName\":\"Lou\",\"userIcon\":\"6\"}");
        // Kim's device is told and collects Lou's help; Lou's history shows it received.
        JsonElement life = last("callbackAddHelpLife");
        assertEquals(str(asked, "messageid"), str(life, "messageid"));
        assertEquals("Lou", str(life, "name"));
        // received goes from 0 to 1 after one helper answered.
        assertEquals(1, helpOf(last("callbackImHistoryMessage"), "t-kim").get("received").getAsInt());

        app.startAs("t-kim", "Kim", 5);
        Cocos2dxJavascriptJavaBridge.clear();
        TeamImManager.collectHelpMsg();
        // The help was already collected, so a second collectHelpMsg sends no callbackAddHelpLife.
        assertNull("collected once", last("callbackAddHelpLife"));
    }

    @Test
    public void historyMergesSystemMessagesByTimeOrSaysWhyNot() throws Exception {
        app.startAs("t-max", "Max", 5);
        TeamImManager.getAllHistoryMessage();
        // Max has no guild yet, so history answers with an errorMsg instead of a list.
        assertEquals("not in a guild", str(last("callbackImHistoryMessage"), "errorMsg"));

        TeamManager.joinTeam("g1");
        assertEquals("success", str(last("joinTeamCallBack"), "status"));
        TeamImManager.sendHelpMsg("{\"userName\":\"Max\",\"icon\":\"2\"}");
        Cocos2dxJavascriptJavaBridge.clear();
        TeamImManager.getAllHistoryMessage();
        JsonElement history = last("callbackImHistoryMessage");
        // Joining adds a system message with msgType "2" naming Max.
        assertTrue("system: Max joined", has(history, "userName", "Max") && has(history, "msgType", "2"));
        assertTrue(has(history, "messageid", "m1"));
        // Each ctime must be at least the one before it, so the list runs oldest first; starting
        // at 0 accepts any first value.
        long time = 0;
        for (JsonElement e : history.getAsJsonArray()) {
            long ctime = e.getAsJsonObject().get("ctime").getAsLong();
            assertTrue(ctime >= time);
            time = ctime;
        }
    }
}
