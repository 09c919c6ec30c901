// Lock stand-in for tests: a BLE scan (BluetoothLeScanner.startScan) reports the BLE locks in range.
package stub.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * After startScan the BLE locks in range each give one onScanResult on the main looper, while the
 * scan still runs.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowLockLeScanner extends ShadowBluetoothLeScanner {

	@Implementation
	protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
		super.startScan(filters, settings, callback);
		new Handler(Looper.getMainLooper()).post(() -> {
			for (Locks.Lock lock : Locks.inRange(true)) {
				if (!getScanCallbacks().contains(callback)) {
					return;
				}
				callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
						BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.address), null, -60,
						SystemClock.elapsedRealtimeNanos()));
			}
		});
	}
}
