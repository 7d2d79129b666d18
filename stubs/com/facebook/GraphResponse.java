/* 替身(stand-in): Facebook Android SDK 的一部分,只有本项目调用的成员;见 com.lanveria.stubs.facebook.FacebookApp */
package com.facebook;

public class GraphResponse {
    private final String rawResponse;
    private final FacebookRequestError error;

    public GraphResponse(String rawResponse, FacebookRequestError error) {
        this.rawResponse = rawResponse;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
