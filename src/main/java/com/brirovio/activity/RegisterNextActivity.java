/*
 * First registration step: checks an 11-character phone number, asks the server to send a
 * verification code, then posts the phone and code for confirmation. Requesting a code starts a
 * 60-second countdown on the code button and sends a GET with the phone as a query parameter; its
 * reply is only toasted. Confirming requires a phone, a code and the agreement checkbox. If the
 * reply's message is not "error", it stores the returned token and the phone in preferences, opens
 * RegisterActivity and closes this screen. The mobile field is shared state, rewritten on each
 * click and read again when the confirmation reply arrives.
 */
package com.brirovio.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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

/**
 * 注册第一步：验证手机号
 */
public class RegisterNextActivity extends BaseActivity {

    /**
     * Overwritten by both click paths; the confirmation reply stores whatever value this holds
     * when the reply arrives.
     */
    public String mobile;
    @ViewInject(R.id.et_phone)
    private EditText et_phone;
    @ViewInject(R.id.et_verifyCode)
    private EditText et_verifyCode;
    @ViewInject(R.id.tv_verifyCode)
    private TextView get_vercode;
    @ViewInject(R.id.cb_user_protocal)
    private CheckBox cb_user_protocal;
    @ViewInject(R.id.tv_user_protocal_text)
    private TextView tv_user_protocal_text;
    @ViewInject(R.id.btn_next)
    private Button btn_next;
    @ViewInject(R.id.tv_change_login)
    private TextView tv_change_login;

    @Override
    public int getLayoutResID() {
        return R.layout.activity_register;
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
    }

    @Override
    public void initListener() {
        get_vercode.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        tv_user_protocal_text.setOnClickListener(this);
        tv_change_login.setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_change_login:
                // Switching to login closes this screen, so back does not return to registration.
                startActivity(new Intent(this, MyLoginActivity.class));
                finish();
                break;
            //用户协议
            case R.id.tv_user_protocal_text:
                startActivity(new Intent(this, XiaoerProtocal.class));
                break;
            //获取验证码
            case R.id.tv_verifyCode:
                mobile = et_phone.getText().toString().trim();
                // Only the length is checked, so any 11-character input is sent to the server.
                if (mobile.length() == 0) {
                    ToastUtil.showTextToast(getApplicationContext(), "手机号不能为空");
                } else if (mobile.length() != 11) {
                    ToastUtil.showTextToast(getApplicationContext(), "手机号码格式错误");
                } else {
                    //开启计时器
                    TimeCountUtil timeCountUtil = new TimeCountUtil(RegisterNextActivity.this, 60000, 1000, get_vercode);
                    // The countdown starts before the request is sent and does not depend on its
                    // outcome; each valid tap creates a new timer.
                    timeCountUtil.start();
                    getVerifyCode(mobile);
                }
                break;
            case R.id.btn_next:
                mobile = et_phone.getText().toString().trim();
                String key = et_verifyCode.getText().toString().trim();
                // Checks stop at the first failure, so the agreement checkbox is only examined
                // once the phone and code pass.
                if (TextUtils.isEmpty(mobile)) {
                    ToastUtil.showTextToast(this, "手机号不能为空");
                } else if (mobile.length() != 11) {
                    ToastUtil.showTextToast(this, "手机号格式不正确");
                } else if (TextUtils.isEmpty(key)) {
                    ToastUtil.showTextToast(this, "验证码不能为空");
                } else if (!cb_user_protocal.isChecked()) {
                    ToastUtil.showTextToast(this, "请先阅读并同意用户协议");
                } else {
                    //判断验证码是否对应
                    checkVerifyCode(mobile, key);
                }
                break;
            default:
                break;
        }
    }

    private void getVerifyCode(String mobile) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        // The phone is appended straight to the query string; params carries nothing for this GET.
        httpUtils.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/opendoor/public/index.php/api/randKey" + "?mobile=" + mobile, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println("result:" + responseInfo.result);
                // No loading dialog is shown for this request, so the reply only produces a toast.
                paseJson(responseInfo.result);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                System.out.println("error:" + msg);
                ToastUtil.showTextToast(getApplicationContext(), "验证码获取失败");
            }
        });
    }

    //解析验证码
    private void paseJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String message = jsonObject.getString("message");
            // The code request fails only when message equals "error"; any other message counts as
            // sent. A body that is not JSON, or that has no message, is only logged, with no
            // toast.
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
        // The loading dialog stays up until one of the two callbacks cancels it.
        mLoading.show();
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("mobile", mobile);
        params.addBodyParameter("key", key);
        httpUtils.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/opendoor/public/index.php/api/randKey", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println("result:" + responseInfo.result);
                // Cancelled before parsing, so a parse failure cannot leave the dialog showing.
                mLoading.cancel();
                paseVerifyCode(responseInfo.result);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                System.out.println("error:" + msg);
                mLoading.cancel();
                ToastUtil.showTextToast(getApplicationContext(), "网络请求数据失败");
            }
        });
    }

    private void paseVerifyCode(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String message = jsonObject.getString("message");
            // Same rule as the code request: only message "error" rejects. A reply without token
            // throws at getString before anything is saved, so the screen stays and only a stack
            // trace is logged.
            if ("error".equals(message)) {
                ToastUtil.showTextToast(this, "验证码错误");
            } else {
                //保存tocken和手机号，进入注册第二步
                PrefUtils.setString(getApplicationContext(), "token", jsonObject.getString("token"));
                // The token goes under the token key, which is separate from the login_token key
                // that AddFamilyKey reads for its authorization header.
                PrefUtils.setString(getApplicationContext(), "REGISTER_PHONE", mobile);
                startActivity(new Intent(this, RegisterActivity.class));
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
