/*
 * Resets a forgotten password in two steps. Tapping the code button checks the phone number,
 * starts a 60-second countdown on that button and asks the server to send a code. Tapping change
 * validates all four fields, then sends the code check and the password change as two separate
 * requests, one right after the other. Replies are parsed with org.json: the code check saves the
 * returned token to preferences, and a password-change reply with any status other than -1 closes
 * the screen.
 */
package com.brirovio.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brirovio.utils.PrefUtils;
import com.brirovio.utils.TimeCountUtil;
import com.brirovio.utils.ToastUtil;
import com.brirovio.xiaoer.R;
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

public class FindPassword extends BaseActivity {

    /**
     * These four fields are overwritten from the input boxes on each click and then passed into
     * the request methods.
     */
    public String mobile;
    public String password;
    public String confrimPwd;
    public String key;
    @ViewInject(R.id.et_find_phone)
    private EditText find_phone;
    @ViewInject(R.id.et_find_vercode)
    private EditText find_vercode;
    @ViewInject(R.id.et_find_new_pwd)
    private EditText find_new_pwd;
    @ViewInject(R.id.et_confirm_pwd)
    private EditText confirm_pwd;
    @ViewInject(R.id.btn_get_vercode)
    private TextView get_vercode;
    @ViewInject(R.id.btn_change)
    private Button btnChange;
    @ViewInject(R.id.tv_back)
    private TextView tv_back;
    @ViewInject(R.id.tv_title)
    public TextView tv_title;
    /**
     * Holds the token from the last code-check reply; the same value is also saved under the
     * "token" preference.
     */
    private String token;

    @Override
    public int getLayoutResID() {
        return R.layout.find_password;
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        tv_title.setText("忘记密码");
    }

    @Override
    public void initListener() {
        // All three views share this activity as their click listener, and onClick tells them
        // apart by view id.
        btnChange.setOnClickListener(this);
        get_vercode.setOnClickListener(this);
        tv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            //获取验证码
            case R.id.btn_get_vercode:
                mobile = find_phone.getText().toString().trim();
                System.out.println("5555555===" + mobile);
                // The check looks only at length: empty input gets the empty message, and any
                // length other than 11 gets the format message, even if it is not all digits.
                if (mobile.length() == 0) {
                    ToastUtil.showTextToast(getApplicationContext(), "手机号不能为空");

                } else if (mobile.length() != 11) {
                    ToastUtil.showTextToast(getApplicationContext(), "手机号码格式错误");
                } else {
                    //开启计时器
                    TimeCountUtil timeCountUtil = new TimeCountUtil(FindPassword.this, 60000, 1000, get_vercode);
                    timeCountUtil.start();
                    getVerifyCode(mobile);

                }


                break;
            case R.id.btn_change:
                mobile = find_phone.getText().toString().trim();
                key = find_vercode.getText().toString().trim();
                password = find_new_pwd.getText().toString().trim();
                confrimPwd = confirm_pwd.getText().toString().trim();


                // Checks run in this order and stop at the first failure, so only one toast
                // appears; for example, a valid number and code with password 12345 stop at the
                // at-least-6 message.
                if (TextUtils.isEmpty(mobile)) {
                    ToastUtil.showTextToast(this, "手机号不能为空");
                } else if (mobile.length() != 11) {
                    ToastUtil.showTextToast(this, "手机号格式不正确");
                } else if (TextUtils.isEmpty(key)) {
                    ToastUtil.showTextToast(this, "验证码不能为空");
                } else if (password.length() < 6) {
                    ToastUtil.showTextToast(this, "密码至少为6位");
                } else if (!password.equals(confrimPwd)) {
                    ToastUtil.showTextToast(this, "两次输入密码不相同，请重新输入");
                } else {
                    //判断验证码是否对应
                    checkVerifyCode(mobile, key);
                    //修改密码
                    changePassword(mobile, key, password);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void initData() {

    }

    //修改密码
    private void changePassword(String mobile, String key, String password) {
        if (mLoading != null) {
            mLoading.show();
        }
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("mobile", mobile);
        params.addBodyParameter("key", key);
        params.addBodyParameter("password", password);
        // The server receives the number, the code and the new password together in the POST body.
        httpUtils.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/opendoor/public/index.php/api/password", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println("修改密码成功");
                System.out.println("result:" + responseInfo.result);
                parseJsonConfirm(responseInfo.result);
                mLoading.cancel();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                System.out.println("error:" + msg);
                System.out.println("修改失败");
                mLoading.cancel();
                ToastUtil.showTextToast(getApplicationContext(), "网络请求数据失败");
            }
        });
    }
    //解析修改密码json
    protected void parseJsonConfirm(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String message = jsonObject.getString("message");
            String status_code = jsonObject.getString("status_code");
            // Only status "-1" keeps the screen open; any other status shows the message and
            // closes the activity. A reply missing either field throws in getString, which is
            // caught, so nothing is shown.
            if ("-1".equals(status_code)) {
                ToastUtil.showTextToast(this, message);
            } else {
                ToastUtil.showTextToast(this, message);
                finish();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * No loading dialog is shown here, and the number is appended to the query without encoding.
     */
    private void getVerifyCode(String mobile) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("mobile", mobile);
        httpUtils.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/opendoor/public/index.php/api/randKey" + "?mobile=" + mobile, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println("点我获得验证码");
                System.out.println("result:" + responseInfo.result);
                paseJson(responseInfo.result);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // A failure is only printed; the countdown already started keeps running and the
                // user sees no toast.
                System.out.println("error:" + msg);
            }
        });
    }

    //解析验证码
    private void paseJson(String json) {

        try {
            JSONObject jsonObject = new JSONObject(json);
            String message = jsonObject.getString("message");
            // Only the exact message "error" counts as a failure; any other message, including
            // unexpected ones, produces the success toast.
            if ("error".equals(message)) {
                ToastUtil.showTextToast(this, "验证码获取失败");
            } else {
                ToastUtil.showTextToast(this, "获取验证码成功");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    //判断验证码是否对应
    private void checkVerifyCode(String mobile, String key) {
        if (mLoading != null) {
            mLoading.show();
        }

        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("mobile", mobile);
        params.addBodyParameter("key", key);
        // This is the same randKey path that getVerifyCode uses, but as a POST with the key: a GET
        // asks for a code, and a POST checks one.
        httpUtils.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/opendoor/public/index.php/api/randKey", params, new RequestCallBack<String>() {


            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println("result:" + responseInfo.result);
                paseVerifyCode(responseInfo.result);
                mLoading.cancel();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                System.out.println("验证失败");
                System.out.println("error:" + msg);
            }
        });
    }

    private void paseVerifyCode(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String message = jsonObject.getString("message");
            // The token is read and saved before the message is checked, so it is stored even when
            // the message is "error". If the reply has no token, getString throws before anything
            // is saved and the old preference value stays.
            token = jsonObject.getString("token");
            //保存tocken
            PrefUtils.setString(getApplicationContext(), "token", token);
            // The outcome is only printed; it does not stop or change the password request that
            // was already sent.
            if ("error".equals(message)) {
                System.out.println("验证码验证失败");
            } else {
                System.out.println("验证成功");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

}
