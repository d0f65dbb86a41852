/*
 * Bridges the guild IM client and the Cocos JS layer through a lazily created singleton; the
 * static entry points reach it through getInstance. A history reload runs getAllHistoryMessage,
 * then HistoryCallback, then SystemMessageCallback, then joinMessages, which serializes the merged
 * list for setHistoryMessageCallBack. collectHelpMsg takes its own path to collectHelpMsgBack.
 * Both JS callbacks escape their JSON and run evalString on the GL thread. The listeners from
 * startMessageListener start a reload on incoming text messages and on successful sends, so sent
 * help requests show up in JS through that reload.
 */
package org.cocos2dx.javascript.team;

import android.content.Context;

import com.google.gson.Gson;

import f2.GuildClient;

import i2.a_2;
import i2.f_2;
import i2.g_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import k2.b_2;

import org.cocos2dx.javascript.event.EasEventManager;
import org.cocos2dx.javascript.util.DebugMng;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Connects the guild IM client GuildClient to the JS layer. It fetches history and help messages and sends
 * help requests and answers. Results go to window.TeamNativeService as JSON through evalString.
 */
public class TeamImManager {

    /**
     * Created on the first getInstance call; static methods reach instance state only through
     * getInstance.
     */
    private static TeamImManager instance = null;

    /**
     * Holds whatever Context setMainActive was given; in this class only getMainActive reads it.
     */
    private Context mainActive = null;
    /**
     * Passed as the first constructor argument of the help messages built by sendHelpMsg and
     * sendResponseHelpMsg.
     */
    private static int HELP_TYPE_LIFE = 1;

    public static TeamImManager getInstance() {
        if (instance == null) {
            instance = new TeamImManager();
        }
        return instance;
    }

    public void setMainActive(Context context) {
        mainActive =context;
    }
    public Context getMainActive() {
        return mainActive;
    }

    /**
     * Registers the socket and message listeners with GuildClient, then calls GuildClient.A(). Exceptions are
     * logged and tracked, never rethrown. Receiving an i2.e_2 text, or any send success, reloads
     * history. Another player answering a help request triggers collectHelpMsg.
     */
    static public void startMessageListener() {
        try {
            // Each socket callback only logs; connection state is not tracked here.
            s2.a_2 socketListener = new s2.a_2() {
                /**
                 * 开始进行Socket连接
                 */
                @Override
                public void b() {
                    DebugMng.println("开始进行Socket连接");
                }

                /**
                 * 连接成功
                 */
                @Override
                public void onConnected() {
                    DebugMng.println("连接成功，开始聊天吧");
                }

                /**
                 * 连接失败
                 * @param reason 失败原因
                 */
                @Override
                public void c(int reason, String message) {
                    DebugMng.println("连接失败");
                }

                /**
                 * 长连接断开
                 * @param reason 断开原因
                 */
                @Override
                public void a(int reason) {
                    DebugMng.println("IM Socket长连接断开");
                }
            };

            s2.c_2 messageListener = new s2.c_2() {
                /**
                 * 收到文本消息
                 * @param oriMsg 收到的文本消息
                 */
                @Override
                public void b(f_2 oriMsg) {
                    DebugMng.println("team收到文本消息");
                    // Only i2.e_2 text messages start a reload; other f_2 types are only logged.
                    if (oriMsg instanceof i2.e_2) {
                        TeamImManager.getAllHistoryMessage();
                    }
                }

                /**
                 * 消息发送成功
                 * @param msg 发送成功的消息
                 */
                @Override
                public void a(f_2 msg) {
                    DebugMng.println("team消息发送成功");
                    // Any successful send reloads, which is how a help request from sendHelpMsg
                    // reaches the JS history.
                    TeamImManager.getAllHistoryMessage();
                }

                /**
                 * 消息发送失败
                 * @param msg 发送失败的消息
                 * @param errorCode 失败原因
                 * @param desc 错误描述
                 */
                @Override
                public void c(f_2 msg, int errorCode, String desc) {
                    DebugMng.println("team消息发送失败");
                    if (msg instanceof i2.e_2) {
                    }
                }

                /**
                 * 开始发送消息
                 * @param oriMsg 正在发送的消息
                 */
                @Override
                public void e(f_2 oriMsg) {
                    DebugMng.println("team开始发送消息");
                    if (oriMsg instanceof i2.e_2) {
                    }
                }

                /**
                 * 收到其他玩家响应互助请求（给予帮助）的消息
                 * @param guildId 给予帮助玩家联盟ID
                 * @param userId 给予帮助玩家ID
                 * @param lastTime 最后一次邀请互助时间
                 */
                @Override
                public void d(String guildId, String userId, int lastTime) {
                    DebugMng.println("team收到其他玩家响应互助请求（给予帮助）的消息");
                    // guildId, userId and lastTime are not used; the whole pending help list is
                    // fetched again.
                    TeamImManager.collectHelpMsg();
                }

            };
            // Both listeners are registered before GuildClient.A() runs, so they are in place for
            // whatever A() starts.
            GuildClient.v(socketListener);
            GuildClient.w(messageListener);
            GuildClient.A();
        } catch (Exception ex) {
            ex.printStackTrace();
            EasEventManager.trackError("startMessageListener ERROR:"+ex.getMessage());
        }
    }

    /**
     * Starts one reload and returns nothing. The result reaches JS later through HistoryCallback,
     * SystemMessageCallback and joinMessages.
     */
    static public void getAllHistoryMessage() {

        List<IMHelpMessage> messages, systemMessages;

        // Fresh lists per call, so two overlapping reloads never add to each other's lists.
        messages = new ArrayList<>();
        systemMessages = new ArrayList<>();
        long startTime = 1440L;
        // 1440 is passed to GuildClient.g as it stands; HistoryCallback fills messages and
        // SystemMessageCallback fills systemMessages.
        GuildClient.g(startTime, new HistoryCallback(systemMessages, messages));
        // Called right after the fetch is requested, without waiting for its callbacks.
        collectHelpMsg();

    }

    /**
     * Builds a success JSON; for example ("7", "abc") gives status success, code 7 and teamId abc.
     */
    public String getTeamImSuccCode(String code , String teamId) {
        Map<String, Object> params = new HashMap<>();
        params.put("status", "success");
        params.put("code", code);
        params.put("teamId", teamId);
        return new Gson().toJson(params);
    }

    /**
     * Has the same shape as the success JSON but with errorMsg in place of teamId. Status is empty
     * only when code is exactly "empty", otherwise error. code must not be null, since equals is
     * called on it.
     */
    public String getTeamImErrorCode(String code , String msg) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("errorMsg", msg);
        if (code.equals("empty")) {
            params.put("status", "empty");
        }else{
            params.put("status", "error");
        }
        return new Gson().toJson(params);
    }

    /**
     * Merges the history list and the second-fetch list and sends them to JS as one JSON array.
     * When only one list has entries, that list is sent as is, unsorted. Otherwise both are joined
     * and sorted, so two empty lists send "[]". If both are null, addAll throws, the catch tracks
     * it and JS gets nothing.
     */
    public void joinMessages(List<IMHelpMessage>messages ,  List<IMHelpMessage> systemMessages) {

        DebugMng.println("team joinMessages"+ messages+ systemMessages);
        try {
            if ((messages == null || messages.size() == 0) &&
                    (systemMessages != null && systemMessages.size() > 0)) {
                String data = new Gson().toJson(systemMessages);
                TeamImManager.getInstance().setHistoryMessageCallBack(data);
                return;
            }
            if ((systemMessages == null || systemMessages.size() == 0) &&
                    (messages != null && messages.size() > 0)) {
                String data = new Gson().toJson(messages);
                TeamImManager.getInstance().setHistoryMessageCallBack(data);
                return;
            }
            // Appends into the caller's list, so the history list passed in ends up holding both
            // sets.
            messages.addAll(systemMessages);
            // 排序
            Collections.sort(
                messages,
                new Comparator<IMHelpMessage>() {
                    @Override
                    public int compare(IMHelpMessage first, IMHelpMessage second) {
                        // Sorts ascending by ctime. Collections.sort is stable, so for equal ctime
                        // a history entry stays ahead of a system entry.
                        return first.getCtime().compareTo(second.getCtime());
                    }
                });
        String data = new Gson().toJson(messages);
        TeamImManager.getInstance().setHistoryMessageCallBack(data);
        }catch (Exception e){
            e.printStackTrace();
            EasEventManager.trackError("joinMessages ERROR:"+e.getMessage());
        }
    }

    /**
     * Builds the JS-facing IMHelpMessage from a guild message: common fields first, then fields
     * that depend on the subtype. A payload that fails to parse is tracked, and the message is
     * still returned with whatever was already set. Types other than i2.e_2 and g_2 get only the
     * common fields.
     */
    public IMHelpMessage convertGuildToMessage(f_2 msg) {
        IMHelpMessage help = new IMHelpMessage();
        // Maps b to messageid, c to fid, h to ctime, d to tid, f to guildid and k to msgState;
        // sendResponseHelpMsg writes b, c and f the same way.
        help.setMessageid(msg.b);
        help.setFid(msg.c);
        help.setCtime(msg.h);
        help.setTid(msg.d);
        help.setGuildid(msg.f);
        help.setMsgState(msg.k);


        // e_2 messages are typed "1" and take user fields from a JSON payload with the keys
        // sendHelpMsg writes.
        if (msg instanceof i2.e_2) {
            help.setTarget(((i2.e_2) msg).m);
            help.setMsgType("1");
            help.setReceived(((i2.e_2) msg).n);
            String payload = ((i2.e_2) msg).o;
            if(payload!=null && payload.length()>0){
                try {
                    // Gson reads untyped JSON numbers as Double, so {"isVip":1} ends up as "1.0"
                    // after toString, while the string "1" stays "1".
                    Map<String, Object> params = new Gson().fromJson(payload, HashMap.class);
                    if( params.get("isVip")!=null){
                        help.setIsVip(params.get("isVip").toString());
                    }
                    if( params.get("isAdventure")!=null){
                        help.setIsAdventure(params.get("isAdventure").toString());
                    }
                    if( params.get("name")!=null){
                        help.setUserName(params.get("name").toString());
                    }
                    if( params.get("icon")!=null){
                        help.setIcon(params.get("icon").toString());
                    }
                    if( params.get("content")!=null){
                        help.setContent(params.get("content").toString());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    EasEventManager.trackError("convertGuildToMessage ERROR:"+e.getMessage());
                }

            }
        }else  if (msg instanceof g_2) {
            help.setMsgType(((g_2) msg).n+"");
            String payload = ((g_2) msg).o;
            if (payload != null && payload.length() > 0) {
                try {
                    // Turns each \" pair into a plain ", so a payload like {\"userName\":\"A\"}
                    // parses as {"userName":"A"}; only userName is then read.
                    payload = payload.replace("\\\"", "\"");

                    Map<String, Object> params = new Gson().fromJson(payload, HashMap.class);
                    if( params.get("userName")!=null){
                        help.setUserName(params.get("userName").toString());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    EasEventManager.trackError("team convertGuildToMessage ERROR:"+e.getMessage());
                }
            }
        }
        return help;
    }
    /**
     * Fetches pending help entries. Entries with g set are passed to GuildClient.e by id, and the result
     * is ignored. Other entries go to GuildClient.c; on success, their messageid and name are sent to JS.
     * A null or empty list, or a fetch error, does nothing.
     */
    static public void collectHelpMsg() {
        // 获取互助消息
        GuildClient.j(new b_2() {
            @Override
            public void a(List<a_2> list) {
                if (list != null && list.size() > 0) {
                    DebugMng.println("team 开始处理获取到的帮助信息:"+list.size());
                    for (int i = 0; i < list.size(); i++) {
                        // Kept final so the success callback below can still read its a and c
                        // fields after the loop moves on.
                        final a_2 helpMsg = list.get(i);

                        if (helpMsg.g) {
                            GuildClient.e(helpMsg.a, new k2.GuildCallback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(int code, String msg) {
                                }
                            });
                        } else {
                            GuildClient.c(helpMsg, new k2.GuildCallback() {
                                @Override
                                public void onSuccess() {


                                    Map<String, Object> params = new HashMap<>();
                                    params.put("messageid", helpMsg.a);
                                    params.put("name", helpMsg.c);

                                    String data = new Gson().toJson(params);
                                    // Makes one JS call per entry that succeeds; entries are not
                                    // batched.
                                    TeamImManager.getInstance().collectHelpMsgBack(data);

                                }

                                @Override
                                public void onError(int code, String msg) {
                                    // Error 4000 is left untracked; every other code is reported
                                    // with its message.
                                    if (code != 4000) {
                                        EasEventManager.trackError("team collectHelpMsg ERROR1 code:"+code + " msg:"+msg);
                                    }
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {

            }
        });
    }
    /**
     * Turns the JS request JSON into a help message payload and sends it with GuildClient.r.
     * userName becomes name and icon stays icon; content is always help and chatType 0. No
     * callback is passed here, so a successful send is reported through the message listener,
     * which reloads history.
     */
    static public void sendHelpMsg(String data) {

        // Any exception, such as data that is not a JSON object, is tracked and swallowed, and JS
        // gets no error back.
        try {
            DebugMng.println("team sendHelpMsg:" + data);
            Map<String, Object> params = new Gson().fromJson(data, HashMap.class);
            // Keys missing from the input map to null, and Gson leaves null map values out of the
            // JSON by default.
            Map newParams = new HashMap<>();
            newParams.put("name", params.get("userName"));
            newParams.put("icon", params.get("icon"));
            newParams.put("content", "help");
            newParams.put("chatType", 0);
            if( params.get("isVip")!=null){
                // Input numbers arrive as Double, so isVip 1 is sent as "1.0";
                // convertGuildToMessage reads it back the same way.
                newParams.put("isVip", params.get("isVip").toString());
            }
            if( params.get("isAdventure")!=null){
                newParams.put("isAdventure", params.get("isAdventure").toString());
            }
            String msgData = new Gson().toJson(newParams);

            DebugMng.println("team sendHelpMsg2:"+msgData);

            i2.e_2 helpMessage = new i2.e_2(HELP_TYPE_LIFE, 5, msgData);
            GuildClient.r(helpMessage);
        }catch (Exception e){
            EasEventManager.trackError("team sendHelpMsg ERROR:"+e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Builds an answer to a help message and sends it with GuildClient.s, passing 1. Beyond the
     * sendHelpMsg keys it carries messageid, fid and guildid, and it reads the icon from userIcon.
     * On success the history is reloaded; an error is only logged.
     */
    static public void sendResponseHelpMsg(String data) {

        try {
            DebugMng.println("team sendHelpMsg:" + data);
            Map<String, Object> params = new Gson().fromJson(data, HashMap.class);

            Map newParams = new HashMap<>();
            newParams.put("messageid", params.get("messageid"));
            newParams.put("name", params.get("userName"));
            newParams.put("icon", params.get("userIcon"));
            newParams.put("fid",params.get("fid"));
            newParams.put("guildid",params.get("guildid"));
            newParams.put("content", "help");
            newParams.put("chatType", 0);
            if(params.get("isVip")!=null){
                newParams.put("isVip", params.get("isVip").toString());
            }
            if( params.get("isAdventure")!=null){
                newParams.put("isAdventure", params.get("isAdventure").toString());
            }
            String msgData = new Gson().toJson(newParams);

            DebugMng.println("team responseHelper:"+msgData);

            i2.e_2 helpMessage = new i2.e_2(HELP_TYPE_LIFE, 5, msgData);
            // Copies the ids into b, c and f, the fields convertGuildToMessage reads as messageid,
            // fid and guildid. A missing id makes toString throw, the outer catch tracks it and
            // nothing is sent. A numeric fid of 12 becomes "12.0", because Gson reads it as
            // Double.
            helpMessage.b = newParams.get("messageid").toString();
            helpMessage.c = newParams.get("fid").toString();
            helpMessage.f = newParams.get("guildid").toString();
            GuildClient.s(helpMessage,1, new k2.GuildCallback() {
                @Override
                public void onSuccess() {
                    TeamImManager.getAllHistoryMessage();
                    DebugMng.println("team responseHelper onSuccess:");
                }

                @Override
                public void onError(int code, String msg) {
                    DebugMng.println("team responseHelper onError:"+msg);
                }
            });
        }catch (Exception e){
            EasEventManager.trackError("team sendHelpMsg ERROR:"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends one collected help entry to window.TeamNativeService.callbackAddHelpLife, with the
     * JSON as a single-quoted string. Null data is dropped before anything is queued.
     */
    public void collectHelpMsgBack(final String data) {
            if (data == null) return;

            // escape for the single-quoted JS string literal
            String escaped = data.replace("\\", "\\\\").replace("'", "\\'");
            // escaped goes in as a format argument, so a % inside the data is not read as a format
            // code.
            final String script = String.format("window.TeamNativeService.callbackAddHelpLife('%s');",escaped);

            try {
                // evalString runs on the GL thread, where the Cocos JS engine runs. Errors there
                // are tracked, while errors queuing the task are only logged.
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run()
                    {
                        try {
                            DebugMng.println("team collectHelpMsgBack:"+ script);
                            Cocos2dxJavascriptJavaBridge.evalString(script);
                        }catch (Exception e){
                            e.printStackTrace();
                            DebugMng.println("team  collectHelpMsgBack error:"+e.getMessage());
                            EasEventManager.trackError("collectHelpMsgBack ERROR:"+e.getMessage());
                        }

                    }
                });
            }catch (Exception e){
                e.printStackTrace();
                DebugMng.println("team collectHelpMsgBack error1:"+e.getMessage());
            }

    }
    /**
     * Sends a history JSON array, or the string HistoryCallback builds on failure, to
     * window.TeamNativeService.callbackImHistoryMessage. It uses the same escaping and GL-thread
     * queuing as collectHelpMsgBack. joinMessages and HistoryCallback's failure path both end
     * here.
     */
    public void setHistoryMessageCallBack(final String data) {
        if (data == null) return;

        // escape for the single-quoted JS string literal
        String escaped = data.replace("\\", "\\\\").replace("'", "\\'");
        final String script = String.format("window.TeamNativeService.callbackImHistoryMessage('%s');",escaped);

        try {
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                public void run()
                {
                    try {
                        DebugMng.println("callbacImHistoryMessage:"+ script);
                        Cocos2dxJavascriptJavaBridge.evalString(script);
                    }catch (Exception e){
                        e.printStackTrace();
                        DebugMng.println("set teamList error:"+e.getMessage());
                        EasEventManager.trackError("setHistoryMessageCallBack ERROR:"+e.getMessage());
                    }

                }
            });
        }catch (Exception e){
            e.printStackTrace();
            DebugMng.println("set callbacTmImHistoryMessage error1:"+e.getMessage());
        }

    }
}
