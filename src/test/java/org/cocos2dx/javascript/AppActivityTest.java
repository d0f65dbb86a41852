/*
 * Checks that launching AppActivity under Robolectric hands that same activity instance to
 * NetworkManager.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertSame;

import org.cocos2dx.javascript.util.NetworkManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startHandsTheActivityToTheManagers() {
        // setup runs create through resume, so any start-up work AppActivity does has already
        // happened before the check.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, NetworkManager.getInstance().getMainActive());
    }
}
