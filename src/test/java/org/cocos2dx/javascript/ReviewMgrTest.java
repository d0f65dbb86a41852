/*
 * Tests ReviewMgr under Robolectric. After AppActivity starts, showReview must notify the script
 * side only once main-looper work runs. A refused launch must still notify it, and with no
 * activity nothing is sent.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.play.core.review.ReviewManager;

import java.lang.reflect.Field;
import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReviewMgrTest {
    /** ReviewMgr keeps its activity and manager in statics: each test starts as a new process would. */
    @Before
    public void freshProcess() throws Exception {
        for (String name : new String[] {"activity", "reviewManager"}) {
            Field f = ReviewMgr.class.getDeclaredField(name);
            f.setAccessible(true);
            // set(null, null) clears a static field; the first null stands for the absent
            // instance.
            f.set(null, null);
        }
    }

    @Test
    public void showReviewFromTheStartRunsTheFlowAndTellsTheScriptSide() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // Idling lets start-up work finish, and clear then drops any bridge calls it made, so only
        // showReview's call is counted.
        shadowOf(Looper.getMainLooper()).idle();
        Cocos2dxJavascriptJavaBridge.clear();

        ReviewMgr.showReview();
        // The list is still empty here because the call to the script side only happens when the
        // main looper is idled.
        assertEquals(Collections.emptyList(), Cocos2dxJavascriptJavaBridge.received());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("window.NativeUtils.callbackRateApi();"),
                Cocos2dxJavascriptJavaBridge.received());
    }

    @Test
    public void aFailedLaunchStillTellsTheScriptSideAndDoesNotCrash() {
        Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Cocos2dxJavascriptJavaBridge.clear();
        // refuseLaunches is reset in finally, so a failing test does not leave later tests
        // refusing launches.
        ReviewManager.refuseLaunches(true);
        try {
            ReviewMgr.showReview();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ReviewManager.refuseLaunches(false);
        }
        assertEquals(Collections.singletonList("window.NativeUtils.callbackRateApi();"),
                Cocos2dxJavascriptJavaBridge.received());
    }

    @Test
    public void withoutAnActivityInitBuildsNothingAndShowReviewReturnsQuietly() {
        Cocos2dxJavascriptJavaBridge.clear();
        // No AppActivity was built and freshProcess cleared the statics, so init and showReview
        // run without any activity.
        ReviewMgr.init();
        ReviewMgr.showReview();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), Cocos2dxJavascriptJavaBridge.received());
    }
}
