/*
 * Fills the pager's inherited title bar, hides its menu button and shows one centred red text
 * label, size 25, in the content frame when initData runs.
 */
package com.brirovio.baseimpl;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brirovio.base.BasePager;

public class GiftPager extends BasePager {

	public GiftPager(Activity activity) {
		super(activity);
	}

	@Override
	public void initData() {
		tvTitle.setText("小二送福");
		btnMenu.setVisibility(View.GONE);
		
		// Each call to initData appends another label, because nothing clears the frame first.
		TextView text = new TextView(mActivity);
		text.setText("小二送福");
		text.setTextColor(Color.RED);
		text.setTextSize(25);
		text.setGravity(Gravity.CENTER);
		// 向FrameLayout中动态添加布局
		flContent.addView(text);
		

	}
}
