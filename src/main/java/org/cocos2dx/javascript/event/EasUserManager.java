/*
 * Pushes user profile properties to EventTracker and, on first login, builds a profile from
 * device, version and Adjust attribution data. The three keyValue methods share one parser: a
 * "key#value" string becomes a one-entry map, with Y or N converted through
 * EasEventManager.getBooleanValue. They differ only in whether the map goes to userAddStatic,
 * userSetStatic or userSetOnceStatic. trackUserFirstLogin reads Adjust's adid and attribution,
 * prefers install-referrer JSON over Adjust's own campaign fields, and hands campaigns containing
 * "purchase" to UtilManager. Errors are caught and logged rather than thrown to the caller.
 */
package org.cocos2dx.javascript.event;

import android.content.Context;
import android.os.Build;
import android.text.format.Formatter;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import sdk.analytics.EventTracker;
import sdk.logging.Logger;

import org.cocos2dx.javascript.util.UtilManager;

public class EasUserManager {
    public EasUserManager() {
    }

    /**
     * Turns a byte count into a short human-readable size string using Android's Formatter, which
     * formats it for the given context.
     */
    public static String formateFileSize(Context context, long size){
        return Formatter.formatFileSize(context, size);
    }

    /**
     * Sends one parsed property through EventTracker.userAddStatic; a null input sends nothing,
     * while an empty string sends an empty map.
     */
    public static void trackUserAdd(String keyValue) {
        if( keyValue == null ){
            return;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            if (keyValue.length() > 0) {
                // split drops trailing empty strings, so "coins#" yields one part and is rejected,
                // as is "a#b#c" with three parts; "coins#5" gives {coins: "5"}.
                String[] parts = keyValue.split("#");
                if( parts.length != 2 ){
                    return;
                }
                // Only an exact uppercase Y or N becomes a boolean; "y" or "Yes" stays a string.
                if( parts[ 1 ] != null && ( parts[ 1 ].equals("Y") || parts[ 1 ].equals("N"))) {
                    params.put(parts[0], EasEventManager.getBooleanValue(parts[1]));
                }else {
                    params.put(parts[0], parts[1]);
                }
            }
            // The raw input is printed whatever the debug flag, unlike AdjustManager, which checks
            // UtilManager.isDebug.
            System.out.println(" jsonStr trackUserAdd param:" + keyValue);
            EventTracker.userAddStatic(params);
        }catch (Exception e){
            Logger.error("trackUserAdd error" + e.getMessage());
        }
    }

    /**
     * Builds first-login properties and sends them through userSetOnceStatic; only the event name
     * "adjust_init" adds attribution data.
     */
    public static void trackUserFirstLogin(String eventName, String jsonStr) {
        try {
            Date date = new Date();
            AdjustAttribution attribution =  Adjust.getAttribution();
            Map<String, Object> params = new HashMap<String, Object>();
            // Milliseconds since the epoch, taken when this method runs.
            params.put("first_login_time", date.getTime());
            // The Adjust adid is stored under both oaid and adjust_id, each only when non-null; if
            // Adjust returns no id, neither key appears.
            if(Adjust.getAdid() != null)
            {
                params.put("oaid", Adjust.getAdid());
            }

            params.put("device_info", android.os.Build.MODEL);
            // test_id carries the app version name from UtilManager.
            params.put("test_id", UtilManager.getVersionName());
            if(Adjust.getAdid() != null)
            {
                params.put("adjust_id", Adjust.getAdid());
            }

            // For adjust_init the attribution fields are added and the map is sent inside this
            // block; the return at its end keeps the generic send after it from running a second
            // time.
            if("adjust_init".equals(eventName)) {
                if(Adjust.getAdid() != null) {
                    params.put("adjust_id", Adjust.getAdid());
                }

                // Holds whichever campaign name was chosen, so it can be checked for "purchase"
                // after sending; it stays empty when attribution is null or has no campaign.
                String campaign = "";
                // With null attribution only the base fields are sent.
                if (attribution != null) {
                    // An "Unattributed" network (any case) with install referrer JSON is reported
                    // as "fb" using that JSON, which is read as a generic map.
                    if("Unattributed".equalsIgnoreCase( attribution.network) && attribution.fbInstallReferrer != null && attribution.fbInstallReferrer.length() > 0)
                    {
                        Gson gson = new Gson();
                        // Gson reads the JSON as a generic map; a value that is not a string makes
                        // a (String) cast below throw, and the catch then logs it, so nothing is
                        // sent.
                        Map<String, Object> fbInstallReferrer = gson.fromJson(attribution.fbInstallReferrer, HashMap.class);
                        params.put("network", "fb");
                        // The prefixed key wins over the unprefixed one, and only non-empty values
                        // count. The chosen value is also kept for the campaign check.
                        if (fbInstallReferrer.get("fb_install_referrer_campaign_group_name") != null && fbInstallReferrer.get("fb_install_referrer_campaign_group_name").toString().length() > 0) {
                            params.put("campaign", fbInstallReferrer.get("fb_install_referrer_campaign_group_name"));
                            campaign = (String)fbInstallReferrer.get("fb_install_referrer_campaign_group_name");
                        } else if (fbInstallReferrer.get("campaign_group_name") != null && fbInstallReferrer.get("campaign_group_name").toString().length() > 0) {
                            params.put("campaign", fbInstallReferrer.get("campaign_group_name"));
                            campaign = (String)fbInstallReferrer.get("campaign_group_name");
                        }

                        // The referrer's adgroup name fills creative and, below, its campaign name
                        // fills ad_group.
                        if (fbInstallReferrer.get("fb_install_referrer_adgroup_name") != null && fbInstallReferrer.get("fb_install_referrer_adgroup_name").toString().length() > 0) {
                            params.put("creative", fbInstallReferrer.get("fb_install_referrer_adgroup_name"));
                        } else if (fbInstallReferrer.get("adgroup_name") != null && fbInstallReferrer.get("adgroup_name").toString().length() > 0) {
                            params.put("creative", fbInstallReferrer.get("adgroup_name"));
                        }

                        if (fbInstallReferrer.get("fb_install_referrer_campaign_name") != null && fbInstallReferrer.get("fb_install_referrer_campaign_name").toString().length() > 0) {
                            params.put("ad_group", fbInstallReferrer.get("fb_install_referrer_campaign_name"));
                        }
                    }
                    else if(attribution.fbInstallReferrer != null && attribution.fbInstallReferrer.length() > 0)
                    {
                        // Same mapping as the Unattributed branch, so any non-empty referrer JSON
                        // is reported as network fb, whatever network Adjust names.
                        Gson gson = new Gson();
                        Map<String, Object> fbInstallReferrer = gson.fromJson(attribution.fbInstallReferrer, HashMap.class);
                        params.put("network", "fb");
                        if (fbInstallReferrer.get("fb_install_referrer_campaign_group_name") != null && fbInstallReferrer.get("fb_install_referrer_campaign_group_name").toString().length() > 0) {
                            params.put("campaign", fbInstallReferrer.get("fb_install_referrer_campaign_group_name"));
                            campaign = (String)fbInstallReferrer.get("fb_install_referrer_campaign_group_name");
                        } else if (fbInstallReferrer.get("campaign_group_name") != null && fbInstallReferrer.get("campaign_group_name").toString().length() > 0) {
                            params.put("campaign", fbInstallReferrer.get("campaign_group_name"));
                            campaign = (String)fbInstallReferrer.get("campaign_group_name");
                        }

                        if (fbInstallReferrer.get("fb_install_referrer_adgroup_name") != null && fbInstallReferrer.get("fb_install_referrer_adgroup_name").toString().length() > 0) {
                            params.put("creative", fbInstallReferrer.get("fb_install_referrer_adgroup_name"));
                        } else if (fbInstallReferrer.get("adgroup_name") != null && fbInstallReferrer.get("adgroup_name").toString().length() > 0) {
                            params.put("creative", fbInstallReferrer.get("adgroup_name"));
                        }

                        if (fbInstallReferrer.get("fb_install_referrer_campaign_name") != null && fbInstallReferrer.get("fb_install_referrer_campaign_name").toString().length() > 0) {
                            params.put("ad_group", fbInstallReferrer.get("fb_install_referrer_campaign_name"));
                        }
                    }
                    else {
                        // Without referrer JSON, Adjust's own fields are copied one to one, each
                        // only when non-empty; campaign also feeds the purchase check.
                        if (attribution.network != null && attribution.network.length() > 0) {
                            params.put("network", attribution.network);
                        }

                        if (attribution.campaign != null && attribution.campaign.length() > 0) {
                            params.put("campaign", attribution.campaign);
                            campaign =attribution.campaign;
                        }
                        if (attribution.adgroup != null && attribution.adgroup.length() > 0) {
                            params.put("ad_group", attribution.adgroup);
                        }
                        if (attribution.creative != null && attribution.creative.length() > 0) {
                            params.put("creative", attribution.creative);
                        }
                    }
                }

                EventTracker.userSetOnceStatic(params);
                // Case-insensitive substring test: "Spring_Purchase_US" lowercases to contain
                // "purchase", so UtilManager.callbackCompaign receives the original
                // "Spring_Purchase_US", after the properties are sent.
                if( campaign != null && campaign.length() > 0 && campaign.toLowerCase().indexOf("purchase") >= 0 ){
                    UtilManager.callbackCompaign( campaign );
                }

                return;
            }

            // Any other event name sends only the base fields: time, ids, device model and
            // version.
            EventTracker.userSetOnceStatic(params);

        }catch (Exception e){
            Logger.error("trackUserFirstLogin error" + e.getMessage());
        }
    }

    /**
     * Same parser as trackUserAdd, but the property goes to EventTracker.userSetStatic.
     */
    public static void trackUserSet(String keyValue) {
        if( keyValue == null ){
            return;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            if (keyValue.length() > 0) {
                String[] parts = keyValue.split("#");
                if( parts.length != 2 ){
                    return;
                }
                if( parts[ 1 ] != null && ( parts[ 1 ].equals("Y") || parts[ 1 ].equals("N"))) {
                    params.put(parts[0], EasEventManager.getBooleanValue(parts[1]));
                }else {
                    params.put(parts[0], parts[1]);
                }
            }
            System.out.println(" jsonStr trackUserSet  eventId:" + keyValue);
            EventTracker.userSetStatic(params);
        }catch (Exception e){
            Logger.error("trackUserAdd error" + e.getMessage());
        }
    }

    /**
     * Same parser again; the property goes to userSetOnceStatic, the sink trackUserFirstLogin also
     * uses.
     */
    public static void trackUserSetOnce(String keyValue) {
        if( keyValue == null ){
            return;
        }
        try {
            Map<String, Object> params = new HashMap<>();
            if (keyValue.length() > 0) {
                String[] parts = keyValue.split("#");
                if( parts.length != 2 ){
                    return;
                }
                if( parts[ 1 ] != null && ( parts[ 1 ].equals("Y") || parts[ 1 ].equals("N"))) {
                    params.put(parts[0], EasEventManager.getBooleanValue(parts[1]));
                }else {
                    params.put(parts[0], parts[1]);
                }
            }
            System.out.println(" jsonStr trackUserSetOnce  eventCode:" + keyValue);
            EventTracker.userSetOnceStatic(params);
        }catch (Exception e){
            Logger.error("trackUserSetOnce error" + e.getMessage());
        }
    }
}
