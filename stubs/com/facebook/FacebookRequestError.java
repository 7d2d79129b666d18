/* 替身(stand-in): Facebook Android SDK 的一部分,只有本项目调用的成员;见 com.lanveria.stubs.facebook.FacebookApp */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookRequestError {
    private final int code;
    private final String type;
    private final String message;

    public FacebookRequestError(int code, String type, String message) {
        this.code = code;
        this.type = type;
        this.message = message;
    }

    @Override
    public String toString() {
        // Here toString yields JSON; the SDK's yields "{HttpStatus: ..., errorCode: ...}" text.
        try {
            return new JSONObject().put("code", code).put("type", type).put("message", message).toString();
        } catch (JSONException e) {
            return message;
        }
    }
}
