/* 替身(stand-in): Facebook Android SDK 的一部分,只有本项目调用的成员;见 com.lanveria.stubs.facebook.FacebookApp */
package com.facebook.share.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(Builder builder) {
        super(builder.contentUrl);
        photos = builder.photos;
    }

    @Override
    public String getText() {
        // Stub-only text: each photo adds "[photo] caption", or "[photo missing] " when it has no
        // bitmap.
        StringBuilder text = new StringBuilder();
        for (SharePhoto photo : photos) {
            text.append("[photo").append(photo.bitmap == null ? " missing" : "").append("] ")
                    .append(photo.caption == null ? "" : photo.caption);
        }
        return text.toString();
    }

    public static final class Builder {
        private List<SharePhoto> photos = new ArrayList<SharePhoto>();
        private Uri contentUrl;

        public Builder setPhotos(List<SharePhoto> photos) {
            this.photos = new ArrayList<SharePhoto>(photos);
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
