/*
 * Static pass-throughs to android.util.Log, one per level (info, debug, error, verbose), with tag
 * and message unchanged.
 */
package com.dalretec.miaodou.sdk.common.util;

import android.util.Log;

public class Logger {

	public static void LOGI(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void LOGD(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LOGE(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void LOGV(String tag, String msg) {
		Log.v(tag, msg);
	}
}
