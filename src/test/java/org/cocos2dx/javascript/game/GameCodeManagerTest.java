/*
 * Redeems game codes through GameCodeManager and checks the JSON each answer sends to the script
 * side in a callbacksendGift call, in the order the queries were made. It also checks which
 * failures are tracked on the analytics server as app_error events.
 */
package org.cocos2dx.javascript.game;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.event.Analytics;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameCodeManagerTest {
    /**
     * Each answer's JSON is placed inside single quotes within the script call.
     */
    private static final String GIFT = "window.GameManageNativeService.callbacksendGift('%s');";

    @Test
    public void aValidCodeIsRedeemedAndItsGiftReachesTheScriptSide() {
        // Only the app is started, because reading the gift needs no analytics server.
        Robolectric.buildActivity(AppActivity.class).setup();
        Cocos2dxJavascriptJavaBridge.clear();
        GameCodeManager.queryCode("WELCOME100");
        assertEquals(Collections.singletonList(String.format(GIFT,
                "{\"code\":\"200\",\"codeType\":\"coins\",\"coins\":100.0,\"gameCode\":\"WELCOME100\",\"status\":\"success\"}")),
                Cocos2dxJavascriptJavaBridge.received());
    }

    @Test
    public void unknownEmptyAndUsedCodesAnswerTheGiftWithErrorsAndAllBut4000AreTracked() throws Exception {
        // The start is online because the tracked errors are read back from the server.
        Analytics.start();
        Cocos2dxJavascriptJavaBridge.clear();
        // Four queries run in order: an unknown code gives 4000, a code with no payload gives 101,
        // a first redemption succeeds, and the same code again gives 4001.
        GameCodeManager.queryCode("NOSUCH");
        GameCodeManager.queryCode("NOPAYLOAD");
        GameCodeManager.queryCode("GIFTSWORD");
        GameCodeManager.queryCode("GIFTSWORD");
        assertEquals(Arrays.asList(
                String.format(GIFT, "{\"code\":\"4000\",\"errorMsg\":\"code not found: NOSUCH\",\"status\":\"error\"}"),
                String.format(GIFT, "{\"code\":\"101\",\"errorMsg\":\"\",\"status\":\"error\"}"),
                String.format(GIFT, "{\"itemId\":\"sword_01\",\"code\":\"200\",\"codeType\":\"item\",\"gameCode\":\"GIFTSWORD\",\"status\":\"success\"}"),
                String.format(GIFT, "{\"code\":\"4001\",\"errorMsg\":\"code already redeemed by this user: GIFTSWORD\",\"status\":\"error\"}")),
                Cocos2dxJavascriptJavaBridge.received());

        String used = "gamecodes activateCode ERROR code:4001 msg:code already redeemed by this user: GIFTSWORD";
        // Waits until the 4001 error reaches the server, then returns every error message starting
        // with gamecode. The list must hold that one message alone, so the 4000 answer is not
        // among them.
        List<String> tracked = Analytics.waitFor(() -> {
            List<String> errors = Analytics.records("e").stream()
                    .filter(r -> "app_error".equals(r.get("__event").getAsString()))
                    .map(r -> r.getAsJsonObject("props").get("error_msg").getAsString())
                    .filter(m -> m.toLowerCase().startsWith("gamecode")).collect(Collectors.toList());
            return errors.contains(used) ? errors : null;
        });
        assertEquals(Collections.singletonList(used), tracked);
    }
}
