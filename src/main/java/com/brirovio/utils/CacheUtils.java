package com.brirovio.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 操作Sp的工具类
 */
public class CacheUtils {


	/**
	 * 得到缓存的value
	 * 
	 * @param ctx
	 * @param key
	 *            缓存的key
	 * @return 返回缓存的value
	 */
	public static String getCache(Context ctx, String key) {
		// Every key shares the private "cache" file; a missing key reads as an empty string, the
		// same as a stored empty value.
		SharedPreferences sp = ctx.getSharedPreferences("cache",Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	/**
	 * 缓存数据
	 * 
	 * @param ctx
	 * @param key
	 *            缓存的key
	 * @param value
	 *            缓存的值
	 */
	public static void saveCache(Context ctx, String key, String value) {
		SharedPreferences sp = ctx.getSharedPreferences("cache",Context.MODE_PRIVATE);
		// commit() writes synchronously on the calling thread; its result is ignored.
		sp.edit().putString(key, value).commit();
	}


}
