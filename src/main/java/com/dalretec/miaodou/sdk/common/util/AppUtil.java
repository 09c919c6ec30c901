/*
 * Static helpers: a non-empty string test, a sleep that keeps interrupts, upper-case hex of bytes,
 * and a check for an active network.
 */
package com.dalretec.miaodou.sdk.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppUtil {

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again, because catching the exception clears it and callers
			// could otherwise not see the interrupt.
			Thread.currentThread().interrupt();
		}
	}

	//字节转为大写十六进制文本
	//Bytes as upper-case hex text
	public static String bytes2HexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		if (b != null) {
			for (byte x : b) {
				// The mask turns a negative byte into 0..255, so (byte) -1 prints as FF.
				sb.append(String.format("%02X", x & 0xFF));
			}
		}
		return sb.toString();
	}

	//是否有可用网络
	//Whether a network connection is active
	public static boolean isNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
