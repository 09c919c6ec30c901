package com.brirovio.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendStub;

/**
 * The app's start: with the back-end stand-in up as the HTTP proxy, Robolectric (the phone) builds the
 * manifest's launcher activity, follows the steps given in -Dsteps (type:id=text, click:id, back, wait:ms,
 * separated by ';'), and after each writes a screenshot under target/start/ and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private Activity top;

	@Test
	public void start() throws Exception {
		BackendStub server = BackendStub.start(0);
		server.useAsProxy();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.brirovio.xiaoer");
		open(launch);
		show("start");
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
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		top = Robolectric.buildActivity(type, intent).setup().get();
	}

	private void act(String step) throws Exception {
		if (step.startsWith("type:")) {
			String[] p = step.substring(5).split("=", 2);
			((TextView) find(p[0])).setText(p[1]);
		} else if (step.startsWith("click:")) {
			find(step.substring(6)).performClick();
		} else if (step.equals("back")) {
			top.onBackPressed();
		} else if (step.startsWith("wait:")) {
			idle(Long.parseLong(step.substring(5)));
		}
		idle(3000);
		Intent next = shadowOf(top).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			open(next);
			idle(3000);
		}
	}

	private View find(String name) {
		int id = top.getResources().getIdentifier(name, "id", "com.brirovio.xiaoer");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
			return dialog.findViewById(id);
		}
		return top.findViewById(id);
	}

	/** Runs the main looper while the app's background work (network, locks) comes back, up to ms. */
	private void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private void show(String title) throws Exception {
		View decor = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/start");
		dir.mkdirs();
		String file = title.split(" ")[0] + ".png";
		try (FileOutputStream out = new FileOutputStream(new File(dir, file))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> texts = new ArrayList<String>();
		collect(decor, texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			texts.add("[dialog]");
			collect(dialog.getWindow().getDecorView(), texts);
		}
		System.out.println("== " + title + " : " + top.getClass().getSimpleName() + " (target/start/" + file + ")");
		for (String text : texts) {
			System.out.println("  " + text);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	private void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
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
