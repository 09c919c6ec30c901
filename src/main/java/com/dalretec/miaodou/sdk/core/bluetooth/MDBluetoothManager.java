/*
 * Finds door locks over Bluetooth and talks to them. A scan looks for a device whose MAC equals a
 * key's address and reports the matching key. The caller then opens one of two links: a classic
 * RFCOMM link, run by a ClassicLink thread that reads the socket, or a GATT connection that writes
 * packets to one characteristic and receives notifications from another. The fields scanKeys, link
 * and gatt mark what is current, and callbacks from an ended scan, a closed link or a replaced
 * BluetoothGatt are dropped by checking them. Starting a scan or a connection first ends the
 * earlier one of that kind.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth for the SDK: scans for the keys' locks, classic (cj) RFCOMM connections and BLE
 * (NRF/CSR) GATT connections. Every BluetoothListener call is made on the main thread.
 */
public class MDBluetoothManager {

	private static final String TAG = "MDBluetoothManager";
	//串口服务
	//Serial port service
	private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final UUID NRF_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID NRF_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID NRF_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * After this many milliseconds scanTimeout ends the scan as not found, unless a match or the
	 * discovery-finished broadcast ended it sooner.
	 */
	private static final int SCAN_TIME_MS = 10000;
	//not_connected原因: 连接失败, 写入失败
	//not_connected reasons: connecting failed, writing failed
	public static final int ERROR_CONNECT = -2004;
	public static final int ERROR_WRITE = -2005;

	/**
	 * Tied to one application context; when a different one is passed, getInstance stops this
	 * instance's scan, closes both links and replaces it.
	 */
	private static MDBluetoothManager instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothListener listener;
	private boolean receiverRegistered;
	//正在扫描时所找的key, 否则为null
	//The keys the running scan looks for, null when none runs
	private List<MDVirtualKey> scanKeys;
	private boolean scanClassic;
	private ClassicLink link;
	private volatile BluetoothGatt gatt;
	/**
	 * Set on STATE_CONNECTED and reset by close_service_ble; when the link drops, it decides
	 * between disconnected and not_connected(ERROR_CONNECT).
	 */
	private volatile boolean gattConnected;
	/**
	 * Queued NRF packets. The head stays queued while it is being written and is removed only in
	 * onCharacteristicWrite on success or by clearDataList; every access locks the list, since
	 * GATT callbacks run on another thread.
	 */
	private final List<byte[]> writeList = new LinkedList<byte[]>();

	public static synchronized MDBluetoothManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			if (instance != null) {
				instance.cancel_service();
				instance.close_service_ble();
			}
			instance = new MDBluetoothManager(app);
		}
		return instance;
	}

	private MDBluetoothManager(Context context) {
		this.context = context;
		initBluetooth();
	}

	private static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	//BLE可用: 有蓝牙且设备支持BLE
	//BLE is usable when there is an adapter and the device has BLE
	public void initBluetooth() {
		MiaodouKeyAgent.mBLE_enable = adapter() != null
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public void setBTListener(BluetoothListener listener) {
		this.listener = listener;
	}

	public boolean checkBluetoothEnable() {
		BluetoothAdapter a = adapter();
		return a != null && a.isEnabled();
	}

	public void registerReceiver() {
		// The flag keeps the receiver from being registered twice, and keeps unregisterReceiver
		// from being called on a receiver that is not registered, which Android rejects with an
		// exception.
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(receiver, filter);
			receiverRegistered = true;
		}
	}

	public void unregisterReceiver() {
		if (receiverRegistered) {
			context.unregisterReceiver(receiver);
			receiverRegistered = false;
		}
	}

	private void post(Runnable r) {
		handler.post(r);
	}

	private void notConnected(final int why) {
		post(() -> {
			if (listener != null) {
				listener.not_connected(why);
			}
		});
	}

	//连接结束: 连上过时报告disconnected, 否则连接失败
	//A link ended: disconnected when it had connected, else connecting failed
	private void lost(boolean wasConnected) {
		// Runs on the main thread, since each caller posts it.
		if (listener != null) {
			if (wasConnected) {
				listener.disconnected();
			} else {
				listener.not_connected(ERROR_CONNECT);
			}
		}
	}

	//---- 扫描 / scanning ----

	//找MiaodouKeyAgent.keyList中各key的门锁
	//Looks for the locks of MiaodouKeyAgent.keyList
	public void scan() {
		startScan(MiaodouKeyAgent.keyList);
	}

	public void scanItem(MDVirtualKey key) {
		startScan(Collections.singletonList(key));
	}

	private void startScan(List<MDVirtualKey> keys) {
		stopScan();
		// Copies the keys, so later changes to the caller's list do not affect a running scan;
		// with null or no keys the scan matches nothing and ends by timeout or by discovery
		// finishing.
		scanKeys = keys == null ? new ArrayList<MDVirtualKey>() : new ArrayList<MDVirtualKey>(keys);
		// Kept for the whole scan, so stopScan stops the same kind that was started even if
		// bleScan changes meanwhile.
		scanClassic = !BluetoothScan.bleScan;
		// Posted before starting; stopScan removes it on every way the scan ends, including the
		// failed start below.
		handler.postDelayed(scanTimeout, SCAN_TIME_MS);
		boolean started = false;
		if (checkBluetoothEnable()) {
			if (scanClassic) {
				registerReceiver();
				started = adapter().startDiscovery();
			} else {
				BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
				if (scanner != null) {
					scanner.startScan(leScanCallback);
					started = true;
				}
			}
		}
		Logger.LOGI(TAG, "scan started: " + started + (scanClassic ? " classic" : " ble"));
		// With Bluetooth off, discovery refused or no LE scanner, the scan ends at once and
		// not_discovery is posted.
		if (!started) {
			endScan(null);
		}
	}

	//找到的设备地址与某key的门锁地址相同时, 结束扫描并报告该key
	//A found device whose address is a key's lock ends the scan and reports that key
	private void found(BluetoothDevice device) {
		if (scanKeys == null || device == null) {
			return;
		}
		for (MDVirtualKey key : scanKeys) {
			// Colons are dropped and case is ignored on both sides, so a key address
			// "AABBCCDDEEFF" matches a device "aa:bb:cc:dd:ee:ff".
			if (key.address != null && key.address.replace(":", "").equalsIgnoreCase(device.getAddress().replace(":", ""))) {
				key.openNoPassword = AppUtil.isNotEmpty(key.dataPassword);
				// Only the first matching key is reported; endScan nulls scanKeys, so further
				// results from this scan are ignored.
				endScan(key);
				return;
			}
		}
	}

	private void endScan(final MDVirtualKey key) {
		stopScan();
		post(() -> {
			if (listener != null) {
				if (key != null) {
					listener.discovery(key);
				} else {
					listener.not_discovery();
				}
			}
		});
	}

	private void stopScan() {
		handler.removeCallbacks(scanTimeout);
		// A null scanKeys means no scan is running, so calling this again only clears the timeout.
		if (scanKeys != null && checkBluetoothEnable()) {
			if (scanClassic) {
				adapter().cancelDiscovery();
			} else if (adapter().getBluetoothLeScanner() != null) {
				adapter().getBluetoothLeScanner().stopScan(leScanCallback);
			}
		}
		scanKeys = null;
	}

	private final Runnable scanTimeout = () -> endScan(null);

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				// The extra may be null; found ignores a null device.
				found((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
			} else if (scanKeys != null && scanClassic) {
				// The filter admits only ACTION_FOUND and ACTION_DISCOVERY_FINISHED, so this is
				// discovery finishing; it ends a classic scan that is still running as not found.
				// The receiver stays registered between scans, hence the scanKeys check.
				endScan(null);
			}
		}
	};

	private final ScanCallback leScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			found(result.getDevice());
		}
	};

	//停止扫描并断开经典蓝牙连接
	//Stops any scan and closes the classic connection
	public void cancel_service() {
		stopScan();
		if (link != null) {
			// close() sets closed first, so the reader thread's final cleanup reports nothing for
			// a cancelled link.
			link.close();
			link = null;
		}
	}

	public void stop_ble_service() {
		stopScan();
		close_service_ble();
	}

	//断开所有连接
	//Closes every connection
	public void reset_service_ble() {
		close_service_ble();
		cancel_service();
	}

	//---- 经典蓝牙 / classic (cj) ----

	public void connect(String address, MDVirtualKey key) throws IOException {
		// Fails synchronously with IOException; connection errors after this point come to the
		// listener instead.
		if (address == null || !checkBluetoothEnable()) {
			throw new IOException("no bluetooth or no address");
		}
		// Closes any earlier link first; its thread may still be running, but its closed flag
		// keeps it silent.
		cancel_service();
		link = new ClassicLink(adapter().getRemoteDevice(address));
		// The socket is connected and read on the new thread; connected, read_message,
		// disconnected or not_connected come back through the listener.
		link.start();
	}

	public void writeMessage(byte[] data) throws IOException {
		BluetoothSocket socket = link == null ? null : link.socket;
		if (socket == null || !socket.isConnected()) {
			throw new IOException("not connected");
		}
		// Runs on the caller's thread and may block while writing; write_message is posted only
		// after flush returns.
		socket.getOutputStream().write(data);
		socket.getOutputStream().flush();
		wrote(data);
	}

	private void wrote(final byte[] data) {
		post(() -> {
			if (listener != null) {
				listener.write_message(data);
			}
		});
	}

	//连接并读取一个门锁; 关闭后不再报告
	//Connects to one lock and reads it; reports nothing once closed
	private class ClassicLink extends Thread {
		private final BluetoothDevice device;
		/**
		 * Volatile because run() sets it on the link thread while close() reads it from another
		 * thread.
		 */
		private volatile BluetoothSocket socket;
		private volatile boolean closed;

		ClassicLink(BluetoothDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			boolean connected = false;
			try {
				BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
				socket = s;
				// close() may have run before the socket was set and found nothing to close; this
				// check closes the socket here instead of connecting.
				if (closed) {
					s.close();
					return;
				}
				// Blocks until connected; a close() from another thread makes it throw, which ends
				// in the catch.
				s.connect();
				connected = true;
				report(() -> listener.connected());
				InputStream in = s.getInputStream();
				byte[] buf = new byte[1024];
				// read returns -1 at end of stream; an IOException from a closed or lost socket
				// also ends the loop.
				for (int n; (n = in.read(buf)) >= 0; ) {
					// Copied because buf is reused by the next read before the posted report runs.
					final byte[] data = Arrays.copyOf(buf, n);
					report(() -> listener.read_message(data, data.length));
				}
			} catch (IOException e) {
				Logger.LOGE(TAG, "classic link: " + e);
			}
			final boolean wasConnected = connected;
			// Cleanup runs on the main thread and is skipped when close() already ran, so a
			// deliberate close is not reported; link is cleared only if it still refers to this
			// thread.
			post(() -> {
				if (!closed) {
					close();
					if (link == ClassicLink.this) {
						link = null;
					}
					lost(wasConnected);
				}
			});
		}

		private void report(final Runnable r) {
			post(() -> {
				// Checked on the main thread when the report runs, so data read just before a
				// close is dropped.
				if (!closed && listener != null) {
					r.run();
				}
			});
		}

		void close() {
			closed = true;
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				Logger.LOGE(TAG, "close: " + e);
			}
		}
	}

	//---- BLE (NRF / CSR) ----

	public void connectNRF(String address) {
		if (address == null || !checkBluetoothEnable()) {
			notConnected(ERROR_CONNECT);
			return;
		}
		stopScan();
		close_service_ble();
		// Callbacks are matched against gatt, so after close_service_ble or a newer connectNRF the
		// old connection's callbacks are ignored.
		gatt = adapter().getRemoteDevice(address).connectGatt(context, false, gattCallback);
	}

	public void connectCSR(String address) {
		connectNRF(address);
	}

	public void close_service_ble() {
		BluetoothGatt g = gatt;
		// gatt is nulled before the disconnect, so callbacks caused by this disconnect see a
		// different gatt and report nothing.
		gatt = null;
		gattConnected = false;
		clearDataList();
		if (g != null) {
			g.disconnect();
			g.close();
		}
	}

	private BluetoothGattCharacteristic characteristic(UUID uuid) {
		BluetoothGatt g = gatt;
		BluetoothGattService service = g == null ? null : g.getService(NRF_SERVICE);
		return service == null ? null : service.getCharacteristic(uuid);
	}

	//打开通知特征的通知
	//Switches on the notify characteristic's notifications
	public void enableNRF() {
		BluetoothGatt g = gatt;
		BluetoothGattCharacteristic c = characteristic(NRF_NOTIFY);
		if (g == null || c == null) {
			return;
		}
		// This only enables delivery on the phone; writing ENABLE_NOTIFICATION_VALUE to the 0x2902
		// descriptor asks the lock to send notifications.
		g.setCharacteristicNotification(c, true);
		BluetoothGattDescriptor d = c.getDescriptor(CCC_DESCRIPTOR);
		if (d != null) {
			d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			g.writeDescriptor(d);
		}
	}

	public void clearDataList() {
		synchronized (writeList) {
			writeList.clear();
		}
	}

	public void addData2Write(byte[] data) {
		synchronized (writeList) {
			writeList.add(data);
		}
	}

	//依次写入队列中的包, 下一包在onCharacteristicWrite后写
	//Writes the queued packets one after another, the next on onCharacteristicWrite
	public void writeMessageNRF() {
		byte[] next;
		synchronized (writeList) {
			// Peeks without removing; the next packet is written only after onCharacteristicWrite
			// removes this one and calls back here. An empty queue does nothing.
			next = writeList.isEmpty() ? null : writeList.get(0);
		}
		if (next != null && !writeBle(next)) {
			notConnected(ERROR_WRITE);
		}
	}

	public void writeMessageCSR(byte[] data) {
		// Goes out directly, bypassing the queue.
		if (!writeBle(data)) {
			notConnected(ERROR_WRITE);
		}
	}

	private boolean writeBle(byte[] data) {
		BluetoothGatt g = gatt;
		BluetoothGattCharacteristic c = characteristic(NRF_WRITE);
		if (g == null || c == null) {
			return false;
		}
		c.setValue(data);
		// Android returns false when it cannot start the write, for example while another GATT
		// operation is pending.
		if (!g.writeCharacteristic(c)) {
			return false;
		}
		wrote(data);
		return true;
	}

	//回调只处理当前连接; 报告在主线程且仍为当前连接时发出
	//Callbacks handle only the current connection; reports go out on the main thread while it is
	//still current
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		private void report(final BluetoothGatt g, final Runnable r) {
			post(() -> {
				if (g == gatt && listener != null) {
					r.run();
				}
			});
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (g != gatt) {
				return;
			}
			// connected is reported only after service discovery finds the write characteristic,
			// in onServicesDiscovered.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				gattConnected = true;
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Read before close_service_ble resets it; a drop before STATE_CONNECTED is
				// reported as a connect failure.
				final boolean wasConnected = gattConnected;
				close_service_ble();
				post(() -> lost(wasConnected));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			if (g != gatt) {
				return;
			}
			if (status == BluetoothGatt.GATT_SUCCESS && characteristic(NRF_WRITE) != null) {
				report(g, () -> listener.connected());
			} else {
				// A connection without service 0xFFF0 or its write characteristic is closed and
				// reported as ERROR_CONNECT.
				close_service_ble();
				notConnected(ERROR_CONNECT);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			if (g != gatt) {
				return;
			}
			// The failed packet stays at the head of the queue.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				notConnected(ERROR_WRITE);
				return;
			}
			synchronized (writeList) {
				if (!writeList.isEmpty()) {
					writeList.remove(0);
				}
			}
			// Writes the next queued packet, if any.
			writeMessageNRF();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			// Cloned because the characteristic's value can change with the next notification
			// before the posted report runs.
			final byte[] value = c.getValue() == null ? null : c.getValue().clone();
			if (g == gatt && value != null) {
				report(g, () -> listener.read_message(value, value.length));
			}
		}
	};
}
