package com.dalretec.miaodou.sdk.core.model;

/**
 * A surprise (promotion) that the SDK's server hands out after an open.
 */
public class BigSurprise {

	public String id;
	public String title;
	public String content;
}
