/*
 * Formats chat timestamps relative to the current moment and decides when two messages are close
 * enough to share one timestamp.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 聊天列表的时间显示
 */
public class DateUtils {

	/** 相隔不到 30 秒的两条消息只显示一次时间 */
	private static final long INTERVAL_IN_MILLISECONDS = 30 * 1000;

	/**
	 * 当天只显示时间,否则带上日期;timeOrder(顺时开关)为 true 时用 24 小时制
	 */
	public static String getTimestampString(Context context, Date date, boolean timeOrder) {
		String time = timeOrder ? "HH:mm" : "hh:mm aa";
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		String pattern = time;
		// The year is checked first because DAY_OF_YEAR alone would match the same day in another
		// year. A different year gets the full date; a different day in this year gets month and
		// day.
		if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd " + time;
		} else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
			pattern = "MM-dd " + time;
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * The comparison is strict: 29,999 ms apart counts as close, 30,000 ms does not. The order of
	 * the arguments does not matter.
	 */
	public static boolean isCloseEnough(long time1, long time2) {
		return Math.abs(time1 - time2) < INTERVAL_IN_MILLISECONDS;
	}
}
