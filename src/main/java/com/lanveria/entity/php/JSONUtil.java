/*
 * Null-tolerant JSON reading. parse gives null for null or malformed text. Each getter returns its
 * default, or null for objects, when the JSONObject is null, so a parse result can be passed
 * straight in.
 */
package com.lanveria.entity.php;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 空安全的 JSON 读取:解析失败返回 null,对象为 null 或键不存在时返回默认值。
 */
public class JSONUtil {

    public static JSONObject parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static int getInt(JSONObject json, String key, int def) {
        // optInt also falls back to def when the value cannot be read as a number, and it turns a
        // numeric string such as "12" into 12.
        return json == null ? def : json.optInt(key, def);
    }

    public static long getLong(JSONObject json, String key, long def) {
        return json == null ? def : json.optLong(key, def);
    }

    public static String getString(JSONObject json, String key, String def) {
        return json == null ? def : json.optString(key, def);
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }
}
