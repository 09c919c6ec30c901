package com.dalretec.miaodou.sdk.common.util;

import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.Calendar;

public class KeyUtil {

	//取src中从begin开始的count个字节, 越界或为空时返回null
	//count bytes of src from begin; null when src is null or the range is empty or out of bounds
	public static byte[] subBytes(byte[] src, int begin, int count) {
		if (src == null || begin < 0 || count <= 0 || begin + count > src.length) {
			return null;
		}
		byte[] out = new byte[count];
		System.arraycopy(src, begin, out, 0, count);
		return out;
	}

	//a后接b, 任一为null时返回另一个
	//a followed by b; either null gives the other
	public static byte[] add(byte[] a, byte[] b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		// Only when both are non-null is a new array made; otherwise the other argument itself is
		// returned.
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	//key的最后有效日(yyyymmdd)已过则为true; 日期缺失或非数字时为false, 与makeVirtualKey一致
	//True once the key's last day (yyyymmdd) is past; a missing or non-numeric time gives false,
	//as in makeVirtualKey
	public static boolean isDelay(MDVirtualKey key) {
		if (key == null || key.time == null) {
			return false;
		}
		Calendar c = Calendar.getInstance();
		// MONTH counts from 0, hence the +1; the 5th of March gives year * 10000 + 305.
		int today = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
		try {
			// The key still opens on its last day; only the days after it count as past.
			return today > Integer.parseInt(key.time.trim());
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
