/*
 * Shows the user's communities in a list and, unless launched with a flag of "1", hands the tapped
 * one back to the caller. initListener creates the empty backing list and its adapter. initData
 * sends a GET with a bearer header built from the saved login token, and parseJson either fills
 * that same list or shows an empty-state image and text. A tap puts the community's name and id
 * into a result intent with code 300 and closes the screen.
 */
package com.brirovio.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovio.adapter.DefaultBaseAdapter;
import com.brirovio.bean.MeCommunityBean;
import com.brirovio.utils.PrefUtils;
import com.brirovio.utils.StringUtil;
import com.brirovio.utils.ToastUtil;
import com.brirovio.base.ViewHolder;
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

public class MeCommunity extends BaseActivity {


    @ViewInject(R.id.lv_mecommunity)
    private ListView listView;
    /**
     * Created empty in initListener and given to the adapter, so appending to it and notifying the
     * adapter updates the rows.
     */
    private ArrayList<MeCommunityBean.DataBean> list;
    private String login_token;
    private String authHeader;
    public MeCommunityAdapter<MeCommunityBean.DataBean> adapter;
    /**
     * communityName and communityId are set from the tapped row just before they are put into the
     * result intent.
     */
    public String communityName;
    public String communityId;
    @ViewInject(R.id.tv_none_community_list)
    private TextView tv_none_community_list;
    @ViewInject(R.id.iv_none_community_list)
    private ImageView iv_none_community_list;

    /**
     * Passed to setResult as the result code that goes with the picked community.
     */
    private static final int CHANGE_TO_MECOMMUNITY = 300;
    private String flag="";

    @Override
    public int getLayoutResID() {
        return R.layout.mecommunity;
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);

        // Only a value of "1" turns row taps off; other values leave picking on.
        flag = getIntent().getStringExtra("flag");

    }

    @Override
    public void initData() {
        // The reply reaches parseJson, which writes into list and adapter, so both must have been
        // created by initListener.
        getMeCommunity(authHeader);

    }

    @Override
    public void initListener() {
        list = new ArrayList<>();
        adapter = new MeCommunityAdapter<MeCommunityBean.DataBean>(MeCommunity.this, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                // A row is picked unless flag has length and equals
                                                // "1"; a missing or empty flag, or any other value,
                                                // still picks.
                                                if (!StringUtil.hasLength(flag) || !flag.equals("1")) {
                                                    MeCommunityBean.DataBean databean = (MeCommunityBean.DataBean) parent.getItemAtPosition(position);
                                                    communityName = databean.name;
                                                    communityId = databean.id;
                                                    Intent changeTOMecommunity = new Intent();
                                                    changeTOMecommunity.putExtra("communityName", communityName);
                                                    changeTOMecommunity.putExtra("communityId", communityId);
                                                    // setResult comes before finish so that the name and
                                                    // id go back with the activity's result when it
                                                    // closes.
                                                    MeCommunity.this.setResult(CHANGE_TO_MECOMMUNITY, changeTOMecommunity);
                                                    finish();
                                                }
                                            }
                                        }
        );
    }


    /**
     * Binds each community's name and address to the title and address views of an
     * item_mecommunity_detail row.
     */
    public class MeCommunityAdapter<T> extends DefaultBaseAdapter<T> {
        public MeCommunityAdapter(Context context, List<T> data) {
            super(context, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = ViewHolder.get(context, convertView, parent, R.layout.item_mecommunity_detail, position);
            MeCommunityBean.DataBean databean = (MeCommunityBean.DataBean) data.get(position);
            viewHolder.setText(R.id.tv_title, databean.name);
            System.out.println("3333databean.name" + databean.name);
            // Writes the communityName field, which stays null until a row is tapped, to the
            // "CAN_SHARE_COMMUNITY" preference each time a row is drawn.
            PrefUtils.setString(getApplicationContext(), "CAN_SHARE_COMMUNITY", communityName);
            viewHolder.setText(R.id.tv_address, databean.address);
            return viewHolder.getConvertView();
        }
    }

    public void getMeCommunity(String Authorization) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        login_token = PrefUtils.getString(this, "login_token", "");
        // A stored token of "abc" gives "bearer {abc}", the same header format used on the other
        // screens.
        authHeader = "bearer {" + login_token + "}";
        params.addHeader("Authorization", authHeader);
        httpUtils.send(HttpRequest.HttpMethod.GET, "http://203.0.113.16/opendoor/public/index.php/api/door/community/me", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        System.out.println("获取我的小区成功");
                        System.out.println("result:" + responseInfo.result);
                        //解析
                        parseJson(responseInfo.result);
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        System.out.println("error:" + s);
                        System.out.println("获取我的小区失败");

                    }
                });
    }

    protected void parseJson(String json) {
        Gson gson = new Gson();
        MeCommunityBean dataBean = gson.fromJson(json, MeCommunityBean.class);
        String message = dataBean.message;
        String status_code = dataBean.status_code;
        // A status of "-1" only shows the server's message and leaves the list and placeholders as
        // they were.
        if ("-1".equals(status_code)) {
            ToastUtil.showTextToast(getApplicationContext(), message);
        }else if (dataBean.data.size() == 0) {
            iv_none_community_list.setVisibility(View.VISIBLE);
            tv_none_community_list.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }else {
            tv_none_community_list.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            iv_none_community_list.setVisibility(View.GONE);
            // New rows are appended rather than swapped in, so the list keeps whatever was added
            // earlier.
            list.addAll(dataBean.data);
            adapter.notifyDataSetChanged();

        }
    }
}
