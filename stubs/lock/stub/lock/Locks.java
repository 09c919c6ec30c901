// Lock stand-in for tests: the door locks of stubs/server/data.txt, which of them are in range, and how a lock answers an open request.
package stub.lock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;

/**
 * The locks are the door lines of the server stand-in's data file
 * ({@code door|doorId|communityId|ssid|mac|pid|serverId|password}); all are in range at the start of
 * each test. A lock checks the door id (serverId) and password of an open request
 * ({@code OPEN|id2|server_id|dataPassword|userId}, '#'-padded) and answers "0" opened,
 * "1" refused (not a well-formed request) or "2" wrong door id or password.
 */
public final class Locks {

	static final class Lock {
		final String doorId, address, serverId, password;
		final boolean ble;

		Lock(String[] f) {
			doorId = f[1];
			address = f[4].toUpperCase().replaceAll("(..)(?!$)", "$1:");
			ble = f[5].toUpperCase().contains("BLZXC") || f[5].toUpperCase().contains("BLZXH");
			serverId = f[6];
			password = f[7];
		}
	}

	private static List<Lock> all;
	private static final Set<String> away = new HashSet<>();
	private static final List<String> opened = new ArrayList<>();
	private static Object owner;

	private Locks() {
	}

	/** Takes the lock with this MAC (12 hex digits, colons optional) out of range for the rest of the test: connecting
	 * fails, scans miss it, and a BLE lock already connected hears no more packets. */
	public static synchronized void takeOutOfRange(String mac) {
		state();
		away.add(norm(mac));
	}

	/** Brings a lock taken out of range back. */
	public static synchronized void bringIntoRange(String mac) {
		state();
		away.remove(norm(mac));
	}

	/** Door ids of the locks opened in this test, in order. */
	public static synchronized List<String> opened() {
		state();
		return new ArrayList<>(opened);
	}

	/** The locks in range; only the BLE ones when bleOnly. */
	static synchronized List<Lock> inRange(boolean bleOnly) {
		state();
		List<Lock> out = new ArrayList<>();
		for (Lock l : all) {
			if (!away.contains(l.address) && (l.ble || !bleOnly)) {
				out.add(l);
			}
		}
		return out;
	}

	/** The lock at this address if it is in range and of that kind (BLE or classic), else null. */
	static Lock reachable(String address, boolean ble) {
		for (Lock l : inRange(false)) {
			if (l.address.equalsIgnoreCase(address) && l.ble == ble) {
				return l;
			}
		}
		return null;
	}

	/** The lock's status for an open request (ASCII, '#'-padded). */
	static synchronized String answer(Lock lock, String request) {
		String[] f = request.replaceAll("#+$", "").split("\\|", -1);
		if (f.length != 5 || !f[0].equals("OPEN") || !f[1].matches("\\d{8}")) {
			return "1";
		}
		if (!f[2].equals(lock.serverId) || !f[3].equals(lock.password)) {
			return "2";
		}
		state();
		opened.add(lock.doorId);
		return "0";
	}

	private static String norm(String mac) {
		return mac.replace(":", "").toUpperCase().replaceAll("(..)(?!$)", "$1:");
	}

	// Loads the data file once; starts each test (a new Application) with every lock in range.
	private static void state() {
		if (all == null) {
			all = new ArrayList<>();
			try {
				for (String line : Files.readAllLines(Paths.get("stubs/server/data.txt"), StandardCharsets.UTF_8)) {
					String[] f = line.trim().split("\\|", -1);
					if (f.length == 8 && f[0].equals("door")) {
						all.add(new Lock(f));
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("lock stand-in: cannot read stubs/server/data.txt", e);
			}
		}
		if (owner != RuntimeEnvironment.getApplication()) {
			owner = RuntimeEnvironment.getApplication();
			away.clear();
			opened.clear();
		}
	}
}
