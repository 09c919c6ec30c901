/*
 * Drives the app through a scripted walkthrough. start() brings up the BackendStub server as the
 * proxy, sets up the phone's features, opens the launcher activity and runs each step through
 * act(), calling show() after each step. act() finds views with find() and shownDialog() on the
 * top screen or its dialog. It then keeps its own back stack: top, stack, controllers and
 * startedBy together mirror what the system does when one screen starts another or finishes.
 * idle() mixes main-looper clock time with real sleeps so the app's worker threads can answer.
 */
package com.brirovio.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendStub;

/**
 * The app's start: with the back-end stand-in up as the HTTP proxy, Robolectric (the phone) builds the
 * manifest's launcher activity, follows the steps given in -Dsteps (type:id=text, click:id[@n], item:listid=row, search:id,
 * date:pickerid=y-m-d, back, wait:ms,
 * separated by ';'; typing "sms:<mobile>" types the last code the server texted to that phone), and after each
 * writes a screenshot under target/start/ and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * The activity now on screen; find(), shownDialog() and show() all work on it, and act()
	 * replaces it when a screen starts or returns.
	 */
	private Activity top;
	private BackendStub server;
	/**
	 * How many toasts show() has already reported, so each toast is printed once.
	 */
	private int toasts;
	/**
	 * Screens covered by a started one, newest first; one is popped only when the screen above it
	 * finishes without starting another.
	 */
	private final Deque<Activity> stack = new ArrayDeque<Activity>();
	/**
	 * The lifecycle controller of each live activity, removed once that activity is destroyed.
	 */
	private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();
	/**
	 * The intent each activity was built from, handed back as the request intent when its result
	 * reaches the screen below.
	 */
	private final Map<Activity, Intent> startedBy = new HashMap<Activity, Intent>();

	@Test
	public void start() throws Exception {
		server = BackendStub.start(0);
		server.useAsProxy();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// a phone with BLE, an accelerometer and a notification sound at ring volume
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Every media source reports a 500 ms length and no preparation delay, so a sound the app
		// plays can be prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// The manifest's launcher intent; open() loads its activity class from the component name.
		Intent launch = app.getPackageManager()
				.getLaunchIntentForPackage("com.brirovio.xiaoer");
		open(launch);
		show("start");
		// With the default empty string, split gives one empty step, which is skipped, so only the
		// start screen is shown. n counts non-empty steps only, so the screenshots are start.png,
		// 1.png, 2.png and so on.
		String steps = System.getProperty("steps", "");
		int n = 0;
		for (String step : steps.split(";")) {
			if (step.trim().isEmpty()) {
				continue;
			}
			act(step.trim());
			show(++n + " " + step.trim());
		}
		server.stop();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws Exception {
		// Needs an explicit component, which is why act() only follows started intents that have
		// one.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume and makes it visible, so
		// show() finds a laid-out window.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		top = controller.get();
		controllers.put(top, controller);
		startedBy.put(top, intent);
	}

	/** Carries out one step, then follows the app as a phone would: a started screen comes up, a finished one returns. */
	private void act(String step) throws Exception {
		if (step.startsWith("type:")) {
			// The limit of 2 keeps any later '=' in the text: "type:et=a=b" types "a=b". Text
			// starting with "sms:" is swapped for the server's last code to that number.
			String[] p = step.substring(5).split("=", 2);
			((TextView) find(p[0])).setText(p[1].startsWith("sms:") ? server.lastCode(p[1].substring(4)) : p[1]);
		} else if (step.startsWith("click:")) {
			find(step.substring(6)).performClick();
		} else if (step.startsWith("item:")) {
			String[] p = step.substring(5).split("=", 2);
			AdapterView<?> list = (AdapterView<?>) find(p[0]);
			int position = Integer.parseInt(p[1]);
			// Guards against a row number that the adapter does not have.
			if (position >= list.getCount()) {
				throw new IllegalArgumentException("no row " + position + " in " + p[0]);
			}
			// A Spinner takes the row as its selection. Other lists get a click on the row's child
			// view, counted from the first visible row: position 5 with rows 3 onward shown uses
			// child 2.
			if (list instanceof Spinner) {
				list.setSelection(position);
			} else {
				list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
			}
		} else if (step.startsWith("search:")) {
			((TextView) find(step.substring(7))).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		} else if (step.startsWith("date:")) {
			// Splitting on both '=' and '-' gives the id, year, month and day; the month drops by
			// one because DatePicker counts months from zero.
			String[] p = step.substring(5).split("[=-]");
			((DatePicker) find(p[0])).updateDate(Integer.parseInt(p[1]), Integer.parseInt(p[2]) - 1, Integer.parseInt(p[3]));
		} else if (step.startsWith("wait:")) {
			idle(Long.parseLong(step.substring(5)));
		}
		// A showing dialog gets the back press first, as on a phone. Every other step waits 3 s
		// for requests to come back.
		if (step.equals("back")) {
			if (shownDialog() != null) {
				shownDialog().onBackPressed();
			} else {
				top.onBackPressed();
			}
			idle(300); // a second back press can still come within the app's two seconds
		} else {
			idle(3000);
		}
		// getNextStartedActivity consumes the intent, so each start is followed once. A screen
		// that finished while starting the next one is destroyed instead of being kept beneath it.
		Intent next = shadowOf(top).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			if (top.isFinishing()) {
				controllers.remove(top).pause().stop().destroy();
			} else {
				controllers.get(top).pause().stop();
				stack.push(top);
			}
			open(next);
			idle(3000);
		} else if (top.isFinishing() && !stack.isEmpty()) {
			Activity done = top;
			controllers.remove(done).pause().stop().destroy();
			top = stack.pop();
			controllers.get(top).restart();
			shadowOf(top).receiveResult(startedBy.get(done), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			controllers.get(top).resume();
			idle(3000);
		}
	}

	/** The view of that id name on the screen (or its dialog); "name@n" is the n-th of them, as in a list's rows. */
	private View find(String name) {
		String[] p = name.split("@");
		int id = top.getResources().getIdentifier(p[0], "id", "com.brirovio.xiaoer");
		if (id == 0) {
			id = top.getResources().getIdentifier(p[0], "id", "android"); // a dialog's button1, button2
		}
		Dialog dialog = shownDialog();
		// The dialog's tree is searched only when it holds that id; otherwise the activity's
		// window is searched. So an id found in both goes to the dialog.
		View root = dialog != null && dialog.findViewById(id) != null ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
		List<View> found = new ArrayList<View>();
		collectById(root, id, found);
		// n counts from one, so "row@2" returns found.get(1). With no suffix, the first match in
		// depth-first order is returned.
		int n = p.length > 1 ? Integer.parseInt(p[1]) : 1;
		if (found.size() < n) {
			throw new IllegalArgumentException("no view " + name + " on " + top.getClass().getSimpleName());
		}
		return found.get(n - 1);
	}

	/** The dialog the current screen shows, if any. */
	private Dialog shownDialog() {
		// The latest dialog may belong to an earlier screen. Unwrapping its context until top or a
		// plain context is reached filters that out. With no dialog, owner stays null and the
		// check fails before isShowing is called.
		Dialog dialog = ShadowDialog.getLatestDialog();
		Context owner = dialog == null ? null : dialog.getContext();
		while (owner instanceof ContextWrapper && owner != top) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		return owner == top && dialog.isShowing() ? dialog : null;
	}

	private void collectById(View view, int id, List<View> found) {
		if (view.getId() == id) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectById(((ViewGroup) view).getChildAt(i), id, found);
			}
		}
	}

	/** Lets ms pass on the phone's clock, running the main looper while the app's background work comes back. */
	private void idle(long ms) throws InterruptedException {
		// Each 50 ms slice advances the looper clock and also sleeps, so idle(3000) is 60 slices,
		// about 3 s of both clock and real time.
		for (long passed = 0; passed < ms; passed += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	private void show(String title) throws Exception {
		View decor = top.getWindow().getDecorView();
		// Sized from the decor view's laid-out width and height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = shownDialog();
		if (dialog != null) {
			View window = dialog.getWindow().getDecorView();
			// The dialog window is drawn centred: a 720 px wide screen and a 600 px wide dialog
			// shift it 60 px right.
			canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		File dir = new File("target/start");
		dir.mkdirs();
		// Named from the title's first word, "start" or the step number, so a rerun overwrites the
		// same files.
		String file = title.split(" ")[0] + ".png";
		try (FileOutputStream out = new FileOutputStream(new File(dir, file))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> texts = new ArrayList<String>();
		collect(decor, texts);
		if (dialog != null) {
			texts.add("[dialog]");
			collect(dialog.getWindow().getDecorView(), texts);
		}
		System.out.println("== " + title + " : " + top.getClass().getSimpleName() + (top.isFinishing() ? " (finished)" : "")
				+ " (target/start/" + file + ")");
		for (String text : texts) {
			System.out.println("  " + text);
		}
		// Only the latest toast's text is printed, even when several appeared since the previous
		// show().
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	private void collect(View view, List<String> texts) {
		// A hidden or gone view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
			// An empty EditText is listed by its hint in parentheses. Any other empty text is left
			// out, and a view with a positive id is prefixed by its id name.
			CharSequence text = tv.getText().length() == 0 && tv instanceof EditText ? "(" + tv.getHint() + ")" : tv.getText();
			if (text != null && text.length() > 0) {
				texts.add(name + text);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
