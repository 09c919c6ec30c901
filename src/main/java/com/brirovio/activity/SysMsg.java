/*
 * Shows a paged list of system messages fetched over HTTP and opens a detail screen for a tapped
 * row. initListener creates the list and adapter and sends the first request. onRefresh and
 * onLoadMore reset or advance last_id and request again. Each response goes through parseJson,
 * which replaces or extends the shared list, switches between the list and the no-data text, and
 * decides whether pull-to-load stays on.
 */
package com.brirovio.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brirovio.adapter.DefaultBaseAdapter;
import com.brirovio.bean.MsgBean;
import com.brirovio.utils.PrefUtils;
import com.brirovio.utils.StringUtil;
import com.brirovio.utils.TimeDateUtils;
import com.brirovio.utils.TimeUtils;
import com.brirovio.utils.ToastUtil;
import com.brirovio.base.ViewHolder;
import com.brirovio.view.XListView;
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

import java.util.ArrayList;
import java.util.List;

/**系统消息列表界面
 */
public class SysMsg extends BaseActivity implements XListView.IXListViewListener {

	@ViewInject(R.id.tv_nodata)
	private TextView tv_nodata;
	@ViewInject(R.id.lv_msg)
	private XListView xListView;
	private String msgClickId;
	/**
	 * Backing data for the adapter; parseJson changes it in place and then notifies, so it must
	 * stay the instance the adapter was built with.
	 */
	private ArrayList<MsgBean.DataBean> list;
	/**
	 * Paging cursor sent as the last_id query parameter: "0" means the first page, otherwise it is
	 * the id of the last message already shown.
	 */
	private String last_id="0";
	private String authHeader;
	private String login_token;
	private int mCurrentPosition=-1;
	public SysMsgAdapter<MsgBean.DataBean> adapter;


	@Override
	public int getLayoutResID() {
		return R.layout.activity_sysmsg;
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
		xListView.setPullLoadEnable(true);
		xListView.setPullRefreshEnable(true);
		//上提下拉监听
		xListView.setXListViewListener(this);
		xListView.setRefreshTime(getTime());
	}

	@Override
	public void initData() {
	}

	@Override
	public void initListener() {

		list = new ArrayList<MsgBean.DataBean>();
		// send returns before the response arrives, so the adapter created below is in place by
		// the time parseJson uses it.
		getSysMsg();
		System.out.println("1111111111我已经获取了消息");
		adapter = new SysMsgAdapter<MsgBean.DataBean>(SysMsg.this,list);
		xListView.setAdapter(adapter);
		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				mCurrentPosition = position;
				//点击某一个条目 调取该消息的详情
				MsgBean.DataBean msgBean = (MsgBean.DataBean) parent.getItemAtPosition(position);
				msgClickId = msgBean.id;
				Intent msgDetailIntent = new Intent(getApplicationContext(),SysMsgDetail.class);
				// The extra named "position" carries the message id, not the row index;
				// SysMsgDetail reads it under the same key.
				msgDetailIntent.putExtra("position",msgClickId);
				SysMsg.this.startActivity(msgDetailIntent );
			}
		});

	}

	private void getSysMsg() {
		mLoading.show();
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		login_token = PrefUtils.getString(this, "login_token", "");
		authHeader = "bearer {"+login_token+"}";
		params.addHeader("Authorization",authHeader);
		httpUtils.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/opendoor/public/index.php/api/news?last_id="+last_id, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// 停止刷新
				stopLoad();
				System.out.println("获取消息成功");
				System.out.println("result:"+responseInfo.result);

				parseJson(responseInfo.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// 停止刷新
				stopLoad();
				System.out.println("error:"+msg);
				System.out.println("获取消息失败");
				mLoading.dismiss();
				ToastUtil.showTextToast(getApplicationContext(), "获取数据失败");
			}
		});
	}

	private void stopLoad() {
		xListView.stopRefresh();
		xListView.stopLoadMore();
	}

	/**
	 * Any exception, such as malformed JSON or a null result from Gson, lands in the catch and
	 * shows the no-data text. A status_code of "-1" shows the server message but still goes on to
	 * update the list.
	 */
	protected void parseJson(String json) {
		try {
			mLoading.cancel();
			Gson gson = new Gson();
			MsgBean msgBean = gson.fromJson(json, MsgBean.class);
			String message = msgBean.message;
			String status_code = msgBean.status_code;
			if("-1".equals(status_code)){
				ToastUtil.showTextToast(getApplicationContext(), message);
			}
			// 加载更多时空的一页不隐藏已加载的消息
			if(msgBean.data == null || msgBean.data.size() == 0 && "0".equals(last_id)){
				// Reached when data is null, or when data is empty and last_id is "0", because &&
				// binds before ||; an empty page during load-more skips this branch and keeps the
				// list shown.
				xListView.setVisibility(View.GONE);
				tv_nodata.setVisibility(View.VISIBLE);
			} else {
				xListView.setVisibility(View.VISIBLE);
				tv_nodata.setVisibility(View.GONE);
				// Clearing only on the first page is what makes refresh replace the list while
				// load-more appends to it.
				if (StringUtil.hasLength(last_id)&& last_id.equals("0")) {
					// 如果是第一页
					list.clear();
				}
				list.addAll(msgBean.data);
				// Twenty counts as a full page: 20 items keep pull-load on, while 7 items or an
				// empty load-more page turn it off until a refresh returns a full page.
				if(msgBean.data != null && msgBean.data.size() < 20){
					xListView.setPullLoadEnable(false);
				} else {
					xListView.setPullLoadEnable(true);
				}
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			xListView.setVisibility(View.GONE);
			tv_nodata.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onRefresh() {
		//从第一页重新加载
		last_id = "0";
		getSysMsg();
	}

	/**
	 * The last loaded message's id becomes the cursor; because it is not "0", parseJson appends
	 * the next page instead of clearing.
	 */
	@Override
	public void onLoadMore() {
		// 列表为空时从第一页加载
		last_id = list.isEmpty() ? "0" : list.get(list.size()-1).id ;
		getSysMsg();
	}

	/**
	 * Draws each row of item_sysmsg_detail and casts every item to MsgBean.DataBean, so T must be
	 * that type in practice.
	 */
	public class SysMsgAdapter<T> extends DefaultBaseAdapter<T>{

		
		public SysMsgAdapter(Context context, List<T> data) {
			super(context, data);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = ViewHolder.get(context, convertView, parent, R.layout.item_sysmsg_detail,position);
			mCurrentPosition = position;
			MsgBean.DataBean msgBean = (MsgBean.DataBean) data.get(position);
			System.out.println("111"+msgBean);
			TimeDateUtils timeDateUtils = new TimeDateUtils();
			viewHolder.setText(R.id.tv_msg_title, msgBean.title);
            // ctime is taken as seconds in decimal text; appending "000" gives milliseconds, e.g.
            // "1500000000" becomes 1500000000000. Text that is not all digits makes parseLong
            // throw.
            String mCtime =msgBean.ctime+ "000";
            long ctimeMillis = Long.parseLong(mCtime);
            System.out.println("---------++"+ctimeMillis);
            System.out.println("-------++"+TimeUtils.getTime(ctimeMillis));
			viewHolder.setText(R.id.tv_msg_time, TimeUtils.getTime(ctimeMillis));
			viewHolder.setText(R.id.tv_msg_description, msgBean.description);
			return viewHolder.getConvertView();
		}

	}


}
