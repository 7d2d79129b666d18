/*
 * Builds a device identifier, preferring the IMEI and falling back to the Wi-Fi MAC address. It
 * also gives an MD5 of that identifier and basic build info. sImeiId holds the last value from
 * generateNewImeiId or revertImeiId. getImeiId and imeiHash ignore it and read the device again on
 * each call.
 */
package com.lanveria.entity.login;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lanveria.entity.encry.Md5;
import com.lanveria.entity.sysInfo.PermissionUtil;
import com.lanveria.made.AppActivity;
import com.lanveria.texaspoker.LanveriaApp;

import java.net.NetworkInterface;
import java.util.Date;

public class PhoneHelper {
	private static PhoneHelper phoneHelper;
	public String sImeiId;

	public static PhoneHelper getInstance() {
		if (phoneHelper == null)
			phoneHelper = new PhoneHelper();
		return phoneHelper;
	}

	public String getImeiId() {
		return getImei();
	}

	public String generateNewImeiId() {
		// Appending the current date's text makes each call return a different value built from
		// the same device id.
		sImeiId = getImei() + (new Date()).toString();
		return sImeiId;
	}

	public String revertImeiId() {
		sImeiId = getImei();
		return sImeiId;
	}

	public String getImei() {
		String imei = null;
		// Without phone permission the whole lookup is skipped, and only the fallback block below
		// runs.
		boolean phonePermission = PermissionUtil.checkPhonePermissions("phoneHelper.getImei");
		if (phonePermission) {
			TelephonyManager telephonyManager = (TelephonyManager) AppActivity.mActivity.getApplication().getSystemService(
					Context.TELEPHONY_SERVICE); // 取出IMEI
			if (telephonyManager != null) {
				imei = telephonyManager.getDeviceId(); // 取出IMEI
			}

			if (imei == null || "".equals(imei)) {
				// From Android M onward the MAC is read from the wlan0 interface instead of
				// WifiInfo.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
					try {
						StringBuffer  buf   =   new   StringBuffer();
						NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");
						if (networkInterface != null){
							byte[]  address =  networkInterface.getHardwareAddress();
							for(byte b : address){
								// Each byte is written as two uppercase hex digits plus a colon,
								// and the last colon is cut off. For example, bytes 0x0A,0x1B
								// become "0A:1B". An empty address makes substring throw, and the
								// catch sets "-1".
								buf.append(String.format("%02X:", b));
							}
							imei  =  buf.toString();
							imei  =  imei.substring(0,  imei.length()  -  1);
						}
					} catch (Exception e) {
						e.printStackTrace();
						imei  =  "-1";
					}
				} else  {
					WifiManager mgr = (WifiManager) LanveriaApp.getApplication().getSystemService(Context.WIFI_SERVICE);
					if (mgr != null) {
						WifiInfo wifiinfo = mgr.getConnectionInfo();
						if (wifiinfo != null) {
							imei = wifiinfo.getMacAddress();
							if (imei == null){
								imei  =  "-1";
							}
						}
					}
				}
			}
		}
	
		// Also reached when permission is missing. On M and later the result is "", and before M
		// it is the WifiInfo MAC, or "-1" when that is null.
		if(imei == null || imei.trim().equals("")){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				imei = "";
			} else {
				WifiManager mgr = (WifiManager) LanveriaApp.getApplication().getSystemService(Context.WIFI_SERVICE);
				if (mgr != null) {
					WifiInfo wifiinfo = mgr.getConnectionInfo();
					if (wifiinfo != null) {
						imei = wifiinfo.getMacAddress();
						if (imei == null){
							imei  =  "-1";
						}
					}
				}

			}
		}

		return imei;
	}

	public String getMacAddress() {
		WifiManager wifi = (WifiManager) LanveriaApp.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Returns "" instead of null when no MAC is reported.
		return info.getMacAddress() == null ? "" : info.getMacAddress();
	}

	/**
	 * The identifier is read fresh, not taken from sImeiId. An empty or null value gives ""
	 * instead of a hash.
	 */
	public String imeiHash() {
		String imei = getImeiId();
		if (imei != null && !"".equals(imei))
			imei = Md5.hash(imei);
		else {
			imei = "";
		}

		return imei;
	}
	public String getRelease(){
		return android.os.Build.VERSION.RELEASE;
	}
	public String getSDK(){
		return Integer.toString(android.os.Build.VERSION.SDK_INT);
	}
	public String getModel(){
		return android.os.Build.MODEL;
	}
}
