/*
 * Holds a key list reply: a message, a status code, and a list of communities, each with its key
 * strings and an open flag.
 */
package com.brirovio.bean;

import java.util.List;

public class MeKeyBean {

	public String message;
	public String status_code;
	public List<DataBean> data;

	public static class DataBean {
		private String communityName;
		private List<String> keys;
		/**
		 * Starts true for each new entry; only setOpen changes it.
		 */
		private boolean isKeyOpen = true;

		public String getCommunityName() {
			return communityName;
		}

		public List<String> getKeys() {
			return keys;
		}

		public boolean isKeyOpen() {
			return isKeyOpen;
		}

		public void setOpen(boolean open) {
			isKeyOpen = open;
		}
	}
}
