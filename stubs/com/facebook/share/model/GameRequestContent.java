/* 替身(stand-in): Facebook Android SDK 的一部分,只有本项目调用的成员;见 com.lanveria.stubs.facebook.FacebookApp */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {
    /**
     * Public fields here, while the SDK's class has getters such as getMessage() instead.
     */
    public final String message;
    public final String title;
    public final String data;
    public final List<String> recipients;

    private GameRequestContent(Builder builder) {
        message = builder.message;
        title = builder.title;
        data = builder.data;
        recipients = builder.recipients;
    }

    public static final class Builder {
        private String message;
        private String title;
        private String data;
        private List<String> recipients = new ArrayList<String>();

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = new ArrayList<String>(recipients);
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
