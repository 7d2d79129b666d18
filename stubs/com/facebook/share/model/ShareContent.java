/* 替身(stand-in): Facebook Android SDK 的一部分,只有本项目调用的成员;见 com.lanveria.stubs.facebook.FacebookApp */
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {
    private final Uri contentUrl;

    protected ShareContent(Uri contentUrl) {
        this.contentUrl = contentUrl;
    }

    /** 帖子的文字,给替身的 graph 记下 */
    public abstract String getText();

    /**
     * The SDK has no getText; this summary is stub-only.
     */
    public String toString() {
        return getText() + (contentUrl == null ? "" : " " + contentUrl);
    }
}
