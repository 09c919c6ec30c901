/*
 * Does the same row binding as RoundListAdapter, but for RoundDetailBean.DataBean.UserBean
 * entries, using item_around_user_detail and its own title and address ids.
 */
package com.brirovio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brirovio.bean.RoundDetailBean;
import com.brirovio.base.ViewHolder;
import com.brirovio.xiaoer.R;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class RoundListUserAdapter<DataBean> extends DefaultBaseAdapter<RoundDetailBean.DataBean.UserBean> {
	private BitmapUtils bitmapUtils;

	public RoundListUserAdapter(Context context, List<RoundDetailBean.DataBean.UserBean> data) {
		super(context, data);
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is handed to ViewHolder.get, and the returned view is what the list displays
		// for this position.
		ViewHolder viewHolder = ViewHolder.get(context, convertView, parent, R.layout.item_around_user_detail,position);
		// position indexes the list given to the constructor.
		RoundDetailBean.DataBean.UserBean roundinfo_user = data.get(position);
		System.out.println("111"+roundinfo_user);
		viewHolder.setText(R.id.tv_round_title_user, roundinfo_user.name);
		viewHolder.setText(R.id.tv_address_user, roundinfo_user.address);
		return viewHolder.getConvertView();
	}

}
