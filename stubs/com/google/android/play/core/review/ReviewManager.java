/*
 * Stand-in for Play's in-app review manager. There is no Play Store here: requesting a flow
 * completes, on the main thread, with a ReviewInfo for the app; launching it on an activity shows
 * nothing and completes, or fails while a test's refuseLaunches(true) holds.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class ReviewManager {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private static volatile boolean refuseLaunches;

    /** Test switch: while on, launching a review flow fails. */
    public static void refuseLaunches(boolean refuse) {
        refuseLaunches = refuse;
    }

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        Task<ReviewInfo> task = new Task<>();
        main.post(() -> task.setResult(new ReviewInfo(context.getPackageName())));
        return task;
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Task<Void> task = new Task<>();
        main.post(() -> {
            if (refuseLaunches) {
                task.setException(new IllegalStateException("review flow refused"));
                return;
            }
            Log.i("ReviewManager", "review flow shown for " + reviewInfo.packageName + " on " + activity);
            task.setResult(null);
        });
        return task;
    }
}
