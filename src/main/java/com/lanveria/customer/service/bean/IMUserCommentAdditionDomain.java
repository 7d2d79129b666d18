/*
 * Describes a user's follow-up to a support reply: the reply and advice it belongs to, the text,
 * its time stamp, whether the issue was resolved, and a rating. The constructor is private, so
 * instances are made only through Builder. Each Builder setter returns the builder for chaining,
 * and build copies the builder's current values into a new object. Fields the builder never set
 * keep Java defaults, 0 or null. The built object stays mutable through its own setters, and
 * toString emits all seven fields as JSON.
 */
package com.lanveria.customer.service.bean;

import org.json.JSONException;
import org.json.JSONObject;

// 建造者模式
public class IMUserCommentAdditionDomain {

    private int reply_id;//回复ID
    private int advise_id;//建议ID（举报ID或留言ID）
    private int from_client;//客户端ID
    private String reply;//用户的回复内容
    private long reply_clock;//回复的时间，时间戳
    private int is_resolved;//客户是否对回复的内容表示满意
    private int rating;//用户对客服的评价

    /**
     * Values are copied, so changing the builder after build does not affect objects already
     * built, and one builder can produce several objects.
     */
    private IMUserCommentAdditionDomain(Builder b) {
        reply_id = b.reply_id;
        advise_id = b.advise_id;
        from_client = b.from_client;
        reply = b.reply;
        reply_clock = b.reply_clock;
        is_resolved = b.is_resolved;
        rating = b.rating;
    }

    public int getReply_id() {
        return reply_id;
    }

    public void setReply_id(int reply_id) {
        this.reply_id = reply_id;
    }

    public int getAdvise_id() {
        return advise_id;
    }

    public void setAdvise_id(int advise_id) {
        this.advise_id = advise_id;
    }

    public int getFrom_client() {
        return from_client;
    }

    public void setFrom_client(int from_client) {
        this.from_client = from_client;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public long getReply_clock() {
        return reply_clock;
    }

    public void setReply_clock(long reply_clock) {
        this.reply_clock = reply_clock;
    }

    public int getIs_resolved() {
        return is_resolved;
    }

    public void setIs_resolved(int is_resolved) {
        this.is_resolved = is_resolved;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    @Override
    public String toString() {
        JSONObject jobj = null;
        try {
            jobj = new JSONObject();
            jobj = new JSONObject();
            // Every numeric key is always written as a number; only a null reply is left out,
            // since JSONObject.put drops null values.
            jobj.put("reply_id", getReply_id());
            jobj.put("advise_id", getAdvise_id());
            jobj.put("from_client", getFrom_client());
            jobj.put("reply", getReply());
            jobj.put("reply_clock", getReply_clock());
            jobj.put("is_resolved", getIs_resolved());
            jobj.put("rating", getRating());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobj.toString();
    }

    /**
     * Mirrors the domain's fields one for one. Any setter may be skipped or called twice, and the
     * last value wins.
     */
    public static class Builder {

        private int reply_id;
        private int advise_id;
        private int from_client;
        private String reply;
        private long reply_clock;
        private int is_resolved;
        private int rating;

        public Builder reply_id(int reply_id) {
            this.reply_id = reply_id;
            return this;
        }

        public Builder advise_id(int advise_id) {
            this.advise_id = advise_id;
            return this;
        }

        public Builder from_client(int from_client) {
            this.from_client = from_client;
            return this;
        }

        public Builder reply(String reply) {
            this.reply = reply;
            return this;
        }

        public Builder reply_clock(long reply_clock) {
            this.reply_clock = reply_clock;
            return this;
        }

        public Builder is_resolved(int is_resolved) {
            this.is_resolved = is_resolved;
            return this;
        }

        public Builder rating(int rating) {
            this.rating = rating;
            return this;
        }

        /**
         * Can be called repeatedly; each call returns a new, independent object.
         */
        public IMUserCommentAdditionDomain build() {
            return new IMUserCommentAdditionDomain(this);
        }
    }

}
