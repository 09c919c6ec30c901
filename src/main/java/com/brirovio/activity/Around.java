/*
 * Lets the user pick a residential community in a chosen city and returns that pick to the calling
 * screen. The city spinner is filled from the city string array and opens on the last city saved
 * in preferences. Choosing a city, pressing search in the name box, or opening the screen while a
 * network is available each call getCommunity, which sends the province, the city and the typed
 * name to the server. parseJson replaces the contents of two lists, one per list view. Tapping a
 * row ends the activity with result code 200 or 201 and the row's name and id. initListener must
 * have built the lists and adapters before any reply is parsed.
 */
package com.brirovio.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirovio.adapter.RoundListAdapter;
import com.brirovio.adapter.RoundListUserAdapter;
import com.brirovio.bean.RoundDetailBean;
import com.brirovio.utils.NetConn;
import com.brirovio.utils.PrefUtils;
import com.brirovio.utils.ToastUtil;
import com.brirovio.view.CustomListView;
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

/**
 * 小区周边
 */
public class Around extends BaseActivity {



    @ViewInject(R.id.lv_round)
    private CustomListView listView;
    @ViewInject(R.id.lv_round_user)
    private CustomListView listViewUser;
    /**
     * The province is fixed, so every query sends the same value and only the city and the typed
     * name vary.
     */
    private String province = "河南";
    /**
     * Filled from R.array.city in initView; array positions match spinner positions, so
     * onItemSelected turns a position straight back into a city name.
     */
    private String city[];
    private ArrayList<RoundDetailBean.DataBean.AllBean> list;
    private ArrayList<RoundDetailBean.DataBean.UserBean> listUser;
    public RoundListAdapter<RoundDetailBean.DataBean.AllBean> adapter;
    public RoundListUserAdapter<RoundDetailBean.DataBean.UserBean> adapteruser;
    private String communityName;
    private String communityId;
    @ViewInject(R.id.sp_city)
    private Spinner sp_city;
    @ViewInject(R.id.et_community_name)
    private EditText et_community_name;
    /**
     * Starts as the "CurrCity" preference, or city[0] when nothing is saved, and is replaced on
     * every spinner choice.
     */
    private String currCity;
    private String communityUserId;
    private String communityNameUser;
    /**
     * Assigned inside getCommunity, which rebuilds the header from the saved login_token on each
     * call, so the value passed back in is not what gets sent.
     */
    private String authHeader;
    private String login_token;
    /**
     * These codes tell the caller which list the pick came from: 200 for the list bound to
     * lv_round and 201 for the one bound to lv_round_user.
     */
    private static final int CHANGE_TO_RESULTCODE = 200;
    private static final int CHANGE_TO_RESULTCODE_USER = 201;
    ArrayAdapter<String> cityAdapter;

    @Override
    public int getLayoutResID() {
        return R.layout.activity_around;
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);

        sp_city = (Spinner) findViewById(R.id.sp_city);
        city = getResources().getStringArray(R.array.city);
        currCity = PrefUtils.getString(getApplicationContext(), "CurrCity",
                city[0]);
        //适配器
        cityAdapter = new ArrayAdapter<String>(this, R.layout.myspinner, city);
        //设置样式
        cityAdapter.setDropDownViewResource(R.layout.myspinnerlist);
        sp_city.setAdapter(cityAdapter);
        // Moves the spinner to the saved city's index and stops at the first match; if the saved
        // name is not in the array, the spinner stays on its default first item.
        for (int i = 0; i < city.length; i++) {
            if (currCity.equals(city[i])) {
                sp_city.setSelection(i, true);
                break;
            }

        }
        //添加事件Spinner事件监听
        sp_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the city array directly, and the choice is saved before the
                // query, so it persists even if the request fails.
                currCity = city[position];
                //当前城市
                PrefUtils.setString(getApplicationContext(), "CurrCity", currCity);
                getCommunity(province, currCity, authHeader);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        et_community_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 点击搜索键时重新查询小区
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    getCommunity(province, currCity, authHeader);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void initData() {
        // Without a network only a toast appears and both lists stay empty.
        if (NetConn.isNetwork(getApplicationContext())) {
            getCommunity(province, currCity, authHeader);
        } else {
            ToastUtil.showTextToast(getApplicationContext(), "请检查网络是否可用后重试");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            default:
                break;

        }
    }

    @Override
    public void initListener() {
        // These list objects are the ones parseJson clears and refills in place, so the adapters
        // see new data after a notify without being set again.
        list = new ArrayList<>();
        listUser = new ArrayList<>();
        adapter = new RoundListAdapter<>(this, list);
        adapteruser = new RoundListUserAdapter<>(this, listUser);
        listView.setAdapter(adapter);
        listViewUser.setAdapter(adapteruser);
        //业主添加listView点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The cast assumes this list view's adapter holds AllBean items; the name and id
                // are kept in fields before being put into the result intent.
                RoundDetailBean.DataBean.AllBean allBean = (RoundDetailBean.DataBean.AllBean) parent.getItemAtPosition(position);
                communityName = allBean.name;
                communityId = allBean.id;
                System.out.println("我被点击了222222");
                Intent data = new Intent();
                data.putExtra("name", communityName);
                data.putExtra("id", communityId);
                // The result is set before finish so the caller receives code 200 together with
                // the name and id extras.
                setResult(CHANGE_TO_RESULTCODE, data);
                finish();
            }
        });
        //租户添加ListView点击事件
        listViewUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                RoundDetailBean.DataBean.UserBean userBean = (RoundDetailBean.DataBean.UserBean) parent.getItemAtPosition(position);
                communityUserId = userBean.id;
                communityNameUser = userBean.name;
                Intent dataUser = new Intent();
                dataUser.putExtra("name", communityNameUser);
                dataUser.putExtra("id", communityUserId);
                // Same handoff as the other list, but with code 201 so the caller can tell a
                // tenant pick from an owner pick.
                setResult(CHANGE_TO_RESULTCODE_USER, dataUser);
                finish();
            }
        });


    }

    /**
     * 根据所选的城市获取其下面小区的所有信息
     *
     * @param province
     * @param city
     * @param authorization
     */
    private void getCommunity(String province, final String city, String authorization) {
        // The loading dialog is shown only when the base activity has one; both parse branches
        // cancel it again.
        if (mLoading != null) {
            mLoading.show();
        }
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        login_token = PrefUtils.getString(this, "login_token", "");
        // With a saved token of abc the header is "bearer {abc}"; with no saved token it becomes
        // "bearer {}".
        authHeader = "bearer {" + login_token + "}";
        params.addBodyParameter("province", province);
        params.addBodyParameter("city", city);
        params.addBodyParameter("name", et_community_name.getText().toString().trim());
        params.addHeader("Authorization", authHeader);
        // Each query value goes through Uri.encode, so Chinese city names and spaces are
        // percent-encoded; an empty name box still sends name= with no value. The same three
        // values are also added as body parameters.
        httpUtils.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/opendoor/public/index.php/api/door/community" + "?province=" + Uri.encode(province) + "&city=" + Uri.encode(city) + "&name=" + Uri.encode(et_community_name.getText().toString().trim()), params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println("获取小区信息成功");
                System.out.println("result:" + responseInfo.result);
                parseJson(responseInfo.result);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                System.out.println("error:" + msg);
                System.out.println("获取小区失败");
                ToastUtil.showTextToast(getApplicationContext(), "连接服务器失败");
                mLoading.cancel();
            }
        });

    }

    //解析获取小区信息的json
    protected void parseJson(String json) {
        Gson gson = new Gson();
        // Gson maps the reply onto RoundDetailBean; status_code is kept as a string and compared
        // to "1".
        RoundDetailBean roundBean = gson.fromJson(json, RoundDetailBean.class);
        String message = roundBean.message;
        String status_code = roundBean.status_code;
        //		更新adapter，添加小区名称信息
        if ("1".equals(status_code)) {
            // Saved under "CurrentCity", which is a different key from the "CurrCity" that
            // initView reads.
            PrefUtils.setString(getApplicationContext(), "CurrentCity", currCity);
            // Clearing first makes each successful query replace the earlier results instead of
            // adding to them.
            list.clear();
            listUser.clear();
            list.addAll(roundBean.data.all);
            listUser.addAll(roundBean.data.user);
            adapter.notifyDataSetChanged();
            adapteruser.notifyDataSetChanged();
            mLoading.cancel();
        } else {
            // The server's message is appended to the toast so the user sees why the query was
            // rejected.
            ToastUtil.showTextToast(getApplicationContext(), "连接服务器失败,请检查网络" + message);
            mLoading.cancel();
        }

    }


}
