/*
 * Exposes the key expiry check in the protocol package, passing the key straight to KeyUtil.
 */
package com.dalretec.miaodou.sdk.core.protocol;

import com.dalretec.miaodou.sdk.common.util.KeyUtil;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

public class MDNativeKeyUtil {

	//与KeyUtil.isDelay同一规则
	//The same rule as KeyUtil.isDelay
	public static boolean isDelay(MDVirtualKey key) {
		return KeyUtil.isDelay(key);
	}
}
