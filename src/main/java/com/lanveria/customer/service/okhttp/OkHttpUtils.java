/*
 * Process-wide HTTP holder. The static get, post, postString and put methods each return a fresh
 * RequestBuilder for that HTTP method. The singleton from getInstance keeps the shared
 * OkHttpClient, a main-looper Handler for delivering callbacks and an optional debug tag.
 */
package com.lanveria.customer.service.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.lanveria.customer.service.okhttp.request.RequestBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 客服模块的 HTTP 入口:get/post(表单,带文件时为 multipart)/postString/put 请求的构造器,
 * 回调都在主线程执行.
 */
public class OkHttpUtils {

    private static OkHttpUtils mInstance;
    private OkHttpClient mOkHttpClient = new OkHttpClient();
    private final Handler mDelivery = new Handler(Looper.getMainLooper());
    private String tag;

    public static synchronized OkHttpUtils getInstance() {
        if (mInstance == null) {
            mInstance = new OkHttpUtils();
        }
        return mInstance;
    }

    public static RequestBuilder get() {
        return new RequestBuilder("GET");
    }

    public static RequestBuilder post() {
        return new RequestBuilder("POST");
    }

    public static RequestBuilder postString() {
        // Builds the same POST builder as post(); at this level the two differ only by name.
        return new RequestBuilder("POST");
    }

    public static RequestBuilder put() {
        return new RequestBuilder("PUT");
    }

    /**
     * 打开请求日志
     */
    public OkHttpUtils debug(String tag) {
        this.tag = tag;
        return this;
    }

    public String getDebugTag() {
        return tag;
    }

    public void setConnectTimeout(long timeout, TimeUnit units) {
        // An OkHttpClient cannot be changed in place, so a new client is built from the old one's
        // settings, and getOkHttpClient returns the new one from then on.
        mOkHttpClient = mOkHttpClient.newBuilder().connectTimeout(timeout, units).build();
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    public Handler getDelivery() {
        return mDelivery;
    }
}
