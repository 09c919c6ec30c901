/*
 * Builds the home tab of a BasePager. initData sets a fixed title, shows the menu button and
 * inflates the key_person_detail layout into the content frame. The pager then registers itself as
 * click listener on the rl_allocation row inside that layout. When that row is tapped, onClick
 * starts the AddFamilyKey activity from the hosting activity.
 */
package com.brirovio.baseimpl;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brirovio.activity.AddFamilyKey;
import com.brirovio.base.BasePager;
import com.brirovio.xiaoer.R;

/**
 *
 * 首页对应的页面
 *
 */
public class HomePager extends BasePager implements OnClickListener{

	public HomePager(Activity activity) {
		super(activity);
	}

	@Override
	public void initData() {
		System.out.println("初始化首页数据....");
		tvTitle.setText("四方小区");

		// 显示菜单按钮
		btnMenu.setVisibility(View.VISIBLE);

		ImageView ivIcon = new ImageView(mActivity);
		
		// 通过代码的方式添加布局
		View contentDetail = FrameLayout.inflate(mActivity, R.layout.key_person_detail, null);
		// 将加载好的布局文件, 丢到帧布局中
		flContent.addView(contentDetail);
		// The lookup runs on the inflated view, so the row must exist in key_person_detail or this
		// call fails.
		contentDetail.findViewById(R.id.rl_allocation).setOnClickListener(this);
	}

	@Override
	public void initViews() {
		
		super.initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_allocation:
				Intent intent = new Intent(mActivity,AddFamilyKey.class);
				mActivity.startActivity(intent);
				System.out.println("wo 是布局");
				break;
		}
	}

}
