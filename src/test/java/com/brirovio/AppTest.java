package com.brirovio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brirovio.activity.MainActivity;
import com.brirovio.activity.MyLoginActivity;
import com.brirovio.xiaoer.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.BackendStub;

/** Base of the job tests: a fresh back-end stand-in as the HTTP proxy, and waiting for answers on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected BackendStub server;
	private HttpServer answering;

	@Before
	public void startServer() throws Exception {
		// Each test gets a fresh server, so sign-ups and password changes do not carry over
		// between tests.
		server = BackendStub.start(0);
		server.useAsProxy();
	}

	@After
	public void stopServer() {
		server.stop();
		// answerAll may have left its own server running.
		stopAnswering();
	}

	private void stopAnswering() {
		if (answering != null) {
			answering.stop(0);
		}
	}

	/** Until server.useAsProxy(), every request gets HTTP 200 and this body, in that charset, from a server of the test's own. */
	protected void answerAll(String body, Charset charset) throws IOException {
		stopAnswering();
		// Port 0 picks any free port. A backlog of 0 means the system default.
		answering = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		answering.createContext("/", ex -> {
			byte[] out = body.getBytes(charset);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=" + charset.name());
			// A length of -1 sends no body for an empty string. A length of 0 would mean a chunked
			// reply.
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		answering.start();
		// Only the port changes, so the proxy host already set must reach the loopback address.
		System.setProperty("http.proxyPort", String.valueOf(answering.getAddress().getPort()));
	}

	/** Idles the main looper until the condition holds; fails after 10 seconds. */
	protected static void idleUntil(BooleanSupplier condition) {
		// The limit counts wall-clock time, not looper time, because replies come from real
		// threads.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// idle() runs only the tasks due now and never advances the looper clock.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is checked before the deadline, so a condition that holds on the last
			// pass still succeeds.
			assertTrue("timed out waiting on the main looper", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Builds the activity that from started last, from the intent it started it with, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T started(Activity from) {
		// This consumes the started intent. It throws if nothing was started.
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** Signs in through the login screen and returns the intent it starts MainActivity with. */
	protected static Intent signIn(String mobile, String password) {
		Activity login = Robolectric.buildActivity(MyLoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.et_login_telnum)).setText(mobile);
		((TextView) login.findViewById(R.id.et_login_pwd)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		// Login finishes only once the server's reply has been handled.
		idleUntil(() -> login.isFinishing());
		Intent main = shadowOf(login).getNextStartedActivity();
		assertTrue(main.getComponent().getClassName().equals(MainActivity.class.getName()));
		return main;
	}
}
