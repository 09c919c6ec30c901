package com.brirovio.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.brirovio.utils.DialogUtils;

/**
 * 任何类型的 Fragment 的基类
 */
public abstract class BaseFragment extends Fragment implements OnClickListener {
    public Dialog mLoading;
    
    /**
     * 当创建View 的时候调用
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not measured against the
        // container.
        View view = View.inflate(getActivity(), getLayoutResID(), null);
        initView(view);
        
        // The dialog is created after initView and before initListener and initData, so those two
        // can use mLoading but initView cannot.
        mLoading = DialogUtils.createLoadingDialog(getActivity());
        initListener();
        initData();
        return view;
    }

    public abstract int getLayoutResID();
    
    public abstract void initView(View view);
    
    public abstract void initListener();
    
    public abstract void initData();
    
    @Override
    public void onClick(View view) {
        
    }
    
    /**
     * 供子类 覆写
     * @param keyCode the keyCode
     * @param event KeyEvent object that associated with the keyCode.
     *
     * @return true if this event was consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves the key event unconsumed unless a subclass overrides this.
        return false;
    }
}
