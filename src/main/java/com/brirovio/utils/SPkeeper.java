package com.brirovio.utils;

/**
 * The strings themselves are the stored keys; changing one orphans saved values.
 */
public class SPkeeper {
	//当前首页选中的小区的id
	String CHECKED_COMMUNITY_ID="首页选中的小区ID";//get and set the ID in the sharedpreferences
	//当前首页选中的小区的名字
	String HOME_COMMUNITY_NAME="首页选中的小区名字";//get and set the name in the sharedpreferences
	//当前选中的能够获取钥匙的小区
	String CurrentCommunity = "当前选中能够获取钥匙的小区";//get and set the current keys community
}
