/*
 * Shows a plain about screen: it hands the about layout to the base activity and fills its
 * annotated text field through xUtils view injection, with no listeners or data loading.
 */
package com.brirovio.activity;

import android.widget.EditText;

import com.brirovio.xiaoer.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class About extends BaseActivity {

    @Override
    public int getLayoutResID() {

        return R.layout.about;
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initData() {
    }

    @ViewInject(R.id.tv_text)
    private EditText aboutText;

}
