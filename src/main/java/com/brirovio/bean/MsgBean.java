/*
 * Message-list reply; each entry carries a ctime, id, title, description and content.
 */
package com.brirovio.bean;

import java.util.List;

public class MsgBean {

	public String message;
	public String status_code;
	public List<DataBean> data;

	public static class DataBean {
		public String ctime;
		public String id;
		public String title;
		public String description;
		public String content;
	}
}
