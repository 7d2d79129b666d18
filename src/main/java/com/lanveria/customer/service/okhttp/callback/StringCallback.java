/*
 * Reads the entire response body as a String, before RequestCall closes the response.
 */
package com.lanveria.customer.service.okhttp.callback;

import okhttp3.Response;

/**
 * 以字符串交付响应体
 */
public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response) throws Exception {
        return response.body().string();
    }
}
