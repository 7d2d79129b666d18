/*
 * Holds a customer-service chat session bound to one activity and drives it over MQTT. Connection
 * settings are read from the launching activity's intent into a ClientConfig. connectToServer
 * turns them into a broker URI, an optional TLS socket factory, a logout will message and a
 * Connection stored in Connections under a handle built from the URI and client id. Later calls
 * look the client up by that handle: sendMessage(LanveriaMessageBundle, ...) has createSendMessage
 * pick a topic and protobuf payload for the action type, then publishes it. Status, retries, the
 * connection flag and the chat flags are written under one lock, while publishes and the first
 * connect share a second lock. disConnectToServer ends in release, which finishes the activity and
 * drops the singleton so the next getInstance builds a fresh one.
 */
package com.lanveria.customer.service.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.client.mqttv3.IMqttActionListener;
import com.lanveria.customer.service.client.mqttv3.MqttCallback;
import com.lanveria.customer.service.client.mqttv3.MqttConnectOptions;
import com.lanveria.customer.service.client.mqttv3.MqttException;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.client.mqttv3.MqttSecurityException;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.service.MqttAndroidClient;
import com.lanveria.customer.service.utils.IMDeviceInfo;
import com.lanveria.customer.service.utils.IMPermissionUtils;
import com.lanveria.customer.service.utils.IMSharedPreferencesUtils;
import com.lanveria.customer.service.utils.IMUtils;
import com.lanveria.customer.service.utils.KFEmotionMaps;
import com.lanveria.customer.service.utils.NetworkUtils;
import com.lanveria.customer.service.utils.Operator;

import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Singleton: the constructor is private, so instances come only from the getInstance overloads,
 * and each instance is tied to the Activity whose intent supplied its configuration.
 */
public class LanveriaConversation {

    private static final String TAG = "LanveriaConversation";
    /**
     * Current singleton; getInstance(Context) replaces it when a different BaseActivity asks, and
     * clearClientConfig sets it to null during release.
     */
    private static LanveriaConversation instance = null;
    /**
     * The Activity given at construction; release casts it to BaseActivity, and PREPARE_CHAT
     * passes it to generateClientInfo, which casts it to Activity for the screen size.
     */
    private Context context;
    /**
     * 会话状态
     */
    private ConversationStatus conversationStatus = ConversationStatus.DISCONNECTED;
    /**
     * 用来存储客服与用户是否有过会话信息
     */
    private boolean couples[] = new boolean[2];
    /**
     * 标识是否是VIP用户
     */
    private boolean isVIP = false;
    /**
     * 用户配置信息
     */
    private ClientConfig userConfig;
    /**
     * Listener from the last connectToServer call, reused by reConnectToServer when that method is
     * passed null.
     */
    private IMqttActionListener connectActionListener;
    /**
     * Callback given to connectToServer, kept so release can call its release; it stays null until
     * connectToServer runs.
     */
    private MqttCallbackHandler mqttCallbackHandler;
    /**
     * Changed only through setMqttConnSuccess; nothing in this class sets it to true itself.
     */
    private boolean isMqttConnSuccess = false;
    /**
     * mqtt客户端连接句柄,在{@link Connections#getConnection(String)}<br>
     * 中通过这获取实际的连接对象
     *
     * @see Connections#getConnection(String)
     */
    private String clientHandle;
    private String requestUri;
    /**
     * Count of reconnect attempts; reConnectToServer adds one after each connect call that does
     * not throw, and nothing here resets it.
     */
    private int retries;

    /**
     * When the status was FINSHED at disconnect time, release runs only if this is true; it
     * defaults to true and is changed through setLogoutRelease.
     */
    private boolean isRelease = true;
    /**
     * Only stored and returned; nothing in this class reads it to decide anything.
     */
    private boolean lastLoginWithShift = false;
    /**
     * 登录所需参数
     */
    private MqttConnectOptions conOpt;
    /**
     * Protocol header carrying gid, site, station and role; built lazily by getHeader or in
     * connectToServer and attached to every outgoing request.
     */
    private BoyimProto.Header header;
    /**
     * Logout message used as the MQTT will, rebuilt with the offline end type on each
     * connectToServer call.
     */
    private BoyimProto.LogoutMessage logoutRequest;
    /**
     * Session id held for callers; the prepare-chat and ack payloads take their session id from
     * userConfig instead.
     */
    private String sessionId;
    /**
     * Target service fid for the next SHIFT login; createSendMessage sets it to an empty string
     * once it has been used.
     */
    private String destServiceFid;

    /**
     * Service fid remembered for SHIFT: copied from the current service whenever one exists, and
     * used as the from-fid when no current service is set.
     */
    private String fidForShift = "";
    /**
     * 生成客户端信息时的异常信息
     */
    private String exceptionInfo = "";

    /**
     * Kinds of outgoing requests; createSendMessage builds payloads for all of them except CHAT,
     * which reaches the default branch.
     */
    public enum ActionType {
        LOGIN, SHIFT, LOGOUT, PREPARE_CHAT, ACT_SERVER, CHAT, RELOGIN;
    }

    /**
     * Session states ranked by getLevel from 0 to 6, so callers can compare progress by number,
     * e.g. LOGINED (3) is past CONNECTED (2).
     */
    public enum ConversationStatus {
        DISCONNECTED {
            public int getLevel() {
                return 0;
            }
        },
        /**
         * 正在与服务器建立链接
         */
        CONNECTING {

            public int getLevel() {
                return 1;
            }
        },
        /**
         * 链接服务器成功
         */
        CONNECTED {

            public int getLevel() {
                return 2;
            }
        },
        /**
         * 已登录
         */
        LOGINED {

            public int getLevel() {
                return 3;
            }
        },
        /**
         * 接待中
         */
        SHIFTED {
            public int getLevel() {
                return 4;
            }
        },
        /**
         * 会话中
         */
        SESSION {
            public int getLevel() {
                return 5;
            }
        },
        /**
         * 已经与客服断开连接
         */
        FINSHED {
            public int getLevel() {
                return 6;
            }
        };

        /**
         * Each constant returns its place in the lifecycle, and these values match ordinal()
         * order, 0 through 6.
         */
        public abstract int getLevel();
    }

    /**
     * 单例,与服务器的连接通道由 {@link Connections} 来管理.
     *
     * @param context
     * @see Connections
     */
    private LanveriaConversation(Context context) {
        // All configuration comes from the Activity's intent, so building with a non-Activity
        // context throws IllegalArgumentException.
        initBinderContext(context);
    }

    /**
     * The intent must carry the "lanveria_im_infos" bundle. Without it getBundleExtra returns null
     * and the first getString throws NullPointerException.
     */
    public void initBinderContext(Context context) {
        // Checked first because getIntent is only available on an Activity.
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("context is not Activity instance");
        }
        this.context = context;
        Intent intent = ((Activity) context).getIntent();
        Bundle bundle = intent.getBundleExtra("lanveria_im_infos");
        String host = bundle.getString("host");
        String port = bundle.getString("port");
        String gameId = bundle.getString("gameId");
        String siteId = bundle.getString("siteId");
        String stationId = bundle.getString("stationId");
        String role = bundle.getString("role");
        // Role string "3" marks the VIP line; this method only ever sets the flag to true and
        // never clears it.
        if ("3".equals(role)) {
            isVIP = true;
        }
        // Defaults when the bundle lacks a key: qos 1, clean session on, keepalive 60, timeout
        // 1000, no retain and no SSL; connectToServer later copies these into MqttConnectOptions.
        int qos = bundle.getInt("qos", 1);
        boolean cleanSession = bundle.getBoolean("cleanSession", true);
        int keepalive = bundle.getInt("keepalive", 60);
        int timeout = bundle.getInt("timeout", 1000);
        boolean retain = bundle.getBoolean("retain", false);
        boolean ssl = bundle.getBoolean("ssl", false);
        String sslKey = bundle.getString("sslKey");
        String userName = bundle.getString("userName");
        String userPwd = bundle.getString("userPwd");
        String nickName = bundle.getString("nickName");
        String avatarUri = bundle.getString("avatarUri");
        String commentControl = bundle.getString("commentShow");
        // Keys are read exactly as spelled here; a missing boolean key reads as false and a
        // missing string key as null.
        boolean timeOrder = bundle.getBoolean("timeOrder");
        boolean appear = bundle.getBoolean("apppear");
        boolean inform = bundle.getBoolean("inform");
        boolean comment = bundle.getBoolean("comment");
        // The token starts empty and no service-side fields are supplied here; those are what
        // getCurrentServiceFid and isHumanService read later.
        userConfig = new ClientConfig.Builder(host, port).gid(gameId).sid(siteId).stationId(stationId).role(role).qos(qos)
                .isClean(cleanSession).keepalive(keepalive).timeout(timeout).retain(retain).ssl(ssl).sslKey(sslKey)
                .name(userName).pwd(userPwd).nickname(nickName).avatar(avatarUri).appear(appear).inform(inform)
                .comment(comment).token("").commentControl(commentControl).timeOrder(timeOrder).build();
        Log.d(TAG, "LanveriaConversation userConfig :" + userConfig);
    }

    public Context getContext() {
        return context;
    }

    /**
     * @Description 是否是vip专线
     */
    public boolean isVIP() {
        return isVIP;
    }

    public void setVIP(boolean isVIP) {
        this.isVIP = isVIP;
    }

    public ConversationStatus getConversationStatus() {
        // Guarded by mutex, the same lock used by setConversationStatus, incChatRecord and
        // isShouldGrade.
        synchronized (mutex) {
            return conversationStatus;
        }
    }

    /**
     * Guards the status, the connection flag, retries and the couples array.
     */
    private final Object mutex = new Object();
    /**
     * Serializes publishes in both sendMessage overloads with the connect call in connectToServer.
     */
    private final Object msgMutex = new Object();

    /**
     * @param conversationStatus 设置会话状态
     */
    public void setConversationStatus(ConversationStatus conversationStatus) {
        synchronized (mutex) {
            this.conversationStatus = conversationStatus;
        }
    }

    /**
     * Records who has spoken: true sets couples[0] for the service and false sets couples[1] for
     * the user; nothing is recorded unless isHumanService is true, that is, unless the service sid
     * is "0".
     */
    public void incChatRecord(boolean isService) {
        synchronized (mutex) {
            if (!isHumanService()) {

            } else {
                if (isService) {
                    couples[0] = true;
                } else {
                    couples[1] = true;
                }
            }
        }
    }


    /**
     * 客服与用户都有过会话记录时,需要评价
     */
    public boolean isShouldGrade() {
        synchronized (mutex) {
            // Both flags must be set: after incChatRecord(true) alone this returns false, and
            // after a later incChatRecord(false) it returns true; the flags are never cleared and
            // are dropped only with the instance.
            if (couples[0] && couples[1]) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 根据头像uri的md5获取本地保存的头像路径
     *
     * @param avatar 头像的uri
     * @return 存储到本地的头像路径
     */
    public String getAvatarDownloadUri(String avatar) {
        // An empty string is returned when userConfig has no avatar download URI; otherwise the
        // stored path is looked up by the MD5 of the avatar argument, not of the config value.
        String downloadUri = "";
        String uri = userConfig.getAvatarDownloadUri();
        if (!TextUtils.isEmpty(uri)) {
            String md5 = IMUtils.obtainMd5(avatar);
            downloadUri = IMSharedPreferencesUtils.getAvatarUri(context, md5);
        }
        return downloadUri;
    }

    /**
     * 判断是否已经连接到服务器端
     */
    public boolean isMqttConnSuccess() {
        return isMqttConnSuccess;
    }

    public void setMqttConnSuccess(boolean isMqttConnSuccess) {
        synchronized (mutex) {
            this.isMqttConnSuccess = isMqttConnSuccess;
        }
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        synchronized (mutex) {
            this.retries = retries;
        }
    }

    /**
     * Falls back to "1.0" when the meta-data lookup throws, which includes a null metaData bundle;
     * if meta-data exists but lacks the key, Bundle.getString returns null.
     */
    public String getSDKVersion() {
        String sdkVersion = "1.0";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            sdkVersion = appInfo.metaData.getString("LANVERIA_SDK_VESION");
        } catch (Exception e) {
            Log.d(TAG, "---------getSDKVersion exception:" + e.getMessage());
        }
        return sdkVersion;
    }

    /**
     * @Description 每次接待服务都要订阅该topic
     */
    public void subscribeToServer(IMqttActionListener actionListener) {
        // Subscribes to the client id plus the subscribe suffix at the configured QoS, so
        // connectToServer must first have registered the connection under clientHandle; failures
        // are only logged.
        try {
            Connections.getInstance(context).getConnection(clientHandle).getClient().subscribe(getSubscribeTopic(),
                    userConfig.getQos(), null, actionListener);
        } catch (MqttSecurityException e) {
            Log.e(TAG, "subscribeToServer :Failed to subscribe to" + getSubscribeTopic()
                    + " the client with the handle " + clientHandle, e);
        } catch (Exception e) {
            Log.e(TAG, "subscribeToServer :Failed to subscribe to" + getSubscribeTopic()
                    + " the client with the handle " + clientHandle, e);
        }
    }

    /**
     * 发送消息到服务端
     *
     * @param topic   发送的主题
     * @param message 信息
     */
    public void sendMessage(Context context, String clientHandle, String topic, MqttMessage message,
                            ActionListener actionListener) {
        Log.e(TAG,
                ("sendMessage:  handle=" + clientHandle + ";topic=" + topic + ";conversationStatus="
                        + conversationStatus));
        try {
            // Publishes nothing and calls no listener when the given handle is null or the status
            // is DISCONNECTED, the status disConnectToServer sets before it disconnects; this
            // overload uses the context and handle passed in, not the fields.
            if (clientHandle == null || conversationStatus == ConversationStatus.DISCONNECTED) {
                return;
            }
            synchronized (msgMutex) {
                if (clientHandle != null) {
                    // Holding msgMutex keeps this publish from overlapping other publishes and the
                    // connect call in connectToServer.
                    Connections.getInstance(context).getConnection(clientHandle).getClient().publish(topic, message,
                            null, actionListener);
                }
            }
        } catch (MqttSecurityException e) {
            Log.e(TAG, "sendMessage: Failed to publish a messged from the client with the handle " + clientHandle, e);
        } catch (MqttException e) {
            Log.e(TAG, "sendMessage: Failed to publish a messged from the client with the handle " + clientHandle, e);
        }
    }

    /**
     * 发送消息到服务端(其中包括 登录,重连,切换客服,退出,准备会话以及消息回执)
     *
     * @param mBundle 不同的状态信息,为其创建不同的topic 以及不同实体数据
     */
    public void sendMessage(LanveriaMessageBundle mBundle, ActionListener actionListener) {
        Log.e(TAG, "sendMessage 2:  handle=" + clientHandle + ";conversationStatus=" + conversationStatus);
        // The message is built before the status check, so SHIFT side effects such as clearing
        // destServiceFid and saving fidForShift happen even when nothing is sent.
        Pair<String, MqttMessage> pair = createSendMessage(mBundle);
        try {
            if (clientHandle == null || conversationStatus == ConversationStatus.DISCONNECTED) {
                return;
            }
            synchronized (msgMutex) {
                if (clientHandle != null) {
                    // The handle is looked up through getClientHandle; the null check above has
                    // already excluded the case where it would generate a new one.
                    Connections.getInstance(context).getConnection(getClientHandle()).getClient().publish(
                            pair.first, pair.second, null, actionListener);
                }
            }
        } catch (MqttSecurityException e) {
            Log.e(TAG, "sendMessage: Failed to publish a messged from the client with the handle " + clientHandle, e);
        } catch (MqttException e) {
            Log.e(TAG, "sendMessage: Failed to publish a messged from the client with the handle " + clientHandle, e);
        }
    }

    /**
     * Maps an action type to its topic and protobuf payload; the Pair holds the topic first and
     * the message second.
     */
    private Pair<String, MqttMessage> createSendMessage(LanveriaMessageBundle mBundle) {
        MqttMessage mqttMessage = new MqttMessage();
        String topic = null;
        switch (mBundle.getmType()) {
            case LOGIN:
                // First login sends both the saved preferred service fid and the current service
                // fid, each only when it is non-empty.
                topic = getLoginTopic();
                String s_fid = getPreferServiceFid();
                String s_dest_fid = getCurrentServiceFid();
                Log.d(TAG, "ready to login s_fid=" + s_fid + ";s_dest_fid=" + s_dest_fid);
                BoyimProto.LoginRequest.Builder builder = BoyimProto.LoginRequest.newBuilder().setHeader(header);
                if (!TextUtils.isEmpty(s_fid)) {
                    builder.setPreferredServiceFid(s_fid);
                }
                if (!TextUtils.isEmpty(s_dest_fid)) {
                    builder.setDestServiceFid(s_dest_fid);
                }
                BoyimProto.LoginRequest loginRequest = builder.build();
                mqttMessage.setPayload(loginRequest.toByteArray());
                break;
            case RELOGIN:
                // Relogin names only the current service as its destination and leaves out the
                // saved preferred fid.
                topic = getLoginTopic();
                String cur_sfid = getCurrentServiceFid();
                Log.d(TAG, "ready to relogin s_fid=" + cur_sfid);
                BoyimProto.LoginRequest.Builder rebuilder = BoyimProto.LoginRequest.newBuilder().setHeader(header);
                if (!TextUtils.isEmpty(cur_sfid)) {
                    rebuilder.setDestServiceFid(cur_sfid);
                }
                BoyimProto.LoginRequest reLoginRequest = rebuilder.build();
                mqttMessage.setPayload(reLoginRequest.toByteArray());
                break;
            case SHIFT:
                topic = getLoginTopic();
                String ss_fid = getCurrentServiceFid();
                String ss_dest_fid = getDestServiceFid();
                Log.d(TAG, "ready to shift login s_fid=" + ss_fid + ";ss_dest_fid=" + ss_dest_fid + ";topic=" + topic);
                BoyimProto.LoginRequest.Builder sbuilder = BoyimProto.LoginRequest.newBuilder().setHeader(header);
                // 没有当前客服时,使用之前保存的客服fid
                if (ss_fid == null) {
                    ss_fid = getInstance().getFidForShift();
                } else {
                    // When a current service exists, its fid is copied into fidForShift, so a
                    // later SHIFT without a current service still has a from-fid.
                    getInstance().setFidForShift();
                }
                // ss_fid is an empty string here if no fid was ever saved, because fidForShift
                // starts empty.
                sbuilder.setFromServiceFid(ss_fid);
                if (!TextUtils.isEmpty(ss_dest_fid)) {
                    sbuilder.setDestServiceFid(ss_dest_fid);
                    // Cleared after use, so the next SHIFT does not target the same service again
                    // unless a new destination is set.
                    setDestServiceFid("");
                }
                BoyimProto.LoginRequest sloginRequest = sbuilder.build();
                mqttMessage.setPayload(sloginRequest.toByteArray());
                break;
            case LOGOUT:
                topic = getLogoutTopic();
                Bundle logout_bundle = mBundle.getmBundle();
                // Bundle.getInt returns 0 when the end-type key is missing.
                int end_type = logout_bundle.getInt(Constant.LOGOUT_END_TYPE);
                BoyimProto.LogoutMessage mLogoutRequest = BoyimProto.LogoutMessage.newBuilder().setHeader(getHeader())
                        .setClock(System.currentTimeMillis()).setEndType(end_type).build();
                mqttMessage.setPayload(mLogoutRequest.toByteArray());
                break;
            case PREPARE_CHAT:
                // The topic is built from the current service fid, so a service must be assigned;
                // the client info is built with an empty avatar URI.
                topic = getPrepareChatTopic();
                BoyimProto.ChatReadyRequest chatReadyRequest = BoyimProto.ChatReadyRequest.newBuilder().setHeader(getHeader())
                        .setClientInfo(generateClientInfo("", context)).setSessionId(userConfig.getSessionId())
                        .build();
                mqttMessage.setPayload(chatReadyRequest.toByteArray());
                break;
            case ACT_SERVER:
                topic = getMessageAckTopic();
                Bundle mData = mBundle.getmBundle();
                // One ack per call: only the single seq_id from the bundle is added, and the
                // session id comes from userConfig.
                int seq_id = mData.getInt("seq_id");
                BoyimProto.ChatMessageAck ack = BoyimProto.ChatMessageAck.newBuilder().setHeader(header).setSessionId(userConfig.getSessionId())
                        .addSeqIds(seq_id).build();
                mqttMessage.setPayload(ack.toByteArray());
                break;
            // CHAT and any other type leave the topic null and the payload empty.
            default:
                break;
        }
        return Pair.create(topic, mqttMessage);
    }

    /**
     * 连接到远程的MQTT服务器
     *
     * @param callback       callback to be executed when the client receives a message from the message
     *                       broker.
     * @param actionListener a IMqttActionListener object -use one that will perform an action to
     *                       perform when the connect action is successful, and one to perform when the connect action
     *                       fails
     * @param changeListener a {@link PropertyChangeListener} object -use one that will perform a connection status
     *                       change action listener
     */
    @SuppressWarnings("unused")
    public void connectToServer(MqttCallback callback, IMqttActionListener actionListener,
                                PropertyChangeListener changeListener) {
        this.connectActionListener = actionListener;
        // The callback must be a MqttCallbackHandler or this cast throws ClassCastException; it is
        // kept so release can call it.
        this.mqttCallbackHandler = (MqttCallbackHandler) callback;
        conOpt = new MqttConnectOptions();
        Log.d(TAG, "connectToServer: go connectAction");
        final String server = userConfig.getHost();
        // The port is stored as a string in the config, so a non-numeric value throws
        // NumberFormatException before any client is created.
        final int port = Integer.parseInt(userConfig.getPort());
        final String clientId = getCurrentClientId();
        final boolean cleanSession = userConfig.isCleanSession();
        final boolean ssl = userConfig.isSsl();
        String uri = generateRequestUri(server, port, ssl);
        MqttAndroidClient client = Connections.getInstance(context).createClient(context, uri, clientId);
        // The trust store is a BKS file from the raw resource named boyim; any failure below is
        // only logged, and the connect goes ahead without the custom socket factory.
        if (ssl) {
            try {
                KeyStore ts = KeyStore.getInstance("BKS");
                ts.load(
                        context.getResources().openRawResource(
                                context.getResources().getIdentifier("boyim", "raw", context.getPackageName())),
                        "boyimsecret".toCharArray());
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                tmf.init(ts);
                TrustManager[] tm = tmf.getTrustManagers();

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers and the default random source: the server is checked against
                // the trust store, and no client certificate is offered.
                sslContext.init(null, tm, null);
                SocketFactory factory = sslContext.getSocketFactory();
                conOpt.setSocketFactory(factory);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "connectToServer: MqttException Occured: SSL Key file not found", e);
            } catch (IOException e) {
                Log.e(TAG, "connectToServer: MqttException Occured: IOException", e);
            } catch (KeyStoreException e) {
                Log.e(TAG, "connectToServer: MqttException Occured: KeyStoreException", e);
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "connectToServer: MqttException Occured: NoSuchAlgorithmException", e);
            } catch (CertificateException e) {
                Log.e(TAG, "connectToServer: MqttException Occured: CertificateException", e);
            } catch (KeyManagementException e) {
                Log.e(TAG, "connectToServer: MqttException Occured: KeyManagementException", e);
            }
        }
        Log.d(TAG, "--------clientHandle=" + clientHandle);
        // 第一次连接需要先生成一个新的句柄
        if (TextUtils.isEmpty(clientHandle)) {
            // The handle is the URI followed directly by the client id and stays fixed for later
            // lookups, reconnects and disconnects.
            setClientHandle(generateClientHandler());
        }
        final Integer qos = userConfig.getQos();
        final Boolean retained = userConfig.isRetain();
        BoyimProto.Header mHeader = getHeader();
        // Built here only if getHeader has not run yet, with the same fields getHeader would use.
        if(mHeader == null){
            mHeader = BoyimProto.Header.newBuilder().setGid(userConfig.getGameId()).setSiteId(userConfig.getSiteId())
                    .setStationId(userConfig.getStationId()).setRole(userConfig.getRole()).build();
            setHeader(mHeader);
        }
        // This logout, with the offline end type, becomes the MQTT will, which the broker
        // publishes on the logout topic if the client drops without a clean disconnect.
        logoutRequest = BoyimProto.LogoutMessage.newBuilder().setHeader(mHeader).setClock(System.currentTimeMillis()).setEndType(Constant.LOGOUT_TYPE_OFFLINE)
                .build();
        final String username = userConfig.getUserName();
        final String password = userConfig.getUserPwd(); // 如果服务器需要密码,则 username password都需要配置
        final int timeout = userConfig.getTimeout();
        final int keepalive = userConfig.getKeepalive();
        Connection connection = new Connection(clientHandle, clientId, server, port, context, client, ssl);
        connection.registerChangeListener(changeListener);
        connection.changeConnectionStatus(Connection.ConnectionStatus.CONNECTING);
        conOpt.setCleanSession(cleanSession);
        conOpt.setConnectionTimeout(timeout);
        conOpt.setKeepAliveInterval(keepalive);
        // A user name or password equal to the empty marker is left unset on the options.
        if (!username.equals(ActivityConstants.empty)) {
            conOpt.setUserName(username);
        }
        if (!password.equals(ActivityConstants.empty)) {
            conOpt.setPassword(password.toCharArray());
        }
        boolean doConnect = true;
        try {
            // If the will cannot be set, the listener gets onFailure with a null token and no
            // connect is attempted, although the connection is still registered below.
            conOpt.setWill(getLogoutTopic(), logoutRequest.toByteArray(), qos, retained);
        } catch (Exception e) {
            Log.e(TAG, "connectToServer: Exception Occured", e);
            doConnect = false;
            actionListener.onFailure(null, e);
        }
        client.setCallback(callback);
        client.setTraceCallback(new MqttTraceCallback());
        connection.addConnectionOptions(conOpt);
        // Registered under clientHandle before connecting, so later lookups by handle find this
        // client.
        Connections.getInstance(context).addConnection(connection);
        if (doConnect) {
            try {
                Log.d(TAG, "connectToServer: connect to MQTT server");
                // The connect call is made under msgMutex so no publish runs while it starts; the
                // outcome arrives later through actionListener.
                synchronized (msgMutex) {
                    client.connect(conOpt, null, actionListener);
                }
            } catch (MqttException e) {
                Log.e(TAG, "connectToServer: MqttException Occured", e);
            }
        }
    }

    /**
     * 重新连接到远程服务器
     *
     * @see ActionListener
     */
    public void reConnectToServer(IMqttActionListener actionListener) {
        // A null listener falls back to the one saved by connectToServer; conOpt and clientHandle
        // must also come from an earlier connectToServer call.
        IMqttActionListener listener = actionListener == null ? connectActionListener : actionListener;
        try {
            Log.d(TAG, "reConnectToServer: connect to MQTT server");
            Connection c = Connections.getInstance(context).getConnection(clientHandle);
            c.getClient().connect(conOpt, null, listener);
            // Incremented only when connect does not throw at once; the result of the attempt
            // arrives through the listener.
            setRetries(getRetries() + 1);
        } catch (MqttException e) {
            Log.e(TAG, "reConnectToServer: MqttException Occured", e);
        }
    }

    /**
     * 断开与远程服务器的连接,并释放相关链接
     */
    public void disConnectToServer() {
        Connection c = Connections.getInstance(context).getConnection(clientHandle);

        // The status is captured before it is changed, and both the callback and the error path
        // decide on this captured value.
        final ConversationStatus status = getConversationStatus();
        Log.d(TAG, "disConnectToServer \uff1ago in isConnected=" + c.isConnected() + ";status=" + status);
        // FINSHED is kept so the release decision below can tell a finished session apart; any
        // other status drops to DISCONNECTED, which stops both sendMessage overloads from
        // publishing.
        if (status != ConversationStatus.FINSHED) {
            setConversationStatus(ConversationStatus.DISCONNECTED);
        }
        // When the client is not connected, nothing more happens here and release is not called on
        // this path.
        if (c.isConnected()) {
            ActionListener disCallback = new ActionListener(context, ActionListener.Action.DISCONNECT, clientHandle) {
                @Override
                public void disconnect() {
                    Log.d(TAG, "disConnectToServer \uff1alogout disconnect message status=" + String.valueOf(status));

                    // If the session was not finished, release always runs; if it was finished,
                    // release runs only if setLogoutRelease left the flag true, which is its
                    // default.
                    if (status != ConversationStatus.FINSHED) {
                        LanveriaConversation.this.release();
                    } else {
                        if (LanveriaConversation.this.isLogoutRelease())
                            LanveriaConversation.this.release();
                    }
                }
            };
            try {
                c.getClient().disconnect(null, disCallback);
                // The status moves to DISCONNECTING only after the asynchronous disconnect call
                // returns without throwing.
                c.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTING);
            } catch (MqttException e) {
                Log.e(this.getClass().getCanonicalName(), "Failed to disconnect the client with the handle "
                        + clientHandle, e);
                c.addAction("Client failed to disconnect");
                // A failed disconnect follows the same release rule as the callback, so the
                // activity is still closed.
                if (status != ConversationStatus.FINSHED) {
                    release();
                } else {
                    if (isLogoutRelease())
                        release();
                }
            }
        }
    }

    public void setLogoutRelease(boolean isRelease) {
        this.isRelease = isRelease;
    }

    private boolean isLogoutRelease() {
        return isRelease;
    }

    public void setLastLoginWithShift(boolean shift) {
        this.lastLoginWithShift = shift;
    }

    public boolean isLastLoginWithShift() {
        return lastLoginWithShift;
    }

    /**
     * Copies the current service fid, which is null when no service is assigned.
     */
    public void setFidForShift() {
        fidForShift = getCurrentServiceFid();
    }

    public void setFidForShift(String fid) {
        fidForShift = fid;
    }

    public String getFidForShift() {
        return fidForShift;
    }

    public void release() {
        // Order matters: the status is set first so sends stop, then statistics are submitted, the
        // singleton is cleared, the emoji map and callback handler are released, and the activity
        // is finished last; the context must be a BaseActivity or the casts throw.
        setConversationStatus(ConversationStatus.DISCONNECTED);
        ((BaseActivity)context).getFileUploadHelper().submitStatisticsInfo(null,null);
        // After this, getInstance() can build a new instance from BaseActivity.mChatActivity while
        // this object is still finishing its own work.
        clearClientConfig();
        KFEmotionMaps.clear();
        if (mqttCallbackHandler != null) {
            mqttCallbackHandler.release();
        }
        Log.d(TAG, "LanveriaConversation release context=" + context + ";basic context=" + BaseActivity.mChatActivity);
        ((BaseActivity) context).finish();
    }

    /**
     * 生成远程服务器uri
     *
     * @param server
     * @param port
     * @param ssl
     * @return uri
     */
    public String generateRequestUri(String server, int port, boolean ssl) {
        String uri;
        if (ssl) {
            Log.d(TAG, "connectToServer: Doing an SSL Connect");
            uri = "ssl://";
        } else {
            uri = "tcp://";
        }
        // Scheme, host and port are joined with no path, and the result is also stored as
        // requestUri.
        uri = uri + server + ":" + port;
        setRequestUri(uri);
        return uri;
    }

    /**
     * 生成通道的句柄
     */
    public String generateClientHandler() {
        return getRequestUri() + getCurrentClientId();
    }

    /**
     * 格式: gid/sid/stationid,请通过此方法获取当前唯一的用户id
     *
     * @return 返回当前唯一的用户Id
     */
    public synchronized String getCurrentClientId() {
        // Example: gameId 12, siteId 3 and stationId u9 give 12/3/u9; this string starts the
        // login, logout, subscribe and ack topics.
        return userConfig.getGameId() + "/" + userConfig.getSiteId()
                + "/" + userConfig.getStationId();
    }

    /**
     * 获取唯一的用户身份标识userIdentity,为创建聊天记录db提供
     */
    public synchronized String getCurrentUserIdentity() {
        // Same parts without separators: 12, 3 and u9 give 123u9.
        return userConfig.getGameId() + "" + userConfig.getSiteId() + "" + userConfig.getStationId();
    }

    /**
     * 本地保存的客服fid,格式: gid/sid/stationid,拆分后返回
     *
     * @return 返回客服的唯一Id
     */
    public String[] getServiceFids() {

        String preferredServiceFid = IMSharedPreferencesUtils.getCurrentServiceFid(context);
        // A missing or malformed saved fid gives an array of three nulls, so the result always has
        // length three.
        if (TextUtils.isEmpty(preferredServiceFid)) {
            return new String[3];
        }
        // split drops trailing empty parts, so a/b/ gives two parts and ends up as the three-null
        // result.
        String[] fids = preferredServiceFid.split("/");
        if (fids.length != 3) {
            return new String[3];
        }
        return fids;
    }

    /**
     * 首选客服Id,即本地保存的最近接待的客服
     *
     * @return 返回首选客服Id
     */
    public synchronized String getPreferServiceFid() {
        // Returns the raw saved string, the same value getServiceFids splits.
        String preferredServiceFid = IMSharedPreferencesUtils.getCurrentServiceFid(context);
        return preferredServiceFid;
    }

    /**
     * @return 返回当前客服的Id
     */
    public synchronized String getCurrentServiceFid() {
        // Returns null, not an empty string, when the service station id is empty; otherwise it
        // returns gid/sid/station of the current service.
        return TextUtils.isEmpty(userConfig.getService_stationId())
                ? null
                : userConfig.getService_gid() + "/" + userConfig.getService_sid()
                + "/" + userConfig.getService_stationId();
    }

    /**
     * 保存最近接待的客服
     */
    public void saveLatelyServiceFid() {
        // Passes on whatever getCurrentServiceFid returns, which is null when no service is
        // current.
        IMSharedPreferencesUtils.saveCurrentServiceFid(context, getCurrentServiceFid());
    }

    /**
     * 目标客服Id（切换客服时使用）,格式: gid/sid/stationid
     *
     * @return 目标客服Id
     */
    public String getDestServiceFid() {
        return destServiceFid;

    }

    public void setDestServiceFid(String destServiceFid) {
        this.destServiceFid = destServiceFid;
    }

    /**
     * Creates an instance only when BaseActivity.mChatActivity is set; otherwise it returns
     * whatever is held, which may be null.
     */
    public synchronized static LanveriaConversation getInstance() {
        if (instance == null) {
            if (BaseActivity.mChatActivity != null) {
                instance = new LanveriaConversation(BaseActivity.mChatActivity);
            }
        }
        return instance;
    }

    /**
     * Returns null for a null or non-BaseActivity context when nothing exists yet; an instance
     * bound to another BaseActivity is replaced by one built for the new activity, and a
     * non-BaseActivity context gets the existing instance.
     */
    public synchronized static LanveriaConversation getInstance(Context context) {
        if (instance == null) {
            if (context == null || !(context instanceof BaseActivity)) {
                return null;
            }
            instance = new LanveriaConversation(context);
        } else {
            Context tmpContext = instance.getContext();
            if (context instanceof BaseActivity) {
                if (tmpContext != context) {
                    instance = null;
                }
            }
            if (instance == null) {
                instance = new LanveriaConversation(context);
            }
        }
        return instance;
    }

    /**
     * Only drops the static reference; release calls it.
     */
    public static void clearClientConfig() {
        instance = null;
    }

    /**
     * Builds the client-info JSON sent with PREPARE_CHAT: values from the manager's params JSON
     * take priority and device-derived values are the fallbacks, while msg becomes avatarUri.
     */
    public String generateClientInfo(String msg, Context mContext) {
        JSONObject jsonObject = null;
        String userClientInfo = "";
        // A null context returns an empty string and records the reason in exceptionInfo.
        if (mContext == null) {
            exceptionInfo = "generateClientInfo error,cause Context=null";
        } else {
            try {
                jsonObject = new JSONObject();
                String params = LanveriaCustomerServiceManager.getInstance().getParams();
                // If params is not valid JSON this throws, the catch records the message, and the
                // result is the empty object {}.
                JSONObject paramsJson = new JSONObject(params);
                jsonObject.put("nickname", paramsJson.optString("nickname"));
                jsonObject.put("avatarUri", msg);
                String vip_level = paramsJson.optString("vipLevel", "0");
                jsonObject.put("vipLevel", vip_level);

                jsonObject.put("gameName", paramsJson.optString("gameName", IMDeviceInfo.getApplicationName(mContext)));
                jsonObject.put("accountType", paramsJson.optString("accountType",
                        mContext.getResources().getString(R.string.lanveria_kefy_casual_user)));
                jsonObject.put("client", paramsJson.optString("client", ""));
                // userID falls back to the stationId inside params, not to the station id in the
                // config.
                jsonObject.put("userID", paramsJson.optString("userID", paramsJson.optString("stationId")));

                jsonObject.put("deviceType", paramsJson.optString("deviceType", "Android"));
                jsonObject.put("connectivity", paramsJson.optString("connectivity", NetworkUtils.getNetworkType(mContext)));
                jsonObject.put("gameVersion", paramsJson.optString("gameVersion", IMDeviceInfo.getAppVersionName(mContext)));
                jsonObject.put("mac", paramsJson.optString("mac", NetworkUtils.getMAC(mContext)));
                jsonObject.put("ip", paramsJson.optString("ip", NetworkUtils.getHostIp()));
                jsonObject.put("browser", paramsJson.optString("browser", "other"));
                jsonObject.put("sdkVersion", getSdkVersion(mContext));
                // Device detail, screen, OS version, root flag, operator and language are added
                // only when the phone-state permission check passes.
                boolean check = IMPermissionUtils.checkPermission(mContext, Manifest.permission.READ_PHONE_STATE, 0, true);
                if (check) {
                    jsonObject.put("deviceDetail",
                            paramsJson.optString("deviceDetail",
                                    IMDeviceInfo.getPhoneBrand() + " " + IMDeviceInfo.getPhoneModel()));
                    jsonObject.put("screen", paramsJson.optString("screen", IMDeviceInfo.getAppDeviceResolution((Activity) mContext)));
                    jsonObject.put("OSVersion", paramsJson.optString("OSVersion", IMDeviceInfo.getPhoneBuildVersion()));
                    jsonObject.put("jailbreak", paramsJson.optBoolean("jailbreak", IMDeviceInfo.isPhoneRoot()));
                    jsonObject.put("operator",
                            paramsJson.optString("operator", "" + Operator.getCurrentOperator(mContext).idInServer));
                    // Language always comes from the device; params cannot override it.
                    jsonObject.put("lang", IMDeviceInfo.getLanguage());
                }
            } catch (Exception e) {
                exceptionInfo = "generateClientInfo error,cause: " + e.getMessage();
                e.printStackTrace();
            }

            // When an exception occurs after the object was created, whatever fields were put
            // before it are still returned.
            userClientInfo = jsonObject.toString();
            Log.d(TAG, "generateClientInfo userClientInfo=" + userClientInfo);
        }
        return userClientInfo;
    }

    private String getSdkVersion(Context mContext) {
        String sdkVersion = "1.0.0";
        try {
            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Reads the sdk_version meta-data key with a default of 1.0.0; only
            // NameNotFoundException is caught here.
            sdkVersion = appInfo.metaData.getString("sdk_version","1.0.0");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sdkVersion;
    }

    public String getClientHandle() {
        // Lazily builds the handle from the request URI and client id, the same way
        // connectToServer does on the first connect.
        if (TextUtils.isEmpty(clientHandle)) {
            setClientHandle(generateClientHandler());
        }
        return clientHandle;
    }

    public void setClientHandle(String clientHandle) {
        this.clientHandle = clientHandle;
    }

    /**
     * 得到服务端uri,(通过计算获取)
     */
    public String getRequestUri() {
        // Computed from the config on first use; generateRequestUri stores the value, so later
        // calls return the stored value.
        if (TextUtils.isEmpty(requestUri)) {
            String server = userConfig.getHost();
            int port = Integer.parseInt(userConfig.getPort());
            boolean ssl = userConfig.isSsl();
            generateRequestUri(server, port, ssl);
        }
        return requestUri;
    }

    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }

    public BoyimProto.Header getHeader() {
        // Built once from the config and reused; setHeader can replace it.
        if(header==null){
            BoyimProto.Header mHeader = BoyimProto.Header.newBuilder().setGid(userConfig.getGameId()).setSiteId(userConfig.getSiteId())
                    .setStationId(userConfig.getStationId()).setRole(userConfig.getRole()).build();
            setHeader(mHeader);
        }
        return header;
    }

    public void setHeader(BoyimProto.Header header) {
        this.header = header;
    }

    public String getLogoutTopic() {
        // The logout, login, subscribe and ack topics are built on the user's client id, while the
        // prepare-chat and chat topics are built on the current service fid.
        return getCurrentClientId() + Constant.LOGOUT_REQUEST_TOPIC_SUFFIX;
    }

    /**
     * @return 需要登录时的topic
     */
    public String getLoginTopic() {
        return getCurrentClientId() + Constant.LOGIN_REQUEST_TOPIC_SUFFIX;
    }

    /**
     * mqtt 订阅主题
     * <p/>
     * 用户订阅的主题
     */
    public String getSubscribeTopic() {
        return getCurrentClientId() + Constant.SUBSCRIBE_TOPIC_SUFFIX;
    }

    /**
     * mqtt 准备会话时发送的主题
     */
    public String getPrepareChatTopic() {
        return getCurrentServiceFid() + Constant.CHAT_READY_REQUEST_TOPIC_SUFFIX;
    }

    public String getMessageAckTopic() {
        return getCurrentClientId() + Constant.CHAT_MESSAGE_ACK_TOPIC_SUFFIX;
    }

    public String getChatTopic() {
        // Needs a current service, whose fid is the topic prefix.
        return getCurrentServiceFid() + Constant.CHAT_MESSAGE_TOPIC_SUFFIX;
    }

    public ClientConfig getCurrentUserConfig() {
        return userConfig;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * @param sessionId the sessionId to set
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getExceptionInfo() {
        return exceptionInfo;
    }

    /**
     * Description 当前是否人机交互
     *
     * @return true:人机
     */
    public boolean isHumanService() {

        // True only when the current service sid is exactly "0"; a null sid gives false.
        if ("0".equals(userConfig.getService_sid())) {
            return true;
        }
        return false;
    }

    /**
     * Description 当前是否人机交互
     * @param s_sid 服务人员编号
     * @return true:人机
     */
    public boolean isHumanService(String s_sid) {

        // Same test applied to a given sid, without reading the config.
        if ("0".equals(s_sid)) {
            return true;
        }
        return false;
    }

}
