/*
 * Shows the registration agreement, an HTML page from the app's assets, in a WebView; initData
 * uses the WebView that initView injects.
 */
package com.brirovio.activity;

import android.webkit.WebView;

import com.brirovio.xiaoer.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**小儿宝注册协议
 */
public class XiaoerProtocal extends BaseActivity {
	@ViewInject(R.id.webview)
	private  WebView webview;
	@Override
	public int getLayoutResID() {
		return R.layout.xiaoer_protocal;
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
	}

	@Override
	public void initListener() {
		 
	}

	@Override
	public void initData() {
		// 加载网页
		webview.loadUrl(" file:///android_asset/xieyi.html ");
	}


}
