/*
 * Checks resetting a password from the login screen: a code texted by the BackendStub server
 * changes the password, the new one signs in and the old one is refused. Malformed input, a wrong
 * code and a lost connection each leave the password unchanged with a toast.
 */
package com.brirovio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brirovio.activity.FindPassword;
import com.brirovio.activity.MyLoginActivity;
import com.brirovio.xiaoer.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PasswordTest extends AccountTest {

	/**
	 * Fills all four fields and submits; the tests then wait for the toast or the finish.
	 */
	private static void change(FindPassword find, String mobile, String key, String pwd, String confirm) {
		type(find, R.id.et_find_phone, mobile);
		type(find, R.id.et_find_vercode, key);
		type(find, R.id.et_find_new_pwd, pwd);
		type(find, R.id.et_confirm_pwd, confirm);
		find.findViewById(R.id.btn_change).performClick();
	}

	@Test
	public void resetPasswordWithACode() throws Exception {
		MyLoginActivity login = Robolectric.buildActivity(MyLoginActivity.class).setup().get();
		login.findViewById(R.id.tv_findpwd).performClick();
		FindPassword find = started(login);
		type(find, R.id.et_find_phone, "13800000003");
		find.findViewById(R.id.btn_get_vercode).performClick();
		idleUntil(() -> "获取验证码成功".equals(toast()));
		// The code is read from the server's last text to that number.
		change(find, "13800000003", server.lastCode("13800000003"), "abcdef", "abcdef");
		idleUntil(find::isFinishing);
		assertEquals("密码已重置", toast());
		// signIn asserts that the main screen starts, so the new password works.
		signIn("13800000003", "abcdef");
		MyLoginActivity again = Robolectric.buildActivity(MyLoginActivity.class).setup().get();
		type(again, R.id.et_login_telnum, "13800000003");
		type(again, R.id.et_login_pwd, "123456");
		again.findViewById(R.id.btn_login).performClick();
		idleUntil(() -> "手机号或密码错误".equals(toast()));
	}

	@Test
	public void resetRefusals() {
		FindPassword find = Robolectric.buildActivity(FindPassword.class).setup().get();
		// Each row is mobile, code, password, confirmation and expected toast. The rows run in
		// order, each waiting for its own toast.
		String[][] cases = { { "", "1", "abcdef", "abcdef", "手机号不能为空" }, { "1380000000", "1", "abcdef", "abcdef", "手机号格式不正确" },
				{ "13800000003", "", "abcdef", "abcdef", "验证码不能为空" }, { "13800000003", "1", "abcde", "abcde", "密码至少为6位" },
				{ "13800000003", "1", "abcdef", "abcdeg", "两次输入密码不相同，请重新输入" },
				{ "13800000003", "000000x", "abcdef", "abcdef", "验证码错误" } };
		for (String[] c : cases) {
			change(find, c[0], c[1], c[2], c[3]);
			idleUntil(() -> c[4].equals(toast()));
		}
		// Port 1 gets no answer, so the request fails. The wait also requires the loading dialog
		// to be dismissed.
		System.setProperty("http.proxyPort", "1"); // no connection
		change(find, "13800000003", "1", "abcdef", "abcdef");
		idleUntil(() -> "网络请求数据失败".equals(toast()) && !find.mLoading.isShowing());
		assertFalse(find.isFinishing());
		assertEquals("123456", server.user("13800000003").password);
	}
}
