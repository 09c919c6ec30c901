package com.dalretec.miaodou.sdk.core.bluetooth;

/**
 * What MDBluetoothManager reports to MiaodouKeyAgent, always on the main thread.
 */
public interface BluetoothListener {

	//连接或写入失败
	//Connecting or writing failed
	void not_connected(int why);

	//扫描结束, 未找到key的门锁
	//A scan ended without finding a key's lock
	void not_discovery();

	//已连接的门锁断开
	//A connected lock went away
	void disconnected();

	//扫描找到key的门锁: 参数为那个MDVirtualKey
	//A scan found a key's lock: the argument is that MDVirtualKey
	void discovery(Object discoveredDevice);

	/**
	 * Called after the RFCOMM socket connects (cj), or once discovered services include the write
	 * characteristic (BLE).
	 */
	void connected();

	/**
	 * The bytes just written to the lock.
	 */
	void write_message(byte[] out_message);

	//门锁发来的数据: cj为一次读取的len个字节, NRF为一次通知的全部字节
	//Data from the lock: len bytes of one read (cj), or all bytes of one notification (NRF)
	void read_message(byte[] input_buffer, int len);
}
