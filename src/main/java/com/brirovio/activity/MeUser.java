package com.brirovio.activity;

import com.brirovio.xiaoer.R;

/**
 * 用户须知activity
 */
public class MeUser extends BaseActivity {
	@Override
	public int getLayoutResID() {
		return R.layout.meuser;
	}

	@Override
	public void initView() {

	}

	@Override
	public void initListener() {

	}

	@Override
	public void initData() {

	}
}
