/*
 * Reads and writes single values in the application's private SharedPreferences file
 * "settingPrefe". Each typed getter and putter passes an ISharedPrefAccess callback that does the
 * actual get or put, and readFromSharedPreferences or saveToSharedPreferences runs it while
 * holding a lock on _writer, so accesses made through this class do not overlap. Getters return
 * the stored value or the given default; putters use commit() and return whether the write reached
 * storage.
 */
package com.lanveria.entity.common.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import com.lanveria.texaspoker.LanveriaApp;

public class GameSetting {

    public static final String SETTING_NAME = "settingPrefe";
    /**
     * An empty array used only as the lock object; its contents are never read.
     */
    public static final byte[] _writer = new byte[] {};

    /**
     * Key names meant for this file; SYSINFOTIME is final, while the others are plain statics that
     * can be reassigned.
     */
    public static final String SYSINFOTIME = "sysinfotime";
    public static String CREATE_SHORTCUT = "create_shortcut";
    public static String RANDOMGUESTIDFLAG = "randomguestidflag";

    public static String OPERATOR = "operator";
    public static String PHONENUMBER = "phonenumber";
    public static String LONGITUDE = "longitude";
    public static String LATITUDE = "latitude";

    /**
     * Opens the preferences file on each call and returns whatever the accessor yields; the
     * default is applied by the accessor through the SharedPreferences getter, not here.
     */
    private static <T> T readFromSharedPreferences(String key, final T defVar, ISharedPrefAccess<T> accessor) {
        T vr = null;// 值
        if (key != null || key.length() > 0) {
            synchronized (_writer) {
                SharedPreferences settings = LanveriaApp.getApplication().getSharedPreferences(SETTING_NAME, Activity.MODE_PRIVATE);
                vr = accessor.access(settings);
            }
        }
        return vr;
    }

    /**
     * Returns the accessor's result, which for the putters below is the commit() outcome, false if
     * the write failed.
     */
    public static <T> boolean saveToSharedPreferences(String key, ISharedPrefAccess<Boolean> accessor) {
        boolean result = false;
        if (key != null || key.length() > 0) {
            synchronized (_writer) {
                SharedPreferences settings = LanveriaApp.getApplication().getSharedPreferences(SETTING_NAME, Activity.MODE_PRIVATE);
                result = accessor.access(settings);
            }
        }
        return result;
    }

    public static String getString(final String key, final String defVal) {
        return readFromSharedPreferences(key, defVal, new ISharedPrefAccess<String>() {
            @Override
            public String access(SharedPreferences pref) {
                return pref.getString(key, defVal);
            }
        });
    }

    public static boolean putString(final String key, final String value) {
        return saveToSharedPreferences(key, new ISharedPrefAccess<Boolean>() {
            @Override
            public Boolean access(SharedPreferences pref) {
                // commit() writes synchronously, so the call blocks until storage is updated,
                // unlike apply().
                return pref.edit().putString(key, value).commit();
            }
        });
    }

    public static int getInt(final String key, final int defVal) {
        return readFromSharedPreferences(key, defVal, new ISharedPrefAccess<Integer>() {
            @Override
            public Integer access(SharedPreferences pref) {
                // The Integer returned here is unboxed by getInt; the long and boolean getters
                // work the same way.
                return pref.getInt(key, defVal);
            }
        });

    }

    public static boolean putInt(final String key, final int value) {
        return saveToSharedPreferences(key, new ISharedPrefAccess<Boolean>() {
            @Override
            public Boolean access(SharedPreferences pref) {
                return pref.edit().putInt(key, value).commit();
            }
        });

    }

    public static long getLong(final String key, final long defVal) {
        return readFromSharedPreferences(key, defVal, new ISharedPrefAccess<Long>() {
            @Override
            public Long access(SharedPreferences pref) {
                return pref.getLong(key, defVal);
            }
        });
    }

    public static boolean putLong(final String key, final long value) {
        return saveToSharedPreferences(key, new ISharedPrefAccess<Boolean>() {
            @Override
            public Boolean access(SharedPreferences pref) {
                return pref.edit().putLong(key, value).commit();
            }
        });
    }

    public static boolean putBoolean(final String key, final boolean value) {
        return saveToSharedPreferences(key, new ISharedPrefAccess<Boolean>() {
            @Override
            public Boolean access(SharedPreferences pref) {
                return pref.edit().putBoolean(key, value).commit();
            }
        });
    }

    public static boolean getBoolean(final String key, final boolean defaultValue) {
        return readFromSharedPreferences(key, defaultValue, new ISharedPrefAccess<Boolean>() {
            @Override
            public Boolean access(SharedPreferences pref) {
                return pref.getBoolean(key, defaultValue);
            }
        });
    }

    /**
     * Callback that receives the opened SharedPreferences; T is the value read, or Boolean for a
     * write's success.
     */
    public interface ISharedPrefAccess<T> {

        T access(SharedPreferences pref);
    }
}
