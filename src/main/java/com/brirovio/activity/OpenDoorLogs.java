/*
 * Shows the signed-in user's door-opening log in a list with pull-to-refresh and load-more.
 * initListener reads the stored login token, builds the Authorization header and sends the first
 * request. onRefresh resets last_id to "0" and onLoadMore sets it to the last loaded record's id
 * before requesting again. parseJson handles every reply: it replaces the shared list on a "0"
 * request and appends otherwise, then redraws through the adapter. A page shorter than 25 records
 * turns load-more off.
 */
package com.brirovio.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brirovio.adapter.DefaultBaseAdapter;
import com.brirovio.bean.OpendoorDetailBean;
import com.brirovio.utils.PrefUtils;
import com.brirovio.utils.StringUtil;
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

/**
 * 活动--->开门日志
 */
public class OpenDoorLogs extends BaseActivity implements XListView.IXListViewListener
        {
	@ViewInject(R.id.lv_open_door_logs)
	private XListView xListview_opendoor;  //开门日志列表
	@ViewInject(R.id.tv_nodata)
	private TextView tv_nodata;  //没有数据内容
	public OpenDoorLogsAdapter<OpendoorDetailBean.DataBean> adapter;  //适配器
	/**
	 * Shared with the adapter, which draws straight from it, so changes to it only appear after
	 * notifyDataSetChanged().
	 */
	private ArrayList<OpendoorDetailBean.DataBean> list;
	private String last_id = "0";  //分页起点，"0"表示从头加载
	private String login_token;
	/**
	 * Built once in initListener; getOpenDoorLogs sends this field rather than its parameter.
	 */
	private String authHeader;

	@Override
	public int getLayoutResID() {
		return R.layout.open_door_logs;
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
		xListview_opendoor.setPullLoadEnable(true);
		xListview_opendoor.setPullRefreshEnable(true);
		xListview_opendoor.setXListViewListener(this);
		xListview_opendoor.setRefreshTime(getTime());
	}

	/**
	 * Both indicators are stopped whichever gesture started the request.
	 */
	private void stopLoad() {
		xListview_opendoor.stopRefresh();
		xListview_opendoor.stopLoadMore();
	}
	@Override
	public void initData() {

	}

	@Override
	public void initListener() {
		/**
		 *   1.获取开门日志
		 *   2.解析数据
		 *   3.适配器
		 *   4.listview
		 */
		
		list = new ArrayList<OpendoorDetailBean.DataBean>();
		// Token saved by the login screen; the header wraps it as "bearer {token}".
		login_token = PrefUtils.getString(this, "login_token", "");
		authHeader = "bearer {" + login_token + "}";
		getOpenDoorLogs(authHeader);
		System.out.println("1111111111我已经获取了消息");
		adapter = new OpenDoorLogsAdapter<OpendoorDetailBean.DataBean>(OpenDoorLogs.this, list);
		xListview_opendoor.setAdapter(adapter);
		xListview_opendoor.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
			
		});
	}
	//1.获取开门日志数据
	private void getOpenDoorLogs(String Authorization) {
		// The dialog also appears on pull-to-refresh and load-more, not only on the first load.
		mLoading.show();
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", authHeader);
		// The paging point goes in the query string: "0" for the first page, otherwise the id of
		// the last record already in the list.
		httpUtils.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/opendoor/public/index.php/api/door/openLogs?last_id="+last_id, params, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				//加载完成去掉对话框
				stopLoad();
				System.out.println("获取消息成功");
				System.out.println("result:"+responseInfo.result);
				parseJson(responseInfo.result);
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				stopLoad();
				System.out.println("error:" + msg);
				System.out.println("获取信息失败");
				mLoading.dismiss();
				ToastUtil.showTextToast(getApplicationContext(),"获取数据失败");
			}
		});
		
	}
	  //		2.解析数据
		protected void parseJson(String result) {
			try {
				// Guarded here, while the failure callback calls dismiss() without a check.
				if (mLoading!=null) {
					mLoading.cancel();
				}
				Gson gson = new Gson();
				OpendoorDetailBean openDoorlogsBean = gson.fromJson(result,
						OpendoorDetailBean.class);
				// 加载更多时空的一页不隐藏已加载的记录
				if (null == openDoorlogsBean.data||openDoorlogsBean.data.size() == 0 && "0".equals(last_id)) {
					xListview_opendoor.setVisibility(View.GONE);
					tv_nodata.setVisibility(View.VISIBLE);
					return;
				} else {
					xListview_opendoor.setVisibility(View.VISIBLE);
					tv_nodata.setVisibility(View.GONE);
				}
				
				// 判断是否加载更多
				if (StringUtil.hasLength(last_id)) {
					// Clearing only on a first-page request makes refresh replace the list;
					// load-more appends instead.
					if (last_id.equals("0")) {
						list.clear();
					}
				}
				list.addAll(openDoorlogsBean.data);
				// Fewer than 25 records is taken as the last page; exactly 25 leaves load-more
				// enabled.
				if (null != openDoorlogsBean.data
						&& openDoorlogsBean.data.size() < 25) {
					xListview_opendoor.setPullLoadEnable(false);
				} else {
					xListview_opendoor.setPullLoadEnable(true);
				}
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				xListview_opendoor.setVisibility(View.GONE);
				tv_nodata.setVisibility(View.VISIBLE);
				return;
			}
		}
		
		/**
		 * Generic in T, but getView casts every item to DataBean, so it must only be given
		 * DataBean lists.
		 */
		public class OpenDoorLogsAdapter<T> extends DefaultBaseAdapter<T> {

			public OpenDoorLogsAdapter(Context context, List<T> data) {
				super(context, data);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder = ViewHolder.get(context, convertView,
						parent, R.layout.item_open_door_detail, position);
				OpendoorDetailBean.DataBean databean = (OpendoorDetailBean.DataBean) data.get(position);
				System.out.println(111 + databean.toString());
				viewHolder.setText(R.id.tv_opendoor_communityname, databean.communityName);
				// ctime 为秒级时间戳，补 "000" 转为毫秒
				viewHolder.setText(R.id.tv_opendoor_time, TimeUtils.getTime(Long.parseLong(databean.ctime+"000")));

				
				return viewHolder.getConvertView();
			}

		}

		@Override
		public void onRefresh() {
			last_id = "0";
			getOpenDoorLogs(authHeader);
		}

		@Override
		public void onLoadMore() {
			// Continues after the last loaded record; with an empty list it starts over from "0".
			last_id = list.isEmpty() ? "0" : list.get(list.size() - 1).id;
			getOpenDoorLogs(authHeader);
		}
		
}
