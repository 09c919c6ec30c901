/*
 * Runs a home screen that reports Bluetooth state and opens a door through MiaodouKeyAgent.
 * BaseFragment.onCreateView calls initView, initListener and initData in that order, so xUtils
 * injection fills the view fields before listeners are attached and before initData reads the
 * adapter. Tapping the Bluetooth switch toggles isBluetoothOpen and registers or unregisters the
 * agent. Tapping the door icon while that flag is set posts for the user's keys. parseJson copies
 * the reply's phoneNum and first key into fields, and clickOpenDoor hands them to the agent. A
 * delayed Handler message later restores the locked icon.
 */
package com.brirovio.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirovio.activity.Around;
import com.brirovio.activity.SysMsg;
import com.brirovio.bean.KeyInfoBean;
import com.brirovio.bean.MDkey;
import com.brirovio.utils.PrefUtils;
import com.brirovio.utils.ToastUtil;
import com.brirovio.xiaoer.R;
import com.google.gson.Gson;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Set;

public class CopyOfHomeFragment extends BaseFragment {

	@ViewInject(R.id.iv_open_door)
	private ImageView iv_open_door;

	@ViewInject(R.id.ib_msg)
	private ImageButton ib_msg;

	@ViewInject(R.id.tv_blue_switch_text)
	private TextView textblue_switch;

	@ViewInject(R.id.iv_blue_switch)
	private ImageView iv_blue_switch;

	@ViewInject(R.id.tv_bluestatetext)
	private TextView textblue_state;

	@ViewInject(R.id.iv_bluestate)
	private ImageView iv_bluestate;

	@ViewInject(R.id.iv_lock_state)
	private ImageView imglock_state;

	@ViewInject(R.id.tv_lock_state)
	private TextView textlock_state;

	@ViewInject(R.id.ll_change)
	private LinearLayout ll_change ;





	private KeyInfoBean keyInfoBean;
	/**
	 * userId, community, keyName and keyId are set only by parseJson, from the reply's phoneNum
	 * and its first key. They stay null until a key request succeeds, and clickOpenDoor passes
	 * them on as they are.
	 */
	String userId ;
	String community;
	String keyName;
	String keyId ;
	public ArrayList<MDkey> keyList;
	public ArrayList<KeyInfoBean.DataBean> list;
	public KeyInfoBean.DataBean databean;
	/**
	 * Rebuilt by getKeys on each call from the stored login token.
	 */
	private String authHeader;


	private Set<BluetoothDevice> bondedDevices;
	private MDkey mKey;

	// 开门提示显示一段时间后恢复锁定状态
	private Handler handler= new Handler(){
		// handleMessage does not check msg.what, so any message restores the locked icon and text.
		// onClick posts one 6000 ms after showing the unlocked state.
		@Override
		public void handleMessage(Message msg) {
			imglock_state.setBackgroundResource(R.drawable.main_lock);
			textlock_state.setText("一键开门");
		}
	};

	private String login_token;

	@Override
	public int getLayoutResID() {
		return R.layout.fragment_home;
	}

	@Override
	public void initView(View view) {
		ViewUtils.inject(this, view);
	}

	@Override
	public void initListener() {
		list = new ArrayList<KeyInfoBean.DataBean>();

		ll_change.setOnClickListener(this);
		ib_msg.setOnClickListener(this);
		iv_open_door.setOnClickListener(this);
		iv_blue_switch.setOnClickListener(this);
		iv_bluestate.setOnClickListener(this);
	}

	@Override
	public void initData() {

		// 判断手机蓝牙是否开启
		BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
		// initData runs only from onCreateView here, so these icons and texts show the adapter
		// state at view creation.
		if (blueadapter.isEnabled()) {
			iv_blue_switch
					.setBackgroundResource(R.drawable.bluetooth_statu_active);
			textblue_switch.setText("蓝牙设备已开启");
			// 获取蓝牙设备的配对情况
			bondedDevices = blueadapter.getBondedDevices();
			// A single bonded device of any kind is enough to show the paired state.
			if (bondedDevices != null && !bondedDevices.isEmpty()) {
				iv_bluestate
						.setBackgroundResource(R.drawable.bluetooth_device_active);
				textblue_state.setText("已成功配对门锁");
			} else {
				iv_bluestate
						.setBackgroundResource(R.drawable.bluetooth_device_normal);
				textblue_state.setText("未搜索到门锁");
			}
		} else {
			iv_blue_switch
					.setBackgroundResource(R.drawable.bluetooth_statu_normal);
			textblue_switch.setText("蓝牙设备未开启");
		}


	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_msg:
				Intent msgList = new Intent(getActivity(), SysMsg.class);
				startActivity(msgList);
				break;
			case R.id.ll_change:
				Intent intent = new Intent(getActivity(), Around.class);
				startActivity(intent);
				break;
			case R.id.iv_open_door:
				// Checks the switch flag kept by this fragment, not the adapter state shown by
				// initData. While the flag is false, only a toast appears.
				if (isBluetoothOpen == true) {
					// The key request is asynchronous, so the unlocked icon and text below appear
					// at once, before any reply or door call.
					getKeys(authHeader);
					// 点击开门图标后 图标和文字发生改变
					imglock_state
							.setBackgroundResource(R.drawable.main_unlock);
					textlock_state.setText("开门成功");
					// 发出延迟为6000毫秒的消息
					handler.sendEmptyMessageDelayed(11, 6000);
				}

                else {
					ToastUtil.showTextToast(getActivity(), "请先打开蓝牙");
				}
				break;
			case R.id.iv_blue_switch:
				switchBluetooth();
				break;

			default:
				break;
		}
		System.out.println("用户名1111111111" + userId);
	}


	/**
	 * Starts false, so the door icon only works after the switch has been tapped once.
	 * openBluetooth sets it and switchBluetooth clears it.
	 */
	private boolean isBluetoothOpen = false;

	/**
	 * When the flag is set, shows the idle icon, clears the flag and unregisters the agent;
	 * otherwise openBluetooth initialises and registers it.
	 */
	private void switchBluetooth() {
		if (isBluetoothOpen == true) {
			iv_blue_switch.setImageResource(R.drawable.bluetooth_statu_normal);
			isBluetoothOpen = false;
			MiaodouKeyAgent.unregisterMiaodouAgent();
		} else {
			openBluetooth();
		}
	}



	/**
	 * 打开蓝牙
	 */
	private void openBluetooth() {
		iv_blue_switch.setImageResource(R.drawable.bluetooth_statu_active);
		// The agent is initialised with the activity before Bluetooth is registered, and the flag
		// set afterwards tells onDestroy to unregister.
		MiaodouKeyAgent.init(getActivity());
		MiaodouKeyAgent.registerBluetooth(getActivity());
		isBluetoothOpen = true;
		MiaodouKeyAgent.setNeedSensor(true);
	}

	/**
	 * 蓝牙开门
	 */
	public void clickOpenDoor() {
		ToastUtil.showTextToast(getActivity(), "点我开门");
		MiaodouKeyAgent.openDoor(getActivity(),userId,keyName,community,keyId);
		System.out.println("门被打开了");
		ToastUtil.showTextToast(getActivity(), "开门成功");
	}




	/**
	 * 获取小区对应的keys
	 */
	private void getKeys(String Authorization) {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		// The token is read from preferences on each call; with token abc the header becomes
		// bearer {abc}.
		login_token = PrefUtils.getString(getActivity(), "login_token", "");
		authHeader = "bearer {" + login_token + "}";
		params.addHeader("Authorization", authHeader);
		// onSuccess hands the raw body to parseJson; onFailure only logs and shows a toast, so no
		// door call follows a failed request.
		httpUtils.send(HttpRequest.HttpMethod.POST,
				"http://203.0.113.16/opendoor/public/index.php/api/door/keys/1", params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println("获取钥匙成功");
						System.out.println("result:" + responseInfo.result);
						parseJson(responseInfo.result);
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						System.out.println("error:" + msg);
						System.out.println("获取钥匙失败");
						ToastUtil.showTextToast(getActivity(), "服务器连接失败,请重试");
					}
				});
	}

	protected void parseJson(String json) {
		Gson gson = new Gson();
		keyInfoBean = gson.fromJson(json, KeyInfoBean.class);
		// A missing or empty data list ends the flow here with the server's message, so
		// clickOpenDoor is not reached.
		if (keyInfoBean.data == null || keyInfoBean.data.isEmpty()) { // 没有钥匙，或出错的回复
			ToastUtil.showTextToast(getActivity(), keyInfoBean.message);
			return;
		}
		// Only the first key is used; with two keys in the reply, the second is ignored.
		databean = keyInfoBean.data.get(0);

		userId = keyInfoBean.phoneNum;
		community = databean.community;
		keyName = databean.keyName;
		keyId = databean.keyId;
		System.out.println(userId+"55555555555");
		System.out.println("userId=======" + userId);

		 clickOpenDoor();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters only while the flag shows an active registration, keeping the calls paired
		// with openBluetooth.
		if (isBluetoothOpen) {
			MiaodouKeyAgent.unregisterMiaodouAgent();
		}
	}


}
