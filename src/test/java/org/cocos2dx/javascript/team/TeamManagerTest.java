/*
 * Drives TeamManager's static calls as the script side would and reads back the JSON each callback
 * script carried. startAs plays one app start for a player: it runs pending looper work, sets the
 * device id, resets TeamManager's private isInit flag, clears the bridge and calls initTeam. last
 * then runs the looper and parses the argument of the newest script calling the named function.
 * The guild server keeps its guilds across tests, so each test uses player ids of its own, while
 * g1, g2 and g3 are guilds present from the start. TeamImManagerTest reuses startAs, last, str and
 * has.
 */
package org.cocos2dx.javascript.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.analytics.AppEnvironment;

/**
 * The team calls as the script side makes them, each player starting on a device of its own (its
 * device id, then initTeam). Players and guilds differ per test, since the guild server lives on.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamManagerTest {
    @Before
    public void start() {
        // A new activity per test; TeamImManagerTest reaches this through its own start.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** The app starting on player userId's device, then the script side's initTeam. */
    void startAs(String userId, String name, int level) throws Exception {
        // Runs pending work from the previous player first, so it is not mixed into this start's
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        AppEnvironment.getInstance().deviceId = userId;
        Field isInit = TeamManager.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        // Reset so initTeam is treated as a first call for the new device id within the same
        // process.
        isInit.set(null, false);
        Cocos2dxJavascriptJavaBridge.clear();
        // The JSON is built by concatenation, so name must hold no quote or backslash.
        TeamManager.initTeam("{\"userName\":\"" + name + "\",\"level\":" + level + ",\"icon\":\"7\"}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The argument of the last script that called fn once the guild's answers came, or null. */
    static JsonElement last(String fn) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = Cocos2dxJavascriptJavaBridge.received();
        // Searches from the newest script back, so a repeated callback yields its latest answer.
        for (int i = scripts.size() - 1; i >= 0; i--) {
            String s = scripts.get(i);
            // Matching ".fn('" needs the exact function name followed by the argument, e.g.
            // window.X.callbacSearchTeamList('[...]') for fn callbacSearchTeamList.
            if (s.contains("." + fn + "('")) {
                // Takes the text between the first (' and the last '), so quotes inside the JSON
                // don't cut it short; the result may be an object or an array.
                return JsonParser.parseString(s.substring(s.indexOf("('") + 2, s.lastIndexOf("')")));
            }
        }
        return null;
    }

    static String str(JsonElement json, String key) {
        // Throws if json is not an object or lacks key, which fails the calling test.
        return json.getAsJsonObject().get(key).getAsString();
    }

    static boolean has(JsonElement list, String key, String value) {
        for (JsonElement e : list.getAsJsonArray()) {
            // Elements without the key are skipped instead of failing.
            if (e.getAsJsonObject().has(key) && str(e, key).equals(value)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initTeamSaysNoWithRecommendedOrJoinWithTeamAndHistory() throws Exception {
        startAs("t-init", "Ann", 5);
        assertEquals("success", str(last("initTeamCallBack"), "status"));
        // t-init is in no guild, so init says joinType no and sends a recommended list holding g1
        // but not g3.
        assertEquals("no", str(last("initTeamCallBack"), "joinType"));
        JsonElement recommended = last("callbacSearchTeamList");
        assertTrue(has(recommended, "teamId", "g1"));
        assertFalse(has(recommended, "teamId", "g3"));

        // p2 already belongs to g1, owned by p1, so init answers join and also sends team info and
        // IM history.
        startAs("p2", "Leo", 8);
        JsonElement init = last("initTeamCallBack");
        assertEquals("join", str(init, "joinType"));
        assertEquals("g1", str(init, "teamId"));
        assertEquals("p1", str(init, "ownerId"));
        assertEquals("Relaxing Club", str(last("callbackSetTeamInfo"), "teamName"));
        assertTrue(has(last("callbackImHistoryMessage"), "messageid", "m1"));
    }

    @Test
    public void aRefusedRegistrationAnswersInitAndTheNextInitTriesAgain() throws Exception {
        // A null device id is refused with errorMsg "no user id".
        startAs(null, "Nia", 4);
        JsonElement refused = last("initTeamCallBack");
        assertEquals("error", str(refused, "status"));
        assertEquals("no user id", str(refused, "errorMsg"));

        AppEnvironment.getInstance().deviceId = "t-nia";
        // Called without resetting isInit: after a refusal, the next initTeam is tried again and
        // succeeds.
        TeamManager.initTeam("{\"userName\":\"Nia\",\"level\":4}");
        assertEquals("success", str(last("initTeamCallBack"), "status"));
    }

    @Test
    public void createAndModifyTeamOnlyByItsOwner() throws Exception {
        startAs("t-cara", "Cara", 6);
        TeamManager.createTeam("{\"teamName\":\"Cara's Crew\",\"badge\":\"04\",\"level\":3,\"type\":1}");
        JsonElement created = last("createTeamCallBack");
        assertEquals("success", str(created, "status"));
        String teamId = str(created, "teamId");

        TeamManager.modifyTeam("{\"teamName\":\"Cara Club\",\"type\":3}");
        // modifyTeam answers through createTeamCallBack as well.
        assertEquals("success", str(last("createTeamCallBack"), "status"));
        TeamManager.getMyTeam();
        JsonElement mine = last("callbackSetTeamInfo");
        assertEquals(teamId, str(mine, "teamId"));
        assertEquals("Cara Club", str(mine, "teamName"));
        assertEquals(3, mine.getAsJsonObject().get("teamType").getAsInt());
        assertEquals("10", str(mine, "badge"));

        TeamManager.createTeam("{\"teamName\":\"Second\"}");
        // A player already in a guild can't create another one.
        assertEquals("already in a guild", str(last("createTeamCallBack"), "errorMsg"));

        startAs("t-dan", "Dan", 6);
        TeamManager.modifyTeam("{\"teamName\":\"Dan's now\"}");
        // Dan is neither owner nor member of Cara's team, so his modifyTeam fails.
        assertEquals("error", str(last("createTeamCallBack"), "status"));
    }

    @Test
    public void searchTeamByKeyRecommendedOrEmpty() throws Exception {
        startAs("t-eve", "Eve", 25);
        TeamManager.searchTeam("{\"key\":\"owls\",\"index\":1,\"number\":10}");
        JsonElement found = last("callbacSearchTeamList");
        // Key "owls" finds exactly one team, Night Owls.
        assertEquals(1, found.getAsJsonArray().size());
        assertEquals("Night Owls", str(found.getAsJsonArray().get(0), "teamName"));

        Cocos2dxJavascriptJavaBridge.clear();
        // An empty key returns recommended teams; for this level-25 player they include g3, which
        // the level-5 list in initTeam left out.
        TeamManager.searchTeam("{\"key\":\"\",\"index\":0,\"number\":10}");
        assertTrue(has(last("callbacSearchTeamList"), "teamId", "g3"));

        TeamManager.searchTeam("{\"key\":\"no such guild\"}");
        // No match answers with an object whose status is "empty" instead of an array.
        assertEquals("empty", str(last("callbacSearchTeamList"), "status"));
    }

    @Test
    public void joinTeamAnswersOpenTeamsAndRefusesByLevel() throws Exception {
        startAs("t-fay", "Fay", 5);
        TeamManager.joinTeam("g3");
        // g3 refuses a level-5 player.
        assertEquals("level too low", str(last("joinTeamCallBack"), "errorMsg"));
        Cocos2dxJavascriptJavaBridge.clear();
        TeamManager.joinTeam("g2");
        // g2 sends no join callback, and getMyTeam then shows the player still has no team.
        assertNull("a verify team only takes the application", last("joinTeamCallBack"));
        TeamManager.getMyTeam();
        assertEquals("error", str(last("callbackSetTeamInfo"), "status"));

        TeamManager.joinTeam("g1");
        JsonElement joined = last("joinTeamCallBack");
        assertEquals("success", str(joined, "status"));
        assertEquals("g1", str(joined, "teamId"));
        TeamManager.getTeamMemberList("g1");
        JsonElement members = last("setTeamPlayerListCallBack");
        assertTrue(has(members, "userName", "Fay"));
        // isVip "Y" may belong to any member of g1, not necessarily Fay.
        assertTrue(has(members, "isVip", "Y"));

        TeamManager.joinTeam("g-none");
        // An unknown team id is answered with "guild not found".
        assertEquals("guild not found", str(last("joinTeamCallBack"), "errorMsg"));
    }

    @Test
    public void quitTeamLeavesButTheOwnerDismisses() throws Exception {
        startAs("t-gus", "Gus", 5);
        TeamManager.createTeam("{\"teamName\":\"Gus Gang\"}");
        String teamId = str(last("createTeamCallBack"), "teamId");
        startAs("t-hal", "Hal", 5);
        TeamManager.joinTeam(teamId);
        assertEquals("success", str(last("joinTeamCallBack"), "status"));
        TeamManager.quitTeam(teamId);
        assertEquals("success", str(last("quitTeamCallBack"), "status"));
        TeamManager.getTeamInfo(teamId);
        // After Hal leaves, count is back to 1, the owner alone.
        assertEquals(1, last("callbackSetTeamInfo").getAsJsonObject().get("count").getAsInt());

        startAs("t-gus", "Gus", 5);
        TeamManager.quitTeam(teamId);
        assertEquals("success", str(last("quitTeamCallBack"), "status"));
        TeamManager.getTeamInfo(teamId);
        // The owner quitting removes the guild itself.
        assertEquals("guild not found", str(last("callbackSetTeamInfo"), "errorMsg"));
        TeamManager.quitTeam(teamId);
        // A second quit finds the player in no guild.
        assertEquals("not in a guild", str(last("quitTeamCallBack"), "errorMsg"));
    }

    @Test
    public void updateTeamUserInfoChangesLevelAndIcon() throws Exception {
        startAs("t-ivy", "Ivy", 5);
        TeamManager.joinTeam("g1");
        assertEquals("success", str(last("joinTeamCallBack"), "status"));
        // extendedInfo is a JSON string inside the JSON; its isAdventure field then appears as a
        // member field of its own.
        TeamManager.updateTeamUserInfo("{\"level\":9,\"icon\":\"42\",\"extendedInfo\":\"{\\\"isAdventure\\\":\\\"Y\\\"}\"}");
        TeamManager.getTeamMemberList("g1");
        for (JsonElement e : last("setTeamPlayerListCallBack").getAsJsonArray()) {
            JsonObject ivy = e.getAsJsonObject();
            if (ivy.get("userId").getAsString().equals("t-ivy")) {
                assertEquals(9, ivy.get("level").getAsInt());
                assertEquals("42", ivy.get("userIcon").getAsString());
                assertEquals("Y", ivy.get("isAdventure").getAsString());
                return;
            }
        }
        // Reached only if no listed member has userId t-ivy.
        throw new AssertionError("Ivy is not listed");
    }
}
