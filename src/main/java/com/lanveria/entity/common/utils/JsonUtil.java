/*
 * Wraps a Map in an org.json JSONObject when it is constructed, and toString returns that object's
 * compact text; the flag argument has no effect.
 */
package com.lanveria.entity.common.utils;

import org.json.JSONObject;

import java.util.Map;

/**
 * Map 转 JSON 字符串:嵌套的 Map/List 转成对象/数组,数字不加引号。
 */
public class JsonUtil {
    private final JSONObject mJson;

    public JsonUtil(Map<?, ?> map) {
        mJson = new JSONObject(map);
    }

    /**
     * 唯一的调用者(登录头)传 0,即紧凑格式,与单参数形式相同。
     */
    public JsonUtil(Map<?, ?> map, int flag) {
        this(map);
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
