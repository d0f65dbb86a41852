/*
 * Drives the Play in-app review prompt through static state shared by three calls that must run in
 * order. initActivity stores the activity, init creates the ReviewManager, and showReview requests
 * and then launches the review flow. If either earlier step is skipped, showReview returns without
 * doing anything. After a launched flow completes, UtilManager.callbackRateApi is called whatever
 * the outcome; if the review request itself fails, only a log line is written and the callback is
 * not reached.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.cocos2dx.javascript.ad.ADManager;
import org.cocos2dx.javascript.util.UtilManager;

public class ReviewMgr {

    private static final String TAG = "ReviewMgr";
    //定义客户端 ReviewManager
    private static ReviewManager reviewManager;
    private static Activity activity=null;
    private static ReviewMgr mInstance = null;
    public static ReviewMgr getInstance(){
        if(mInstance == null){
            mInstance = new ReviewMgr();
        }
        return mInstance;
    }
    public static void init(){
        Log.d(TAG, "init");
        // Without a stored activity, init returns before creating the manager, so calling it
        // before initActivity leaves showReview a no-op until init runs again.
        if(activity==null){
            return;
        }
        if(reviewManager == null){
            // The manager is built from ADManager's main activity, while showReview launches the
            // flow with the activity stored by initActivity.
            reviewManager = ReviewManagerFactory.create(ADManager.getInstance().getMainActive());
        }

    }

    public static void initActivity(Activity activity) {
        Log.d(TAG, "init");
        // Only the first non-null activity is kept; later calls never replace it, and passing null
        // leaves it unset.
        if(ReviewMgr.activity==null){
            ReviewMgr.activity = activity;
        }

    }

    public static void showReview(){
        try{
           if(reviewManager==null){
               return;
           }
            Log.d(TAG, "showReview");
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "We can get the ReviewInfo object");
                        // We can get the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        // Launching needs the ReviewInfo from the successful request; the returned
                        // task completes when the review flow ends.
                        Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                        Log.d(TAG, "ReviewInfo result:"+task.getResult());
                        Log.d(TAG, "ReviewInfo getException:"+task.getException());

                        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // This runs on both success and failure of the flow, so the
                                // callback cannot tell whether a review was actually shown.
                                UtilManager.callbackRateApi();
                                Log.d(TAG, "onComplete successful:"+task.isSuccessful());
                                Log.d(TAG, "onComplete getException:"+task.getException());

                                Log.d(TAG, "showReview.onComplete");
                            }
                        });
                    } else {
                        // There was some problem, continue regardless of the result.
                        Log.d(TAG, "There was some problem, continue regardless of the result." + task);
                    }
                }
            });
        }catch (Exception e){
            Log.e("showReview error", e.getMessage());
        }

    }
}
