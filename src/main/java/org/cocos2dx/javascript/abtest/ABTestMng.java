/*
 * Passes A/B test values from a configuration client, reached through b.h(), to the Cocos
 * JavaScript layer. init must run first: it applies settings to that client, registers its
 * callbacks, passes it the application and then initialises EventTracker. getABTestTypeParam reads
 * the JSON entry named ABTest and joins three of its fields with dashes. initABTestData escapes
 * that string and evaluates a call to window.ABTestUtils.callABTestParamFunc on the GL thread.
 */
package org.cocos2dx.javascript.abtest;

import android.app.Application;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;

import l.c.a.a.a;
import l.c.a.a.b;
import l.c.a.a.h.d;
import sdk.analytics.EventTracker;
import sdk.analytics.callback.InitListener;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * ABTest
 */
public class ABTestMng {
    private static ABTestMng instance;
    private Application application = null;
    public static ABTestMng getInstance() {
        if(instance == null){
            instance = new ABTestMng();
        }
        return instance;
    }

    public static String getAppOpenAdParam(String key) {
        return getInstance().getABTestParam(key);
    }

    public static String getABTestTypeParam(String key) {
        try {
            System.out.println("YFRemoteConfig abtest： code:"+"ABTest");
            String jsonStr = getInstance().getConfigParam("ABTest");
            System.out.println("YFRemoteConfig abtest： getConfigValue response:"+jsonStr);
            // Null, empty and "-1" strings skip parsing and fall through to the empty-string
            // result.
            if(jsonStr!=null && jsonStr.length()>0 && !jsonStr.equals("-1")){
                Gson gson = new Gson();
                // Gson maps JSON numbers in an untyped map to Double, so
                // {"testType":"A","failInterstitial":2,"success":true} gives "A-2.0-true".
                HashMap returnMap = gson.fromJson(jsonStr, HashMap.class);
                Object typeObj = returnMap.get("testType");
                Object failInterstitialObj = returnMap.get("failInterstitial");
                Object successObj = returnMap.get("success");
                // If a field is missing, toString throws a NullPointerException, which the catch
                // turns into an empty result.
                String result =typeObj.toString()+"-"+failInterstitialObj.toString()+"-"+successObj.toString();
                System.out.println("jsonStr abtest：return strs:"+result);
                return result;
            }
        } catch (Exception e) {
            System.out.println("abtest：error:"+e.getMessage());
            e.printStackTrace();
        }

        return "";
    }

    public static void initABTestData(String key) {
        // Backslashes must be doubled before quotes are escaped; otherwise the backslash added in
        // front of each quote would itself be doubled, and the quote would end the JavaScript
        // string literal.
        String strParam = getABTestTypeParam(key);
        // escape the value for use inside a JS string literal
        strParam = strParam.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
        String funcName = "window.ABTestUtils.callABTestParamFunc";
        final String script = String.format("%s(\"%s\");", funcName, strParam);
        // evalString is called from the posted Runnable on the GL thread, so its exceptions are
        // logged there and never reach the caller.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(script);
                } catch (Exception e) {
                    Log.e("initABTestData:", e.getMessage());
                }
            }
        });
    }

    public String getABTestParam(String key) {
        return b.h().f(key,"-1");
    }

    public String getConfigParam(String key) {
        return b.h().g(key);
    }

    public Application getActive() {
        return this.application;
    }

    public void setActive(Application application){
        this.application = application;
    }


    /**
     * An exception in any step is caught and printed, so the remaining steps are skipped and the
     * caller is not told; application is stored before the client is configured.
     */
    public void init(Application application) {
        try{
            d.e(true);
            this.application = application;
            a configSettings = new a.b()
                    .c(false).b();

            //给b (Remote Config)对象设置配置

            b.h().v(configSettings);
            b.h().w(new l.c.a.a.f.b() {
                @Override
                public void a() {
                    //激活完成时回调
                    Log.i("YFRemoteConfig", "onActiveComplete = ");
                    String value = b.h().g("_cc_template_versio");
                    Log.i("YFRemoteConfig", "value = " + value);
                }
                @Override
                public void b() {
                    Log.i("YFRemoteConfig", "手动激活成功onFetchComplete");
                    // The fetch-complete callback calls d() on the shared client; the other
                    // callback only logs the _cc_template_versio entry.
                    b.h().d();
                }
            });
            b.h().n(application);

            EventTracker.init(application, new InitListener() {
                @Override
                public void onInitSuccess() {
                    Log.i("YFRemoteConfig", "主实例初始化成功");
                }

                @Override
                public void onInitFailed(String msg) {
                    Log.i("YFRemoteConfig", "主实例初始化失败" + msg);
                }
            });
        }catch (Exception e){
            System.out.println("abtest 主实例初始化失败"+e.getMessage());
            e.printStackTrace();
        }

    }
}
