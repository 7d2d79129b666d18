package com.lanveria.customer.service.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;

/**
 * 运行时权限检查。未授权且要求申请时,向 Activity 申请,结果回到它的 onRequestPermissionsResult。
 */
public class IMPermissionUtils {

	public static boolean checkPermission(Context context, String permission, int requestCode, boolean request) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		if (request && context instanceof Activity) {
			((Activity) context).requestPermissions(new String[] { permission }, requestCode);
		}
		return false;
	}

	/**
	 * support-v4 的 Fragment 不能自己申请权限,由它的 Activity 申请后转给它
	 */
	public static boolean checkPermission(Activity activity, Fragment fragment, String permission, int requestCode) {
		return checkPermission(activity, permission, requestCode, true);
	}
}
