/*
 * Formats a millisecond timestamp as year-month-day with 24-hour hours and minutes, in the default
 * time zone.
 */
package com.brirovio.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	/**
	 * 毫秒时间戳转为日期时间文本
	 */
	public static String getTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
	}
}
