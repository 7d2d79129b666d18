package com.lanveria.customer.service.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.lanveria.customer.service.activity.NormalChatActivity;
import com.lanveria.customer.service.activity.VipChatActivity;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.IMFileUploadHelper;
import com.lanveria.customer.service.utils.IMSharedPreferencesUtils;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a process-wide singleton. gid, siteId and stationId are set only by
 * setEnvParams(Context, String), and the offline-count and chat entry points stop with
 * CODE_ARGS_ERROR while any of them is empty.
 */
public class LanveriaCustomerServiceManager {

    private static final String TAG = LanveriaCustomerServiceManager.class.getSimpleName();
    private DynamicInfoConfig infoConfig = null;
    private boolean dynamicInfoLoaded = false;
    private Context mContext;

    static class LanveriaKefuStatus {
        public static final int CODE_ARGS_ERROR = 1;// 外部传参错误
        public static final int CODE_EXCEPITON = -1;// 程序出现异常
    }

    private Pair<String, String> pair = null;
    private boolean isSsl = true;// 是否https方式访问
    /**
     * This must stay volatile so that the double-checked locking in getInstance never sees a
     * partly built instance.
     */
    private static volatile LanveriaCustomerServiceManager mManager;
    private String SDK_VERSION = "2.0";//service sdk的版本号
    private LanveriaCustomerServiceCallBack mLanveriaCustomerServiceCallBack;
    private String gid = "";//gid
    private String siteId = "";//site id
    private String stationId = "";//station id
    private volatile String params;//传入的参数(json string格式)
    private String accessToken = "";//因为https需要传递

    /**
     * The first null check skips locking once the instance exists. The second one, inside the
     * lock, stops two threads from both creating one.
     */
    public static LanveriaCustomerServiceManager getInstance() {
        if (mManager == null) {
            synchronized (LanveriaCustomerServiceManager.class) {
                if (mManager == null) {
                    mManager = new LanveriaCustomerServiceManager();
                }
            }
        }
        return mManager;
    }

    private LanveriaCustomerServiceManager() {
    }

    /***
     * 注册回调函数
     *
     * @param callback
     */
    @Deprecated
    public void setCallback(LanveriaCustomerServiceCallBack callback) {
        this.mLanveriaCustomerServiceCallBack = callback;
    }

    /**
     * 返回sdk的版本号
     *
     * @return
     */
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * 获取对应gid、siteId、stationId下的离线消息数量
     */
    public void getOfflineMsgNum() {
        // With no registered callback this only logs, so the caller is told nothing.
        if (mLanveriaCustomerServiceCallBack == null) {//如果用户未注册回调函数，直接返回，并打印错误日志
            Log.d(TAG, "manager getOfflineMsgNum callback is null,please call setCallback() or setLanveriaCustomerServiceCallBack() method");
            return;
        }
        if (!checkArgValidate(gid, siteId, stationId)) {//如果gid、siteId、stationId任意一个为空，则直接返回错误提示
            if (mLanveriaCustomerServiceCallBack != null) {
                mLanveriaCustomerServiceCallBack.onError(LanveriaKefuStatus.CODE_ARGS_ERROR, "boyaakefu arguments is invalidate in obtain offline messages");
            }
            return;
        }

        //如果gid、siteId、stationId都不为空，则进行获取离线消息数量
        getOfflineMsgs(gid, siteId, stationId, mLanveriaCustomerServiceCallBack);
    }

    /**
     * @param callback
     */
    public void getOfflineMsgNum(LanveriaCustomerServiceCallBack callback) {
        if (callback == null) {//如果用户未注册回调函数，直接返回，并打印错误日志
            Log.d(TAG, "manager getOfflineMsgNum callback is null");
            return;
        }
        if (!checkArgValidate(gid, siteId, stationId)) {//如果gid、siteId、stationId任意一个为空，则直接返回错误提示
            if (callback != null) {
                callback.onError(LanveriaKefuStatus.CODE_ARGS_ERROR, "boyaakefu arguments is invalidate in obtain offline messages");
            }
            return;
        }

        //如果gid、siteId、stationId都不为空，则进行获取离线消息数量
        getOfflineMsgs(gid, siteId, stationId, callback);
    }

    /**
     * 获取对应gid、siteId、stationId下的离线消息数量
     *
     * @param gid
     * @param sid
     * @param stationId
     * @param callback
     */
    public void getOfflineMsgs(final String gid, final String sid, final String stationId, final LanveriaCustomerServiceCallBack callback) {
        // callback must be non-null, because both handlers call it without a check.
        // onGetUnreadMsgNum fires only for code 0. Other codes and parse failures produce no
        // callback, and transport errors are reported with CODE_ARGS_ERROR.
        IMFileUploadHelper.getOfflineMsgNum(gid, sid, stationId, new StringCallback() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "manager getOfflineMsgNum onResponse:" + response);
                try {
                    JSONObject jobj = new JSONObject(response);
                    // A missing code counts as -1, which is a failure. A missing num gives 0.
                    int code = jobj.optInt("code", -1);
                    String desc = jobj.optString("desc");
                    Log.d(TAG, "manager getOfflineMsgNum onResponse desc:" + desc);
                    if (code == 0) {
                        int offlineMsgNum = jobj.optInt("num", 0);
                        Log.d(TAG, "manager getOfflineMsgNum onResponse offlineMsgNum:" + offlineMsgNum);
                        callback.onGetUnreadMsgNum(offlineMsgNum);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.d(TAG, "getOfflineMsgNum onError:" + e);
                callback.onError(LanveriaKefuStatus.CODE_ARGS_ERROR, "getOfflineMsgNum onError:" + e);
            }

        });
    }

    /**
     * @param gid
     * @param sid
     * @param stationId
     */
    public void getOfflineMsgNum(String gid, String sid, String stationId) {
        // The explicit ids are checked and used as given. The stored gid, siteId and stationId are
        // not changed.
        if (mLanveriaCustomerServiceCallBack == null) {//如果用户未注册回调函数，直接返回，并打印错误日志
            Log.d(TAG, "manager getOfflineMsgNum callback is null,please call setCallback() or setLanveriaCustomerServiceCallBack() method");
            return;
        }
        if (!checkArgValidate(gid, sid, stationId)) {//如果gid、siteId、stationId任意一个为空，则直接返回错误提示
            if (mLanveriaCustomerServiceCallBack != null) {
                mLanveriaCustomerServiceCallBack.onError(LanveriaKefuStatus.CODE_ARGS_ERROR, "boyaakefu arguments is invalidate in obtain offline messages");
            }
            return;
        }

        //如果gid、siteId、stationId都不为空，则进行获取离线消息数量
        getOfflineMsgs(gid, sid, stationId, mLanveriaCustomerServiceCallBack);
    }

    /**
     * 进入指定gid游戏的客服聊天界面
     *
     * @param context 上下文
     * @param params  json string -> {"role":xx,"avatarUri":xx,"nickname":xx,...}
     */
    public synchronized void enterChat(Context context, String params) {
        Log.d(TAG, "enterChat params=" + params);
        try {
            // params is stored before any validation, so getParams returns it even when this call
            // exits early or throws.
            this.params = params;
            Intent intent;
            // Malformed JSON throws into the catch and is reported as CODE_EXCEPITON, not
            // CODE_ARGS_ERROR.
            JSONObject jsonObject = new JSONObject(params);
            String role = jsonObject.optString("role", "2");
            String avatarUri = jsonObject.optString("avatarUri");
            String nickName = jsonObject.optString("nickname");
            boolean isDebug = jsonObject.optBoolean("debug",false);//是否是调试模式
            String commentControl = jsonObject.optString("commentShow","email");//留言反馈的展示形式(邮箱地址)
            boolean timeOrder = jsonObject.optBoolean("timeOrder",true);//消息是否按照时间排序
            if (!checkArgValidate(gid, siteId, stationId)) {//如果gid、siteId、stationId任意一个为空，则直接返回错误提示
                if (mLanveriaCustomerServiceCallBack != null) {
                    mLanveriaCustomerServiceCallBack.onError(LanveriaKefuStatus.CODE_ARGS_ERROR, "boyaakefu arguments is invalidate");
                }
                return;
            }
            //如果gid、siteId、stationId都不为空，则会根据静态变量或者策略中心获取开关
            //两个条件都不满足的情况下，可以由jsonString传递
            boolean apppear ;
            boolean inform;
            boolean comment;
            // Switch values come from one of three sources, in order: the network result, then the
            // cached record, then the params JSON. When the network fetch has failed but a cached
            // record exists, the first call builds infoConfig from the cache. Later calls keep
            // that instance and only call setDynamicTabsShow(false).
            if (dynamicInfoLoaded || DynamicInfoConfig.isSPRecord(context)) {
                if (!dynamicInfoLoaded) {//如果从网络获取开关失败，则使用sp缓存的开关，如果sp也没有缓存，则使用默认开关
                    Log.d(TAG, "getDynamicInfo from network failed,try load from sp.");
                    if (infoConfig == null) {
                        infoConfig = DynamicInfoConfig.setDynamicTabsShow(true);
                    } else {//走到这里，说明infoConfig不为null,且getDynamicInfoSuccess==false &&  isSPRecord(context)==true
                        DynamicInfoConfig.setDynamicTabsShow(false);
                    }
                }
                // infoConfig is non-null here. It was set either by a successful fetch or by the
                // branch just above.
                apppear = infoConfig.isAppear();
                inform = infoConfig.isInform();
                comment = infoConfig.isComment();
            } else {//从网络和sp都获取失败,则使用jsonString传递上来的开关参数
                //当网络和sp都获取开关失败的时候，如果gid等于1或2，则默认打开appear开关，否则默认关闭appeal开关,由jsonString传递
                if ("1".equals(gid) || "2".equals(gid)) {
                    apppear = jsonObject.optBoolean("apppear", true);
                } else {
                    apppear = jsonObject.optBoolean("apppear", false);
                }
                inform = jsonObject.optBoolean("inform", true);
                comment = jsonObject.optBoolean("comment", true);
            }
            Bundle bundle = new Bundle();
            // pair is null when setEnvParams was never called or its JSON failed. In that case the
            // fixed default host and port are used.
            bundle.putString("host", pair == null ? "chat-service.example" : pair.first);
            bundle.putString("port", pair == null ? "3334" : pair.second);
            bundle.putString("gameId",gid);
            bundle.putString("siteId", siteId);
            bundle.putString("role", role);
            bundle.putString("stationId", stationId);
            bundle.putString("avatarUri", avatarUri);
            bundle.putInt("qos", 1);
            bundle.putBoolean("cleanSession", true);
            bundle.putInt("keepalive", 60);
            bundle.putInt("timeout", 1000);
            bundle.putBoolean("retain", false);
            bundle.putBoolean("ssl", isSsl);// 是否是ssl加密
            bundle.putString("sslKey", "");// client auth file包路径
            bundle.putString("userName", "");
            bundle.putString("userPwd", "");
            bundle.putBoolean("debug", isDebug);//是否是调试模式
            bundle.putString("nickName",nickName);//用户昵称
            bundle.putString("commentShow", commentControl);//留言反馈的展示形式
            bundle.putBoolean("timeOrder", timeOrder);//消息是否按照时间顺序排列(默认按照时间顺序排列)
            // This stays empty until getSecurityToken receives a non-empty token.
            bundle.putString("token", accessToken);//https需要传递secretToken，http需要传递空字符串，所以默认值是accessToken的初始值(空字符串)
            bundle.putBoolean("apppear", apppear);
            bundle.putBoolean("inform", inform);
            bundle.putBoolean("comment", comment);
            Log.d(TAG, "current host: " + bundle.getString("host"));
            Log.d(TAG, "current port: " + bundle.getString("port"));
            Log.d(TAG, "current url: " + Constant.HTTP_URL_PREFIX);
            // Only role "3" opens the VIP screen. Every other value, including the default "2",
            // opens the normal one.
            if ("3".equals(role)) {
                intent = new Intent(context, VipChatActivity.class);
            } else {
                intent = new Intent(context, NormalChatActivity.class);
            }
            // The receiving activity must read the bundle under this same extra key.
            intent.putExtra("lanveria_im_infos", bundle);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            if (mLanveriaCustomerServiceCallBack != null) {
                mLanveriaCustomerServiceCallBack.onError(LanveriaKefuStatus.CODE_EXCEPITON, "program appear exception:" + e.getMessage());//程序出现异常
            }
        }
    }

    /**
     * 进入指定gid游戏的客服聊天界面
     *
     * @param context                        上下文
     * @param params                         json string -> {"role":xx,"avatarUri":xx,"nickname":xx,...}
     * @param lanveriaCustomerServiceCallBack->回调函数
     */
    public synchronized void enterChat(Context context, String params, LanveriaCustomerServiceCallBack lanveriaCustomerServiceCallBack) {
        // This matches the overload above except for three things: it uses the given callback,
        // logs under "lanveria_kefu", and sets timeout 300 instead of 1000. If the callback is null,
        // invalid arguments end silently, because the throw is caught and the catch skips a null
        // callback.
        Log.d("lanveria_kefu", "enterChat params=" + params);
        try {
            this.params = params;
            Intent intent;
            JSONObject jsonObject = new JSONObject(params);
            String role = jsonObject.optString("role", "2");
            String avatarUri = jsonObject.optString("avatarUri");
            String nickName = jsonObject.optString("nickname");
            boolean isDebug = jsonObject.optBoolean("debug",false);//是否是调试模式
            String commentControl = jsonObject.optString("commentShow", "email");//留言反馈的展示形式(邮箱地址)
            boolean timeOrder = jsonObject.optBoolean("timeOrder",true);//消息是否按照时间排序
            if (!checkArgValidate(gid, siteId, stationId)) {//如果gid、siteId、stationId任意一个为空，则直接返回错误提示
                lanveriaCustomerServiceCallBack.onError(LanveriaKefuStatus.CODE_ARGS_ERROR, "boyaakefu arguments is invalidate");
                return;
            }
            //如果gid、siteId、stationId都不为空，则会根据静态变量或者策略中心获取开关
            //两个条件都不满足的情况下，可以由jsonString传递
            boolean apppear ;
            boolean inform;
            boolean comment;
            if (dynamicInfoLoaded || DynamicInfoConfig.isSPRecord(context)) {
                if (!dynamicInfoLoaded) {//如果从网络获取开关失败，则使用sp缓存的开关，如果sp也没有缓存，则使用默认开关
                    Log.d(TAG, "getDynamicInfo from network failed,try load from sp.");
                    if (infoConfig == null) {
                        infoConfig = DynamicInfoConfig.setDynamicTabsShow(true);
                    } else {//走到这里，说明infoConfig不为null,且getDynamicInfoSuccess==false &&  isSPRecord(context)==true
                        DynamicInfoConfig.setDynamicTabsShow(false);
                    }
                }
                apppear = infoConfig.isAppear();
                inform = infoConfig.isInform();
                comment = infoConfig.isComment();
            } else {//从网络和sp都获取失败,则使用jsonString传递上来的开关参数
                //当网络和sp都获取开关失败的时候，如果gid等于1或2，则默认打开appear开关，否则默认关闭appeal开关,由jsonString传递
                if ("1".equals(gid) || "2".equals(gid)) {
                    apppear = jsonObject.optBoolean("apppear", true);
                } else {
                    apppear = jsonObject.optBoolean("apppear", false);
                }

                inform = jsonObject.optBoolean("inform", true);
                comment = jsonObject.optBoolean("comment", true);
            }
            Bundle bundle = new Bundle();
            bundle.putString("host", pair == null ? "chat-service.example" : pair.first);
            bundle.putString("port", pair == null ? "3334" : pair.second);
            bundle.putString("gameId", gid);
            bundle.putString("siteId", siteId);
            bundle.putString("role", role);
            bundle.putString("stationId", stationId);
            bundle.putString("avatarUri", avatarUri);
            bundle.putInt("qos", 1);
            bundle.putBoolean("cleanSession", true);
            bundle.putInt("keepalive", 60);
            // The other enterChat overload passes 1000 here.
            bundle.putInt("timeout", 300);
            bundle.putBoolean("retain", false);
            bundle.putBoolean("ssl", isSsl);// 是否是ssl加密
            bundle.putString("sslKey", "");// client auth file包路径
            bundle.putString("userName", "");
            bundle.putString("userPwd", "");
            bundle.putBoolean("debug", isDebug);//是否是调试模式
            bundle.putString("nickName", nickName);//用户昵称
            bundle.putString("commentShow", commentControl);//留言反馈的展示形式
            bundle.putBoolean("timeOrder", timeOrder);//消息是否按照时间顺序排列(默认按照时间顺序排列)
            bundle.putString("token", accessToken);//https需要传递secretToken，http需要传递空字符串，所以默认值是accessToken的初始值(空字符串)
            bundle.putBoolean("apppear", apppear);
            bundle.putBoolean("inform", inform);
            bundle.putBoolean("comment", comment);
            Log.d(TAG, "current host: " + bundle.getString("host"));
            Log.d(TAG, "current port: " + bundle.getString("port"));
            Log.d(TAG, "current url: " + Constant.HTTP_URL_PREFIX);
            if ("3".equals(role)) {
                intent = new Intent(context, VipChatActivity.class);
            } else {
                intent = new Intent(context, NormalChatActivity.class);
            }
            intent.putExtra("lanveria_im_infos", bundle);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            if (lanveriaCustomerServiceCallBack != null) {
                lanveriaCustomerServiceCallBack.onError(LanveriaKefuStatus.CODE_EXCEPITON, "program appear exception:" + e.getMessage());//程序出现异常
            }
        }
    }

    /**
     * 设置环境参数和访问方式
     *
     * @param model  环境模式
     * @param isSsl  是否https方式
     * @param isAbroad 是否是国外发布
     */
    public void setEnvParams(String model, boolean isSsl, boolean isAbroad) {
        // This writes the global Constant flags. It does not set gid, siteId or stationId, and it
        // fetches neither a token nor dynamic info.
        this.isSsl = isSsl;
        Constant.isAbroad = isAbroad;
        Constant.isHttps = isSsl;
        if (isSsl) {
            pair = Constant.setSecurityAccess(model, isAbroad);
        } else {
            // Every branch of this conditional yields "3333", so the port does not depend on
            // model.
            pair = new Pair<String, String>(Constant.TriggerCall(model, isAbroad), "test".equals(model) ? "3333" : "pre".equals(model) ? "3333" : "3333");
        }

    }


    /**
     * 设置环境参数和访问方式
     *
     * @param context
     * @param envParams -> {"ssl":xx,"abroad":xx,"model":xx,"gameId":xx,"siteId":xx,"stationId":xx}
     *                  <ul>
     * <li>ssl     -> 是否https方式</li>
     * <li>abroad  -> 国外则值为true，否则为false</li>
     * <li>model   -> 环境模式</li>
     * </ul>
     */
    public void setEnvParams(Context context, String envParams) {
        // getBoolean and getString throw when a key is missing. The Constant flags are written
        // before "model" and the ids are read, so a missing later key leaves those flags changed
        // while pair is reset.
        mContext = context;
        try {
            JSONObject paramJson = new JSONObject(envParams);
            boolean isSsl = paramJson.getBoolean("ssl");
            boolean isAbroad = paramJson.getBoolean("abroad");
            Constant.isAbroad = isAbroad;
            Constant.isHttps = isSsl;
            String model = paramJson.getString("model");
            gid = paramJson.getString("gameId");
            siteId = paramJson.getString("siteId");
            stationId = paramJson.getString("stationId");
            this.isSsl = isSsl;
            // With SSL, dynamic info is fetched only after a token arrives. Without SSL, it is
            // fetched at once with a null token.
            if (isSsl) {//https方式访问
                pair = Constant.setSecurityAccess(model, isAbroad);
                //得到securityToken
                getSecurityToken();
            } else {
                //从策略中心获取开关
                pair = new Pair<String, String>(Constant.TriggerCall(model, isAbroad), "test".equals(model) ? "3333" : "pre".equals(model) ? "3333" : "3333");
                getDynamicInfo(null);
            }
        } catch (JSONException e) {
            // On failure, pair falls back to null, so enterChat uses the default host and port,
            // and SSL is turned back on.
            pair = null;
            this.isSsl = true;
            Log.d(TAG, "setEnvParams error: " + e.getMessage());
        }
    }

    /**
     * 获取securityToken
     */
    private void getSecurityToken() {
        // This runs asynchronously. On an empty token or an error it only logs, so no dynamic info
        // is fetched and the switches fall back to the cache or the JSON.
        IMFileUploadHelper.getSecurityToken(gid, siteId, stationId, new StringCallback() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "getSecretToken onResponse");
                try {
                    JSONObject jobj = new JSONObject(response);
                    String token = jobj.optString("token", "");
                    if (!"".equals(token)) {//如果secretToken为空，直接不做处理
                        Log.d(TAG, "getSecretToken success");
                        accessToken = token;
                        Constant.setSecurityAccessToken(token);
                        //当获取securityToken成功之后，从策略中心获取开关
                        getDynamicInfo(accessToken);
                    } else {
                        Log.d(TAG, "getSecretToken failed");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getSecretToken onResponse exception:" + e.getMessage());
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.d(TAG, "getSecretToken onError:" + e);
            }

        });
    }

    /**
     * 从策略中心获取模块信息
     *
     * @param token
     */
    public synchronized void getDynamicInfo(String token) {
        Log.d(TAG, "getDynamicInfo gid=" + gid + ",sid=" + siteId + ",stationId=" + stationId);
        IMFileUploadHelper.getDynamicInfo(gid, siteId, stationId, token, new StringCallback() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "getDynamicInfo onResponse:" + response);
                try {
                    JSONObject jobj = new JSONObject(response);
                    int code = jobj.optInt("code", -1);
                    String desc = jobj.optString("desc");
                    Log.d(TAG, "getDynamicInfo onResponse desc:" + desc);
                    if (code == 0) {
                        // If data or modules is missing, the call on null throws and is caught. In
                        // that case infoConfig and dynamicInfoLoaded keep their earlier
                        // values.
                        JSONObject dataObj = jobj.optJSONObject("data");
                        JSONObject modules = dataObj.optJSONObject("modules");
                        int advise = modules.optInt("advise");
                        int appeal = modules.optInt("appeal");
                        int report = modules.optInt("report");
                        int chat = modules.optInt("chat");
                        int bot = modules.optInt("bot");
                        // The listener gets the raw modules JSON before infoConfig and the success
                        // flag are updated.
                        if (mLanveriaCustomerServiceCallBack != null) {
                            mLanveriaCustomerServiceCallBack.onGetDynamicInfo(modules.toString());
                        }
                        // Server names map onto different builder names: advise becomes comment
                        // and report becomes inform. For example, {"advise":1,"report":0} gives
                        // comment 1 and inform 0. A missing key gives 0.
                        infoConfig = new DynamicInfoConfig.Builder().appeal(appeal).comment(advise).inform(report).chat(chat).bot(bot).build();
                        dynamicInfoLoaded = true;
                        // This saves through mContext, which only setEnvParams(Context, String)
                        // assigns.
                        IMSharedPreferencesUtils.saveCurDynamicTabsHistory(mContext, infoConfig.dynamicValue());//缓存到sp中
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.d(TAG, "getDynamicInfo onError:" + e);
            }

        });
    }

    /**
     * 从策略中心获取模块信息
     *
     * @param context   当前上下文
     * @param gid
     * @param sid
     * @param stationId
     */
    public synchronized void getDynamicInfo(final Context context, String gid, String sid, String stationId) {
        Log.d(TAG, "getDynamicInfo gid=" + gid + ",sid=" + sid + ",stationId=" + stationId);
        IMFileUploadHelper.getDynamicInfo(gid, sid, stationId, new StringCallback() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "getDynamicInfo onResponse:" + response);
                try {
                    JSONObject jobj = new JSONObject(response);
                    int code = jobj.optInt("code", -1);
                    String desc = jobj.optString("desc");
                    Log.d(TAG, "getDynamicInfo onResponse desc:" + desc);
                    if (code == 0) {
                        JSONObject dataObj = jobj.optJSONObject("data");
                        JSONObject modules = dataObj.optJSONObject("modules");
                        int advise = modules.optInt("advise");
                        int appeal = modules.optInt("appeal");
                        int report = modules.optInt("report");
                        int chat = modules.optInt("chat");
                        int bot = modules.optInt("bot");
                        if (mLanveriaCustomerServiceCallBack != null) {
                            mLanveriaCustomerServiceCallBack.onGetDynamicInfo(modules.toString());
                        }
                        infoConfig = new DynamicInfoConfig.Builder().appeal(appeal).comment(advise).inform(report).chat(chat).bot(bot).build();
                        dynamicInfoLoaded = true;
                        IMSharedPreferencesUtils.saveCurDynamicTabsHistory(context, infoConfig.dynamicValue());//缓存到sp中
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.d(TAG, "getDynamicInfo onError:" + e);
            }

        });
    }

    /**
     * 判断gid、siteId、stationId参数是not null和not empty
     *
     * @param gid
     * @param siteId
     * @param stationId
     * @return
     */
    private boolean checkArgValidate(String gid, String siteId, String stationId) {
        // Null and empty strings both fail.
        if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(siteId) || TextUtils.isEmpty(stationId)) {
            return false;
        }
        return true;
    }

    public LanveriaCustomerServiceCallBack getLanveriaCustomerServiceCallBack() {
        return mLanveriaCustomerServiceCallBack;
    }

    public void setLanveriaCustomerServiceCallBack(LanveriaCustomerServiceCallBack mLanveriaCustomerServiceCallBack) {
        this.mLanveriaCustomerServiceCallBack = mLanveriaCustomerServiceCallBack;
    }

    protected String getParams() {
        return params;
    }

    protected void setParams(String params) {
        this.params = params;
    }

}
