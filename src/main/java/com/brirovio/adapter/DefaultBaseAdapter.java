/*
 * Backs a list adapter with a caller-supplied List held by reference, so the count and items
 * follow that list's current contents, and each item's id is its position. Subclasses supply
 * getView.
 */
package com.brirovio.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 适配器基类，子类实现getView
 */
public abstract class DefaultBaseAdapter<T> extends BaseAdapter {
	protected Context context;
	protected List<T> data;

	public DefaultBaseAdapter(Context context, List<T> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
