// Stand-in for xUtils 2 written for this project: only what the app calls.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** Headers and body parameters (String or File values) of one request. */
public class RequestParams {
	public final Map<String, String> headers = new LinkedHashMap<String, String>();
	public final Map<String, Object> body = new LinkedHashMap<String, Object>();

	/**
	 * A repeated name replaces the earlier value here; xUtils keeps both.
	 */
	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void addBodyParameter(String name, String value) {
		body.put(name, value);
	}

	public void addBodyParameter(String name, File file) {
		body.put(name, file);
	}
}
