/*
 * Home screen fragment that opens a door lock over Bluetooth through the MiaodouKeyAgent SDK.
 * Tapping the open-door image checks Bluetooth, then the community id saved in preferences, then
 * network access; getKeys then posts to the server, and parseJson turns the reply into virtual
 * keys, hands them to the agent and calls clickOpenDoor. The agent reports back through the
 * MDActionListener callbacks: onComplete gives sound or vibration feedback, shows the unlocked
 * state, records the opening through addOpenDoorLogs and uses the handler to restore the locked
 * view five seconds later. A reply with identity "0" and no data opens a visitor dialog whose
 * input goes to getVistorKey. Two broadcast receivers keep the Bluetooth and lock indicators
 * current, and onDestroy unregisters them and the agent.
 */
package com.brirovio.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirovio.activity.Around;
import com.brirovio.activity.SysMsg;
import com.brirovio.bean.KeyInfoBean;
import com.brirovio.utils.NetConn;
import com.brirovio.utils.PrefUtils;
import com.brirovio.utils.ToastUtil;
import com.brirovio.xiaoer.R;
import com.google.gson.Gson;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.model.BigSurprise;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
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
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own MDActionListener, so agent callbacks arrive here once
 * setMDActionListener(this) has run in initListener or initMDFaction.
 */
public class HomeFragment extends BaseFragment implements MDActionListener {

	/**
	 * Log tag used only by blueStateBroadcastReceiver.
	 */
	protected static final String TAG = "HomeFragment";

	/**
	 * The injected views are null until ViewUtils.inject runs in initView.
	 */
	@ViewInject(R.id.ib_msg)
	private ImageButton ib_msg;
	@ViewInject(R.id.iv_blue_switch)
	private ImageView iv_blue_switch;
	@ViewInject(R.id.iv_open_door)
	private ImageView iv_open_door;
	@ViewInject(R.id.tv_bluestatetext)
	private TextView textblue_state;
	@ViewInject(R.id.tv_blue_switch_text)
	private TextView textblue_switch;
	@ViewInject(R.id.tv_lock_state)
	private TextView textlock_state;
	@ViewInject(R.id.tv_home_community_name)
	private TextView homeCommunityName;
	@ViewInject(R.id.iv_bluestate)
	private ImageView iv_bluestate;
	@ViewInject(R.id.iv_lock_state)
	private ImageView imglock_state;
	@ViewInject(R.id.ll_change)
	private LinearLayout ll_change;

	/**
	 * These two fields are also injected, but showDialog points them at the visitor dialog's
	 * inputs each time it opens.
	 */
	@ViewInject(R.id.et_vistor_name)
	public EditText vistor_name;
	@ViewInject(R.id.et_owner_phone)
	public EditText owner_phone;

	public Vibrator vibrator;
	public String vistorName;
	public String ownPhone;

	/**
	 * Holds the last virtual key built in parseJson's loop, and clickOpenDoor opens with this key.
	 */
	public MDVirtualKey key;

	public AlertDialog dialog;

	private BluetoothAdapter blueadapter;
	private KeyInfoBean keyInfoBean;
	public KeyInfoBean.DataBean databean;

	/**
	 * Created in initListener; parseJson clears and refills it on each response that carries keys.
	 */
	public ArrayList<KeyInfoBean.DataBean> list;
	/**
	 * Replaced by a new list on each response with keys, and that list is also assigned to
	 * MiaodouKeyAgent.keyList.
	 */
	public List<MDVirtualKey> mKeyList = new ArrayList<MDVirtualKey>();
	public String firstLoginPhone;
	private Set<BluetoothDevice> bondedDevices;
	/**
	 * userId, keyName, community and keyId hold the values of the last key entry that parseJson
	 * processed.
	 */
	String userId;
	String keyName;
	String community;
	String keyId;
	private String login_token;
	/**
	 * Result codes that Around may send back. onActivityResult switches on these and not on the
	 * request code.
	 */
	private static final int CHANGE_TO_RESULTCODE = 200;// 切换小区返回码
	private static final int CHANGE_TO_RESULTCODE_USER = 201;
	private String communityId;
	private String userCommunityId;
	public static String HOME_COMMUNITY_NAME;
	public static String CHECKED_COMMUNITY_ID;
	/**
	 * Set in initData, for example "bearer {abc}" for token abc, and rebuilt from the current
	 * token in getVistorKey.
	 */
	private String authHeader;
	/**
	 * Read again from preferences on every open-door tap and visitor submit. It goes into the keys
	 * URL and the open-log body.
	 */
	public String checkedCommunityId;

	@Override
	public int getLayoutResID() {
		return R.layout.fragment_home;
	}

	@Override
	public void initView(View view) {
		// Injection has to come first so that the view fields used below are not null.
		ViewUtils.inject(this, view);
		// 初始化秒叮SDK
		MiaodouKeyAgent.init(getActivity());

		// The indicators are set from the adapter state once here. Later changes come from the two
		// receivers.
		blueadapter = BluetoothAdapter.getDefaultAdapter();
		if (blueadapter.isEnabled()) {
			iv_blue_switch.setBackgroundResource(R.drawable.bluetooth_statu_active);
			textblue_switch.setText("蓝牙已开启");
			// 开启蓝牙
			MiaodouKeyAgent.registerBluetooth(getActivity());
			// 查看已配对设备
			bondedDevices = blueadapter.getBondedDevices();
			// Any bonded device counts as a connected lock. A null or empty bonded set shows the
			// not-connected state.
			if (bondedDevices != null && !bondedDevices.isEmpty()) {
				iv_bluestate.setBackgroundResource(R.drawable.bluetooth_device_active);
				textblue_state.setText("门锁已连接");
			} else {
				iv_bluestate.setBackgroundResource(R.drawable.bluetooth_device_normal);
				textblue_state.setText("门锁未连接");
			}
		} else {
			iv_blue_switch.setBackgroundResource(R.drawable.bluetooth_statu_normal);
			textblue_switch.setText("蓝牙未开启");
		}
		// 意图过滤器 蓝牙状态变化广播
		getActivity().registerReceiver(blueStateBroadcastReceiver,
				new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	/**
	 * Called from initData. One receiver is registered for three filters, so its onReceive sorts
	 * by action. ACTION_STATE_CHANGED also reaches blueStateBroadcastReceiver.
	 */
	private void registerBroadcastReceiver() {
		// 意图过滤器 蓝牙状态变化广播
		IntentFilter stateChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// 意图过滤器 蓝牙连接状态广播
		IntentFilter connectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		// 意图过滤器 蓝牙断开连接状态广播
		IntentFilter disConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// Repeated registrations of the same receiver are all removed by the single
		// unregisterReceiver call in onDestroy.
		getActivity().registerReceiver(stateChangeReceiver, stateChangeFilter);
		getActivity().registerReceiver(stateChangeReceiver, connectedFilter);
		getActivity().registerReceiver(stateChangeReceiver, disConnectedFilter);
	}

	@Override
	public void initListener() {

		// parseJson uses this list, so initListener must run before any key response arrives.
		list = new ArrayList<KeyInfoBean.DataBean>();
		// 设置监听
		MiaodouKeyAgent.setMDActionListener(this);
		// The preference defaults to true, so sensor detection stays on unless turned off. It is
		// read only here.
		if (PrefUtils.getBoolean(getActivity(), "isMoveDoorCheckd", true)) {// 设置SDK防误检测
			MiaodouKeyAgent.setNeedSensor(true);
		} else {
			MiaodouKeyAgent.setNeedSensor(false);
		}
		// onClick routes by view id. iv_bluestate has no case and falls through to default.
		ll_change.setOnClickListener(this);
		ib_msg.setOnClickListener(this);
		iv_open_door.setOnClickListener(this);
		iv_blue_switch.setOnClickListener(this);
		iv_bluestate.setOnClickListener(this);

	}

	/**
	 * Runs on every open-door tap, before the request, to attach this listener again and
	 * initialise the agent again.
	 */
	public void initMDFaction() {
		// 设置回调函数，并再次初始化SDK
		MiaodouKeyAgent.setMDActionListener(this);
		MiaodouKeyAgent.init(getActivity());
	}

	@Override
	public void initData() {

		firstLoginPhone = PrefUtils.getString(getActivity(), "LOGIN_PHONE", null);
		// The prompt text is shown until a community name has been saved.
		homeCommunityName.setText(PrefUtils.getString(getActivity(), "HOME_COMMUNITY_NAME", "请选择小区"));
		login_token = PrefUtils.getString(getActivity(), "login_token", "");
		authHeader = "bearer {" + login_token + "}";
		// Registering here means the ACL receiver only works after initData has run.
		registerBroadcastReceiver();
	}

	@Override
	public void onClick(View v) {
		// The early returns in the open-door case skip the print after the switch.
		switch (v.getId()) {
		case R.id.ib_msg:
			Intent msgList = new Intent(getActivity(), SysMsg.class);
			startActivity(msgList);
			break;

		case R.id.ll_change:

			// 跳转更改小区页面
			Intent intent = new Intent(getActivity(), Around.class);// 切换小区
			startActivityForResult(intent, 0);

			break;
		case R.id.iv_open_door:
			// The empty default lets a missing preference fail the "" check below.
			checkedCommunityId = PrefUtils.getString(getActivity(), "CHECKED_COMMUNITY_ID", "");
			System.out.println("checkedCommunityId==" + checkedCommunityId);
			initMDFaction();
			MiaodouKeyAgent.disableToast();
			// Order of checks: Bluetooth, then community, then network. The loading dialog and
			// getKeys come only when all three pass.
			if (!blueadapter.isEnabled()) {
				ToastUtil.showTextToast(getActivity(), "请先打开蓝牙");
				openBluetooth();
				return;
			}
			if ("".equals(checkedCommunityId)) {
				ToastUtil.showTextToast(getActivity(), "请先选择小区");
				return;
			}
			if (NetConn.isNetwork(getActivity())) {
				// mLoading stays up until onFailure, a non-key branch of parseJson, or the agent's
				// onComplete or onError closes it.
				mLoading.show();
				// 业主获取开门权限
				getKeys(authHeader);
			} else {
				ToastUtil.showTextToast(getActivity(), "请检查网络是否可用后重试");
				if (mLoading != null) {
					mLoading.dismiss();
				}
				return;
			}
			break;
		case R.id.iv_blue_switch:
			// 打开手机蓝牙
			openBluetooth();
			break;
		default:
			break;

		}
		System.out.println("用户登录手机号+++++" + firstLoginPhone);
	}

	/**
	 * This is the same registerBluetooth call that initView makes when Bluetooth is already on.
	 */
	private void openBluetooth() {
		MiaodouKeyAgent.registerBluetooth(this.getActivity());
	}

	/**
	 * Opens with the field key, the last one built by parseJson. The list argument is not read,
	 * and the null check is on mKeyList.
	 */
	public void clickOpenDoor(List<MDVirtualKey> list) {
		if (mKeyList != null) {
			System.out.println("++++++" + userId);
			System.out.println("++++++" + keyName);
			System.out.println("++++++" + community);
			System.out.println("getActivity====" + getActivity().toString());
			MiaodouKeyAgent.openDoor(key);
			System.out.println("777777" + "开门被执行");
		}
	}

	/**
	 * The URL ends with checkedCommunityId, so onClick must set that first. The header comes from
	 * the field authHeader and the Authorization argument is not read.
	 */
	private void getKeys(String Authorization) {

		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", authHeader);
		// Cache expiry of zero keeps every tap from getting a cached response.
		httpUtils.configDefaultHttpCacheExpiry(0);
		httpUtils.send(HttpRequest.HttpMethod.POST,
				"http://203.0.113.10/opendoor/public/index.php/api/door/keys/" + checkedCommunityId, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println("获取数据成功");

						parseJson(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						System.out.println("error:" + msg);
						System.out.println("获取数据失败");
						if (mLoading != null) {
							mLoading.dismiss();
						}
						// A failed request closes the loading dialog and tells the user to retry.
						// No key state changes.
						ToastUtil.showTextToast(getActivity(), "服务器连接失败,请重试");
					}
				});
	}
	/**
	 * 用户访客权限dialog
	 * 
	 * */
	protected void showDialog() {

		// A new dialog is built on each call from parseJson's identity "0" branch.
		final Dialog visitorDialog = new Dialog(getActivity(), R.style.dialog);
		visitorDialog.setContentView(R.layout.dialog_visitor);
		visitorDialog.show();
		vistor_name = (EditText) visitorDialog.findViewById(R.id.et_vistor_name);
		owner_phone = (EditText) visitorDialog.findViewById(R.id.et_owner_phone);
		Button btnSure = (Button) visitorDialog.findViewById(R.id.dialog_btn_submit);
		Button btnCancle = (Button) visitorDialog.findViewById(R.id.dialog_btn_cancle);
		btnSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			 
				vistorName = vistor_name.getText().toString().trim();
				System.out.println("vistorName++++++" + vistorName);
				ownPhone = owner_phone.getText().toString().trim();
				checkedCommunityId = PrefUtils.getString(getActivity(), "CHECKED_COMMUNITY_ID", "");

				// The name is checked first, then the phone. An empty trimmed value shows a prompt
				// and leaves the dialog open.
				if ("".equals(vistorName)) {

					ToastUtil.showTextToast(getActivity(), "请输入您的名字");
				} else if ("".equals(ownPhone)) {

					ToastUtil.showTextToast(getActivity(), "请输入业主手机号");
				} else {
					System.out.println("vistorName++++++" + vistorName);
					getVistorKey(vistorName, ownPhone, checkedCommunityId);
					// After submitting, the dialog closes only when mLoading exists.
					if (mLoading != null) {
						visitorDialog.dismiss();
					}
				}

			}
		});
		btnCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel closes the dialog and also cancels the loading dialog that parseJson had
				// already dismissed.
				visitorDialog.dismiss();
				if (mLoading != null) {
					mLoading.cancel();
				}
			}
		});

	}

	/**
	 * Posts the name, owner mobile and community_id form fields, with a header rebuilt from the
	 * stored token. A failure only shows a toast.
	 */
	private void getVistorKey(String vistorName, String ownPhone, String community_id) {

		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();

		httpUtils.configDefaultHttpCacheExpiry(0);
		login_token = PrefUtils.getString(getActivity(), "login_token", "");
		authHeader = "bearer {" + login_token + "}";
		params.addBodyParameter("name", vistorName);// 访客名字
		params.addBodyParameter("mobile", ownPhone);// 业主手机号
		params.addBodyParameter("community_id", community_id);// 小区id
		params.addHeader("Authorization", authHeader);
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/opendoor/public/index.php/api/door/visitor", params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println("获取数据成功");
						System.out.println("result:" + responseInfo.result);
						parseVistorJson(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						System.out.println("error:" + msg);
						System.out.println("获取数据失败");
						ToastUtil.showTextToast(getActivity(), "服务器连接失败,请重试");
					}
				});
	}

	/**
	 * Shows the server's "message" field. If that field is missing, the JSONException is caught
	 * and the toast and cancel are skipped.
	 */
	protected void parseVistorJson(String json) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			String message = jsonObject.getString("message");
			ToastUtil.showTextToast(getActivity(), message);
			if (mLoading != null)
				mLoading.cancel();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	/**
	 * 解析用户钥匙信息
	 * @param json
	 */

	protected void parseJson(String json) {
		Gson gson = new Gson();
		// Gson maps the whole reply onto KeyInfoBean. identity, message, status_code and data come
		// from the JSON field names.
		keyInfoBean = gson.fromJson(json, KeyInfoBean.class);
		String identity = keyInfoBean.identity;
		String message = keyInfoBean.message;
		String status_code = keyInfoBean.status_code;
		// Branches in order: identity "0" with null data opens the visitor dialog; identity "2"
		// shows the message; null or empty data shows the message; anything else builds keys. For
		// example, identity "0" with two key entries goes to the last branch.
		if ("0".equals(identity) & (keyInfoBean.data == null)) {
			if (mLoading != null) {
				mLoading.dismiss();
			}
			showDialog();
		} else if ("2".equals(identity)) {
			ToastUtil.showTextToast(getActivity(), message);
			if (mLoading != null) {
				mLoading.dismiss();
			}
			
		} else if (keyInfoBean.data == null || keyInfoBean.data.isEmpty()) { // 没有钥匙，或出错的回复
			ToastUtil.showTextToast(getActivity(), message);
			if (mLoading != null) {
				mLoading.dismiss();
			}
		} else {
			// 只用本次取到的钥匙，不留其他小区或上次的钥匙
			list.clear();
			// A new list keeps the list already given to the agent from being changed by this
			// response.
			mKeyList = new ArrayList<MDVirtualKey>();
			list.addAll(keyInfoBean.data);
			for (int i = 0; i < keyInfoBean.data.size(); i++) {
				// After addAll of non-empty data this is always true, so every entry is turned
				// into a key.
				if (!list.isEmpty()) {
					databean = keyInfoBean.data.get(i);
					community = databean.community;
					keyName = databean.keyName;
					keyId = databean.keyId;
					// userId comes from the response's phoneNum and is the same for every key.
					userId = keyInfoBean.phoneNum;
					// With two entries, two keys go into mKeyList and key ends as the second one.
					key = MiaodouKeyAgent.makeVirtualKey(getActivity(), userId, keyName, community,
							keyId);
					mKeyList.add(key);
				}
			}
			MiaodouKeyAgent.keyList = mKeyList;
			System.out.println(userId + "55555555555");
			System.out.println("userId=======" + userId);
			// Saves the community of the last entry processed.
			PrefUtils.setString(getActivity(), "CurrentCommunity", community);
			// 执行方法
			clickOpenDoor(mKeyList);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both result codes read the "name" and "id" extras and save them. The next open-door tap
		// picks up CHECKED_COMMUNITY_ID from preferences. Any other result code leaves everything
		// unchanged.
		switch (resultCode) {
		case CHANGE_TO_RESULTCODE:

			Bundle b = data.getExtras(); // data为回传的Intent
			String name = b.getString("name");
			communityId = b.getString("id");

			System.out.println("name6666++====" + name);
			homeCommunityName.setText(name);
			PrefUtils.setString(getActivity(), "HOME_COMMUNITY_NAME", name);
			PrefUtils.setString(getActivity(), "CHECKED_COMMUNITY_ID", communityId);

			break;
		case CHANGE_TO_RESULTCODE_USER:
			Bundle bUser = data.getExtras(); // data为回传的Intent
			String nameUser = bUser.getString("name");
			userCommunityId = bUser.getString("id");
			System.out.println("name6666++====" + nameUser);
			homeCommunityName.setText(nameUser);
			PrefUtils.setString(getActivity(), "HOME_COMMUNITY_NAME", nameUser);
			PrefUtils.setString(getActivity(), "CHECKED_COMMUNITY_ID", userCommunityId);

			break;
		default:
			break;
		}

	}

	/**
	 * Only logs the key the agent found.
	 */
	@Override
	public void findAvaliableKey(MDVirtualKey key) {
		// 找到可用的Key的回调函数
		System.out.println(key + "123123123");
	}

	/**
	 * The sound and vibration preferences both default to true. The vibration lasts 1000 ms.
	 */
	@Override
	public void onComplete(int action, MDVirtualKey virtualKey) {
		// 开门完成后调用此函数
		if (PrefUtils.getBoolean(getActivity(), "isOpenDoorVoiceChecked", true)) {
			playTips(getActivity());
		}
		if (PrefUtils.getBoolean(getActivity(), "isShakeheckd", true)) {
			vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(1000);
		}
		ToastUtil.showTextToast(getActivity(), "开门成功");
		imglock_state.setBackgroundResource(R.drawable.main_unlock);
		textlock_state.setText("开门成功");

		// Records the opening with the community id and header from the last tap.
		addOpenDoorLogs(checkedCommunityId, authHeader);// 添加开门记录
		if (mLoading != null) {// 开门成功后关闭dialog
			// The handler ignores the message code 11. Any message restores the locked view.
			handler.sendEmptyMessageDelayed(11, 5000);// 延时5000毫秒恢复门锁状态
			System.out.println("666666666666666" + "我被执行了");
			if (mLoading != null)
				mLoading.cancel();
		}

	}

	/**
	 * Resets the lock image and text for every message, whatever its what value.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			imglock_state.setBackgroundResource(R.drawable.main_lock);
			textlock_state.setText("一键开门");
		}
	};

	/**
	 * This two-argument error only closes the loading dialog and shows no toast.
	 */
	@Override
	public void onError(int action, int errCode) {
		// 出错时调用此函数
		if (mLoading != null) {
			mLoading.dismiss();
			System.out.println("onError1111" + "我被执行了");
			
		}

	}

	/**
	 * A failed door opening closes the loading dialog and shows a retry message.
	 */
	@Override
	public void onError(int action, int errCode, MDVirtualKey virtualKey) {
		// 开门失败时调用此函数
		if (mLoading != null) {
			mLoading.dismiss();
			System.out.println("onError22222" + "我被执行了");
		}
		ToastUtil.showTextToast(getActivity(), "开门失败,请稍后重试");
	}

	/**
	 * Only logs. The lock indicator is driven by the ACL receiver instead.
	 */
	@Override
	public void onDisconnect() {
		System.out.println("连接已经断开了");

	}

	@Override
	public void onOpendoorGetSurpirsed(List<BigSurprise> surprises) {

	}

	/**
	 * Only logs that scanning found a device.
	 */
	@Override
	public void scaningDevices() {
		System.out.println("扫描到了设备");
	}

	/**
	 * Registered in initView. A missing EXTRA_STATE gives 0, which matches no STATE_ constant and
	 * hits default. STATE_ON marks the lock connected without checking bonded devices, unlike
	 * initView.
	 */
	BroadcastReceiver blueStateBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
			switch (blueState) {
			case BluetoothAdapter.STATE_TURNING_ON:
				Log.i(TAG, "blueState: STATE_TURNING_ON");
				break;

			case BluetoothAdapter.STATE_ON:
				Log.i(TAG, "blueState: STATE_ON");
				iv_blue_switch.setBackgroundResource(R.drawable.bluetooth_statu_active);
				textblue_switch.setText("蓝牙已开启");
				iv_bluestate.setBackgroundResource(R.drawable.bluetooth_device_active);
				textblue_state.setText("门锁已连接");

				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				Log.i(TAG, "blueState: STATE_TURNING_OFF");
				break;

			case BluetoothAdapter.STATE_OFF:
				Log.i(TAG, "blueState: STATE_OFF");
				iv_blue_switch.setBackgroundResource(R.drawable.bluetooth_statu_normal);
				textblue_switch.setText("蓝牙未开启");
				iv_bluestate.setBackgroundResource(R.drawable.bluetooth_device_normal);
				textblue_state.setText("门锁未连接");
				break;

			default:
				break;
			}
		}
	};
	/**
	 * ACL connect and disconnect events switch the lock indicator. ACTION_STATE_CHANGED reaches
	 * this receiver but changes nothing here.
	 */
	private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				iv_bluestate.setBackgroundResource(R.drawable.bluetooth_device_active);
				textblue_state.setText("门锁已连接");
			}
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				iv_bluestate.setBackgroundResource(R.drawable.bluetooth_device_normal);
				textblue_state.setText("门锁未连接");
			}
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			}
		}
	};

	/**
	 * 播放声音方法
	 * @param context
	 */
	public static void playTips(Context context) {
		// Plays the default notification sound through the application context, so it does not
		// depend on the fragment's activity.
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), alert);
		ringtone.play();
	}

	/**
	 * 销毁时反注册SDK和广播接收者
	 * */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering both receivers needs initView and initData to have registered them.
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered.
		MiaodouKeyAgent.unregisterMiaodouAgent();
		getActivity().unregisterReceiver(stateChangeReceiver);
		getActivity().unregisterReceiver(blueStateBroadcastReceiver);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key cancels the loading dialog and then passes the event to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mLoading != null)
				mLoading.cancel();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 添加开门记录
	 * */
	private void addOpenDoorLogs(String community_id, String Authorization) {
		// The body and header come from the fields checkedCommunityId and authHeader. Both
		// arguments are not read, and a failure is only logged.
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();

		params.addBodyParameter("community_id", checkedCommunityId);
		params.addHeader("Authorization", authHeader);
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://203.0.113.10/opendoor/public/index.php/api/door/openLogs", params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println("获取消息成功");
						System.out.println("result:" + responseInfo.result);
						parseAddLogsJson(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						System.out.println("error:" + msg);
						System.out.println("获取信息失败");
					}
				});

	}

	/**
	 * Reads "message" and "status_code". A missing field is caught, and the print then shows null
	 * when "message" was absent.
	 */
	protected void parseAddLogsJson(String json) {
		String openDoorMessage = null;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			openDoorMessage = jsonObject.getString("message");
			jsonObject.getString("status_code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("添加开门记录结果++++" + openDoorMessage);

	}

}
