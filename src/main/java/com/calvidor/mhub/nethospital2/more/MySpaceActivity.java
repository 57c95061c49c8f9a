/*
 * Shows the signed-in patient's avatar, nickname, member name and app version, opens the related
 * screens, and lets the user change the avatar or nickname. Both edits follow one path:
 * onActivityResult updates userinfo, showHeadPic encodes the image, and sendData posts a request
 * through the WebMananger created in initView. The upDateHeadpicFormCallBack answers come back as
 * codes on mhandler, which shows the outcome. The manager is started in initView and stopped in
 * onDestroy. The exit dialog saves session values to shared preferences and then ends the process.
 */
package com.calvidor.mhub.nethospital2.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.health.CaseGroupActivity;
import com.calvidor.mhub.nethospital2.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.HealthSummary;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpdateManager;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.ImageHeadTask;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的空间
 */
@SuppressLint("InlinedApi")
public class MySpaceActivity extends Activity implements View.OnClickListener{
	/**
	 * Doubles as the log tag and as the page name given to the analytics calls in onResume and
	 * onPause.
	 */
	private final String TAG = "MySpaceActivity";
	private TextView txtVersion;
	private TextView txtVerContext;
	private TextView tv_myspace_setting;
	private TextView tv_myspace_account;
	private RelativeLayout rl_healthArchives;
	private RelativeLayout rl_health_alarm;
	private RelativeLayout rl_myspace_more;
	private TextView tv_user_names;
	private TextView tv_baseuserinfo;
	
	private CustomProgressDialog dialog;
	private static final int ATTENTION = 13;
	
	private ImageView iv_myspace_add;
	SharedPreferences sharedPreferences;
	/**
	 * Local cache directory for avatar files. setDefaultInfo looks up and downloads avatars here
	 * by the file name taken from the server path.
	 */
	private final String imageHeadpath = Environment.getExternalStorageDirectory() + File.separator + "hosption_image/";
	/**
	 * Request code for the nickname screen. onActivityResult compares against this field, because
	 * its own parameter of the same name hides it.
	 */
	private final int requestCode = 1000;
	/**
	 * Request code for the image picker. Its camera result comes back as RESULT_OK and its gallery
	 * result as 3000.
	 */
	private final int LOADIMAGELIST_RESULT = 2000;
	private ImageView iv_headpic = null;
	String PicturePath = null;
	private TextView archivers_unread_message ; 
	
	//选中的头像图片路径
	String select_iamge_Path = null;
	private List<HealthSummary> listHealthSummary = null;
	private UserInfo userinfo = null;
	/**
	 * Builds the time part of uploaded avatar file names. Two uploads by the same user in the same
	 * second get the same name.
	 */
	SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	private WebMananger manager = null;
	String nickname;
	UserInfoManager userInfoManager = null;
	/**
	 * Created in initView and handed to the WebMananger, so every server answer for this screen
	 * arrives through it.
	 */
	private upDateHeadpicFormCallBack callback = null;

	/**处理头像、昵称修改结果的handler**/
	private Handler mhandler = new Handler() {
		// Runs on the thread that created the activity, which lets the web callbacks touch views
		// by posting codes here. msg.what is the result code parsed in OnReceive, or -1 from
		// OnSend.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Success. It redraws the avatar from select_iamge_Path and persists userinfo, which
			// showHeadPic and onActivityResult have already changed.
			case 0:
				closeProgressDialog();
				showImageView(select_iamge_Path);
				Tools.DisplayToast(MySpaceActivity.this, getResources().getString(R.string.successful_modification), true);
				userInfoManager.updateUserInfo(userinfo);
				break;
			case 1:
				closeProgressDialog();
				Tools.DisplayToast(MySpaceActivity.this, getResources().getString(R.string.parameter_error), false);
				// Redraws the name labels and avatar from the current userinfo fields and
				// select_iamge_Path.
				setFallInfo();
				break;
			case 2:
				closeProgressDialog();
				Tools.DisplayToast(MySpaceActivity.this, getResources().getString(R.string.membership_information), false);
				setFallInfo();
				break;
			default:
				closeProgressDialog();
				Tools.DisplayToast(MySpaceActivity.this, getResources().getString(R.string.modify_the_failure), false);
				setFallInfo();
				break;
			}
		};
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myspace);
		userinfo = Tools.getUserInfo(this);
		nickname = getResources().getString(R.string.is_not_set);
		// Mode 4 is Context.MODE_MULTI_PROCESS. The same preference file is written in
		// showCloseDiag.
		sharedPreferences = getSharedPreferences("MessageServiceByInfo", 4);
		// initView must run first because setDefaultInfo uses the views, the dialog and the
		// started manager.
		initView();
		setDefaultInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	/**
	 * Also builds the progress dialog and the web manager. The manager is started here before any
	 * view is bound, so it is ready before sendData can run.
	 */
	private void initView() {
		userInfoManager = new UserInfoManager(this);
		dialog = new CustomProgressDialog(this, R.style.loading_dialog);
		callback = new upDateHeadpicFormCallBack();
		manager = new WebMananger(false, callback);
		manager.start();
		
		iv_myspace_add = (ImageView) findViewById(R.id.iv_myspace_add);
		iv_myspace_add.setOnClickListener(this);
		tv_user_names = (TextView) findViewById(R.id.tv_user_names);
		iv_headpic = (ImageView) findViewById(R.id.iv_headpic);
		iv_headpic.setOnClickListener(this);
		tv_myspace_setting = (TextView) findViewById(R.id.tv_myspace_setting);
		tv_myspace_setting.setOnClickListener(this);
		tv_baseuserinfo = (TextView) findViewById(R.id.tv_baseuserinfo);
		tv_baseuserinfo.setOnClickListener(this);
		tv_myspace_account = (TextView) findViewById(R.id.tv_myspace_account);
		tv_myspace_account.setOnClickListener(this);
		rl_healthArchives = (RelativeLayout) findViewById(R.id.rl_healthArchives);
		rl_healthArchives.setOnClickListener(this);
		archivers_unread_message = (TextView) findViewById(R.id.archivers_unread_message);
		rl_health_alarm = (RelativeLayout) findViewById(R.id.rl_health_alarm);
		rl_health_alarm.setOnClickListener(this);
		rl_myspace_more = (RelativeLayout) findViewById(R.id.rl_myspace_more);
		rl_myspace_more.setOnClickListener(this);
		
		txtVersion = (TextView) findViewById(R.id.more_page_item_twotext_title);
		txtVerContext = (TextView) findViewById(R.id.more_page_item_twotext_context);
		showVersion();
	}
	/**
	 * Chooses between the default image and a cached or downloaded avatar. A PicturePath that is
	 * null, empty or the literal text "null" counts as having no avatar.
	 */
	public void setDefaultInfo() {
		PicturePath = userinfo.getPicturePath();
		if (Util.isNullOrEmpty(PicturePath) || PicturePath.equals("null")) {
			Logcat.i(TAG, "头像不存在设置默认头像");
			iv_headpic.setImageResource(R.drawable.no_pic);
			nickname = userinfo.getNickName();
			if (!Util.isNullOrEmpty(nickname)) {
				if (nickname.equals("null")) {
					tv_myspace_setting.setText(getResources().getString(R.string.is_not_set));
				} else {
					tv_myspace_setting.setText(nickname);
				}
			} else {
				tv_myspace_setting.setText(getResources().getString(R.string.is_not_set));
			}
			String MemberName = userinfo.getMemberName();
			if (MemberName != null) {
				tv_user_names.setText(MemberName);
			}
		} else {
			String MobileSiteUrl = Tools.getHospitalInfoInfo(this)
					.getMobileSiteUrl();
			// The file name is whatever follows the last backslash. For example,
			// "files.ashx?file=UploadImage\Member\x_42.png" gives "x_42.png". With no backslash,
			// lastIndexOf returns -1, so the whole path is kept.
			String imagePath = MobileSiteUrl + File.separator + PicturePath;
			String fileName = imagePath.substring(
					imagePath.lastIndexOf("\\") + 1, imagePath.length());
			// The cache path is set before setFallInfo so that showImageView tries the local file.
			// If that file is missing it falls back to the default image, and the download below
			// starts.
			select_iamge_Path = imageHeadpath + fileName;
			setFallInfo();

			Logcat.i(TAG, "头像文件名：" + fileName);
			Logcat.i(TAG, "头像路径:" + imagePath);
			// 判断本地头像文件是否存在，不存在就从服务器上下载
			if (!Tools.isImageFileExist(fileName)) {
				Logcat.i(TAG, "头像文件不存在...开始下载.....");
				showProgressDialog();
				File file = new File(imageHeadpath + fileName);
				ImageHeadTask task = new ImageHeadTask(this, fileName,
						file.getAbsolutePath());
				task.execute(imagePath);
			}
		}
		
	}
	
	/**
	 * Redraws the labels and avatar from userinfo and select_iamge_Path. The mhandler failure
	 * branches and setDefaultInfo rely on it.
	 */
	public void setFallInfo() {
		//加载头像和名字   
		nickname = userinfo.getNickName();
		if (!Util.isNullOrEmpty(nickname)) {
			if (nickname.equals("null")) {
				tv_myspace_setting.setText(getResources().getString(R.string.is_not_set));
			} else {
				tv_myspace_setting.setText(nickname);
			}
		} else {
			tv_myspace_setting.setText(getResources().getString(R.string.is_not_set));
		}
		String MemberName = userinfo.getMemberName();
		if (MemberName != null) {
			tv_user_names.setText(MemberName);
		}
		showImageView(select_iamge_Path);
	}
	
	/**
	 * Shows the progress dialog and sends the payload about 1 second later on mhandler. Without a
	 * network it defers to Tools.isCheckoutNetwork and sends nothing.
	 */
	private void sendData(String NickName, String PicContent, String FileName) {
		boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(this);
		if (!Check_ActiveNetworkInfo) {
			Tools.isCheckoutNetwork(this, Check_ActiveNetworkInfo);
		} else {
			showProgressDialog();
			final byte[] data = getCaseUploatBuildJsonParam(NickName, PicContent, FileName);
			mhandler.postDelayed(new Runnable() {
				public void run() {
					String strWebAddress = Tools.getHospitalInfoInfo(MySpaceActivity.this).getMobileSiteUrl();
					long token = Tools.getToken(userinfo.getiUserID());
					// 1427 is the same code that OnReceive matches against nCmdFormat to pick out
					// this request's answer.
					manager.send(strWebAddress, token, -1, 10, 1427, 0, data);
				}
			}, 1000);
		}
	}
	
	/**
	 * PatientID is always set. NickName is added only when it is non-empty. With org.json, a null
	 * PicContent or FileName leaves that key out, so a nickname-only update carries no picture
	 * fields. Returns null if building the JSON fails.
	 */
	private byte[] getCaseUploatBuildJsonParam(String NickName, String PicContent, String FileName) {
		byte[] bs = null;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("PatientID", userinfo.getiUserID());
			if (!Util.isNullOrEmpty(NickName)) {
				jsonObj.put("NickName", NickName);
			}
			jsonObj.put("PicContent", PicContent);
			jsonObj.put("FileName", FileName);
			Logcat.i(TAG, jsonObj.toString());
			bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace(); 
		}
		return bs;
	}
	
	/**切换用户帐号**/
	private void onClickChangeUserAccount() {
		// The current hospital info goes along as an extra so the account list can load for that
		// hospital.
		Intent intent = new Intent(this, HostptialbindlistActivity.class);
		intent.putExtra("HospitalInfo", Tools.getHospitalInfoInfo(this));
		startActivity(intent);// 转到该页面
	}
	
	public void onClickNetHospitalVersion(View v) {
		// compareVersion compares the dot-separated parts as numbers. For example, "2.10" is
		// greater than "2.9". Message 2 is sent only if the application handler exists.
		if (!NetHospitalMainActivity.NewVersion.equals("") && UpdateManager.compareVersion(NetHospitalMainActivity.NewVersion, getString(R.string.version)) > 0) {
			if (((NetHospitalMainApplication) getApplication()).getHandler() != null) {
				((NetHospitalMainApplication) getApplication()).getHandler().sendEmptyMessage(2);
			}
		}
	}
	
	/**
	 * The label reads "<title>:<installed version>". The second line names the newer version only
	 * when NewVersion is non-empty and compares greater than the installed version.
	 */
	private void showVersion() {
		String version = getString(R.string.more_page_item_two_title);
		version += ":" + getString(R.string.version);
		txtVersion.setText(version);
		if (!NetHospitalMainActivity.NewVersion.equals("") && UpdateManager.compareVersion(NetHospitalMainActivity.NewVersion, getString(R.string.version)) > 0) {
			txtVerContext.setText("最新版本：" + NetHospitalMainActivity.NewVersion);
		} else {
			txtVerContext.setText(getString(R.string.more_page_item_two_context));
		}	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_myspace_add:
			Intent intentadd = new Intent(this, MainTopRightDialog.class);
			intentadd.putExtra("Myurl", "");
			// Sends an empty "Myurl" and asks for a result with code ATTENTION.
			startActivityForResult(intentadd, ATTENTION);
			break;
		case R.id.iv_headpic: // 头像设置
			BrowseAlbum();
			break;
		case R.id.tv_myspace_setting:// 设置昵称
			Intent intentNickName = new Intent(this, SettingNickNameActivity.class);
			// Passes the label's current text, which may be the "not set" placeholder instead of a
			// real nickname.
			intentNickName.putExtra("NickName", tv_myspace_setting.getText().toString());			
			startActivityForResult(intentNickName, requestCode);
			break;
		case R.id.tv_baseuserinfo:// 基本资料
			Intent BaseUserInfo = new Intent(this,WebviewActivity.class);
			// Builds the patient profile page address from the hospital's mobile site URL.
			String url = NethospitalUtil.changeWebUri(Tools.getHospitalInfoInfo(this).getMobileSiteUrl(),
					"/Health/Patient/PatientView");
			BaseUserInfo.putExtra("url", url);
			startActivity(BaseUserInfo);
			break;
		case R.id.tv_myspace_account:// 切换用户帐号
			onClickChangeUserAccount();
			break;
		case R.id.rl_healthArchives:// 健康档案
			Intent aintent = new Intent(this, HealthyArchivesActivity.class);
			startActivity(aintent);
			break;
		case R.id.rl_health_alarm:// 我的闹钟
			Intent intent = new Intent(this, MyAlarmActivity.class);
			startActivity(intent);
			break;

		case R.id.rl_myspace_more:// 更多
			showMore();
			break;
		}
	};
	
	// 处理昵称设置和图片选择页面返回的结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a nickname change, the current avatar path is uploaded again along with the new
		// nickname. An empty nickname is shown as the placeholder, but it is sent as "" and so
		// left out of the payload.
		if (requestCode == this.requestCode && resultCode == RESULT_OK) {
			String nickname = data.getStringExtra("nickname");
			Logcat.i(TAG, "设置后返回的昵称：" + nickname);
			userinfo.setNickName(nickname);
			if (!Util.isNullOrEmpty(nickname)) {
				tv_myspace_setting.setText(nickname);
		    	showHeadPic(select_iamge_Path, nickname);		    	
			} else {
				Logcat.i(TAG, "设置后返回的昵称为null,设置为默认的");
				nickname = getResources().getString(R.string.is_not_set);
				tv_myspace_setting.setText(nickname);
				showHeadPic(select_iamge_Path, "");
			}				
		} else if (requestCode == this.LOADIMAGELIST_RESULT && resultCode == RESULT_OK) { //拍照
			// A camera result replaces the avatar path and uploads it with the stored nickname.
			select_iamge_Path = data.getExtras().getString("File_iamge_Path");
			Logger.i(TAG, "标示网络问诊选择手机拍照图片:" + select_iamge_Path);
			String nickName = userinfo.getNickName();
	    	showHeadPic(select_iamge_Path, nickName);
		} else if (requestCode == this.LOADIMAGELIST_RESULT && resultCode == 3000) { //本地图库
			ArrayList<String> arrs = data.getBundleExtra("image_bundle").getStringArrayList("imageList");
			// An empty gallery list keeps the previous avatar path, and that path is still
			// uploaded.
			if (arrs.size() != 0) {
				select_iamge_Path = arrs.get(0).toString();
				Logger.i(TAG, "选择本地图片作为头像:" + select_iamge_Path);
			}
			String nickName = userinfo.getNickName();
	    	showHeadPic(select_iamge_Path, nickName);
		}
	}
	
	/**上传头像和昵称**/
	public void showHeadPic(String imagePath, String nickName) {
		long currentTime = System.currentTimeMillis();
		String startCurrentTime = timeStampFormat.format(new Date(currentTime));
		String fileName = null;
		// With an empty path, only the nickname is sent, with null picture and file name. An
		// undecodable image sends nothing and only shows the default avatar.
		if (!Util.isNullOrEmpty(imagePath)) {
			Bitmap bitmap = Tools.SetSmallBitmap(MySpaceActivity.this, imagePath);
			if (bitmap!= null) {// 判断图片是否合法
				// The image is scaled to 200x200 before encoding. The extension is taken from the
				// last '.' of the path. For example, "/sdcard/a/b.png" with user 42 gives
				// "<yyyyMMddHHmmss>_42.png".
				bitmap =Tools.zoomImage(bitmap, 200, 200);
				fileName = imagePath.substring(
						imagePath.lastIndexOf("."),
						imagePath.length());// 取图片的扩展名
				fileName = startCurrentTime + "_" + userinfo.getiUserID() + fileName;
				String bitmatStringBase64 = Tools.bitmaptoString(bitmap);
				// The server path uses backslashes, which matches how setDefaultInfo later takes
				// the file name after the last backslash. The path is stored in userinfo before
				// the server replies.
				String picturePath = "files.ashx?file=UploadImage\\Member\\" + fileName;
				userinfo.setPicturePath(picturePath);
				sendData(nickName, bitmatStringBase64, fileName);
			} else {
				Logcat.i(TAG, "图片不合法;设置bitmap为空...：");
				iv_headpic.setImageResource(R.drawable.no_pic);
			}
		} else {
			Logcat.i(TAG, "头像路径imagePath为空");
			sendData(nickName, null, fileName);
		}
	}
	
	/**显示头像**/
	public void showImageView(String imagePath) {
		
		// Applies the same decode and 200x200 scaling as showHeadPic, but only for display. An
		// empty or undecodable path shows the default image.
		if (!Util.isNullOrEmpty(imagePath)) {
			Bitmap bitmap = Tools.SetSmallBitmap(MySpaceActivity.this, imagePath);
			if (bitmap!= null) {// 判断图片是否合法
				bitmap =Tools.zoomImage(bitmap, 200, 200);
				iv_headpic.setImageBitmap(bitmap);
			} else {
				Logcat.i(TAG, "图片不合法;设置bitmap为空...：");
				iv_headpic.setImageResource(R.drawable.no_pic);
			}
		} else {
			Logcat.i(TAG, "头像不存在设置默认头像...：");
			iv_headpic.setImageResource(R.drawable.no_pic);
		}
	}
	
	/**选择图库**/
	private void BrowseAlbum() {
		// The picker answers with request code LOADIMAGELIST_RESULT, which onActivityResult
		// handles.
		Intent intentload = new Intent(this,CaseGroupActivity.class);
		startActivityForResult(intentload, LOADIMAGELIST_RESULT);
	}
	
	
	/**
	 * Needs listHealthSummary, which only getData fills. It opens the first summary whose title
	 * equals the health-information string. If none matches, the page opens with a null url.
	 */
	private void getBaseUserInfo() {
		if (listHealthSummary != null) {
			Intent intent = new Intent(this, WebviewActivity.class);
			String url = null;
			if (Tools.getHospitalInfoInfo(this) != null
					&& ToolHelp.getInstance(this).getUserInfo() != null) {
				for (int i = 0; i < listHealthSummary.size(); i++) {
					String HealthSummaryTitle = listHealthSummary.get(i)
							.getHealthSummaryTitle();// 页面标题
					if (HealthSummaryTitle.equals(getResources().getString(R.string.health_information))) {
						url = NethospitalUtil.changeWebUri(Tools.getHospitalInfoInfo(this).getMobileSiteUrl(),
										listHealthSummary.get(i).getHealthUrl());// 访问该页面的Url地址
						break;
					}
				}
				intent.putExtra("url", url);
				startActivity(intent);
			} else {
				Tools.DisplayToast(this, getResources().getString(R.string.login_prompt_1), false);
			}

		} else {
			Logcat.i(TAG, "获取不到用户基本信息！(解析不到healthxml文件)");
			Tools.DisplayToast(this, getResources().getString(R.string.login_prompt_2), false);
		}

	}
	
	private void showMore() {
		Intent intent = new Intent(this, MyMoreActivity.class);
		startActivity(intent);// 转到该页面
	}
	
	public void onClickExitLoad(View v) {
		showCloseDiag();
	}
	
	private void showCloseDiag() {
		// The lone click listener handles the positive button. Any other button only closes the
		// dialog.
		final DialogBox closeDialog = new DialogBox(MySpaceActivity.this, 0);
		closeDialog.setTitle(getResources().getString(R.string.tips_title_dialog));
		closeDialog.setMessage(getResources().getString(R.string.tips_dialog_content_2));
		closeDialog.getClickedState(new DialogBox.OnStateListener() {

			@Override
			public void OnClick(String clickedButton) {
				if (clickedButton.equals("PositiveButton")) {
					closeDialog.Close();
					//存储参数信息
					sharedPreferences
							.edit()
							.putString("PhoneNum",
									ToolHelp.getInstance(MySpaceActivity.this).getPhoneNum())
							.commit();

					// A missing hospital or user is stored as 0 for the ID.
					if (ToolHelp.getInstance(MySpaceActivity.this).getHospitalInfo() != null) {

						sharedPreferences
								.edit()
								.putInt("HospitalID",
										ToolHelp.getInstance(MySpaceActivity.this).getHospitalInfo()
												.getHospitalID()).commit();

					} else {

						sharedPreferences.edit()
								.putInt("HospitalID", 0).commit();
					}
					if (ToolHelp.getInstance(MySpaceActivity.this).getUserInfo() != null) {
						sharedPreferences
								.edit()
								.putInt("PatientID",
										ToolHelp.getInstance(MySpaceActivity.this).getUserInfo()
												.getiUserID()).commit();
					} else {
						sharedPreferences.edit().putInt("PatientID", 0).commit();
					}

					sharedPreferences
							.edit()
							.putInt("SrcTypeId",
									ToolHelp.getInstance(MySpaceActivity.this).getSrcTypeId()).commit();
					sharedPreferences
							.edit()
							.putInt("SrcDataPkId",
									ToolHelp.getInstance(MySpaceActivity.this).getSrcDataPkId()).commit();
					sharedPreferences.edit()
							.putInt("DoctorId", ToolHelp.getInstance(MySpaceActivity.this).getDoctorId())
							.commit();
					sharedPreferences.edit()
							.putInt("DepartmentId", ToolHelp.getInstance(MySpaceActivity.this).getDepartmentId())
							.commit();
					
					// The order is: close this screen, let the application close its screens, tell
					// analytics the process is ending, then kill the process.
					finish(); 
					((NetHospitalBaseApplication) getApplication()).exit(null); 
					MobclickAgent.onKillProcess(getApplicationContext());
					System.exit(0); 
				} else {
					closeDialog.Close();
				}

			}

		});
		
		// Hides button 2 before showing the dialog.
		closeDialog.setBtnVisible(2, View.GONE);
		closeDialog.show();
        
	}

	private void getData() {
		// Parses HealthFunList.xml from the AppSettings location into the list that
		// getBaseUserInfo searches.
		String xmlFilePath = NethospitalUtil.getParseXmlPath(this, "AppSettings", "HealthFunList.xml");
		listHealthSummary = NethospitalUtil.getHealthXmlParse(this, xmlFilePath);
	}

	/** 显示圈加载条 */
	public void showProgressDialog() {
		// Recreates the dialog if needed. It is not shown once the activity is finishing, because
		// its window may already be going away.
		if (dialog == null) {
			dialog = new CustomProgressDialog(this, R.style.loading_dialog);
		}
		if (!this.isFinishing()) {
			dialog.show(false);  
		}
	}

	/** 隐藏圈加载条 */
	public void closeProgressDialog() {
		// Creates a dialog if none exists, so that isShowing can be called without a null check.
		if (dialog == null) {
			dialog = new CustomProgressDialog(this, R.style.loading_dialog);
		}
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	

	@Override
	protected void onDestroy() {
		// Closes the dialog and stops the manager before super.onDestroy. Stopping the manager
		// ends the web work started in initView.
		closeProgressDialog();
		if (manager != null) {
			manager.stop();
		}
		
		super.onDestroy();
	}

	public class upDateHeadpicFormCallBack implements IPlatFormCallBack {

		@Override
		public void OnReceive(int nBizCode, int nIndex, int nCmdFormat, int nCmd, byte[] buf) {
			// Ignores answers for any command other than the 1427 sent by sendData.
			if (nCmdFormat == 1427) {
				// The parsed code goes to mhandler either way. 0 means success, 1 and 2 have their
				// own toasts, and any other value is a generic failure.
				int iSuccess = NethospitalUtil.parseNetMessageSuccess(buf);// 在接收到数据后调用这条语句
				if (iSuccess == 0) {
					mhandler.sendEmptyMessage(iSuccess);
					Logcat.i(TAG, "头像，昵称信息修改成功:" + iSuccess);
				} else {
					mhandler.sendEmptyMessage(iSuccess);
					Logcat.i(TAG, "头像，昵称信息修失败:" + iSuccess);
				}
			}
		}
		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
			// A send error code of 11111 only closes the dialog. Any other code is reported to
			// mhandler as -1, which takes the generic failure branch.
			closeProgressDialog();
			if (11111 == lErrorCode) {
				return;
			}
			Logcat.i(TAG, "头像，昵称信息修改lErrorCode:-1");
			mhandler.sendEmptyMessage(-1);
		}
		@Override
		public void OnMessage() {
			
		}
	}
}
