/*
 * Reply listing door-opening records; each entry holds key and community ids and names plus a
 * ctime value.
 */
package com.brirovio.bean;

import java.util.List;

public class OpendoorDetailBean {

	public String message;
	public String status_code;
	public List<DataBean> data;

	public static class DataBean {

		public String communityId;
		public String keyname;
		public String ctime;
		public String id;
		public String communityName;
		public String keyid;
	}
}
