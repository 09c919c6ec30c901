/*
 * Hosts the app's three bottom tabs, swapping a home, share-key or profile fragment into one
 * container whenever the radio group's checked button changes. Startup builds the fragments,
 * checks the home button and then sends two GET requests that share an authorization header built
 * from the saved login token. One request keeps key-status fields that later decide whether the
 * share tab may open. The other saves the user's name, mobile and avatar to preferences. A static
 * instance field exposes the running activity, and back must be pressed twice within two seconds
 * to close it.
 */
package com.brirovio.activity;

import android.bluetooth.BluetoothAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brirovio.bean.AddFamilyKeyBean;
import com.brirovio.bean.MeInfoBean;
import com.brirovio.fragment.BaseFragment;
import com.brirovio.fragment.HomeFragment;
import com.brirovio.fragment.MeFragment;
import com.brirovio.fragment.ShareKeyFragment;
import com.brirovio.utils.PrefUtils;
import com.brirovio.utils.ToastUtil;
import com.brirovio.xiaoer.R;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面的activity
 */
public class MainActivity extends BaseActivity {
    @ViewInject(R.id.rg_group)
    private RadioGroup radiogroup;
    @ViewInject(R.id.rb_share)
    private RadioButton rb_share;

    /**
     * Filled in initData in a fixed order (0 home, 1 share key, 2 profile); the tab listener and
     * getMeFragment reach the fragments by these positions.
     */
    private List<BaseFragment> fragments;
    /**
     * Set to 0 or 2 when the home or profile tab is chosen.
     */
    int currentItem;
    private FragmentManager fm;
    /**
     * Refers to the activity whose initView ran last and stays null before that.
     */
    public static MainActivity instance = null;
    /**
     * Becomes true on the first back press and is never reset, so every later press is timed
     * against firstTime.
     */
    private boolean isSecondBackPressed;
    private long firstTime;
    private long secondTime;
    private String login_token;
    private String authHeader;
    /**
     * message and status_code are copied from the key-list reply; a status_code of "-1" keeps the
     * share tab closed and shows message instead.
     */
    private String message;
    private String status_code;
    private BluetoothAdapter blueadapter;
    String community;

    @Override
    public void initView() {
        ViewUtils.inject(this);

        instance = this;
        fm = getSupportFragmentManager();
    }

    public void displayactivityinfo(String newAC) {
        HomeFragment home = new HomeFragment();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_main;
    }

    @Override
    public void initListener() {
        radiogroup.setOnCheckedChangeListener(new OnMyCheckedChangeListener());
    }

    @Override
    public void initData() {
        // The list must be filled before the home button is checked below, because that check runs
        // the listener, which reads fragments.get(0).
        fragments = new ArrayList<>();
        fragments.add(new HomeFragment());
        fragments.add(new ShareKeyFragment());
        fragments.add(new MeFragment());
        // 默认首页
        // RadioGroup.check() reports the change twice, and a second replace of the same fragment drops it
        ((RadioButton) findViewById(R.id.rb_home)).setChecked(true);
        //登陆成功以后获取钥匙列表
        getAddFamilyKey(authHeader);
        // getMeInfo sends the authHeader field, which getAddFamilyKey has just rebuilt from the
        // stored token before returning, so this call has to stay after it.
        getMeInfo("Authorization1");
    }

    /**
     * Returns whatever fragment sits at index 2 of fragments, which initData fills with the
     * profile fragment.
     */
    public Fragment getMeFragment() {
        return fragments.get(2);
    }

    /**
     * Rebuilds authHeader from the token saved in preferences and asks the profile fragment to
     * reload its info; fragments must already exist, so initData has to have run first.
     */
    public void getLoginUserInfo() {
        login_token = PrefUtils.getString(this, "login_token", "");
        // A stored token of "abc" gives "bearer {abc}", and a missing token gives "bearer {}".
        authHeader = "bearer {" + login_token + "}";
        ((MeFragment) fragments.get(2)).getMeInfo("Authorization1");
    }

    /**
     * radioGroup点击事件
     */
    private final class OnMyCheckedChangeListener implements
            RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Each branch puts one fragment into the fl container with replace, so only one tab's
            // fragment is attached at a time.
            switch (checkedId) {
                case R.id.rb_home:
                    currentItem = 0;
                    blueadapter = BluetoothAdapter.getDefaultAdapter();
                    fm.beginTransaction()
                            .replace(R.id.fl, fragments.get(0))
                            .commit();
                    break;
                case R.id.rb_share:
                    // status_code stays null until the key-list reply is parsed, so the share tab
                    // opens until a "-1" arrives; after that it only toasts the server message.
                    if("-1".equals(status_code)){
                        ToastUtil.showTextToast(getApplicationContext(), message);
                    }
                    else {
                        fm.beginTransaction()
                                .replace(R.id.fl, fragments.get(1))
                                .commit();
                    }
                    break;
                case R.id.rb_me:
                    currentItem = 2;
                    fm.beginTransaction()
                            .replace(R.id.fl, fragments.get(2))
                            .commit();
                    break;

                default:
                    break;
            }

        }

    }

    @Override
    public void onBackPressed() {
        // Example: a first press at 0 ms shows the toast, and a second press at 1500 ms finishes
        // the activity. A second press at 2500 ms instead restarts the window from that moment and
        // shows the toast again.
        if (isSecondBackPressed) {
            secondTime = System.currentTimeMillis();
            if (secondTime - firstTime < 2000) {
                finish();
            } else {
                firstTime = System.currentTimeMillis();
                ToastUtil.showTextToast(this, "再点一次退出");
            }
        } else {
            isSecondBackPressed = true;
            firstTime = System.currentTimeMillis();
            ToastUtil.showTextToast(this, "再点一次退出");
        }
    }

    private void getAddFamilyKey(String Authorization) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        // The header is rebuilt here from preferences, so it reflects the latest saved token
        // whatever authHeader held before.
        login_token = PrefUtils.getString(this, "login_token", "");
        authHeader = "bearer {" + login_token + "}";
        params.addHeader("Authorization", authHeader);
        // A zero cache expiry makes each call reach the server instead of reusing a cached reply,
        // so the share-tab status is fresh.
        httpUtils.configCurrentHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.GET, "http://203.0.113.16/opendoor/public/index.php/api/door/authKeys", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        System.out.println("请求已分配钥匙成功");
                        System.out.println("result:" + responseInfo.result);
                        // Runs in the request callback, so the share tab sees the new status only
                        // after this reply arrives.
                        parseRequestKeyJson(responseInfo.result);

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        System.out.println("error:" + msg);
                        System.out.println("获取分配钥匙失败");
                    }
                });

    }

    protected void parseRequestKeyJson(String json) {
        Gson gson = new Gson();
        // Only message and status_code are kept from the reply.
        AddFamilyKeyBean dataBean = gson.fromJson(json, AddFamilyKeyBean.class);
        message = dataBean.message;
        status_code = dataBean.status_code;
    }

    /**
     * Sends the authHeader field, so it depends on getAddFamilyKey or getLoginUserInfo having set
     * that field before this call.
     */
    public void getMeInfo(String Author) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addHeader("Authorization", authHeader);
        httpUtils.send(HttpRequest.HttpMethod.GET, "http://203.0.113.16/opendoor/public/index.php/api/users/me", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        System.out.println("获取用户信息成功");
                        System.out.println("result:" + responseInfo.result);
                        paseMeInfoJson(responseInfo.result);

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        System.out.println("error:" + msg);
                        System.out.println("失败");
                    }
                });
    }

    private void paseMeInfoJson(String json) {
        Gson gson = new Gson();
        MeInfoBean meInfoBean = gson.fromJson(json, MeInfoBean.class);
        if (meInfoBean == null || meInfoBean.data == null) {
            return; // 出错的回复（如登录已过期）没有data
        }
        MeInfoBean.DataBean dataBean = meInfoBean.data;
        String oldname = dataBean.name;
        String oldmobile = dataBean.mobile;
        System.out.println("dataBean.mobile" + oldmobile);
        PrefUtils.setString(this, "OLD_NAME", oldname);
        PrefUtils.setString(this, "OLD_MOBILE", oldmobile);
        // The avatar path from the reply is joined to the server's public base path so that the
        // preference holds a full address.
        PrefUtils.setString(this, "avatar", "http://203.0.113.16/opendoor/public" + dataBean.avatar);

    }

}
