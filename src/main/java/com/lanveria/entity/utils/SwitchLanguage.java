/*
 * Reads a numeric language code from JSON and applies the matching Locale to the application
 * context's resources. Later resource lookups through those resources then resolve in that
 * language.
 */
package com.lanveria.entity.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.lanveria.activity.Game;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @todo 切换语言
 */
public class SwitchLanguage {

    /**
     * @todo 切换语言
     */
    public void changeLanguage(String cbID, String jsonStr) {
        Context mContext = Game.mGame.getApplicationContext();
        Resources resources = mContext.getResources();
        Configuration configuration = resources.getConfiguration();
        try {
            JSONObject json = new JSONObject(jsonStr);
            // The mapping is 2 for English and 1 for Simplified Chinese. Anything else, including
            // a missing field (default 0), gives Traditional Chinese.
            int language = json.optInt("languageType", 0);
            Locale locale;
            if (language == 2) {
                locale = Locale.ENGLISH;
            } else if (language == 1) {
                locale = Locale.SIMPLIFIED_CHINESE;
            } else {
                locale = Locale.TRADITIONAL_CHINESE;
            }
            // 应用用户选择语言
            configuration.locale = locale;
            // The locale is assigned only inside the try. On a JSONException no configuration
            // change is applied.
            resources.updateConfiguration(configuration, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
