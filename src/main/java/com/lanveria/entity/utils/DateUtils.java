/*
 * Reads the device's default time zone ID and stores it through AppActivity.dict_set_string under
 * the callback ID.
 */
package com.lanveria.entity.utils;

import com.lanveria.made.AppActivity;

import java.util.TimeZone;

/**
 * @todo 获取用户当前时间所在地区
 */
public class DateUtils {
	/**
	 * 获取用户当前所在时区
	 */
	public void getCountry(String cbID, String jsonStr) {
		TimeZone tz = TimeZone.getDefault();
		String id = tz.getID();
		AppActivity.dict_set_string(cbID, cbID, id);

	}
}
