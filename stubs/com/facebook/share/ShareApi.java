/* 替身(stand-in): Facebook Android SDK 的一部分,只有本项目调用的成员;见 com.lanveria.stubs.facebook.FacebookApp */
package com.facebook.share;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;
import com.lanveria.stubs.facebook.FacebookApp;

/** 不经对话框直接发帖,要 publish_actions */
public final class ShareApi {
    public static void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Only the content's text is posted, while the SDK's ShareApi also uploads photos.
        String postId = token == null ? null
                : FacebookApp.post(token.getToken(), token.getPermissions(), content.getText());
        if (postId == null) {
            callback.onError(new FacebookException("(#200) Requires extended permission: publish_actions"));
        } else {
            callback.onSuccess(new Sharer.Result(postId));
        }
    }
}
