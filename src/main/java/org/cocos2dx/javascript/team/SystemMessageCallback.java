/*
 * Receives the second fetch chained by HistoryCallback and converts each g_2 into the shared
 * systemMessages list. Both its success path and its error path hand the two lists to
 * joinMessages, so JS gets a history callback either way.
 */
package org.cocos2dx.javascript.team;

import i2.g_2;

import java.util.List;

import k2.j_2;

import org.cocos2dx.javascript.util.DebugMng;

class SystemMessageCallback implements j_2 {
    final HistoryCallback callback;
    SystemMessageCallback(HistoryCallback callback) {
        this.callback = callback;
    }


    @Override
    public void a(List<g_2> guildMessages) {
        if (guildMessages != null && guildMessages.size() != 0) {
            DebugMng.println("TEAM 获取IM系统消息 onSuccess2:"+guildMessages.size());
            for (int i = 0; i < guildMessages.size(); i++) {
                IMHelpMessage msg = TeamImManager.getInstance().convertGuildToMessage(guildMessages.get(i));
                this.callback.systemMessages.add(msg);
            }
        }
        // Runs even for a null or empty reply, so the history messages alone are still sent.
        TeamImManager.getInstance().joinMessages(this.callback.historyMessages, this.callback.systemMessages);
    }

    @Override
    public void onError(int code, String msg) {
        DebugMng.println("team 获取IM历史消息 onFailed：" + code + "; msg: " + msg);
        TeamImManager.getInstance().joinMessages(this.callback.historyMessages, this.callback.systemMessages);
    }
}
