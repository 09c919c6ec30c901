package com.dalretec.miaodou.sdk.common.httprequest;

/**
 * Result of one HttpRequestSender call: status code, charset and body text.
 */
public class HttpResponseResult {

	public int statusCode;

	public String charset;

	private String content;

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Null until setContent is called.
	 */
	public String getContent() {
		return content;
	}
}
