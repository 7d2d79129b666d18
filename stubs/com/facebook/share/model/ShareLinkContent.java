/* 替身(stand-in): Facebook Android SDK 的一部分,只有本项目调用的成员;见 com.lanveria.stubs.facebook.FacebookApp */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
    private final String title;
    private final String description;

    private ShareLinkContent(Builder builder) {
        super(builder.contentUrl);
        title = builder.title;
        description = builder.description;
    }

    @Override
    public String getText() {
        // Stub-only text; an unset title or description prints "null", e.g. "null: null".
        return title + ": " + description;
    }

    public static final class Builder {
        private String title;
        private String description;
        private Uri contentUrl;

        public Builder setContentTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
