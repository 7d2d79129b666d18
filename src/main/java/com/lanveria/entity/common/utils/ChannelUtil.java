/*
 * Reads the app's channel id and key from the LANVERIA_CHANNEL manifest meta-data, falling back to
 * "10000" and "init". It then saves them with the app version code in the default
 * SharedPreferences and passes them to AppActivity under "system_info". setChannel() just calls
 * parseChannel().
 */
package com.lanveria.entity.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.lanveria.made.AppActivity;

/**
 * 渠道工具类
 * 
 * */
public class ChannelUtil {
	private static final String CHANNEL_APPID = "appid";
	private static final String CHANNEL_APPKEY = "appkey";
	private static final String CHANNEL_VERSION_KEY = "channel_version";

	public static void setChannel(Context context) {
		parseChannel(context);
	}

	/**
	 * The LANVERIA_CHANNEL meta-data is read as "appId-appKey"; e.g. "1234-abcd" gives appId 1234 and
	 * appkey abcd, and parts after a second dash are dropped.
	 */
	public static void parseChannel(Context context) {
		String appId = "10000";
		String appkey = "init";
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// If the meta-data entry is absent, get() returns null and toString() throws, which
			// the catch below absorbs, leaving the defaults.
			String channel = ai.metaData.get("LANVERIA_CHANNEL").toString();

			// A value with no dash keeps both defaults rather than being used as the id.
			if (channel != null && channel.contains("-")) {
				String[] temp = channel.split("-");
				appId = temp[0];
				appkey = temp[1];
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// In finally, so the parsed or default values are saved and published on every call,
			// even after an exception.
			saveChannelBySharedPreferences(context, appId, appkey);
			AppActivity.dict_set_string("system_info", "channelNo", appId);
			AppActivity.dict_set_string("system_info", "appKey", appkey);
		}
	}

	/**
	 * 使用SharedPreferences存儲渠道號
	 * 
	 * @param context
	 * @param appId
	 *            渠道號
	 * @param appKey
	 *            渠道的appkey
	 * */
	private static void saveChannelBySharedPreferences(Context context, String appId, String appKey) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(CHANNEL_APPID, appId);
		editor.putString(CHANNEL_APPKEY, appKey);
		editor.putInt(CHANNEL_VERSION_KEY, getVersionCode(context));
		// apply() writes to disk in the background and reports no failure.
		editor.apply();
	}

	/**
	 * 取得app版本號
	 * 
	 * @return 版本號
	 */
	private static int getVersionCode(Context context) {
		// -1 is stored as the version when the package lookup fails.
		int versionCode = -1;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
