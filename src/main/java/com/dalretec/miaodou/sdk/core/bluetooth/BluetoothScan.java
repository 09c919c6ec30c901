package com.dalretec.miaodou.sdk.core.bluetooth;

/**
 * Read when each scan starts, so a change applies to the next scan.
 */
public class BluetoothScan {

	//true: 用BLE扫描; false: 用经典蓝牙搜索
	//true: scan with BLE; false: classic discovery
	public static boolean bleScan = false;
}
