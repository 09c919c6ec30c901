/*
 * Drives the static door-lock agent end to end under Robolectric. Each test signs in to the test
 * server over HTTP, turns the returned key strings into keys with makeVirtualKey, and acts on them
 * while the Bluetooth shadows play the locks. Every listener callback is appended to heard as a
 * short text. hear() idles the main looper until the expected events arrive, compares them in
 * order and clears the list, so each test is a chain of act-then-hear steps. Locks.opened() and
 * the server's upload lists confirm what actually reached a lock or the server.
 */
package com.dalretec.miaodou.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brirovio.AppTest;
import com.brirovio.bean.KeyInfoBean;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.dao.FileHelper;
import com.dalretec.miaodou.sdk.core.dao.RecordsCache;
import com.dalretec.miaodou.sdk.core.model.BigSurprise;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import stub.lock.Locks;

/**
 * The door-lock SDK as HomeFragment drives it: init and registerBluetooth with the activity, keys made from the
 * server's key strings, then opening, scanning, shaking and surprises, against the lock and server stand-ins.
 * Community 1 has the BLE lock 1101 (0C1A2B3C4D01) and the classic lock 1102 (0C1A2B3C4D02).
 */
public class MiaodouKeyAgentTest extends AppTest {

	/**
	 * Events in arrival order. Because hear() compares the whole list, an event left over from one
	 * step makes the next hear() fail.
	 */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * The two-argument onError records nothing, so errors reported through it never appear in
	 * heard.
	 */
	private final MDActionListener listener = new MDActionListener() {
		public void findAvaliableKey(MDVirtualKey key) {
			heard.add("found " + key.id + (key.openNoPassword ? " without password" : ""));
		}

		public void onComplete(int action, MDVirtualKey key) {
			heard.add("opened " + key.id);
		}

		public void onError(int action, int errCode) {
		}

		public void onError(int action, int errCode, MDVirtualKey key) {
			// Recorded as "action errCode", for example "1008 -2004" when the lock is out of range
			// at connect time.
			heard.add(action + " " + errCode);
		}

		public void onDisconnect() {
			heard.add("disconnected");
		}

		public void onOpendoorGetSurpirsed(List<BigSurprise> surprises) {
			for (BigSurprise surprise : surprises) {
				heard.add(surprise.title);
			}
		}

		public void scaningDevices() {
			heard.add("scanning");
		}
	};
	private Application app;
	private Activity activity;
	private Sensor accelerometer;

	@Before
	public void startAgent() {
		app = RuntimeEnvironment.getApplication();
		// Bluetooth is on and BLE is present by default. Tests that need either one missing turn
		// it off themselves.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer must be registered before init so that shake() has listeners to reach.
		shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		// The agent's state is static: start each test from the same one, with a pre-scan that finds nothing.
		MiaodouKeyAgent.keyList = null;
		MiaodouKeyAgent.setBleScan(false);
		MiaodouKeyAgent.setNeedSensor(false);
		MiaodouKeyAgent.setNeedSurprise(false);
		MiaodouKeyAgent.init(activity);
		MiaodouKeyAgent.registerBluetooth(activity);
		MiaodouKeyAgent.setMDActionListener(listener);
		// Runs what init and registerBluetooth posted, so no work is left pending when the test
		// begins.
		idle();
	}

	@After
	public void stopAgent() {
		MiaodouKeyAgent.unregisterMiaodouAgent();
	}

	@Test
	public void serverKeysBecomeKeysOfTheirLockKindAndALapsedOneIsRefused() throws IOException {
		// The server lists community 1's BLE key (type 4) first and the classic key (type 3)
		// second. Later tests rely on that order.
		List<MDVirtualKey> keys = keys("13800000001", "1");
		MDVirtualKey ble = keys.get(0), classic = keys.get(1);
		assertEquals(Arrays.asList("11010001", "10001", "246810", "0C1A2B3C4D01", 4, false),
				Arrays.asList(ble.id2, ble.server_id, ble.dataPassword, ble.address, ble.type, ble.invalid));
		assertEquals(Arrays.asList("11020001", "10002", "135790", "0C1A2B3C4D02", 3, false),
				Arrays.asList(classic.id2, classic.server_id, classic.dataPassword, classic.address, classic.type, classic.invalid));
		// 赵强's tenant share for community 4 ended on 2020-01-31
		String lapsed = keyIds("13800000004", "4").get(0);
		// The lapsed key is already marked invalid when made. Opening it by its string reports
		// "1008 -2018", and no lock answers.
		assertTrue(MiaodouKeyAgent.makeVirtualKey(activity, "13800000004", "门", "清明苑", lapsed).invalid);
		MiaodouKeyAgent.openDoor(activity, "13800000004", "门", "清明苑", lapsed);
		hear("1008 -2018");
		assertTrue(Locks.opened().isEmpty());
	}

	@Test
	public void aKeyOpensOnItsLastDayAndIsRefusedAfterIt() throws IOException {
		String classic = keyIds("13800000001", "1").get(1);
		LocalDate today = LocalDate.now();
		// With the last-day field set to today the key still opens. The classic lock closes the
		// link after its reply, hence "disconnected".
		MiaodouKeyAgent.openDoor(activity, "13800000001", "门", "金水花园", lastDay(classic, today));
		hear("opened 11020001", "disconnected");
		MDVirtualKey lapsed = MiaodouKeyAgent.makeVirtualKey(activity, "13800000001", "门", "金水花园",
				lastDay(classic, today.minusDays(1)));
		assertTrue(lapsed.invalid);
		MiaodouKeyAgent.openDoor(lapsed);
		hear("1008 -1000");
		// Only the first open reached a lock.
		assertEquals(Arrays.asList("1102"), Locks.opened());
	}

	@Test
	public void bleAndClassicLocksOpenAndEachOpenIsUploaded() throws IOException {
		for (MDVirtualKey key : keys("13800000001", "1")) {
			MiaodouKeyAgent.openDoor(key);
			// Only the classic open is followed by "disconnected", because only the classic lock
			// hangs up after answering.
			hear(key.type == 4 ? new String[] { "opened " + key.id } : new String[] { "opened " + key.id, "disconnected" });
		}
		assertEquals(Arrays.asList("1101", "1102"), Locks.opened());
		// Uploads finish asynchronously, so this polls until both arrived and the local record
		// cache is empty.
		idleUntil(() -> server.openRecords().size() == 2 && new RecordsCache(app).getAllRecordsList().isEmpty());
		// Compared as a set, so upload order does not matter. Each entry is "keyId result userId",
		// for example "11010001 1 13800000001".
		assertEquals(new HashSet<String>(Arrays.asList("11010001 1 13800000001", "11020001 1 13800000001")), records());
	}

	@Test
	public void opensOfflineAreFiledAndUploadedAtTheNextInitAndFirstUseIsReportedOnce() throws IOException {
		List<MDVirtualKey> keys = keys("13800000001", "1");
		// Making the keys reports first use once, with the app key shown.
		idleUntil(() -> server.firstUses().size() == 1);
		assertEquals("xiaoer-community-door", server.firstUses().get(0).get("appKey").getAsString());
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network, each open below must be filed locally: one record id per open in
		// RecordsCache, each with its own file.
		shadowOf(network).setActiveNetworkInfo(null);
		MiaodouKeyAgent.openDoor(keys.get(0));
		hear("opened 11010001");
		MiaodouKeyAgent.openDoor(keys.get(1));
		hear("opened 11020001", "disconnected");
		List<String> ids = new RecordsCache(app).getAllRecordsList();
		assertEquals(2, ids.size());
		for (String id : ids) {
			assertTrue(new FileHelper(app, id).bIsFileExist());
		}
		assertTrue(server.openRecords().isEmpty());

		shadowOf(network).setActiveNetworkInfo(online);
		// The next init uploads the filed opens and deletes their files, but does not report first
		// use a second time.
		MiaodouKeyAgent.init(activity);
		idleUntil(() -> new RecordsCache(app).getAllRecordsList().isEmpty());
		for (String id : ids) {
			assertFalse(new FileHelper(app, id).bIsFileExist());
		}
		assertEquals(new HashSet<String>(Arrays.asList("11010001 1 13800000001", "11020001 1 13800000001")), records());
		assertEquals(1, server.firstUses().size());
	}

	@Test
	public void preScanAndScanDevicesFindTheKeysLockOrReportItMissing() throws IOException {
		List<MDVirtualKey> keys = keys("13800000001", "1");
		for (MDVirtualKey key : keys) {
			boolean ble = key.type == 4;
			// A BLE key gets a BLE pre-scan; a classic key gets classic discovery.
			MiaodouKeyAgent.setBleScan(ble);
			// The pre-scan looks for this one key only.
			MiaodouKeyAgent.keyList = Collections.singletonList(key);
			MiaodouKeyAgent.registerBluetooth(activity);
			idle();
			// Finding the key in the pre-scan tells the listener nothing until scanDevices asks
			// for it.
			assertTrue(heard.isEmpty());
			// the pre-scan's key, under 30 s old, is reported without a new scan
			Locks.takeOutOfRange(key.address);
			MiaodouKeyAgent.scanDevices();
			hear("found " + key.id + " without password");
			// called while the pre-scan runs, scanDevices reports the scan, which ends without the lock
			MiaodouKeyAgent.registerBluetooth(activity);
			MiaodouKeyAgent.scanDevices();
			if (ble) {
				// The BLE scan is given 10 s of main-looper time to end. Classic discovery ends as
				// soon as its posted task runs.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			}
			hear("scanning", "1009 -2009");
			// Restores range for the next key's turn.
			Locks.bringIntoRange(key.address);
		}
	}

	@Test
	public void aShakeScansAndOpensALockInRangeWhoseKeyNeedsNoPassword() throws IOException {
		MiaodouKeyAgent.keyList = keys("13800000001", "1");
		MiaodouKeyAgent.setNeedSensor(true);
		// An x reading of 9.8 does not count as a shake. Both 20 and -20 do, so the sign does not
		// matter.
		shake(9.8f);
		idle();
		assertTrue(heard.isEmpty());
		shake(20f);
		hear("scanning", "opened 11010001");
		// With the BLE lock away, the next shake's scan finds the classic lock instead.
		Locks.takeOutOfRange("0C1A2B3C4D01");
		shake(-20f);
		hear("scanning", "opened 11020001", "disconnected");
		assertEquals(Arrays.asList("1101", "1102"), Locks.opened());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		shake(20f);
		// With Bluetooth off, a shake reports an error instead of scanning.
		hear("1008 -2013");
	}

	@Test
	public void theCommunitysSurprisesReachTheListener() throws IOException {
		MiaodouKeyAgent.setNeedSurprise(true);
		// Surprises reach the listener only after setNeedSurprise(true). Titles arrive in the
		// server's order.
		MiaodouKeyAgent.getSurprise("13800000001", "金水花园", String.valueOf(System.currentTimeMillis()));
		hear("端午节礼包", "停车券");
		// a query value with a space, and a reply in the charset its header names
		answerAll("{\"status\":\"1\",\"data\":[{\"id\":\"9\",\"title\":\"中秋月饼\"}]}", Charset.forName("GBK"));
		// The space in this time value must be encoded in the query, and the GBK reply must be
		// decoded by the charset its header names.
		MiaodouKeyAgent.getSurprise("13800000001", "金水花园", "2024-06-12 12:00:00");
		hear("中秋月饼");
		// a reply that comes after the agent was unregistered
		MiaodouKeyAgent.unregisterMiaodouAgent();
		MiaodouKeyAgent.getSurprise("13800000001", "金水花园", String.valueOf(System.currentTimeMillis()));
		// Waits for the third "on task done" log, one per getSurprise call, so the reply that
		// arrives after unregistering is handled before the test ends.
		idleUntil(() -> ShadowLog.getLogsForTag("MiaodouKeyAgent").stream().filter(l -> l.msg.equals("on task done")).count() == 3);
	}

	@Test
	public void refusalsAndFailedConnectionsReportTheirCodes() throws IOException {
		List<MDVirtualKey> keys = keys("13800000001", "1");
		MDVirtualKey ble = keys.get(0), classic = keys.get(1);
		// The static unsupported flag is switched back on before the next step.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MiaodouKeyAgent.openDoor(classic);
		hear("1008 -2019");
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MiaodouKeyAgent.openDoor(classic);
		hear("1008 -2002");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Each lock kind reports -2004 when its lock is away at connect time.
		for (MDVirtualKey key : keys) {
			Locks.takeOutOfRange(key.address);
			MiaodouKeyAgent.openDoor(key);
			hear("1008 -2004");
			Locks.bringIntoRange(key.address);
		}
		// the BLE lock leaves range once connected and never answers
		MiaodouKeyAgent.openDoor(ble);
		Locks.takeOutOfRange(ble.address);
		idle();
		assertTrue(heard.isEmpty());
		// The idle() above shows that nothing is reported at once. The -2022 error comes only
		// after 10 s of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		hear("1008 -2022");
		// An empty address fails with -2001 before any connection is tried.
		classic.address = "";
		MiaodouKeyAgent.openDoor(classic);
		hear("1008 -2001");
		assertTrue(Locks.opened().isEmpty());
	}

	@Test
	public void repliesOfBothLockKindsAreParsed() throws IOException {
		// status 2 (wrong door id or password); the classic lock's reply comes in two reads
		for (MDVirtualKey key : keys("13800000001", "1")) {
			// A wrong password makes the lock answer "2", which is reported as -2003.
			key.dataPassword = "000000";
			MiaodouKeyAgent.openDoor(key);
			hear(key.type == 4 ? new String[] { "1008 -2003" } : new String[] { "1008 -2003", "disconnected" });
		}
		// a BLE notification with an index byte other than FF, 03 or 00, or with an unknown status; neither
		// spoils the next open's reply
		MDVirtualKey ble = keys("13800000001", "1").get(0);
		for (byte[] reply : new byte[][] { { '0', 0x01 }, { '7', (byte) 0xFF } }) {
			// Each open first completes normally. The stray notification sent afterwards is then
			// reported as "1008 -2007".
			MiaodouKeyAgent.openDoor(ble);
			hear("opened 11010001");
			notifyFromBleLock(reply);
			hear("1008 -2007");
		}
	}

	/**
	 * A timeout from idleUntil is swallowed so that the equality check reports what was actually
	 * heard. Any event beyond the expected count also fails that check.
	 */
	private void hear(String... events) {
		try {
			idleUntil(() -> heard.size() >= events.length);
		} catch (AssertionError timedOut) {
			// the comparison below shows what was heard
		}
		assertEquals(Arrays.asList(events), heard);
		heard.clear();
	}

	private static void idle() {
		// Runs only tasks already due. Timeouts need idleFor to move the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void shake(float x) {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// Gravity stays at 9.8 on z, and x carries the shake. The event goes to every listener of
		// the accelerometer.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { x, 0, 9.8f }).build(), accelerometer);
	}

	private static void notifyFromBleLock(byte[] value) {
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0C:1A:2B:3C:4D:01"))
				.getBluetoothGatts();
		// The last GATT in the list belongs to the most recent connectGatt, which is the open just
		// made.
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		BluetoothGattCharacteristic notify = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
				.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
		notify.setValue(value);
		// Calls the agent's GATT callback directly, as if the lock had notified on that
		// characteristic.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
	}

	private HashSet<String> records() {
		HashSet<String> records = new HashSet<String>();
		for (JsonObject r : server.openRecords()) {
			records.add(r.get("keyId").getAsString() + " " + r.get("result").getAsInt() + " " + r.get("userId").getAsString());
		}
		return records;
	}

	private static String lastDay(String keyId, LocalDate day) {
		// Key ids are fields joined by "&#", and the tests treat field 1 as the last day. It is
		// replaced in yyyyMMdd form, so "a&#b&#c" becomes "a&#<yyyyMMdd>&#c". An id without "&#"
		// throws here.
		String[] fields = keyId.split("&#");
		fields[1] = day.format(DateTimeFormatter.BASIC_ISO_DATE);
		return String.join("&#", fields);
	}

	/** The keys HomeFragment makes from the server's answer to a signed-in user. */
	private List<MDVirtualKey> keys(String mobile, String communityId) throws IOException {
		KeyInfoBean answer = keyAnswer(mobile, communityId);
		List<MDVirtualKey> keys = new ArrayList<MDVirtualKey>();
		for (KeyInfoBean.DataBean data : answer.data) {
			// The phone number comes from the server's answer, not from the mobile argument.
			keys.add(MiaodouKeyAgent.makeVirtualKey(activity, answer.phoneNum, data.keyName, data.community, data.keyId));
		}
		return keys;
	}

	private static List<String> keyIds(String mobile, String communityId) throws IOException {
		List<String> ids = new ArrayList<String>();
		for (KeyInfoBean.DataBean data : keyAnswer(mobile, communityId).data) {
			ids.add(data.keyId);
		}
		return ids;
	}

	private static KeyInfoBean keyAnswer(String mobile, String communityId) throws IOException {
		// Every test user signs in with the same password. The token is read from the JSON reply.
		String token = JsonParser.parseString(post("login", "mobile=" + mobile + "&password=123456", null))
				.getAsJsonObject().get("token").getAsString();
		// The braces are literal parts of the header value.
		return new Gson().fromJson(post("door/keys/" + communityId, "", "bearer {" + token + "}"), KeyInfoBean.class);
	}

	private static String post(String path, String form, String authorization) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://203.0.113.10/opendoor/public/index.php/api/" + path)
				.openConnection();
		// setDoOutput turns the request into a POST. The form is sent as UTF-8 bytes with no
		// Content-Type set.
		c.setDoOutput(true);
		if (authorization != null) {
			c.setRequestProperty("Authorization", authorization);
		}
		c.getOutputStream().write(form.getBytes(UTF_8));
		// Reading the reply sends the request. HttpURLConnection throws IOException here for an
		// error status.
		return new String(c.getInputStream().readAllBytes(), UTF_8);
	}
}
