/*
 * Fixes getView for lists with one row layout: it gets or reuses a ViewHolder for the row, passes
 * it with the row's item to convert, and returns the holder's root view.
 */
package com.brirovio.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brirovio.adapter.DefaultBaseAdapter;

import java.util.List;

/**
 * 通用适配器，子类只需在convert中给条目赋值
 */
public abstract class CommonAdapter<T> extends DefaultBaseAdapter<T> {
	private final int mLayoutId;

	public CommonAdapter(Context context, List<T> datas, int layoutId) {
		super(context, datas);
		mLayoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every row comes from the same layout id, so a recycled convert view always has the
		// widgets convert expects.
		ViewHolder holder = ViewHolder.get(context, convertView, parent, mLayoutId, position);
		convert(holder, getItem(position));
		return holder.getConvertView();
	}

	public abstract void convert(ViewHolder holder, T item);
}
