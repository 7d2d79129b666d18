/*
 * Collects app, device, network, SIM, location, push and socket data and writes it through
 * AppActivity.dict_set_string and dict_set_int, mostly into the "system_info" group and, for
 * socket state, into "socket_info". init runs most of the collection steps in a fixed order. Some
 * writes are posted to the Lua thread through Game.mGame.runOnLuaThread, while the others run on
 * whichever thread calls them. The static socket fields hold shared state that
 * sendGameSocketStatus pushes on demand, and clear deletes both groups. Game.mGame and
 * AppActivity.mActivity must already be set before init runs.
 */
package com.lanveria.entity.sysInfo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.utils.APNUtil;
import com.lanveria.entity.common.utils.ChannelUtil;
import com.lanveria.entity.common.utils.GameSetting;
import com.lanveria.entity.common.utils.SimUtil;
import com.lanveria.entity.encry.Md5;
import com.lanveria.entity.login.PhoneHelper;
import com.lanveria.made.AppActivity;
import com.lanveria.texaspoker.LanveriaApp;

import java.util.Locale;

public class SystemInfo {
    /**
     * Both fields are static, so any code can update them. sendGameSocketStatus reads them only
     * when its runnable executes on the Lua thread, so it sends the values current at that moment,
     * not at the moment of the call.
     */
    public static long lastSocketTime = 0;
    public static int gameSocketStatus = 0;

    public static final String KEY_DEVICE_DETAILS = "device_details";

    public static final String KEY_PHP_VERSION_NAME = "phpVersionName";

    public static final String KEY_NET_TYPE = "sys_net_type";
    public static final String KEY_CHANNEL_NUM = "channelNo";
    public static final String KEY_CHANNEL_KEY = "appKey";
    public static final String KEY_SIM_CODE = "simOperatorCode";
    public static final String KEY_SIM_NAME = "simOperatorName";
    public static final String KEY_MAC_ADDRESS = "sys_phone_mac_address";

    public static final String KEY_SYS_IME = "sys_phone_imei";
    public static final String KEY_SYS_IMEID = "sys_phone_imeiid";
    public static final String KEY_VERSION_CODE = "versionCode";
    public static final String KEY_VERSION_NAME = "versionName";
    public static final String KEY_LATITUDE = "sys_latitude";
    public static final String KEY_LONGITUDE = "sys_longitude";
    public static final String KEY_PACKAGE_NAME = "package_name";
    public static final String KEY_ANDROID_RELEASE = "android_release";
    public static final String KEY_ANDROID_SDK = "android_sdk";
    public static final String KEY_PHONE_MODEL = "phone_model";
    public static final String KEY_SIM_INFO = "sim_info";
    public static final String KEY_PHONE_NUMBER = "phone_number";
    /**
     * This is the group name that most values of this class are stored under, and clear deletes
     * the whole group.
     */
    public static final String KEY_SYSTEM_INFO = "system_info";
    public static final String KEY_HASH_SIGNATURES = "sys_hash_signatures";
    public static final String KEY_PUSH_CLIENTID = "push_clientid";
    public static final String KEY_PUSH_RULEID = "push_rule_id";
    public static final String KEY_PUSH_SENDER = "push_sender_msg";
    public static final String KEY_PUSH_EXTRA = "push_sender_extra";
    /**
     * 游戏返回登录链接key
     */
    public static final String KEY_URL_ACTION = "action_url_login";
    public static final String KEY_NEY_TYPE_CODE = "net_type_code";

    /**
     * The steps run in this order on the calling thread. initMacAddress, initSignatures and the
     * static initPushClientId are not part of it and have to be called separately.
     */
    public void init() {
        initAppInfo();
        initNetType();
        initChannel();
        initLocation();
        initSysMacAddress();
        initAndroidRelease();
        initAndroidSDK();
        initPhoneModel();
        initRuleId();
        initPhoneInfo();
        initActionUrl();
    }

    public void initActionUrl() {
        // The parameter is checked here and read again inside the runnable. It is stored before
        // call_lua, so it is already in place when fans_Reward runs.
        if (Game.mGame.getUrlActionParam () != null) {
            Game.mGame.runOnLuaThread(new Runnable() {
                @Override
                public void run() {
                    AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_URL_ACTION, Game.mGame.getUrlActionParam());
                    AppActivity.call_lua("fans_Reward");
                }
            });
        }
    }

    public void initPhoneInfo() {
        // The five SIM and phone steps run only when the permission check returns true; otherwise
        // none of their keys is written.
        if (PermissionUtil.checkPhonePermissions("initPhoneInfo")) {
            initSysImei();
            initSimOperatorCode();
            initSimOperatorName();
            initSimInfo();
            initPhoneNumber();
        }
    }

    public static final String GROUP_SOCKET_INFO = "socket_info";

    public void initAppInfo() {
        PackageManager pm = Game.mGame.getPackageManager();
        try {
            // Looks up this app's own package with no extra flags, which is enough for the version
            // name, version code and package name.
            PackageInfo pi = pm.getPackageInfo(AppActivity.mActivity.getPackageName(), 0);
            String versionName = pi.versionName;
            int versionCode = pi.versionCode;
            String name = pi.packageName;

            LanveriaApp.versionName = versionName;
            LanveriaApp.versionCode = versionCode;
            // LanveriaApp and the dictionary get the same derived server version.
            LanveriaApp.phpVersionName = getPhpVersionName(versionName);

            AppActivity.dict_set_int(KEY_SYSTEM_INFO, KEY_VERSION_CODE, versionCode);
            AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_VERSION_NAME, versionName);
            AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_PHP_VERSION_NAME, getPhpVersionName(versionName));
            AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_PACKAGE_NAME, name);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure nothing is written, and the LanveriaApp fields keep their earlier values.
            Log.w("", e.toString());
        }

    }

    /**
     * Example: "3.2.1" gives "5.2.1". A null argument falls back to LanveriaApp.versionName. The text
     * before the first dot must be an integer, and the remainder keeps its leading dot.
     */
    public String getPhpVersionName(String versionName) {
        String phpVersionName;
        if (versionName == null) {
            phpVersionName = LanveriaApp.versionName;
        } else {
            phpVersionName = versionName;
        }
        // the major version number is raised by 2 for the server side
        int is = phpVersionName.indexOf(".");
        String front = phpVersionName.substring(0, is);
        String last = phpVersionName.substring(is);
        int frontNum = Integer.parseInt(front);
        front = String.valueOf(frontNum + 2);
        return front + last;
    }

    public void initNetType() {
        String name = APNUtil.getApnName(Game.mGame);
        AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_NET_TYPE, name);
    }

    public void initSysImei() {
        String imei = PhoneHelper.getInstance().getImei();
        // An empty IMEI writes nothing. A non-empty one is stored in system_info and also in the
        // android_app_info group as device_id.
        if (!"".equals(imei)) {
            AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_SYS_IME, imei);
            AppActivity.dict_set_string("android_app_info", "device_id", imei);
        }
    }

    public void initSysMacAddress() {
        String str = PhoneHelper.getInstance().imeiHash();
        AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_SYS_IMEID, str);
    }

    public void initChannel() {
        ChannelUtil.setChannel(Game.mGame);
    }

    public void initSimOperatorCode() {
        String name = SimUtil.getSimOperatorCode();
        // A null operator code is stored as the empty string, so this key is always written.
        if (name == null) {
            name = "";
        }
        AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_SIM_CODE, name);
    }

    public void initMacAddress() {
        String str = PhoneHelper.getInstance().getMacAddress();
        // Unlike the SIM code, a null MAC address leaves its key unwritten.
        if (str != null) {
            AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_MAC_ADDRESS, str);
        }
    }

    public void initSimOperatorName() {
        String name = SimUtil.getOperatorName();
        // The name is uppercased with the device's default locale, so the result can differ by
        // language, for example with the Turkish dotted and dotless i.
        name = name.toUpperCase(Locale.getDefault());
        AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_SIM_NAME, name);

    }

    public void initRuleId() {
        // Each setting is read on the calling thread with "0" as its default. The final copies are
        // handed to the Lua-thread runnable, which does the writing.
        final String ruleId = GameSetting.getString("ruleId", "0");
        final String sender = GameSetting.getString("push_sender", "0");
        final String extra = GameSetting.getString("push_ext", "0");
        Log.i("lua", "initRuleId ruleId = " + ruleId);
        Log.i("lua", "initRuleId sender = " + sender);
        Log.i("lua", "initRuleId extra = " + extra);
        Game.mGame.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_PUSH_RULEID, ruleId);
                AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_PUSH_SENDER, sender);
                AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_PUSH_EXTRA, extra);
            }
        });
    }

    public void initSimInfo() {
        String simInfo = SimUtil.getSimInfo();
        AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_SIM_INFO, simInfo);
    }

    public void initPhoneNumber() {
        String phoneNumber = SimUtil.getPhoneNumbers();
        AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_PHONE_NUMBER, phoneNumber);
    }

    public void initSignatures() {
        Signature signature = null;
        try {
            // Only the first signing certificate is used. If the lookup fails, signature stays
            // null and the method returns without storing anything.
            signature = LanveriaApp.getApplication().getPackageManager().getPackageInfo(LanveriaApp.getApplication().getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (signature == null || signature.toCharsString() == null) {
            return;
        }
        // toCharsString gives the signature bytes as hex text, and the MD5 hash of that text is
        // what gets stored.
        String str = Md5.hash(signature.toCharsString());
        AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_HASH_SIGNATURES, str);
    }

    public static final String KEY_SOCKET_TIME = "last_socket_time";
    public static final String KEY_SOCKET_STATE = "game_socket_status";

    public void initLocation() {
        // Longitude and latitude are checked separately, and each is stored only when it is not
        // empty, so one can be present without the other.
        String log = GameSetting.getString(GameSetting.LONGITUDE, "");
        String lat = GameSetting.getString(GameSetting.LATITUDE, "");
        Log.d("SystemInfo ", "log = " + log + ", lat = " + lat);
        if (!"".equals(log)) {
            AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_LONGITUDE, log);
        }
        if (!"".equals(lat)) {
            AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_LATITUDE, lat);
        }
    }

    public void initAndroidRelease() {
        String str = PhoneHelper.getInstance().getRelease();
        AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_ANDROID_RELEASE, str);
    }

    public void initAndroidSDK() {
        String str = PhoneHelper.getInstance().getSDK();
        AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_ANDROID_SDK, str);
    }

    public void initPhoneModel() {
        String str = PhoneHelper.getInstance().getModel();
        AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_PHONE_MODEL, str);
    }

    public static void initPushClientId(final String id) {
        // Static, so it can run before any instance exists. A null id or a missing Game.mGame
        // makes it do nothing.
        if (id != null && null != Game.mGame) {
            Game.mGame.runOnLuaThread(new Runnable() {
                @Override
                public void run() {
                    AppActivity.dict_set_string(KEY_SYSTEM_INFO, KEY_PUSH_CLIENTID, id);
                }
            });
        }
    }

    public void isNetworkActivity(String jsonData, String luaCallback) {
        boolean isNetWork = APNUtil.isNetworkAvailable(Game.mGame);
        int is = 0;
        if (isNetWork) {
            is = 1;
        }
        // The result, "1" when a network is available and "0" otherwise, is stored with both group
        // and key set to the first argument, so the caller reads it back under that one name.
        AppActivity.dict_set_string(jsonData, jsonData, String.valueOf(is));
    }

    public void getNetType(String jsonData, String luaCallback) {
        int code = APNUtil.getApnType(Game.mGame);
        // The numeric APN type code from APNUtil is stored as text, with the caller's name used as
        // both group and key.
        AppActivity.dict_set_string(jsonData, jsonData, String.valueOf(code));
    }

    public void clear() {
        // Deletes the system_info and socket_info groups on the Lua thread.
        Game.mGame.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.dict_delete(KEY_SYSTEM_INFO);
                AppActivity.dict_delete(SystemInfo.GROUP_SOCKET_INFO);
            }
        });
    }

    public static void sendGameSocketStatus() {
        Game.mGame.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                Log.d("SystemInfo", "sendGameSocketStatusg -----------------------------" + gameSocketStatus);
                AppActivity.dict_set_int(SystemInfo.GROUP_SOCKET_INFO, KEY_SOCKET_STATE, gameSocketStatus);
                // The long timestamp is passed as its decimal string.
                AppActivity.dict_set_string(SystemInfo.GROUP_SOCKET_INFO, KEY_SOCKET_TIME, String.valueOf(lastSocketTime));
            }
        });
    }

}
