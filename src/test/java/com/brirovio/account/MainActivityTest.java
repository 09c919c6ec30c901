/*
 * Checks the main screen after a sign-in against the BackendStub server: signing out from settings
 * clears the saved login, a later refused load keeps the saved profile, the share tab refuses an
 * account without keys, and a second back press exits.
 */
package com.brirovio.account;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.brirovio.activity.MainActivity;
import com.brirovio.activity.MeSettings;
import com.brirovio.activity.MyLoginActivity;
import com.brirovio.fragment.HomeFragment;
import com.brirovio.xiaoer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AccountTest {

	@Test
	public void signOutClearsPrefsAndShowsLogin() throws Exception {
		MainActivity main = openMain("13800000001").get();
		main.findViewById(R.id.rb_me).performClick();
		// One looper pass so the tab switch is applied before the settings row is clicked.
		idleUntil(() -> true);
		main.findViewById(R.id.rl_me_settings).performClick();
		MeSettings settings = started(main);
		settings.findViewById(R.id.btn_settings_exit).performClick();
		// Confirms the sign-out dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(settings::isFinishing);
		for (String key : new String[] { "login_token", "LOGIN_PHONE", "LOGIN_PWD", "OLD_NAME", "OLD_MOBILE" }) {
			assertEquals(key, "", pref(key));
		}
		assertEquals(MyLoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void aRefusalWithoutDataKeepsTheSavedInfo() throws Exception {
		openMain("13800000001");
		// Every request from now on gets a refusal body with no data. The fresh MainActivity below
		// loads against it, and the name saved by the first sign-in must survive.
		answerAll("{\"status_code\":\"-1\",\"message\":\"请先登录\"}", UTF_8);
		Robolectric.buildActivity(MainActivity.class).setup();
		answered();
		assertEquals("张伟", pref("OLD_NAME"));
	}

	@Test
	public void shareTabBlockedWithoutKeysToShare() {
		// Uses the second account, which this test expects to have no keys to share.
		MainActivity main = openMain("13800000002").get();
		main.findViewById(R.id.rb_share).performClick();
		idleUntil(() -> true);
		assertEquals("您没有可以分享的钥匙", toast());
		// The fragment container still holds the home tab.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl) instanceof HomeFragment);
	}

	@Test
	public void secondBackPressExits() {
		MainActivity main = openMain("13800000001").get();
		// No idle between the presses, so the second one comes within the exit window.
		main.onBackPressed();
		assertEquals("再点一次退出", toast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
