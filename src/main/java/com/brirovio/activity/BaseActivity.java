/*
 * Fixes the setup order every screen shares: inflate the layout from getLayoutResID, run initView,
 * create the loading dialog, route a title-bar back view to the subclass onClick, then run
 * initListener and initData.
 */
package com.brirovio.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brirovio.utils.DialogUtils;
import com.brirovio.utils.TimeUtils;
import com.brirovio.xiaoer.R;

/**
 * 所有Activity的基类
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {
	public Dialog mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResID());
		initView();
		// Created after initView, so mLoading is usable from initListener onwards.
		mLoading = DialogUtils.createLoadingDialog(this);
		// 标题栏的返回键交给子类的onClick处理
		View back = findViewById(R.id.tv_back);
		if (back != null) {
			back.setOnClickListener(this);
		}
		initListener();
		initData();
	}

	public abstract int getLayoutResID();

	public abstract void initView();

	public abstract void initListener();

	public abstract void initData();

	/**
	 * This default does nothing; screens with clickable views, including the back view, override
	 * it.
	 */
	@Override
	public void onClick(View v) {

	}

	/**
	 * 当前时间的文本
	 */
	public String getTime() {
		return TimeUtils.getTime(System.currentTimeMillis());
	}
}
