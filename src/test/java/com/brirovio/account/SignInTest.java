/*
 * Checks sign-in end to end. Valid credentials open MainActivity with a stored token, the account
 * name fetched later, the home fragment and all three tab buttons. Each bad entry, and each reply
 * that isn't JSON, leaves MyLoginActivity open with its own toast, no loading dialog and no next
 * activity.
 */
package com.brirovio.account;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brirovio.activity.MainActivity;
import com.brirovio.activity.MyLoginActivity;
import com.brirovio.fragment.HomeFragment;
import com.brirovio.xiaoer.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AccountTest {

	@Test
	public void signInSavesTheTokenAndOpensTheThreeTabs() {
		// signIn returns the Intent that MainActivity is built with, so the screen starts with the
		// sign-in already under way.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn("13800000001", "123456")).setup().get();
		assertEquals("登录成功", toast());
		assertFalse(pref("login_token").isEmpty());
		// The name is awaited with idleUntil, not asserted at once, because it is stored after the
		// token.
		idleUntil(() -> pref("OLD_NAME").equals("张伟"));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl) instanceof HomeFragment);
		for (int tab : new int[] { R.id.rb_home, R.id.rb_share, R.id.rb_me }) {
			assertTrue(main.findViewById(tab).isShown());
		}
	}

	@Test
	public void signInRefusals() throws Exception {
		MyLoginActivity login = Robolectric.buildActivity(MyLoginActivity.class).setup().get();
		// Each row is mobile, password and expected toast. The rows run from an empty mobile to a
		// wrong password, so each one reaches one check further than the row before.
		String[][] cases = { { "", "123456", "手机号不能为空" }, { "1380000000", "123456", "手机号格式不正确" },
				{ "13800000001", "", "密码不能为空" }, { "13800000001", "12345", "密码至少为6位" },
				{ "13800000001", "654321", "手机号或密码错误" } };
		for (String[] c : cases) {
			type(login, R.id.et_login_telnum, c[0]);
			type(login, R.id.et_login_pwd, c[1]);
			login.findViewById(R.id.btn_login).performClick();
			idleUntil(() -> c[2].equals(toast()));
		}
		// Every request is now answered with a body that isn't JSON. Both the empty body and the
		// HTML page must close the loading dialog and show the same failure toast.
		for (String notJson : new String[] { "", "<html>502 Bad Gateway</html>" }) {
			answerAll(notJson, UTF_8);
			// Only the password is typed again; the mobile field still holds the valid number from
			// the last row of the loop.
			type(login, R.id.et_login_pwd, "123456");
			login.findViewById(R.id.btn_login).performClick();
			idleUntil(() -> !login.mLoading.isShowing());
			assertEquals("网络请求数据失败", toast());
		}
		assertFalse(login.isFinishing() || login.mLoading.isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
