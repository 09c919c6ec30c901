/*
 * Shows the help layout and does nothing else, because its view, listener and data hooks are all
 * empty.
 */
package com.brirovio.activity;

import com.brirovio.xiaoer.R;

/**
 * 帮助activity
 */
public class MeHelp extends BaseActivity {
    @Override
    public int getLayoutResID() {
        return R.layout.mehelp;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initListener() {

    }

    @Override
    public void initData() {

    }
}
