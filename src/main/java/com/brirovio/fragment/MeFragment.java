/*
 * Shows the user's profile tab with the cached name, phone and avatar from preferences, and rows
 * that open the profile, key, community, open-door log, user, help and settings screens. initData
 * builds the bearer header and fills the views, and onResume runs it again so stored values
 * reappear on return. getMeInfo fetches the profile with that header. paseMeInfoJson then writes
 * name and mobile into the views, into fields passed to the profile editor, and into the OLD_NAME
 * and OLD_MOBILE preferences that initData reads.
 */
package com.brirovio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brirovio.activity.MeCommunity;
import com.brirovio.activity.MeHelp;
import com.brirovio.activity.MeKey;
import com.brirovio.activity.MeSelf;
import com.brirovio.activity.MeSettings;
import com.brirovio.activity.MeUser;
import com.brirovio.activity.OpenDoorLogs;
import com.brirovio.utils.PrefUtils;
import com.brirovio.view.RoundImageView;
import com.brirovio.xiaoer.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *  我界面对应的子类
 *
 */
public class MeFragment extends BaseFragment{
	@ViewInject(R.id.rl_me_self)
	private RelativeLayout me_self;

	@ViewInject(R.id.rl_me_key)
	private RelativeLayout me_key;

	@ViewInject(R.id.rl_me_community)
	private RelativeLayout me_community;

	@ViewInject(R.id.rl_me_user)
	private RelativeLayout me_user;

	@ViewInject(R.id.rl_me_help)
	private RelativeLayout me_help;

	@ViewInject(R.id.rl_me_settings)
	private RelativeLayout me_settings;

	@ViewInject(R.id.tv_me_honey)
	private TextView tv_me_honey;

	@ViewInject(R.id.tv_me_tel)
	private TextView tv_me_tel;

	@ViewInject(R.id.iv_me_icon)
	private RoundImageView iv_me_icon;

	@ViewInject(R.id.rl_opendoor_logs)
	private RelativeLayout me_opendoor_logs;

	private String authHeader;
	/**
	 * oldmobile, oldname and oldavatar are set only by paseMeInfoJson and are null before it runs.
	 */
	private String oldmobile;
	private String oldname;
	private String oldavatar;
	private String login_token;
	private static final int REFRESH_MESELF_INFO =100;

	@Override
	public int getLayoutResID() {
		return R.layout.activity_me;
	}

	@Override
	public void initView(View view) {
		ViewUtils.inject(this, view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_me_self:
				Intent intent = new Intent(getActivity(),MeSelf.class);
				// Sends the last fetched name and mobile, which are null if no profile reply has
				// been parsed. Request code 0 is passed back to onActivityResult.
				intent.putExtra("OLD_NAME",oldname);
				intent.putExtra("OLD_MOBILE",oldmobile);
				startActivityForResult(intent, 0);
				break;

			case R.id.rl_me_key:
				startActivity(new Intent(getActivity(), MeKey.class));
				break;

			case R.id.rl_me_community:
                Intent i_com = new Intent(getActivity(),MeCommunity.class);
                i_com.putExtra("flag","1");
                startActivity(i_com);
				break;

			case R.id.rl_opendoor_logs:
				startActivity(new Intent(getActivity(), OpenDoorLogs.class));
				break;

			case R.id.rl_me_user:
				startActivity(new Intent(getActivity(),MeUser.class));
				break;

			case R.id.rl_me_help:
				startActivity(new Intent(getActivity(),MeHelp.class));
				break;

			case R.id.rl_me_settings:
				startActivity(new Intent(getActivity(),MeSettings.class));
				break;

			default:
				break;
		}

	}

	@Override
	public void initListener() {
		me_self.setOnClickListener(this);
		me_key.setOnClickListener(this);
		me_community.setOnClickListener(this);
		me_user.setOnClickListener(this);
		me_help.setOnClickListener(this);
		me_settings.setOnClickListener(this);
		me_opendoor_logs.setOnClickListener(this);
	}


	@Override
	public void initData() {
		// The token is read fresh on each call; token abc gives the header bearer {abc}, which
		// getMeInfo sends.
		login_token = PrefUtils.getString(getActivity(), "login_token", "");
		authHeader = "bearer {" + login_token + "}";

		// 从本地保存的数据中显示用户信息
		tv_me_honey.setText(PrefUtils.getString(getActivity(), "OLD_NAME", ""));
		tv_me_tel.setText(PrefUtils.getString(getActivity(), "OLD_MOBILE", ""));
		// Glide shows the logo drawable while the avatar stored under the avatar preference key
		// loads.
		Glide.with(getActivity()).load(PrefUtils.getString(getActivity(), "avatar", "")).placeholder(R.drawable.logo).into(iv_me_icon);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Because onCreateView also calls initData, the first display fills the views twice. Later
		// resumes pick up names stored while other screens were open.
		initData();
	}

	//获取用户信息
	public void getMeInfo(String Author) {
		// The header comes from the authHeader field built in initData, not from the Author
		// argument, so initData must have run first.
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", authHeader);
		httpUtils.send(HttpRequest.HttpMethod.GET,"http://203.0.113.16/opendoor/public/index.php/api/users/me",
				params, new RequestCallBack<String>() {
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
		// getJSONObject and getString throw when a key is missing, so a reply without avatar skips
		// every view update and preference write below; the exception is only printed.
		try {
			JSONObject jsonObject = new JSONObject(json);
			jsonObject.getString("message");
			JSONObject datas = jsonObject.getJSONObject("data");
			oldname = datas.getString("name");
			oldmobile = datas.getString("mobile");
			oldavatar = datas.getString("avatar");
			tv_me_tel.setText(oldmobile);
			tv_me_honey.setText(oldname);
			// Skips the preference writes once the fragment is detached and getActivity returns
			// null; the text views above are still updated.
			Activity activity = getActivity();
			if ( activity !=null){
				if (oldname !=null){
					PrefUtils.setString(getActivity(),"OLD_NAME",oldname);
					System.out.println("我被执行了++++old_name");
				}
				if (oldmobile !=null) {
					PrefUtils.setString(getActivity(),"OLD_MOBILE",oldmobile);
					System.out.println("我被执行了++++OLD_MOBILE");
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The switch has no cases, so results are dropped; new values show through onResume calling
	 * initData instead.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode){
		}
	}
}
