/*
 * Runs a countdown on a button. Each tick disables the TextView, shows the remaining whole seconds
 * in red on a disabled background, and on finish restores the text, click handling and normal
 * background. Callers pass the total and interval in milliseconds and then call start().
 */
package com.brirovio.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.brirovio.xiaoer.R;

public class TimeCountUtil extends CountDownTimer {
	private Activity mActivity;
	private TextView btn;

	/**
	 * 参数说明 millisInFuture 倒计时的总数，总计多少秒 countDownInterval 每次递减时间间隔数 其他说明： 比如：
	 * 总计1分钟，每隔一秒减1,则参数应该是（60*1000,1000）
	 */
	public TimeCountUtil(Activity mActivity, long millisInFuture,
			long countDownInterval, TextView btn) {
		super(millisInFuture, countDownInterval);
		this.mActivity = mActivity;
		this.btn = btn;
	}

	@Override
	@SuppressLint("NewApi")
	public void onTick(long millis) {
		btn.setClickable(false); // 设置不能点击
		// Integer division truncates, so 59500 ms shows as "59秒".
		btn.setText((millis / 1000) + "秒");
		// 设置倒计时时间
		// 设置按钮为灰色，这时是不能点击的
		btn.setBackground(mActivity.getResources().getDrawable(
				R.drawable.get_code_btn_disabled));
		Spannable span = new SpannableString(btn.getText().toString());// 获取按钮的文字
		// Colours the first two characters. "59秒" reddens "59", but "9秒" reddens both the digit
		// and 秒.
		span.setSpan(new ForegroundColorSpan(Color.RED), 0, 2,
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);// 讲倒计时时间显示为红色
		btn.setText(span);

	}

	@SuppressLint("NewApi")
	@Override
	public void onFinish() {
		// Also ends the disabled state set on every tick.
		btn.setText("重新获取");
		btn.setClickable(true);// 重新获得点击
		btn.setBackground(mActivity.getResources().getDrawable(
				R.drawable.get_code_btn_normal));// 还原背景色

	}
}
