package org.cocos2dx.javascript.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key-value store of game data, kept in SharedPreferences; init must run before getData and
 * setData.
 */
public class DataMng {
    private static DataMng instance;
    private SharedPreferences prefs;

    public static DataMng getInstance() {
        if (instance == null) {
            instance = new DataMng();
        }
        return instance;
    }

    public void init(Context context) {
        prefs = context.getSharedPreferences("game_data", Context.MODE_PRIVATE);
    }

    public String getData(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void setData(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
