package com.dalretec.miaodou.sdk.core.bluetooth;

public class DeviceDependency {

	//能快速重连BLE的机型保留GATT连接; 未知有此类机型, 故出错后总是关闭
	//Devices that reconnect BLE quickly keep their GATT connection; none is known, so it is always
	//closed after an error
	public static boolean isQuickReconnectDevice() {
		// A constant; no device check is made.
		return false;
	}
}
