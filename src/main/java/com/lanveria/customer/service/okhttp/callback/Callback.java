/*
 * Base for request results: a subclass turns a response into T and then receives either that value
 * or the error. onBefore, onAfter and inProgress do nothing by default.
 */
package com.lanveria.customer.service.okhttp.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求回调.parseNetworkResponse 在网络线程把响应转成结果,其余方法都在主线程调用.
 */
public abstract class Callback<T> {

    public void onBefore(Request request) {
    }

    public void onAfter() {
    }

    /**
     * @param progress 上传进度 0..1
     */
    public void inProgress(float progress) {
    }

    public abstract T parseNetworkResponse(Response response) throws Exception;

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(T response);
}
