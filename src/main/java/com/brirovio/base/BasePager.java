/*
 * Holds a page's activity plus the title, menu button and content frame inflated from a shared
 * layout. The constructor inflates them at once, and subclasses fill the content in initData.
 */
package com.brirovio.base;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brirovio.xiaoer.R;

/**
 * 页面基类：标题栏加一个内容区，子类在initData中填充内容
 */
public class BasePager {
	public Activity mActivity;
	public TextView tvTitle;
	public ImageButton btnMenu;
	public FrameLayout flContent;

	public BasePager(Activity activity) {
		mActivity = activity;
		initViews();
	}

	public void initViews() {
		View root = View.inflate(mActivity, R.layout.base_pager, null);
		tvTitle = (TextView) root.findViewById(R.id.tv_title);
		btnMenu = (ImageButton) root.findViewById(R.id.btn_menu);
		flContent = (FrameLayout) root.findViewById(R.id.fl_content);
	}

	public void initData() {
	}
}
