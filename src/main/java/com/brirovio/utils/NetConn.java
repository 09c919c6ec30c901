/*
 * Passes the network availability check on to AppUtil.isNetwork.
 */
package com.brirovio.utils;

import android.content.Context;

import com.dalretec.miaodou.sdk.common.util.AppUtil;

public class NetConn {

	/**
	 * 是否有可用的网络连接
	 */
	public static boolean isNetwork(Context context) {
		return AppUtil.isNetwork(context);
	}
}
