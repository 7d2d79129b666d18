/*
 * Reads SIM and carrier details through the platform TelephonyManager and reports some of them to
 * the Lua side with AppActivity.dict_set_int or dict_set_string under the caller's key. Most
 * lookups first pass PermissionUtil.checkPhonePermissions and often haveSimCard, and return a
 * fallback (false, an empty string, null or a fixed message) when either check fails. Carrier
 * checks compare either a subscriber ID prefix or the SIM operator code with fixed codes.
 * getSubscriberId reaches a second card's subscriber info by reflection on hidden system classes.
 * getPhoneNumbers and setOperatorCodeToGameSetting cache values in GameSetting under the keys
 * phoneNumber and operator.
 */
package com.lanveria.entity.common.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanveria.entity.sysInfo.PermissionUtil;
import com.lanveria.made.AppActivity;
import com.lanveria.texaspoker.LanveriaApp;

import java.lang.reflect.Method;
import java.util.Arrays;

public class SimUtil {

    /**
     * This array and the next two hold the codes isE2pSupported accepts; each entry must equal the
     * whole SIM operator code, not a prefix of it.
     */
    public static final String[] AIS_MCC_MNC = new String[] {
            "52001", "52003", "52023"
    };

    public static final String[] DTAC_MCC_MNC = new String[] {
            "52005", "52018"
    };

    public static final String[] TRUEMOVE_MCC_MNC = new String[] {
            "52000", "52004", "52099"
    };

    /**
     * This array and the next two hold the codes isMaDiCelSupported accepts, matched by
     * whole-string equality in the same way.
     */
    public static final String[] MAXIS_MCC_MNC = new String[] {
            "50212", "50217"
    };

    public static final String[] DIGI_MCC_MNC = new String[] {
            "50210", "50216"
    };

    public static final String[] CELCOM_MCC_MNC = new String[] {
            "50213", "50219"
    };

    /**
     * Checks the ID from getSimOperator for one of three prefixes; the card-1 ID from
     * getSubscriberId(1) is fetched every time but used only when the first ID is null. Without a
     * ready SIM, getSimOperator returns an empty string rather than null, so the card-1 ID is not
     * consulted and the result is false.
     */
    public static boolean isChinaMobile() {
        boolean flag = false;
        String imsi = getSimOperator();
        String imsi1 = getSubscriberId(1);

        if (imsi != null) {
            if (imsi.startsWith("46000") || imsi.startsWith("46002")
                    || imsi.startsWith("46007")) {
                flag = true;
            }
        } else {
            if (imsi1 != null) {
                if (imsi1.startsWith("46000") || imsi1.startsWith("46002")
                        || imsi1.startsWith("46007")) {
                    flag = true;
                }
            }
        }

        return flag;
    }

    /**
     * Same first-ID-then-card-1 rule as isChinaMobile, with a single prefix.
     */
    public static boolean isChinaUnicom() {
        boolean flag = false;
        String imsi = getSimOperator();
        String imsi1 = getSubscriberId(1);

        if (imsi != null) {
            if (imsi.startsWith("46001")) {
                flag = true;
            }
        } else {
            if (imsi1 != null) {
                if (imsi1.startsWith("46001")) {
                    flag = true;
                }
            }
        }

        return flag;
    }

    /**
     * Same first-ID-then-card-1 rule as isChinaMobile, with a single prefix.
     */
    public static boolean isChinaTelecom() {
        boolean flag = false;
        String imsi = getSimOperator();
        String imsi1 = getSubscriberId(1);

        if (imsi != null) {
            if (imsi.startsWith("46003")) {
                flag = true;
            }
        } else {
            if (imsi1 != null) {
                if (imsi1.startsWith("46003")) {
                    flag = true;
                }
            }
        }

        return flag;
    }

    /**
     * Publishes 1 only when haveSimCard is true and airplane mode is off, e.g. a ready SIM in
     * airplane mode gives 0.
     */
    public void getSimStatus(String luaKey, String luaPath) {
        Boolean flag = haveSimCard() == true && getAirplaneMode(AppActivity.mActivity) == false;

        AppActivity.dict_set_int(luaKey, luaKey, flag ? 1 : 0);
    }

    /**
     * Publishes the subscriber ID, or an empty string when haveSimCard is false because permission
     * is missing or the SIM is not ready.
     */
    public void getImsi(String luaKey, String luaPath) {
        String imsi = "";

        if (haveSimCard()) {
            TelephonyManager mTelephonyManager = (TelephonyManager) LanveriaApp
                    .getApplication().getSystemService(Context.TELEPHONY_SERVICE);
            imsi = mTelephonyManager.getSubscriberId();
        }

        AppActivity.dict_set_string(luaKey, luaKey, imsi);

    }

    /**
     * Publishes the number from getPhoneNumbers, which may come from the GameSetting cache rather
     * than the phone.
     */
    public void getPhoneNo(String luaKey, String luaPath) {
        String phone = getPhoneNumbers();

        AppActivity.dict_set_string(luaKey, luaKey, phone);
    }

    /**
     * Returns the network operator name only when the SIM state is READY; otherwise it maps the
     * state to a fixed message. Network-locked, PIN and PUK states share one message, and a
     * missing phone permission or any other state returns the fallback message.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static String getOperatorName() {
        if(!PermissionUtil.checkPhonePermissions("getOperatorName")){
            return "UNKNOW REASON";
        }	
        
        TelephonyManager iPhoneManager = (TelephonyManager) LanveriaApp
                .getApplication().getSystemService(Context.TELEPHONY_SERVICE);

        if (iPhoneManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String operatorName = iPhoneManager.getNetworkOperatorName();
            return operatorName;
        } else {
            if (iPhoneManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                return "HAVE NO SIM CARD";
            } else if (iPhoneManager.getSimState() == TelephonyManager.SIM_STATE_NETWORK_LOCKED) {
                return "SIM CARD HAVA BE LOCKED";
            } else if (iPhoneManager.getSimState() == TelephonyManager.SIM_STATE_PIN_REQUIRED) {
                return "SIM CARD HAVA BE LOCKED";
            } else if (iPhoneManager.getSimState() == TelephonyManager.SIM_STATE_PUK_REQUIRED) {
                return "SIM CARD HAVA BE LOCKED";
            } else {
                return "UNKNOW REASON";
            }
        }
    }

    /**
     * Upper-cases whatever getOperatorName returns, state messages included, before publishing it
     * under luaKey.
     */
    public static void getUpperOperatorName(String luaKey, String luaPath) {
        String Op = getOperatorName().toUpperCase();
        AppActivity.dict_set_string(luaKey, luaKey, String.valueOf(Op));
    }

    /**
     * Builds "<network operator name>=<SIM operator code>" and leaves the part after = empty
     * unless the SIM is ready. For example, with no SIM the result is the name followed by a bare
     * =.
     */
    public static String getSimInfo() {
        if(!PermissionUtil.checkPhonePermissions("getSimInfo")){
            return "UNKNOW REASON";
        }

        TelephonyManager iPhoneManager = (TelephonyManager) LanveriaApp
                .getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        StringBuilder info = new StringBuilder();
        info.append(iPhoneManager.getNetworkOperatorName());
        info.append("=");

        if (iPhoneManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            info.append(iPhoneManager.getSimOperator());
        }
        return info.toString();
    }

    /**
     * Returns the subscriber ID, not an operator code, or an empty string when haveSimCard is
     * false.
     */
    public static String getSimOperator(){
        String imsi = "";

        if (haveSimCard()) {
            TelephonyManager mTelephonyManager = (TelephonyManager) LanveriaApp
                    .getApplication().getSystemService(Context.TELEPHONY_SERVICE);
            imsi = mTelephonyManager.getSubscriberId();
        }

        return imsi;
    }
    /**
     * Keeps the first five characters of that ID, so a 15-character ID becomes its 5-character
     * prefix; null, empty or IDs of at most five characters come back unchanged.
     */
    public static String getSimOperatorFive(){
        String imsi = getSimOperator();
        if(!TextUtils.isEmpty(imsi) && imsi.length() > 5){
            imsi = imsi.substring(0, 5);
        }
        return imsi;
    }

    /**
     * The cache uses the string "null" as its default, so the phone is queried only when no number
     * has been stored yet. Any exception, including one from GameSetting, makes the result an
     * empty string.
     */
    public static String getPhoneNumbers() {
        String c = "";
        if(!PermissionUtil.checkPhonePermissions("getPhoneNumbers")){
            return c;
        }

        try {
            c = GameSetting.getString("phoneNumber", "null");
            if(c == null || c.equals("null")) {
                TelephonyManager mTelephonyManager = (TelephonyManager) LanveriaApp
                        .getApplication().getSystemService(Context.TELEPHONY_SERVICE);
                c = mTelephonyManager.getLine1Number();
                if (c == null) {
                    c = "";
                }
                int len = c.length();
                // Keeps only the last 11 characters, e.g. a 13-character number loses its first
                // two characters (substring(2, 13)).
                if (len > 11) {
                    c = c.substring(len - 11, len);
                }

                // Stored even when empty, so later calls return the empty value without querying
                // TelephonyManager again.
                GameSetting.putString("phoneNumber", c);
            }
        } catch (Exception e) {
            c = "";
        }

        return c;
    }

    /**
     * True only with phone permission and SIM state READY; absent, locked and unknown states all
     * count as no card.
     */
    public static boolean haveSimCard() {
        if(!PermissionUtil.checkPhonePermissions("haveSimCard")){
            return false;
        }

        TelephonyManager iPhoneManager = (TelephonyManager) LanveriaApp
                .getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        if (iPhoneManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetches a subscriber-info binder through the hidden ServiceManager.getService, wraps it with
     * IPhoneSubInfo$Stub.asInterface and calls getSubscriberId on the wrapper. cardId 1 asks for
     * iphonesubinfo2 and falls back to iphonesubinfo1; any other value asks for iphonesubinfo. The
     * result is null when no binder or stub is found or when any reflective step throws, since the
     * exception is swallowed.
     */
    public static String getSubscriberId(int cardId) {

        String subId = null;
        String rpcName;
        if (cardId == 1) {
            rpcName = "iphonesubinfo2";
        } else {
            rpcName = "iphonesubinfo";
        }
        try {
            Class clazz = Class.forName("android.os.ServiceManager");
            Method method = clazz.getDeclaredMethod("getService",
                    new Class[] {
                        String.class
                    });
            method.setAccessible(true);
            IBinder binder = (IBinder) method.invoke(null,
                    new Object[] {
                        rpcName
                    });
            // Only the card-1 lookup gets a second service name to try.
            if (binder == null && cardId == 1) {
                binder = (IBinder) method.invoke(null,
                        new Object[] {
                            "iphonesubinfo1"
                        });
            }
            if (binder != null) {
                clazz = Class.forName("com.android.internal.telephony.IPhoneSubInfo$Stub");
                Method stubMethod = clazz.getDeclaredMethod("asInterface", new Class[] {
                    IBinder.class
                });
                stubMethod.setAccessible(true);
                Object stubObj = stubMethod.invoke(null, new Object[] {
                    binder
                });
                if (stubObj != null) {
                    method = stubObj.getClass().getMethod("getSubscriberId");
                    subId = (String) method.invoke(stubObj);
                }
            } else {
                subId = null;
            }
            return subId;
        } catch (Exception e) {
        }
        return null;
    }  
    
    /**
     * Reports dual SIM when both the default lookup and the card-1 lookup return a non-null ID.
     */
    public static boolean isDualMode(){
        String cardUid = getSubscriberId(0);
        String cardUidEx = getSubscriberId(1);
        return cardUid != null && cardUidEx != null; 
    }

    /**
     * Reads the AIRPLANE_MODE_ON setting with a default of 0, so a missing value means off; only
     * exactly 1 counts as on.
     */
    public static boolean getAirplaneMode(Context context) {
        int isAirplaneMode = Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);
        return (isAirplaneMode == 1) ? true : false;
    }

    /**
     * Returns the operator code of the registered network, not of the SIM, or an empty string when
     * haveSimCard is false.
     */
    public static String getOperatorCode() {
        if (!haveSimCard()) {
            return "";
        }
        TelephonyManager mTelephonyManager = (TelephonyManager) LanveriaApp.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyManager.getNetworkOperator();
    }

    /**
     * Converts null to an empty string before storing it; getOperatorCodeFromGameSetting reads the
     * value back with the same empty default.
     */
    public static void setOperatorCodeToGameSetting() {
        String code = getOperatorCode();
        code = code == null ? "" : code;
        GameSetting.putString("operator", code);
    }

    public static String getOperatorCodeFromGameSetting(){
        return GameSetting.getString("operator", "");
    }

    /**
     * Returns the SIM's operator code only when permission is granted and the SIM is ready;
     * otherwise it returns null, which isContainsOf treats as no match.
     */
    public static String getSimOperatorCode(){
        if(!PermissionUtil.checkPhonePermissions("getSimOperatorCode")){
            return null;
        }

        TelephonyManager tmManager = (TelephonyManager) LanveriaApp
                .getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        if (tmManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String operator = tmManager.getSimOperator();
            return operator;
        }

        return null;
    }

    /**
     * True when the SIM operator code equals an entry of any of the first three code arrays.
     */
    public static boolean isE2pSupported() {
        final String simCode = getSimOperatorCode();
        return isContainsOf(AIS_MCC_MNC, simCode) || isContainsOf(DTAC_MCC_MNC, simCode)
                || isContainsOf(TRUEMOVE_MCC_MNC, simCode);
    }

    /**
     * True when the SIM operator code equals an entry of any of the last three code arrays.
     */
    public static boolean isMaDiCelSupported() {
        final String simCode = getSimOperatorCode();
        return isContainsOf(MAXIS_MCC_MNC, simCode) || isContainsOf(DIGI_MCC_MNC, simCode)
                || isContainsOf(CELCOM_MCC_MNC, simCode);
    }
    
    /**
     * Returns an empty string without phone permission; otherwise returns the SIM country code
     * exactly as TelephonyManager reports it.
     */
    public static String getSimCountryIso() {
        if(!PermissionUtil.checkPhonePermissions("getSimCountryIso")){
            return "";
        }

        TelephonyManager tm = (TelephonyManager) LanveriaApp.getApplication().getSystemService(
                Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso();
    }

    /**
     * A null val short-circuits to false; otherwise this is a linear equals search over a. The
     * boxed result is never null.
     */
    public static <T> Boolean isContainsOf(T[] a, T val) {
        if (val == null) {
            return false;
        }
        return Arrays.asList(a).contains(val);
    }

}
