/*
 * Stores the guest GUID in GameSetting under "login_guid_" plus the LoginType name, and checks
 * Build fields for emulator traits.
 */
package com.lanveria.entity.login;

import android.content.Context;
import android.os.Build;

import com.lanveria.entity.common.utils.GameSetting;

/**
 * 登录用的小工具: 游客 GUID 的保存/读取, 模拟器检测.
 */
public class LoginUtil {
	private static final String GUID_KEY = "login_guid_";

	public static String getGUID(LoginType type) {
		// The default is an empty string when no GUID has been saved for this type.
		return GameSetting.getString(GUID_KEY + type.name(), "");
	}

	/**
	 * 游客登录后 Lua 传回的 sitemid, 下次登录头里带上.
	 */
	public static void saveGUID(Context context, String guid) {
		// The GUID is always saved under GUEST, so only getGUID(LoginType.GUEST) reads it back.
		GameSetting.putString(GUID_KEY + LoginType.GUEST.name(), guid);
	}

	/**
	 * 按 Build 信息判断是否运行在模拟器上.
	 */
	public static boolean isSimulator(Context context) {
		// A single match is enough. For example, a FINGERPRINT starting with "generic", or a
		// HARDWARE value containing "goldfish" or "ranchu", makes this true.
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| "google_sdk".equals(Build.PRODUCT)
				|| Build.HARDWARE.contains("goldfish")
				|| Build.HARDWARE.contains("ranchu");
	}
}
