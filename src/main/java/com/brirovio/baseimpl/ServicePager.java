/*
 * Prepares a BasePager tab during initData. It sets the title, hides the menu button and adds a
 * single centred red text label to the content frame.
 */
package com.brirovio.baseimpl;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brirovio.base.BasePager;

/**
 *
 * 服务界面对应的页面
 *
 */
public class ServicePager extends BasePager {
    
    public ServicePager(Activity activity) {
        super(activity);
    }
    
    @Override
    public void initData() {
        tvTitle.setText("物业服务");
        // This second setText replaces the first, so the title shown matches the label text below.
        tvTitle.setText("便民服务");
        btnMenu.setVisibility(View.GONE);
        
        TextView textView = new TextView(mActivity);
        textView.setText("便民服务");
        textView.setTextColor(Color.RED);
        textView.setTextSize(25);
        textView.setGravity(Gravity.CENTER);
        // 向FrameLayout中动态添加布局
        flContent.addView(textView);
		
    }
}
