// Lock stand-in for tests: classic discovery (BluetoothAdapter.startDiscovery) reports the locks in range.
package stub.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * startDiscovery (Bluetooth on) sends, on the main looper, ACTION_FOUND for every lock in range
 * and then ACTION_DISCOVERY_FINISHED, unless the discovery was cancelled first.
 */
@Implements(BluetoothAdapter.class)
public class ShadowLockAdapter extends ShadowBluetoothAdapter {

	@RealObject
	private BluetoothAdapter adapter;

	@Implementation
	protected boolean startDiscovery() {
		if (!isEnabled() || !super.startDiscovery()) {
			return false;
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!isDiscovering()) {
				return;
			}
			Context app = RuntimeEnvironment.getApplication();
			for (Locks.Lock lock : Locks.inRange(false)) {
				// Only EXTRA_DEVICE is put, while Android's ACTION_FOUND also carries EXTRA_CLASS.
				app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
						.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(lock.address)));
			}
			cancelDiscovery();
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		});
		return true;
	}
}
