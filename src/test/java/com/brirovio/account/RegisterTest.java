/*
 * Checks registering from the login screen. checkCode() gets a texted code from the BackendStub
 * server, accepts the terms and reaches the nickname and password screen, whose success signs in
 * and opens the main screen. Also covers the code button's 60 second countdown, the terms page,
 * and the refusals of each step, including an already registered number.
 */
package com.brirovio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brirovio.activity.MainActivity;
import com.brirovio.activity.MyLoginActivity;
import com.brirovio.activity.RegisterActivity;
import com.brirovio.activity.RegisterNextActivity;
import com.brirovio.activity.XiaoerProtocal;
import com.brirovio.xiaoer.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterTest extends AccountTest {

	/** From the login screen: phone, code, terms, then nickname and password. */
	private RegisterActivity checkCode(String mobile) throws Exception {
		MyLoginActivity login = Robolectric.buildActivity(MyLoginActivity.class).setup().get();
		login.findViewById(R.id.tv_title_register).performClick();
		RegisterNextActivity next = started(login);
		type(next, R.id.et_phone, mobile);
		next.findViewById(R.id.tv_verifyCode).performClick();
		idleUntil(() -> "获取验证码成功".equals(toast()));
		type(next, R.id.et_verifyCode, server.lastCode(mobile));
		// Ticks the terms box; without it the next button is refused.
		next.findViewById(R.id.cb_user_protocal).performClick();
		next.findViewById(R.id.btn_next).performClick();
		idleUntil(next::isFinishing);
		// The code screen has finished; the screen it started is built as the system would.
		return started(next);
	}

	private static void register(RegisterActivity reg, String name, String pwd, String confirm) {
		type(reg, R.id.et_name, name);
		type(reg, R.id.et_pwd, pwd);
		type(reg, R.id.et_confirm_pwd, confirm);
		reg.findViewById(R.id.btn_register).performClick();
	}

	@Test
	public void registerWithTheCheckedCodeSignsIn() throws Exception {
		RegisterActivity reg = checkCode("13900000009");
		register(reg, "新用户", "abcdef", "abcdef");
		// Waits for a started screen rather than a finish, then checks that it is the main screen.
		idleUntil(() -> shadowOf(reg).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		assertEquals("新用户", server.user("13900000009").name);
		assertEquals("abcdef", server.user("13900000009").password);
		// A non-empty token shows that the registration also signed in.
		assertFalse(pref("login_token").isEmpty());
	}

	@Test
	public void codeCountdownAndTerms() throws Exception {
		RegisterNextActivity next = Robolectric.buildActivity(RegisterNextActivity.class).setup().get();
		TextView get = next.findViewById(R.id.tv_verifyCode);
		type(next, R.id.et_phone, "13900000009");
		get.performClick();
		idleUntil(() -> "获取验证码成功".equals(toast()));
		// After a sent code the button shows 60 s and cannot be clicked; advancing the clock 60 s
		// restores it.
		assertEquals("60秒", get.getText().toString());
		assertFalse(get.isClickable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("重新获取", get.getText().toString());
		assertTrue(get.isClickable());
		next.findViewById(R.id.tv_user_protocal_text).performClick();
		XiaoerProtocal terms = started(next);
		// The loaded URL is trimmed before comparing.
		assertEquals("file:///android_asset/xieyi.html", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl().trim());
	}

	@Test
	public void codeRefusals() {
		RegisterNextActivity next = Robolectric.buildActivity(RegisterNextActivity.class).setup().get();
		String[][] getCode = { { "", "手机号不能为空" }, { "1390000000", "手机号码格式错误" }, { "23900000009", "验证码获取失败" } };
		for (String[] c : getCode) {
			type(next, R.id.et_phone, c[0]);
			next.findViewById(R.id.tv_verifyCode).performClick();
			idleUntil(() -> c[1].equals(toast()));
		}
		String[][] check = { { "", "1", "手机号不能为空" }, { "1390000000", "1", "手机号格式不正确" },
				{ "13900000009", "", "验证码不能为空" }, { "13900000009", "1", "请先阅读并同意用户协议" },
				{ "13900000009", "000000x", "验证码错误" } };
		for (String[] c : check) {
			type(next, R.id.et_phone, c[0]);
			type(next, R.id.et_verifyCode, c[1]);
			((CheckBox) next.findViewById(R.id.cb_user_protocal)).setChecked(c[2].equals("验证码错误"));
			next.findViewById(R.id.btn_next).performClick();
			idleUntil(() -> c[2].equals(toast()));
		}
		assertFalse(next.isFinishing());
	}

	@Test
	public void registerRefusals() throws Exception {
		// This number is already registered, so the last row, valid otherwise, is refused by the
		// server.
		RegisterActivity reg = checkCode("13800000002");
		String[][] cases = { { "", "123456", "123456", "昵称不能为空" }, { "李娜", "", "", "密码不能为空" },
				{ "李娜", "12345", "12345", "密码至少为6位" }, { "李娜", "123456", "123457", "两次输入密码不相同，请重新输入" },
				{ "李娜", "123456", "123456", "该手机号已注册" } };
		for (String[] c : cases) {
			register(reg, c[0], c[1], c[2]);
			idleUntil(() -> c[3].equals(toast()));
		}
		// No screen was started and this one stays open; its back button then returns to login.
		assertNull(shadowOf(reg).getNextStartedActivity());
		assertFalse(reg.isFinishing());
		reg.findViewById(R.id.ib_login_back).performClick();
		assertEquals(MyLoginActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
	}
}
