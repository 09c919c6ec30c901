/*
 * Shows the people who were given a door key. On each resume it reads a bearer token from
 * preferences and fetches the list from the server; Gson parses the reply into list, which backs
 * MyAdapter. Each row shows the name, community, add time, identity icon and enabled state.
 * Tapping a row flips its open flag to hide or show the ban panel. The ban button PUTs the
 * opposite status and then reloads the list, and the modify button opens ModifyFamilyKey with the
 * row's data. The loading dialog is shown before each request and dismissed in every callback.
 */
package com.brirovio.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brirovio.activity.AddFamilyKey;
import com.brirovio.activity.ModifyFamilyKey;
import com.brirovio.base.CommonAdapter;
import com.brirovio.base.ViewHolder;
import com.brirovio.bean.AddFamilyKeyBean;
import com.brirovio.utils.PrefUtils;
import com.brirovio.utils.TimeUtils;
import com.brirovio.utils.ToastUtil;
import com.brirovio.view.RoundImageView;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 锁和开门人员列表的fragment
 */
public class ShareKeyFragment extends BaseFragment {

    /**
     * Compared against the result code, not the request code, in onActivityResult.
     */
    private static final int CHANGE_MODIFY_REFRESH = 111;
    @ViewInject(R.id.lv_add_key_list)
    private ListView add_key_list;  //被分享家人的列表
    public TextView modifykey;

    @ViewInject(R.id.rl_add_key)
    private RelativeLayout rl_add_key;

    /**
     * This field and the view fields below it are reassigned by convert for each row it binds, so
     * after a redraw they point to the views of the row bound last.
     */
    public LinearLayout ban_state;  //钥匙状态可修改的栏
    public TextView banKey;     //禁用和启用钥匙
    public Boolean clickChangeStatus = true;
    public RelativeLayout rl_familyKeyItem;  //钥匙条目
    public ImageView changeState;   //钥匙条目中的显示小均角箭头
    public TextView banState;     //点击箭头出现的禁用和启用
    public TextView banStateBan;     //点击箭头出现的禁用和启用
    public RoundImageView iv_family_key;  //开门人员的头像
    public Boolean clickChangeStatusBan = true;
    /**
     * Each row tap appends five values in this order: name, phone, community id, status, type.
     */
    public ArrayList<Object> familyInfoList = new ArrayList<Object>(); //家人信息集合
    private String familyName; //家人姓名
    private String familyPhone;  //家人手机号码
    private String familyCommunityId;  //家人小区id
    private int familyStatus;  //家人状态
    public String shareKeyPersonId;
    private String familyType;  //家人身份信息
    private String familyAddTime;
    public Boolean isopen = false;
    public Boolean isFirst = true;
    private MyAdapter adapter;

    /**
     * Backs the adapter; parseJson clears and refills this same instance, so the adapter keeps
     * seeing it without being handed a new list.
     */
    public ArrayList<AddFamilyKeyBean.DataBean> list;
    /**
     * Holds the row tapped last, or the row last opened for modification.
     */
    private AddFamilyKeyBean.DataBean dataBean;

    private String login_token;
    /**
     * Built in onResume as "bearer {" + token + "}", so token abc gives "bearer {abc}"; both
     * requests send this field as the Authorization header.
     */
    private String authHeader;



    @Override
    public int getLayoutResID() {
        return R.layout.activity_share_key;
    }

    @Override
    public void initView(View mRootView) {
        // xUtils fills the @ViewInject fields from mRootView here; the listeners set in
        // initListener rely on rl_add_key and add_key_list being filled first.
        ViewUtils.inject(this,mRootView);
    }

    @Override
    public void initListener() {
        rl_add_key.setOnClickListener(this);

        // The list starts empty before the adapter is attached, so the ListView shows no rows
        // until the request in onResume fills it.
        list = new ArrayList<AddFamilyKeyBean.DataBean>();
        adapter = new MyAdapter(getActivity(),list,R.layout.item__key_detail);
        add_key_list.setAdapter(adapter);
        System.out.println("share_kay_list.size===="+list.size());

        add_key_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes list directly.
                dataBean = list.get(position);
                familyName = dataBean.name;
                familyPhone = dataBean.phoneNum;
                familyCommunityId = dataBean.community_id;
                familyStatus = dataBean.status;
                familyType = dataBean.type;
                familyAddTime = dataBean.addTime;
                familyInfoList.add(familyName);
                familyInfoList.add(familyPhone);
                familyInfoList.add(familyCommunityId);
                familyInfoList.add(familyStatus);
                familyInfoList.add(familyType);
                // Flipping the flag and redrawing makes convert hide this row's ban panel when the
                // flag is true and show it when it is false.
                dataBean.setOpen(!dataBean.isOpen());
                adapter.notifyDataSetChanged();
          }
        });


    }

    public Boolean isPhoneBan(String phoneNum) {
        return false;
    }

    @Override
    public void initData() {

    }

    @Override
    public void onResume() {
        // The token is reread on every resume, so coming back from AddFamilyKey or ModifyFamilyKey
        // reloads the list with the current token.
        login_token = PrefUtils.getString(getActivity(), "login_token", "");
        authHeader = "bearer {" + login_token + "}";
        getAddFamilyKey(authHeader);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_add_key:  //点击添加家人
                System.out.println("我被点击了");
                Intent intent = new Intent(getActivity(), AddFamilyKey.class);
                startActivity(intent);
                break;


        }
    }

    //发送请求获取已分享钥匙的家人列表
    private void getAddFamilyKey(String Authorization) {
        // Paired with dismiss in both callbacks below and in parseJson.
        mLoading.show();
        HttpUtils httpUtils = new HttpUtils();

        RequestParams params = new RequestParams();
        // The header value comes from the authHeader field, not from the method's argument.
        params.addHeader("Authorization", authHeader);

        // A cache expiry of 0 keeps xUtils from answering this GET from its cache, so each call
        // fetches fresh data.
        httpUtils.configDefaultHttpCacheExpiry(0);
        String url = "http://203.0.113.10/opendoor/public/index.php/api/door/authKeys";

        httpUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println("7777777获取分配钥匙成功");
                System.out.println("result:" + responseInfo.result);
                // The reply is parsed and the list redrawn before the dialog is dismissed.
                parseJson(responseInfo.result);
                mLoading.dismiss();
            }

            public void onFailure(HttpException error, String msg) {
                System.out.println("error:" + msg);
                System.out.println("获取分配钥匙失败");
                ToastUtil.showTextToast(getActivity(), "获取数据失败");
                mLoading.dismiss();

            }
        });
    }

    //解析json数据
    protected void parseJson(String result) {
        // Cleared first so rows from an earlier fetch never remain; when the status is not "1" the
        // list stays empty and only the server message is toasted.
        list.clear();
        Gson gson = new Gson();
        AddFamilyKeyBean addFamilyKeyBean = gson.fromJson(result, AddFamilyKeyBean.class);
        String status_code = addFamilyKeyBean.status_code;
        String message = addFamilyKeyBean.message;
        // Only the status code "1" counts as success; any other value, including a missing one,
        // goes to the else branch.
        if ("1".equals(status_code)) {
            list.addAll(addFamilyKeyBean.data);
            mLoading.dismiss();
            adapter.notifyDataSetChanged();
            System.out.println(list.size()+"list集合添加的数目");
        } else{
            mLoading.dismiss();
            ToastUtil.showTextToast(getActivity(),message);
        }
    }

    /**
     * Whatever status_code the server returns, its message is toasted and the dialog dismissed; a
     * body that is not JSON, or that lacks either key, only prints the stack trace.
     */
    protected void parseModifyBanStateJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String message = jsonObject.getString("message");
            String status_code = jsonObject.getString("status_code");
            if ("-1".equals(status_code)) {
                ToastUtil.showTextToast(getActivity(), message);
                mLoading.dismiss();
            } else {
                mLoading.dismiss();
                ToastUtil.showTextToast(getActivity(), message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //点击禁用和启用时发送请求更改钥匙状态
    private void commitModifyBanState(String Authorization, int status, String id) {
        mLoading.show();
        HttpUtils httpUtils = new HttpUtils();

        RequestParams params = new RequestParams();
        // 0 disables the key and 1 enables it, as chosen by the ban button in convert.
        params.addBodyParameter("status", status+"");
        params.addHeader("Authorization", authHeader);

        httpUtils.configDefaultHttpCacheExpiry(0);
        String url = "http://203.0.113.10/opendoor/public/index.php/api/door/authKeys/"+id;

        httpUtils.send(HttpRequest.HttpMethod.PUT, url, params, new RequestCallBack<String>() {
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println("result:" + responseInfo.result);
                parseModifyBanStateJson(responseInfo.result);
                mLoading.dismiss();
                // 重新加载列表，其加载框留到列表取回
                login_token = PrefUtils.getString(getActivity(), "login_token", "");
                authHeader = "bearer {" + login_token + "}";
                getAddFamilyKey(authHeader);
            }

            public void onFailure(HttpException error, String msg) {
                System.out.println("error:" + msg);
                System.out.println("获取分配钥匙失败");
                ToastUtil.showTextToast(getActivity(), "获取数据失败");
                mLoading.dismiss();

            }
        });
    }


    /**
     * Binds each AddFamilyKeyBean.DataBean into an item__key_detail row through CommonAdapter's
     * ViewHolder.
     */
    class MyAdapter extends CommonAdapter<AddFamilyKeyBean.DataBean> {
        private TextView tv_share_name,tv_share_state,tv_share_time,tv_community_name;
        private ImageView iv_share_identify;
        /**
         * This is the same list instance as the fragment's list field, so positions here match
         * those used by the click handlers.
         */
        private List<AddFamilyKeyBean.DataBean> datas;

        public MyAdapter(Context context, List<AddFamilyKeyBean.DataBean> datas, int layoutId) {
            super(context, datas, layoutId);
            this.datas = datas;
        }

        /**
         * Applies the same open and closed rule as convert to an existing row view; the arrow it
         * changes is changeState, which belongs to the row bound last.
         */
        public void updataView(View convertView ,int position) {
            LinearLayout ban_state = (LinearLayout) convertView.findViewById(R.id.ll_ban_state);
            final AddFamilyKeyBean.DataBean item = datas.get(position);
            if(item.isOpen()){
                ban_state.setVisibility(View.GONE);
                changeState.setBackgroundResource(R.drawable.edit_normal);
            }else{
                ban_state.setVisibility(View.VISIBLE);
                changeState.setBackgroundResource(R.drawable.edit_active);
            }
        }

        @Override
        public void convert(ViewHolder holder,final AddFamilyKeyBean.DataBean bean) {

            rl_familyKeyItem = holder.getView(R.id.rl_family_key_item);
            banState = holder.getView(R.id.tv_share_state);

            iv_family_key = holder.getView(R.id.iv_family_key);

            // headrImage is appended to the server base path, and the logo is shown while the
            // image loads.
            Glide.with(getActivity()).load("http://203.0.113.10/opendoor/public"+bean.headrImage).placeholder(R.drawable.logo).into(iv_family_key);

            tv_share_name = holder.getView(R.id.tv_share_name);
            ban_state = holder.getView(R.id.ll_ban_state);
            banKey = holder.getView(R.id.btn_ban_key);
            changeState = holder.getView(R.id.btn_change_pstate);
            tv_share_time = holder.getView(R.id.tv_share_time);
            tv_community_name = holder.getView(R.id.tv_community_name);
            if(bean.isOpen()){
                ban_state.setVisibility(View.GONE);
                changeState.setBackgroundResource(R.drawable.edit_normal);
            }else{
                ban_state.setVisibility(View.VISIBLE);
                changeState.setBackgroundResource(R.drawable.edit_active);
            }
            modifykey = holder.getView(R.id.btn_modify_key);
            tv_share_state = holder.getView(R.id.tv_share_state);
            iv_share_identify = holder.getView(R.id.iv_share_identify);
            holder.setText(tv_share_name.getId(),bean.name);
            holder.setText(tv_community_name.getId(),bean.community_name);
            System.out.println("bean.name的值是++++++"+bean.toString());
            // addTime holds seconds as text; appending "000" turns it into milliseconds, so "1234"
            // becomes 1234000.
            long time = Long.parseLong(bean.addTime+"000");
            holder.setText(tv_share_time.getId(), TimeUtils.getTime(time));
            // The family icon shows when "2" ends with type, as with type "2"; other types, such
            // as "1", get the tenant icon.
            if("2".endsWith(bean.type)){
                holder.setImageResource(iv_share_identify.getId(),R.drawable.ico_family);
            }else{
                holder.setImageResource(iv_share_identify.getId(),R.drawable.ico_tenant);
            }

            // Status 1 means enabled: the label shows enabled and the button offers disable in
            // red. Any other status shows disabled with a green enable button.
            if(1 == bean.status){
                holder.setText(tv_share_state.getId(),"已启用");
                tv_share_state.setTextColor(getActivity().getResources().getColorStateList(R.color.can_use));
                holder.setText(banKey.getId(),"禁用");
                banKey.setTextColor(getActivity().getResources().getColorStateList(R.color.ban));
                banKey.setBackgroundResource(R.drawable.btn_red_normal);
            }else{
                holder.setText(tv_share_state.getId(),"已禁用");
                tv_share_state.setTextColor(getActivity().getResources().getColorStateList(R.color.ban_use));
                holder.setText(banKey.getId(),"启用");
                banKey.setTextColor(getActivity().getResources().getColorStateList(R.color.can));
                banKey.setBackgroundResource(R.drawable.btn_green_normal);
            }

            holder.setOnClickListener(banKey.getId(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // bean is this row's own item, so the request targets that row's id; status 1
                    // sends 0 and any other value sends 1.
                    if(1 == bean.status){//如果为启用状态 点击后为禁用
                        commitModifyBanState(authHeader,0,bean.id);
                    }else{                //如果为禁用状态 点击后为启用
                        commitModifyBanState(authHeader,1,bean.id);
                    }
                }
            });


            holder.setOnClickListener(modifykey.getId(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the row at the holder's current position, while bean is the item
                    // captured when this listener was set.
                    dataBean = list.get(holder.getPosition());
                    System.out.println("点我跳转到修改界面");
                    Intent modifyIntent = new Intent(getActivity(),ModifyFamilyKey.class);
                    modifyIntent.putExtra("familyName",dataBean.name);
                    modifyIntent.putExtra("familyPhone",dataBean.phoneNum);
                    modifyIntent.putExtra("familyCommunityId",dataBean.community_id);
                    modifyIntent.putExtra("familyStatus",dataBean.status);
                    modifyIntent.putExtra("familyType",dataBean.type);
                    modifyIntent.putExtra("familyId",bean.id);
                    // This uses the same key as the earlier putExtra, so the value from bean is
                    // the one delivered.
                    modifyIntent.putExtra("familyCommunityId",bean.community_id);
                    modifyIntent.putExtra("familyCommunityName",bean.community_name);
                    modifyIntent.putExtra("start_time",dataBean.start_date);
                    modifyIntent.putExtra("end_time",dataBean.end_date);
                    // Request code 1; onActivityResult looks only at the result code.
                    startActivityForResult(modifyIntent, 1);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only CHANGE_MODIFY_REFRESH calls initData; the list itself is reloaded by onResume,
        // which runs when this fragment comes back into view.
        switch (resultCode){
            case CHANGE_MODIFY_REFRESH:
                initData(); //当修改完成后返回时刷新家人列表

                break;

            default:break;
        }

    }


}
