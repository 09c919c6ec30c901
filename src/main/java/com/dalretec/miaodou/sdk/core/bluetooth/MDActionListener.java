package com.dalretec.miaodou.sdk.core.bluetooth;

import com.dalretec.miaodou.sdk.core.model.BigSurprise;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.List;

/**
 * What the app hears from MiaodouKeyAgent, always on the main thread.
 */
public interface MDActionListener {

	//找到可用的key
	//An available key was found
	void findAvaliableKey(MDVirtualKey key);

	//开门完成
	//The door opened
	void onComplete(int action, MDVirtualKey virtualKey);

	/**
	 * The three-argument form also names the key involved.
	 */
	void onError(int action, int errCode);

	void onError(int action, int errCode, MDVirtualKey virtualKey);

	void onDisconnect();

	/**
	 * The surprises handed out for this open.
	 */
	void onOpendoorGetSurpirsed(List<BigSurprise> surprises);

	//开始扫描设备
	//Scanning for devices began
	void scaningDevices();
}
