/*
 * Draws system-message rows, each with a title, a formatted time and a description from a
 * MsgBean.DataBean. It casts every item to MsgBean.DataBean, so the list passed in must hold only
 * that type.
 */
package com.brirovio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brirovio.bean.MsgBean;
import com.brirovio.utils.TimeDateUtils;
import com.brirovio.utils.TimeUtils;
import com.brirovio.base.ViewHolder;
import com.brirovio.xiaoer.R;

import java.util.List;

public class SysMsgAdapter<T> extends DefaultBaseAdapter<T>{

	public SysMsgAdapter(Context context, List<T> data) {
		super(context, data);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = ViewHolder.get(context, convertView, parent, R.layout.item_sysmsg_detail,position);
		MsgBean.DataBean msgBean = (MsgBean.DataBean) data.get(position);
		System.out.println("111"+msgBean);
		TimeDateUtils timeDateUtils = new TimeDateUtils();
		viewHolder.setText(R.id.tv_msg_title, msgBean.title);
		// ctime is seconds as decimal text; appending "000" turns it into milliseconds, e.g.
		// "1500000000" becomes 1500000000000. Text that is not all digits makes parseLong throw.
		String mCtime = msgBean.ctime + "000";
		
		long test = Long.parseLong("1425383033000");
		System.out.println("test++"+test);
		System.out.println("test+++"+TimeUtils.getTime(test));
		long ctimeMillis = Long.parseLong(mCtime);
		System.out.println("---------++"+ctimeMillis);
		System.out.println("-------++"+TimeUtils.getTime(ctimeMillis));
		viewHolder.setText(R.id.tv_msg_time, TimeUtils.getTime(ctimeMillis));
		viewHolder.setText(R.id.tv_msg_description, msgBean.description);
		return viewHolder.getConvertView();
	}

}
