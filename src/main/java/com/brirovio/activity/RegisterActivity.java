/*
 * Final registration step: collects a nickname and password and posts them with the stored "token"
 * as the Authorization header. onClick validates the input, shows the loading dialog and calls
 * register(), whose reply goes to paseJson. On a status other than "-1", paseJson saves the
 * nickname, starts login() with the phone stored under REGISTER_PHONE, and finishes this activity
 * without waiting for the login reply. paseLoginCode then handles that reply: on success it stores
 * the login token and the credentials and opens MainActivity. The name, pwd and phone fields carry
 * values between these asynchronous steps.
 */
package com.brirovio.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brirovio.bean.LoginCodeBean;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册页面
 */
public class RegisterActivity extends BaseActivity{

	@ViewInject(R.id.ib_login_back)
	private ImageButton ib_login_back;  //返回按键
	@ViewInject(R.id.btn_register)
	private Button btn_register;  //完成按键
	@ViewInject(R.id.et_name)
	private EditText reg_name;   //用户填写的昵称
	@ViewInject(R.id.et_pwd)
	private EditText reg_pwd;    //用户填写的密码
	@ViewInject(R.id.et_confirm_pwd)
	private EditText reg_confirm_pwd;  //用户填写的确认密码
	@ViewInject(R.id.tv_login_back)
	private TextView tv_login_back;
	private String name;
	private String pwd;
	private String confirmPwd;
	/**
	 * Value read from the "token" preference for the register request; it is separate from
	 * login_token below.
	 */
	private String token;
	private String authHeader;
	private String phone;
	/**
	 * Set from the login reply that follows a successful registration.
	 */
	private String login_token;
	
	@Override
	public int getLayoutResID() {
		return R.layout.activity_register2;
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
	}

	@Override
	public void initListener() {
		btn_register.setOnClickListener(this);
		ib_login_back.setOnClickListener(this);
		tv_login_back.setOnClickListener(this);
	}

	@Override
	public void initData() {
		token = PrefUtils.getString(getApplicationContext(), "token", "");
		// Rebuilt again in onClick, so the header reflects whatever "token" holds when the user
		// submits.
		authHeader = "bearer {" + token + "}";
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ib_login_back:
		// Both back controls lead to the same place: open the login screen and close this one.
		case R.id.tv_login_back:
			startActivity(new Intent(this,MyLoginActivity.class));
			finish();
			break;
		case R.id.btn_register:
			// 注册按钮
			name = reg_name.getText().toString().trim();
			pwd = reg_pwd.getText().toString().trim();
			confirmPwd = reg_confirm_pwd.getText().toString().trim();
			token = PrefUtils.getString(getApplicationContext(), "token", "");
			authHeader = "bearer {" + token + "}";
			// Order is nickname, empty password, length, then match; an empty confirmation field
			// fails only at the match check.
			if (TextUtils.isEmpty(name)){
				ToastUtil.showTextToast(this, "昵称不能为空");
				return;
			}
			
			if (TextUtils.isEmpty(pwd)){
				ToastUtil.showTextToast(this, "密码不能为空");
				return;
			}
			
			if (pwd.length() < 6){
				ToastUtil.showTextToast(this, "密码至少为6位");
				return;
			}
			
			// Exact comparison: "abc123" against "abc124" stops here, with no request sent.
			if (!pwd.equals(confirmPwd)){
				ToastUtil.showTextToast(this, "两次输入密码不相同，请重新输入");
				return;
			}
			
			mLoading.show();
			register(name,pwd,authHeader);
			break;
		default:
			break;
		}
		
	}
	/**
	 * The request header comes from the authHeader field, which onClick sets just before calling.
	 */
	private void register(String name,String pwd,String Author) {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("name", name);
		params.addBodyParameter("password", pwd);
		params.addHeader("Authorization",authHeader);
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/opendoor/public/index.php/api/register", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println("获取数据成功");
						System.out.println("注册返回信息" + responseInfo.result);
						paseJson(responseInfo.result);

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						//加载失败 去掉对话框
						System.out.println("error:" + msg);
						if (mLoading!=null) {
							mLoading.dismiss();
						}
						
						ToastUtil.showTextToast(getApplicationContext(),
								"数据获取失败");
					}
				});

	}
     private void paseJson(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// getString throws JSONException when a key is absent, so a reply missing message or
			// status_code goes to the catch below.
			String message = jsonObject.getString("message");
			String status_code = jsonObject.getString("status_code");
			// "-1" means registration was refused; the server's message is shown as is.
			if ("-1".equals(status_code)) {
				ToastUtil.showTextToast(this, message);
				if (mLoading!=null) {
					mLoading.dismiss();
				}
				
			} else {
				ToastUtil.showTextToast(this, message);
				// The nickname is saved only after the server accepts the registration.
				PrefUtils.setString(getApplicationContext(), "current_honey", name);
				// Phone number stored under REGISTER_PHONE; it is reused for the login and saved
				// again as LOGIN_PHONE on success.
				phone = PrefUtils.getString(getApplicationContext(), "REGISTER_PHONE", "");
				// login() only sends the request; the dialog is dismissed and the activity
				// finished right away, and the login reply is handled later in paseLoginCode.
				login(phone, pwd);
				if (mLoading!=null) {
					mLoading.dismiss();
				}
				 finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (mLoading!=null) {
				mLoading.dismiss();
			}
			ToastUtil.showTextToast(getApplicationContext(), "数据获取失败");
		}
	}
     
     /**
      * Unlike the login screen's version, this one posts its own arguments rather than fields.
      */
     public void login(String phoneNum,String pwd) {
 		HttpUtils httpUtils = new HttpUtils();
 		RequestParams params = new RequestParams();
 		params.addBodyParameter("mobile", phoneNum);
 		params.addBodyParameter("password", pwd);

 		httpUtils.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/opendoor/public/index.php/api/login", params, new RequestCallBack<String>() {

 			@Override
 			public void onSuccess(ResponseInfo<String> responseInfo) {
 				System.out.println("请求成功");
 				System.out.println("登录时返回的信息" + responseInfo.result);
 				paseLoginCode(responseInfo.result);
 			}

 			@Override
 			public void onFailure(HttpException error, String msg) {
 				// 加载失败 去掉对话框
 				System.out.println("error:" + msg);
 				System.out.println("请求失败");
 				if (mLoading!=null) {
 					mLoading.cancel();
				}
 				ToastUtil.showTextToast(getApplicationContext(), "网络请求数据失败");
 			}
 		});

 	}

 	private void paseLoginCode(String json) {
 		Gson gson = new Gson();
 		LoginCodeBean logincode;
 		try {
 			// A reply that is not valid JSON is mapped to null and handled by the branch below.
 			logincode = gson.fromJson(json, LoginCodeBean.class);
 		} catch (JsonSyntaxException e) {
 			logincode = null; // 不是JSON的回复，如错误页
 		}
 		if (logincode == null) {
 			if (mLoading!=null) {
 				mLoading.cancel();
 			}
 			ToastUtil.showTextToast(getApplicationContext(), "网络请求数据失败");
 			return;
 		}
 		login_token = logincode.token;
 		String message = logincode.message;
 		// As on the login screen, only "-1" is a failure; the server message is toasted on both
 		// branches.
 		if ("-1".equals(logincode.status_code)) {
				ToastUtil.showTextToast(this, message);
				if (mLoading!=null) {
					mLoading.cancel();
				}
 		}else{
 			if (mLoading!=null) {
				mLoading.cancel();
			}
 			ToastUtil.showTextToast(this, message);
 			PrefUtils.setString(getApplicationContext(), "login_token", login_token);
			PrefUtils.setBoolean(this, "is_user_guide_showed", true);
			// Saves the same phone and password just used for login, so LOGIN_PHONE and LOGIN_PWD
			// match the registered account.
			PrefUtils.setString(getApplicationContext(), "LOGIN_PHONE", phone);
			PrefUtils.setString(getApplicationContext(), "LOGIN_PWD", pwd);
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			finish();
 		}
 	}
}
