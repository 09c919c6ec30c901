// Lock stand-in for tests: connecting to a lock in range (RFCOMM socket or GATT) reaches that lock.
package stub.lock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * An RFCOMM socket (serial-port UUID) to a classic lock in range is served by a lock thread: it
 * reads "95A4" + request + "95B4", answers "95A4" + status + "95B4" in two writes, and hangs up.
 * To any other address, or a lock out of range, connect() fails. connectGatt gives a BluetoothGatt served by ShadowLockGatt.
 */
@Implements(BluetoothDevice.class)
public class ShadowLockDevice extends ShadowBluetoothDevice {

	private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		Locks.Lock lock = SERIAL_UUID.equals(uuid) ? Locks.reachable(device.getAddress(), false) : null;
		// Here a lock out of range fails connect() at once, while a real RFCOMM connect to an
		// absent device blocks until it times out.
		if (lock == null) {
			((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(
					new IOException("no lock in range at " + device.getAddress()));
			socket.close();
		} else {
			Thread t = new Thread(() -> serve(lock, socket), "lock " + lock.address);
			t.setDaemon(true);
			t.start();
		}
		return socket;
	}

	@Implementation
	protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
		BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
		ShadowLockGatt.open(gatt, device.getAddress(), Locks.reachable(device.getAddress(), true));
		return gatt;
	}

	// The lock's side of one RFCOMM link; it gives up on a link idle for 15 s.
	private static void serve(Locks.Lock lock, BluetoothSocket socket) {
		ShadowBluetoothSocket s = Shadow.extract(socket);
		InputStream in = s.getOutputStreamSink();
		OutputStream out = s.getInputStreamFeeder();
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!socket.isConnected() && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			String text = "";
			while (socket.isConnected() && System.currentTimeMillis() < end
					&& !(text.length() > 8 && text.startsWith("95A4") && text.endsWith("95B4"))) {
				int n = in.available();
				if (n > 0) {
					byte[] b = new byte[n];
					got.write(b, 0, in.read(b));
					text = new String(got.toByteArray(), StandardCharsets.US_ASCII);
				} else {
					Thread.sleep(10);
				}
			}
			if (socket.isConnected() && text.endsWith("95B4")) {
				String status = Locks.answer(lock, text.substring(4, text.length() - 4));
				out.write("95A4".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(20);
				out.write((status + "95B4").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (IOException | InterruptedException e) {
			// the phone went away
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
