/*
 * Redeems game gift codes and returns each result to the JavaScript layer as a JSON string.
 * queryCode looks a code up through d_2.e and, when the lookup returns a payload, passes it to
 * activateCode, which redeems it through d_2.a for the current user id. getSuccCode and
 * getErrorCode build the result JSON, and sendGiftCallBack passes it to
 * window.GameManageNativeService.callbacksendGift on the GL thread. Errors with code 4000 are
 * logged or sent to JS but skip EasEventManager error tracking.
 */
package org.cocos2dx.javascript.game;

import android.content.Context;

import b2.a_2;
import b2.b_2;
import b2.d_2;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import k3.LogUtil;

import org.cocos2dx.javascript.event.EasEventManager;
import org.cocos2dx.javascript.util.DebugMng;
import org.cocos2dx.javascript.util.UtilManager;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class GameCodeManager {

  private  Context mainActive = null;
  private static GameCodeManager instance;
  public static GameCodeManager getInstance() {
    if (instance == null) {

      instance = new GameCodeManager();
    }

    return instance;
  }

  private static int HELP_TYPE_LIFE = 1;

    /**
     * Gson parses codeStr into a map, with JSON numbers read as Double. For example, codeStr
     * {"codeType":"gift","coins":5} adds codeType "gift" and coins 5.0 next to status "success",
     * code "200" and gameCode. A null or empty codeStr parses to null, which leaves only status,
     * code and gameCode. A parsed object without codeType throws at toString.
     */
    public String getSuccCode(String code, String codeStr) {
        Map<String, Object> codeObj = new Gson().fromJson(codeStr, HashMap.class);
        Map<String, Object> result = new HashMap<>();
        result.put("status", "success");
        result.put("code", "200");
        if (codeObj != null) {
          result.put("codeType", codeObj.get("codeType").toString());

          if (codeObj.get("coins") != null){
            result.put("coins",codeObj.get("coins"));
          }
          if (codeObj.get("itemId") != null){
            result.put("itemId",codeObj.get("itemId"));
          }
        }

        // In activateCode this is the redemption result string, not the code the user entered.
        result.put("gameCode", code);

        return new Gson().toJson(result);
    }
  /**
   * The status is "empty" only when code is exactly "empty"; for example, "101" or "4000" gives
   * "error". The code must not be null, because equals is called on it.
   */
  public String getErrorCode(String code, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("errorMsg", message);
        if(code.equals("empty"))
            result.put("status", "empty");
        else
        result.put("status", "error");
        return new Gson().toJson(result);
    }

  /**
   * Failure and success both go to sendGiftCallBack.
   * Error code 4000 is logged but not sent to error tracking.
   */
  public static void activateCode(String gameCode, String codeStr) {
    String userId = UtilManager.getInstance().getUserId();
    d_2.a(userId, gameCode, new a_2() {
      @Override
      public void b(String errorMsg, int code, String rawMsg) {
        // The JS side gets rawMsg, not errorMsg, as the error text.
        GameCodeManager.getInstance().sendGiftCallBack(GameCodeManager.getInstance().getErrorCode(code + "", rawMsg));
        LogUtil.info("gamecode activateCode ERROR code:" + code + " msg:" + rawMsg);
         if(code != 4000)
        EasEventManager.trackError("gamecodes activateCode ERROR code:" + code + " msg:" + rawMsg);
      }

      @Override
      public void a(String result) {

        DebugMng.println("gameCode activateCode onCompleted:"+result);
        // The codeStr captured from the query call adds the codeType, coins and itemId to the
        // success payload.
        GameCodeManager.getInstance().sendGiftCallBack(GameCodeManager.getInstance().getSuccCode(result,codeStr));
      }
    });
  }

  public static void queryCode(String code) {
    try{
      d_2.e(code, new b_2() {
        @Override
        public void b(int errorCode, String errorMsg) {
          GameCodeManager.getInstance().sendGiftCallBack(GameCodeManager.getInstance().getErrorCode(errorCode + "", errorMsg));
          if(errorCode != 4000)
            EasEventManager.trackError("gameCode queryCode ERROR code:" + errorCode + ",error:" +errorMsg);
        }

        @Override
        public void c(b2.c_2 codeInfo) {
          // When codeInfo is null, no callback reaches the JS side.
          if (codeInfo != null) {
            String gameCode = codeInfo.a();
            String codeStr = codeInfo.b();
            DebugMng.println("gameCode queryCode onCompleted:"+code +codeStr);
            if (codeStr != null) {
              GameCodeManager.activateCode(gameCode,codeStr);
            }else{
              // "101" tells JS that the code was found but returned no payload to redeem.
              GameCodeManager.getInstance().sendGiftCallBack(GameCodeManager.getInstance().getErrorCode("101",""));
            }
          }
        }
      });
    }catch(Exception e){
      EasEventManager.trackError("gameCode queryCode ERROR:" + e.getMessage());
      e.printStackTrace();
    }
  }
  public void sendGiftCallBack(String result) {
    if (result == null) {
      return;
    }
    // The result is escaped because it is placed inside a single-quoted JS string literal.
    String  script = String.format("window.GameManageNativeService.callbacksendGift('%s');",  UtilManager.escapeJS(result));
    try{
      // JavaScript is evaluated on the Cocos2d-x GL thread, so the script is posted there. The
      // inner catch covers evaluation errors and tracks them, while the outer catch covers only a
      // failure to post.
      Cocos2dxHelper.runOnGLThread(new Runnable() {
        @Override
        public void run() {
          try{
            DebugMng.println("gamecode sendGiftCallBack:"+script);
            Cocos2dxJavascriptJavaBridge.evalString(script);
          }catch(Exception e){
            e.printStackTrace();
            DebugMng.println("set gamecode error:" + e.getMessage());
            EasEventManager.trackError("sendGiftCallBack ERROR:" + e.getMessage());
          }
      }
      });

    }catch(Exception e){
        e.printStackTrace();
      DebugMng.println("set gamecode error1:" + e.getMessage());
    }

  }
  public Context  getMainActive() {
    return mainActive;
  }

  public void setMainActive(Context  mainActive) {
    this.mainActive = mainActive;
  }


}
