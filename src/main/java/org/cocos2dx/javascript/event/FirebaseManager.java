/*
 * Converts the revenue of each ad impression into Firebase revenue events at fixed thresholds.
 * caculateADecpm buckets the value, then for each threshold adds it to a running total kept in
 * DataMng under a Total_Ads_Revenue key. It emits an event through putEvent once that total
 * reaches the threshold. putEvent wraps a value in a Bundle with currency USD and logs it via the
 * instance from ADManager.
 */
package org.cocos2dx.javascript.event;

import android.os.Bundle;

import org.cocos2dx.javascript.ad.ADManager;
import org.cocos2dx.javascript.util.DataMng;

public class FirebaseManager {
    private static FirebaseManager instance;

    /**
     * revenue is that of one impression. Times 1000 it becomes eCPM, which is bucketed and
     * then scaled back.
     */
    public static void caculateADecpm(double revenue,String pidName){
        double arevp = revenue * 1000;

        try {
            // Round the eCPM into a bucket, capped at 100
            if (arevp > 100) {
                arevp = 100;
            } else if (arevp > 1) {
                // Example: revenue 0.00234 gives eCPM 2.34, which becomes 2.5 and, after dividing
                // by 1000, 0.0025; an eCPM of 0.345 becomes 0.3 + 0.05 = 0.35.
                arevp = Math.floor(arevp) + 0.5;
            } else if (arevp > 0.1) {
                arevp = Math.floor(arevp * 10) / 10.0 + 0.05;
            } else if (arevp > 0.01) {
                arevp = Math.floor(arevp * 100) / 100.0 + 0.005;
            } else {
                // Zero or negative revenue lands here too, so every call counts at least 0.000005.
                arevp = 0.005;
            }
            // After scaling the value lies between 0.000005 and 0.1, so the 0.5 and 1.0 thresholds
            // fire only through accumulation.
            arevp = arevp / 1000.0;

            // Each threshold keeps its own stored accumulation of revenue
            double val01 = Double.valueOf(DataMng.getInstance().getData("Total_Ads_Revenue_001","0"));
            double sum01;
            if (arevp >= 0.01) {
                // Worked case: 0.0255 fires two 0.01 events (0.0255, then about 0.0155, stopping
                // at about 0.0055); the leftover and the stored total are both dropped, as sum01
                // resets to 0.
                double remaining =  arevp;
                while (remaining >= 0.01) {
                    putEvent("Total_Ads_Revenue_001", 0.01);
                    remaining = remaining - 0.01;
                }
                sum01 = 0;
            } else {
                sum01 = arevp + val01;
                if (sum01 >= 0.01) {
                    // At this threshold the event value is the fixed 0.01, while the thresholds
                    // below send the whole accumulated sum.
                    putEvent("Total_Ads_Revenue_001", 0.01);
                    sum01 = 0;
                }
            }
            DataMng.getInstance().setData("Total_Ads_Revenue_001",""+sum01);

            double val05 = Double.valueOf(DataMng.getInstance().getData("Total_Ads_Revenue_005","0"));
            double sum05;
            if (arevp >= 0.05) {
                double remaining = arevp;
                while (remaining >= 0.05) {
                    putEvent("Total_Ads_Revenue_005", 0.05);
                    remaining = remaining - 0.05;
                }
                sum05 = 0;
            } else {
                sum05 = arevp + val05;
                // Example: stored 0.048 plus 0.0025 gives 0.0505, which is sent as the event
                // value, and the stored total restarts at 0.
                if (sum05 >= 0.05) {
                    putEvent("Total_Ads_Revenue_005", sum05);
                    sum05 = 0;
                }
            }
            DataMng.getInstance().setData("Total_Ads_Revenue_005",""+sum05);

            double val10 = Double.valueOf(DataMng.getInstance().getData("Total_Ads_Revenue_010","0"));
            double sum10;
            // Only the capped value 0.1 reaches this loop, and it sends one 0.1 event.
            if (arevp >= 0.1) {
                double remaining = arevp;
                while (remaining >= 0.1) {
                    putEvent("Total_Ads_Revenue_010", 0.1);
                    remaining = remaining - 0.1;
                }
                sum10 = 0;
            } else {
                sum10 = arevp + val10;
                if (sum10 >= 0.1) {
                    putEvent("Total_Ads_Revenue_010", sum10);
                    sum10 = 0;
                }
            }
            DataMng.getInstance().setData("Total_Ads_Revenue_010",""+sum10);


            double val50 = Double.valueOf(DataMng.getInstance().getData("Total_Ads_Revenue_050","0"));
            double sum50;
            if (arevp >= 0.5) {
                double remaining = arevp;
                while (remaining >= 0.5) {
                    putEvent("Total_Ads_Revenue_050", 0.5);
                    remaining = remaining - 0.5;
                }
                sum50 = 0;
            } else {
                sum50 = arevp + val50;
                if (sum50 >= 0.5) {
                    putEvent("Total_Ads_Revenue_050", sum50);
                    sum50 = 0;
                }
            }
            DataMng.getInstance().setData("Total_Ads_Revenue_050",""+sum50);

            double val100 = Double.valueOf(DataMng.getInstance().getData("Total_Ads_Revenue_100","0"));
            double sum100;
            if (arevp >= 1) {
                double remaining = arevp;
                while (remaining >= 1) {
                    putEvent("Total_Ads_Revenue_100", 1.0);
                    remaining = remaining - 1;
                }
                sum100 = 0;
            } else {
                sum100 = arevp + val100;
                if (sum100 >= 1) {
                    putEvent("Total_Ads_Revenue_100", sum100);
                    sum100 = 0;
                }
            }
            DataMng.getInstance().setData("Total_Ads_Revenue_100",""+sum100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the shared instance on first call; the revenue methods are static and work without
     * it.
     */
    public static FirebaseManager getInstance(){
        if (instance == null) {
            instance = new FirebaseManager();
        }
        return instance;
    }

    public static void putEvent(String eventName, double value) {
        try {
            // Each event carries its amount under value with currency USD; a failure is printed
            // and swallowed, so caculateADecpm goes on and still stores its totals.
            Bundle params = new Bundle();
            params.putDouble("value", value);
            params.putString("currency", "USD");
            ADManager.getFireInstance().logEvent(eventName, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
