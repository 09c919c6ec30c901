package com.dalretec.miaodou.sdk.common.util;

import java.util.Calendar;

public class CommonInfo {
	
	public static final String JARVERSION = "1.1.2.160627";

	public static boolean bToastNeed = true;
	public static final String SERVER_URL = "http://203.0.113.30/miaodou/api";
	
	//将时间格式化为 yyyyMMddHHmmss 字符串
    public static final String getYMDSMSString(Calendar ca)
    {
        return (new StringBuilder())
                .append(Integer.toString(ca.get(1)))
                .append(ca.get(2) + 1 < 10 ? (new StringBuilder()).append("0").append(ca.get(2) + 1).toString() : Integer.valueOf(ca.get(2) + 1))
                .append(ca.get(5) < 10 ? (new StringBuilder()).append("0").append(ca.get(5)).toString() : Integer.valueOf(ca.get(5)))
                .append(ca.get(11) < 10 ? (new StringBuilder()).append("0").append(ca.get(11)).toString() : Integer.valueOf(ca.get(11)))
                .append(ca.get(12) < 10 ? (new StringBuilder()).append("0").append(ca.get(12)).toString() : Integer.valueOf(ca.get(12)))
                .append(ca.get(13) < 10 ? (new StringBuilder()).append("0").append(ca.get(13)).toString() : Integer.valueOf(ca.get(13)))
                .toString();
    }
}
