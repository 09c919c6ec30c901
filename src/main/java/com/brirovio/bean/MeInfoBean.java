/*
 * Profile reply whose data holds the avatar, name and mobile number.
 */
package com.brirovio.bean;

public class MeInfoBean {


	public String message;
	public String status_code;
	public DataBean data;

	public static class DataBean {

		public String avatar;
		public String name;
		public String mobile;

	}
}
