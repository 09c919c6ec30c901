// Stand-in for xUtils 2 written for this project: only what the app calls.
package com.lidroid.xutils.exception;

/** A failed request: no connection, or an answer outside 2xx. */
public class HttpException extends Exception {

	/**
	 * Holds no status code, unlike xUtils, whose getExceptionCode gives it.
	 */
	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
