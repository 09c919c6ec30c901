/*
 * Edits an existing shared key by reusing AddFamilyKey's validation and submit flow over a
 * differently laid-out form. It rebinds the inherited fields to this layout's views and prefills
 * them from Intent extras. It also overrides the hooks, so the submit becomes a PUT to the
 * record's id path and sends a refresh result code back before closing.
 */
package com.brirovio.activity;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brirovio.xiaoer.R;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 修改已分享钥匙的家人或租户：AddFamilyKey 的表单，预先填好，提交时 PUT
 */
public class ModifyFamilyKey extends AddFamilyKey {

	/**
	 * Result code the calling screen receives after a successful edit.
	 */
	private static final int CHANGE_MODIFY_REFRESH = 111;
	private String familyId;

	@Override
	public int getLayoutResID() {
		return R.layout.modify_family_key;
	}

	@Override
	public void initView() {
		// Views are looked up by hand because the inherited injection annotations name the add
		// layout's ids, while this layout uses its own.
		et_add_name = (EditText) findViewById(R.id.et_modified_name);
		et_add_community = (TextView) findViewById(R.id.et_modify_community);
		et_add_phone = (EditText) findViewById(R.id.et_modified_phone);
		rg_check_group = (RadioGroup) findViewById(R.id.rg_familygroup);
		ll_show_hidden_timepicker = (LinearLayout) findViewById(R.id.ll_modify_show_hidden_timepicker);
		tv_start_time = (TextView) findViewById(R.id.tv_modify_start_time);
		tv_end_time = (TextView) findViewById(R.id.tv_modify_end_time);
		btn_add_commit = (Button) findViewById(R.id.btn_modified_commit);
	}

	@Override
	public void initData() {
		// 显示要修改的家人信息
		Intent intent = getIntent();
		familyId = intent.getStringExtra("familyId");
		// communityId is prefilled, so validation passes without reopening the community picker.
		communityId = intent.getStringExtra("familyCommunityId");
		et_add_name.setText(intent.getStringExtra("familyName"));
		et_add_phone.setText(intent.getStringExtra("familyPhone"));
		et_add_community.setText(intent.getStringExtra("familyCommunityName"));
		tv_start_time.setText(intent.getStringExtra("start_time"));
		tv_end_time.setText(intent.getStringExtra("end_time"));
		// Checking a button fires the listener already set in initListener, which sets type and
		// shows or hides the lease row; any familyType other than "3" counts as family.
		rg_check_group.check("3".equals(intent.getStringExtra("familyType")) ? R.id.rb_modify_renter : R.id.rb_modify_family);
	}

	@Override
	protected HttpRequest.HttpMethod commitMethod() {
		return HttpRequest.HttpMethod.PUT;
	}

	@Override
	protected String commitPath() {
		return "/" + familyId;
	}

	@Override
	protected void committed() {
		setResult(CHANGE_MODIFY_REFRESH);
		finish();
	}
}
