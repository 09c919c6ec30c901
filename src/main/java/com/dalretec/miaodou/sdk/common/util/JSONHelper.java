/*
 * Serializes any object to JSON text, with a new Gson instance each call.
 */
package com.dalretec.miaodou.sdk.common.util;

import com.google.gson.Gson;

public class JSONHelper {

	public static String toJSON(Object o) {
		return new Gson().toJson(o);
	}
}
