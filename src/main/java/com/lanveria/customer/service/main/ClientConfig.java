/*
 * ClientConfig holds the connection settings (broker host and port, SSL, QoS, credentials,
 * session, timeout and keepalive) together with client- and service-side identity and display data
 * for a conversation client. Instances come only from the nested Builder: it starts from defaults,
 * each setter returns the same builder so calls chain, and build() copies every builder field
 * through the private constructor. Connection and identity fields set at build time are final,
 * while the session id, role, token, service identifiers, nicknames and avatar fields have setters
 * and can change afterwards. toString renders most fields as a JSON object.
 */
package com.lanveria.customer.service.main;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public class ClientConfig {

    private final String gameId; //本地游戏id
    private final String siteId; //本地游戏注册的站点id
    private final String stationId; //本地注册账号id
    // broker 服务器IP
    private final String host;
    // broker 服务器端口
    private final String port;
    //是否是ssl加密
    private final boolean ssl;
    //ssl通讯需要的密钥
    private final String sslKey;
    //接收消息的质量
    private final int qos;
    //会话id
    private String sessionId;
    //角色
    private String role;
    //用户名
    private final String userName;
    //用户密码
    private final String userPwd;
    //是否清除会话
    private final boolean cleanSession;
    //是否保留消息
    private final boolean retain;
    //连接超时时间
    private final int timeout;
    //心跳间隔
    private final int keepalive;
    private String service_gid; //客服的游戏id
    private String security_token;
    /**
     * The constructor always overwrites this initializer with the builder's value, which also
     * starts as "-1" unless serviceSid is called; passing null there leaves this null.
     */
    private String service_sid = "-1"; //站点id
    private String service_stationId; //客服站点id
    private String nickName;
    private String service_nickName; //客服昵称
    private String avatarUri; // 用户头像的本地地址
    private String service_avatarUri; // 云客服默认头像的地址
    private String avatarDownloadUri; // 用户头像的访问地址
    private String service_avatarDownloadUri; // 云客服头像的访问地址
    private String service_ext; //客服个性化信息保存位置
    /**
     * These three flags come from the builder, where each defaults to true, and have no setters
     * after build.
     */
    private final boolean appear;
    private final boolean inform;
    private final boolean comment; //满意度评价
    /**
     * Neither commentControl nor timeOrder has a setter here, so both keep their built values;
     * timeOrder is false unless Builder.timeOrder(true) was called.
     */
    private String commentControl;
    private boolean timeOrder; //顺时开关

    /**
     * Copies every builder field one by one with no validation, so a new builder field only
     * reaches the config if it is also assigned here; later changes to the builder do not affect
     * configs already built.
     */
    private ClientConfig(Builder b) {
        this.gameId = b.gameId;
        this.siteId = b.siteId;
        this.stationId = b.stationId;
        this.host = b.host;
        this.port = b.port;
        this.ssl = b.ssl;
        this.sslKey = b.sslKey;
        this.qos = b.qos;
        this.sessionId = b.sessionId;
        this.role = b.role;
        this.userName = b.userName;
        this.userPwd = b.userPwd;
        this.cleanSession = b.cleanSession;
        this.retain = b.retain;
        this.timeout = b.timeout;
        this.keepalive = b.keepalive;
        this.service_gid = b.service_gid;
        this.service_sid = b.service_sid;
        this.service_stationId = b.service_stationId;
        this.nickName = b.nickName;
        this.service_nickName = b.service_nickName;
        this.avatarUri = b.avatarUri;
        this.service_avatarUri = b.service_avatarUri;
        this.avatarDownloadUri = b.avatarDownloadUri;
        this.service_avatarDownloadUri = b.service_avatarDownloadUri;
        this.service_ext = b.service_ext;
        this.appear = b.appear;
        this.inform = b.inform;
        this.comment = b.comment;
        this.security_token = b.security_token;
        this.commentControl = b.commentControl;
        this.timeOrder = b.timeOrder;
    }

    public String getNickName() {
        return this.nickName;
    }

    public String getAvatarUri() {
        return this.avatarUri;
    }

    public String getAvatarDownloadUri() {
        return this.avatarDownloadUri;
    }

    public String getService_nickName() {
        return this.service_nickName;
    }

    public String getService_avatarUri() {
        return this.service_avatarUri;
    }

    public String getService_avatarDownloadUri() {
        return this.service_avatarDownloadUri;
    }

    /**
     * Unlike most display fields, the service avatar download address can be set both in the
     * builder and afterwards through this setter.
     */
    public void setService_avatarDownloadUri(String service_avatarDownloadUri) {
        this.service_avatarDownloadUri = service_avatarDownloadUri;
    }

    public String getService_ext() {
        return service_ext;
    }

    public String getCommentControl() {
        return commentControl;
    }

    /**
     * Named get rather than is, unlike the other boolean accessors; callers must use this name.
     */
    public boolean getTimeOrder() {
        return timeOrder;
    }

    public void setService_ext(String service_ext) {
        this.service_ext = service_ext;
    }

    public String getGameId() {
        return gameId;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getStationId() {
        return this.stationId;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getSslKey() {
        return sslKey;
    }

    public int getQos() {
        return qos;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRole() {
        return role;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getKeepalive() {
        return keepalive;
    }

    public boolean isRetain() {
        return retain;
    }

    public String getService_gid() {
        return service_gid;
    }

    public String getService_sid() {
        return service_sid;
    }

    public String getService_stationId() {
        return service_stationId;
    }

    public String getSecurity_token() {
        return security_token;
    }

    public void setSecurity_token(String security_token) {
        this.security_token = security_token;
    }

    public void setService_gid(String service_gid) {
        this.service_gid = service_gid;
    }

    public void setService_sid(String service_sid) {
        this.service_sid = service_sid;
    }

    public void setService_stationId(String service_stationId) {
        this.service_stationId = service_stationId;
    }

    /**
     * The session id and role are the only connection-level values that can be replaced after
     * build, for example once a session is assigned.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setAvatarUri(String avatarUri) {
        this.avatarUri = avatarUri;
    }

    public void setAvatarDownloadUri(String avatarDownloadUri) {
        this.avatarDownloadUri = avatarDownloadUri;
    }

    public void setService_nickName(String service_nickName) {
        this.service_nickName = service_nickName;
    }

    public void setService_avatarUri(String service_avatarUri) {
        this.service_avatarUri = service_avatarUri;
    }

    public boolean isAppear() {
        return appear;
    }

    public boolean isInform() {
        return inform;
    }

    public boolean isComment() {
        return comment;
    }

    @Override
    public String toString() {
        // Logs the game id under the tag "CsConversation" on every call, including implicit string
        // conversions.
        Log.d("CsConversation", "toString" + " " + this.getGameId());
        JSONObject jobj = null;
        try {
            jobj = new JSONObject();
            // Android's JSONObject.put drops a key when its value is null, so unset fields such as
            // nickName or service_ext are simply absent from the output rather than written as
            // null.
            jobj.put("gameId", this.getGameId());
            jobj.put("siteId", this.getSiteId());
            jobj.put("stationId", this.getStationId());
            jobj.put("host", this.getHost());
            jobj.put("port", this.getPort());
            jobj.put("ssl", this.isSsl());
            jobj.put("sslKey", this.getSslKey());
            jobj.put("qos", this.getQos());
            jobj.put("sessionId", this.getSessionId());
            jobj.put("role", this.getRole());
            jobj.put("userName", this.getUserName());
            jobj.put("userPwd", this.getUserPwd());
            jobj.put("retain", this.isRetain());
            jobj.put("cleanSession", this.isCleanSession());
            jobj.put("timeout", this.getTimeout());
            jobj.put("keepalive", this.getKeepalive());
            jobj.put("nickName", this.getNickName());
            jobj.put("service_nickName", this.getService_nickName());
            jobj.put("avatarUri", this.getAvatarUri());
            jobj.put("avatarDownloadUri", this.getAvatarDownloadUri());
            jobj.put("service_avatarUri", this.getService_avatarUri());
            jobj.put("service_avatarDownloadUri", this.getService_avatarDownloadUri());
            jobj.put("service_ext", this.getService_ext());
            // The JSON keys "token" and "commentShow" differ from the field names security_token
            // and commentControl; service_gid, service_sid, service_stationId, appear, inform and
            // comment are not written at all.
            jobj.put("token", this.getSecurity_token());
            jobj.put("commentShow", this.getCommentControl());
            jobj.put("timeOrder", this.getTimeOrder());
        } catch (Exception e) {
            // A failing put is only printed; keys added before it stay in the object that is still
            // returned.
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * Traces the builder defaults: Builder("", "") replaces both empty values with the defaults,
     * then port("") stores an empty port, because the plain setter applies no default.
     */
    public static void main(String[] args) {
        new ClientConfig.Builder("", "")
                .port("").build();
    }

    /**
     * Each constant overrides getRole with its own string code: SERVICE gives "1", CLIENT "2",
     * VIPCLIENT "3". The config stores only that string, not the enum.
     */
    public enum Role {
        SERVICE {
            @Override
            public String getRole() {
                return "1";
            }
        },
        CLIENT {
            @Override
            public String getRole() {
                return "2";
            }
        },
        VIPCLIENT {
            @Override
            public String getRole() {
                return "3";
            }
        };

        public abstract String getRole();

    }

    /**
     * Every field starts with a default so build() works with no setters called; the host and port
     * defaults are repeated in the constructor, which always replaces them.
     */
    public static class Builder {

        private String gameId = "";
        private String siteId = "";
        private String stationId = "";
        // broker 服务器IP
        private String host = "cs-cn.service.example";
        // broker 服务器端口
        private String port = "3333";
        //是否是ssl加密
        private boolean ssl = false;
        //ssl通讯需要的密钥
        private String sslKey = "";
        //接收消息的质量
        private int qos = 1;
        //会话id
        private String sessionId = "";
        //角色
        private String role = ClientConfig.Role.CLIENT.getRole();
        //用户名
        private String userName = "";
        //用户密码
        private String userPwd = "";
        //是否清除会话
        private boolean cleanSession = true;
        //是否保留消息
        private boolean retain = false;
        //连接超时时间
        private int timeout = 30;
        //心跳间隔
        private int keepalive = 60;
        /**
         * From here the fields start as null, except service_sid ("-1"), the three display flags
         * (true) and timeOrder (false).
         */
        private String service_gid; //客服的游戏id
        private String security_token;
        private String service_sid = "-1";
        private String service_stationId; //客服站点id
        private String nickName;
        private String service_nickName;
        private String avatarUri;
        private String service_avatarUri;
        private String avatarDownloadUri;
        private String service_avatarDownloadUri;
        private String service_ext; //个性化信息
        private boolean appear = true;
        private boolean inform = true;
        private boolean comment = true;
        private String commentControl;
        private boolean timeOrder;

        /**
         * TextUtils.isEmpty treats both null and "" as empty, so Builder(null, "8883") keeps the
         * default host and uses port "8883".
         */
        public Builder(String host, String port) {
            this.host = TextUtils.isEmpty(host) ? "cs-cn.service.example" : host;
            this.port = TextUtils.isEmpty(port) ? "3333" : port;
        }

        public Builder token(String token) {
            this.security_token = token;
            return this;
        }

        public Builder appear(boolean on) {
            this.appear = on;
            return this;
        }

        public Builder inform(boolean on) {
            this.inform = on;
            return this;
        }

        public Builder comment(boolean on) {
            this.comment = on;
            return this;
        }

        public Builder serviceAvatarDownloadUri(String uri) {
            this.service_avatarDownloadUri = uri;
            return this;
        }

        public Builder serviceExt(String serviceExt) {
            this.service_ext = serviceExt;
            return this;
        }

        public Builder nickname(String nickname) {
            this.nickName = nickname;
            return this;
        }

        public Builder avatar(String avatar) {
            this.avatarUri = avatar;
            return this;
        }

        public Builder avatarDownloadUri(String uri) {
            this.avatarDownloadUri = uri;
            return this;
        }

        public Builder serviceNickname(String nickname) {
            this.service_nickName = nickname;
            return this;
        }

        public Builder serviceAvatar(String avatar) {
            this.service_avatarUri = avatar;
            return this;
        }

        public Builder gid(String gid) {
            this.gameId = gid;
            return this;
        }

        public Builder sid(String sid) {
            this.siteId = sid;
            return this;
        }

        public Builder retain(boolean retain) {
            this.retain = retain;
            return this;
        }

        public Builder stationId(String stationId) {
            this.stationId = stationId;
            return this;
        }

        /**
         * Unlike the constructor, this setter stores null or an empty string as given, replacing
         * any default.
         */
        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(String port) {
            this.port = port;
            return this;
        }

        public Builder ssl(boolean ssl) {
            this.ssl = ssl;
            return this;
        }

        public Builder sslKey(String sslKey) {
            this.sslKey = sslKey;
            return this;
        }

        /**
         * Stored as given with no range check; the default is 1.
         */
        public Builder qos(int qos) {
            this.qos = qos;
            return this;
        }

        public Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        /**
         * Takes any string; passing a Role constant's getRole() value keeps it to one of "1", "2"
         * or "3". The default is CLIENT's "2".
         */
        public Builder role(String role) {
            this.role = role;
            return this;
        }

        public Builder name(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder pwd(String userPwd) {
            this.userPwd = userPwd;
            return this;
        }

        public Builder isClean(boolean clean) {
            this.cleanSession = clean;
            return this;
        }

        /**
         * Both timeout and keepalive are in seconds, defaulting to 30 and 60.
         */
        public Builder timeout(int second) {
            this.timeout = second;
            return this;
        }

        public Builder keepalive(int second) {
            this.keepalive = second;
            return this;
        }

        public Builder serviceGid(String serviceGid) {
            this.service_gid = serviceGid;
            return this;
        }

        /**
         * Overwrites the "-1" default, including with null.
         */
        public Builder serviceSid(String serviceSid) {
            this.service_sid = serviceSid;

            return this;
        }

        public Builder serviceStationId(String serviceStationId) {
            this.service_stationId = serviceStationId;
            return this;
        }

        public Builder commentControl(String control) {
            this.commentControl = control;
            return this;
        }

        public Builder timeOrder(boolean on) {
            this.timeOrder = on;
            return this;
        }

        /**
         * Each call creates a separate config from the builder's current state, so one builder can
         * produce several configs with different settings between calls.
         */
        public ClientConfig build() {

            return new ClientConfig(this);
        }
    }
}
