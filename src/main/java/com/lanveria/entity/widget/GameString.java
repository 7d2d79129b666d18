/*
 * Holds one replaceable JSON table of UI strings. initString swaps in a whole new table, and
 * malformed JSON leaves the previous table in place.
 */
package com.lanveria.entity.widget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lua 通过 GameStringManager 发来的界面字符串表(JSON 对象,键为字符串名)。
 */
public class GameString {
    private static JSONObject sStrings = new JSONObject();

    public static void initString(String json) {
        try {
            sStrings = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 没有该键时为 "" */
    public static String getString(String key) {
        // optString also turns values that are not strings, such as numbers, into text.
        return sStrings.optString(key);
    }
}
