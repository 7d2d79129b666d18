/*
 * Reads SIM identity data through TelephonyManager and gathers it into a string map.
 * getMainCardIMSI picks a card: isDualMode checks that slots 0 and 1 both return ids,
 * getMainCardIndex asks hidden platform methods by reflection for the preferred slot, and
 * getSubscriberId sends slot 0 to the default subscriber id and every other index to getImsi2, a
 * chain of fallbacks. getMccMncNumber cuts the chosen IMSI to an int. SimEntity calls these
 * helpers once in its constructor and flattens the results in parseToParamsMap. No state is kept
 * between calls; each method queries the system service again.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * @ClassName: SimUtils 
 * @Description: sim卡工具及相关参数
 */
public class SimUtils {

    /**
     * Keys of the map built by SimEntity.parseToParamsMap, one for each of the four SimEntity
     * fields.
     */
    public static final String  IMSI        = "imsi";
    public static final String  PHONE       = "phone";                     // 手机号码
    public static final String  MCCMNC      = "mccmnc";
    public static final String  OPERATOR    = "operator";

    /**
     * Snapshot of the SIM data, taken once in the constructor; later SIM changes are not
     * reflected.
     */
    public static class SimEntity {
        String imsi;
        String phoneNumber;
        int mccmnc;
        Operator operator;
        public SimEntity(Context ctx) {
            // imsi comes from the default subscriber id through getImsi, while mccmnc goes through
            // getMainCardIMSI's card choice, so on a two-card device the two values are found by
            // different paths.
            imsi = getImsi(ctx);
            phoneNumber = getPhoneNumber(ctx);
            mccmnc = getMccMncNumber(ctx);
            operator = Operator.getCurrentOperatorByMccMnc(ctx, mccmnc);
        }

        public Map<String, String> parseToParamsMap() {
            Map<String, String> params = new HashMap<String, String>();
            params.put(IMSI, imsi);
            params.put(PHONE, phoneNumber);
            // An unreadable MCC/MNC stays -1 and is sent as the string "-1".
            params.put(MCCMNC, String.valueOf(mccmnc));
            params.put(OPERATOR, String.valueOf(operator.idInServer));
            return params;
        }
    }

    /**
     * Returns the first five characters of the main card's IMSI as an int. It returns -1 when a
     * SIM is reported absent, or when the IMSI is null, shorter than five characters or not
     * numeric; the exception is swallowed in those cases. Example: an IMSI starting "12345" yields
     * 12345, and one starting "01234" yields 1234, since the int loses leading zeros.
     */
    public static int getMccMncNumber(Context context) {

        int mccmnc = -1;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // 需要检测双卡双待情况，以确定主卡
        if (tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
            String IMSI = getMainCardIMSI(context);
            Log.i("cardType", "operator=" + IMSI);
            try {
                mccmnc = Integer.valueOf(IMSI.substring(0, 5));
            } catch (Exception e) {
            }
        }
        return mccmnc;
    }
    /**
     * With two readable slots this uses the slot from getMainCardIndex; otherwise it tries slot 0,
     * then slot 1 if slot 0 is null or empty. Exceptions here are only printed. A null result
     * falls back to the default subscriber id, which may itself be null.
     */
    public static String getMainCardIMSI(Context context) {
        String IMSI = null;
        try {
            boolean isDualMode = isDualMode(context);
            Log.i("cardType", "isDualMode=" + isDualMode);
            if (isDualMode) {
                int index = getMainCardIndex(context);
                Log.i("cardType", "getMainCardIndex index=" + index);
                if (index != -1) {
                    IMSI = getSubscriberId(index, context);
                    Log.i("cardType", "getSubscriberId(index) IMSI=" + IMSI);
                }
            } else {
                IMSI = getSubscriberId(0, context);
                Log.i("cardType", "getSubscriberId(0) IMSI=" + IMSI);
                if (IMSI == null || IMSI.length() == 0) {
                    IMSI = getSubscriberId(1, context);
                    Log.i("cardType", "getSubscriberId(1) IMSI=" + IMSI);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (IMSI == null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            IMSI = telephonyManager.getSubscriberId();
            Log.i("cardType", "null IMSI=" + IMSI);
        }

        return IMSI;
    }

    /**
     * True only when both slot lookups return non-null.
     */
    public static boolean isDualMode(Context ctx) {
        String imsi1 = getSubscriberId(0, ctx);
        String imsi2 = getSubscriberId(1, ctx);
        return imsi1 != null && imsi2 != null;
    }
    /**
     * Asks getMTK, then getSPR, then getGaotong, stopping at the first result other than -1. Any
     * result other than 0 or 1, including -1 or a higher slot number, is replaced by matching the
     * default subscriber id against slot 0 and then slot 1. Slot 0's id is that same default id,
     * so a non-null id resolves to 0 and a null one to -1.
     */
    public static int getMainCardIndex(Context context) {
        int index = getMTK(context);
        Log.i("cardType", "getMTK index=" + index);
        if (index == -1) {
            index = getSPR(context);
            Log.i("cardType", "getSPR index=" + index);
            if (index == -1) {
                index = getGaotong();
                Log.i("cardType", "getGaotong index=" + index);
            }
        }
        if (index != 0 && index != 1) {
            String IMSI = null;
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            IMSI = telephonyManager.getSubscriberId();
            Log.i("cardType", "IMSI=" + IMSI);
            if (IMSI != null && IMSI.equals(getSubscriberId(0, context))) {
                index = 0;
            } else if (IMSI != null && IMSI.equals(getSubscriberId(1, context))) {
                index = 1;
            } else {
                index = -1;
            }
        }
        return index;
    }

    /**
     * Index 0 reads the default TelephonyManager; every other index, negative ones included, goes
     * through getImsi2.
     */
    public static String getSubscriberId(int cardIndex, Context context) {
        String IMSI = null;
        if (cardIndex == 0) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            IMSI = telephonyManager.getSubscriberId();
        } else {
            IMSI = getImsi2(context);
        }
        return IMSI;
    }
    /**
     * Tries these in order: the default subscriber id, the SIM operator code, a hidden
     * getSubscriberIdGemini(1), the subscriber id of the service that PhoneFactory.getServiceName
     * names for slot 1, and a hidden getSimSerialNumber(1). Each reflective step resets imsi to
     * null on failure so that the next step runs. It never returns null or empty: when all steps
     * fail or anything throws, it returns "000000".
     */
    public static String getImsi2(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // 返回值MCC + MNC
            String imsi = tm.getSubscriberId();
            if (imsi == null || "".equals(imsi)) {
                imsi = tm.getSimOperator();
            }
            Class<?>[] resources = new Class[] { int.class };
            Integer Res = new Integer(1);// 双卡索引值
            if (imsi == null || "".equals(imsi)) {
                try {
                    Method method = tm.getClass().getDeclaredMethod("getSubscriberIdGemini",
                            resources);
                    method.setAccessible(true);
                    imsi = (String) method.invoke(tm, Res);
                } catch (Exception e) {
                    imsi = null;
                }
            }
            if (imsi == null || "".equals(imsi)) {
                try {
                    Class<?> c = Class.forName("com.android.internal.telephony.PhoneFactory");
                    Method m = c.getMethod("getServiceName", String.class, int.class);
                    // getServiceName is static, so the receiver passed to invoke is ignored.
                    String spreadTmService = (String) m.invoke(c, Context.TELEPHONY_SERVICE, 1);
                    TelephonyManager tm1 = (TelephonyManager) ctx.getSystemService(spreadTmService);
                    imsi = tm1.getSubscriberId();
                } catch (Exception e) {
                    imsi = null;
                }
            }
            if (imsi == null || "".equals(imsi)) {
                try {
                    Method method = tm.getClass().getDeclaredMethod("getSimSerialNumber",
                            resources);
                    method.setAccessible(true);
                    imsi = (String) method.invoke(tm, Res);
                } catch (Exception e) {
                    imsi = null;
                }
            }
            if (imsi == null || "".equals(imsi))
                imsi = "000000";
            return imsi;
        } catch (Exception e) {
            return "000000";
        }
    }

    /**
     * Calls the hidden no-argument getSmsDefaultSim by reflection and returns its int. A missing
     * method gives -1 silently. Other failures also give -1 after being printed, including a null
     * or non-Integer result that fails the cast or unboxing.
     */
    private static int getMTK(Context context) {
        Method method = null;
        Object index = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            Class<?> TManager = Class.forName("android.telephony.TelephonyManager");
            method = TManager.getDeclaredMethod("getSmsDefaultSim");
            method.setAccessible(true);
            index = method.invoke(telephonyManager);
            return (Integer) index;
        } catch (NoSuchMethodException e) {

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same pattern as getMTK, using the hidden getDefaultDataPhoneId.
     */
    private static int getSPR(Context context) {
        Method method = null;
        Object index = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            Class<?> TManager = Class.forName("android.telephony.TelephonyManager");
            method = TManager.getDeclaredMethod("getDefaultDataPhoneId");
            method.setAccessible(true);
            index = method.invoke(telephonyManager);
            return (Integer) index;
        } catch (NoSuchMethodException e) {

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Gets the SmsManager from its static getDefault, invoked with a null receiver, then calls
     * getPreferredSmsSubscription on it; failures give -1 as in getMTK.
     */
    private static int getGaotong() {
        Method method = null;
        Object index = null;
        Object smsManager = null;
        try {
            Class<?> smsManagerClass = Class.forName("android.telephony.SmsManager");
            method = smsManagerClass.getDeclaredMethod("getDefault");
            method.setAccessible(true);
            smsManager = method.invoke(null);
            method = smsManagerClass.getDeclaredMethod("getPreferredSmsSubscription");
            method.setAccessible(true);
            index = method.invoke(smsManager);
            return (Integer) index;
        } catch (NoSuchMethodException e) {

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static String getPhoneNumber(Context ctx) {

        String phoneNumber = "";
        TelephonyManager telManager = null;
        try {
            telManager = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));

            phoneNumber = telManager.getLine1Number() == null ? "" : telManager.getLine1Number();

            if (phoneNumber != null) {

                // Example: "+12 345-678" becomes "12345678".
                phoneNumber = filterUnNumber(phoneNumber);

            }

        } catch (Exception e) {
            e.printStackTrace();
            phoneNumber = "";
        }

        return phoneNumber;

    }

    /**
     * 此方法的功能：输入一个字符串，清理掉所有非数字的字符然后再输出。
     * 
     * @param str 需要清洗的字符串。
     * @return 清洗后的字符串。
     */
    public static String filterUnNumber(String str) {

        // 只允数字
        String regEx = "[^0-9]";
        // The pattern is compiled on every call, and a null str throws from matcher. trim finds
        // nothing to remove, since spaces are non-digits. Example: "ab12-3" gives "123".
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();

    }

    public static String getImsi(Context ctx) {
        TelephonyManager telManager = ((TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE));
        // A null subscriber id becomes an empty string.
        return telManager.getSubscriberId() == null ? "" : telManager.getSubscriberId();
    }

    /**
     * Only SIM_STATE_READY counts; absent, locked or unknown states give false.
     */
    public static boolean isSimExsits(Context ctx) {
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState();
    }
}
