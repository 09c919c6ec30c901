/*
 * Lists the user's door keys, one row per entry, and each row can expand or collapse. initListener
 * creates the shared list and adapter and wires the back button and row taps. initData posts to
 * the keys endpoint with a bearer header built from the saved login token, showing the loading
 * dialog until the callback runs. parseJson shows the server message for status "-1", shows an
 * empty-state image and text, or appends the entries and refreshes. A tap flips an entry's open
 * flag and redraws, and convert reads that flag to show or hide the row's door line.
 */
package com.brirovio.activity;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovio.base.CommonAdapter;
import com.brirovio.base.ViewHolder;
import com.brirovio.bean.MeKeyBean;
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

public class MeKey extends BaseActivity {
    @ViewInject(R.id.lv_keylist)
    private ListView key_list;
    private String login_token;
    private String authHeader;
    @ViewInject(R.id.tv_none_key_list)
    private TextView tv_none_key_list;
    @ViewInject(R.id.iv_none_key_list)
    private ImageView iv_none_key_list;
    public String keyId;
    public String keyName;
    public Boolean isopen = false;
    public String community;
    public String userId;
    @ViewInject(R.id.tv_back)
    private TextView tv_back;
    @ViewInject(R.id.ll_mekey_listView)
    private LinearLayout mekey_listView;

    private KeyDetailAdapter adapter;
    /**
     * Created in initListener and passed to the adapter; parseJson appends to it, and taps read
     * from it by position.
     */
    public ArrayList<MeKeyBean.DataBean> list;
    /**
     * Holds the entry tapped last.
     */
    private MeKeyBean.DataBean dataBean;


    @Override
    public int getLayoutResID() {
        return R.layout.mekey;
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
    }

    @Override
    public void initData() {
        getKeys(authHeader);

    }

    @Override
    public void initListener() {
        // The activity itself serves as the click listener, and onClick below handles the back
        // text by finishing.
        tv_back.setOnClickListener(this);

        list = new ArrayList<>();
        adapter = new KeyDetailAdapter(this, list, R.layout.mekey_list);
        System.out.println("list.size===="+list.size());
        key_list.setAdapter(adapter);
        key_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 切换该条目的展开状态
                dataBean = list.get(position);
                // Flips the tapped entry's open flag; the full redraw that follows lets convert
                // apply the new state to the row.
                dataBean.setOpen(!dataBean.isKeyOpen());
                adapter.notifyDataSetChanged();

            }
        });



    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }

    /**
     * Fills mekey_list rows; the view fields below are fetched again on every convert call, so
     * they always point at the row drawn last.
     */
    class KeyDetailAdapter extends CommonAdapter<MeKeyBean.DataBean> {
        private List<MeKeyBean.DataBean> datas;

        private TextView key_door;
        public LinearLayout ll_key_for_door;
        private TextView key_community;
        private ImageView iv_key_drop;

        public KeyDetailAdapter(Context context, List<MeKeyBean.DataBean> datas, int layoutId) {
            super(context, datas, layoutId);
            this.datas = datas;
        }

        @Override
        public void convert(ViewHolder holder, MeKeyBean.DataBean bean) {
            ll_key_for_door = holder.getView(R.id.ll_key_for_door);
            key_door = holder.getView(R.id.tv_detail_key);
            iv_key_drop = holder.getView(R.id.iv_key_drop);
            key_community = holder.getView(R.id.tv_key_community);
            // An open entry hides the door line and shows the drop arrow, and a closed one shows
            // the door line with the top arrow.
            if (bean.isKeyOpen()) {
                ll_key_for_door.setVisibility(View.GONE);
                iv_key_drop.setBackgroundResource(R.drawable.drop_arrow);
            } else {
                ll_key_for_door.setVisibility(View.VISIBLE);
                iv_key_drop.setBackgroundResource(R.drawable.top_arrow);
            }
            if (bean != null) {
                int position = holder.getPosition();
                // setText takes a view id, so the ids of the views found above are passed back to
                // it.
                holder.setText(key_community.getId(), bean.getCommunityName());
                System.out.println("bean.community++++" + bean.getCommunityName());
                // Shows only the first entry of getKeys(), so each entry needs at least one key.
                holder.setText(key_door.getId(), bean.getKeys().get(0));
                System.out.println("bean.keyName++++" + bean.getKeys());
            }
        }

    }

    private void getKeys(String Authorization) {
        // The dialog is shown only when mLoading exists, and both callbacks below cancel it.
        if (mLoading != null) {
            mLoading.show();
        }
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        login_token = PrefUtils.getString(this, "login_token", "");
        authHeader = "bearer {" + login_token + "}";
        params.addHeader("Authorization", authHeader);
        httpUtils.send(HttpRequest.HttpMethod.POST, "http://203.0.113.16/opendoor/public/index.php/api/door/keys", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        System.out.println("获取钥匙成功");
                        System.out.println(responseInfo.result);
                        parseJson(responseInfo.result);
                        // Cancelled after parsing, so the dialog stays up while the rows are
                        // added.
                        mLoading.cancel();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        System.out.println("error:" + s);
                        System.out.println("获取钥匙失败");
                        mLoading.cancel();
                        // A failed request leaves the list unchanged and only shows a toast.
                        ToastUtil.showTextToast(getApplicationContext(), "获取钥匙失败");


                    }
                });

    }


    protected void parseJson(String json) {
        Gson gson = new Gson();
        MeKeyBean meKeyBean = gson.fromJson(json, MeKeyBean.class);
        String message = meKeyBean.message;
        String status_code = meKeyBean.status_code;
        // A status of "-1" shows the message from the reply and changes no views.
        if ("-1".equals(status_code)) {
            ToastUtil.showTextToast(getApplicationContext(), message);
        } else {
            // An empty data list hides the list view and shows the empty-state image and text
            // instead.
            if (meKeyBean.data.size() == 0) {
                key_list.setVisibility(View.GONE);
                iv_none_key_list.setVisibility(View.VISIBLE);
                tv_none_key_list.setVisibility(View.VISIBLE);
            } else {
                tv_none_key_list.setVisibility(View.GONE);
                key_list.setVisibility(View.VISIBLE);
                iv_none_key_list.setVisibility(View.GONE);
                // Appends to the list the adapter holds, so earlier entries are kept.
                list.addAll(meKeyBean.data);
                adapter.notifyDataSetChanged();
            }
        }

    }

}
