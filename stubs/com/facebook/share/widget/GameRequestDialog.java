/* 替身(stand-in): Facebook Android SDK 的一部分,只有本项目调用的成员;见 com.lanveria.stubs.facebook.FacebookApp */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;
import com.lanveria.stubs.facebook.FacebookApp;

import java.util.List;

public class GameRequestDialog {
    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Unlike the SDK's web or app dialog, this sends the message, title, data and comma-joined
     * recipients as extras through FacebookApp.startDialog.
     */
    public void show(GameRequestContent content) {
        Intent request = new Intent()
                .putExtra("message", content.message)
                .putExtra("title", content.title)
                .putExtra("data", content.data)
                .putExtra("to", TextUtils.join(",", content.recipients));
        FacebookApp.startDialog(activity, FacebookApp.REQUEST_GAME_REQUEST, request);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        ((FacebookApp.Callbacks) callbackManager).register(FacebookApp.REQUEST_GAME_REQUEST, new FacebookApp.ResultHandler<Result>(callback) {
            @Override
            protected Result result(Intent data) {
                // The result comes from the answering intent's "requestId" and "recipients"
                // extras.
                return new Result(data.getStringExtra("requestId"), data.getStringArrayListExtra("recipients"));
            }
        });
    }

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
