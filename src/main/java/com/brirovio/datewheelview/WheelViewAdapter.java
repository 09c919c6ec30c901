package com.brirovio.datewheelview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 *  WheelView 组件的适配器接口
 */
public interface WheelViewAdapter {

	/**
	 * 获取视图的视图数据，位置 还有所依赖的父亲
	 * @param index the level to view
	 * @param cachedView the old view to reuse if possible
	 * @param parent the parent that this view is to be attached
	 * @return the wheel item view
	 */
	View getItem(int index, View cachedView, ViewGroup parent);
	
	/**
	 * 返回该视图的项目总数
	 * Gets items count
	 * @return the count of wheel items
	 */
	int getItemsCount();
	
	/**
	 * Gets a value that indicates an empty item view
	 * @param cachedView the old view to reuse if possible
	 * @param parent the parent that this view will eventually be attached to
	 * @return an empty item view
	 */
	View getEmptyItem(View cachedView, ViewGroup parent);

	/**
	 * 将'DateSetObserver'注册到适配器来观察数据设置的变化
	 * 被适配器 添加属性改变时这个适配器的接口方法就会被调用
	 * Register an observer that is called when changes happen to the data used by this adapter.
	 * @param observer the observer to be added to this adapter
	 */
	void registerDataSetObserver(DataSetObserver observer);

	/**
	 * 将先前已注册的'DataSetObserver'从适配器中移除
	 * @param observer the observer to remove
	 */
	void unregisterDataSetObserver(DataSetObserver observer);
}
