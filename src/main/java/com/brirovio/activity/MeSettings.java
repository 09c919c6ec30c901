/*
 * A settings screen with four on/off switches, each stored under a boolean preference key, plus an
 * About entry and logout. initView reads each key (default true) into its field and paints its
 * switch image. Each onClick case flips the field, the image and the stored value together, so the
 * three stay in step. The logout dialog clears the stored identity strings, opens the login screen
 * and finishes both this screen and MainActivity.instance. A second dialog clears identity strings
 * and kills the app's own process, and the static killAll asks the system to kill the other
 * background processes.
 */
package com.brirovio.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirovio.utils.PrefUtils;
import com.brirovio.xiaoer.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class MeSettings extends BaseActivity{
	@ViewInject(R.id.rl_msg_tip)
	private RelativeLayout msg_tip;

	@ViewInject(R.id.rl_opendoor_voice)
	private RelativeLayout openDoor_voice;
	@ViewInject(R.id.rl_move_door)
	private RelativeLayout moveDoor;
	@ViewInject(R.id.rl_phone_shake)
	private RelativeLayout phone_shake;
	@ViewInject(R.id.rl_me_about)
	private RelativeLayout me_about;
	
	@ViewInject(R.id.tv_back)
	public TextView tv_back;
	@ViewInject(R.id.ib_item1)
	private ImageView ib_item1;
	@ViewInject(R.id.ib_item2)
	private ImageView ib_item2;
	@ViewInject(R.id.ib_item3)
	private ImageView ib_item3;
	@ViewInject(R.id.ib_item4)
	private ImageView ib_item4;
	@ViewInject(R.id.btn_settings_exit)
	private Button settings_exit;
	
	// 各开关的当前状态
	public Boolean isMsgCheckd = true;

	public Boolean isOpenDoorVoiceChecked = true;
	public Boolean isMoveDoorCheckd = true;

	public Boolean isShakeheckd = true;

	@Override
	public int getLayoutResID() {
		return R.layout.mesettings;
	}
	@Override
	public void initView() {
		ViewUtils.inject(this);
		
		
		//点击后的显示值
		if(isMoveDoorCheckd = PrefUtils.getBoolean(getApplicationContext(), "isMoveDoorCheckd", true)){
			
			ib_item1.setBackgroundResource(R.drawable.switcher_on);
		}else{
			ib_item1.setBackgroundResource(R.drawable.switcher_off);
			
		}
		
		if(isMsgCheckd = PrefUtils.getBoolean(getApplicationContext(), "isMsgCheckd", true)){
			ib_item2.setBackgroundResource(R.drawable.switcher_on);
		}else{
			ib_item2.setBackgroundResource(R.drawable.switcher_off);
			
		}
		
		if(isOpenDoorVoiceChecked = PrefUtils.getBoolean(getApplicationContext(), "isOpenDoorVoiceChecked", true)){
			ib_item3.setBackgroundResource(R.drawable.switcher_on);
		}else{
			ib_item3.setBackgroundResource(R.drawable.switcher_off);
			
		}
		if(isShakeheckd = PrefUtils.getBoolean(getApplicationContext(), "isShakeheckd", true)){
			ib_item4.setBackgroundResource(R.drawable.switcher_on);
		}else{
			ib_item4.setBackgroundResource(R.drawable.switcher_off);
			
		}
		
	}

	@Override
	public void initListener() {
		settings_exit.setOnClickListener(this);
		me_about.setOnClickListener(this);
		// Registering tv_back is what lets the tv_back case in onClick close the screen.
		tv_back.setOnClickListener(this);
		msg_tip.setOnClickListener(this);
		openDoor_voice.setOnClickListener(this);
		moveDoor.setOnClickListener(this);
		phone_shake.setOnClickListener(this);
	}

	@Override
	public void initData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		//摇一摇开门
		case R.id.rl_move_door:
			System.out.println("摇摇开门++++++++被点击");
			// Each toggle reads the field, not the image. For example, true paints switcher_off,
			// sets false and saves false, so the next initView shows the same state.
			if(isMoveDoorCheckd){
			ib_item1.setBackgroundResource(R.drawable.switcher_off);
			isMoveDoorCheckd = false;
			PrefUtils.setBoolean(getApplicationContext(), "isMoveDoorCheckd", isMoveDoorCheckd);
			}else{
			ib_item1.setBackgroundResource(R.drawable.switcher_on);
			isMoveDoorCheckd = true;
			PrefUtils.setBoolean(getApplicationContext(), "isMoveDoorCheckd", isMoveDoorCheckd);
			}
			break;
			
		//新消息提示
		case R.id.rl_msg_tip:
			// Same flip as above for isMsgCheckd and ib_item2.
			if(isMsgCheckd){
				
				ib_item2.setBackgroundResource(R.drawable.switcher_off);
				isMsgCheckd = false;
				PrefUtils.setBoolean(getApplicationContext(), "isMsgCheckd", isMsgCheckd);
			}else{
				ib_item2.setBackgroundResource(R.drawable.switcher_on);
				isMsgCheckd = true;
				PrefUtils.setBoolean(getApplicationContext(), "isMsgCheckd", isMsgCheckd);
				
			}
			break;

			//开门语音提示
		case R.id.rl_opendoor_voice:
			// Same flip for isOpenDoorVoiceChecked and ib_item3.
			if(isOpenDoorVoiceChecked){
				
				ib_item3.setBackgroundResource(R.drawable.switcher_off);
				isOpenDoorVoiceChecked = false;
				PrefUtils.setBoolean(getApplicationContext(), "isOpenDoorVoiceChecked", isOpenDoorVoiceChecked);
			}else{
				ib_item3.setBackgroundResource(R.drawable.switcher_on);
				isOpenDoorVoiceChecked = true;
				PrefUtils.setBoolean(getApplicationContext(), "isOpenDoorVoiceChecked", isOpenDoorVoiceChecked);
				
			}
		
			break;

			//手机摇动
		case R.id.rl_phone_shake:
			// Same flip for isShakeheckd and ib_item4.
			if(isShakeheckd){
				ib_item4.setBackgroundResource(R.drawable.switcher_off);
				isShakeheckd = false;
				PrefUtils.setBoolean(getApplicationContext(), "isShakeheckd", isShakeheckd);
			}else{
				ib_item4.setBackgroundResource(R.drawable.switcher_on);
				isShakeheckd = true;
				PrefUtils.setBoolean(getApplicationContext(), "isShakeheckd", isShakeheckd);
				
			}
			break;

			//关于小二
		case R.id.rl_me_about:
			// About opens on top, and this screen stays on the back stack.
			Intent aboutIntent = new Intent(getApplicationContext(), About.class);
			startActivity(aboutIntent);
			break;

		case R.id.btn_settings_exit:
			showExitDialog();
			break;
		default:
			break;
		}
	}
	/**
	 * Confirming empties OLD_NAME, OLD_MOBILE, LOGIN_PHONE, login_token and LOGIN_PWD, so later
	 * reads of these keys get empty strings, then it switches to the login screen.
	 */
	public void showExitDialog() {  
        AlertDialog.Builder builder = new AlertDialog.Builder(this);         
        builder.setIcon(R.drawable.logo);  
        builder.setTitle("你确定要离开到登录界面吗？");  
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
              
            @Override  
            public void onClick(DialogInterface dialog, int whichButton) {  
                PrefUtils.setString(getApplicationContext(), "OLD_NAME", "");
        		PrefUtils.setString(getApplicationContext(), "OLD_MOBILE", "");
        		PrefUtils.setString(getApplicationContext(), "LOGIN_PHONE", "");
        		PrefUtils.setString(getApplicationContext(), "login_token", "");
        		// Reads LOGIN_PHONE back after clearing, which logs the now-empty value.
        		System.out.println("退出后登录手机号的号码"+PrefUtils.getString(getApplicationContext(), "LOGIN_PHONE", ""));
        		PrefUtils.setString(getApplicationContext(), "LOGIN_PWD", "");
        		startActivity(new Intent(getApplicationContext(),MyLoginActivity.class));
        		finish();
        		//退出后应该把主页面销毁掉
        		MainActivity.instance.finish();
            }  
              
        });                 
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
              
            @Override  
            public void onClick(DialogInterface dialog, int whichButton) {  
                // Cancel only closes the dialog and leaves stored values untouched.
                dialog.dismiss();  
            }  
              
        });  
        builder.create().show();  
    }
	
	
	
	
	
	/**
	 * Clears four identity strings but leaves login_token, shows the home screen and then kills
	 * this app's own process.
	 */
	private void showExitTips() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("提醒")
				.setMessage("是否退出程序")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								PrefUtils.setString(getApplicationContext(), "OLD_NAME", "");
				        		PrefUtils.setString(getApplicationContext(), "OLD_MOBILE", "");
				        		PrefUtils.setString(getApplicationContext(), "LOGIN_PHONE", "");
				        		PrefUtils.setString(getApplicationContext(), "LOGIN_PWD", "");
				        		System.out.println("退出后登录手机号的号码"+PrefUtils.getString(getApplicationContext(), "LOGIN_PHONE", ""));
				        		
								// The home intent starts before killProcess so the launcher is
								// brought forward as the process ends.
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_HOME);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								android.os.Process
										.killProcess(android.os.Process.myPid());
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		alertDialog.show();
	}
	/**
	 * 结束除本进程外的其他后台进程
	 * @param context
	 */
	public static void killAll(Context context){
		System.out.println("我是退出 我被执行了....");
		//获得ActivityManager服务的对象 
		ActivityManager activityManager= (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		//调用getRunningAppProcesses获得当前运行的手机进程
		List<ActivityManager.RunningAppProcessInfo> appProcessInfos=activityManager.getRunningAppProcesses();
		// The app's own process name is read so the loop can skip it.
		String currProcessName=context.getApplicationInfo().processName;
		//遍历进程列表
		for(ActivityManager.RunningAppProcessInfo appProcessInfo:appProcessInfos){
			String processName=appProcessInfo.processName;
			// Every running process with a different name gets killBackgroundProcesses, which
			// needs the KILL_BACKGROUND_PROCESSES permission and affects only processes the system
			// treats as background.
			if(!processName.equals(currProcessName))
			{
				System.out.println("ApplicationInfo-->"+processName);
				activityManager.killBackgroundProcesses(processName);
				System.out.println("Killed:"+appProcessInfo.pid+"--ProcessName:"+processName);
			}				
		}
	}
	
	
	
}
