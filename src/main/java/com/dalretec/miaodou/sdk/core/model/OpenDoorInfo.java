/*
 * Builds an upload record from a key's identity fields plus the open's outcome, duration,
 * wirelessKey value and the current time.
 */
package com.dalretec.miaodou.sdk.core.model;

import com.dalretec.miaodou.sdk.common.util.CommonInfo;

import java.util.Calendar;

/**
 * One open-door record, uploaded as JSON to the SDK's server.
 */
public class OpenDoorInfo {

	public String appKey;
	public String appPackage;
	public String userId;
	public String community;
	public String keyId;
	//1为开门成功
	//1 is a successful open
	public int result;
	public long timeSpent;
	public int wirelessKey;
	//yyyyMMddHHmmss
	public String openTime;

	/**
	 * key must be non-null; its appKey, appPackage, userId, community and id are copied by
	 * reference, and timespent is stored as given, with no unit conversion.
	 */
	public static OpenDoorInfo createOpenDetailRecord(MDVirtualKey key, int result, long timespent, int wirelessKey) {
		OpenDoorInfo info = new OpenDoorInfo();
		info.appKey = key.appKey;
		info.appPackage = key.appPackage;
		info.userId = key.userId;
		info.community = key.community;
		info.keyId = key.id;
		info.result = result;
		info.timeSpent = timespent;
		info.wirelessKey = wirelessKey;
		info.openTime = CommonInfo.getYMDSMSString(Calendar.getInstance());
		return info;
	}
}
