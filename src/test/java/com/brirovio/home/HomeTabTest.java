/*
 * Covers the home tab through MainActivity. A community is chosen in the Around screen and kept
 * across restarts. The one-tap door opening shows its sound, vibration, lock image and timed
 * reset. Refusals come before and after the server is asked, the labels follow Bluetooth
 * broadcasts, and the shake-to-open switch turns shaking on and off. home signs a mobile in and
 * stores the built MainActivity in main, which the helpers and assertions then read. Tests that
 * need sound, BLE or the accelerometer call phone before home, and opened doors are read back
 * through Locks.opened.
 */
package com.brirovio.home;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirovio.activity.MainActivity;
import com.brirovio.activity.MeSettings;
import com.brirovio.fragment.CopyOfHomeFragment;
import com.brirovio.utils.PrefUtils;
import com.brirovio.xiaoer.R;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stub.lock.Locks;

/** The home tab: choosing the community, opening its door, the Bluetooth state and the shake switch. */
public class HomeTabTest extends ScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Collects the shadow of each MediaPlayer created once phone has installed its listener, in
	 * creation order; sounds.get(0) is the first door sound.
	 */
	private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
	/**
	 * Set by home and replaced when a test rebuilds MainActivity; choose, refusedOpen and
	 * switchAndShake act on whatever it holds at the time.
	 */
	private Activity main;

	/** Signs in and shows the home tab, with Bluetooth on or off. */
	private void home(String mobile, boolean bluetooth) {
		// The adapter state is set before MainActivity is built, so the tab starts with that
		// state; bluetoothStateFollowsTheAdapter reads the off label right after.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
		main = Robolectric.buildActivity(MainActivity.class, signIn(mobile, "123456")).setup().get();
	}

	/** A phone with a notification sound at ring volume, BLE and an accelerometer. */
	private SensorManager phone() {
		// Every media source reports a duration of 500 and no preparation delay, so a player
		// created for the door sound can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Registering the sensor makes getDefaultSensor(TYPE_ACCELEROMETER) return it;
		// switchAndShake sends its readings to listeners through this same manager.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return sensors;
	}

	/** Opens Around from the community row, searches, picks the row and hands the result back. */
	private void choose(String city, String name, int list, String expected) {
		Activity around = follow(main, R.id.ll_change);
		ListView rows = around.findViewById(list);
		Spinner cities = around.findViewById(R.id.sp_city);
		// The city is picked by its index in the R.array.city string array. Idling the main looper
		// runs the selection listener, which stores the city under CurrCity before it is checked.
		cities.setSelection(Arrays.asList(app.getResources().getStringArray(R.array.city)).indexOf(city));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(city, PrefUtils.getString(app, "CurrCity", ""));
		EditText search = around.findViewById(R.id.et_community_name);
		search.setText(name);
		// Starts the search as the keyboard's search key would.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Each list uses its own row layout, so the title view id depends on which list is
		// searched.
		int title = list == R.id.lv_round ? R.id.tv_round_title : R.id.tv_round_title_user;
		// Rows arrive after the search answer, so the wait lasts until the first row shows the
		// expected title, not just until the list is non-empty.
		idleUntil(() -> rows.getCount() > 0 && text(row(rows, 0), title).equals(expected));
		rows.performItemClick(null, 0, 0);
		assertTrue(around.isFinishing());
		// The result code tells which list the row came from: 200 for lv_round, 201 for the user's
		// own lv_round_user.
		assertEquals(list == R.id.lv_round ? 200 : 201, shadowOf(around).getResultCode());
		// Around's result code and intent are handed back to main by hand. That delivery is what
		// updates the tab's community name and stored id.
		shadowOf(main).receiveResult(around.getIntent(), shadowOf(around).getResultCode(), shadowOf(around).getResultIntent());
	}

	@Test
	public void communityIsChosenInAroundAndKept() {
		home("13800000001", false);
		assertEquals("请选择小区", text(main, R.id.tv_home_community_name));
		Activity around = follow(main, R.id.ll_change);
		ListView all = around.findViewById(R.id.lv_round);
		ListView mine = around.findViewById(R.id.lv_round_user);
		// Before any search this account sees 3 communities in the full list and 2 in its own
		// list.
		idleUntil(() -> all.getCount() == 3 && mine.getCount() == 2);
		assertEquals("金水花园", text(row(mine, 0), R.id.tv_round_title_user));

		// Searching the full list picks a community whose stored id is 3. Picking the first row of
		// the user's list with an empty search then stores id 1, replacing it.
		choose("洛阳市", "牡丹", R.id.lv_round, "牡丹小区");
		assertEquals("牡丹小区", text(main, R.id.tv_home_community_name));
		assertEquals("3", PrefUtils.getString(main, "CHECKED_COMMUNITY_ID", ""));
		choose("郑州市", "", R.id.lv_round_user, "金水花园");
		assertEquals("1", PrefUtils.getString(main, "CHECKED_COMMUNITY_ID", ""));

		// A fresh MainActivity built without a sign-in intent still shows the last choice, so the
		// name is read back from stored state.
		Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("金水花园", text(again, R.id.tv_home_community_name));
	}

	@Test
	public void doorOpensWithTheHomeTabEffectsPerTheSettings() throws IOException {
		phone();
		home("13800000001", true);
		// The community id is stored directly instead of being chosen through Around.
		PrefUtils.setString(main, "CHECKED_COMMUNITY_ID", "1");
		main.findViewById(R.id.iv_open_door).performClick();
		idleUntil(() -> text(main, R.id.tv_lock_state).equals("开门成功"));
		// Exactly one lock, "1102", was opened by the tap.
		assertEquals(Arrays.asList("1102"), Locks.opened());
		assertEquals(R.drawable.main_unlock, background(main, R.id.iv_lock_state));
		assertEquals("开门成功", ShadowToast.getTextOfLatestToast());
		assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		// Waits until the server's open-log count for this mobile reaches 31 before moving the
		// clock on.
		idleUntil(() -> server.logCount("13800000001") == 31);
		// Advancing the main looper by 5 seconds lets the delayed reset run, returning the label
		// and lock image to their idle state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("一键开门", text(main, R.id.tv_lock_state));
		assertEquals(R.drawable.main_lock, background(main, R.id.iv_lock_state));

		// Clicking the voice and shake rows flips those two settings. The next opening creates no
		// new player and doesn't vibrate, though it still opens a second door.
		Activity settings = Robolectric.buildActivity(MeSettings.class).setup().get();
		settings.findViewById(R.id.rl_opendoor_voice).performClick();
		settings.findViewById(R.id.rl_phone_shake).performClick();
		main.findViewById(R.id.iv_open_door).performClick();
		idleUntil(() -> Locks.opened().size() == 2 && text(main, R.id.tv_lock_state).equals("开门成功"));
		assertEquals(1, sounds.size());
		assertFalse(shadowOf(vibrator).isVibrating());

		// no keys, or a refusal without identity and keys: the message, and no door (not the last one either)
		refusedOpen("{\"status_code\":\"1\",\"message\":\"该小区还没有门锁\",\"identity\":\"1\",\"data\":[]}", "该小区还没有门锁");
		// The second refusal carries no identity or data. Across both refusals Locks.opened stays
		// at the 2 doors opened before.
		refusedOpen("{\"status_code\":\"-1\",\"message\":\"请先登录\"}", "请先登录");
		assertEquals(2, Locks.opened().size());
	}

	/**
	 * Answers every request with the given body, then taps the door. It returns once the toast
	 * shows the message; callers check the lock list themselves.
	 */
	private void refusedOpen(String answer, String message) throws IOException {
		answerAll(answer, UTF_8);
		main.findViewById(R.id.iv_open_door).performClick();
		idleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theOlderHomeTabShowsARefusalWithoutKeys() throws IOException {
		home("13800000001", true);
		// The older fragment replaces the current tab in R.id.fl, and the looper is idled so its
		// view exists before its switch image is clicked.
		CopyOfHomeFragment older = new CopyOfHomeFragment();
		((MainActivity) main).getSupportFragmentManager().beginTransaction().replace(R.id.fl, older).commit();
		shadowOf(Looper.getMainLooper()).idle();
		older.getView().findViewById(R.id.iv_blue_switch).performClick();
		refusedOpen("{\"status_code\":\"-1\",\"message\":\"请先登录\"}", "请先登录");
		// Neither the switch click nor the refused tap opened any lock.
		assertTrue(Locks.opened().isEmpty());
	}

	@Test
	public void openingRefusesWithoutBluetoothCommunityOrKey() {
		// This mobile signs in with Bluetooth off, so the first tap only toasts and starts the
		// system request to enable Bluetooth.
		home("13800000006", false);
		main.findViewById(R.id.iv_open_door).performClick();
		assertEquals("请先打开蓝牙", ShadowToast.getTextOfLatestToast());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		main.findViewById(R.id.iv_open_door).performClick();
		// With Bluetooth on but no stored community, the tap stops at the community check.
		assertEquals("请先选择小区", ShadowToast.getTextOfLatestToast());

		PrefUtils.setString(main, "CHECKED_COMMUNITY_ID", "1");
		main.findViewById(R.id.iv_open_door).performClick();
		// For this account in community 1 the tap opens the visitor dialog. Its submit button
		// checks the name first, then the owner's phone, before notifying.
		idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_vistor_name) != null);
		Dialog visitor = ShadowDialog.getLatestDialog();
		visitor.findViewById(R.id.dialog_btn_submit).performClick();
		assertEquals("请输入您的名字", ShadowToast.getTextOfLatestToast());
		((TextView) visitor.findViewById(R.id.et_vistor_name)).setText("陈静");
		visitor.findViewById(R.id.dialog_btn_submit).performClick();
		assertEquals("请输入业主手机号", ShadowToast.getTextOfLatestToast());
		((TextView) visitor.findViewById(R.id.et_owner_phone)).setText("13800000001");
		visitor.findViewById(R.id.dialog_btn_submit).performClick();
		idleUntil(() -> "已通知业主，请等待业主开门".equals(ShadowToast.getTextOfLatestToast()));
		// A successful notify dismisses the visitor dialog.
		assertFalse(visitor.isShowing());

		// A second account: its key in community 1 is disabled, and community 4 ends in the
		// generic failure. The label stays at its idle text and no lock opens.
		home("13800000004", true);
		PrefUtils.setString(main, "CHECKED_COMMUNITY_ID", "1");
		main.findViewById(R.id.iv_open_door).performClick();
		idleUntil(() -> "您在该小区的钥匙已被禁用".equals(ShadowToast.getTextOfLatestToast()));
		PrefUtils.setString(main, "CHECKED_COMMUNITY_ID", "4");
		main.findViewById(R.id.iv_open_door).performClick();
		idleUntil(() -> "开门失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("一键开门", text(main, R.id.tv_lock_state));
		assertTrue(Locks.opened().isEmpty());

		PrefUtils.setString(app, "login_token", "expired"); // the server refuses the session: 401 reaches onFailure
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.iv_open_door).performClick();
		idleUntil(() -> "服务器连接失败,请重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void bluetoothStateFollowsTheAdapter() {
		home("13800000001", false);
		assertEquals("蓝牙未开启", text(main, R.id.tv_blue_switch_text));
		// A STATE_ON broadcast changes both the switch label and the lock connection label; the
		// STATE_OFF broadcast below reverts both.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		idleUntil(() -> text(main, R.id.tv_blue_switch_text).equals("蓝牙已开启"));
		assertEquals("门锁已连接", text(main, R.id.tv_bluestatetext));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		idleUntil(() -> text(main, R.id.tv_blue_switch_text).equals("蓝牙未开启"));
		assertEquals("门锁未连接", text(main, R.id.tv_bluestatetext));
	}

	/** Clicks the settings' shake-to-open switch, goes back to the home tab and shakes the phone. */
	private void switchAndShake(Activity settings, SensorManager sensors) {
		// Toggles the shake setting, then switches to the me tab and back to home. After a
		// 5-second idle, one accelerometer reading of 20 on the x axis is sent to every listener.
		settings.findViewById(R.id.rl_move_door).performClick();
		main.findViewById(R.id.rb_me).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.rb_home).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
				.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 20, 0, 0 }).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shakeSwitchTurnsShakeToOpenOffAndOn() {
		SensorManager sensors = phone();
		home("13800000001", true);
		PrefUtils.setString(main, "CHECKED_COMMUNITY_ID", "1");
		main.findViewById(R.id.iv_open_door).performClick();
		// A tap opens the first door before any shaking starts.
		idleUntil(() -> Locks.opened().size() == 1);
		Activity settings = Robolectric.buildActivity(MeSettings.class).setup().get();
		// The first toggle turns shake-to-open off, so the shake neither vibrates nor opens a
		// door. The second toggle turns it on again, and the shake opens lock "1101".
		switchAndShake(settings, sensors);
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		switchAndShake(settings, sensors);
		idleUntil(() -> Locks.opened().size() == 2);
		assertEquals("1101", Locks.opened().get(1));
		idleUntil(() -> text(main, R.id.tv_lock_state).equals("开门成功"));
	}
}
