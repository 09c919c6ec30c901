/*
 * Reply listing communities, each with an id, name, address and type.
 */
package com.brirovio.bean;

import java.util.ArrayList;

public class MeCommunityBean {
	public String message;
	public ArrayList<DataBean> data;
	public String status_code;

	public class DataBean {
		public String id;
		public String name;
		public String address;
		public String type;
	}
}
