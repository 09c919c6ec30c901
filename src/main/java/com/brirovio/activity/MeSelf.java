/*
 * Shows and edits the signed-in user's profile: nickname, password and avatar. initView fills the
 * form from stored PrefUtils values, and initData builds the bearer Authorization header from the
 * stored login token. onClick checks the input before updateMeSelf sends a PUT, and parseJson
 * reads the JSON reply. Avatar changes go through a popup that offers the camera or the gallery;
 * onActivityResult turns the choice into a file path, previews it with Glide and hands it to
 * uploadImage, which posts the file and stores the returned avatar location. The fields honey and
 * newPwd are shared between onClick and parseJson, so the values saved after success are those of
 * the last submit.
 */
package com.brirovio.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brirovio.bean.MeInfoBean;
import com.brirovio.utils.PrefUtils;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的个人信息页面
 */
public class MeSelf extends BaseActivity{
	@ViewInject(R.id.ib_selfimg)
	private RoundImageView ib_selfimg;
	@ViewInject(R.id.et_me_honey)
	private EditText me_honey;
	@ViewInject(R.id.et_pwd)
	private EditText me_pwd;
	@ViewInject(R.id.tv_me_phone_detail)
	private TextView me_phone_detail;
	@ViewInject(R.id.btn_change_selfinfo)
	private Button change_me_self;
	@ViewInject(R.id.rl_old_pwd)
	private RelativeLayout rl_old_pwd;
	@ViewInject(R.id.rl_new_pwd)
	private RelativeLayout rl_new_pwd;
	@ViewInject(R.id.rl_pwd_change)
	private RelativeLayout rl_pwd_change;
	@ViewInject(R.id.et_old_pwd)
	private EditText old_pwd;
	@ViewInject(R.id.et_new_pwd)
	private EditText new_pwd;
	/**
	 * These public fields hold the values of the last submit; parseJson later persists honey and
	 * newPwd, so they must be set before updateMeSelf runs.
	 */
	public String newPwd;
	public String honey;
	public String pwd;
	public String oldPwd;
	private String oldname;
	private String oldmobile;
	private String login_token;
	private String authHeader;
	
	
	@Override
	public int getLayoutResID() {
		return R.layout.meself;
	}
	@Override
	public void initView() {
		ViewUtils.inject(this);
		// The name and mobile saved under OLD_NAME and OLD_MOBILE prefill the screen, with an
		// empty string when nothing has been stored yet.
		String honeyHint = PrefUtils.getString(getApplicationContext(), "OLD_NAME", "");
		String phoneHint = PrefUtils.getString(getApplicationContext(), "OLD_MOBILE", "");
		me_honey.setText(honeyHint);
		me_phone_detail.setText(phoneHint);
		// Both password boxes start with the saved login password, so an untouched form resubmits
		// it; tapping rl_pwd_change empties them for fresh input.
		oldPwd = PrefUtils.getString(getApplicationContext(), "LOGIN_PWD", "");
		newPwd = PrefUtils.getString(getApplicationContext(), "LOGIN_PWD", "");
		old_pwd.setText(oldPwd);
		new_pwd.setText(newPwd);
		// The avatar URL comes from the "avatar" key that uploadImage writes on success; the logo
		// is shown while loading or when the key is empty.
		Glide.with(this).load(PrefUtils.getString(this,"avatar","")).placeholder(R.drawable.logo).into(ib_selfimg);
	}
	
	@Override
	public void initListener() {
		ib_selfimg.setOnClickListener(this);
		change_me_self.setOnClickListener(this);
		rl_pwd_change.setOnClickListener(this);
	}
	@Override
	public void initData() {
		login_token = PrefUtils.getString(this, "login_token", "");
		// The braces are literal text, so a token abc gives the header "bearer {abc}";
		// updateMeSelf and uploadImage rebuild it from preferences at send time as well.
		authHeader = "bearer {" + login_token + "}";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.ib_selfimg:
			showPictureWindow(getWindow().getDecorView());
			break;
		case R.id.rl_pwd_change:
            // Hides the change-password row, reveals the old and new password rows and clears both
            // boxes, so the prefilled saved password is not sent by mistake.
            rl_pwd_change.setVisibility(View.GONE);
			rl_new_pwd.setVisibility(View.VISIBLE);
			rl_old_pwd.setVisibility(View.VISIBLE);
			old_pwd.setText("");
			new_pwd.setText("");
			break;
		case R.id.btn_change_selfinfo:
			//获取最新输入的值
			oldPwd = old_pwd.getText().toString().trim();
			newPwd = new_pwd.getText().toString().trim();
			honey = me_honey.getText().toString().trim();
			//验证是否正确
			if(TextUtils.isEmpty(honey)){
				ToastUtil.showTextToast(this, "昵称不能为空") ;
				break;
			}
			 
			// Four cases follow from which password box is empty; the single & evaluates both
			// equals calls and gives the same boolean as &&. With both boxes empty, the saved
			// password is sent as both old and new, so only the name changes.
			if(("".equals(oldPwd) & "".equals(newPwd))){
				//未输入密码时沿用已保存的密码提交
				oldPwd = PrefUtils.getString(getApplicationContext(), "LOGIN_PWD", "");
				newPwd = PrefUtils.getString(getApplicationContext(), "LOGIN_PWD", "");
				updateMeSelf(honey, oldPwd, newPwd,authHeader);
				
			}else if(("".equals(oldPwd))&!("".equals(newPwd))){
				//提示输入旧密码
				ToastUtil.showTextToast(this, "旧密码不能为空");
				
			}else if(!("".equals(oldPwd))&("".equals(newPwd))){
				//提示输入新密码
				ToastUtil.showTextToast(this, "新密码不能为空");
				
			}else{
				// Applies only when both boxes are filled and counts characters after trimming;
				// for example "abc12" (5) is rejected and "abc123" (6) is accepted.
				if(newPwd.length()<6){
					ToastUtil.showTextToast(this, "新密码至少为6位");
				}else{
					
				//两个都有输入值
			//提交
			updateMeSelf(honey, oldPwd, newPwd,authHeader);
			//通知设置
			Intent refreshInfo = new Intent();
			refreshInfo.putExtra("newPwd", newPwd);
			setResult(REFRESH_MESELF_INFO, refreshInfo);
			
				}
			}
			break;
		default:
			break;
		}
	}

	/********************修改我的信息**************************/
	private void updateMeSelf(String honey, String oldPwd, String newPwd,String Autho) {
		// The body carries name, old_password and password as form fields, and the header is
		// rebuilt from the stored token rather than taken from the parameter.
		mLoading.show();
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		login_token = PrefUtils.getString(this, "login_token", "");
		authHeader = "bearer {" + login_token + "}";
		params.addHeader("Authorization", authHeader);
		params.addBodyParameter("name", honey);
		params.addBodyParameter("old_password", oldPwd);
		params.addBodyParameter("password", newPwd);
		httpUtils.send(HttpRequest.HttpMethod.PUT, "http://203.0.113.10/opendoor/public/index.php/api/users/me", params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println("修改我的信息成功");
				System.out.println("result:"+responseInfo.result);
				//json解析
				parseJson(responseInfo.result);
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				System.out.println("error:" + msg);
				System.out.println("修改我的信息失败");
				// On failure the error is only logged and the dialog closed; no toast is shown and
				// the form keeps its input.
				if (mLoading != null) {
					mLoading.dismiss();
				}
			}
		});
	}
	/*
	 * 修改我的信息解析
	 * @param json
	 */
	protected void parseJson(String json) {
		Gson gson = new Gson();
		MeInfoBean bean = gson.fromJson(json, MeInfoBean.class);
		JSONObject jsonObject;
		try {
			// The reply must contain "message" and "status_code". getString throws JSONException
			// if either is missing, and the catch then only prints the stack trace.
			jsonObject = new JSONObject(json);
			String message = jsonObject.getString("message");
			String status_code = jsonObject.getString("status_code");
			ToastUtil.showTextToast(this, message);
			// status_code is compared as the text "1"; a numeric 1 in the JSON also reads back as
			// "1" through getString.
			if("1".equals(status_code)){
				
				ToastUtil.showTextToast(this, message);
				//修改我的信息成功提示
				
				PrefUtils.setString(getApplicationContext(), "OLD_NAME", honey);
				PrefUtils.setString(getApplicationContext(), "LOGIN_PWD", newPwd);
				
				if(mLoading!=null){
					mLoading.dismiss();
				}
				finish();
			}else{
				if(mLoading!=null){
					mLoading.dismiss();
				}
				ToastUtil.showTextToast(this, message);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	//照片上传
	private static final int REQUEST_PICTURE = 10001;
	private static final int REQUEST_PZ = 10002;
	private PopupWindow popupWindowPhoto;
    private static final int REFRESH_MESELF_INFO = 100;
    /**
     * Holds the camera output path between takePhoto and the REQUEST_PZ branch, because a capture
     * written to EXTRA_OUTPUT returns no path.
     */
    private String path ="";
    private Button makePhotoBtn = null;
    private Button selectPhotoBtn = null;
    private Button cancelBtn = null;

	private String oldavatar;
	
	
	private void showPictureWindow(View v) {
		// The popup and its buttons are inflated once and reused; the listeners below are re-set
		// on each show and replace the earlier ones.
		if (popupWindowPhoto == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View pic_select = mLayoutInflater.inflate(R.layout.work_pop_make_photo, null, true);
			makePhotoBtn = (Button) pic_select.findViewById(R.id.make_photo_btn);
			selectPhotoBtn = (Button) pic_select.findViewById(R.id.select_photo_btn);
			cancelBtn = (Button) pic_select.findViewById(R.id.cancel);
			popupWindowPhoto = new PopupWindow(pic_select, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		
		popupWindowPhoto.setFocusable(true);
		popupWindowPhoto.setOutsideTouchable(true);
		// A background drawable is set together with setOutsideTouchable so that touches outside
		// the content can dismiss the popup.
		popupWindowPhoto.setBackgroundDrawable(new BitmapDrawable());
		popupWindowPhoto.showAtLocation(v, Gravity.TOP, 0, 0);	
		
		makePhotoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
				popupWindowPhoto.dismiss();
			}
		});
		
		selectPhotoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 选择图片
				Intent it = new Intent(Intent.ACTION_PICK);
				it.setType("image/*");
				it.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				startActivityForResult(it, REQUEST_PICTURE);
				popupWindowPhoto.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindowPhoto != null) {
					popupWindowPhoto.dismiss();
				}

			}
		});
	}
	
	public void takePhoto() {
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定照相机拍照后照片的存储路径
		File vFile = new File(Environment.getExternalStorageDirectory() + "/xiaoer/", 
				String.valueOf(System.currentTimeMillis()) + ".jpg");
		// A new name only needs its parent folder created; an existing file of that name is
		// deleted so the camera writes a fresh one.
		if (!vFile.exists()) {
		
			File dir = vFile.getParentFile();
			dir.mkdirs();
		} else if (vFile.exists()) {
			
			vFile.delete();
		}
		path = vFile.getPath();

		// A file Uri is passed as EXTRA_OUTPUT so the camera writes the full image to path.
		Uri cameraUri = Uri.fromFile(vFile);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		startActivityForResult(openCameraIntent, REQUEST_PZ);

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String filechoose = null;
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PICTURE:
				
				if (data != null) {
					Uri selectedImage = data.getData();
					filechoose = selectedImage.toString();

					if (filechoose.indexOf("file://") != -1) {
						filechoose = filechoose.substring(7,
								filechoose.length());
					} else {
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						Cursor cursor = getContentResolver().query(
								selectedImage, filePathColumn, null, null, null);
						// With no cursor the method returns without preview or upload.
						if (cursor == null) {
							return;
						}
						cursor.moveToFirst();
						int columnIndex = cursor
								.getColumnIndex(filePathColumn[0]);
						filechoose = cursor.getString(columnIndex);
						cursor.close();
					}
					
					
					File f1= new File(filechoose);

					// Only a file that exists on disk is previewed and uploaded.
					if (f1.exists()) {
						
						SimpleDateFormat sDateFormat = new SimpleDateFormat(
								"yyyyMMddHHmm", Locale.CHINA);
						sDateFormat.format(new Date());

						// 显示到图标
						Glide.with(getApplicationContext()).load(filechoose).placeholder(R.drawable.logo).into(ib_selfimg);
						// 将此图片上传服务器
						uploadImage(filechoose);
					}
				}
				break;
			case REQUEST_PZ:
				File f = new File(path);
				// Confirms the camera actually wrote the file at the remembered path.
				if (f.exists()) {
					
					// 显示到图标
					Glide.with(getApplicationContext()).load(path).placeholder(R.drawable.logo).into(ib_selfimg);
					// 将此图片上传服务器
					uploadImage(path);
				}
				break;
			}
		}
	}
	
	private void uploadImage(String path) {
		// Sends the image as the multipart field "file" in a POST with a bearer header rebuilt
		// from the stored token.
		mLoading.show();
		// 上传服务器
		String uploadHost = "http://203.0.113.10/opendoor/public/index.php/api/users/avatar"; // 服务器地址

		RequestParams params = new RequestParams();
		login_token = PrefUtils.getString(this, "login_token", "");
		authHeader = "bearer {" + login_token + "}";
		params.addHeader("Authorization", authHeader);
		params.addBodyParameter("file", new File(path));
		HttpUtils http = new HttpUtils();

		http.send(HttpRequest.HttpMethod.POST, uploadHost, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i("info", responseInfo.toString());
						try {
							// The dialog is dismissed before parsing, so a malformed reply still
							// closes it.
							mLoading.dismiss();
							
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							
							String message = jsonObject.getString("message");
							String status_code = jsonObject
									.getString("status_code");
							// json解析

							
							if ("1".equals(status_code)) {
								// 显示上传结果
								ToastUtil.showTextToast(MeSelf.this, "头像上传成功");
								// The stored avatar joins the server's public base with the
								// returned data path; initView loads it the next time the screen
								// opens.
								PrefUtils.setString(MeSelf.this, "avatar", "http://203.0.113.10/opendoor/public"+jsonObject.getString("data"));
		
							} else {
								ToastUtil.showTextToast(MeSelf.this, message);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// On failure only logging and dismissal happen; the Glide preview already
						// shows the new image.
						Log.i("info", msg);
						if (mLoading != null) {
							mLoading.dismiss();
						}
					}
				});

	}

}
