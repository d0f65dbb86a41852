/*
 * Handles the reply to the guild history fetch started by getAllHistoryMessage. On success it
 * chains a second fetch by guild id and start time, then converts each history message into the
 * shared historyMessages list. SystemMessageCallback later merges that list with systemMessages.
 * On failure it sends an error string straight to JS.
 */
package org.cocos2dx.javascript.team;

import com.fineboost.guild.p.Guild;

import f2.GuildClient;

import i2.f_2;

import java.util.List;

import org.cocos2dx.javascript.util.DebugMng;

import s2.b_2;

class HistoryCallback implements b_2 {
    /**
     * Both lists come from getAllHistoryMessage and are read again by SystemMessageCallback
     * through this object.
     */
    final List systemMessages;
    final List historyMessages;

    HistoryCallback(List systemMessages, List historyMessages) {
        this.systemMessages = systemMessages;
        this.historyMessages = historyMessages;
    }

    @Override
    public void a(List<f_2> guildMessages) {
        Guild.GuildInfo guildInfo = GuildClient.getMyGuild();
        if (guildMessages != null) {
            DebugMng.println("TEAM 获取IM历史消息 onSuccess1：" + guildMessages.size());
        }

        // The window starts 12 hours back: 12 * 3600 * 1000 = 43,200,000 ms before now.
        long startTime = System.currentTimeMillis() - 12 * 3600 * 1000;
        GuildClient.m(guildInfo.getId(),startTime, new SystemMessageCallback(this));

        if (guildMessages != null && guildMessages.size() != 0) {
            for (int i = 0; i < guildMessages.size(); i++) {
                IMHelpMessage msg = TeamImManager.getInstance().convertGuildToMessage(guildMessages.get(i));
                historyMessages.add(msg);
            }
        }
    }


    @Override
    public void b(int code, String msg) {
        DebugMng.println("team获取IM历史消息 onFailed：" + code + "; msg: " + msg);
        TeamImManager.getInstance().setHistoryMessageCallBack(TeamManager.getInstance().getTeamCode(code+"", msg));
    }
}
