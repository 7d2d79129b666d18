/* 替身(stand-in): Facebook Android SDK 的一部分,只有本项目调用的成员;见 com.lanveria.stubs.facebook.FacebookApp */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.lanveria.stubs.facebook.FacebookApp;

public final class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** 替身的 Facebook 对话框链接和图片都能分享 */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        // The SDK's canShow is false for photo content when the Facebook app is not installed,
        // while here it is always true.
        return true;
    }

    public void show(ShareContent content) {
        FacebookApp.startDialog(activity, FacebookApp.REQUEST_SHARE, new Intent().putExtra("text", content.toString()));
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        ((FacebookApp.Callbacks) callbackManager).register(FacebookApp.REQUEST_SHARE, new FacebookApp.ResultHandler<Sharer.Result>(callback) {
            @Override
            protected Sharer.Result result(Intent data) {
                return new Sharer.Result(data.getStringExtra("postId"));
            }
        });
    }
}
