// Lock stand-in for tests: the GATT side of a BLE lock (service fff0, notify fff1, write fff2).
package stub.lock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A BLE lock in range connects (on the main looper) and offers its service; one out of range gives
 * onConnectionStateChange(133, DISCONNECTED). The lock gathers the 17-byte packets written to fff2
 * (16 bytes + index, 0xFF last) and, if notifications were switched on through fff1's 00002902
 * descriptor, answers with one notification: status + 0xFF. A lock taken out of range after the
 * connection hears no more packets, so it never answers.
 */
@Implements(BluetoothGatt.class)
public class ShadowLockGatt extends ShadowBluetoothGatt {

	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothGatt gatt;
	private Locks.Lock lock;
	private BluetoothGattCharacteristic notify;
	private boolean notifying;
	private int packets;
	private final ByteArrayOutputStream request = new ByteArrayOutputStream();

	static void open(BluetoothGatt gatt, String address, Locks.Lock lock) {
		ShadowLockGatt s = Shadow.extract(gatt);
		s.gatt = gatt;
		s.lock = lock;
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		s.notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		s.notify.addDescriptor(new BluetoothGattDescriptor(CCC,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(s.notify);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		s.addDiscoverableService(service);
		s.allowCharacteristicNotification(s.notify);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (s.isClosed()) {
				return;
			}
			if (lock != null) {
				s.notifyConnection(address);
			} else {
				s.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
			}
		});
	}

	@Implementation
	protected boolean writeDescriptor(BluetoothGattDescriptor d) {
		if (lock != null && CCC.equals(d.getUuid()) && d.getCharacteristic() == notify) {
			notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		}
		return super.writeDescriptor(d);
	}

	@Implementation
	protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
		if (lock == null) {
			return super.writeCharacteristic(c);
		}
		// Only 17-byte values for fff2 pass here, while Android's BluetoothGatt also accepts
		// shorter writes to any characteristic that permits writing.
		if (!isConnected() || !WRITE.equals(c.getUuid()) || c.getValue() == null || c.getValue().length != 17) {
			return false;
		}
		receive(c.getValue().clone());
		return super.writeCharacteristic(c);
	}

	private void receive(byte[] packet) {
		if (Locks.reachable(lock.address, true) == null) {
			return;
		}
		int index = packet[16] & 0xFF;
		if (index != 0xFF && index != packets) {
			packets = 0;
			request.reset();
			return;
		}
		request.write(packet, 0, 16);
		packets++;
		if (index == 0xFF) {
			String status = Locks.answer(lock, new String(request.toByteArray(), StandardCharsets.US_ASCII));
			packets = 0;
			request.reset();
			if (notifying) {
				byte[] value = {(byte) status.charAt(0), (byte) 0xFF};
				new Handler(Looper.getMainLooper()).post(() -> {
					if (isConnected()) {
						notify.setValue(value);
						getGattCallback().onCharacteristicChanged(gatt, notify, value);
					}
				});
			}
		}
	}
}
