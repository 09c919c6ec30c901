/*
 * Reuses MeHelp's behaviour, with the meuser layout in place of its own.
 */
package com.brirovio.activity;

import com.brirovio.xiaoer.R;

/**
 * 用户须知activity：与帮助页相同，只是布局不同
 */
public class MeUser extends MeHelp {
	@Override
	public int getLayoutResID() {
		return R.layout.meuser;
	}
}
