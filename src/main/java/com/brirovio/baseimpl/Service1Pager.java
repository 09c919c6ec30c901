/*
 * Sets the pager title, hides the menu button and places one centred red label, size 25, in the
 * inherited content frame during initData.
 */
package com.brirovio.baseimpl;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brirovio.base.BasePager;

public class Service1Pager extends BasePager {

	public Service1Pager(Activity activity) {
		super(activity);
	}

	@Override
	public void initData() {
		tvTitle.setText("便民服务");
		btnMenu.setVisibility(View.GONE);
		
		// A new label is created and appended on every initData call, so repeated calls stack
		// labels in the frame.
		TextView text = new TextView(mActivity);
		text.setText("便民服务");
		text.setTextColor(Color.RED);
		text.setTextSize(25);
		text.setGravity(Gravity.CENTER);
		// 向FrameLayout中动态添加布局
		flContent.addView(text);
		

	}
}
