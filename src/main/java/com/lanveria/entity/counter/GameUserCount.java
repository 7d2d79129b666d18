/*
 * Lazily created singleton that reads two install-tracking booleans from the app's private
 * SharedPreferences file; each reads false until something writes it.
 */
package com.lanveria.entity.counter;

import android.content.Context;

/**
 * 安装统计的标记,存在 SharedPreferences "game_user_count" 里。
 */
public class GameUserCount {
    private static final String PREFS = "game_user_count";
    private static GameUserCount instance;

    public static GameUserCount getInstance() {
        if (instance == null) {
            instance = new GameUserCount();
        }
        return instance;
    }

    public boolean getIsInstall(Context context) {
        // Each read opens the preferences again through the given Context, and nothing is cached
        // in the instance.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("isInstall", false);
    }

    public boolean getIsCounterSuccess(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("isCounterSuccess", false);
    }
}
