package com.brirovio.datewheelview;

/**
 * Returns plain strings, unlike WheelViewAdapter, which returns item views.
 */
public interface WheelAdapter {
	/**
	 * 从0开始到数目-1中
	 * @return the wheel title by index
	 */
	public String getItem(int index);
	
	/**
	 * 获取适配器的项目总数
	 * @return the items count
	 */
	public int getItemsCount();
	
	/**
	 * 获取项目之中的 字符串 的最大长度
	 * @return the maximum length
	 */
	public int getMaximumLength();
}
