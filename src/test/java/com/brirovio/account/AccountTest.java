package com.brirovio.account;


import com.brirovio.AppTest;
import com.brirovio.activity.MainActivity;
import com.brirovio.utils.PrefUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Small helpers of the account tests. */
abstract class AccountTest extends AppTest {

	static String pref(String key) {
		// A missing key reads as "", so a cleared key and one never set look the same.
		return PrefUtils.getString(RuntimeEnvironment.getApplication(), key, "");
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Signs in, opens MainActivity and waits until its requests have been answered. */
	static ActivityController<MainActivity> openMain(String mobile) {
		// Every account used here signs in with the password "123456".
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, signIn(mobile, "123456")).setup();
		answered();
		return main;
	}

	/** Waits until the requests sent have been answered. */
	static void answered() {
		// A request counts as answered once no thread named "xutils-http" is alive.
		idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("xutils-http")));
		idleUntil(() -> true); // the answers the last threads posted
	}
}
