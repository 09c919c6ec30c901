/*
 * Loads one system message by id and shows its title, time and HTML body. initView reads the id
 * from the launching Intent. initListener builds the Authorization header from the stored token
 * and sends the request. parseJson fills the views and loads the body into a WebView with script
 * and file access turned off. The request reads the authHeader field, so initListener must set it
 * before sending.
 */
package com.brirovio.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.brirovio.bean.MsgDetailBean;
import com.brirovio.utils.PrefUtils;
import com.brirovio.utils.TimeUtils;
import com.brirovio.utils.ToastUtil;
import com.brirovio.xiaoer.R;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 *系统消息详情界面
 */
public class SysMsgDetail extends BaseActivity {

	/**
	 * Message id from the Intent, set in initView and placed in the request path.
	 */
	String id;
	private String authHeader;
	private String login_token;
	@ViewInject(R.id.tv_msg_detail_title)
	private TextView tv_msg_detail_title;
	@ViewInject(R.id.tv_msg_detail_time)
	private TextView tv_msg_detail_time;
	@ViewInject(R.id.wb_content)
	private WebView wb_content;

	@Override
	public int getLayoutResID() {
		return R.layout.activity_sysmsg_detail;
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
		Intent intent = getIntent();
		// getExtras() is null if the screen was started without extras, so callers must put the
		// message id under "position", as SysMsg does.
		id = intent.getExtras().getString("position");
		System.out.println("我点击的消息条目是:"+id);
		//隐藏横向竖向滚动条
		wb_content.setHorizontalScrollBarEnabled(false);//水平不显示
		wb_content.setVerticalScrollBarEnabled(false); //垂直不显示

	}

	@Override
	public void initData() {
	}

	@Override
	public void initListener() {
		login_token = PrefUtils.getString(this, "login_token", "");
		authHeader = "bearer {"+login_token+"}";
		getSysMsgDetail(authHeader,id);
		System.out.println("1111111111我已经获取了消息");
		System.out.println("+++++++++++"+id);


	}


	private void getSysMsgDetail(String Authorization, String id) {
		mLoading.show();
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization",authHeader);
		// On success the loading dialog is closed inside parseJson, not in this callback.
		httpUtils.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/opendoor/public/index.php/api/news/info/"+id, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println("获取消息详情成功");
				System.out.println("result:"+responseInfo.result);

				parseJson(responseInfo.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				System.out.println("error:"+msg);
				System.out.println("获取消息详情失败");
				if(mLoading!=null){
					mLoading.dismiss();
				}
				ToastUtil.showTextToast(getApplicationContext(), "获取数据失败");
			}
		});

	}

	/**
	 * There is no try block here, so a parse error or an empty body throws out of onSuccess.
	 */
	protected void parseJson(String json) {
		Gson gson = new Gson();
		MsgDetailBean msgDetailBean = gson.fromJson(json, MsgDetailBean.class);
		MsgDetailBean.DataBean dataBean = msgDetailBean.data;
		String message = msgDetailBean.message;
		if (dataBean == null) { // 出错的回复（如登录已过期）没有data
			mLoading.cancel();
			ToastUtil.showTextToast(getApplicationContext(), message);
			return;
		}
		// ctime is seconds as text; adding "000" gives milliseconds, e.g. "1500000000" becomes
		// 1500000000000, which TimeUtils.getTime then formats.
		String mCtime =dataBean.ctime+ "000";
        long ctimeMillis = Long.parseLong(mCtime);
      String msgCtime  = TimeUtils.getTime(ctimeMillis);
		String msgTitle = dataBean.title;
		String msgContent = dataBean.content;
		//赋值标题
		tv_msg_detail_title.setText(msgTitle);
		//赋值时间
		tv_msg_detail_time.setText(msgCtime);
		//赋值消息内容，采用webView显示
		//配置WebView信息
		WebSettings ws = wb_content.getSettings();
		// 消息内容只作为网页展示，不执行javascript脚本
		ws.setJavaScriptEnabled(false);
		// 是否允许访问文件
		ws.setAllowFileAccess(false);
		ws.setAllowFileAccessFromFileURLs(false);
		ws.setAllowUniversalAccessFromFileURLs(false);
		// 设置是否支持缩放
		ws.setBuiltInZoomControls(false);
		// 设置是否支持缩放
		ws.setSupportZoom(false);
		// 设置是否支持多窗口
		ws.setSupportMultipleWindows(true);
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// 编码
		ws.setDefaultTextEncodingName("utf-8");
		// 存储
		ws.setAppCacheEnabled(true);
		// 开启缓存
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		//隐藏webview初始滚动条
		wb_content.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// A null base URL and the "text/html" type render msgContent as an inline page rather than
		// navigating to an address.
		wb_content.loadDataWithBaseURL(null, msgContent, "text/html", "utf-8", null);
		if(mLoading!=null){
			mLoading.cancel();
		}
	}

}
