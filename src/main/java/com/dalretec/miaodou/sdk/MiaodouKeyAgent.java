/*
 * Opens Bluetooth door locks from virtual keys, keeping all state in static fields shared by the
 * public methods and the Bluetooth, sensor and timeout callbacks. init must run first: it binds
 * the application context, loads the native library, reads the app key from manifest meta-data,
 * uploads cached open records and registers a shake listener. registerBluetooth then attaches the
 * Bluetooth listener and starts a pre-scan. openDoor builds or takes a key, checks it, and
 * connectItem starts a timed connection; the connected callback sends the request, read_message
 * feeds bytes into handleResponse until a full reply is parsed, and the outcome reaches the
 * MDActionListener as onComplete or onError. A strong enough shake can also start a scan whose
 * discovered key is opened without further calls.
 */
package com.dalretec.miaodou.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.CommonInfo;
import com.dalretec.miaodou.sdk.common.util.JSONHelper;
import com.dalretec.miaodou.sdk.common.util.KeyUtil;
import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.common.util.NativeCryptUtil;
import com.dalretec.miaodou.sdk.core.api.NewKeyPacket;
import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothListener;
import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothScan;
import com.dalretec.miaodou.sdk.core.bluetooth.DeviceDependency;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.bluetooth.MDBluetoothManager;
import com.dalretec.miaodou.sdk.core.dao.FileHelper;
import com.dalretec.miaodou.sdk.core.dao.RecordsCache;
import com.dalretec.miaodou.sdk.core.model.FirstUse;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.sdk.core.model.OpenDoorInfo;
import com.dalretec.miaodou.sdk.core.protocol.MDKeyProtocol;
import com.dalretec.miaodou.sdk.core.protocol.MDNativeKeyUtil;
import com.dalretec.miaodou.sdk.core.task.FirstUseTask;
import com.dalretec.miaodou.sdk.core.task.GetBigSurprise;
import com.dalretec.miaodou.sdk.core.task.MyOpenDoorTask;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * 
 * API entry ,current only support open door operation. 
 *
 */
public class MiaodouKeyAgent {
	//开门超时时间
	//Open door overtime
	private static int openDoorTimeoutMs=10000;
	//API 上下文
	private static Context appContext;
	//是否初始化
	//Whether init
	private static boolean initialized=false;
	//蓝牙帮助类
	//Bluetooth Tool helps
	private static MDBluetoothManager bluetoothManager;
	/**
	 * Volatile so a load done on one thread is seen by others; it is set only after
	 * System.loadLibrary succeeds, so a failed load is retried on the next init.
	 */
	private static volatile boolean libraryLoaded = false;
	public static final int SENSOR_SHAKE = 10;
	//当前扫描是否由摇一摇触发
	//Whether the current scan was started by shaking
	private static boolean shakeScanning=false;
	private static SensorManager sensorManager;
	/**
	 * The single caller listener; when it is null, results are dropped, and onOpenError,
	 * scanDevices and the Bluetooth callbacks each check for it.
	 */
	private static MDActionListener actionListener;
	//搜索key模式, 用于进入UI界面后自动扫描，选取可用的key
	//Scan key mode, enter the selected interface automatically scans ,find the available key
	private static boolean findKeyMode = false;
	//是否正在扫描
	//Whether a scan is in progress
	private static boolean scanning=false;
	//key列表
	//Key list
	public static List<MDVirtualKey> keyList;
	//应用的app key
	//Application's app key
	private static volatile String appKey;
	//预扫描的key
	//Prescan Key
	protected static MDVirtualKey mKey,mPreScanKey;


	/**
	 * Read by connectNrf and connectCsr: while it is false they report -2024 instead of
	 * connecting.
	 */
	public static boolean mBLE_enable = false;
	
	//蓝牙动态接收到的数据
	//Bluetooth dynamic received data
	private static byte[] response = null;
	
	//是否处于预扫描模式
	//Whether the pre-scan is running
	private static boolean preScanMode = false;

	private static Vibrator vibrator;
	/**
	 * Gate read by shakeHandler; setNeedSensor sets it and unregisterMiaodouAgent clears it.
	 */
	private static boolean sensorEnabled = false;
	/**
	 * Compared with the absolute value of each accelerometer axis, in m/s².
	 */
	private static int sensorThreshold = 16;

	//是否需要刮刮卡
	//Whether need to scrape card
	private static boolean needSurprise=false;

	/**
	 * Millisecond time at which connectItem began the current attempt; parseResponse subtracts it
	 * from responseTime to get the time spent.
	 */
	private static long connectStart = 0;

	/**
	 * Millisecond time of the most recent read_message, used as the end of the timed attempt.
	 */
	private static long responseTime = 0;

	//key pid中用于识别NRF key的标识
	//Markers in the key pid that identify an NRF key
	private static String keyMarkerPrimary ="BLZXC";
	private static String keyMarkerSecondary ="BLZXH";

	/**
	 * 
	 * SDK初始化，必须在使用SDK的其他方法之前初始化
	 * SDK init,this should init before use other function of MiaodouKeyAgent
	 * 
	 * @param context application context or activity context
	 */

	//初始化成功以后在做其他处理
	//Initialization is successful after the treatment of other
	public static synchronized void init(Context context) {
		Log.w("MiaodouKeyAgent", "Miaodou SDK version 1.1.2.160627init begin");
		// Keeping the application context means the static field does not hold the caller's
		// Activity; every later helper uses appContext.
		appContext=context.getApplicationContext();
		if (appContext != null)
		{
			//获取蓝牙帮助类单例
			//Get the Bluetooth helper singleton
			bluetoothManager=MDBluetoothManager.getInstance(appContext);
		}
		//动态.so库文件的加载
		//Loading dynamic. So library file
		loadNativeLib();
		//读取Manifest.xml配置文件中的APP_KEY
		//Read from the Manifest.xml configuration file APP_KEY
		appKey= readAppKey(context);
		// Records cached by an earlier offline session are sent here, before the first-use report
		// and the sensor setup.
		syncOpenRecords();
		reportFirstUse();
		// The shake listener is registered on every init regardless of setNeedSensor, and
		// shakeHandler checks sensorEnabled before acting. unregisterMiaodouAgent removes it, and
		// only another init adds it back.
		sensorManager = (SensorManager) context.getSystemService(Activity.SENSOR_SERVICE);
		vibrator = (Vibrator)context.getSystemService(Activity.VIBRATOR_SERVICE);
		
		sensorManager.registerListener(shakeSensorListener, sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);

		connectStart=0;
		responseTime=0;
		// Set last, so the openDoor overloads refuse to run until every step above has completed
		// without throwing.
		initialized=true;
	}
	
	public static void setBleScan(boolean bleScan) {
		BluetoothScan.bleScan = bleScan;
	}
	
	//动态加载lib库
	//Dynamic loading lib library
	private static void loadNativeLib() {
		// The guard lets init be called repeatedly without reloading; an Error from loadLibrary,
		// such as UnsatisfiedLinkError, is printed and swallowed, leaving the flag false.
		if(!libraryLoaded)
		{
			try			
			{
				System.loadLibrary("miaodou_key_1");
				libraryLoaded=true;
			}
			catch(Error e)
			{
				e.printStackTrace();
			}
		}	
	}
	/**
	 * 
	 * 关闭SDK中的Toast输出
	 * Close Toast output in SDK
	 */
	public static void disableToast(){
		CommonInfo.bToastNeed=false;
	}
	/**
	 * 
	 *  SDK中的Toast输出开启
	 *  SDK Toast output open
	 */
	public static void enableToast(){
		CommonInfo.bToastNeed=true;
	}
	/**
	 * 
	 * 
	 * @param activity target activity
	 */

	//向系统注册蓝牙信息
	//Register Bluetooth information to the system
	public static void registerBluetooth(Activity activity){
		Logger.LOGI("MiaodouKeyAgent", "Reg bt begin");
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			// When Bluetooth is off, the system enable dialog is requested with code 1028; the
			// method does not wait for the answer and goes on setting up the manager below.
			if (!mBluetoothAdapter.isEnabled()) {
				//设置系统的请求蓝牙打开窗口
				//The request of system Settings Bluetooth open window
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				activity.startActivityForResult(enableBtIntent,
						1028);
			}
		}

		// The manager is initialised and its receiver registered before the listener is attached,
		// and any running service is cancelled before the pre-scan starts.
		bluetoothManager.initBluetooth();
		bluetoothManager.registerReceiver();
		bluetoothManager.setBTListener(bluetoothListener);

		bluetoothManager.cancel_service();
		
		startPreScan();
		
	}
	
	private static long preScanTime=0;

	//预扫描设备
	//Pre-scan device
	private static void startPreScan(){
		// Both flags are set before scanning so that the discovery callback stores the result as
		// mPreScanKey instead of connecting to it.
		preScanMode= true;
		scanning=true;
		Logger.LOGI("MiaodouKeyAgent","preScan device ");
		bluetoothManager.scan();
	}
	
	//预扫描结果是否在30秒内
	//Whether the pre-scan result is at most 30 seconds old
	private static boolean isPreScanRecent(){
		long now = System.currentTimeMillis();
		// Example: a key found at preScanTime 1000 is still reused at now 31000 (difference 30000)
		// but not at 31001.
		return now-preScanTime <= 30000;
	}
	/**
	 * 
	 * 扫描设备，扫描结果会通过回调接口返回
	 * Scanning equipment, which will return the results by a callback interface
	 */

	//扫描设备，扫描结果会通过回调接口返回
	//Scanning equipment, which will return the results by a callback interface
	public static void scanDevices(){
		Logger.LOGI("MiaodouKeyAgent", "Scan Device");
		// There are three cases. A pre-scan still running is not restarted; clearing preScanMode
		// makes its later discovery fall through to the other branches of discovery. A pre-scan
		// key at most 30 s old goes straight to findAvaliableKey without scanning. Otherwise a new
		// scan runs in findKeyMode, so the first discovered key is handed to findAvaliableKey.
		if(preScanMode){
			preScanMode=false;
			if(actionListener!=null){
				actionListener.scaningDevices();
			}
		} else
		if(mPreScanKey!=null&&isPreScanRecent()){
			Logger.LOGI("MiaodouKeyAgent", "Already got a key!");
			if(actionListener!=null){
				actionListener.findAvaliableKey(mPreScanKey);
			}
		}else {
			scanning = true;
			findKeyMode = true;
			mPreScanKey=null;
			Logger.LOGI("MiaodouKeyAgent", "Scan device begin");
			bluetoothManager.scan();
			if(actionListener!=null){
				actionListener.scaningDevices();
			}
		}
	}

	private static void stopBleService(){
		// Cancels and then stops the BLE service; any exception is ignored, so unregistering
		// always goes on to the sensor and receiver cleanup.
		try {
			bluetoothManager.cancel_service();
			bluetoothManager.stop_ble_service();
		} catch (Exception e) {

		}
	}

	/**
	 * 
	 * 设置监听器，监听返回结果
	 * Set the listener, listener return results
	 * @param listener action listener
	 */
	public static void setMDActionListener(MDActionListener listener){
		actionListener = listener;
	}
	/**
	 * 
	 * 设置是否需要传感器模式
	 * Set whether you need a sensor pattern
	 * @param needSensor whether need sensor
	 */
	public static void setNeedSensor(Boolean needSensor){
		sensorEnabled = needSensor;
	}
	/**
	 * 
	 *反注册此SDK.
	 *Anti- registration of this SDK

	 *在跳出UI时请调用此方法
	 *Please call this method to jump UI when
	 */
	public static synchronized void unregisterMiaodouAgent(){
		// With the listener cleared first, callbacks that still arrive while the service stops
		// report nothing to the caller.
		actionListener = null;
		sensorEnabled= false;


		stopBleService();
		if(sensorManager!=null){
			sensorManager.unregisterListener(shakeSensorListener);
		}
		if(bluetoothManager!=null){
			bluetoothManager.unregisterReceiver();
		}
	}

	
	/**
	 * Parses keyId as at least seven fields separated by "&#": 0 id, 1 expiry as a yyyymmdd
	 * number, 2 server_ssid, 3 and 4 encrypted server_id and dataPassword (decrypted with
	 * MDVirtualKey.getDBKey of the id), 5 address, 6 pid. An empty keyId returns a default key;
	 * fewer than seven fields set only user, name and community. An exception keeps the fields
	 * filled so far and is only printed.
	 */
	public static synchronized MDVirtualKey makeVirtualKey(Context context,
			String userId, String keyName, String community, String keyId) {
		MDVirtualKey key = new MDVirtualKey();
		if(AppUtil.isNotEmpty(keyId)){
			String[] params = keyId.split("&#");
			key.userId = userId;
			key.name = keyName;
			key.community = community;
			if (params.length >= 7) {
				try {
					key.id = params[0];
					key.address = params[5];

					key.server_ssid = params[2];
					key.server_id = NativeCryptUtil.decrypt(MDVirtualKey.getDBKey(key.id), params[3]);
					key.dataPassword = NativeCryptUtil.decrypt(MDVirtualKey.getDBKey(key.id), params[4]);

					key.time = params[1];
					key.id2 = key.getID2();

                    key.appKey = appKey;
					key.appPackage = context.getPackageName();

					key.pid = params[6];
					classifyKey(key);
					Logger.LOGD("MiaodouKeyAgent", "key id: " + key.pid + " type: "
							+ key.type);

					Calendar calendar = Calendar.getInstance();
					// Calendar fields 1, 2 and 5 are YEAR, MONTH (zero-based, hence the +1) and
					// DAY_OF_MONTH. For example, year Y, month index 2 and day 7 give Y*10000+307.
					int year = calendar.get(1);
					int month = calendar.get(2) + 1;
					int day =calendar.get(5);
					int today = year * 10000 + month * 100 + day;

					// A key whose time is earlier than today is marked invalid, while the same day
					// still counts as valid. A non-numeric time throws NumberFormatException,
					// which is caught below and leaves invalid false.
					if ((key.time != null) && (today > Integer.valueOf(key.time).intValue())) {
						key.invalid = true;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

        return key;
	}

	//key类型: 3为cj key, 4为NRF key
	//Key type: 3 is a cj key, 4 is an NRF key
	private static void classifyKey(MDVirtualKey key) {
		// Any type set earlier is overwritten. A null or empty pid gives 3, a pid whose trimmed
		// upper-case form contains either marker gives 4, and anything else gives 3. Example: pid
		// " blzxc01" becomes "BLZXC01" and is type 4.
		if (key.pid == null || key.pid.length() == 0) {
			key.type = 3;
		} else if ((key.pid.trim().toUpperCase().contains(keyMarkerPrimary)) ||
                (key.pid.trim().toUpperCase().contains(keyMarkerSecondary))) {
            key.type = 4;
        } else {
			key.type = 3;
		}
	}
	/**
	 * 
	 * 打开指定的key
	 * Open the specified key
	 * @param context application context or activity context
	 * @param userId Carrying operating the key of the user id
	 * @param keyName key name
	 * @param community community name
	 * @param keyId key id string, fields separated by "&#"
	 */
	public static synchronized void openDoor(Context context,String userId,String keyName,String community,String keyId ){
		if(!initialized){
			Log.e("MiaodouKeyAgent","ERROR:Is sdk initialized?");
			return;
		}
		MDVirtualKey key = makeVirtualKey(context,userId,keyName,community,keyId);
		Logger.LOGI("MiaodouKeyAgent", " synchronized open door begin");
		// An expired key is reported through onOpenError with code -2018, and no connection is
		// attempted.
		if(!key.invalid){
			openDoor(key);
		}else{
			onOpenError(1008,-2018,key);
		}
		
	}
	/**
	 * open a key
	 * @param key key object which could cantains the basic key information to open open the door
	 * @param needSurprise Whether need Scrape promotion
	 */
	public static void openDoor(MDVirtualKey key,boolean needSurprise){
		if(!initialized){
			Log.e("MiaodouKeyAgent","ERROR:Is sdk initialized?");
			return;
		}
		openDoor(key);
		// needSurprise is stored only after the open attempt has started; getSurprise reads it
		// when it is called later.
		MiaodouKeyAgent.needSurprise=needSurprise;
	}
	/**
	 * whether need scratch promotion
	 * @param needSurprise Whether need Scrape promotion
	 */
	public static void setNeedSurprise(boolean needSurprise){
		MiaodouKeyAgent.needSurprise=needSurprise;
	}
	/**
	 * open key
	 * @param mKey key object which could cantains the basic key information to open door
	 */
	public static void openDoor(MDVirtualKey mKey){
		if(mKey ==null){
			return;
		}

		if(!initialized){
			Log.e("MiaodouKeyAgent","ERROR:Is sdk initialized?");
			return;
		}
		// Clearing preScanMode makes later callbacks treat this as a real open, so onOpenError and
		// not_connected report to the listener again.
		preScanMode =false;
		classifyKey(mKey);
		MiaodouKeyAgent.mKey =mKey;

		Logger.LOGD("MiaodouKeyAgent", "Opendoor begin,key id: " + MiaodouKeyAgent.mKey.pid+ " type: " + MiaodouKeyAgent.mKey.type);

		Logger.LOGI("MiaodouKeyAgent", "open door begin");
		// Checks run in order: app key, MDNativeKeyUtil.isDelay (both give -1000), adapter present
		// (-2019, with no key), adapter enabled (-2002), and a non-empty address (-2001). Only
		// then is a connection started.
		if(TextUtils.isEmpty(appKey)){
			Logger.LOGE("MiaodouKeyAgent", "APP_KEY can not be empty");
			onOpenError(1008,-1000,mKey);
			return;
		}
		boolean timeflag = MDNativeKeyUtil.isDelay(mKey);
		if(timeflag){
			onOpenError(1008,-1000,mKey);
			return;
		}

		if(!checkBluetoothExist()){
			onOpenError(1008,-2019,null);
			return;
		}
		if(checkBluetoothEnable()){
			if (!TextUtils.isEmpty(mKey.address)) {
				connectItem(mKey);
			} else {
				Logger.LOGE("MiaodouKeyAgent", "target device's mac address is empty");
				onOpenError(1008,-2001,mKey);
			}
		} else {
			Logger.LOGE("MiaodouKeyAgent", "device's bluetooth not open");
			onOpenError(1008,-2002,mKey);
		}
	}
	

	private static void connectItem(MDVirtualKey key){
		Logger.LOGI("MiaodouKeyAgent","connectItem begin");
		// Any earlier timeout is cancelled before the new one is posted, so only one is pending.
		// It fires after openDoorTimeoutMs (10000 ms) unless read_message or onOpenError removes
		// it first.
		timeoutHandler.removeCallbacks(timeoutRunnable);
		timeoutHandler.postDelayed(timeoutRunnable, openDoorTimeoutMs);
		MiaodouKeyAgent.mKey =key;
		// A reply left unparsed by an earlier attempt must not prefix this one's.
		response = null;
		// classifyKey recomputes the type from pid before the switch below dispatches on it.
		classifyKey(key);
		connectStart = System.currentTimeMillis();
		switch (MiaodouKeyAgent.mKey.type) {
		//cj key
		case 0:
		case 3:
			// With an empty address, the manager's scanItem is used instead of a direct connect.
			// With Bluetooth off nothing happens here, and the pending timeout later reports the
			// failure.
			if(bluetoothManager.checkBluetoothEnable()){
				if (AppUtil.isNotEmpty(MiaodouKeyAgent.mKey.address)) {
					Logger.LOGI("MiaodouKeyAgent","Connect cj begin");
					Logger.LOGI("MiaodouKeyAgent","cj value is "+AppUtil.bytes2HexString(MDKeyProtocol.getInstance().getRequestForOpen(MiaodouKeyAgent.mKey)));
					connectCj();
				}else{
					bluetoothManager.scanItem(key);
				}
			}
			break;
		//NRF key
		case 4:
			if(bluetoothManager.checkBluetoothEnable()){
				if (AppUtil.isNotEmpty(MiaodouKeyAgent.mKey.address)) {
					Logger.LOGI("MiaodouKeyAgent", "Connect nrf begin");
					connectNrf();
				}else{
					bluetoothManager.scanItem(key);
				}
			}
			break;
		//CSR key
		case 5:
			if(bluetoothManager.checkBluetoothEnable()){
				if (AppUtil.isNotEmpty(MiaodouKeyAgent.mKey.address)) {
					Logger.LOGI("MiaodouKeyAgent", "Connect csr begin");
					connectCsr();
				}else{
					bluetoothManager.scanItem(key);
				}
			}
			break;
		default:
			connectStart = 0;
			break;
		}
	}

	private static void connectCj() {
		String target = formatMac(mKey.address);
		try {
			Logger.LOGI("MiaodouKeyAgent", "connect cj + " + target);
			bluetoothManager.connect(target, mKey);
		} catch (IOException e) {
			Logger.LOGD("MiaodouKeyAgent",e.toString());
		}
	}

	private static void connectNrf() {
		String target = formatMac(mKey.address);

		// Connecting needs a target in formatMac form and mBLE_enable true. A missing target
		// reports -2001 and BLE being disabled reports -2024, both without a key.
		if (AppUtil.isNotEmpty(target)&& mBLE_enable) {
			bluetoothManager.connectNRF(target);
		}else if(mBLE_enable){
			onOpenError(1008, -2001, null);
		}else{
			onOpenError(1008,-2024,null);
		}

	}

	private static void connectCsr() {
		String target = formatMac(mKey.address);

		// Same checks and codes as connectNrf, but ending in connectCSR.
		if (AppUtil.isNotEmpty(target) && mBLE_enable) {
			bluetoothManager.connectCSR(target);
		} else if(mBLE_enable){
			onOpenError(1008, -2001, null);
		}else{
			onOpenError(1008,-2024,null);
		}
	}

	private static String formatMac(String originMac) {
		StringBuilder mac = null;
		// Only an address of at least 12 characters with no colon is reformatted, taking the first
		// 12 characters in pairs: "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6". Characters after the
		// twelfth are dropped, and any other input, including one that already has colons, yields
		// null.
		if (AppUtil.isNotEmpty(originMac)&& (originMac.length() >= 12) && (originMac.indexOf(":") == -1)) {

			mac = new StringBuilder();
			mac.append(originMac.substring(0, 2));
			mac.append(":");
			mac.append(originMac.substring(2, 4));
			mac.append(":");
			mac.append(originMac.substring(4, 6));
			mac.append(":");
			mac.append(originMac.substring(6, 8));
			mac.append(":");
			mac.append(originMac.substring(8, 10));
			mac.append(":");
			mac.append(originMac.substring(10, 12));
		}
		return mac == null ? null : mac.toString();
	}
	/**
	 * Instance method that plays the default notification sound through the application context,
	 * so appContext must already be set by init.
	 */
	protected void playTips() {
		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		RingtoneManager.getRingtone(appContext.getApplicationContext(),
				notification).play();
	}
	/**
	 * check if has Bluetooth devices
	 * @return has means exsit
	 */
	public static boolean checkBluetoothExist(){
		// getDefaultAdapter returns null on devices without Bluetooth.
		return BluetoothAdapter.getDefaultAdapter()==null?false:true;
	}
	/**
	 * check if the device bluetooth open
	 * @return true if open
	 */
	public static boolean checkBluetoothEnable(){
		// True only when an adapter exists and it is switched on.
		return BluetoothAdapter.getDefaultAdapter()!=null&&BluetoothAdapter.getDefaultAdapter().isEnabled()?true:false;
	}
	private static void syncOpenRecords(){
		uploadPendingRecords();
	}
	/**
	 * Each cached record id names a file. Each existing file is read, wrapped as a one-element
	 * JSON array " [ ... ] " and sent together with its id. The counter reaches 100 at the
	 * hundredth file, so at most 99 tasks start per call, and later files are not sent this time.
	 */
	private static synchronized void uploadPendingRecords(){
		int uploadCount = 0;
		RecordsCache recordsCache = new RecordsCache(appContext);
		Logger.LOGI("MiaodouKeyAgent", "ids: " + recordsCache.getAllRecords());
		List<String> allRecords = recordsCache.getAllRecordsList();
		for (String id : allRecords) {
			FileHelper fileHelper = new FileHelper(appContext, id);
			if (fileHelper.bIsFileExist()) {
				Logger.LOGI("MiaodouKeyAgent", "sync open door info, file exist: " + fileHelper.bIsFileExist());
				String records = fileHelper.getJsonStringFromFile();
				String jsonString = " [ " + records + " ] ";

				uploadCount++;
				if(uploadCount<100){
					MyOpenDoorTask mOpenDoorTask = new MyOpenDoorTask(appContext, null);
					mOpenDoorTask.executeTask(new String[]{jsonString,id});
				}


			}
		}
	}
	private static void reportFirstUse(){
		SharedPreferences prefs =
				appContext.getSharedPreferences("USED", Context.MODE_PRIVATE);

		// The flag lives in the private preferences file "USED" under a key of the same name. It
		// is committed right after executeTask returns, whatever the task's outcome, so the report
		// is started at most once while these preferences remain.
		boolean used = prefs.getBoolean("USED", false);
		if (!used) {
			// The current time in milliseconds serves as the task's record id.
			String mId = String.valueOf(System.currentTimeMillis());
			FirstUse first = FirstUse.createFirstRecord(appContext, readAppKey(appContext));
			String message = JSONHelper.toJSON(first);
			Logger.LOGI("MiaodouKeyAgent", message);

			FirstUseTask firstUseTask = new FirstUseTask(appContext, null);
			firstUseTask.executeTask(new String[]{message, mId});

			SharedPreferences.Editor mEditor = prefs.edit();
			mEditor.putBoolean("USED", true);
			mEditor.commit();
		}
	}
	private static String readAppKey(Context context){
		return readMetaData(context,"MIAODOU_APP_KEY");
	}
	/**
	 * 
	 * @param context
	 * @param metaKeyName name of the MATE key
	 * @return value of meta key
	 */
	private static String readMetaData(Context context,String metaKeyName){
		// Returns null when the manifest has no meta-data or no such entry; a missing package also
		// reports -2008 through onOpenError.
		String value = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				value = appInfo.metaData.getString(metaKeyName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			onOpenError(1008,-2008,null);
			e.printStackTrace();
		}
		return value;
	}
	//向门锁写入的数据
	//Data written to the door lock
	private static void sendRequest() {
		// Called from connected(). It dispatches on the type set by classifyKey, and with no
		// current key it only logs.
		if (mKey!=null) {
			Logger.LOGD("MiaodouKeyAgent", "！！！send begin "+(System.currentTimeMillis()-connectStart));
			switch (mKey.type) {
			case 0:
			case 3:
				sendPacket();
				break;
			case 4:
				sendPacketNrf();
				break;
			case 5:
				sendPacketCsr();
				break;
			default:
				break;
			}
		}else{
			Logger.LOGD("MiaodouKeyAgent", "Key error");
		}
	}
	//cj key发送方式
	//cj key send
	private static void sendPacket(){
		// A null request sends nothing; otherwise the whole request goes out as one packet built
		// by NewKeyPacket.createPacket.
		byte[] value = MDKeyProtocol.getInstance().getRequestForOpen(mKey);
		if(value!=null){
			try {
				bluetoothManager.writeMessage(NewKeyPacket.createPacket(value));
			} catch (IOException e) {
				Logger.LOGD("MiaodouKeyAgent",e.toString());
			}
		}
	}
	//NRF key发送方式
	//NRF key send
	private static void sendPacketNrf(){
		byte[] value = MDKeyProtocol.getInstance().getRequestForOpen(mKey);
		// The packet count is value.length / 16, so a 48-byte request gives 3, each built by
		// createPerPacket for its index. The manager's old queue is cleared, the packets are
		// queued, and writeMessageNRF sends them.
		int size = value.length / 16;
		Logger.LOGI("MiaodouKeyAgent","write data list size "+size);
		bluetoothManager.clearDataList();
		for (int i = 0; i < size; i++) {
			byte[] data2write = NewKeyPacket.createPerPacket(value,i);
			bluetoothManager.addData2Write(data2write);
		}
		bluetoothManager.writeMessageNRF();
	}
	//CSR key发送方式, 每包直接发送
	//CSR key send, each packet is written directly
	private static void sendPacketCsr(){
		byte[] value = MDKeyProtocol.getInstance().getRequestForOpen(mKey);
		// Same packet count as the NRF path, but each packet is written at once, with a 10 ms
		// pause between writes, instead of being queued.
		int size = value.length / 16;
		for (int i = 0; i < size; i++) {
			byte[] data2write = NewKeyPacket.createPerPacket(value,i);
			bluetoothManager.writeMessageCSR(data2write);
			AppUtil.sleep(10);
		}
	}
	//错误返回
	//Error returns
	private static void onOpenError(int action, int errorCode,MDVirtualKey key) {
		Logger.LOGI("MiaodouKeyAgent", "onErrorAdapter " + errorCode);
		// Code -2006 is never passed to the listener, and nothing is reported while a pre-scan
		// runs; otherwise the listener gets both onError overloads. The cleanup below runs in
		// every case: the BLE service is closed unless DeviceDependency marks the device for quick
		// reconnect, and the pending timeout is cancelled.
		if(errorCode != -2006){
			if (actionListener != null&&!preScanMode) {
				actionListener.onError(action, errorCode);
				actionListener.onError(action, errorCode,key);
			}
		}
		if(!DeviceDependency.isQuickReconnectDevice()){
			bluetoothManager.close_service_ble();
		}
		timeoutHandler.removeCallbacks(timeoutRunnable);
	}

	public static void getSurprise(String userId,String community,String timeStamp){
		// Starts the request only when needSurprise was set by openDoor or setNeedSurprise; the
		// result arrives in surpriseCallback.
		if (needSurprise) {
			GetBigSurprise getSurprise = new GetBigSurprise(appContext, null,	surpriseCallback);
			getSurprise.executeTask(new String[] { userId, community, timeStamp });
		}else {
			Logger.LOGI("MiaodouKeyAgent","Promotion not needed");
		}
	}

	private static void handleResponse(byte[] response,int len){
		if (mKey !=null) {
			switch (mKey.type) {
			case 0:
			case 3:
				// A cj reply may arrive in pieces, so the first len bytes are appended to the
				// stored response. Parsing waits until the response is longer than 8 bytes and its
				// last 4 bytes read as the text "95B4". Then 4 bytes are cut from each end: a
				// 20-byte reply leaves bytes 4 to 15, 12 bytes, for parseResponse.
				byte[] resBytes = KeyUtil.subBytes(response, 0, len);
				if(resBytes!=null){
					MiaodouKeyAgent.response = KeyUtil.add(MiaodouKeyAgent.response, resBytes);
				}
				String tair=null;
				if (MiaodouKeyAgent.response!=null&&MiaodouKeyAgent.response.length>8) {
					resBytes=KeyUtil.subBytes(MiaodouKeyAgent.response, MiaodouKeyAgent.response.length-4, 4);
					tair = new String(resBytes);
					if (AppUtil.isNotEmpty(tair)&&tair.equals("95B4")) {
						MiaodouKeyAgent.response=KeyUtil.subBytes(MiaodouKeyAgent.response, 4, MiaodouKeyAgent.response.length-8);
						parseResponse();
					}
				}
				break;
			case 4:
			case 5:
				// NRF and CSR packets are merged by appendPacket, and the packet-number tail of
				// the packet just received decides the next step. "FF", "03" or "00" parses the
				// merged reply; any other value, like a null merge result, reports -2007 at once.
				MiaodouKeyAgent.response = NewKeyPacket.appendPacket(MiaodouKeyAgent.response, response);
				Logger.LOGI("MiaodouKeyAgent","final parsing resbytes "+AppUtil.bytes2HexString(MiaodouKeyAgent.response));
				if (MiaodouKeyAgent.response!=null) {
					String index = NewKeyPacket.parsePacketNumberTair(response);
					Logger.LOGI("MiaodouKeyAgent","Parsed tair"+index);
					if (AppUtil.isNotEmpty(index)&&(index.equals("FF")||index.equals("03")||index.equals("00"))) {
						parseResponse();
					}else{
						Logger.LOGI("MiaodouKeyAgent", "Parsing failed");
						onOpenError(1008,-2007,mKey);
					}
				}else{
					onOpenError(1008,-2007,mKey);
				}
				break;
			}
		}

	}
	/**
	 * save open door record into local file
	 * @param result open door result
	 * @param timespent open door time spent
	 */
	private static void saveOpenRecord(int result, long timespent,int wirelessKey){
		// The record id is the current time in milliseconds, and the record is kept only if
		// addRecords accepts that id. With a network it is uploaded at once as a one-element
		// array; without one it is written to a file named by the id, which uploadPendingRecords
		// sends on a later init.
		RecordsCache recordsCache = new RecordsCache(appContext);
		String id = String.valueOf(System.currentTimeMillis());
		if (recordsCache.addRecords(id)) {
			OpenDoorInfo detail= OpenDoorInfo.createOpenDetailRecord(mKey, result, timespent,wirelessKey);

			if(AppUtil.isNetwork(appContext)){
				String jsonString = JSONHelper.toJSON(detail);
				MyOpenDoorTask mOpenDoorTask = new MyOpenDoorTask(appContext, null);
				jsonString = " [ " + jsonString + " ] ";
				mOpenDoorTask.executeTask(new String[]{jsonString,id});
			}else{
				FileHelper fileHelper = new FileHelper(appContext,id);
				fileHelper.SaveLogToLocalDisk(JSONHelper.toJSON(detail));
			}
		}
	}
	private static void parseResponse(){
		if (mKey != null) {
			// response is cleared right after parsing so that the next attempt starts empty.
			String status = MDKeyProtocol.getInstance().parseOpen(response,mKey);
			Logger.LOGI("MiaodouKeyAgent","parsing status: "+status);
			response = null;
			// Status "0" is success and "2" maps to -2003. "1" and any other non-empty status map
			// to code 0, and an empty status maps to -2007.
			if (AppUtil.isNotEmpty(status)) {
				if (status.equals("0")) {
					// A success is recorded and reported only when a listener is set.
					if(actionListener != null){
						Logger.LOGI("MiaodouKeyAgent","open door done, time spend: "+(responseTime-connectStart));
						if((responseTime-connectStart)>4000){
							Logger.LOGI("MiaodouKeyAgent","Take too much time");
						}
						// The elapsed time is responseTime - connectStart: with connectStart 1000
						// and responseTime 4500 it saves 3500. Above 99999 ms, as when
						// connectStart is 0, the record is saved with time 0.
						if(responseTime-connectStart>99999){
							Logger.LOGI("MiaodouKeyAgent","Time error, done at "+responseTime+" begin at "+connectStart);
							saveOpenRecord(1,0,0);
						}else{
							saveOpenRecord(1,responseTime-connectStart,0);
						}
						actionListener.onComplete(1008,mKey);
					}
				}else if (status.equals("1")) {
					onOpenError(1008,0,mKey);
				}else if (status.equals("2")) {
					onOpenError(1008, -2003,mKey);
				}else{
					onOpenError(1008,0,mKey);
				}
			}else{
				onOpenError(1008, -2007,mKey);
			}
		}else {
			Log.e("MiaodouKeyAgent", "Null key error");
			onOpenError(1008, -3005,mKey);
		}

		// Runs on every path, so a later shake or scan is not blocked by this attempt.
		scanning=false;
	}

	public static void setSensorThreshold(int value) {
		sensorThreshold  = value;
	}
	private static GetBigSurprise.TaskUiCallback surpriseCallback = new GetBigSurprise.TaskUiCallback() {
		@Override
		public void onTaskDone(Object result) {
			Logger.LOGI("MiaodouKeyAgent","on task done");
			// The result is cast to a raw List with no check of its element type.
			List wonderfulSuprises = (List)result;
			// The agent may have been unregistered while the request ran.
			if(actionListener!=null){
				actionListener.onOpendoorGetSurpirsed(wonderfulSuprises);
			}
		}
	};
	/**
	 * new Handler() binds to the Looper of the thread that first initialises this class, so
	 * timeouts run on that thread, and that thread needs a Looper.
	 */
	private static Handler timeoutHandler = new Handler() ;
	/**
	 * Runs when no reply arrived within openDoorTimeoutMs: it resets the BLE service, ends
	 * scanning and reports -2022 with the current key.
	 */
	private static Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.LOGI("MiaodouKeyAgent","sdk open door time out");
			bluetoothManager.reset_service_ble();
			scanning = false;
			onOpenError(1008,-2022,mKey);
		}
	};
	
	
	private static BluetoothListener bluetoothListener = new BluetoothListener() {
		@Override
		public void not_connected(int why) {
			Logger.LOGE("MiaodouKeyAgent","Connect or write error,code:"+why);
			// Failures during a pre-scan are not reported; in both cases the service is cancelled
			// and the scan state is cleared.
			if(!preScanMode){
				onOpenError(1008,why,mKey);
			}
			bluetoothManager.cancel_service();
			scanning = false;
			preScanMode = false;
		}
		@Override
		public void not_discovery() {
			// A failed findKeyMode scan reports 1009/-2009 and ends that mode. Otherwise, with a
			// listener and outside a pre-scan, a running scan reports 1009/-2009 and anything else
			// reports 1008/-2003.
			if (findKeyMode) {
				onOpenError(1009, -2009,null);
				findKeyMode = false;
			} else if(actionListener!=null&&!preScanMode){
				if(scanning){
					onOpenError(1009, -2009,null);
				}else{
					onOpenError(1008, -2003,null);
				}
			}else {
				Log.e("MiaodouKeyAgent","Error: Is listener inited?");
			}
			bluetoothManager.cancel_service();
			scanning = false;
			preScanMode = false;
		}
		@Override
		public void disconnected() {
			// Dropping the partial reply keeps a later connection from appending to it.
			response = null;
			bluetoothManager.close_service_ble();
			scanning=false;
			if(actionListener!=null){
				actionListener.onDisconnect();
			}
		}
		@Override
		public void discovery(Object discoveredDevice) {

			if(discoveredDevice instanceof MDVirtualKey){
				MDVirtualKey device = (MDVirtualKey)discoveredDevice;
				// Modes are checked in this order. A pre-scan stores the key and its time for
				// scanDevices, and findKeyMode hands it to the listener. A shake scan reports
				// -3002 when KeyUtil.isDelay is true or openNoPassword is false, and connects
				// otherwise. Any other scan connects directly.
				if(preScanMode){
					mPreScanKey = device;
					scanning=false;
					preScanMode=false;
					preScanTime=System.currentTimeMillis();
				}else
				if (findKeyMode) {
					if(actionListener!=null){
						actionListener.findAvaliableKey(device);
					}
					findKeyMode=false;
				} else if(shakeScanning){
					if(KeyUtil.isDelay(device)){
						scanning =false;
						onOpenError(1008,-3002,device);
					}else if(device.openNoPassword){
						Logger.LOGI("MiaodouKeyAgent","Shake shake begin");
						connectItem(device);
					}else{
						scanning =false;
						onOpenError(1008,-3002,device);
					}
				}
				else{
					Logger.LOGI("MiaodouKeyAgent","on discovery and connect item");
					connectItem(device);
				}
			}else{
				Logger.LOGE("MiaodouKeyAgent","Discovery is not a instance of MDVirtualKey");
				if(actionListener!=null){
					onOpenError(1008,-2009,null);
				}
				scanning =false;
				findKeyMode=false;
			}
		}
		@Override
		public void connected() {
			preScanMode = false;
			// NRF keys (type 4) get enableNRF before the request is sent, and the 100 ms sleep
			// runs on the callback's thread before sendRequest.
			if(mKey!=null&&mKey.type==4){
				bluetoothManager.enableNRF();
			}
			AppUtil.sleep(100);
			Logger.LOGI("MiaodouKeyAgent","Device connected and write begin");
			sendRequest();
			
		}
		@Override
		public void write_message(byte[] out_message) {
		}
		@Override
		public void read_message(byte[] input_buffer, int len) {
			// Any reply cancels the timeout, even a partial one. The hex log is cut to 160
			// characters, which is 80 bytes.
			timeoutHandler.removeCallbacks(timeoutRunnable);
			String resHex = AppUtil.bytes2HexString(input_buffer);
			if(resHex.length()>160){
				resHex=resHex.substring(0,160);
			}
			Logger.LOGI("MiaodouKeyAgent","Read message back"+resHex);
			responseTime = System.currentTimeMillis();
			handleResponse(input_buffer, len);
		}
	};

	private static SensorEventListener shakeSensorListener = new SensorEventListener() {
		// An event with any axis beyond sensorThreshold sends message 1 to shakeHandler, so one
		// shake can send many messages, and shakeHandler's scanning check filters the repeats.
		public void onSensorChanged(SensorEvent sensorEvent) {
			int sensorType=sensorEvent.sensor.getType();
			//values[0]:X轴，values[1]：Y轴，values[2]：Z轴
			//values[0]:X-axis, values[1]:Y-axis, values[2]:Z-axis
			float[] values=sensorEvent.values;
			//传感器信息改变时执行该方法
			//The sensor information is changed when the method
			if (sensorType== Sensor.TYPE_ACCELEROMETER) {
				// The threshold is 16 unless setSensorThreshold changed it. At rest gravity gives
				// about 9.8 m/s² on one axis, below 16.
				if ((Math.abs(values[0])>sensorThreshold||Math
						.abs(values[1])>sensorThreshold||Math
						.abs(values[2])>sensorThreshold)) {
					shakeHandler.sendEmptyMessage(1);
				}

			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	private static Handler shakeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A shake starts a scan only when no scan runs, keyList is non-empty, Bluetooth is on
			// and setNeedSensor enabled it. The scan takes over any pre-scan, vibrates for 500 ms
			// and sets shakeScanning, so discovery applies the no-password rule. A shake rejected
			// while idle and enabled reports -2013.
			if(msg.what==1){
				if(keyList==null){
					Logger.LOGE("MiaodouKeyAgent","key list is null");
					return;
				}
				if(preScanMode){
					preScanMode=false;
				}
				Logger.LOGI("MiaodouKeyAgent","shake shake in");
				if(!scanning&&keyList!=null&&keyList.size()>0&&bluetoothManager.checkBluetoothEnable()&&sensorEnabled){
					scanning =true;
					shakeScanning = true;
					vibrator.vibrate(500);
					bluetoothManager.scan();
					if(actionListener!=null){
						actionListener.scaningDevices();
					}
				}else {
					Logger.LOGI("MiaodouKeyAgent","shake shake ingroned isScaning ? "+scanning+" ");
					if(!scanning&&sensorEnabled){
						onOpenError(1008, -2013,null);
					}
				}
			}
		}
	};
	
}
