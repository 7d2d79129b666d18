/* 替身(stand-in): Facebook Android SDK 的一部分,只有本项目调用的成员;见 com.lanveria.stubs.facebook.FacebookApp */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanveria.stubs.facebook.FacebookApp;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, id, null, HttpMethod.DELETE, callback);
    }

    /** 后台请求,回调在主线程 */
    public GraphRequestAsyncTask executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Answered by FacebookApp.graph instead of the Graph API over HTTP.
                final GraphResponse response = FacebookApp.graph(accessToken == null ? null : accessToken.getToken(),
                        graphPath, parameters, httpMethod.name());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                });
            }
        }).start();
        // A fresh task is built without this request, whereas the SDK returns the task that runs
        // it.
        return new GraphRequestAsyncTask();
    }
}
