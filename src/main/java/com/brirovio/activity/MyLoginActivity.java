/*
 * Login screen: it checks the phone number and password, posts them to the login endpoint, and on
 * a successful reply saves the returned token and the credentials to preferences and opens
 * MainActivity. onClick runs the checks, shows the loading dialog and calls login(). login()'s
 * callback passes the reply to paseLoginCode(), which cancels the dialog on every parsed outcome;
 * onFailure cancels it on a network error. The register link closes this screen, while
 * find-password opens on top of it.
 */
package com.brirovio.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brirovio.bean.LoginCodeBean;
import com.brirovio.utils.NetConn;
import com.brirovio.utils.PrefUtils;
import com.brirovio.utils.ToastUtil;
import com.brirovio.xiaoer.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

public class MyLoginActivity extends BaseActivity {

	@ViewInject(R.id.btn_login)
	private Button btn_login;// 登陆按钮
	@ViewInject(R.id.et_login_pwd)
	private EditText et_login_pwd;// 登录密码
	@ViewInject(R.id.et_login_telnum)
	private EditText et_login_phone;// 手机号
	@ViewInject(R.id.tv_title_register)
	private TextView tv_title_register;// 注册
	@ViewInject(R.id.tv_findpwd)
	private TextView findpwd;// 忘记密码
	
	/**
	 * Checked in onKeyDown; when it is non-null, the back key also finishes its instance.
	 */
	private MainActivity mMainActivity;
	/**
	 * Taken from the login reply in paseLoginCode and saved under "login_token" on success.
	 */
	private String login_token;
	/**
	 * login() and paseLoginCode() read these two fields rather than login()'s parameters, so
	 * onClick must set them before it calls login().
	 */
	private String login_phone;
	private String login_pwd;

	@Override
	public int getLayoutResID() {
		return R.layout.activity_login;
	}

	@Override
	public void initView() {
		// Binds every @ViewInject field; until this runs the buttons are null and initListener
		// would fail.
		ViewUtils.inject(this);
	}

	@Override
	public void initListener() {
		btn_login.setOnClickListener(this);
		tv_title_register.setOnClickListener(this);
		findpwd.setOnClickListener(this);
	}

	@Override
	public void initData() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_register:
			// Registration replaces this screen, so finish() removes it; find-password below keeps
			// it on the back stack.
			startActivity(new Intent(getApplicationContext(),
					RegisterNextActivity.class));
			finish();
			break;
		case R.id.tv_findpwd:
			startActivity(new Intent(getApplicationContext(), FindPassword.class));
			break;
		case R.id.btn_login:
			// 1.点击登陆按钮  判断手机号码、密码是否合法，然后发起网络请求  --->成功--->跳转到首页
			NetConn.isNetwork(getApplicationContext());
			
			// trim() removes only leading and trailing whitespace, so inner spaces still count
			// toward the length checks below.
			login_phone = et_login_phone.getText().toString().trim();
			login_pwd = et_login_pwd.getText().toString().trim();
			System.out.println(login_phone);
			if (TextUtils.isEmpty(login_phone)){
				ToastUtil.showTextToast(this, "手机号不能为空");
				return;
			}
			
			// Only the length is checked: "1380013800" (10 chars) is rejected, and any 11
			// characters pass.
			if (login_phone.length() != 11){
				ToastUtil.showTextToast(this, "手机号格式不正确");
				return;
			}
			
			if (TextUtils.isEmpty(login_pwd)){
				ToastUtil.showTextToast(this, "密码不能为空");
				return;
			}
			
			// Checks run in order and stop at the first failure, so the user sees one toast per
			// tap.
			if (login_pwd.length() < 6){
				ToastUtil.showTextToast(this, "密码至少为6位");
				return;
			}
			
			// Shown before the request; each success or failure path in login() and
			// paseLoginCode() cancels it.
			mLoading.show();
			login(login_phone,login_pwd);
		default:
			break;
		}

	}

	public void login(String phoneNum,String pwd) {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("mobile", login_phone);
		params.addBodyParameter("password", login_pwd);
		System.out.println("12345" + login_phone);
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/opendoor/public/index.php/api/login", params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println("请求成功");
				System.out.println("result:" + responseInfo.result);
				paseLoginCode(responseInfo.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// 加载失败 去掉对话框
				System.out.println("error:" + msg);
				System.out.println("请求失败");
				mLoading.cancel();
				ToastUtil.showTextToast(getApplicationContext(), "网络请求数据失败");
			}
		});

	}

	private void paseLoginCode(String json) {
		Gson gson = new Gson();
		LoginCodeBean logincode;
		try {
			// A reply that is not valid JSON throws here and is mapped to null, so one branch
			// below handles both bad and missing replies.
			logincode = gson.fromJson(json, LoginCodeBean.class);
		} catch (JsonSyntaxException e) {
			logincode = null; // 不是JSON的回复，如错误页
		}
		if (logincode == null) {
			mLoading.cancel();
			ToastUtil.showTextToast(this, "网络请求数据失败");
			return;
		}
		login_token = logincode.token;
		String message = logincode.message;
		// Only the exact string "-1" counts as a failure; any other status_code, including a
		// missing one, is treated as a successful login.
		if ("-1".equals(logincode.status_code)) {
			ToastUtil.showTextToast(this, message);
			mLoading.cancel();
		}else{
			mLoading.cancel();
			// Preferences are written before MainActivity starts, so it can read the token and
			// phone as soon as it opens.
			PrefUtils.setString(getApplicationContext(), "login_token", login_token);
			ToastUtil.showTextToast(this, "登录成功");
			PrefUtils.setBoolean(this, "is_user_guide_showed", true);
			System.out.println(PrefUtils.getBoolean(this, "is_user_guide_showed", false));
			PrefUtils.setString(getApplicationContext(), "LOGIN_PHONE", login_phone);
			PrefUtils.setString(getApplicationContext(), "LOGIN_PWD", login_pwd);
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			finish();
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen and, when set, the MainActivity instance; the event is still
		// passed to super afterwards.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			finish();
			if (mMainActivity!=null) {
			    mMainActivity.instance.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
		
	}
}
