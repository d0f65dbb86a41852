/*
 * onCreate hands the activity to the native managers in a fixed order before the script side can
 * call them. DataMng.init must come before any getData or setData call, since those use the
 * preferences it opens.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.javascript.abtest.ABTestMng;
import org.cocos2dx.javascript.ad.ADManager;
import org.cocos2dx.javascript.pay.PurchaseMng;
import org.cocos2dx.javascript.game.GameCodeManager;
import org.cocos2dx.javascript.util.DataMng;
import org.cocos2dx.javascript.util.NetworkManager;
import org.cocos2dx.javascript.util.UtilManager;

/**
 * The game's launcher activity: it hosts the script engine and hands itself to the native managers
 * the script side calls.
 */
public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilManager.getInstance().init(this);
        NetworkManager.getInstance().init(this);
        DataMng.getInstance().init(this);
        ADManager.getInstance().initMax(this);
        ReviewMgr.initActivity(this);
        ReviewMgr.init();
        GameCodeManager.getInstance().setMainActive(this);
        ABTestMng.getInstance().init(getApplication());
        // PurchaseMng receives the activity before initSDK is called.
        PurchaseMng.getInstance().init(this);
        PurchaseMng.getInstance().initSDK();
    }
}
