/*
 * Collects a name, phone number, community and relation (family or renter) for sharing a door key,
 * validates them, and submits them as one form request with the saved login token as bearer
 * authorization. The community comes back from MeCommunity through onActivityResult. The renter
 * lease dates come from a date dialog that writes yyyy-MM-dd text into the start or end TextView.
 * ModifyFamilyKey reuses the same flow for editing by overriding the fields, the shared onClick
 * ids and the protected hooks commitMethod, commitPath and committed.
 */
package com.brirovio.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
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

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加家人或租户，分享钥匙（ModifyFamilyKey 用同一表单修改）
 */
public class AddFamilyKey extends BaseActivity {

	/**
	 * Result code the community picker must return for its extras to be applied; any other result
	 * leaves the current community unchanged.
	 */
	private static final int CHANGE_TO_MECOMMUNITY = 300;
	@ViewInject(R.id.et_add_name)
	protected EditText et_add_name;
	@ViewInject(R.id.et_add_community)
	protected TextView et_add_community;  //点击选择小区
	@ViewInject(R.id.et_add_phone)
	protected EditText et_add_phone;
	@ViewInject(R.id.rg_check_group)
	protected RadioGroup rg_check_group;  //家人或租户
	@ViewInject(R.id.ll_show_hidden_timepicker)
	protected LinearLayout ll_show_hidden_timepicker;  //租户的租期
	@ViewInject(R.id.tv_modify_start_time)
	protected TextView tv_start_time;
	@ViewInject(R.id.tv_modify_end_time)
	protected TextView tv_end_time;
	@ViewInject(R.id.btn_add_commit)
	protected Button btn_add_commit;
	/**
	 * Submit refuses to proceed while this is empty, because only this id is sent for the
	 * community, never the community name text.
	 */
	protected String communityId;
	/**
	 * Sent as the type parameter and drives validation: a renter ("3") must have both lease dates,
	 * and family ("2") sends empty dates. It stays family until the radio group reports a change.
	 */
	private String type = "2";  //"2"家人 "3"租户

	@Override
	public int getLayoutResID() {
		return R.layout.add_family_key;
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
	}

	@Override
	public void initListener() {
		et_add_community.setOnClickListener(this);
		tv_start_time.setOnClickListener(this);
		tv_end_time.setOnClickListener(this);
		btn_add_commit.setOnClickListener(this);
		rg_check_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Both the add layout's and the modify layout's renter button ids count, so one
				// listener serves both forms; any other checked id means family.
				boolean renter = checkedId == R.id.rb_renter || checkedId == R.id.rb_modify_renter;
				type = renter ? "3" : "2";
				ll_show_hidden_timepicker.setVisibility(renter ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void initData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// BaseActivity.onCreate routes tv_back clicks to this listener, which is why the back case
		// lives here.
		case R.id.tv_back:
			finish();
			break;
		case R.id.et_add_community:
		// The modify layout's ids share each case, so the subclass form needs no onClick of its
		// own; on return only the result code is checked, not request code 0.
		case R.id.et_modify_community:
			startActivityForResult(new Intent(this, MeCommunity.class), 0);
			break;
		case R.id.tv_modify_start_time:
		case R.id.tv_modify_end_time:
			// The clicked view is also the TextView the chosen date is written back into.
			showDateDialog(this, (TextView) v);
			break;
		case R.id.btn_add_commit:
		case R.id.btn_modified_commit:
			String name = et_add_name.getText().toString().trim();
			String phone = et_add_phone.getText().toString().trim();
			String start = tv_start_time.getText().toString();
			String end = tv_end_time.getText().toString();
			// Checks run in the order shown and stop at the first failure, so an empty name and an
			// empty phone toast only the name message.
			if (TextUtils.isEmpty(name)) {
				ToastUtil.showTextToast(this, "姓名不能为空");
			} else if (TextUtils.isEmpty(communityId)) {
				ToastUtil.showTextToast(this, "请选择小区");
			} else if (TextUtils.isEmpty(phone)) {
				ToastUtil.showTextToast(this, "手机号不能为空");
			} else if ("3".equals(type) && (TextUtils.isEmpty(start) || TextUtils.isEmpty(end))) {
				ToastUtil.showTextToast(this, "请选择租期");
			} else {
				// Dates picked while renter was selected stay in the TextViews after switching
				// back to family, so they are blanked here rather than sent.
				if ("2".equals(type)) {
					start = "";
					end = "";
				}
				commitFamily(name, phone, start, end);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Precondition: whenever the picker returns this code, it attaches an Intent carrying
		// communityName and communityId.
		if (resultCode == CHANGE_TO_MECOMMUNITY) {
			et_add_community.setText(data.getStringExtra("communityName"));
			communityId = data.getStringExtra("communityId");
		}
	}

	private void commitFamily(String name, String phone, String start, String end) {
		mLoading.show();
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		// The token is wrapped in braces inside the bearer header; with no saved token the header
		// carries an empty brace pair.
		params.addHeader("Authorization", "bearer {" + PrefUtils.getString(this, "login_token", "") + "}");
		params.addBodyParameter("name", name);
		params.addBodyParameter("mobile", phone);
		params.addBodyParameter("community_id", communityId);
		params.addBodyParameter("type", type);
		params.addBodyParameter("start_date", start);
		params.addBodyParameter("end_date", end);
		// The method and path suffix come from the overridable hooks, so this form posts to the
		// collection while a subclass can target one record.
		httpUtils.send(commitMethod(), "http://203.0.113.10/opendoor/public/index.php/api/door/authKeys" + commitPath(), params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println("result:" + responseInfo.result);
				// The loading dialog shown before sending is dismissed in both callbacks before
				// any further handling.
				mLoading.dismiss();
				// An HTTP response alone does not close the form; the body's status_code decides.
				if (isCommitted(AddFamilyKey.this, responseInfo.result)) {
					committed();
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

	/** 添加用POST，修改时子类改为PUT */
	protected HttpRequest.HttpMethod commitMethod() {
		return HttpRequest.HttpMethod.POST;
	}

	/** 添加时为空，修改时为 "/{id}" */
	protected String commitPath() {
		return "";
	}

	/**
	 * Runs only after the server reports status_code "1"; this form just closes without setting a
	 * result.
	 */
	protected void committed() {
		finish();
	}

	/**
	 * 提示返回的信息，status_code为"1"时返回true
	 */
	private static boolean isCommitted(Activity activity, String json) {
		try {
			// The server's message is toasted before status_code is checked, so both acceptance
			// and rejection are shown. A body that is not JSON, or that lacks message, gives false
			// with no toast.
			JSONObject jsonObject = new JSONObject(json);
			ToastUtil.showTextToast(activity, jsonObject.getString("message"));
			return "1".equals(jsonObject.getString("status_code"));
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 选择租期的开始或结束日期，target为tv_modify_start_time或tv_modify_end_time
	 */
	private static void showDateDialog(Activity activity, final TextView target) {
		// The dialog layout holds both a start and an end picker; only the one matching the target
		// stays visible, and the result is read from that one.
		boolean isStart = target.getId() == R.id.tv_modify_start_time;
		final Dialog dialog = new Dialog(activity, R.style.dialog);
		dialog.setContentView(R.layout.date_picker_dialog);
		final DatePicker picker = (DatePicker) dialog.findViewById(isStart ? R.id.datePickerStart : R.id.datePickerEnd);
		dialog.findViewById(isStart ? R.id.datePickerEnd : R.id.datePickerStart).setVisibility(View.GONE);
		String[] shown = target.getText().toString().split("-");  //从已选的日期开始，未选时从今天开始
		Calendar today = Calendar.getInstance();
		// An existing yyyy-MM-dd text is parsed with its 1-based month turned into DatePicker's
		// 0-based one, so month text 03 becomes index 2. Text that does not split into exactly
		// three parts, such as an empty field, falls back to today.
		if (shown.length == 3) {
			picker.updateDate(Integer.parseInt(shown[0]), Integer.parseInt(shown[1]) - 1, Integer.parseInt(shown[2]));
		} else {
			picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		}
		dialog.findViewById(R.id.dialog_btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turns the month back into a 1-based, zero-padded value, so index 2 and day 5 end
				// in -03-05, the same shape the prefill parses.
				target.setText(String.format(Locale.CHINA, "%04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.dialog_btn_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
