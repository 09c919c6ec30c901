/*
 * Collects the app key, package, SDK version, device model, OS release and creation time into one
 * object for the first-use report.
 */
package com.dalretec.miaodou.sdk.core.model;

import android.content.Context;
import android.os.Build;

import com.dalretec.miaodou.sdk.common.util.CommonInfo;

import java.util.Calendar;

/**
 * The first-use report, sent once per install.
 */
public class FirstUse {

	public String appKey;
	public String appPackage;
	public String sdkVersion;
	public String model;
	public String osVersion;
	//yyyyMMddHHmmss
	public String time;

	public static FirstUse createFirstRecord(Context context, String appKey) {
		FirstUse first = new FirstUse();
		first.appKey = appKey;
		first.appPackage = context.getPackageName();
		first.sdkVersion = CommonInfo.JARVERSION;
		first.model = Build.MODEL;
		first.osVersion = Build.VERSION.RELEASE;
		// Taken from the device clock at the moment the record is created.
		first.time = CommonInfo.getYMDSMSString(Calendar.getInstance());
		return first;
	}
}
