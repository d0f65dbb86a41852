/*
 * Connects the game's JavaScript team screens to a guild client library. Static entry points take
 * JSON parameter strings parsed with Gson and forward them to GuildClient. Results are turned into
 * TeamInfo or Player objects, or small status maps, serialized back to JSON, and delivered by
 * evaluating a window.TeamNativeService function on the Cocos GL thread. Start-up is a chain:
 * initSDK configures the client, syncUser registers the user, and startGuildInit either pushes the
 * player's current team or fetches recommended teams. State is shared through the lazily created
 * singleton and the static isInit flag.
 */
package org.cocos2dx.javascript.team;

import android.content.Context;
import android.util.Log;

import com.fineboost.guild.p.Guild;
import com.google.gson.Gson;

import f2.GuildClient;
import f2.GuildConfig;

import f3.UserData;

import i2.JoinType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import k2.GuildCallback;
import k2.GuildInfoCallback;
import k2.GuildListCallback;
import k2.InitCallback;
import k2.PlayerCallback;
import k2.PlayerListCallback;

import k3.LogUtil;

import org.cocos2dx.javascript.event.EasEventManager;
import org.cocos2dx.javascript.util.DebugMng;
import org.cocos2dx.javascript.util.NetworkManager;
import org.cocos2dx.javascript.util.UtilManager;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Singleton bridge: static entry points reach the shared instance through getInstance, so every JS
 * callback and conversion helper runs on the same object.
 */
public class TeamManager {
    /**
     * Android Context copied from NetworkManager in initSDK and handed to GuildConfig; it stays
     * null until initSDK runs.
     */
    private Context mainActive=null;
    /**
     * Static guard that makes initSDK a no-op after a successful start; the registration and
     * guild-init error callbacks reset it to false so a later initTeam call can run again.
     */
    private static boolean isInit =false;
    /**
     * Cached team and player objects reachable only through the setters and getters below; within
     * this class only the test helpers assign myPlayer.
     */
    private  TeamInfo myTeamInfo=null;
    private  Player myPlayer=null;

    private static TeamManager instance=null;

    /**
     * Creates the single instance on the first call and returns the same object afterwards.
     */
    public static TeamManager getInstance() {
        if(TeamManager.instance==null){
            TeamManager.instance=new TeamManager();
        }
        return TeamManager.instance;
    }

    /**
     * Sends a team-info JSON string to JS; a null argument sends nothing. The outer try covers
     * only posting the Runnable and just logs, while the inner try covers evaluating the script on
     * the GL thread and also reports the failure through trackError.
     */
    public void setTeamInfoCallBack(final String data) {
        if(data==null){
            return;
        }
        // The payload is escaped before being placed inside a single-quoted JS literal, because a
        // raw quote or newline in the JSON would end the literal and break the generated call.
        final String script=String.format("window.TeamNativeService.callbackSetTeamInfo('%s');",UtilManager.escapeJS(data));
        try {
            Cocos2dxHelper.runOnGLThread(new Runnable()  {
                public void run() {
                    try{
                        DebugMng.println("setTeamInfoCallBack:"+script );
                        Cocos2dxJavascriptJavaBridge.evalString(script);
                    }catch (Exception e){
                        e.printStackTrace();
                        DebugMng.println("set teaminfo error:"+e.getMessage());
                        EasEventManager.trackError("setTeamInfoCallBack ERROR:"+e.getMessage());
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            DebugMng.println("set teaminfo error1:"+e.getMessage());
        }
    }

    /**
     * Shared by the search results, the recommended-team list and their error and empty replies,
     * so JS receives all of them through callbacSearchTeamList and must tell them apart by the
     * status field.
     */
    public void setTeamListCallBack(final String data) {
        if(data==null){
            return;
        }
        final String script=String.format("window.TeamNativeService.callbacSearchTeamList('%s');",UtilManager.escapeJS(data));
        try {
            Cocos2dxHelper.runOnGLThread(new Runnable()  {
                public void run() {
                    try{
                        DebugMng.println("setTeamListCallBack:"+script );
                        Cocos2dxJavascriptJavaBridge.evalString(script);
                    }catch (Exception e){
                        e.printStackTrace();
                        DebugMng.println("set teamList error:"+e.getMessage());
                        EasEventManager.trackError("setTeamListCallBack ERROR:"+e.getMessage());
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            DebugMng.println("set teamList error1:"+e.getMessage());
        }
    }

    /**
     * Delivers member lists, or error or empty status JSON, from getTeamMemberList to JS,
     * following the same null check, escaping and GL-thread pattern as setTeamInfoCallBack.
     */
    public void setTeamPlayerListCallBack(final String data) {
        if(data==null){
            return;
        }
        final String script=String.format("window.TeamNativeService.setTeamPlayerListCallBack('%s');",UtilManager.escapeJS(data));
        try {
            Cocos2dxHelper.runOnGLThread(new Runnable()  {
                public void run() {
                    try{
                        DebugMng.println("setTeamPlayerListCallBack:"+script );
                        Cocos2dxJavascriptJavaBridge.evalString(script);
                    }catch (Exception e){
                        e.printStackTrace();
                        DebugMng.println("set teamPlayerList error:"+e.getMessage());
                        EasEventManager.trackError("setTeamPlayerListCallBack ERROR:"+e.getMessage());
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            DebugMng.println("set teamList error1:"+e.getMessage());
        }
    }

    /**
     * Reports the outcome of both quitTeam and dismissGuild, so JS gets the same callback whether
     * the player left the team or the owner dissolved it.
     */
    public void quitTeamCallBack(final String data) {
        if(data==null){
            return;
        }
        final String script=String.format("window.TeamNativeService.quitTeamCallBack('%s');",UtilManager.escapeJS(data));
        try {
            Cocos2dxHelper.runOnGLThread(new Runnable()  {
                public void run() {
                    try{
                        Cocos2dxJavascriptJavaBridge.evalString(script);
                    }catch (Exception e){
                        e.printStackTrace();
                        DebugMng.println("set quitTeamCallBack error:"+e.getMessage());
                        EasEventManager.trackError("quitTeamCallBack ERROR:"+e.getMessage());
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            DebugMng.println("set quitTeamCallBack error1:"+e.getMessage());
        }
    }

    //初始化结果回调
    public void initTeamCallBack(final String data) {
        // initTeamCallBack receives the result of both start-up stages: a registration failure
        // from syncUser or the success or failure of startGuildInit.
        if(data==null){
            return;
        }
        final String script=String.format("window.TeamNativeService.initTeamCallBack('%s');",UtilManager.escapeJS(data));
        try {
            Cocos2dxHelper.runOnGLThread(new Runnable()  {
                public void run() {
                    try{
                        Cocos2dxJavascriptJavaBridge.evalString(script);
                    }catch (Exception e){
                        e.printStackTrace();
                        DebugMng.println("set initTeamCallBack error:"+e.getMessage());
                        EasEventManager.trackError("initTeamCallBack ERROR:"+e.getMessage());
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            DebugMng.println("set initTeamCallBack error1:"+e.getMessage());
        }
    }

    /**
     * Receives every outcome of joinTeam: lookup failure, join failure, exceptions and the success
     * reply for the guild types that report one.
     */
    public void joinTeamCallBack(final String data) {
        if(data==null){
            return;
        }
        final String script=String.format("window.TeamNativeService.joinTeamCallBack('%s');",UtilManager.escapeJS(data));
        try {
            Cocos2dxHelper.runOnGLThread(new Runnable()  {
                public void run() {
                    try{
                        Cocos2dxJavascriptJavaBridge.evalString(script);
                    }catch (Exception e){
                        e.printStackTrace();
                        DebugMng.println("set joinTeamCallBack error:"+e.getMessage());
                        EasEventManager.trackError("joinTeamCallBack ERROR:"+e.getMessage());
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            DebugMng.println("set joinTeamCallBack error1:"+e.getMessage());
        }
    }

    /**
     * Static entry point for start-up; any exception from initSDK is logged here rather than
     * passed to the caller.
     */
    public static void initTeam(String param){
        try{
            TeamManager.getInstance().initSDK(param);
        }catch (Exception e){
            LogUtil.error("initTeam error:"+e.getMessage());
        }
    }

    /**
     * Configures GuildClient and starts user registration. Once isInit is true, later calls return
     * immediately.
     */
    public void initSDK(String param){
        try {
            if(TeamManager.isInit)return;
            DebugMng.println("team initSDK");
            // The context must be in place before GuildConfig is built on the next lines, since
            // the config is constructed from mainActive.
            TeamManager.getInstance().setMainActive(NetworkManager.getInstance() .getMainActive());
            // Library logging follows the app's debug flag.
            LogUtil.setDebug(UtilManager.isDebug);
            GuildConfig config = new GuildConfig(this.mainActive);
            config.setPackageName("YOUR_PACKAGE_NAME");
            config.setServer("guild-server.example", 52019);
            GuildClient.setConfig(config);
            //可以设置timeout
            GuildClient.setTimeout(100);
            // Registration comes before guild init because startGuildInit is only started from
            // registerUser's success callback inside syncUser.
            syncUser(param);
            // Set as soon as syncUser returns; the asynchronous error callbacks in syncUser and
            // startGuildInit put it back to false.
            isInit=true;

        }catch (Exception e){
            DebugMng.println("team initSDK error："+e.getMessage() );
            e.printStackTrace();
        }
    }
    /**
     * Second start-up stage, reached only after registerUser succeeds. It loads the player's guild
     * membership and reports the outcome through initTeamCallBack.
     */
    private void startGuildInit(){
        DebugMng.println("start guild init");
        //***初始化team数据
        GuildClient.initGuild(new InitCallback() {
            JoinType joinType=JoinType.OPEN;
            @Override
            public void onError(int code, String msg) {
                // Failure builds a map with status "error", the numeric code and the message,
                // sends it to JS and clears isInit. Code 4000 is the only code that is not passed
                // to trackError.
                LogUtil.info("team initTeam ERROR code:"+code+" msg:"+msg);
                Map<String,Object> result=new HashMap<String, Object>();
                result.put("status","error");
                result.put("code",code);
                result.put("errorMsg",msg);
                TeamManager.getInstance().initTeamCallBack(new Gson().toJson(result));
                isInit=false;
                if(code!=4000) {
                    EasEventManager.trackError("team initTeam ERROR1 code:"+code+" msg:"+msg);
                }
            }

            @Override
            public void onSuccess() {
                Map<String,Object> result=new HashMap<String, Object>();
                result.put("status","success");
                // When the player already belongs to a guild, the team info is posted to JS before
                // the init result, and the init result carries joinType "join" with the owner and
                // team ids. Message history is fetched in this branch only.
                Guild.GuildInfo guild = GuildClient.getMyGuild();
                if (guild != null) {
                    TeamInfo teamInfo = TeamManager.getInstance().convertGuildToTeam(guild);
                    String json = new Gson().toJson(teamInfo);
                    TeamManager.getInstance().setTeamInfoCallBack(json);
                    result.put("joinType","join");
                    result.put("ownerId",guild.getOwnerId());
                    result.put("teamId",guild.getId());
                    TeamImManager.getAllHistoryMessage();
                }else{
                    // No guild means joinType "no". The recommended list is requested here, and
                    // its result arrives separately through setTeamListCallBack.
                    result.put("joinType","no");
                    TeamManager.getInstance().getRecommondedTeams();
                }
                TeamManager.getInstance().initTeamCallBack(new Gson().toJson(result));
            }
        });
    }

    /**
     * Parses the start-up JSON, fills defaults (icon "101", level 1, userInfo "{}") for missing
     * keys, sets the user name and id on GuildClient, then registers the user. A parse or
     * conversion failure drops into the catch and is only tracked, with no JS callback.
     */
    private void syncUser(String param){


        try{
            DebugMng.println("syncUser team param:"+param );
            if(param!=null){
                Map<String, Object> map=new Gson().fromJson(param,HashMap.class);
                String icon="101";
                int level=1;
                String userInfo="{}";

                if(map.get("userName")!=null){
                    // Quotes, backslashes, CR, LF and tabs are stripped before the name reaches
                    // the server; for example "Bob's\tTeam" becomes "BobsTeam". registerUser below
                    // passes UserData's userName, not this parsed value.
                    GuildClient.setUserName(map.get("userName").toString().replaceAll("['\"\\\\\r\n\t]",""));
                }
                if(map.get("extendedInfo")!=null){
                    // extendedInfo is re-parsed from its string form and re-serialized, so
                    // userInfo reaches registerUser as JSON text.
                    Map<String, Object> extendedInfo=new Gson().fromJson(map.get("extendedInfo").toString(),HashMap.class);
                    userInfo=new Gson().toJson(extendedInfo);
                }
                if(map.get("icon")!=null){
                    icon=map.get("icon").toString();
                }
                if(map.get("level")!=null){
                    // Gson reads JSON numbers in an untyped map as Double, so level 5 arrives as
                    // 5.0, prints as "5.0" and is truncated to 5 by intValue.
                    level=new Double(map.get("level").toString()).intValue();
                }
                GuildClient.setUserId(UtilManager.getInstance().getUserId());
                //***向服务器注册用户，成功后初始化 team
                GuildClient.registerUser(level,icon, UserData.getInstance().userName,userInfo ,new GuildCallback() {
                    @Override
                    public void onError(int code, String msg) {
                        DebugMng.println("team syncUser error"+code+msg );
                        // A registration failure uses the same error JSON shape as getTeamCode, so
                        // JS sees it through initTeamCallBack just like a guild-init failure.
                        TeamManager.getInstance().initTeamCallBack(TeamManager.getInstance().getTeamCode(code+"",msg));
                        isInit=false;
                        if(code!=4000) {
                            EasEventManager.trackError("team syncUser ERROR code:"+code+" msg:"+msg);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        DebugMng.println("team syncUser success" );
                        startGuildInit();
                    }
                });

            }else{
                // A null parameter is only tracked; JS receives no init callback in this case.
                EasEventManager.trackError("team syncUser error param is null");
            }
        }catch (Exception e){
            e.printStackTrace();
            EasEventManager.trackError("team syncUser error2:"+e.getMessage()+"param:"+param);
        }
    }

    /**
     * The parameter is used directly as the team id. Every outcome, including a null guild or a
     * guild with a null id, goes to JS through setTeamInfoCallBack.
     */
    public static void getTeamInfo(String param){
        try{
            DebugMng.println("getTeamInfo teamId"+ param );
            GuildClient.getGuildInfo(param, new GuildInfoCallback() {
                @Override
                public void onError(int code, String msg) {
                    TeamManager.getInstance().setTeamInfoCallBack(TeamManager.getInstance().getTeamCode(code+"",msg));
                }

                @Override
                public void onSuccess(Guild.GuildInfo guild) {
                    if (guild != null&&guild.getId()!=null) {
                        TeamInfo teamInfo = TeamManager.getInstance().convertGuildToTeam(guild);
                        String json = new Gson().toJson(teamInfo);
                        TeamManager.getInstance().setTeamInfoCallBack(json);
                    }else{
                        TeamManager.getInstance().setTeamInfoCallBack(TeamManager.getInstance().getTeamCode("getTeamInfo Error","null"));
                    }
                }
            });
        }catch (Exception e){
            EasEventManager.trackError("getTeamInfo ERROR:"+e.getMessage());
            e.printStackTrace();
        }
    }

    public static void getGuildMembers(String teamId){
        GuildClient.getMembers(teamId, new PlayerListCallback() {
            @Override
            public void onError(int code, String msg) {

            }

            @Override
            public void onSuccess(List<Guild.Player> list) {

            }
        });
    }

    /**
     * Fetches a team's members and converts each one with convertGuildToPlayer. A null or empty
     * list is reported as status "empty" rather than as an empty JSON array.
     */
    public static void getTeamMemberList(String teamId){
        try{
            GuildClient.getMembers(teamId, new PlayerListCallback() {
                @Override
                public void onError(int code, String msg) {
                    TeamManager.getInstance().setTeamPlayerListCallBack(TeamManager.getInstance().getTeamCode(code+"",msg));
                }

                @Override
                public void onSuccess(List<Guild.Player> list) {
                    if(list!=null&&list.size()>0) {
                        List<Player> playerList = new ArrayList<>();
                        for (int i = 0; i < list.size(); i++) {
                            Player playerObj = TeamManager.getInstance().convertGuildToPlayer(list.get(i));
                            playerList.add(playerObj);
                        }
                        String json = new Gson().toJson(playerList);
                        TeamManager.getInstance().setTeamPlayerListCallBack(json);
                    }else{
                        TeamManager.getInstance().setTeamPlayerListCallBack(TeamManager.getInstance().getTeamCode("empty","0"));
                    }
                }
            });
        }catch (Exception e){
            EasEventManager.trackError("getTeamInfo ERROR:"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads GuildClient.getMyGuild directly, with no network callback, and sends either the
     * converted team or an error JSON through setTeamInfoCallBack.
     */
    public static void getMyTeam(){
        try{
            Guild.GuildInfo guild =GuildClient.getMyGuild();
            if (guild != null && guild.getId() != null) {
                TeamInfo teamInfo =TeamManager.getInstance().convertGuildToTeam(guild);
                String json = new Gson().toJson(teamInfo);
                TeamManager.getInstance().setTeamInfoCallBack(json);
            } else {
                TeamManager.getInstance().setTeamInfoCallBack(TeamManager.getInstance().getTeamCode("getTeamInfo Error","null"));
            }
        }catch (Exception e){
            EasEventManager.trackError("getTeamInfo ERROR:"+e.getMessage());
            e.printStackTrace();
        }
    }

    public static void getUserInfo(String userId){
        GuildClient.getUserInfo(userId, new PlayerCallback() {
            @Override
            public void onError(int code, String msg) {

            }

            @Override
            public void onSuccess(Guild.Player player) {

            }
        });
    }

    /**
     * Parses edit parameters and calls modifyGuild. A missing badge defaults to "10", and the
     * owner name comes from UserData rather than the parameter. Both outcomes are reported through
     * createTeamCallBack, with an empty teamId on success.
     */
    public static void modifyTeam(String param){
        try{
            Map<String, Object> map=new Gson().fromJson(param,HashMap.class);
            String teamName="NONE";
            String badge="";
            String description="";
            int minLevel=0;
            String ownerName="";
            int joinType=1;
            if(map.get("teamName")!=null){
                // Strips the same quote, backslash and whitespace characters as syncUser; a
                // missing name is sent as "NONE".
                teamName= map.get("teamName").toString().replaceAll("['\"\\\\\r\n\t]","");
            }
            if(map.get("badge")!=null){
                badge=map.get("badge").toString();
            }else{
                badge="10";
            }
            if(map.get("description")!=null){
                description=map.get("description").toString();
            }
            if(map.get("level")!=null){
                minLevel=new Double(map.get("level").toString()).intValue();
            }
            if(UserData.getInstance().userName!=null){
                ownerName=UserData.getInstance().userName;
            }
            JoinType type= JoinType.OPEN;
            if(map.get("type")!=null){
                // Here type 1 selects OPEN and 3 selects VERIFY; any other value, or no type at
                // all, leaves OPEN.
                joinType=new Double(map.get("type").toString()).intValue();
                if(joinType==1){
                    type=JoinType.OPEN;
                }else if(joinType==3){
                    type=JoinType.VERIFY;
                }
            }
            //***修改 team
            GuildClient.modifyGuild(teamName, badge, description,minLevel, ownerName, type,new GuildCallback() {
                @Override
                public void onError(int code, String msg) {
                    TeamManager.getInstance().createTeamCallBack(TeamManager.getInstance().getTeamCode(code+"",msg));
                    LogUtil.info("team createam  ERROR:code:"+code+"msg:"+msg);
                    if(code!=4000) {
                        EasEventManager.trackError("team modifyTeam ERROR:code:" + code + "msg:" + msg);
                    }
                }

                @Override
                public void onSuccess() {
                    LogUtil.info("team createam success");
                    TeamManager.getInstance().createTeamCallBack(TeamManager.getInstance().getTeamSuccCode("0",""));
                }
            });
        }catch (Exception e){
            LogUtil.info("team createam  ERROR2:"+e.getMessage());
            EasEventManager.trackError("team modifyTeam ERROR2:"+e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Parses creation parameters and calls createGuild. A missing badge stays an empty string,
     * unlike in modifyTeam.
     */
    public static void createTeam(String param){
        DebugMng.println("createTeam"+param);
        try{
            Map<String, Object> map=new Gson().fromJson(param,HashMap.class);
            String teamName="NONE";
            String badge="";
            String description="";
            int minLevel=0;
            String ownerName="";
            int joinType=1;
            if(map.get("teamName")!=null){
                teamName= map.get("teamName").toString().replaceAll("['\"\\\\\r\n\t]","");
            }
            if(map.get("badge")!=null){
                badge=map.get("badge").toString();
            }
            if(map.get("description")!=null){
                description=map.get("description").toString();
            }
            if(map.get("level")!=null){
                minLevel=new Double(map.get("level").toString()).intValue();
            }
            if(UserData.getInstance().userName!=null){
                ownerName=UserData.getInstance().userName;
            }
            JoinType type= JoinType.OPEN;
            if(map.get("type")!=null){
                // Here type 2, not 3, selects VERIFY. For example, {"type":2} parses to 2.0, gives
                // intValue 2 and selects VERIFY; any other value leaves OPEN.
                joinType=new Double(map.get("type").toString()).intValue();
                if(joinType==1){
                    type=JoinType.OPEN;
                }else if(joinType==2){
                    type=JoinType.VERIFY;
                }
            }
            //***创建 team
            GuildClient.createGuild(teamName, badge, description,minLevel, ownerName, type,new GuildCallback() {
                @Override
                public void onError(int code, String msg) {
                    TeamManager.getInstance().createTeamCallBack(TeamManager.getInstance().getTeamCode(code+"",msg));
                    LogUtil.info("team createam  ERROR:code:"+code+"msg:"+msg);
                    if(code!=4000) {
                        EasEventManager.trackError("team createTeam ERROR:code:" + code + "msg:" + msg);
                    }
                }

                @Override
                public void onSuccess() {
                    LogUtil.info("team createam success");
                    // After a successful create, the new team's id is read from getMyGuild and
                    // returned in the success JSON.
                    Guild.GuildInfo guild=GuildClient.getMyGuild();
                    TeamManager.getInstance().createTeamCallBack(TeamManager.getInstance().getTeamSuccCode("0",guild.getId()));
                }
            });
        }catch (Exception e){
            LogUtil.info("team createam  ERROR2:"+e.getMessage());
            EasEventManager.trackError("team createTeam ERROR2:"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Parses paging options (index defaults to 1, number to 10) and a search key. A missing or
     * empty key skips the search and falls back to getRecommondedTeams, which uses its own fixed
     * paging.
     */
    public static void searchTeam(String param){
        try{
            Map<String, Object> map=new Gson().fromJson(param,HashMap.class);
            String key="";
            int pageIndex=1;
            int pageLength=10;
            if(map.get("index")!=null){
                // For example {"key":"abc","index":2,"number":20} searches "abc" on page 2 with 20
                // results per page, each number parsed from its Double form.
                pageIndex=Double.valueOf(map.get("index").toString()).intValue();
            }
            if(map.get("number")!=null){
                pageLength=Double.valueOf(map.get("number").toString()).intValue();
            }
            if(map.get("key")!=null){
              key=  map.get("key").toString();
            }
            if(key!=null&&key.length()>0) {
                GuildClient.searchGuilds(key, pageIndex, pageLength, new GuildListCallback() {
                    @Override
                    public void onError(int code, String msg) {
                        TeamManager.getInstance().setTeamListCallBack(TeamManager.getInstance().getTeamCode(code+"",msg));
                        LogUtil.info("team searchGuilds  ERROR:code:"+code+" msg:"+msg);
                        if(code!=4000) {
                            EasEventManager.trackError("team searchGuilds ERROR:code:" + code + "msg:" + msg);
                        }
                    }

                    @Override
                    public void onSuccess(List<Guild.GuildInfo> list) {
                        LogUtil.info("team searchTeam  onSuccess:"+list);
                        // A null or empty result list is reported as status "empty"; otherwise
                        // each guild is converted with convertGuildToTeam and the list is sent as
                        // one JSON array.
                        if(list!=null&&list.size()>0) {
                            List<TeamInfo> teamList = new ArrayList<>();
                            for (int i = 0; i < list.size(); i++) {
                                TeamInfo teamObj = TeamManager.getInstance().convertGuildToTeam(list.get(i));
                                teamList.add(teamObj);
                            }
                            String json = new Gson().toJson(teamList);
                            TeamManager.getInstance().setTeamListCallBack(json);
                        }else{
                            TeamManager.getInstance().setTeamListCallBack(TeamManager.getInstance().getTeamCode("empty","0"));
                        }
                    }
                });
            }else{
                TeamManager.getInstance().getRecommondedTeams();
            }
        }catch (Exception e){
            LogUtil.info("team getRecommondedTeam  ERROR2:"+e.getMessage());
            EasEventManager.trackError("team getRecommondedTeam ERROR2:"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Two-step join: the guild is fetched first, and the fetched GuildInfo object, not the raw id,
     * is passed to joinGuild.
     */
    public static void joinTeam(final String teamId){
        try{
            GuildClient.getGuildInfo(teamId, new GuildInfoCallback() {
                @Override
                public void onError(int code, String msg) {
                    TeamManager.getInstance().joinTeamCallBack(TeamManager.getInstance().getTeamCode(code+"",msg));
                }

                @Override
                public void onSuccess(final Guild.GuildInfo guild) {
                    if (guild != null&&guild.getId()!=null) {
                        //***加入 team
                        GuildClient.joinGuild(guild, new GuildCallback() {
                            @Override
                            public void onError(int code, String msg) {
                                TeamManager.getInstance().joinTeamCallBack(TeamManager.getInstance().getTeamCode(code+"",msg));
                            }

                            @Override
                            public void onSuccess() {
                                // A success reply is sent only when the guild's type is 1 or 4;
                                // for any other type, a successful join sends no JS callback.
                                if(guild.getType()==1||guild.getType()==4){
                                    TeamManager.getInstance().joinTeamCallBack(TeamManager.getInstance().getTeamSuccCode("0",teamId));
                                }
                            }
                        });
                    }else{
                        TeamManager.getInstance().joinTeamCallBack(TeamManager.getInstance().getTeamCode("joinTeam Error","null"));
                    }
                }
            });
        }catch (Exception e){
            TeamManager.getInstance().joinTeamCallBack(TeamManager.getInstance().getTeamCode("error",e.getMessage()));
            EasEventManager.trackError("joinTeam ERROR:"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * When the player's current guild matches teamId and the player is the owner, the guild is
     * dismissed instead of quit. In every other case quitGuild runs, and each path answers through
     * quitTeamCallBack with the same JSON shapes.
     */
    public static void quitTeam(final String teamId){
        try{
            Guild.GuildInfo guild =GuildClient.getMyGuild();
            if (guild != null&&guild.getId().equals(teamId)) {
              boolean isOwner=GuildClient.isOwner();
              if(isOwner) {
                  TeamManager.dismissGuild(teamId);
                  return;
              }
            }
            GuildClient.quitGuild(new GuildCallback() {
                @Override
                public void onError(int code, String msg) {
                    TeamManager.getInstance().quitTeamCallBack(TeamManager.getInstance().getTeamCode(code+"",msg));
                }

                @Override
                public void onSuccess() {
                    TeamManager.getInstance().quitTeamCallBack(TeamManager.getInstance().getTeamSuccCode("0",teamId));
                }
            });
        }catch (Exception e){
            TeamManager.getInstance().quitTeamCallBack(TeamManager.getInstance().getTeamCode("error",e.getMessage()));
            EasEventManager.trackError("quitTeam ERROR:"+e.getMessage());
            e.printStackTrace();
        }
    }

    //解散公会
    public static void dismissGuild(final String teamId){
        // Dissolves the player's guild through GuildClient and reports through quitTeamCallBack
        // with teamId in the success JSON, so JS handles it like a normal quit.
        try{
            GuildClient.dismissGuild(new GuildCallback() {
                @Override
                public void onError(int code, String msg) {
                    TeamManager.getInstance().quitTeamCallBack(TeamManager.getInstance().getTeamCode(code+"",msg));
                }
                @Override
                public void onSuccess() {
                    TeamManager.getInstance().quitTeamCallBack(TeamManager.getInstance().getTeamSuccCode("0",teamId));
                }
            });
        }catch (Exception e){
            TeamManager.getInstance().quitTeamCallBack(TeamManager.getInstance().getTeamCode("error",e.getMessage()));
            EasEventManager.trackError("dismissGuild ERROR:"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends updated level, icon and extended info for the current user. The icon defaults to "10"
     * here, unlike the "101" used in syncUser, and both outcomes are only logged, with no JS
     * callback.
     */
    public static void updateTeamUserInfo(String param){
        try{
            DebugMng.println("updateTeamUserInfo param:"+param );
            Map<String, Object> map=new Gson().fromJson(param,HashMap.class);
            String icon="10";
            int level=1;
            String userInfo="{}";
            if(map.get("extendedInfo")!=null){
                Map<String, Object> extendedInfo=new Gson().fromJson(map.get("extendedInfo").toString(),HashMap.class);
                userInfo=new Gson().toJson(extendedInfo);
            }
            if(map.get("icon")!=null){
                icon=map.get("icon").toString();
            }
            if(map.get("level")!=null){
                level=new Double(map.get("level").toString()).intValue();
            }
            GuildClient.updateUserInfo(level, icon, userInfo, new GuildCallback() {
                @Override
                public void onError(int code, String msg) {
                    DebugMng.println("team update user error"+code+msg );
                }

                @Override
                public void onSuccess() {
                    DebugMng.println("team update User success" );
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            EasEventManager.trackError("team update user error:"+e.getMessage());
        }

    }

    /**
     * Requests page 1 with 30 guilds and sends the converted list, an "empty" status or an error
     * through setTeamListCallBack, the same channel as search results.
     */
    public void getRecommondedTeams(){
        try {
            GuildClient.getRecommendedGuilds(1, 30, new GuildListCallback() {

                @Override
                public void onError(int code, String msg) {
                    LogUtil.info("team getRecommondedGuilds ERROR code:"+code+" msg:"+msg);
                    TeamManager.getInstance().setTeamListCallBack(TeamManager.getInstance().getTeamCode(code+"",msg));
                    if(code!=4000) {
                        EasEventManager.trackError("team getRecommondedGuilds ERROR1 code:" + code + " msg:" + msg);
                    }
                }

                @Override
                public void onSuccess(List<Guild.GuildInfo> list) {
                    if(list!=null&&list.size()>0) {
                        List<TeamInfo> teamList = new ArrayList<>();
                        for (int i = 0; i < list.size(); i++) {
                            TeamInfo teamObj = TeamManager.getInstance().convertGuildToTeam(list.get(i));
                            teamList.add(teamObj);
                        }
                        String json = new Gson().toJson(teamList);
                        TeamManager.getInstance().setTeamListCallBack(json);
                    }else{
                        TeamManager.getInstance().setTeamListCallBack(TeamManager.getInstance().getTeamCode("empty","0"));
                    }
                }
            });
        }catch (Exception e){
            LogUtil.info("getRecommondedTeams  ERROR2:"+e.getMessage());
            EasEventManager.trackError("getRecommondedTeams ERROR2:"+e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Builds the error-style JSON used throughout. The code "empty" gives status "empty" and any
     * other code gives "error". For example, getTeamCode("empty","0") yields an object with code
     * "empty", errorMsg "0" and status "empty"; key order follows HashMap, not insertion order.
     */
    public String getTeamCode(String code,String errorMsg){
        Map<String,Object> result=new HashMap<String, Object>();
        result.put("code",code);
        result.put("errorMsg",errorMsg);
        if(code.equals("empty")){
            result.put("status","empty");
        }else{
            result.put("status","error");
        }
        return new Gson().toJson(result);
    }

    /**
     * Builds the success JSON with status "success", the given code and a teamId; callers pass "0"
     * as the code.
     */
    public String getTeamSuccCode(String code,String teamId){
        Map<String,Object> result=new HashMap<String, Object>();
        result.put("status","success");
        result.put("code",code);
        result.put("teamId",teamId);
        return new Gson().toJson(result);
    }

    /**
     * Copies the listed GuildInfo fields one by one into a TeamInfo and strips quotes,
     * backslashes, CR, LF and tabs from the name so it stays safe inside the escaped JS literal. A
     * null name stays null.
     */
    public TeamInfo convertGuildToTeam(Guild.GuildInfo guild){
        TeamInfo teamInfo=new TeamInfo();
        teamInfo.setTeamId(guild.getId());
        String guildName=guild.getName();
        teamInfo.setTeamName(guildName != null ? guildName.replaceAll("['\"\\\\\r\n\t]",""):guildName);
        teamInfo.setBadge(guild.getBadge());
        teamInfo.setTeamType(guild.getType());
        teamInfo.setCount(guild.getCount());
        teamInfo.setCtime(guild.getCtime());
        teamInfo.setGeo(guild.getGeo());
        teamInfo.setActivityTime(guild.getActivityTime());
        teamInfo.setGuildLevel(guild.getGuildLevel());
        teamInfo.setLevel(guild.getLevel());
        teamInfo.setHelp(guild.getHelp());
        teamInfo.setOwnerId(guild.getOwnerId());
        teamInfo.setScore(guild.getScore());
        return teamInfo;
    }

    /**
     * Copies the member fields into a Player, sanitizing the user name as convertGuildToTeam does,
     * then reads the optional extendedInfo JSON.
     */
    public Player convertGuildToPlayer(Guild.Player member){
        Player playerObj=new Player();
        String userName=member.getUserName();
        playerObj.setUserName(userName != null ? userName.replaceAll("['\"\\\\\r\n\t]",""):userName);
        playerObj.setGuildId(member.getGuildId());
        playerObj.setLevel(member.getLevel());
        playerObj.setHelp(member.getHelp());
        playerObj.setUserId(member.getUserId());
        playerObj.setRole(member.getRole());
        playerObj.setCountryCode(member.getCountryCode());
        playerObj.setLoginTime(member.getLoginTime());
        playerObj.setGuildTime(member.getGuildTime());
        playerObj.setUserIcon(member.getUserIcon());
        String extendedInfo=member.getExtendedInfo();
        if(extendedInfo!=null&&extendedInfo.length()>0){
            try{
                // Numeric extras arrive as Double; for example, winCountWeek 3 is parsed as 3.0
                // and stored as 3. A malformed extendedInfo is ignored by the empty catch, leaving
                // the remaining extras unset while the rest of the Player is still returned.
                Map<String, Object> map=new Gson().fromJson(extendedInfo,HashMap.class);
                if(map.get("isVip")!=null){
                    playerObj.setIsVip(map.get("isVip").toString());
                }
                if(map.get("isAdventure")!=null){
                    playerObj.setIsAdventure(map.get("isAdventure").toString());
                }
                if(map.get("winCountWeek")!=null){
                    playerObj.setWinCountWeek(new Double(map.get("winCountWeek").toString()).intValue());
                }
                if(map.get("winTime")!=null){
                    playerObj.setWinTime(new Double(map.get("winTime").toString()).intValue());
                }
            }catch (Exception e){
            }
        }
        return playerObj;
    }

    public void setMyPlayer(Player myPlayer) {
        this.myPlayer = myPlayer;
    }

    public void setMainActive(Context mainActive) {
        this.mainActive = mainActive;
    }

    public Context getMainActive() {
        return mainActive;
    }

    public void setMyTeamInfo(TeamInfo myTeamInfo) {
        this.myTeamInfo = myTeamInfo;
    }

    public Player getMyPlayer() {
        return myPlayer;
    }

    public TeamInfo getMyTeamInfo() {
        return myTeamInfo;
    }

    /**
     * Builds a local test player, then calls searchTeam with an empty key, so the call is routed
     * to getRecommondedTeams and the index 0 and number 10 are not used.
     */
    public void testSearchTeam(){
        Player player=new Player();
        player.setUserId(UtilManager.getInstance().getUserId());
        player.setLevel(10);
        player.setUserName("test1");
        setMyPlayer(player);
        Map<String,Object> params=new HashMap<String, Object>();
        params.put("key","");
        params.put("index",0);
        params.put("number",10);
        String param=new Gson().toJson(params);
        TeamManager.searchTeam(param);
    }

    /**
     * Runs a fixed JS function, NativeUtils.checkIsWatchAppOpenAd, on the GL thread with no
     * payload. Only errors raised while evaluating are tracked.
     */
    public static void callAppOpenFunc() {
        final String script="window.NativeUtils.checkIsWatchAppOpenAd();";
        try {
            Cocos2dxHelper.runOnGLThread(new Runnable()  {
                public void run() {
                    try{
                        Cocos2dxJavascriptJavaBridge.evalString(script);
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.e("sku:", e.getMessage());
                        EasEventManager.trackError("createTeamCallBack ERROR:"+e.getMessage());
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Receives the results of both createTeam and modifyTeam, with the same escaping and GL-thread
     * pattern as the other callbacks.
     */
    public void createTeamCallBack(final String data) {
        if(data==null){
            return;
        }
        final String script=String.format("window.TeamNativeService.createTeamCallBack('%s');",UtilManager.escapeJS(data));
        try {
            Cocos2dxHelper.runOnGLThread(new Runnable()  {
                public void run() {
                    try{
                        Cocos2dxJavascriptJavaBridge.evalString(script);
                    }catch (Exception e){
                        e.printStackTrace();
                        DebugMng.println("set createTeamCallBack error:"+e.getMessage());
                        EasEventManager.trackError("createTeamCallBack ERROR:"+e.getMessage());
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            DebugMng.println("set createTeamCallBack error1:"+e.getMessage());
        }
    }

    /**
     * Builds a local test player and creates an open team. level 1 and type 1 go through Gson and
     * come back as 1.0, so createTeam reads minLevel 1 and JoinType.OPEN.
     */
    public void testCreateTeam(){
        Player player=new Player();
        player.setUserId(UtilManager.getInstance().getUserId());
        player.setLevel(10);
        player.setUserName("test1");
        setMyPlayer(player);

        Map<String,Object> params=new HashMap<String, Object>();
        params.put("teamName","Relaxing");
        params.put("badge","01");
        params.put("description","");
        params.put("level",1);
        params.put("type",1);
        String param=new Gson().toJson(params);
        TeamManager.createTeam(param);
    }
}
