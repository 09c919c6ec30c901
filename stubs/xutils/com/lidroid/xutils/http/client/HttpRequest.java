// Stand-in for xUtils 2 written for this project: only what the app calls.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		/**
		 * Only three methods here; xUtils also lists DELETE, HEAD and others.
		 */
		GET, POST, PUT
	}
}
