/*
 * Hosts the app's main screen: a TabHost of five child activities switched by a row of radio
 * buttons, and a Handler (mhandler) that other code can post message codes to for badge refreshes,
 * tab switches, update checks and showing or hiding the bottom bar. onCreate finds the bound user
 * and either opens hospital selection or loads the member's site in a hidden WebView, whose
 * JavaScript bridge reports the login result back to GetLoginJsNotify. A ContentObserver watches
 * page-visit records and uploads them in one batch once 20 have built up. tabHost, mRadio,
 * main_tab_group, homeTag and homePage are static and shared with the static methods and
 * HomeBroadcastReceiver, so onCreate must have run before setCurrentTab or getTab_group_Visibility
 * is called.
 */
package com.calvidor.mhub.nethospital2;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.doctoradvised.DoctorAdviseActivity;
import com.calvidor.mhub.nethospital2.lib.Manager.HospitalInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital2.lib.Manager.ServiceInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.PageMonitor;
import com.calvidor.mhub.nethospital2.lib.bean.PhysicalExamDefaultBean;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.upgrade.Action;
import com.calvidor.mhub.nethospital2.lib.upgrade.IVirtualClickListener;
import com.calvidor.mhub.nethospital2.lib.upgrade.SubUpgradeUtils;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpdateManager;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpgradeEntity;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.message.MessageActivity;
import com.calvidor.mhub.nethospital2.message.MessageService;
import com.calvidor.mhub.nethospital2.more.ChooseHealthCenterActivity;
import com.calvidor.mhub.nethospital2.more.LoadHealthCenterActivity;
import com.calvidor.mhub.nethospital2.physicalexam.PhysicalExamActivity;
import com.calvidor.mhub.nethospital2.space.MyNewSpaceActivity;
import com.calvidor.mhub.nethospital2.util.AppConstants;
import com.calvidor.mhub.nethospital2.util.FriendsMsg;
import com.calvidor.mhub.nethospital2.util.NetHospitalMessageManager;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "deprecation"})
public class NetHospitalMainActivity extends ActivityGroup {
	private static final String TAG = LogConsts.TAG_PREFIX
			+ "NetHospitalMainActivity";
	// Action of the broadcast sent when mhandler gets IDENTITY_ZIP_DOWN_OVER; it carries the bound
	// hospital's ID in the "HospitalID" extra.
	public static final String IdentityZipAction = "NetHospitalMainActivity.IdentityZip.DownOver";

	/* 记录未读消息的条数 */
	public static final int NOTREAD_MSG_NUM = 0;
	// These constants are the Message.what codes handled by mhandler; posting any other value
	// falls into the default branch and does nothing.
	public static final int SHOW_MESSAGE_PAGE = 1;
	public static final int UPDATE_PROGRAM = 2;
	public static final int CHECK_UPDAE_APP = 3;
	public static final int SHOW_FRINED_PAGE = 4;
	// Passed with mhandler to ToolHelp.DownZipFile in checkBindUser; mhandler answers this code by
	// broadcasting IdentityZipAction.
	public static final int IDENTITY_ZIP_DOWN_OVER = 10;
	// SHOWBOOTTOM and HIDEBOOTTOM each change the bottom bar's visibility only when it is in the
	// opposite state, so repeating a message has no effect.
	public static final int SHOWBOOTTOM = 100;
	public static final int HIDEBOOTTOM = 101;

	// Set to the version of the last non-null upgrade entity passed to NetHospitalUpdateProgram.
	public static String NewVersion = new String();

	// Static, so it holds the bar view of the most recently created instance; it stays null until
	// onCreate has run.
	private static LinearLayout main_tab_group;;
	private TextView textMsgNum;
	private TextView textFriendMsg;
	private MsgSummaryManager msgManager = null;
	private ContentResolver resolver = null;
	private ContentObserver cob = null;
	// Keeps a second upload from starting while one is pending; onChange sets it before sending,
	// and the reply for function code 20006 clears it.
	private boolean bUpLoadStayTime = false;

	// Set at the end of onCreate and cleared in onDestroy only if it still points at the instance
	// being destroyed, so an older instance cannot clear a newer one's reference.
	private static NetHospitalMainActivity netHospitalMainActivity;
	private static NetHospitalMainApplication application;

	private UpdateManager upDateManger = null;
	// Number of stored page-visit records at which PageMonitorContentObserver starts an upload.
	private static final int TOTALCOUNT = 20;
	// Static so the static setCurrentTab and goHome can switch tabs; each index in mRadio matches
	// the tab added at the same position in initTab.
	private static TabHost tabHost;
	private static RadioButton[] mRadio;
	// Written by HomeBroadcastReceiver and used once by the next SHOW_MESSAGE_PAGE message, which
	// then resets homeTag; homePage defaults to 2, the "doctor" tab.
	private static boolean homeTag = false;
	private static int homePage = 2;
	private View layout;
	private LayoutInflater inflater;
	private UpgradeEntity mUpgradeEntity;
	private UpgradeEntity pfUpgradeInfo = null;
	// Created by LoadMember and destroyed in onDestroy; it is never added to the layout.
	private WebView webView = null;

	/**
	 * 获取tab可视或不可视
	 * 
	 * @return
	 */
	public static int getTab_group_Visibility() {
		// main_tab_group is assigned only in onCreate, so calling this before an instance exists
		// throws a NullPointerException.
		return main_tab_group.getVisibility();
	}
	// Built on the thread that constructs the activity (the main thread), so every branch below
	// runs on the UI thread; onCreate also gives it to the application through setHandler.
	public  final Handler mhandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IDENTITY_ZIP_DOWN_OVER:
				// The broadcast goes out only when a hospital is bound, because its ID is the only
				// payload.
				if(ToolHelp.getInstance(NetHospitalMainActivity.this).getHospitalInfo()!=null){
					Intent intent = new Intent(IdentityZipAction);
					intent.putExtra("HospitalID",ToolHelp.getInstance(NetHospitalMainActivity.this).getHospitalInfo().getHospitalID());
					sendBroadcast(intent);
				}
				break;
			case NOTREAD_MSG_NUM:
				Log.i(TAG, "调用显示未读消息条数方法showNumMessage");
				showNumMessage();
				break;
			case SHOW_MESSAGE_PAGE:
				Log.i(TAG, "调用显示未读消息条数方法showNumMessage");
				showNumMessage();
				// After a home broadcast, this activity is marked current, all other activities
				// are finished, and the requested page is shown; otherwise the "doctor" tab at
				// index 2 is shown.
				if(homeTag){
					// The static application field is normally set in onCreate; it is fetched
					// again here if it is still null.
					if(application==null){
						application = ((NetHospitalMainApplication) getApplication());
					}
					application.setCurrentActivity(netHospitalMainActivity);
					application.finishAllNonCurrentActivities();
					setCurrentTab(homePage);
					homeTag = false;
				}else{
					setCurrentTab(2);
				}
				
				break;
			case UPDATE_PROGRAM:
				break;
			case SHOW_FRINED_PAGE:
				// Index 3 is the "friend" tab in the order used by initTab.
				setCurrentTab(3);
				break;
			case CHECK_UPDAE_APP:
				String strBusinessName = getString(R.string.NetHospotal);
				String strVersion = getString(R.string.version);
				// 检查版本更新
				upDateManger = UpdateManager.getInstance(NetHospitalMainActivity.this);
				// The update manager is set up on the UI thread, and then onLoading runs on a new
				// background thread and receives mhandler.
				upDateManger.Init(3,
						strBusinessName, strVersion,
						102);
				new Thread() {
					@Override
					public void run() {
						upDateManger.onLoading(mhandler);
					};
				}.start();
				break;
			case SHOWBOOTTOM:
				// Reached through the static field, so this acts on the bar of the latest
				// instance.
				if(NetHospitalMainActivity.main_tab_group.getVisibility()==View.GONE){
					NetHospitalMainActivity.main_tab_group.setVisibility(View.VISIBLE);
				}
				break;
			case HIDEBOOTTOM:
				if(NetHospitalMainActivity.main_tab_group.getVisibility()==View.VISIBLE){
					NetHospitalMainActivity.main_tab_group.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
		
	};

	/*
	 * 显示未读消息数
	 */
	private void showNumMessage() {
		// Works only when both a hospital and a user are bound; otherwise it hides the message
		// badge and leaves the friend badge as it is. The message count comes from the static
		// DoctorAdviseActivity.unReadMsgTotalCount: 0 hides the badge, and 5 shows it with the
		// text "5".
		if (ToolHelp.getInstance(this).getHospitalInfo() != null && ToolHelp.getInstance(this).getUserInfo() != null) {
			int HospiatlID = ToolHelp.getInstance(this).getHospitalInfo().getHospitalID();
			int PatientID = ToolHelp.getInstance(this).getUserInfo().getiUserID();
			long num = DoctorAdviseActivity.unReadMsgTotalCount;
			if(num==0){
				textMsgNum.setVisibility(View.INVISIBLE);
			}else{
				textMsgNum.setVisibility(View.VISIBLE);
				textMsgNum.setText(String.valueOf(num));
			}
			FriendsMsg fsm = new FriendsMsg(this);
			Log.i(TAG, "刷新好友+++OOOOOOOOO");
			// An unread friend message shows the badge unless the friend tab (index 3) is already
			// open, in which case the message is marked read and the badge stays hidden.
			if (!fsm.isMsgReaded(HospiatlID, PatientID)) {
				Log.i(TAG, "隐藏未读消息+OOOOOOOOOOOOOOOOO");
				if(tabHost.getCurrentTab()!=3){
					textFriendMsg.setVisibility(View.VISIBLE);
				}else{
					fsm.setMsgReaded(HospiatlID, PatientID);
					textFriendMsg.setVisibility(View.INVISIBLE);
				}
			} else {
				Log.i(TAG, "显示未读");
				textFriendMsg.setVisibility(View.INVISIBLE);
			}
		}else{
			textMsgNum.setVisibility(View.INVISIBLE);
		}
	}

	

	// The order matters. setContentView comes before the findViewById calls, textMsgNum is
	// assigned before checkBindUser uses it, and initTab comes before init because init may queue
	// SHOW_MESSAGE_PAGE, whose handling calls setCurrentTab on tabHost and mRadio. The queued
	// message is handled only after onCreate returns, by which time netHospitalMainActivity is
	// also set.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.nethospital_main);
		application = ((NetHospitalMainApplication) getApplication());
		// Default physical-exam data is read from "physicalexam.xml" and stored on the
		// application; the cast to a list is unchecked.
		List<PhysicalExamDefaultBean> defaultData=(List<PhysicalExamDefaultBean>) Tools.getDefaultXMLData(getApplicationContext(), "physicalexam.xml", "physicalexam.xml");
		Log.i(TAG, defaultData.toString());
		application.setDefaultData(defaultData);
		// An analytics session continues if the app comes back within 30000 ms (30 seconds).
		MobclickAgent.setSessionContinueMillis(30000);
		registerResolver();
		Logger.i(TAG, "注册监听数据表的记录数的变化");
		((NetHospitalMainApplication) getApplication()).setHandler(mhandler);
		AppConstants.instance = this;	
		msgManager = new MsgSummaryManager(this);
		textMsgNum = (TextView) findViewById(R.id.main_tab_unread_message);
		textFriendMsg = (TextView) findViewById(R.id.main_tab_sub_friend_new);
		main_tab_group = (LinearLayout) findViewById(R.id.main_tab_group);
		checkBindUser();
		initTab();
		init();
		netHospitalMainActivity = this;
	}
	/** 
	* @Description: 如果用户安装了老的Apk，引导用户删除旧Apk
	* @param 
	* @return void
	*/
	private void initCheckOldPackageName() {
		boolean isInstall = Tools.CheckOldPackageName(this);
		if (isInstall) {
			// 引导用户删除旧apk
			ShowUnInstallAlart();
		}
	}

	/** 
	* @Description: 显示卸载旧版本对话框
	* @param 
	* @return void
	*/
	private void ShowUnInstallAlart() {
		// The dialog cannot be cancelled, and its listener ignores which button was pressed: any
		// click dismisses it and starts ACTION_DELETE for the given package URI, which opens the
		// system uninstall prompt.
		final DialogBox s = new DialogBox(
				this, 0);
		s.setTitle(this.getResources().getString(R.string.NetHospotal));
		s.setMessage("是否卸载掉老版本的网络医院?");
		s.setCancelable(false);
		s.getClickedState(new DialogBox.OnStateListener() {
			@Override
			public void OnClick(String clickedButton) {
					s.dismiss();
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:com.calvidor.mhub.nethospital"));
                    startActivity(intent);
				}
		});
		s.setBtnVisible(2, View.GONE);
		s.setBtnVisible(1, View.GONE);
		s.getBtnPos()
				.setText(
						this.getResources()
						.getString(R.string.order_dialog_btnmsg_ok));
		s.show();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		Logcat.i(TAG, "onResume..................");
		// Clears the notification that MessageActivity manages each time this screen returns to
		// the foreground.
		MessageActivity.removeCallNotification();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logcat.i(TAG, "onPause..................");
		// The shortcut is refreshed only when both hospital and user are bound, because both IDs
		// are needed.
		if (null != ToolHelp.getInstance(this).getHospitalInfo()
				&& null != ToolHelp.getInstance(this).getUserInfo()) {
			Tools.refreshShortCout(
					this,
					ToolHelp.getInstance(this).getHospitalInfo()
							.getHospitalID(),
					ToolHelp.getInstance(this).getUserInfo().getiUserID(), true);
		}
	}

	// Pending mRunnable callbacks are removed first so LoadMember cannot build a WebView after
	// teardown; then the WebView is destroyed, the static reference is released, and the content
	// observer is unregistered before super.onDestroy.
	@Override
	protected void onDestroy() {
		mhandler.removeCallbacks(mRunnable);
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		if (netHospitalMainActivity == this) {
			netHospitalMainActivity = null;
		}
		unregisterResolver();
		Logger.i(TAG, "取消注册监听数据表的记录数的变化");
		super.onDestroy();

	}
	/**
	 * 初始化时绑定用户，先根据用户的绑定状态判断是否已经绑定，如果已经绑定就进去到
	 * WebView直接显示网络医院的界面。
	 */
	public void checkBindUser() {
		// Only the first bound user is used, and nothing happens when the list is empty. With
		// iBind 0, the hospital is cleared and the user goes to LoadHealthCenterActivity if
		// exactly one hospital is stored, or to ChooseHealthCenterActivity for zero or several.
		// Otherwise the user's hospital is looked up by ID; if it is found, it becomes the current
		// hospital and user, its URL is saved, the zip download starts, and loading the member is
		// queued.
		UserInfoManager usermanager = new UserInfoManager(this);
		List<UserInfo> listuser = usermanager.getUserInfoByBindUser();
		HospitalInfoManager hospitalmanager = new HospitalInfoManager(this);
		if (listuser.size() != 0) {
			int iBind = listuser.get(0).getiBind();
			if (iBind == 0) {
				textMsgNum.setVisibility(View.INVISIBLE);
				ToolHelp.getInstance(this).setHospitalInfo(null);
				List<HospitalInfo> listhospital = hospitalmanager.getHospiatlInfo();
				if (listhospital.size() == 1) {
					Intent intent = new Intent(this,LoadHealthCenterActivity.class);
					intent.putExtra("HospitalInfo", listhospital.get(0));
					startActivity(intent);
				} else {
					Intent intent = new Intent(this,ChooseHealthCenterActivity.class);
					startActivity(intent);
				}
			} else {
				HospitalInfoManager hosmananger = new HospitalInfoManager(this);
				List<HospitalInfo> listhospital = hosmananger.getHospiatlInfo(listuser.get(0)
							.getiHospitalID());
				if (listhospital.size() != 0) {
					ToolHelp.getInstance(this).setHospitalInfo(listhospital.get(0));
					ToolHelp.getInstance(this).setUserInfo(listuser.get(0));
					NethospitalUtil.saveUrl(this,103,listhospital.get(0).getProjectCode());
					ToolHelp.getInstance(this).DownZipFile(this, IDENTITY_ZIP_DOWN_OVER, mhandler);
					// Posting with a 1 ms delay runs LoadMember on the handler after the current
					// work, such as onCreate, has finished, rather than inline.
					mhandler.postDelayed(mRunnable, 1);
				}
			}
		}
	}

	/**
	 * 加载绑定的会员信息
	 */
	private final Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// The user may have been cleared between posting and running, so the null check is
			// repeated here.
			if(ToolHelp.getInstance(NetHospitalMainActivity.this).getUserInfo() != null){
			LoadMember(ToolHelp.getInstance(NetHospitalMainActivity.this).getUserInfo());
			}
		}
	};

	// The version string loses its last dot-separated part before it goes into the redirect URL;
	// for example, "2.3.1" becomes "2.3". The WebView stays invisible and off-screen; it loads the
	// redirect URL with JavaScript on and this activity exposed to the page under the name
	// "android".
	@SuppressLint("JavascriptInterface")
	public void LoadMember(UserInfo user) {
		HospitalInfoManager hospitalmanager = new HospitalInfoManager(this);
		List<HospitalInfo> listHospital = hospitalmanager
				.getHospiatlInfo(user.getiHospitalID());
		if (listHospital != null && listHospital.size() != 0) {
			String version = this.getResources().getString(R.string.version);
			int index = version.lastIndexOf(".");
			version = version.substring(0, index);
			String webUrl = NethospitalUtil.redirect(this, user,
					listHospital.get(0).getMobileSiteUrl(), version);
			webView = new WebView(this);
			webView.setWebViewClient(new webViewClient());
			webView.setWebChromeClient(new MyWebChromeClient());
			webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			webView.setVisibility(View.INVISIBLE);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.addJavascriptInterface(this, "android");
			webView.loadUrl(webUrl);
			Logcat.i(TAG, webUrl);
			// Sent after the load starts, to the action string that MessageActivity's receiver
			// uses.
			Intent msgIntent = new Intent("MessageActivity.MsgBroadCastReceiver");
			sendBroadcast(msgIntent);
		}
		}

	// As a JavaScript-bridge method, this runs on a WebView background thread, not the UI thread.
	// It needs a bound hospital, whose ID it dereferences. A result of 0 from parseJosnServerInfo
	// counts as a successful binding.
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void GetLoginJsNotify(String result) {
		Logcat.i(TAG, result);

		int iSuccess = NethospitalUtil.parseJosnServerInfo(result,
				ToolHelp.getInstance(this).getHospitalInfo().getHospitalID(),this);
		// 如果绑定成功
		if (iSuccess == 0) {
			if (ToolHelp.getInstance(this).getUserInfo() != null) {
				Tools.DisplayToast(
						this,
						"会员"
								+ ToolHelp.getInstance(this).getUserInfo()
										.getMemberName()
								+ this.getResources().getString(
										R.string.healthcareload_page_bindmsg_one),
						true);
			}
			ServiceInfoManager serviceInfoManager = new ServiceInfoManager(this);
			long count = serviceInfoManager.countServiceInfoRecord(ToolHelp.getInstance(this).getHospitalInfo().getHospitalID());
			// MessageActivity is prompted only when no service records are stored yet for this
			// hospital.
			if (count == 0) {
				Intent msgIntent = new Intent(
						"MessageActivity.MsgBroadCastReceiver");
				sendBroadcast(msgIntent);
			}
		} else {
			Tools.DisplayToast(
					this,
					this.getResources().getString(
							R.string.healthcareload_page_bindmsg_six), false);
		}
	}

	/** 
	* @Description: 初始化Tab界面
	* @param 
	* @return void
	*/
	private void initTab() {
		// The tabs are added in the fixed order 0 doctoradvise, 1 health, 2 doctor, 3 friend, 4
		// more, which setCurrentTab's indices and the mRadio order depend on. setup with the local
		// activity manager is what lets the tabs use Intents as content inside this ActivityGroup.
		String MobileSiteUrl = null;
		HospitalInfo hospitalInfo = Tools.getHospitalInfoInfo(this);
		if(hospitalInfo!=null){
			MobileSiteUrl = hospitalInfo.getMobileSiteUrl();
		}else{
			Logcat.i(TAG, "初始化Tab;获取网络医院信息为null!..............");
		}
		tabHost = (TabHost) this.findViewById(R.id.tabhost);
		tabHost.setup(this.getLocalActivityManager());
		tabHost.addTab(createTabSpec("doctoradvise", new Intent(this, DoctorAdviseActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		tabHost.addTab(createTabSpec("health", new Intent(this, PhysicalExamActivity.class)));
		// Both web tabs use WebviewActivity with URLs built from the hospital's mobile site, and
		// tabBg values 3 and 4 tell the two instances apart.
		tabHost.addTab(createTabSpec("doctor", new Intent(this, WebviewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("url", MobileSiteUrl + "/Medical/Home/NetHospital").putExtra("tabBg", 3)));
		tabHost.addTab(createTabSpec("friend", new Intent(this, WebviewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("url", MobileSiteUrl + "/Medical/FriendsCircle/FriendsDynamic").putExtra("tabBg", 4)));
		tabHost.addTab(createTabSpec("more", new Intent(this, MyNewSpaceActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
	}

	/** 
	* @Description: 初始化Tab监听事件
	* @param 
	* @return void
	*/
	private void init() {
		// 初始化底部选项卡
		mRadio = new RadioButton[5];
		// The buttons are linked only through these listeners. Checking one selects its tab by
		// tag, and then the listener unchecks the other four itself. Those uncheck events arrive
		// with isChecked false and are ignored, so there is no loop.
		mRadio[0] = (RadioButton) findViewById(R.id.main_tab_message); // 消息
		mRadio[1] = (RadioButton) findViewById(R.id.main_tab_healthy); // 健康
		mRadio[2] = (RadioButton) findViewById(R.id.main_tab_seek_doctor); // 找医生
		mRadio[3] = (RadioButton) findViewById(R.id.main_tab_friend); // 好友
		mRadio[4] = (RadioButton) findViewById(R.id.main_tab_more); // 更多

		for (RadioButton data : mRadio) {
			data.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						switch (buttonView.getId()) {
						case R.id.main_tab_message:
							setCurrentTabByTag("doctoradvise");
							break;
						case R.id.main_tab_healthy:
							setCurrentTabByTag("health");
							break;
						case R.id.main_tab_seek_doctor:
							setCurrentTabByTag("doctor");
							break;
						case R.id.main_tab_friend:
							setCurrentTabByTag("friend");
							removeFriendRedPoint();
							break;
						case R.id.main_tab_more:
							setCurrentTabByTag("more");
							break;
						}

						for (RadioButton data : mRadio) {
							if (data.getId() != buttonView.getId()) {
								data.setChecked(false);
							}
						}
					}
				}
			});
		}

		// Hospital and user IDs default to 0 when nothing is bound. A pending push message takes
		// precedence over a pending friend message; with neither, the normal message page is
		// shown.
		UserInfo userinfo = ToolHelp.getInstance(this).getUserInfo();
		HospitalInfo hospitalInfo = ToolHelp.getInstance(this).getHospitalInfo();
		int hospitalId = 0;
		int userId = 0;
		if(hospitalInfo!=null){
			hospitalId = hospitalInfo.getHospitalID();
		}
		if(userinfo != null){
			userId = userinfo.getiUserID();
		}
		String msgJsonStr = NetHospitalMessageManager.getMsgString(this, hospitalId, userId,"msg_push");
		String msgFriend = NetHospitalMessageManager.getMsgString(this, hospitalId, userId,"msg_friend");

		if (!Util.isNullOrEmpty(msgJsonStr)) {
			/**
			 * 推送的消息不为空则进入webview显示详情
			 */
			Log.i(TAG, hospitalId+"::::"+userId);
			disposeMsg(hospitalId, userId,msgJsonStr);
		}else if (!Util.isNullOrEmpty(msgFriend)) {
			handleFriendMsg();
		} else {
			mhandler.sendEmptyMessage(SHOW_MESSAGE_PAGE);
		}
	}
	
	// Hides the friend badge at once; the read flag and the stored friend message are cleared only
	// when both user and hospital are bound.
	public void removeFriendRedPoint(){
		textFriendMsg.setVisibility(View.INVISIBLE);
		UserInfo userinfo = ToolHelp.getInstance(this).getUserInfo();
		HospitalInfo hospitalInfo = ToolHelp.getInstance(this).getHospitalInfo();
		if(userinfo != null && hospitalInfo != null){
			FriendsMsg fsm = new FriendsMsg(this);
			fsm.setMsgReaded(hospitalInfo.getHospitalID(), userinfo.getiUserID());
			NetHospitalMessageManager.removeMessage(this, hospitalInfo.getHospitalID(), userinfo.getiUserID(),"msg_friend");
		}
		
	}
	
	/*
	 * 	推送消息--跳转到消息详情页
	 */
	private void disposeMsg(int hospitalId,int userId,String msgJsonStr){
		// ViewUrl is required. If parsing fails, the push message is dropped and the message page
		// is shown. The archive fields are optional: HospitalID is always set, but the first
		// missing key skips the extras after it (a missing ArchiveId also skips ArchiveType and
		// ArchiveTime), and ArchiveTime then stays null. The message is removed after the activity
		// starts, so it is handled only once.
		Log.i(TAG, msgJsonStr+"sadsdasdasddasdasdas");
		JSONObject jsonObject =null;
		String url =null;
		try {
			jsonObject = new JSONObject(msgJsonStr);
			if(jsonObject != null){
				url= jsonObject.getString("ViewUrl");
				Log.i(TAG,url+":这是目标urlooooooooooooooooooooooooooooooooooooooooooo");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			NetHospitalMessageManager.removeMessage(getApplicationContext(), hospitalId, userId,"msg_push");
			mhandler.sendEmptyMessage(SHOW_MESSAGE_PAGE);
			return;
		}
		// The detail URL is the hospital's mobile site URL with the relative ViewUrl appended, so
		// a hospital must be bound at this point.
		String finalUrl = ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl()+url;
		Log.i(TAG, finalUrl+"：这是消息推送跳转的url");
		Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
		intent.putExtra("url", finalUrl);
		intent.putExtra("tabBg", 1);
		Date ArchiveTime = null;
		try {	
			intent.putExtra("HospitalID", hospitalId);
			intent.putExtra("AchiveId",jsonObject.getLong("ArchiveId"));
			intent.putExtra("AchiveType", jsonObject.getInt("ArchiveType"));
			ArchiveTime = NethospitalUtil.pareDate(jsonObject.getString("ArchiveTime"));
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		intent.putExtra("AchiveTime",  Util.formatDate(ArchiveTime));
		startActivity(intent);
		NetHospitalMessageManager.removeMessage(getApplicationContext(), hospitalId, userId,"msg_push");
	}
	/*
	 * 	好友消息
	 */
	private void handleFriendMsg(){
		// The switch is queued on mhandler, so it takes place after init and onCreate finish.
		Logcat.i(TAG, "handleFriendMsg");
		mhandler.sendEmptyMessage(SHOW_FRINED_PAGE);
	}

	// The indicator text is just the tag; the tab itself is chosen through the radio buttons.
	private TabHost.TabSpec createTabSpec(String tag, Intent intent) {
		return tabHost.newTabSpec(tag).setIndicator(tag).setContent(intent);
	}

	/** 
	* @Description: 跳转界面
	* @param tag
	* @return void
	*/
	public void setCurrentTabByTag(String tag) {
		tabHost.setCurrentTabByTag(tag);
	}

	/**
	 * @Description: 跳转界面
	 * @param index
	 * @return void
	 */
	public static void setCurrentTab(int index) {
		// index must be between 0 and 4, because it is used to index mRadio. Checking the matching
		// radio button can fire its listener, which selects the same tab by tag and unchecks the
		// others.
		tabHost.setCurrentTab(index);
		for (RadioButton data : mRadio) {
			if (data.getId() == mRadio[index].getId()) {
				data.setChecked(true);
			} else {
				data.setChecked(false);
			}
		}
	}
	
	/**
	 * 提示用户绑定医院的对话框，确定后进入选择医院界面
	 */
	private void showBindHospitalMessage() {
		// Pressing the positive button opens ChooseHealthCenterActivity but does not dismiss the
		// dialog; the negative button only dismisses it.
		final DialogBox s = new DialogBox(
				this, 0);
		s.setTitle(this.getResources().getString(R.string.NetHospotal));
		s.setMessage(this.getResources().getString(R.string.main_msg_one));
		s.getClickedState(new DialogBox.OnStateListener() {
			@Override
			public void OnClick(String clickedButton) {
				if (clickedButton.equals("PositiveButton")) {
					Intent intent = new Intent(NetHospitalMainActivity.this,
							ChooseHealthCenterActivity.class);
					startActivity(intent);
				} else if (clickedButton.equals("NegativeButton")) {
					s.dismiss();
				}
			}
		});
		s.setBtnVisible(2, View.GONE);
		s.getBtnNeg().setText(
				this.getResources().getString(R.string.main_btnmsg_one));
		s.getBtnPos()
				.setText(
						this.getResources()
								.getString(R.string.order_dialog_btnmsg_ok));
		s.show();
	}

	/**
	 * 点击关闭按钮是否确定弹框
	 * 
	 */
	private void showCloseDiag() {
		// Confirming stops MessageService, finishes this activity, and exits the application.
		// MobclickAgent.onKillProcess is called before System.exit(0) so the analytics library can
		// save its state before the process ends.
		final DialogBox s = new DialogBox(
				this, 0);
		s.setTitle(this.getResources().getString(R.string.pf_quit));
		s.setMessage(this.getResources().getString(R.string.exit_system));
		s.getClickedState(new DialogBox.OnStateListener() {
			@Override
			public void OnClick(String clickedButton) {
				if (clickedButton.equals("PositiveButton")) {
					s.Close();
					// 停止接收消息定时任务
					stopService(new Intent(NetHospitalMainActivity.this,
							MessageService.class));
					finish();
					((NetHospitalBaseApplication) getApplication()).exit(null);
					MobclickAgent.onKillProcess(getApplicationContext());
					System.exit(0);
				} else {
					s.Close();
				}
			}
		});
		s.setBtnVisible(2, View.GONE);
		s.show();
	}

	/**
	 * 注册监听指定数据库表记录数变化
	 */
	private void registerResolver() {
		// notifyForDescendants is true, so changes to any URI below this one are reported too. The
		// observer's Handler belongs to the main thread, so onChange runs there.
		Uri uri = Uri
				.parse("content://com.NetHospital.MycContextProvider.page.Demo2/insert");
		resolver = getContentResolver();
		cob = new PageMonitorContentObserver(new Handler());
		resolver.registerContentObserver(uri, true, cob);
		Logger.i(TAG, "registerContentObserver监听指定数据库，或数据库表");

	}

	/**
	 * 注销数据库表记录数变化的监听
	 */
	private void unregisterResolver() {
		// Both are null if registerResolver never ran, and then nothing is unregistered.
		if (resolver != null && cob != null) {
			Logger.i(TAG, "销毁掉unregisterContentObserver");
			resolver.unregisterContentObserver(cob);
		}
	}

	// Each data change triggers a count query; when the count reaches TOTALCOUNT, every record is
	// read, serialized and sent with function code 20006. The reply is handled by
	// UploadDataFromCallBack. manager and callback hold only the latest upload.
	class PageMonitorContentObserver extends ContentObserver {
		public PageMonitorContentObserver(Handler handler) {
			super(handler);
		}

		boolean result = false;
		UploadDataFromCallBack callback = null;
		private WebMananger manager = null;

		@Override
		public void onChange(boolean selfChange) {
			Logger.i(TAG, "监测到数据库的有变化--判断是否已经达到了20条记录？？");
			long count = 0;
			Cursor cCont = null;
			ContentResolver contentResolver = NetHospitalMainActivity.this.getApplicationContext().getContentResolver();
			try {
				Uri uriCount = Uri.parse("content://com.NetHospital.MycContextProvider.page.Demo2/query/1");
				// The count is read from column 0 of the first row; if there is no row, count
				// stays 0 and no upload happens.
				cCont = contentResolver.query(uriCount, null, null, null, null);
				if (cCont.moveToFirst()) {
					count = cCont.getLong(0);
				}
			} catch (SQLException e) {
				Logcat.i(TAG, "数据库异常", e);
			} finally {
				if (cCont != null && !cCont.isClosed()) {
					cCont.close();
				}
				// The PageMonitorManager helper is closed and set to null after every query, in
				// the finally block, whether or not the query failed.
				PageMonitorManager.getSqlHelper().close();
				PageMonitorManager.SetSqlHelper(null);
			}
			if (count >= TOTALCOUNT) {
				Logger.i(TAG, " 数据库的总的记录数为：" + count + "大于等于20条记录；开始上传记录");
				List<PageMonitor> pageMonitorList = getPageMonitorList(contentResolver);
				if (pageMonitorList != null && pageMonitorList.size() > 0) {
					byte[] data = NethospitalUtil.jsonUpLoadStayTime(pageMonitorList);
					// While an upload is pending, further changes still read and serialize the
					// records but send nothing.
					if (!bUpLoadStayTime) {
						bUpLoadStayTime = true;
						callback = new UploadDataFromCallBack();
						manager = new WebMananger(false, callback);
						manager.start();
						// The function code 20006 is the value that OnReceive checks to recognise
						// the reply to this upload.
						manager.send(-1, 0, 20006, 0, data);
					}
				}
			} else {
				Logger.i(TAG, "count 的数量为：" + count + " 还不满20条记录；继续添加记录");
			}
		}

		private void deleteAllRecord(ContentResolver contentResolver) {
			Uri deleteUri = Uri
					.parse("content://com.NetHospital.MycContextProvider.page.Demo2/delete");
			contentResolver.delete(deleteUri, null, null);
		}

		/**
		 * Each row becomes a PageMonitor from its named columns. If the query throws SQLException,
		 * the rows read so far are returned, and the list may be empty.
		 */
		private List<PageMonitor> getPageMonitorList(
				ContentResolver contentResolver) {
			Cursor c = null ;
			List<PageMonitor> pageMonitorList = new ArrayList<PageMonitor>();
			try {
				Uri uriQuery = Uri
						.parse("content://com.NetHospital.MycContextProvider.page.Demo2/query");
				c = contentResolver.query(uriQuery, null, null, null, null);
				while (c.moveToNext()) {
					PageMonitor page = new PageMonitor(NetHospitalMainActivity.this);
					page.setUserId(c.getInt(c.getColumnIndex("userId")));// 用户ID
					page.setHospitalID(c.getInt(c.getColumnIndex("hospitalID")));// 医院ID
					page.setPhoneNumber(c.getString(c.getColumnIndex("phoneNumber")));// 手机号
					page.setUrl(c.getString(c.getColumnIndex("url")));// 访问的Url
					page.setPagetitle(c.getString(c.getColumnIndex("pagetitle")));// 页面描述
					page.setVisittime(c.getLong(c.getColumnIndex("visittime")));// 访问时间
					page.setStaytime(c.getLong(c.getColumnIndex("staytime")));// 停留时间
					pageMonitorList.add(page);
				}
			} catch (SQLException e) {
			Logcat.i(TAG, "数据库错误", e);
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
				PageMonitorManager.getSqlHelper().close();
				PageMonitorManager.SetSqlHelper(null);
			}
			return pageMonitorList;

		}

		/**
		 * Only OnReceive acts; OnSend and OnMessage are left empty.
		 */
		private class UploadDataFromCallBack implements IPlatFormCallBack {
			@Override
			public void OnSend(int bizCode, int sendIndex, int funcCode,
					long lErrorCode) {
			}

			@Override
			public void OnMessage() {
			}

			@Override
			public void OnReceive(int bizCode, int sendIndex, int funcCode,
					int subCmd, byte[] recvData) {
				if (funcCode == 20006) {
					bUpLoadStayTime = false;
					if (manager != null)
						manager.stop();
					// A code of 0 means success. Both branches delete every stored record, so a
					// failed batch is dropped, not retried, and counting starts again from zero.
					int backCode = NethospitalUtil.getUploadCode(recvData);
					if (backCode == 0) {
						result = true;
						if (result) {
							deleteAllRecord(NetHospitalMainActivity.this
									.getApplicationContext()
									.getContentResolver());
						}
						Logger.i(TAG, "上传数据完成....." + backCode);
					} else {
						Logger.i(TAG, "上传 失败" + backCode);
						deleteAllRecord(NetHospitalMainActivity.this
								.getApplicationContext().getContentResolver());
					}
				}
			}
		}
	}

	/**
	 * 接收切换主页广播
	 */
	public static class HomeBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Only the action "NetHospitalMainActivity.HomeBroadcastReceiver" is handled. It just
		 * records the target page (default 2), and the switch happens when mhandler next handles
		 * SHOW_MESSAGE_PAGE.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "HomeBroadcastReceiver");
			boolean b = intent.getAction().equals(
					"NetHospitalMainActivity.HomeBroadcastReceiver");
			if (b) {
				homeTag = true;
				homePage = intent.getIntExtra("page", 2);
				Log.i(TAG, String.valueOf(homePage));
			}
		}
	}

	/**
	 * 升级
	 * 
	 * @param upgradeInfo
	 * @param iType
	 */
	public void NetHospitalUpdateProgram(final UpgradeEntity upgradeInfo,
			int iType) {
		// The download counts as incomplete while the file size is larger than the downloaded
		// size; for example, 100 against 40 goes to getUpgradeFile when iType is 0 or to the
		// upgrade dialog when iType is 1, and any other iType does nothing. A complete download
		// offers installation instead; if updateSystem returns false, the downloaded size is reset
		// to 0 and the file is fetched again.
		if (upgradeInfo != null) {
			NewVersion = upgradeInfo.getVersion();
			if (upgradeInfo.getFileSize() > upgradeInfo.getDownloadedSize()) {
				// 显示请求升级的dialog
				if (iType == 0) {
					SubUpgradeUtils.getUpgradeFile(NetHospitalMainActivity.this,
							new UpgradeAction(), upgradeInfo, mhandler,upDateManger);
				} else if (iType == 1) {
					SubUpgradeUtils.showUpgradeDialog(NetHospitalMainActivity.this,
							new UpgradeAction(), upgradeInfo, mhandler,upDateManger);
				}
			} else {
				// 安装apk
				IVirtualClickListener okIvcl = new IVirtualClickListener() {
					@Override
					public void onClick() {
						final boolean ret = upDateManger.updateSystem(upgradeInfo);
						if (!ret) {
							upgradeInfo.setDownloadedSize(0);
							SubUpgradeUtils.getUpgradeFile(NetHospitalMainActivity.this,
									new UpgradeAction(), upgradeInfo, mhandler,upDateManger);
						}
					}
				};
				IVirtualClickListener cancelIvcl = new IVirtualClickListener() {
					@Override
					public void onClick() {
					}
				};
				SubUpgradeUtils.installAppDialogBox(NetHospitalMainActivity.this,
						okIvcl, cancelIvcl);
			}
		}
	}

	/*
	 * 根据传值跳到不同的界面
	 */
	private static void goHome(int pageNum) {
		// Static wrapper around setCurrentTab, so pageNum follows the same 0 to 4 range.
		setCurrentTab(pageNum);
	}

	/**
	 * 升级需要的 action类
	 */
	public static class UpgradeAction extends Action<Object> {

		/**
		 * A no-op that meets the Action parameter required by the SubUpgradeUtils calls.
		 */
		@Override
		public void execute(Object param) {
		}
	}

	// Returning true from shouldOverrideUrlLoading stops the hidden WebView from following links
	// or redirects, so it stays on the URL it was given. After each page finishes, the page's
	// GetLoginResult JavaScript function is called.
	class webViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Logcat.i(TAG, "onPageFinished");
			view.loadUrl("javascript:GetLoginResult()");
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logcat.i(TAG, "errorCode:" + String.valueOf(errorCode) + ",description:" + description + ",failingUrl" + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

			// Falls back to the WebViewClient default, which cancels loading a page that has an
			// SSL error.
			super.onReceivedSslError(view, handler, error);
		}

	}

	// Only logs loading progress, from 0 to 100.
	class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			Logcat.i(TAG, "progress:" + String.valueOf(newProgress));
		}
	}
}
