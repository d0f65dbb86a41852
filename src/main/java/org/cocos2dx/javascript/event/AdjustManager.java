/*
 * Reports game events to Adjust by event id; level events also carry the level and are echoed to
 * stdout when UtilManager.isDebug is set.
 */
package org.cocos2dx.javascript.event;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import org.cocos2dx.javascript.util.UtilManager;

public class AdjustManager {
    public AdjustManager() {}

    public static void putEvent(String eventId, String className){
        // Only eventId reaches Adjust, as an event with no parameters.
        Adjust.trackEvent(new AdjustEvent(eventId));
    }

    public static void putLevelEvent(String eventId, String level){
        if( UtilManager.isDebug){
            System.out.println("Adjust putLevelEvent: "+ eventId);
            System.out.println("adjust putLevelEvent level："+ level);
        }
        // The level is attached as the partner parameter "level_complete", so the level travels with
        // the event.
        AdjustEvent adjustEvent = new AdjustEvent(eventId);
        adjustEvent.addPartnerParameter("level_complete", level);
        Adjust.trackEvent(adjustEvent);
    }

}
