/*
 * Records socket state in SystemInfo for each incoming packet, but only while
 * UtilTool.isBackground() is true. Room or ccGate packets may mark the game socket closed, and all
 * other packets mark it open.
 */
package com.lanveria.made;

import android.util.Log;

import com.lanveria.entity.common.utils.UtilTool;
import com.lanveria.entity.sysInfo.SystemInfo;

/**
 * 
 * 用于与socket相关的一些操作
 * 
 */
public class AppSocket {
	public static void OnPacket(String name, byte[] data) {
		Log.d("lua", "AppSocket.onPacket");
		if (UtilTool.isBackground()) {
			if (name != null && (name.contains("room") || name.contains("ccGate")) && data != null) {
				Log.d("lua", "AppSocket.onPacket name = " + name + ", data = " + data.toString());
				if (data.length == 1) {
					// A room or ccGate packet counts as closed only when it is exactly one byte
					// with hex form 30.
					if (byteArrayToHexStr(data).equals("30")) {
						Log.d("lua", "AppSocket.onPacket socket close");
						SystemInfo.gameSocketStatus = 1;
					}
				}
			} else {
				Log.d("lua", "AppSocket.onPacket cmd com");
				if (data != null && data.length >= 13) {
					SystemInfo.lastSocketTime = System.currentTimeMillis() / 1000;
				}
				SystemInfo.gameSocketStatus = 0;
			}
		}
	}

	/**
	 * byte[]转16进制字符串
	 */
	private static String byteArrayToHexStr(byte[] byteArray) {
		StringBuilder sb = new StringBuilder(byteArray.length * 2);
		for (Byte b : byteArray) {
			// Masking with 0xff turns negative bytes into 0 to 255, e.g. -1 becomes 255 and prints
			// as ff.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
