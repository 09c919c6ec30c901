/*
 * Builds a new Apache DefaultHttpClient on every call; nothing is cached or shared.
 */
package com.dalretec.miaodou.sdk.common.httprequest;

import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientFactory {

	@SuppressWarnings("deprecation")
	public static DefaultHttpClient create() {
		return new DefaultHttpClient();
	}
}
