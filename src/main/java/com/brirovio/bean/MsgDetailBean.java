/*
 * Holds a message detail reply: a message string and one item's title, content and time.
 */
package com.brirovio.bean;

public class MsgDetailBean {

	public String message;
	public DataBean data;

	public static class DataBean {
		public String title;
		public String content;
		public String ctime;
	}
}
