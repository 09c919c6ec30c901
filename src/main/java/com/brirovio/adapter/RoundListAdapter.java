/*
 * Binds a list of RoundDetailBean.DataBean.AllBean entries to rows of item_around_detail, showing
 * each entry's name and address.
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

public class RoundListAdapter<T> extends DefaultBaseAdapter<RoundDetailBean.DataBean.AllBean> {
	private BitmapUtils bitmapUtils;

	public RoundListAdapter(Context context, List<RoundDetailBean.DataBean.AllBean> data) {
		super(context, data);
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is passed to ViewHolder.get, and the view it returns is what the list shows
		// for this position.
		ViewHolder viewHolder = ViewHolder.get(context, convertView, parent, R.layout.item_around_detail,position);
		// position indexes the list given to the constructor, so it must stay within that list's
		// size.
		RoundDetailBean.DataBean.AllBean roundinfo = data.get(position);
		System.out.println("111"+roundinfo);
		viewHolder.setText(R.id.tv_round_title, roundinfo.name);
		viewHolder.setText(R.id.tv_address, roundinfo.address);
		return viewHolder.getConvertView();
	}

}
