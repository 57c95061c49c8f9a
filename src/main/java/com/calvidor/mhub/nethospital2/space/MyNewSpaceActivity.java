/*
 * Shows a patient's personal-space screen with nickname, member name, sex icon and avatar, and
 * sends each tap to another screen or to a web page built from the hospital's mobile site URL.
 * Changing the avatar runs as a chain of activity results: the CaseGroupActivity picker returns a
 * path, startCutPicture asks the system crop activity for a 1:1 image of 200×200, and the cropped
 * bitmap is saved under the external storage folder. showHeadPic then scales and encodes it, and
 * sendData queues a function-1427 request on the WebMananger. The manager's callback posts a
 * result code to mhandler, which either keeps the new picture path and stores userinfo locally or
 * restores the previous state. The userinfo object and select_iamge_Path are shared across all of
 * these steps, and onResume re-reads the profile display each time the screen returns.
 */
package com.calvidor.mhub.nethospital2.space;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.health.CaseGroupActivity;
import com.calvidor.mhub.nethospital2.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ScreenUtils;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.more.HealthyArchivesActivity;
import com.calvidor.mhub.nethospital2.more.HostptialbindlistActivity;
import com.calvidor.mhub.nethospital2.more.MyAlarmActivity;
import com.calvidor.mhub.nethospital2.more.MyMoreActivity;
import com.calvidor.mhub.nethospital2.more.User_SetPassWordActivity;
import com.calvidor.mhub.nethospital2.util.HandleBeforeMsgPerefer;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.util.WebpageUrl;
import com.calvidor.mhub.nethospital2.view.CommonDialog;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;
import com.calvidor.mhub.nethospital2.view.XCRoundAndOvalImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyNewSpaceActivity extends Activity implements View.OnClickListener {

	/**
	 * Log tag passed to every Logcat and Logger call in this class.
	 */
	private final static String TAG = "MyNewSpaceActivity";
	/**
	 * Opened in initUI as "MessageServiceByInfo" in multi-process mode; the exit paths write
	 * phone, hospital, patient, source, doctor and department values here before the process ends.
	 */
	private SharedPreferences sharedPreferences = null;
	// 背景
	private ImageView background;
	private String nickName;
	private RelativeLayout nickNameLayout;
	private RelativeLayout nameLayout;
	// 头像
	private XCRoundAndOvalImageView headPortrait;
	// 我的账户
	private TextView myAccount;
	// 健康档案
	private TextView healthFile;
	// 健康闹钟
	private TextView healthAlarmClock;
	// 问诊记录
	private TextView interrogationRecord;
	// 基本信息
	private TextView theBasicInformation;
	// 会诊记录
	private TextView consultationRecords;
	private RelativeLayout relativeSettings;// 设置
	private RelativeLayout relativePassword;// 修改密码
	private RelativeLayout moreText;
	private TextView quitButton; // 退出
	private TextView userName;
	private TextView tv_myspace_setting;
	private ImageView sexView;
	private CustomProgressDialog dialog;
	/**
	 * Relative path joined to the mobile site URL by NethospitalUtil.changeWebUri when the
	 * settings row is tapped.
	 */
	private static final String URL_SETTINGS = "/home/PersonalSet";

	private UserInfo userinfo = null;
	private WebMananger manager;
	/**
	 * Holds the server-side picture path read from userinfo in setDefaultInfo; empty or the
	 * literal "null" means no avatar.
	 */
	private String PicturePath;
	/**
	 * Set when the basic-information screen is opened so that the next onResume reloads userinfo
	 * from Tools before redrawing, then cleared.
	 */
	private boolean isShowUpdate = false;
	/**
	 * Request code for the MainTopRightDialog launched from the top-right button; a RESULT_OK
	 * reply carries a "url" that is opened in WebviewActivity.
	 */
	private static final int ATTENTION = 13;
	private ImageButton rightCaptionButton;

	/**
	 * Created while the activity is constructed, so it binds to the main looper; the network
	 * callback and the delayed send both go through it, which keeps view updates on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// showHeadPic set userinfo's picture path before the upload, so every failure code
			// first puts back the path stored in the local database. This assumes that store holds
			// at least one record for the user.
			if (msg.what != 0) {
				userinfo.setPicturePath(userInfoManager.getUserInfoByiUserID(userinfo.getiUserID()).get(0).getPicturePath());
			}
			switch (msg.what) {
			// Catches -1, which the OnSend callback posts, and any code other than 0, 1 or 2.
			default: {
				closeProgressDialog();

				Tools.DisplayToast(getApplicationContext(), getResources().getString(R.string.modify_the_failure),
						false);
				// setFallInfo redraws nickname, name and avatar from userinfo and the local image
				// path, so the screen no longer shows values the server rejected.
				setFallInfo();
			}
				break;
			// 0 is the success value from parseNetMessageSuccess: the avatar is reloaded from the
			// server, whose address is the site URL, a separator and the picture path such as
			// "files.ashx?file=UploadImage\Member\<name>.png".
			case 0: {
				closeProgressDialog();

				String MobileSiteUrl = Tools.getHospitalInfoInfo(MyNewSpaceActivity.this).getMobileSiteUrl();
				String imagePath = MobileSiteUrl + File.separator + userinfo.getPicturePath();

				ImageLoader.getInstance().displayImage(imagePath, headPortrait, NetHospitalMainApplication.options);

				Tools.DisplayToast(getApplicationContext(), getResources().getString(R.string.successful_modification),
						true);

				// userinfo is written to the local store only after the server accepts it, so it
				// carries the nickname and picture path that were just uploaded.
				userInfoManager.updateUserInfo(userinfo);
			}
				break;
			case 1: {
				closeProgressDialog();

				Tools.DisplayToast(getApplicationContext(), getResources().getString(R.string.parameter_error), false);
				setFallInfo();
			}
				break;
			case 2: {
				closeProgressDialog();

				Tools.DisplayToast(getApplicationContext(), getResources().getString(R.string.membership_information),
						false);
				setFallInfo();
			}
				break;
			}
		}
	};
	/**
	 * Created in initView and used by the handler both to restore the picture path after a failure
	 * and to save userinfo after a success.
	 */
	private UserInfoManager userInfoManager = null;
	/**
	 * Request code for the image picker; onActivityResult also accepts result code 3000 (this
	 * value plus 1000), which returns a list of paths instead of one path.
	 */
	private final int LOADIMAGELIST_RESULT = 2000;// 选择本机图片预览

	/**
	 * Folder that onActivityResult creates before it writes the cropped image; imageHeadpath names
	 * the same folder and is used to build file paths.
	 */
	private static final String IMAGE_PATH = Environment.getExternalStorageDirectory() + File.separator
			+ "hosption_image/";// 裁切后的图片

	/**
	 * onActivityResult has a parameter with the same name, so it compares against
	 * this.requestCode.
	 */
	private final int requestCode = 1000;// 请求修改昵称requestCode;
	Uri uritempFile = null;
	// 裁切图片的requestCode
	private static final int RESULTCODE = 900;
	// 转换时间戳
	private SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	// 图片上传后生成的图片名称
	private String newFileName = null;
	// 传送过来的地址
	private String select_iamge_Path = null;
	/**
	 * Local folder for avatar files: the cropped upload is saved here as headnew.png, and
	 * setDefaultInfo looks here for the server file name.
	 */
	private final String imageHeadpath = Environment.getExternalStorageDirectory() + File.separator
			+ "hosption_image/";

	/**
	 * initUI must run before initOnClickListener because it looks up the views the listeners
	 * attach to; initView loads the userinfo that onResume's setDefaultInfo reads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_new_space);
		initUI();
		initView();
		initOnClickListener();
	}

	/**
	 * Loads the current user, creates the progress dialog and starts the WebMananger. onDestroy
	 * stops the manager, so requests run only while this activity is alive.
	 */
	private void initView() {
		userInfoManager = new UserInfoManager(this);
		userinfo = Tools.getUserInfo(this);
		dialog = new CustomProgressDialog(this, R.style.loading_dialog);

		// The callbacks do not touch views; they post integer codes to mhandler, which does all
		// the UI work.
		manager = new WebMananger(false, new IPlatFormCallBack() {

			@Override
			public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
				// Any error code other than 11111 is reported to the handler as -1, which takes
				// the generic failure branch.
				if (lErrorCode != 11111) {
					Logcat.i(TAG, "头像，昵称信息修改" + "lErrorCode:" + (-1));
					mhandler.sendEmptyMessage(-1);
				}
			}

			@Override
			public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData) {
				// 1427 is the function code sendData uses for the avatar and nickname update;
				// other function codes are ignored here.
				if (funcCode == 1427)// 修改头像&昵称
				{
					// Both branches post the parsed code unchanged and differ only in their log
					// text; the handler decides between success and the failure cases.
					int iSuccess = NethospitalUtil.parseNetMessageSuccess(recvData);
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
			public void OnMessage() {
			}
		});
		manager.start();
	}

	/***
	 * 初始化控件
	 */
	private void initUI() {
		// Looks up every view once; the fields stay null until this runs, so it has to come before
		// any method that uses them.
		rightCaptionButton = (ImageButton) findViewById(R.id.id_add);

		// 背景
		background = (ImageView) findViewById(R.id.id_space_big_image_layout_image_background);
		// 头像
		headPortrait = (XCRoundAndOvalImageView) findViewById(R.id.id_new_space_big_image_layout_headPortrait);
		// 昵称
		nickNameLayout = (RelativeLayout) findViewById(R.id.id_new_space_big_nickname_layout1);
		// 姓名
		nameLayout = (RelativeLayout) findViewById(R.id.id_new_space_big_image_layout2);

		// 我的账户
		myAccount = (TextView) findViewById(R.id.id_space_my_account);
		// 健康档案
		healthFile = (TextView) findViewById(R.id.id_space_health_file);
		// 健康闹钟
		healthAlarmClock = (TextView) findViewById(R.id.id_space_health_alarm_clock);
		// 问诊记录
		interrogationRecord = (TextView) findViewById(R.id.id_space_interrogation_record);
		// 基本信息
		theBasicInformation = (TextView) findViewById(R.id.id_space_the_basic_information);
		// 会诊记录
		consultationRecords = (TextView) findViewById(R.id.id_space_consultation_records);
		// 设置
		relativeSettings = (RelativeLayout) findViewById(R.id.relative_settings);
		// 修改密码
		relativePassword = (RelativeLayout) findViewById(R.id.relative_change_password);
		// 更多
		moreText = (RelativeLayout) findViewById(R.id.id_space_more_text);
		// 退出
		quitButton = (TextView) findViewById(R.id.id_space_exit);
		// 用户名
		userName = (TextView) findViewById(R.id.id_new_space_big_image_layout_name);
		// 昵称
		tv_myspace_setting = (TextView) findViewById(R.id.id_new_space_big_image_layout_nickname);
		// 性别
		sexView = (ImageView) findViewById(R.id.id_new_space_big_image_layout_sign);

		// MODE_MULTI_PROCESS lets other processes that open the same preference file see the
		// values the exit path commits.
		sharedPreferences = getSharedPreferences("MessageServiceByInfo", MODE_MULTI_PROCESS);
	}

	/***
	 * 添加监听事件
	 */
	private void initOnClickListener() {
		// All rows share this activity as their listener, and onClick tells them apart by view id.
		rightCaptionButton.setOnClickListener(this);
		// 背景-暂不做处理
		background.setOnClickListener(this);
		// 头像
		headPortrait.setOnClickListener(this);
		// 昵称
		nickNameLayout.setOnClickListener(this);
		// 姓名
		nameLayout.setOnClickListener(this);

		// 我的账户
		myAccount.setOnClickListener(this);
		// 健康档案-我的档案
		healthFile.setOnClickListener(this);
		// 健康闹钟
		healthAlarmClock.setOnClickListener(this);
		// 问诊记录
		interrogationRecord.setOnClickListener(this);
		// 基本信息
		theBasicInformation.setOnClickListener(this);
		// 会诊记录
		consultationRecords.setOnClickListener(this);
		// 设置
		relativeSettings.setOnClickListener(this);
		// 修改密码
		relativePassword.setOnClickListener(this);
		// 更多
		moreText.setOnClickListener(this);
		// 退出
		quitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The name row, the nickname row and the basic-information row all lead to
		// basicInformationSet.
		switch (v.getId()) {
		case R.id.id_add:
			Intent intentadd = new Intent(getApplicationContext(), MainTopRightDialog.class);
			// The value 5 for "tabBg" is passed to every web page opened from this screen.
			intentadd.putExtra("tabBg", 5);
			intentadd.putExtra("Myurl", "");
			intentadd.putExtra("IsTabPage", true);// 标识是否在tab也加载网页还是在普通页加载网页
			startActivityForResult(intentadd, ATTENTION);
			break;
		case R.id.id_new_space_big_image_layout_headPortrait:// 进入头像设置
			BrowseAlbum();
			break;
		case R.id.id_new_space_big_image_layout2:// 基本信息设置
			basicInformationSet();
			break;
		case R.id.id_new_space_big_nickname_layout1:// 基本信息设置
			basicInformationSet();
			break;
		case R.id.id_space_the_basic_information:// 基本信息
			basicInformationSet();
			break;
		case R.id.id_space_my_account:// 我的账户
			onClickChangeUserAccount();
			break;
		case R.id.id_space_health_file:// 我的档案
			startActivity(new Intent(getApplicationContext(), HealthyArchivesActivity.class));
			break;
		case R.id.id_space_health_alarm_clock:// 健康闹钟
			Intent intent = new Intent(getApplicationContext(), MyAlarmActivity.class);
			startActivity(intent);
			break;
		case R.id.id_space_interrogation_record:// 问诊记录
			// The page URL is the hospital's mobile site URL followed by the enum's path value.
			Tools.jumpToTheNextPage(getApplicationContext(), WebviewActivity.class,
					ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl()
							+ WebpageUrl.SPASE_INTERROGATION_RECORDS.getValue(), 5);
			break;
		case R.id.id_space_consultation_records:// 会诊记录
			Tools.jumpToTheNextPage(getApplicationContext(), WebviewActivity.class,
					ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl()
							+ WebpageUrl.SPASE_COMSULTATION_RECORDS.getValue(), 5);
			break;
		case R.id.relative_settings:// 设置
			Intent settingsIntent = new Intent(MyNewSpaceActivity.this, WebviewActivity.class);
			// changeWebUri joins the mobile site URL and URL_SETTINGS into the address passed to
			// WebviewActivity as "url".
			String url = NethospitalUtil.changeWebUri(
					ToolHelp.getInstance(MyNewSpaceActivity.this).getHospitalInfo().getMobileSiteUrl(), URL_SETTINGS);
			settingsIntent.putExtra("url", url);
			settingsIntent.putExtra("tabBg", 5);
			// Brings an existing WebviewActivity to the front instead of stacking a new one where
			// possible.
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(settingsIntent);
			break;
		case R.id.relative_change_password:// 修改密码
			Intent passwordIntent = new Intent(MyNewSpaceActivity.this, User_SetPassWordActivity.class);
			startActivity(passwordIntent);
			break;
		case R.id.id_space_more_text:// 更多
			showMore();
			break;
		case R.id.id_space_exit:// 退出
			// The preference is marked executed before the exit dialog from Tools is shown, so it
			// is set even if the user cancels.
			HandleBeforeMsgPerefer pref = new HandleBeforeMsgPerefer(MyNewSpaceActivity.this);
			pref.setExecuted();
			Tools.displayExitDialog(MyNewSpaceActivity.this, this);
			break;
		}
	}

	/***
	 * 基本信息
	 */
	private void basicInformationSet() {
		// The flag makes onResume reload userinfo, so edits made on the basic-information screen
		// show up on return.
		Tools.jumpToTheNextPage(getApplicationContext(), TheBasicInformationActivity.class, null, 5);
		isShowUpdate = true;
	}

	/**
	 * 浏览相册
	 */
	private void BrowseAlbum() {
		Intent intentload = new Intent(getApplicationContext(), CaseGroupActivity.class);
		// The result comes back to onActivityResult under LOADIMAGELIST_RESULT with either
		// RESULT_OK or 3000.
		startActivityForResult(intentload, LOADIMAGELIST_RESULT);
	}

	/***
	 * 我的账户
	 */
	private void onClickChangeUserAccount() {
		Intent intent = new Intent(this, HostptialbindlistActivity.class);
		// Passes the current hospital info so the account list can open with it.
		intent.putExtra("HospitalInfo", Tools.getHospitalInfoInfo(getApplicationContext()));
		startActivity(intent);
	}

	/**
	 * 更多
	 */
	private void showMore() {
		Intent intent = new Intent(this, MyMoreActivity.class);
		startActivity(intent);
	}

	/**
	 * 退出信息提示框
	 */
	private void showCloseDiag() {
		// Builds a confirm-exit dialog. The positive button saves the same preference values as
		// saveBasicInformation and then ends the process; any other button just closes it.
		final DialogBox s = new DialogBox(this, 0);
		s.setTitle(getResources().getString(R.string.tips_title_dialog));
		s.setMessage(getResources().getString(R.string.tips_dialog_content_2));
		s.getClickedState(new DialogBox.OnStateListener() {
			@Override
			public void OnClick(String clickedButton) {
				// Buttons are told apart by the label string that DialogBox passes back.
				if (clickedButton.equals("PositiveButton")) {
					s.Close();

					// 设置当前电话到关闭应用的情况下的保存
					sharedPreferences.edit().putString("PhoneNum", ToolHelp.getInstance(MyNewSpaceActivity.this).getPhoneNum())
							.commit();
					// 0 is written when there is no hospital info, so readers of the file always
					// find an int under "HospitalID".
					if (ToolHelp.getInstance(MyNewSpaceActivity.this).getHospitalInfo() != null) {
						sharedPreferences.edit().putInt("HospitalID",
								ToolHelp.getInstance(MyNewSpaceActivity.this).getHospitalInfo().getHospitalID()).commit();
					} else {
						sharedPreferences.edit().putInt("HospitalID", 0).commit();
					}
					if (ToolHelp.getInstance(MyNewSpaceActivity.this).getUserInfo() != null) {
						sharedPreferences.edit()
								.putInt("PatientID",
										ToolHelp.getInstance(MyNewSpaceActivity.this).getUserInfo().getiUserID())
								.commit();
					} else {
						sharedPreferences.edit().putInt("PatientID", 0).commit();
					}
					sharedPreferences.edit()
							.putInt("SrcTypeId", ToolHelp.getInstance(MyNewSpaceActivity.this).getSrcTypeId()).commit();
					sharedPreferences.edit()
							.putInt("SrcDataPkId", ToolHelp.getInstance(MyNewSpaceActivity.this).getSrcDataPkId())
							.commit();
					sharedPreferences.edit().putInt("DoctorId", ToolHelp.getInstance(MyNewSpaceActivity.this).getDoctorId())
							.commit();
					sharedPreferences.edit()
							.putInt("DepartmentId", ToolHelp.getInstance(MyNewSpaceActivity.this).getDepartmentId())
							.commit();

					// 退出应用
					finish();
					((NetHospitalBaseApplication) getApplication()).exit(null);
					// 退出应用，不选择退出当前账号
					MobclickAgent.onKillProcess(getApplicationContext());
					// Called after finish and the application's exit, so the whole process stops
					// instead of only this activity.
					System.exit(0);
				} else {
					s.Close();
				}
			}
		});
		// Hides the dialog's button with index 2.
		s.setBtnVisible(2, View.GONE);
		// Window width is three quarters of the screen and height is two thirds of that width,
		// using integer division: a 1080 px screen gives 1080/4*3 = 810 and 810/3*2 = 540.
		int screenWidth = ScreenUtils.getScreenWidth(getApplicationContext());
		int w = screenWidth / 4 * 3;
		int h = w / 3 * 2;
		s.setWindowsize(w, h);
		s.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The nickname is stored on userinfo before cropping starts, and both branches crop
		// select_iamge_Path, so it must already hold a picked image.
		if (requestCode == this.requestCode && resultCode == RESULT_OK) {
			/** 获取返回的昵称 **/
			nickName = data.getStringExtra("nickname");
			Logcat.i(TAG, "设置后返回的昵称：" + nickName);
			userinfo.setNickName(nickName);

			// When the returned nickname is empty, the label shows the "not set" text, but
			// userinfo keeps the empty value that was just set.
			if (!Util.isNullOrEmpty(nickName)) {
				String mNickname = getResources().getString(R.string.name) + nickName;
				tv_myspace_setting.setText(mNickname);
				startCutPicture(select_iamge_Path);
			} else {
				Logcat.i(TAG, "设置后返回的昵称为null,设置为默认的");
				nickName = getResources().getString(R.string.is_not_set);
				String mNickname = getResources().getString(R.string.name) + nickName;
				tv_myspace_setting.setText(mNickname);
				startCutPicture(select_iamge_Path);
			}
		} else if (requestCode == LOADIMAGELIST_RESULT && resultCode == Activity.RESULT_OK) {
			// With RESULT_OK the picker returns one path under "File_iamge_Path".
			select_iamge_Path = data.getExtras().getString("File_iamge_Path");
			Logger.i(TAG, "标示网络问诊选择手机拍照图片:" + select_iamge_Path);
			// The current nickname is kept in nickName because the crop result later sends it
			// together with the picture.
			nickName = userinfo.getNickName();
			startCutPicture(select_iamge_Path);
		} else if (requestCode == LOADIMAGELIST_RESULT && resultCode == LOADIMAGELIST_RESULT + 1000) {
			Bundle ble = data.getBundleExtra("image_bundle");
			ArrayList<String> arrs = ble.getStringArrayList("imageList");
			if (arrs.size() != 0) {
				select_iamge_Path = arrs.get(0);
				Logger.i(TAG, "选择本地图片作为头像:" + select_iamge_Path);
			}
			nickName = userinfo.getNickName();
			startCutPicture(select_iamge_Path);
		}
		// 注意：android 5.0以上裁剪后返回的是Uri格式
		else if (requestCode == RESULTCODE && data != null) {
			Bitmap photo = null;
			if (Build.VERSION.SDK_INT < 21) {
				Bundle extras = data.getExtras();
				photo = extras.getParcelable("data");
			} else {
				Uri uri = data.getData();
				if (uri != null) {
					photo = getBitmapFromUri(uri, MyNewSpaceActivity.this);
				}
			}
			if (photo != null) {
				// Every crop overwrites the same file, so only the latest avatar is kept on disk.
				String path = imageHeadpath + "headnew.png";
				try {
					// 目录不存在时先创建
					File file = new File(IMAGE_PATH);
					if (!file.exists()) {
						file.mkdirs();
					}
					FileOutputStream stream = new FileOutputStream(path);
					// Quality 100 is the highest JPEG setting; the saved file is scaled again in
					// showHeadPic before upload.
					photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					stream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Pointing select_iamge_Path at the saved file lets setFallInfo show this image if
				// the upload fails.
				select_iamge_Path = path;

				showHeadPic(path, nickName);
			}
		} else if (requestCode == ATTENTION && resultCode == RESULT_OK) {
			String url = data.getExtras().getString("url");
			skipIntoWebView(url);
		}
	}

	/**
	 * Opens a URL from the top-right menu in WebviewActivity with the same "tabBg" value as the
	 * other pages.
	 */
	private void skipIntoWebView(String finalUrl) {
		Intent intent = new Intent(MyNewSpaceActivity.this, WebviewActivity.class);
		intent.putExtra("url", finalUrl);
		intent.putExtra("tabBg", 5);
		startActivity(intent);
		// Slides the new page in from the left in place of the default transition.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	/**
	 * 设置新的 头像
	 */
	public void showHeadPic(String imagePath, String nickName) {
		// 当前时间
		long currentTime = System.currentTimeMillis();
		// 开始时间的封装
		String startCurrentTime = timeStampFormat.format(new Date(currentTime));
		// Stays null when the path is empty, which leaves the request without a file name.
		String fileName = null;
		if (!Util.isNullOrEmpty(imagePath)) {
			Bitmap bitmap = Tools.SetSmallBitmap(getApplicationContext(), imagePath);
			if (bitmap != null) {
				bitmap = Tools.zoomImage(bitmap, 200, 200);
				// The upload name is the yyyyMMddHHmmss timestamp, an underscore, the user ID and
				// the original extension: a path ending in "headnew.png" for user 42 gives
				// "<timestamp>_42.png".
				fileName = imagePath.substring(imagePath.lastIndexOf("."), imagePath.length());
				fileName = startCurrentTime + "_" + userinfo.getiUserID() + fileName;

				// The scaled 200×200 bitmap is turned into a string by Tools.bitmaptoString to fit
				// in the JSON body.
				String bitmatStringBase64 = Tools.bitmaptoString(bitmap);
				// The picture path is set before the request; the handler keeps it on code 0 and
				// reloads the stored one on any other code.
				String picturePath = "files.ashx?file=UploadImage\\Member\\" + fileName;
				userinfo.setPicturePath(picturePath);
				sendData(nickName, bitmatStringBase64, fileName);
			} else {
				Logcat.i(TAG, "图片不合法;设置bitmap为空...：");
				// An unreadable image stops the upload here and shows the placeholder avatar.
				headPortrait.setImageResource(R.drawable.no_pic);
			}
		} else {
			Logcat.i(TAG, "头像路径imagePath为空");
			// fileName is still null here, so string concatenation ends the path with the text
			// "null" and the request carries no picture content.
			String picturePath = "files.ashx?file=UploadImage\\Member\\" + fileName;
			userinfo.setPicturePath(picturePath);
			sendData(nickName, null, fileName);
		}
	}

	/**
	 * Does nothing but show the network check from Tools when offline; otherwise the progress
	 * dialog stays up until mhandler receives a result code.
	 */
	private void sendData(String NickName, String PicContent, String FileName) {
		boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(this);
		if (!Check_ActiveNetworkInfo) {
			Tools.isCheckoutNetwork(this, Check_ActiveNetworkInfo);
		} else {
			showProgressDialog();
			// The payload is built at once from the current userinfo, so later edits to userinfo
			// do not change what is sent.
			final byte[] data = getCaseUploatBuildJsonParam(NickName, PicContent, FileName);

			// The send is posted through mhandler with a 1000 ms delay, so it runs on the
			// handler's thread about a second after the dialog appears.
			mhandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					String strWebAddress = Tools.getHospitalInfoInfo(getApplicationContext()).getMobileSiteUrl();
					// The token is computed from the user ID at send time.
					long token = Tools.getToken(userinfo.getiUserID());
					// 1427 matches the function code checked in OnReceive, which is how the reply
					// finds its way to mhandler.
					manager.send(strWebAddress, token, -1, 10, 1427, 0, data);
				}
			}, 1000);

		}
	}

	/**
	 * 图片设置信息JSON
	 **/

	private byte[] getCaseUploatBuildJsonParam(String NickName, String PicContent, String FileName) {
		// Sends the full profile along with the picture, so the server receives the current basic
		// information with every avatar or nickname change.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("PatientID", userinfo.getiUserID());
			// NickName is left out when empty; with Android's JSONObject, putting a null value
			// removes the key, so a null PicContent or FileName is also absent.
			if (!Util.isNullOrEmpty(NickName)) {
				jsonObj.put("NickName", NickName);
			}
			jsonObj.put("PicContent", PicContent);
			jsonObj.put("FileName", FileName);

			jsonObj.put("PatientName", userinfo.getMemberName());
			jsonObj.put("PatientSex", userinfo.getSexCode());
			jsonObj.put("CredNo", userinfo.getStrPidCode());
			jsonObj.put("Mobile", userinfo.getStrPhone());
			jsonObj.put("Phone", userinfo.getUserPhone());
			jsonObj.put("Email", userinfo.getStrEMail());
			jsonObj.put("Address", userinfo.getAddress());
			jsonObj.put("Urgency", userinfo.getStrEmergencyContact());
			jsonObj.put("UrgencyPhone", userinfo.getStrEmergencyPhone());
			// Util.formatDate turns the stored birthday into the text the request carries.
			String birthString = Util.formatDate(userinfo.getBirthday());
			jsonObj.put("Birthday", birthString);

			Logcat.i(TAG, jsonObj.toString());
			return NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// On a JSONException the payload is null, and sendData still passes it to manager.send.
		return null;
	}

	/**
	 * Dismisses only when showing, so every handler branch and setDefaultInfo can call it without
	 * checking first.
	 */
	public void closeProgressDialog() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Rebuilds the header from userinfo and the local image at select_iamge_Path; the handler's
	 * failure branches and setDefaultInfo call it.
	 */
	public void setFallInfo() {
		// 昵称
		String nickname = userinfo.getNickName();
		if (!Util.isNullOrEmpty(nickname)) {
			// The literal string "null" is treated the same as a missing nickname and shows the
			// "not set" text.
			if (nickname.equals("null")) {// 默认为null

				String mNickname = getResources().getString(R.string.name)
						+ getResources().getString(R.string.is_not_set);
				tv_myspace_setting.setText(mNickname);
			} else {// 设置了昵称的
				String mNikeName = getResources().getString(R.string.name) + nickname;
				tv_myspace_setting.setText(mNikeName);
			}

		} else {
			String mNikeName = getResources().getString(R.string.name) + getResources().getString(R.string.is_not_set);
			tv_myspace_setting.setText(mNikeName);
		}
		// 用户姓名
		String MemberName = userinfo.getMemberName();
		if (MemberName != null) {
			userName.setText(MemberName);
		}

		// The avatar comes from the local file, not the server, so a missing file shows the
		// placeholder.
		showImageView(select_iamge_Path);
	}

	/**
	 * 显示最新头像的bitmap
	 */
	public void showImageView(String imagePath) {
		// 头像
		if (!Util.isNullOrEmpty(imagePath)) {
			// The bitmap is decoded small and then scaled to 200×200, the same size used for the
			// upload.
			Bitmap bitmap = Tools.SetSmallBitmap(getApplicationContext(), imagePath);
			if (bitmap != null) {
				bitmap = Tools.zoomImage(bitmap, 200, 200);
				headPortrait.setImageBitmap(bitmap);
			} else {
				Logcat.i(TAG, "图片不合法;设置bitmap为空...：");
				headPortrait.setImageResource(R.drawable.no_pic);
			}
		} else {
			Logcat.i(TAG, "头像不存在设置默认头像...：");
			headPortrait.setImageResource(R.drawable.no_pic);
		}
	}

	/**
	 * Recreates the dialog if it is missing and skips show() while the activity is finishing, when
	 * its window may already be gone.
	 */
	public void showProgressDialog() {
		if (dialog == null) {
			dialog = new CustomProgressDialog(this, R.style.loading_dialog);
		}
		if(!isFinishing()){
			dialog.show(false);
		}
	}

	/**
	 * 做默认的处理
	 */
	public void setDefaultInfo() {
		// Sex code 1 shows the male icon, 2 the female icon, and any other value hides the icon.
		int sexCode = userinfo.getSexCode();
		if (sexCode == 1) {
			sexView.setVisibility(XCRoundAndOvalImageView.VISIBLE);
			sexView.setImageResource(R.drawable.ic_male);
		} else if (sexCode == 2) {
			sexView.setVisibility(XCRoundAndOvalImageView.VISIBLE);
			sexView.setImageResource(R.drawable.ic_female);
		} else {
			sexView.setVisibility(XCRoundAndOvalImageView.GONE);
		}

		PicturePath = userinfo.getPicturePath();
		// An empty path or the literal "null" means no avatar on the server, so the placeholder
		// and text labels are set here without calling setFallInfo.
		if (Util.isNullOrEmpty(PicturePath) || PicturePath.equals("null")) {
			Logcat.i(TAG, "头像不存在设置默认头像");
			headPortrait.setImageResource(R.drawable.no_pic);

			// 昵称
			String nickname = userinfo.getNickName();
			if (!Util.isNullOrEmpty(nickname)) {
				if (nickname.equals("null")) {// 默认为null
					String mNikeName = getResources().getString(R.string.name)
							+ getResources().getString(R.string.is_not_set);
					tv_myspace_setting.setText(mNikeName);
				} else {// 设置了昵称的
					String mNikeName = getResources().getString(R.string.name) + nickname;
					tv_myspace_setting.setText(mNikeName);
				}
			} else {
				String mNikeName = getResources().getString(R.string.name)
						+ getResources().getString(R.string.is_not_set);
				tv_myspace_setting.setText(mNikeName);
			}
			// 用户姓名
			String MemberName = userinfo.getMemberName();
			if (MemberName != null) {
				userName.setText(MemberName);
			}
		} else {
			String MobileSiteUrl = Tools.getHospitalInfoInfo(this).getMobileSiteUrl();
			String imagePath = MobileSiteUrl + File.separator + PicturePath;
			// The local name is the text after the last backslash:
			// "files.ashx?file=UploadImage\Member\a_42.png" gives "a_42.png", which is looked up
			// in imageHeadpath.
			String fileName = imagePath.substring(imagePath.lastIndexOf("\\") + 1, imagePath.length());
			select_iamge_Path = imageHeadpath + fileName;
			// setFallInfo runs after select_iamge_Path is set, so it shows the local copy when one
			// exists and the placeholder otherwise.
			setFallInfo();
			Logcat.i(TAG, "头像文件名：" + fileName);
			Logcat.i(TAG, "头像路径:" + imagePath);
			// Only when no local copy exists is the image loaded from the server into
			// headPortrait; the progress dialog is closed right after displayImage returns.
			if (!Tools.isImageFileExist(fileName)) {
				Logcat.i(TAG, "头像文件不存在...开始下载.....");
				showProgressDialog();
				ImageLoader.getInstance().displayImage(imagePath, headPortrait, NetHospitalMainApplication.options);
				closeProgressDialog();
			}
		}
	}

	/** 裁切相片 **/
	public void startCutPicture(String path) {
		// path must not be null, because the File constructor throws NullPointerException on a
		// null path.
		File file = new File(path);
		Uri uri = Uri.fromFile(file);

		// The crop is requested as a 1:1 area returned at 200×200 JPEG, and the result comes back
		// under RESULTCODE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 可简单理解成X,Y方向上的比例，将剪切区域的宽高比例为 1: 1
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// 设置返回的图片大小
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		// 设置剪切的图片进行缩放(若剪切框大于200X200)
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);

		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 返回格式
		intent.putExtra("noFaceDetection", true); // no face detection
		// This switch matches onActivityResult: below API 21 the bitmap returns in the "data"
		// extra, otherwise only a Uri returns.
		if (Build.VERSION.SDK_INT < 21) {
			intent.putExtra("return-data", true);
		} else {
			intent.putExtra("return-data", false);
		}

		startActivityForResult(intent, RESULTCODE);

	}

	/**
	 * Returns null on any exception, and onActivityResult then skips saving and uploading.
	 */
	private Bitmap getBitmapFromUri(Uri uri, Context mContext) {
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Shows the "data" bitmap from a result intent in the given view; nothing changes when the
	 * intent has no extras.
	 */
	private void setNewImageView(Intent picdata, ImageView img) {
		Bitmap photo = null;
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			photo = extras.getParcelable("data");
			img.setImageBitmap(photo);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MyNewSpaceActivity");
		MobclickAgent.onResume(this);

		// userinfo is reloaded only after the basic-information screen; other returns keep the
		// object that holds any local changes.
		if (isShowUpdate) {
			userinfo = Tools.getUserInfo(this);
			isShowUpdate = false;
		}
		setDefaultInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the page start and resume calls in onResume so the analytics session for this
		// page is closed.
		MobclickAgent.onPageEnd("MyNewSpaceActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The manager started in initView is stopped before the activity is destroyed, so no
		// callbacks reach a dead handler.
		if (manager != null) {
			manager.stop();
		}
		super.onDestroy();
	}

	/**
	 * Saves the same preference values as showCloseDiag's positive button, then finishes, calls
	 * the application's exit and ends the process.
	 */
	private void saveBasicInformation() {
		// 设置当前电话到关闭应用的情况下的保存
		sharedPreferences.edit().putString("PhoneNum", ToolHelp.getInstance(this).getPhoneNum()).commit();
		if (ToolHelp.getInstance(this).getHospitalInfo() != null) {
			sharedPreferences.edit().putInt("HospitalID", ToolHelp.getInstance(this).getHospitalInfo().getHospitalID())
					.commit();
		} else {
			sharedPreferences.edit().putInt("HospitalID", 0).commit();
		}
		if (ToolHelp.getInstance(this).getUserInfo() != null) {
			sharedPreferences.edit().putInt("PatientID", ToolHelp.getInstance(this).getUserInfo().getiUserID()).commit();
		} else {
			sharedPreferences.edit().putInt("PatientID", 0).commit();
		}
		sharedPreferences.edit().putInt("SrcTypeId", ToolHelp.getInstance(this).getSrcTypeId()).commit();
		sharedPreferences.edit().putInt("SrcDataPkId", ToolHelp.getInstance(this).getSrcDataPkId()).commit();
		sharedPreferences.edit().putInt("DoctorId", ToolHelp.getInstance(this).getDoctorId()).commit();
		sharedPreferences.edit().putInt("DepartmentId", ToolHelp.getInstance(this).getDepartmentId()).commit();

		// 退出应用
		finish();
		((NetHospitalBaseApplication) getApplication()).exit(null);
		// 退出应用，不选择退出当前账号
		MobclickAgent.onKillProcess(getApplicationContext());
		System.exit(0);
	}

	/**
	 * Builds a two-button dialog: the left button cancels it and runs saveBasicInformation, and
	 * the right button only cancels it.
	 */
	private void showCommonDialog() {
		final CommonDialog commonDialog = new CommonDialog(this);
		commonDialog.setTitle(getResources().getString(R.string.tips_title_dialog));
		commonDialog.setContent(getResources().getString(R.string.tips_dialog_content_2));
		commonDialog.setLeftButtonText(getResources().getString(R.string.exit));
		commonDialog.setRightButtonText(getResources().getString(R.string.alarm_alert_dismiss_text));
		commonDialog.setLeftButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commonDialog.cancel();
				saveBasicInformation();
			}
		});
		commonDialog.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commonDialog.cancel();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and shows the exit dialog from Tools, so this screen is never just
		// popped by the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Tools.displayExitDialog(MyNewSpaceActivity.this, this);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
