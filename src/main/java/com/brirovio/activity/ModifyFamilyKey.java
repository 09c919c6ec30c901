package com.brirovio.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brirovio.utils.PrefUtils;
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

/**
 * 修改已分享钥匙的家人或租户
 */
public class ModifyFamilyKey extends BaseActivity {

	private static final int CHANGE_TO_MECOMMUNITY = 300;
	private static final int CHANGE_MODIFY_REFRESH = 111;
	@ViewInject(R.id.et_modified_name)
	private EditText et_modified_name;
	@ViewInject(R.id.et_modify_community)
	private TextView et_modify_community;  //点击选择小区
	@ViewInject(R.id.et_modified_phone)
	private EditText et_modified_phone;
	@ViewInject(R.id.rg_familygroup)
	private RadioGroup rg_familygroup;  //家人或租户
	@ViewInject(R.id.ll_modify_show_hidden_timepicker)
	private LinearLayout ll_modify_show_hidden_timepicker;  //租户的租期
	@ViewInject(R.id.tv_modify_start_time)
	private TextView tv_start_time;
	@ViewInject(R.id.tv_modify_end_time)
	private TextView tv_end_time;
	@ViewInject(R.id.btn_modified_commit)
	private Button btn_modified_commit;
	private String familyId;
	private String communityId;
	private String type = "2";  //"2"家人 "3"租户

	@Override
	public int getLayoutResID() {
		return R.layout.modify_family_key;
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
	}

	@Override
	public void initListener() {
		et_modify_community.setOnClickListener(this);
		tv_start_time.setOnClickListener(this);
		tv_end_time.setOnClickListener(this);
		btn_modified_commit.setOnClickListener(this);
		rg_familygroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				type = checkedId == R.id.rb_modify_renter ? "3" : "2";
				ll_modify_show_hidden_timepicker.setVisibility(checkedId == R.id.rb_modify_renter ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void initData() {
		// 显示要修改的家人信息
		Intent intent = getIntent();
		familyId = intent.getStringExtra("familyId");
		communityId = intent.getStringExtra("familyCommunityId");
		et_modified_name.setText(intent.getStringExtra("familyName"));
		et_modified_phone.setText(intent.getStringExtra("familyPhone"));
		et_modify_community.setText(intent.getStringExtra("familyCommunityName"));
		tv_start_time.setText(intent.getStringExtra("start_time"));
		tv_end_time.setText(intent.getStringExtra("end_time"));
		rg_familygroup.check("3".equals(intent.getStringExtra("familyType")) ? R.id.rb_modify_renter : R.id.rb_modify_family);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.et_modify_community:
			startActivityForResult(new Intent(this, MeCommunity.class), 0);
			break;
		case R.id.tv_modify_start_time:
		case R.id.tv_modify_end_time:
			AddFamilyKey.showDateDialog(this, (TextView) v);
			break;
		case R.id.btn_modified_commit:
			String name = et_modified_name.getText().toString().trim();
			String phone = et_modified_phone.getText().toString().trim();
			String start = tv_start_time.getText().toString();
			String end = tv_end_time.getText().toString();
			if (TextUtils.isEmpty(name)) {
				ToastUtil.showTextToast(this, "姓名不能为空");
			} else if (TextUtils.isEmpty(communityId)) {
				ToastUtil.showTextToast(this, "请选择小区");
			} else if (TextUtils.isEmpty(phone)) {
				ToastUtil.showTextToast(this, "手机号不能为空");
			} else if ("3".equals(type) && (TextUtils.isEmpty(start) || TextUtils.isEmpty(end))) {
				ToastUtil.showTextToast(this, "请选择租期");
			} else {
				if ("2".equals(type)) {
					start = "";
					end = "";
				}
				commitModifyFamily(name, phone, start, end);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == CHANGE_TO_MECOMMUNITY) {
			et_modify_community.setText(data.getStringExtra("communityName"));
			communityId = data.getStringExtra("communityId");
		}
	}

	private void commitModifyFamily(String name, String phone, String start, String end) {
		mLoading.show();
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", "bearer {" + PrefUtils.getString(this, "login_token", "") + "}");
		params.addBodyParameter("name", name);
		params.addBodyParameter("mobile", phone);
		params.addBodyParameter("community_id", communityId);
		params.addBodyParameter("type", type);
		params.addBodyParameter("start_date", start);
		params.addBodyParameter("end_date", end);
		httpUtils.send(HttpRequest.HttpMethod.PUT, "http://203.0.113.10/opendoor/public/index.php/api/door/authKeys/" + familyId, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println("result:" + responseInfo.result);
				mLoading.dismiss();
				if (AddFamilyKey.isCommitted(ModifyFamilyKey.this, responseInfo.result)) {
					setResult(CHANGE_MODIFY_REFRESH);
					finish();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				System.out.println("error:" + msg);
				mLoading.dismiss();
				ToastUtil.showTextToast(getApplicationContext(), "提交失败");
			}
		});
	}
}
