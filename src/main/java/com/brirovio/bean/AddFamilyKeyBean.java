/*
 * Reply holding a message, a status code and a list of family-key entries.
 */
package com.brirovio.bean;

import java.util.List;

public class AddFamilyKeyBean {

	public String message;
	public String status_code;
	public List<DataBean> data;

	public static class DataBean {

		public String name;
		public int status;
		public String headrImage;
		public String start_date;
		public String end_date;
		public String id;
		private String headurl;
		public String type;
		public String community_id;
		public String community_name;

		public String addTime;
		public String phoneNum;
		/**
		 * Starts true. A Gson parse keeps that value when the JSON has no isOpen key, because the
		 * no-arg constructor runs.
		 */
		private boolean isOpen = true;

		public boolean isOpen() {
			return isOpen;
		}

		public void setOpen(boolean open) {
			isOpen = open;
		}
	}
}
