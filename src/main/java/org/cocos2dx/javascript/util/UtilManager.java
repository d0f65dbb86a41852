/*
 * Bridges native Android code and the Cocos JavaScript layer, and wraps device queries the game
 * needs. Each call* helper builds a script string and queues it with Cocos2dxHelper.runOnGLThread,
 * so evaluation happens later on the GL thread and any exception there is only logged. The device
 * helpers for vibration, country, language, version and consent read the Context and Vibrator
 * stored by init on the lazily created instance, so init must run first. Most of them catch
 * exceptions and return a fallback instead of failing.
 */
package org.cocos2dx.javascript.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.applovin.sdk.AppLovinPrivacySettings;

import java.util.Locale;

import sdk.analytics.AppEnvironment;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public  class  UtilManager {
    private static UtilManager instance;
    public static boolean isDebug = false;
    /**
     * Static so playVibrate can use it without an instance; it stays null until init obtains it.
     */
    public static Vibrator vibrator = null;

    //调用cocos
    public static void callCocosFunction(String jsonStr){
        // jsonStr is inserted between double quotes with no escaping, so any double quote or
        // backslash in it must already be escaped for a JavaScript string literal. The script is
        // built here, on the caller's thread.
        final String call = String.format("window.ADService.callADFunc(\"%s\");", jsonStr);
        // Posted rather than evaluated directly, so the script runs on the engine's GL thread.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(call);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }
    //调用广告
    public static void callRewardFunction(){
        final String call = "window.ADService.callRewardVideo();";
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(call);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }
    //支付商品回调
    public static void callProductsFunction(String jsonStr){
        final String call = String.format("window.PayUtils.callProductFunc(\"%s\");", jsonStr);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(call);
                }catch (Exception e){
                    Log.e("jsonStr sku:",e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }
    //评分
    public static void callbackRateApi(){
        final String call = "window.NativeUtils.callbackRateApi();";
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(call);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    //登出
    public static void callbackLogout(){
        final String call = "window.EventDotService.callBackLogout();";
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(call);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    //回调国家code
    public static void callbackCountryCode(String countryCode){
        // Uses the same unescaped double-quote formatting as callCocosFunction; a plain code such
        // as GB passes through unchanged.
        final String call = String.format("window.NativeUtils.callbackCountryCode(\"%s\");", countryCode);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(call);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    //回调广告AB测试
    public static void callbackABtestAppOpenInfo(String appOpenId){
        final String call = String.format("window.abTestInfoClass.setAppOpenId(\"%s\");", appOpenId);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(call);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    //回调活动
    public static void callbackCompaign(String result){
        final String call = "window.NativeUtils.callbackCompaign();";
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(call);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    //定义唯一实例
    public static UtilManager getInstance() {
        if(instance == null){
            instance = new UtilManager();
        }
        return  instance;
    }

    private Context contextActive = null;
    public void init(Context context) {
        contextActive = context;
        try {
            // A failure here is swallowed and leaves vibrator null; playVibrate then throws inside
            // its own try and does nothing.
            vibrator =  (Vibrator) contextActive.getSystemService(Context.VIBRATOR_SERVICE);
        }
        catch (Exception e)
        {

        }
    }
    //震动反馈
    public static void playVibrate(int duration){
        try {
            // VibrationEffect exists from API 26; older devices use the millisecond overload
            // instead. duration is in milliseconds in both branches, so 50 gives a 50 ms pulse, at
            // default amplitude on newer devices.
            if(Build.VERSION.SDK_INT >= 26){
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            }else{
                vibrator.vibrate(duration);
            }
        }
        catch (Exception e)
        {

        }
    }
    //获取国家code
    public static String getCountryCode(){
        try {
            String country =  Locale.getDefault().getCountry();

            // The telephony values are fetched before the locale is checked, so if this lookup
            // throws, the method returns GB even when the locale has a country.
            TelephonyManager telephonyManager = (TelephonyManager) getInstance().contextActive.getSystemService(Context.TELEPHONY_SERVICE);
            String networkCountry = telephonyManager.getNetworkCountryIso();
            String simCountry = telephonyManager.getSimCountryIso();
            // Priority is the locale region, then the network country, then the SIM country, then
            // GB. For example, an empty locale region with network country fr returns fr.
            if(null != country && 0 < country.length())
            {
                return country;
            }
            else if(null != networkCountry && 0 < networkCountry.length())
            {
                return networkCountry;
            }else if (null != simCountry && 0 < simCountry.length())
            {
                return simCountry;
            }
            return "GB";
        }catch (Exception e){
            e.printStackTrace();
        }
        return "GB";
    }
    //获取当前语言
    public static String getCurrentLanguage(){
        Resources r = getInstance().contextActive.getResources();
        Configuration cf = r.getConfiguration();
        Locale locale = cf.locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Traditional-Chinese regions collapse to tw: zh with TW or HK gives tw, zh with CN stays
        // zh, and en with TW stays en.
        if(country != null && (country.toLowerCase().contains("tw") || country.toLowerCase().contains("hk")) && "zh".equals(language) )
        {
            language = "tw";
        }
        return language;
    }

    // 获取Build.VERSION.SDK_INT
    public static String getAndriodVersion(){
        try {
            // Returns the API level as decimal text, so level 33 becomes "33"; the "0" fallback
            // covers any exception.
            return (""+Build.VERSION.SDK_INT);
        }catch (Exception e){
            e.printStackTrace();
            return "0";
        }
    }
    //获取屏幕高宽比
    public static double getScreenResolution(Context context) {
        // Returns height divided by width, so 2400 over 1080 gives about 2.22. The result stays 0
        // when the WindowManager is missing or either dimension is 0, which also avoids dividing
        // by zero.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = 0;
        int screenHeight = 0;
        double dispRatio = 0 ;
        if (windowManager != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;

             if(screenWidth != 0 && screenHeight != 0)
             {
                 System.out.println("屏幕宽度："+screenWidth + " 像素");
                 System.out.println("屏幕高度："+screenHeight + " 像素");
                 dispRatio=(double) screenHeight/screenWidth;
             }
        }
        return dispRatio;
    }
    public static String getVersionName()
    {
        try {
            // Falls back to a fixed string when the Context is unset or the package lookup fails.
            return getInstance().contextActive.getPackageManager().getPackageInfo(getInstance().contextActive.getPackageName(), 0).versionName;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "V1.1.3.5086.";
    }
    //用户ID: the analytics device id of this install
    public String getUserId() {
        return AppEnvironment.getInstance().deviceId;
    }
    //转义后放进单引号脚本字符串
    public static String escapeJS(String text) {
        // Backslashes are doubled before quotes are escaped, because the reverse order would
        // double the backslash added for each quote. For example, a'b\c becomes a\'b\\c.
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }
    //隐私统计
    public static void setHasUserConsent(){

        try {
            // Always reports consent as granted, using the Context that init must already have
            // stored.
            AppLovinPrivacySettings.setHasUserConsent(true,getInstance().contextActive);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
