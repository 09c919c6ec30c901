/*
 * Debug logging helpers that write at info level under fixed short tags, or a caller-given tag in
 * the two-argument overload.
 */
package com.brirovio.utils;

import android.util.Log;

/**
 * Log文件类
 */
public class LogUtils {
	/**
	 * Every method logs only while this is true.
	 */
	private static boolean isDebug = true;

	public static void Logdp(String log) {
		if (isDebug) {
			Log.i("dp", log);
		}

	}
	
	public static void Logzs(String log) {
		if (isDebug) {
			Log.i("zs", log);
		}
		
	}
	
	public static void Loglt(String log) {
		if (isDebug) {
			Log.i("lt", log);
		}
		
	}
	public static void LogWu(String log) {
		if (isDebug) {
			Log.i("wu", log);
		}
		
	}

	public static void LogCH(String log) {
		if (isDebug) {
			Log.i("ch", log);
		}
	}

	public static void Loglt(String tag,String log) {
		if (isDebug) {
			Log.i(tag, log);
		}
		
	}
}
