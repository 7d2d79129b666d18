/*
 * Holds the customer-service client's endpoints, protocol keys and limits as static fields, and
 * switches the HTTP and TCP targets between test, pre-release, temporary and official servers,
 * each with a domestic and an abroad variant. Callers pick an environment with TriggerCall for
 * plain HTTP or with setSecurityAccess for HTTPS. Each of these assigns HTTP_URL_PREFIX, rebuilds
 * the endpoint URLs from it, and returns the TCP host to connect to; the HTTPS path also returns
 * the SSL port. All of this is shared mutable static state, so the most recent switch applies to
 * every reader. On the HTTPS path, setSecurityAccessToken must run after setSecurityAccess,
 * because it builds the token-carrying URLs from the prefix that call has just set.
 */
package com.lanveria.customer.service.main;

import android.util.Pair;

import com.lanveria.customer.service.utils.IMUtils;

@SuppressWarnings("ALL")
public class Constant {
    //test server
    public static final String CONNECT_TCP_HOST_TEST = "cs-test.csgame.example";
    /**
     * Each environment has a plain host and an _ABROAD host, and TriggerCall and setSecurityAccess
     * choose between the two by their boolean argument.
     */
    public static final String CONNECT_TCP_HOST_TEST_ABROAD = "cs-test-usa.csgame.example";
    public static final String CONNECT_TCP_HOST_PRE_Release = "cs-pre.csgame.example";
    public static final String CONNECT_TCP_HOST_PRE_Release_ABROAD = "cs-pre-usa.csgame.example";
    /**
     * The pre-release ports hold the same values as CONNECT_TCP_SSL_PORT and CONNECT_TCP_PORT, so
     * moving to pre-release changes only the host, never the port number.
     */
    public static final String CONNECT_TCP_PRE_Release_SSL_PORT = "3334";
    public static final String CONNECT_TCP_PRE_Release_PORT = "3333";

    //official server
    public static final String CONNECT_TCP_HOST = "cs-cn.csgame.example";
    public static final String CONNECT_TCP_HOST_ABROAD = "cs-usa.csgame.example";
    public static final String CONNECT_TCP_HOST_TEMP = "cs-cn-temp.csgame.example";
    public static final String CONNECT_TCP_HOST_TEMP_ABROAD = "cs-usa-temp.csgame.example";

    public static final String CONNECT_TCP_PORT = "3333";
    public static final String CONNECT_TCP_SSL_PORT = "3334";

    /**
     * Mutable and starts empty, and no method in this class writes it; setSecurityAccessToken
     * takes its token as an argument instead of reading this field, so the two stay in step only
     * if callers keep them so.
     */
    public static String token = "";
    /**
     * Generated once, when the class is first initialised, through IMUtils; the field is not
     * final, so a later assignment replaces it for every reader.
     */
    public static String STATION_ID = IMUtils.generateTempStationId();

    public static final String MAC = "mac";
    public static final String IP = "ip";

    public static final String CLIENT = "client";
    public static final String BROWSER = "browser"; //是否浏览器
    public static final String DEVICE_TYPE = "deviceType"; //    1:Pc / 2:Mobile / 3:Pad
    public static final String JAILBREAK = "jailbreak"; // 越狱
    public static final String OS_VERSION = "OSVersion";
    public static final String LANG = "lang";
    public static final String SCREEN = "screen";
    public static final String GAME_VERSION = "gameVersion";
    public static final String SDK_VERSION = "sdkVersion";
    public static final String GAME_NAME = "gameName";
    public static final String OPERATOR = "operator";
    public static final String USER_ID = "userID";
    public static final String ACCOUNT_TYPE = "accountType"; //账户类型,
    public static final String VIP = "3";
    public static final String VIP_LEVEL = "vipLevel"; //  vip等级
    public static final String AVATAR_URI = "avatarUri"; //头像url
    public static final String NICKNAME = "nickname"; //昵称
    public static final String DEVICE_DETAIL = "deviceDetail";
    public static final String ACCOUNT_REMOVED = "account_removed";
    public static final String CONNECTIVITY = "connectivity";
    public static final int M_DEVICE_TYPE = 2;//1:Pc / 2:Mobile / 3:Pad
    /**
     * Evaluated once during class initialisation, so a later change of network within the same
     * process does not update this value.
     */
    public static final String M_DEVICE_IP = IMUtils.getHostIp();//手机ip

    public static final String VOICE_SESSION_ID = "123456789012345";//语音通话sessionid

    public static final int QOS = 1;// 规定消息请求级别
    public static final boolean RETAIN = false;//规定此消息的Retain标志
    public static final int NETWORK_MESSAGE_LIMIT = 10;//网络端获取历史消息个数
    public static final int DB_MESSAGE_MAX_NUM = 100;//本地缓存消息条数

    public static final String Function_MESSAGE_TOPIC_SUFFIX = "/msg/function";

    public static final String ROBOT_MESSAGE_SERVICE_ID = "1";//用于方便确定该消息为智能机器人进行处理

    public static final int REQUEST_IMAGE_ACTIVITY_REQUEST_CODE = 99;

    /**
     * Plain-HTTP prefixes, all on port 1323 except the abroad pre-release one, which uses 2323;
     * the environment setters called from TriggerCall copy one of them into HTTP_URL_PREFIX.
     */
    public static String HTTP_URL_OFFICIAL_PREFIX = "http://cs-cn.csgame.example:1323/"; //正式地址
    public static String HTTP_URL_TEST_PREFIX = "http://cs-test.csgame.example:1323/"; //测试地址
    public static String HTTP_URL_PRE_RELEASE_PREFIX = "http://cs-pre.csgame.example:1323/";//预发布地址
    public static String HTTP_URL_TEMP_PREFIX = "http://cs-cn-temp.csgame.example:1323/";//临时服务器地址

    public static String HTTP_URL_ABROAD_PREFIX = "http://cs-usa.csgame.example:1323/";//海外正式地址
    public static String HTTP_URL_ABROAD_TEST_PREFIX = "http://cs-test-usa.csgame.example:1323/"; //测试地址
    public static String HTTP_URL_ABROAD_TEMP_PREFIX = "http://cs-usa-temp.csgame.example:1323/";//临时服务器地址
    public static String HTTP_URL_ABROAD_PRE_RELEASE_PREFIX = "http://cs-pre-usa.csgame.example:2323/";//预发布地址

    /**
     * HTTPS prefixes name no port, so the scheme's default port applies; setSecurityAccess is the
     * only method that picks among these.
     */
    public static String HTTPS_URL_PREFIX = "https://cs-cn.csgame.example/";
    public static String HTTPS_URL_TEST_PREFIX = "https://cs-test.csgame.example/";
    public static String HTTPS_URL_PRE_RELEASE_PREFIX = "https://cs-pre.csgame.example/";
    public static String HTTPS_URL_TEMP_PREFIX = "https://cs-cn-temp.csgame.example/";

    public static String HTTPS_URL_ABROAD_PREFIX = "https://cs-usa.csgame.example/";
    public static String HTTPS_URL_ABROAD_TEST_PREFIX = "https://cs-test-usa.csgame.example/"; //测试地址
    public static String HTTPS_URL_ABROAD_TEMP_PREFIX = "https://cs-usa-temp.csgame.example/";//临时服务器地址
    public static String HTTPS_URL_ABROAD_PRE_RELEASE_PREFIX = "https://cs-pre-usa.csgame.example/";//预发布地址

    /**
     * Not read by any method here; HTTP_URL_PREFIX starts on the HTTPS official prefix whatever
     * this flag holds.
     */
    public static boolean isHttps = true;
    public static String HTTP_URL_PREFIX = HTTPS_URL_PREFIX; //正式地址

    public static String HTTP_OBTAIN_OFFLINE_MESSAGES = HTTP_URL_PREFIX +"offmsgnum";

    public static final String FILE_UPLOAD_INPUTNAME = "file";
    public static String FILE_UPLOAD_URI = HTTP_URL_PREFIX+"upload";
    public static String FILE_UPLOAD_HOST = HTTP_URL_PREFIX;//文件上传
    public static String HTTP_SUBMIT_RATING_URI = HTTP_URL_PREFIX + "chat/rating";//提交评价
    public static String HTTP_SUBMIT_APPEAL_URI = HTTP_URL_PREFIX + "appeal";//提交投诉
    public static String HTTP_SUBMIT_REPORT_URI = HTTP_URL_PREFIX + "report";//提交举报
    public static String HTTP_SUBMIT_ADVISE_URI = HTTP_URL_PREFIX + "advise";//提交建议
    public static String HTTP_SUBMIT_APPEAL_HISTORY_URI = HTTP_URL_PREFIX + "appeal/history";//提交投诉历史回复
    public static String HTTP_SUBMIT_REPORT_HISTORY_URI = HTTP_URL_PREFIX + "report/history";//提交举报历史回复
    public static String HTTP_SUBMIT_ADVISE_HISTORY_URI = HTTP_URL_PREFIX + "advise/history";//提交建议历史回复
    public static String HTTP_NETWORK_HISTORY_MESSAGE_URI = HTTP_URL_PREFIX + "chat/history";
    public static String HTTP_SUBMIT_STATISTICAL_MESSAGE_URI = HTTP_URL_PREFIX + "uplog";

    public static String HTTP_SUBMIT_COMMENT_RATING_URI = HTTP_URL_PREFIX + "advise/reply/feedback";//用于替换建议评价
    public static String HTTP_SUBMIT_ADDITION_COMMENT_URI = HTTP_URL_PREFIX + "advise/reply";//用于替换追加评价
    public static String HTTP_GET_DYNAMIC_INFO_URI = HTTP_URL_PREFIX + "client/settings";//客户端动态配置接口
    /**
     * Built from HTTPS_URL_PREFIX, not from HTTP_URL_PREFIX, and only setSecurityReflectValues
     * rebuilds it, so TriggerCall leaves it on whatever host it last had.
     */
    public static String HTTPS_AUTH_URL = HTTPS_URL_PREFIX + "auth";
    /**
     * Until an environment switch runs, this points at the domestic test host; both rebuild
     * methods then move it onto HTTP_URL_PREFIX.
     */
    public static String HTTP_GET_SERVICE_COMPLAIN_REPLY = HTTP_URL_TEST_PREFIX + "appeal/tag"; //投诉服务回复评价

    /**
     * The switch methods do not consult this flag; they take the abroad choice as their boolean
     * argument.
     */
    public static boolean isAbroad = false;

    /**
     * These are the accepted connect_model values. Matching uses equals, so it is exact and
     * case-sensitive: "Debug" falls through to the default branch.
     */
    public static final String CONNECT_MODEL_PRE_RELEASE = "pre";
    public static final String CONNECT_MODEL_OFFICIAL = "official";
    public static final String CONNECT_MODEL_TEMP = "temp";
    public static final String CONNECT_MODEL_DEBUG = "debug";

    //机器人请求回应
    public static String ROBOT_MESSAGE_HEAD = "head";
    /**
     * Keys of a robot reply: a head, a list of links whose items each carry type, value and text,
     * and a foot. Unlike most keys in this class, these are mutable statics.
     */
    public static String ROBOT_MESSAGE_LINKS = "links";
    public static String ROBOT_MESSAGE_LINKS_ITEM_TYPE = "type";
    public static String ROBOT_MESSAGE_LINKS_ITEM_VALUE = "value";
    public static String ROBOT_MESSAGE_LINKS_ITEM_TEXT = "text";
    public static String ROBOT_MESSAGE_FOOT = "foot";

    //本地存储所用的字段
    public static final String GROUP_USERNAME = "item_groups";
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    public static final String CHAT_ROOM = "item_chatroom";
    public static final String CHAT_ROBOT = "item_robots";
    public static final String CHAT_MESSAGE_TOPIC_SUFFIX = "/msg/chat";

    public static final String FUNCTION_MESSAGE_RESPONSE_TOPIC_SUFFIX = "/msg/functionresp";

    public static final String MESSAGE_ATTR_ROBOT_MSGTYPE = "msgtype";
    //语音邀请
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    //视频邀请
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";


    public static final String CHAT_READY_REQUEST_TOPIC_SUFFIX = "/msg/chatready";
    public static final String CHAT_READY_RESPONSE_TOPIC_SUFFIX = "/msg/chatreadyresp";
    public static final String CHAT_MESSAGE_ACK_TOPIC_SUFFIX = "/act/chatack";
    //登录请求
    public static final String LOGIN_REQUEST_TOPIC_SUFFIX = "/act/login";
    //订阅后缀
    public static final String SUBSCRIBE_TOPIC_SUFFIX = "/msg/+";

    public static final String LOGOUT_REQUEST_TOPIC_SUFFIX = "/act/logout";

    /**
     * Login replies come back under /msg/, so the /msg/+ subscription declared above matches them
     * when it uses the same topic root. Requests such as login, logout and chatack go out under
     * /act/, which that wildcard does not match.
     */
    public static final String LOGIN_RESPONSE_TOPIC_SUFFIX = "/msg/loginresp";

    //结束聊天类型
    public static final String LOGOUT_END_TYPE = "end_type";
    //用户关闭客户端
    public static final int LOGOUT_TYPE_USER = 1;
    //断开连接
    public static final int LOGOUT_TYPE_OFFLINE = 2;
    //超时
    public static final int LOGOUT_TYPE_TIMEOUT = 3;
    //客服关闭聊天
    public static final int LOGOUT_TYPE_KEFU = 4;

    public static final String COMMENT_RATE_NUM = "comment_rate_num";

    /**
     * Key names for connection settings such as host, port, site and game ids, credentials, SSL
     * and the abroad flag; COLUMN_PROT_CONFIG maps to "port".
     */
    public static final String COLUMN_HOST_CONFIG = "host";
    public static final String COLUMN_PROT_CONFIG = "port";
    public static final String COLUMN_SID_CONFIG = "siteId";
    public static final String COLUMN_GID_CONFIG = "gameId";
    public static final String COLUMN_STATIONID_CONFIG = "stationId";
    public static final String COLUMN_TIMEOUT_CONFIG = "timeout";
    public static final String COLUMN_KEEPALIVE_CONFIG = "keepalive";
    public static final String COLUMN_CLEANSESSION_CONFIG = "cleanSession";
    public static final String COLUMN_SESSIONID_CONFIG = "sessionId";
    public static final String COLUMN_RETAIN_CONFIG = "retain";
    public static final String COLUMN_DEBUG_CONFIG = "debug";
    public static final String COLUMN_QOS_CONFIG = "qos";
    public static final String COLUMN_ROLE_CONFIG = "role";
    public static final String COLUMN_UNAME_CONFIG = "userName";
    public static final String COLUMN_UPWD_CONFIG = "userPwd";
    public static final String COLUMN_UNICKNAME_CONFIG = "nickName";
    public static final String COLUMN_UAVATAR_CONFIG = "avatarUri";
    public static final String COLUMN_TOKEN_CONFIG = "token";
    public static final String COLUMN_SSLKEY_CONFIG = "sslKey";
    public static final String COLUMN_SSL_CONFIG = "ssl";
    public static final String COLUMN_ABROAD_CONFIG = "abroad";
    public static final String COLUMN_COMMENT_CONTROL_CONFIG = "commentShow";
    public static final String COLUMN_COMPLAIN_TIME_ORDER_CONFIG = "timeOrder";
    public static final String COLUMN_MENU_COMMENT_CONFIG = "comment";
    public static final String COLUMN_MENU_INFORM_CONFIG = "inform";
    public static final String COLUMN_MENU_APPEAR_CONFIG = "apppear";

    private static void setReflectValues() {
        FILE_UPLOAD_URI = HTTP_URL_PREFIX + "upload";
        FILE_UPLOAD_HOST = HTTP_URL_PREFIX;
        HTTP_OBTAIN_OFFLINE_MESSAGES = HTTP_URL_PREFIX + "offmsgnum";
        HTTP_SUBMIT_RATING_URI = HTTP_URL_PREFIX + "chat/rating";
        HTTP_SUBMIT_APPEAL_URI = HTTP_URL_PREFIX + "appeal";
        HTTP_SUBMIT_REPORT_URI = HTTP_URL_PREFIX + "report";
        HTTP_SUBMIT_ADVISE_URI = HTTP_URL_PREFIX + "advise";
        HTTP_SUBMIT_APPEAL_HISTORY_URI = HTTP_URL_PREFIX + "appeal/history";
        HTTP_SUBMIT_REPORT_HISTORY_URI = HTTP_URL_PREFIX + "report/history";
        HTTP_SUBMIT_ADVISE_HISTORY_URI = HTTP_URL_PREFIX + "advise/history";
        HTTP_NETWORK_HISTORY_MESSAGE_URI = HTTP_URL_PREFIX + "chat/history";
        HTTP_SUBMIT_STATISTICAL_MESSAGE_URI = HTTP_URL_PREFIX + "uplog";
        HTTP_SUBMIT_COMMENT_RATING_URI = HTTP_URL_PREFIX + "advise/reply/feedback";//用于替换建议评价
        HTTP_SUBMIT_ADDITION_COMMENT_URI = HTTP_URL_PREFIX + "advise/reply";//用于替换追加评价
        HTTP_GET_DYNAMIC_INFO_URI = HTTP_URL_PREFIX + "client/settings";//客户端动态配置接口
        HTTP_GET_SERVICE_COMPLAIN_REPLY =HTTP_URL_PREFIX + "appeal/tag"; //投诉服务回复评价
    }

    /**
     * Every environment setter takes the same two steps: pick the prefix for the region, then
     * rebuild the derived URLs. Without the rebuild, every endpoint would stay on the previous
     * host, because the URLs are concatenated once, not computed when read.
     */
    private static void setDebug(boolean abroad) {
            if(abroad) {
                HTTP_URL_PREFIX = HTTP_URL_ABROAD_TEST_PREFIX;
            } else {
                HTTP_URL_PREFIX = HTTP_URL_TEST_PREFIX;
            }
            setReflectValues();
    }

    /**
     * Public, unlike its sibling setters, so callers can switch to official without going through
     * TriggerCall. The domestic branch assigns a literal equal to HTTP_URL_OFFICIAL_PREFIX, so
     * reassigning that field has no effect here.
     */
    public static void setOffical(boolean abroad) {
                if(abroad) {
                    HTTP_URL_PREFIX = HTTP_URL_ABROAD_PREFIX;
                } else {
                    HTTP_URL_PREFIX = "http://cs-cn.csgame.example:1323/";
                }
        setReflectValues();
    }

    /**
     * The abroad pre-release prefix is on port 2323, while the domestic one is on 1323.
     */
    private static void setPreRelease(boolean abroad) {
            if(abroad) {
                HTTP_URL_PREFIX = HTTP_URL_ABROAD_PRE_RELEASE_PREFIX;
            } else {
                HTTP_URL_PREFIX = HTTP_URL_PRE_RELEASE_PREFIX;
            }
        setReflectValues();
    }

    private static void setTempEnv(boolean abroad) {
            if(abroad) {
                HTTP_URL_PREFIX = HTTP_URL_ABROAD_TEMP_PREFIX;
            } else {
                HTTP_URL_PREFIX = HTTP_URL_TEMP_PREFIX;
            }
        setReflectValues();
    }

    /**
     * "temp" "debug" "official" "pre"
     * @param connect_model  connection model; any other value keeps the official tcp host
     * @param hosting isAbroad
     * @return the tcp host for the model
     */
    public static String TriggerCall(String connect_model, boolean hosting) {
        String tcpHost = CONNECT_TCP_HOST;
        if(CONNECT_MODEL_DEBUG.equals(connect_model)) {
            setDebug(hosting);
            tcpHost = hosting ?  CONNECT_TCP_HOST_TEST_ABROAD:CONNECT_TCP_HOST_TEST;
        } else if(CONNECT_MODEL_PRE_RELEASE.equals(connect_model)) {
            setPreRelease(hosting);
            tcpHost =  hosting ?  CONNECT_TCP_HOST_PRE_Release_ABROAD: CONNECT_TCP_HOST_PRE_Release;
        } else if(CONNECT_MODEL_TEMP.equals(connect_model)) {
            setTempEnv(hosting);
            tcpHost = hosting ? CONNECT_TCP_HOST_TEMP_ABROAD:CONNECT_TCP_HOST_TEMP;
        } else if(CONNECT_MODEL_OFFICIAL.equals(connect_model)) {
            setOffical(hosting);
            tcpHost = hosting ? CONNECT_TCP_HOST_ABROAD : CONNECT_TCP_HOST;
        }
        return tcpHost;
    }

    /**
     *"pre" "debug" "official" "temp"
     * @param connect_model connection model
     * @param hosting isAbroad
     * @return tcp host and ssl port
     */
    public static Pair<String, String> setSecurityAccess(String connect_model, boolean hosting) {
        // Only the domestic pre-release branch reassigns the port, and both constants hold "3334",
        // so the second value returned is "3334" for every model.
        String tcpHost = CONNECT_TCP_HOST;
        String sslPort = CONNECT_TCP_SSL_PORT;
        if(CONNECT_MODEL_DEBUG.equals(connect_model)) {
            if(hosting) {
                HTTP_URL_PREFIX = HTTPS_URL_ABROAD_TEST_PREFIX;
                tcpHost = CONNECT_TCP_HOST_TEST_ABROAD;
            } else {
                HTTP_URL_PREFIX = HTTPS_URL_TEST_PREFIX;
                tcpHost =  CONNECT_TCP_HOST_TEST;
            }
        } else if(CONNECT_MODEL_PRE_RELEASE.equals(connect_model)) {
            if(hosting) {
                HTTP_URL_PREFIX = HTTPS_URL_ABROAD_PRE_RELEASE_PREFIX;
                tcpHost = CONNECT_TCP_HOST_PRE_Release_ABROAD;
            } else {
                HTTP_URL_PREFIX = HTTPS_URL_PRE_RELEASE_PREFIX;
                tcpHost = CONNECT_TCP_HOST_PRE_Release;
                sslPort = CONNECT_TCP_PRE_Release_SSL_PORT;
            }
        } else if(CONNECT_MODEL_TEMP.equals(connect_model)) {
            if(hosting) {
                HTTP_URL_PREFIX = HTTPS_URL_ABROAD_TEMP_PREFIX;
                tcpHost = CONNECT_TCP_HOST_TEMP_ABROAD;
            } else {
                HTTP_URL_PREFIX = HTTPS_URL_TEMP_PREFIX;
                tcpHost = CONNECT_TCP_HOST_TEMP;
            }
        } else if(CONNECT_MODEL_OFFICIAL.equals(connect_model)) {
            if(hosting) {
                HTTP_URL_PREFIX = HTTPS_URL_ABROAD_PREFIX;
                tcpHost =  CONNECT_TCP_HOST_ABROAD;
            } else {
                HTTP_URL_PREFIX = HTTPS_URL_PREFIX;
                tcpHost = CONNECT_TCP_HOST;
            }
        }
        // Runs even when no branch matched, so an unknown model rebuilds the HTTPS endpoint set
        // from whatever prefix was already in place, even a plain-HTTP one, instead of leaving
        // those endpoints alone.
        setSecurityReflectValues();
        return new Pair<>(tcpHost, sslPort);
    }


    /**
     * Rebuilds only the endpoints that carry no token, and unlike setReflectValues it also
     * refreshes HTTPS_AUTH_URL. Upload, rating, report, advise and uplog are left to
     * setSecurityAccessToken; until that runs, they keep the values from the previous environment.
     */
    private static void setSecurityReflectValues() {
        FILE_UPLOAD_HOST = HTTP_URL_PREFIX;
        HTTPS_AUTH_URL = HTTP_URL_PREFIX + "auth";
        HTTP_OBTAIN_OFFLINE_MESSAGES = HTTP_URL_PREFIX +"offmsgnum";

        HTTP_SUBMIT_APPEAL_HISTORY_URI = HTTP_URL_PREFIX + "appeal/history";//提交投诉历史回复
        HTTP_SUBMIT_REPORT_HISTORY_URI = HTTP_URL_PREFIX + "report/history";//提交举报历史回复
        HTTP_SUBMIT_ADVISE_HISTORY_URI = HTTP_URL_PREFIX + "advise/history";//提交建议历史回复
        HTTP_NETWORK_HISTORY_MESSAGE_URI = HTTP_URL_PREFIX + "chat/history";
        HTTP_SUBMIT_ADDITION_COMMENT_URI = HTTP_URL_PREFIX + "advise/reply";//用于替换追加评价
        HTTP_SUBMIT_COMMENT_RATING_URI = HTTP_URL_PREFIX + "advise/reply/feedback";//用于替换建议评价
        HTTP_SUBMIT_APPEAL_URI = HTTP_URL_PREFIX + "appeal";//提交投诉

        HTTP_GET_DYNAMIC_INFO_URI = HTTP_URL_PREFIX + "client/settings";//客户端动态配置接口

        HTTP_GET_SERVICE_COMPLAIN_REPLY =HTTP_URL_PREFIX + "appeal/tag"; //投诉服务回复评价
    }

    public static void setSecurityAccessToken(String token) {
        FILE_UPLOAD_URI = HTTP_URL_PREFIX+"upload?token=" + token;
        HTTP_SUBMIT_RATING_URI = HTTP_URL_PREFIX + "chat/rating?token=" + token;
        HTTP_SUBMIT_REPORT_URI = HTTP_URL_PREFIX + "report?token=" + token;
        HTTP_SUBMIT_ADVISE_URI = HTTP_URL_PREFIX + "advise?token=" + token;
        HTTP_SUBMIT_STATISTICAL_MESSAGE_URI = HTTP_URL_PREFIX + "uplog?token=" + token;
    }
}
