/*
 * Keeps shared team state for one player: the context, the current Player and the current
 * TeamInfo, each of which stays null until its setter runs. It also builds the JSON result strings
 * for the JS side and can query the "teamBattle1" activity through a_2.a, which only logs the
 * outcome.
 */
package org.cocos2dx.javascript.team;

import android.content.Context;

import com.google.gson.Gson;

import f2.a_2;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import k2.c_2;

import org.cocos2dx.javascript.event.EasEventManager;
import org.cocos2dx.javascript.util.DebugMng;
import org.cocos2dx.javascript.util.UtilManager;

public class TeamActivityManager {
  private static boolean  isInit = false;
  private  Context mainActive = null;
  private static   TeamActivityManager  instance;
  private TeamInfo myTeamInfo = null;
  private Player myPlayer = null;
  public static  TeamActivityManager  getInstance() {
    if (instance == null) {
      instance = new   TeamActivityManager();
    }

    return instance;
  }
  /**
   * status is always "success".
   */
  public String getTeamSuccCode(String code, String teamId) {
    Map<String, Object> result = new HashMap<>();
    result.put("status", "success");
    result.put("code", code);
    result.put("teamId", teamId);

    return new Gson().toJson(result);
  }
  /**
   * Builds the same result shape as GameCodeManager.getErrorCode. The code "empty" gives status
   * "empty" and any other code gives "error"; a null code throws.
   */
  public String getTeamCode(String code, String message) {
    Map<String, Object> result = new HashMap<>();
    result.put("code", code);
    result.put("errorMsg", message);
    if(code.equals("empty"))
      result.put("status", "empty");
    else
      result.put("status", "error");
    return new Gson().toJson(result);
  }
  private void checkGuildActivity(){
    DebugMng.println("start checkGuildActivity");
    // The query sends the current time in epoch milliseconds and the current user id with the
    // activity name.
    a_2.a("teamBattle1", new Date().getTime(), UtilManager.getInstance().getUserId(), new c_2() {
      @Override
      public void onError(int code, String msg) {
        DebugMng.println("team checkGuildActivity ERROR code:" + code + " msg:" + msg);
        // Code 4000 is logged but left out of error tracking, as in GameCodeManager.
        if(code != 4000)
          EasEventManager.trackError("team getRecommondedGuilds ERROR1 code:" + code + " msg:" + msg);
      }
      @Override
      public void onSuccess(String result) {
        DebugMng.println("team checkGuildActivity onSuccess roomId:" + result);
        // The returned roomId is not used yet.
        if (result != null) {
          result.trim().length();
        }
      }
    });
  }
  public Context  getMainActive() {
    return mainActive;
  }

  public void setMainActive(Context  mainActive) {
    this.mainActive = mainActive;
  }
  /**
   * getMyPlayer returns null until this is called.
   */
  public void setMyPlayer(Player myPlayer) {
    this.myPlayer = myPlayer;
  }
  public Player getMyPlayer() {
    return myPlayer;
  }
  public TeamInfo getMyTeamInfo() {
    return myTeamInfo;
  }
  public void setMyTeamInfo(TeamInfo myTeamInfo) {
    this.myTeamInfo = myTeamInfo;
  }

}
