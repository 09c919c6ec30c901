/*
 * Holds SDK-wide constants, a shared toast flag and a helper that formats a Calendar as a compact
 * timestamp string.
 */
package com.dalretec.miaodou.sdk.common.util;

import java.util.Calendar;

public class CommonInfo {
	
	public static final String JARVERSION = "1.1.2.160627";

	/**
	 * Public and not final, so any code in the process can switch it at run time.
	 */
	public static boolean bToastNeed = true;
	public static final String SERVER_URL = "http://203.0.113.30/miaodou/api";
	
	//将时间格式化为 yyyyMMddHHmmss 字符串
    public static final String getYMDSMSString(Calendar ca)
    {
        // Calendar.MONTH counts from zero, hence the +1, and each field under 10 gets a leading
        // zero while the year is not padded. Example: month index 2, day 5, hour 9, minute 7 and
        // second 3 append 03, 05, 09, 07 and 03 after the year.
        return (new StringBuilder())
                .append(Integer.toString(ca.get(Calendar.YEAR)))
                .append(ca.get(Calendar.MONTH) + 1 < 10 ? (new StringBuilder()).append("0").append(ca.get(Calendar.MONTH) + 1).toString() : Integer.valueOf(ca.get(Calendar.MONTH) + 1))
                .append(ca.get(Calendar.DAY_OF_MONTH) < 10 ? (new StringBuilder()).append("0").append(ca.get(Calendar.DAY_OF_MONTH)).toString() : Integer.valueOf(ca.get(Calendar.DAY_OF_MONTH)))
                .append(ca.get(Calendar.HOUR_OF_DAY) < 10 ? (new StringBuilder()).append("0").append(ca.get(Calendar.HOUR_OF_DAY)).toString() : Integer.valueOf(ca.get(Calendar.HOUR_OF_DAY)))
                .append(ca.get(Calendar.MINUTE) < 10 ? (new StringBuilder()).append("0").append(ca.get(Calendar.MINUTE)).toString() : Integer.valueOf(ca.get(Calendar.MINUTE)))
                .append(ca.get(Calendar.SECOND) < 10 ? (new StringBuilder()).append("0").append(ca.get(Calendar.SECOND)).toString() : Integer.valueOf(ca.get(Calendar.SECOND)))
                .toString();
    }
}
