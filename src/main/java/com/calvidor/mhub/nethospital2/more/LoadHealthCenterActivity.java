/*
 * Shows the login screen for one hospital, prefills the account and password from the last saved
 * login record, and sends a bind request through a WebMananger whose replies arrive in
 * LoadHealthPlatFormCallBack. The callback turns each reply's result code into a message on
 * mhandler. The handler shows toasts, opens the name-verification or account-upgrade screens, or
 * on success calls SuccessLogin. SuccessLogin saves the login record and preferences, uploads a
 * stay-time record, then loads a hidden WebView whose page calls back into LoginJsNotify through
 * the "android" JavaScript bridge. LoginJsNotify stores the bound user, then either opens the
 * subscription page or starts the package download when the hospital's project code changed. The
 * login and register click listeners are attached in onResume, not onCreate.
 */
package com.calvidor.mhub.nethospital2.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.account.SettingUpdateAccountActivity;
import com.calvidor.mhub.nethospital2.account.UpdateAccountActivity;
import com.calvidor.mhub.nethospital2.adapter.UserLoadInfoAdapter;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.PageMonitor;
import com.calvidor.mhub.nethospital2.lib.bean.ServerInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.message.MessageActivity;
import com.calvidor.mhub.nethospital2.util.AccountLogout;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.WebBrowsingActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own popup dismiss listener and item click listener, so onDismiss and
 * onItemClick both serve the login-history popup.
 */
public class LoadHealthCenterActivity extends Activity implements PopupWindow.OnDismissListener, AdapterView.OnItemClickListener {
	/**
	 * Request code for RegisterPhoneActivity; onActivityResult handles it like request 0 from the
	 * password-recovery screen and refills account and password.
	 */
	public static final int REQUEST_CODE_REGISTER = 100;
	private static final int START_REGISTER = 0;
	/**
	 * Result codes returned by NethospitalUtil.parseNetMessageSuccess for function 1502; OnReceive
	 * reuses the same values as mhandler message codes so it can forward them unchanged. Value 5
	 * has no constant, so it goes to the default branch.
	 */
	private static final int LOGIN_SUCCESS = 0;
	private static final int LOGIN_FAIL_NOT_EXIST = 1;     // 帐号不存在
	private static final int LOGIN_FAIL_INVALID = 2;       // 冻结或无效
	private static final int LOGIN_FAIL_PASSWORD_ERROR = 3; // 密码错误
	private static final int LOGIN_FAIL_GETUSERINFO_ERROR = 4; // 获取用户详细信息失败
	private static final int LOGIN_FAIL_NEED_VERIFY_NAME = 6;  //姓名非法，需要提供正确的姓名提示用户
	private static final int LOGIN_FAIL_VERIFY_NAME_FAIL = 7;  //姓名验证不通过
	/**
	 * Unlike the other results, this one carries a parsed UserInfo in the message obj so the
	 * handler can pass the account and patient id to the upgrade screen.
	 */
	private static final int LOGIN_SUCCESS_NEED_UPGRADE = 8; 
    /**
     * Handled like LOGIN_SUCCESS: the handler calls SuccessLogin for both.
     */
    private static final int LOGIN_SUCCESS_VERIFY_PHONE = 9; 
    /**
     * Shared by OnReceive's default branch and OnSend's failure branch; both land in mhandler's
     * case -1.
     */
    private static final int OTHERERROR_FAILE = -1;
	protected static final String TAG = LogConsts.TAG_PREFIX + "LoadHealthCenterActivity";
	private EditText editAccount;
	private EditText editPassword;
	private TextView txtTips;
	private TextView tvHospiatlName;
	private TextView tvRegister;
	private Button btnLoad;
	private Button btnBack;
	/**
	 * Receives all network replies for manager; it is created before manager because WebMananger
	 * takes it in its constructor.
	 */
	private LoadHealthPlatFormCallBack callback = null;

	private WebMananger manager = null;
	private TextView tv_forgetPassword = null;
	private HospitalInfo stHospital = null;
	/**
	 * Set only in SuccessLogin from the server reply and read later by LoginJsNotify, so
	 * LoginJsNotify relies on SuccessLogin having run first.
	 */
	private UserInfo userinfo = null;
	/**
	 * Login record for the current attempt; account, password, save flag, hospital and date are
	 * filled at different steps, and the record is persisted in SuccessLogin.
	 */
	private UserLoadInfo stUserLoadInfo = null;
	private UserLoadRecordManager userLoadRecordMananger = null;
	/**
	 * Time of the last onResume; used both for the page-time record in onPause and as the visit
	 * start of the login stay-time upload.
	 */
	private long visittime = 0;
	private CustomProgressDialog dialog;
	/**
	 * Built once in onCreate with mhandler and executed from LoginJsNotify when the hospital
	 * changed.
	 */
	private DownZipFileTask asyncTask = null;
	private TextView tv_messagequestion = null;
	private WebView mWebView = null;
	/**存储最后一次登陆的帐号*/
	private SharedPreferences preferences = null;
	/**
	 * Only the testMode flag is written to these preferences here.
	 */
	private SharedPreferences LoadSetting = null;
    private RelativeLayout relativeHealth = null; 
    private TextView txtLoadHealth1 = null;
    private TextView txtLoadHealth2 = null;
    /**姓名验证登陆时提交的姓名 **/
     private String  MemberName = "";
     private CheckBox agreeCheckBox;
     private TextView disclaimer;
	/**多用户登录的历史列表*/
	 private PopupWindow mPop;
	 private LinearLayout mUserIdLinearLayout;
	 private ListView mUserIdListView;
	 private  ImageView mMoreUser ;
	 /**
	  * History entries for this hospital, loaded once in onCreate; the popup opens only when this
	  * list is not empty.
	  */
	 private List<UserLoadInfo> listUserLoadInfo;
	 private UserLoadInfoAdapter mAdapter = null;
	 /**是否保存密码 （0 不保存，1 保存）*/
	 private CheckBox agree_cb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		
		setContentView(R.layout.page_healthcare_load);
		editAccount = (EditText) this
				.findViewById(R.id.healthcareload_edit_account);

		editPassword = (EditText) this
				.findViewById(R.id.healthcareload_edit_password);

		dialog = new CustomProgressDialog(this,
				R.style.loading_dialog);
		// Given mhandler so that the finished download is handled as case 10 in the handler.
		asyncTask = new DownZipFileTask(this, mhandler);
		
		callback = new LoadHealthPlatFormCallBack();
		// Created with false and the callback, then started at once; the code stops it on every
		// path that leaves this screen.
		manager = new WebMananger(false, callback);
		manager.start();

		// The launching intent must carry a HospitalInfo parcel under this key, because the
		// following lines read stHospital directly.
		this.stHospital = (HospitalInfo) this.getIntent().getParcelableExtra("HospitalInfo");
		// Shares the hospital through the ToolHelp singleton, so the URL lookups below and other
		// screens read the same object.
		ToolHelp.getInstance(this).setHospitalInfo(this.stHospital);
        /** 用户须知信息*/
		tv_messagequestion = (TextView) findViewById(R.id.tv_messagequestion);
		// A service tip that is null, empty or the literal text "null" is shown as empty text.
		if(this.stHospital.getServiceTip()!=null&&!this.stHospital.getServiceTip().equals("")&&!this.stHospital.getServiceTip().equals("null"))
		{
			tv_messagequestion.setText(this.stHospital.getServiceTip());
		}
		else
		{
			tv_messagequestion.setText("");
		}
		tvHospiatlName = (TextView) this.findViewById(R.id.healthcareload_text_one);
        relativeHealth = (RelativeLayout) findViewById(R.id.relative_health);
        txtLoadHealth1 = (TextView) findViewById(R.id.txt_load_health_1);
        txtLoadHealth2 = (TextView) findViewById(R.id.txt_load_health_2);
        txtTips = (TextView) findViewById(R.id.txt_tips);
		
        String MobileSiteUrl = ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl();
        String subMobileSiteUrl = null;
        if (!TextUtils.isEmpty(MobileSiteUrl)&&MobileSiteUrl.contains(":")) {
        	subMobileSiteUrl = MobileSiteUrl.substring(0, MobileSiteUrl.lastIndexOf(":"));
		}
		
        // Either match (the trimmed URL equals the first address, or the full URL equals the
        // second one with its port) switches to the two-line header. Otherwise the single
        // hospital-name title is used. Both branches set the same tips text.
        if (TextUtils.equals(subMobileSiteUrl,"http://www.health-portal.example")||
        		TextUtils.equals(MobileSiteUrl, "http://203.0.113.10:8867"))
        {
        	tvHospiatlName.setVisibility(View.GONE);
        	relativeHealth.setVisibility(View.VISIBLE);
        	txtLoadHealth1.setVisibility(View.VISIBLE);
        	txtLoadHealth2.setVisibility(View.VISIBLE);
        	txtLoadHealth2.setText(this.stHospital.getHospitalName()+getString(R.string.healthcareload));
        	
        	String tips = getString(R.string.healthcareload_page_pre) + stHospital.getHospitalName() +getString(R.string.healthcareload_page_no_account);
    		txtTips.setText(tips);
        	
        }
        else
        {
    		tvHospiatlName.setVisibility(View.VISIBLE);
        	relativeHealth.setVisibility(View.GONE);
        	txtLoadHealth1.setVisibility(View.GONE);
        	txtLoadHealth2.setVisibility(View.GONE);
        	String strHospitalName = this.stHospital.getHospitalName()+getString(R.string.healthcareload_page_title);
        	tvHospiatlName.setText(strHospitalName);
        	String tips = getString(R.string.healthcareload_page_pre) + stHospital.getHospitalName() +getString(R.string.healthcareload_page_no_account);
    		txtTips.setText(tips);	
        	
        }
        agreeCheckBox = (CheckBox) findViewById(R.id.agreeCheckBox);
        // At this point the account field is still empty because the saved account is filled in
        // further down. The watcher added next then updates the box when that text is set.
        boolean loginState = Tools.getUserLoginState(editAccount.getText().toString(),getApplicationContext());
        agreeCheckBox.setChecked(loginState);
        editAccount.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every change, including the setText calls later in onCreate and in
				// onActivityResult, so the box follows the login state of whichever account is
				// shown.
				boolean loginState =  Tools.getUserLoginState(s.toString(),getApplicationContext());
				if(loginState)
				{
					agreeCheckBox.setChecked(true);
				}
				else
				{
					agreeCheckBox.setChecked(false);
				}
			}
		});
        
        disclaimer = (TextView) findViewById(R.id.id_agreedButton);
        disclaimer.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
                // Builds the disclaimer page address from the hospital's mobile site URL and opens
                // it in WebBrowsingActivity, passing 2 as the last argument.
                String key = NethospitalUtil.changeWebUri(ToolHelp.getInstance(getApplicationContext()).getHospitalInfo().getMobileSiteUrl(),"/home/LoginExemption");
                Tools.jumpToTheNextPage(getApplicationContext(),
                        WebBrowsingActivity.class, key, 2);
			}
		});

		// 点击标题三次且密码为"111"时打开医院选择页面
		tvHospiatlName.setOnClickListener(new  View.OnClickListener() {
			// The counter lives in the anonymous listener and is reset only after the page opens.
			// Once it reaches three, every further click rechecks the password field.
			int k = 0;
			@Override
			public void onClick(View v) {
				k++;
				if (k >=3 ) {
					String succCode = editPassword.getText().toString().trim();
					if (succCode.equals("111")) {
						Intent intent = new Intent(LoadHealthCenterActivity.this,ChooseHealthCenterActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						LoadHealthCenterActivity.this.startActivity(intent);
						k = 0;
					}
				}
			}
		});

		userLoadRecordMananger = new UserLoadRecordManager(this);
		LoadSetting = getSharedPreferences("LoadSetting", 0);
		preferences = getSharedPreferences("UserLoadInfo_Pre", 0);
		// Account and hospital of the last successful login, written in SuccessLogin; when nothing
		// is stored the account is null and the hospital is 0.
		String account = preferences.getString("account", null); // 获得缓存账户
		int HospitalID = preferences.getInt("HospitalID", 0); // 获得缓存医院
		int isSave = preferences.getInt("isSave", 0);
        
		// Looks up the stored record for that account and hospital. Null means there is no saved
		// record, so a fresh record with saving off is used and only the account is shown.
		UserLoadInfo tem_UserLoadInfo = userLoadRecordMananger.getUserLoadRecordForSave(account, HospitalID);
		
		if (tem_UserLoadInfo == null)
		{
			stUserLoadInfo = new UserLoadInfo();
			stUserLoadInfo.setiSave(0);
			editAccount.setText(account);
			
		} else {
			stUserLoadInfo = tem_UserLoadInfo;
			editAccount.setText(stUserLoadInfo.getAccount());
			// The password is refilled only if the last successful login chose to save it;
			// otherwise the field is emptied.
			if(isSave==1)
			{
				editPassword.setText(stUserLoadInfo.getPassWord());
			}
			else
			{
				editPassword.getText().clear();
				editPassword.clearFocus();
				editPassword.setText("");
			}
			
		}

		tvRegister = (TextView) this
				.findViewById(R.id.healthcareload_page_btn_register);

		tv_forgetPassword = (TextView) findViewById(R.id.tv_forgetPass);
		tv_forgetPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoadHealthCenterActivity.this,
						NewFindPassWordActivity.class);

				// Sends the service tip and org id; the recovered account and password come back
				// in onActivityResult under request 0.
				intent.putExtra("ServiceTip", stHospital.getServiceTip());
				intent.putExtra("OrgId", stHospital.getOrgId());
				startActivityForResult(intent, 0);
			}
		});

		btnLoad = (Button) this
				.findViewById(R.id.healthcareload_page_load);

		btnBack = (Button) this.findViewById(R.id.healthcareload_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaving is allowed only when a stored user exists and is bound (iBind 1). A
				// stored unbound user gets a toast, and with no stored user the tap does nothing.
				// onKeyDown applies the same rule to the back key.
				UserInfo userInfo = Tools.getUserInfo(LoadHealthCenterActivity.this);
				//未登陆或已登陆
				if(userInfo != null){
					if (userInfo.getiBind() == 1) {
						if (manager != null)
							manager.stop();
						finish();
					} else {
						String changeMsg = getResources().getString(R.string.changenologin);
						Tools.DisplayToast(LoadHealthCenterActivity.this,changeMsg,false);
					}
				}
			}
		});
        
        /*是否记住密码*/
        agree_cb = (CheckBox) findViewById(R.id.agree_cb);
        // The box starts from the save flag stored at the last successful login.
        if (isSave == 1) {
			agree_cb.setChecked(true);
		} else {
			agree_cb.setChecked(false);
		}
        agree_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					stUserLoadInfo.setiSave(1);
				} else {
					stUserLoadInfo.setiSave(0);
				}
			}
		});
        
		/*用户历史列表*/
	    mUserIdLinearLayout = (LinearLayout) findViewById(R.id.userId_LinearLayout);    	
    	mMoreUser = (ImageView)findViewById(R.id.login_more_user);
		mMoreUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// The popup is built on the first tap because initPop reads the row's width, which
				// is 0 before layout.
				if(mPop == null){
					initPop();
				}
				// A tap while the popup is already showing does nothing; onDismiss puts the arrow
				// icon back.
				if (!mPop.isShowing() && listUserLoadInfo.size() > 0) {
					mMoreUser.setImageResource(R.drawable.login_more_down);
					mPop.showAsDropDown(mUserIdLinearLayout, 2, 1);					
				} 
			}
		});
    	
    	// The list view is taken from an inflated layout and removed from its parent so it can
    	// become the popup's content; a view that still has a parent cannot be added to another
    	// one.
    	LinearLayout parent = (LinearLayout) getLayoutInflater().inflate(R.layout.userifo_listview, null);    	
    	listUserLoadInfo = userLoadRecordMananger.getUserLoadRecord(stHospital.getHospitalID());
    	
    	mUserIdListView =  (ListView) parent.findViewById(android.R.id.list);
    	mAdapter = new UserLoadInfoAdapter(this, listUserLoadInfo);
    	mUserIdListView.setAdapter(mAdapter);
    	parent.removeView(mUserIdListView);
    	mUserIdListView.setOnItemClickListener(this);
    	
	}
	/**
	 * Called from onResume; logs an analytics event, then opens phone registration for this
	 * hospital, whose result returns under REQUEST_CODE_REGISTER.
	 */
	private void registerEvent(){
		tvRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(LoadHealthCenterActivity.this.getApplicationContext(),"register");
				Intent intent = new Intent(LoadHealthCenterActivity.this, RegisterPhoneActivity.class);
				intent.putExtra("hospitalID", stHospital.getHospitalID());
				startActivityForResult(intent, REQUEST_CODE_REGISTER);
			}
		});
	}
	/**
	 * Called from onResume, so the login listener is set again on each resume and replaces the
	 * earlier one.
	 */
	private void debarkEvent(){
		
		btnLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in this order: network, disclaimer box, test account, empty fields.
				// The bind request is sent only after all of them pass.
				boolean Check_ActiveNetworkInfo = Tools
						.isNetworkAvailable(LoadHealthCenterActivity.this
								.getApplicationContext());
				if (!Check_ActiveNetworkInfo) {
					Tools.isCheckoutNetwork(LoadHealthCenterActivity.this,
							Check_ActiveNetworkInfo);
					return;
				}else if(!agreeCheckBox.isChecked()){
					Toast.makeText(getApplicationContext(), "请同意并勾选免责声明", Toast.LENGTH_SHORT).show();
					return ;
				}
				
				MobclickAgent.onEvent(
						LoadHealthCenterActivity.this.getApplicationContext(),
						"login");
				String Account = editAccount.getText().toString().trim();

				String Password = editPassword.getText().toString().trim();
				// The login state is saved before the fields are validated, so an attempt with an
				// empty password still marks the disclaimer as accepted for that account.
				Tools.saveUserLoginState(Account,getApplicationContext());
				// 测试帐号进入测试模式
				if (Account.equals("11000111100")) {
					showTestMode();
				} else {
					// True only when both trimmed fields are non-empty.
					boolean isUserNull = checkingLoginInfo(Account, Password);
					if (isUserNull) {
						stUserLoadInfo.setAccount(Account);
						stUserLoadInfo.setPassWord(Password);
						
						if(!isFinishing()){
							dialog.show(false);
						}
					    
						String MobileSiteUrl = stHospital.getMobileSiteUrl();
						
						// The request body holds account, password and MemberName. It goes to the
						// hospital's mobile site with function code 1502, and OnReceive handles
						// the reply.
						byte[] data=NethospitalUtil.JsonBindRuestData(Account,
								Password, MemberName);
						manager.send(MobileSiteUrl, 0, -1,
								10, 1502, 0,
								data);
					}
				}
			}
		});
	

	}
	public void initPop() {	
		// The popup is 4 pixels narrower than the account row and wraps its height. It is created
		// focusable, so it takes touch and key input until it is dismissed.
		int width = mUserIdLinearLayout.getWidth() - 4;
		int height = WindowManager.LayoutParams.WRAP_CONTENT;
		mPop = new PopupWindow(mUserIdListView, width, height, true);
		mPop.setOnDismissListener(this);
		mPop.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}
	//响应返回
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event){
			// For the back key this method always returns true, so the system's default back
			// handling never runs; whether the screen closes follows the same bound-user rule as
			// btnBack.
			boolean bFlage = true;
			if (keyCode == KeyEvent.KEYCODE_BACK){
				UserInfo userInfo = Tools.getUserInfo(this);
				//未登陆或已登陆
				if(userInfo != null){
					if (userInfo.getiBind() == 1) {
						if(manager != null)
							manager.stop();
						finish();
					}else {
						String changeMsg = getResources().getString(R.string.changenologin);
						Tools.DisplayToast(LoadHealthCenterActivity.this,changeMsg,false);
					}
				}
			} else {
				bFlage = super.onKeyDown(keyCode, event);
			}
			
			return bFlage;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
	        // Fills the fields from the chosen history entry. MemberName is cleared so that a name
	        // from an earlier verification is not sent for this account.
	        final UserLoadInfo mUsers = (UserLoadInfo) parent.getAdapter().getItem(position);
			MemberName = "";
			editAccount.setText(mUsers.getAccount());
			if(mUsers.getiSave() == 1){
				editPassword.setText(mUsers.getPassWord());
				agree_cb.setChecked(true);
			}else{
				editPassword.clearFocus();
				editPassword.setText("");
				agree_cb.setChecked(false);
			}
			
			mPop.dismiss();
		}
		@Override
		public void onDismiss() {
			mMoreUser.setImageResource(R.drawable.login_more_up);
		}
	private boolean checkingLoginInfo(String account, String pass) {
		// The caller has already trimmed both values. On the first empty one (account before
		// password) a toast is shown and false is returned.
		boolean isValid = false;
		// 输入帐号为空
		if (Util.isNullOrEmpty(account)) {
			Tools.displayToast(this, getResources()
					.getString(R.string.user_info_tips_3));
		}
		// 密码为空
		else if (Util.isNullOrEmpty(pass)) {
			Tools.displayToast(this, getResources()
					.getString(R.string.user_info_tips_4));
		} else {
			isValid = true;
		}
		return isValid;
	}

	@Override
	protected void onResume() {
		// Reset on every resume so the time recorded in onPause covers only the current visit.
		visittime = System.currentTimeMillis();
		Logger.i(TAG, "  onResume()开始时间" + visittime);

		MessageActivity.removeCallNotification();

		super.onResume();
		/*---友盟统计--*/
		MobclickAgent.onPageStart(TAG); // 统计页面
		MobclickAgent.onResume(this);
		// Click listeners are attached here rather than in onCreate.
		debarkEvent();
		registerEvent();
	}

	@Override
	protected void onPause() {
		Logger.i(TAG, "  onPause()");

		long currentTime = System.currentTimeMillis();

		// Both branches make the same call with the same page title and path.
		if (Tools.isScreenOn(this)) //屏幕没有关闭
		{
			Tools.pageRecondMethod(this, visittime, currentTime,
					getResources().getString(R.string.landing_toast_1),"//app/more/ChooseHealthCenter/LoadHealthCenter");
		} else //屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间
		{
			Logger.i(TAG, "屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
			Tools.pageRecondMethod(this, visittime, currentTime,
					getResources().getString(R.string.landing_toast_1),"//app/more/ChooseHealthCenter/LoadHealthCenter");

		}
		
		super.onPause();

		/*---友盟统计--*/
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
		/*---友盟统计--*/
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String account = "";
        String password = "";
		// Request 0 (password recovery) falls through to the register case. Fields are cleared and
		// unfocused before the returned values are set, and the text watcher updates the
		// disclaimer box for the new account.
		switch (requestCode) {
		case 0: // 找回密码（NewFindPassWordActivity）后回填账号和新密码
		case REQUEST_CODE_REGISTER:
			if (resultCode == Activity.RESULT_OK && data != null) {
				editAccount.setText("");
				account = data.getStringExtra("account");
				password = data.getStringExtra("password");
				editAccount.getText().clear();
				editPassword.getText().clear();
				editAccount.clearFocus();
				editPassword.clearFocus();
				editAccount.setText(account);
				editPassword.setText(password);
			}
			break;
		// Result of the name-verification screen opened from mhandler. The returned name is kept
		// in MemberName, and the bind request is sent again with the current field values.
		case 900:
				if (resultCode == Activity.RESULT_OK) {
				   MemberName = data.getStringExtra("MemberName");
				   Logcat.i(TAG, "提供姓名验证之后的回传值:" + MemberName);
	                boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(this);
					if (!Check_ActiveNetworkInfo) {
						Tools.isCheckoutNetwork(this,Check_ActiveNetworkInfo);
						return;
					}
					
					if(!isFinishing()){
					  dialog.show(false);
					}
				    
					String MobileSiteUrl = stHospital.getMobileSiteUrl();
					
					byte[] datas=NethospitalUtil.JsonBindRuestData(
							editAccount.getText().toString().trim(),
							editPassword.getText().toString().trim(), MemberName);
					   
					manager.send(MobileSiteUrl, 0, -1,
							10, 1502, 0,
							datas);
				}
			break;
		// Result of the account-upgrade screen. The returned account and password go into the
		// fields and into stUserLoadInfo, then the bind request is sent at once.
		case 1000:	
			if (resultCode == Activity.RESULT_OK && data != null) {
				editAccount.setText("");
				account = data.getStringExtra("account");
				password = data.getStringExtra("password");
	        	Logcat.i(TAG, "升级帐号密码的回传回传值:" + account);
	        	editAccount.getText().clear();
				editPassword.getText().clear();
				editAccount.clearFocus();
				editPassword.clearFocus();
				editAccount.setText(account);
				editPassword.setText(password);
			
	             
	             boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(this);
					if (!Check_ActiveNetworkInfo) {
						Tools.isCheckoutNetwork(this,Check_ActiveNetworkInfo);
						return;
					}
					
					if(!isFinishing()){
					  dialog.show(false);
					}
				    
					
					String MobileSiteUrl = stHospital.getMobileSiteUrl();
				
					// Set here too, because this path sends the request directly and does not go
					// through the login button, which is where these fields are normally filled.
					stUserLoadInfo.setAccount(account);
					stUserLoadInfo.setPassWord(password);
					byte[] datas = NethospitalUtil.JsonBindRuestData(account, password, MemberName);
					manager.send(MobileSiteUrl, 0, -1,
							10, 1502, 0,
							datas);
				
			}
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Builds a redirect URL for the user and loads it in an invisible WebView with JavaScript
	 * enabled. The activity is exposed to the page as "android", so the page can call
	 * LoginJsNotify. The load is posted to mhandler so it runs on the main thread.
	 */
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void LoadMember(UserInfo user) {
		String version = getResources().getString(R.string.version);
		String webUrl = NethospitalUtil.redirect(this, user,stHospital.getMobileSiteUrl(), version);	
		mWebView = new WebView(this);
	    mWebView.setWebViewClient(new webViewClient());	    
	    mWebView.setVisibility(View.INVISIBLE);
	    mWebView.getSettings().setJavaScriptEnabled(true);	    
		mWebView.addJavascriptInterface(this, "android"); 
		
		 mhandler.post(new Runnable() {
	            @Override
	            public void run() {
	            	mWebView.loadUrl(webUrl);
	            }
	        });
		 Logcat.i(TAG, webUrl);
	}
	
	/**
	 * Returning true from shouldOverrideUrlLoading stops the WebView from following navigations,
	 * so it stays on the page loaded by LoadMember.
	 */
	class webViewClient extends WebViewClient {
		@Override
		 public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return true;
		 }
		@Override
		public void onPageFinished(WebView view, String url) {
			    super.onPageFinished(view, url);
		 }
	}
	
	
	
	@JavascriptInterface
	public void LoginJsNotify(String result){
		Logcat.i(TAG, "LoginJsNotify result =" + result);
		ServerInfo serverInfo = new ServerInfo();
		int iSuccess;
		iSuccess = NethospitalUtil.parseJosnServerInfo(result, stHospital.getHospitalID(), this);
		
		if (iSuccess == 0) {
			
			serverInfo = ToolHelp.getInstance(this).getServerInfo();
			// Marks the user as bound with auto login, then stores it in ToolHelp and replaces the
			// stored user table with this single user.
			userinfo.setiBind(1); // 设备已绑定标志
			userinfo.setiHospitalID(stHospital.getHospitalID());
			userinfo.setiAutoLoad(1); // 自动登录标志
			userinfo.setStrXYSAccount(ToolHelp.getInstance(this)
					.getPhoneNum()); // 小优算账号，为当前手机号码
			if (serverInfo != null) {

				// The token string must parse as an integer; Integer.valueOf throws
				// NumberFormatException otherwise.
				userinfo.setiXYSToken(Integer.valueOf(serverInfo.getToken()));
			
			}

			ToolHelp.getInstance(this).setHospitalInfo(stHospital);
			ToolHelp.getInstance(this).setUserInfo(userinfo);
			// 用户添加或取代数据库表UserIofno
			
			UserInfoManager usermanager = new UserInfoManager(this);
			usermanager.deleteUserInfoForAccount(); // 清空用户表数据
			usermanager.saveUserInfo(userinfo); // 当前登录用户数据信息
			
			// 判断是否切换医院，确定是否调用zip下载逻辑操作
			String currName = NethospitalUtil.getUrl(this, 103);
			if (currName.equals(stHospital.getProjectCode())) // 存在该医院信息
			{
				NethospitalUtil.saveUrl(this, 103, stHospital.getProjectCode());
				dialog.dismiss();
				if (manager != null) {
					manager.stop();
				}
				// Broadcasts to the message receiver action, opens MySubscriptionActivity, shows a
				// toast with the member's name and closes this screen.
				Intent msgIntent = new Intent("MessageActivity.MsgBroadCastReceiver");
				sendBroadcast(msgIntent);
				
				// 我的小优页面
				Intent intent = new Intent(this, MySubscriptionActivity.class);
				startActivity(intent);
				if (ToolHelp.getInstance(this).getUserInfo() != null) {
					Tools.DisplayToast(this,
							getResources().getString(R.string.member)
									+ ToolHelp.getInstance(this).getUserInfo()
											.getMemberName() + getResources().getString(R.string.healthcareload_page_bindmsg_one) , true);
				}
				finish();

			} else // 切换医院
			{
				if (manager != null) {
					manager.stop();
				}
				// The new project code is saved before the download starts; the finished download
				// is handled in mhandler case 10.
				NethospitalUtil.saveUrl(this, 103, stHospital.getProjectCode());
				asyncTask.execute();
			}

		}else {
			dialog.dismiss();
			Tools.DisplayToast(this, getResources().getString(R.string.healthcareload_page_bindmsg_six),false);
		}
	}

	// 登陆底层回调
	public class LoadHealthPlatFormCallBack implements IPlatFormCallBack {

		@Override
		public void OnMessage() {

		}

		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,
				int isRecvOK, byte[] recvData) {
			int iSuccess;
			// Two function codes are handled: 1502 is the bind reply and 20006 is the reply to the
			// stay-time upload sent in SuccessLogin. Other codes are ignored.
			if (funcCode == 1502) {
				iSuccess = NethospitalUtil.parseNetMessageSuccess(recvData);
				
				// Each failure dismisses the dialog and forwards its code. Both success results
				// keep the dialog open through sendMessageSucess; it is closed later in
				// LoginJsNotify or in case 10.
				switch (iSuccess) {
				case LOGIN_FAIL_NOT_EXIST:
					dialog.dismiss();
					mhandler.sendEmptyMessage(LOGIN_FAIL_NOT_EXIST); // 登陆失败
					break;
				case LOGIN_SUCCESS:
					sendMessageSucess(recvData,LOGIN_SUCCESS);
					break;
				case LOGIN_FAIL_INVALID:
					dialog.dismiss();
					mhandler.sendEmptyMessage(LOGIN_FAIL_INVALID); // 用户被冻结或账户无效
					break;
				case LOGIN_FAIL_PASSWORD_ERROR:
					dialog.dismiss();
					mhandler.sendEmptyMessage(LOGIN_FAIL_PASSWORD_ERROR); // 密码错误
					break;
				case LOGIN_FAIL_GETUSERINFO_ERROR:
					dialog.dismiss();
					mhandler.sendEmptyMessage(LOGIN_FAIL_GETUSERINFO_ERROR); // 获取用户详情失败
					break;
				case LOGIN_FAIL_NEED_VERIFY_NAME:
			        dialog.dismiss();	// 提供姓名验证
			        mhandler.sendEmptyMessage(LOGIN_FAIL_NEED_VERIFY_NAME);
			        break;
				case LOGIN_FAIL_VERIFY_NAME_FAIL:
					dialog.dismiss();	 // 验证姓名失败
			        mhandler.sendEmptyMessage(LOGIN_FAIL_VERIFY_NAME_FAIL);
			        break;
				case LOGIN_SUCCESS_NEED_UPGRADE:
					  dialog.dismiss();  // 身份验证通过，需要升级密码
					  // Parsed here so the message can carry the user object to the handler.
					  UserInfo userinfo = NethospitalUtil.parseJosnUserInfo(recvData);
         	          Message message = mhandler.obtainMessage();
         	          message.what = LOGIN_SUCCESS_NEED_UPGRADE;
         	          message.obj = userinfo;
                      message.sendToTarget();
				      break;	
				case LOGIN_SUCCESS_VERIFY_PHONE:
					    sendMessageSucess(recvData,LOGIN_SUCCESS_VERIFY_PHONE);
					   break;
				default:
					dialog.dismiss();
					mhandler.sendEmptyMessage(OTHERERROR_FAILE); // 其它异常,登录失败
					break;
				}

			}else if(20006 == funcCode){
				int backCode = NethospitalUtil.getUploadCode(recvData);
				if (backCode == 0) {
					Logger.i(TAG, "登陆成功上传停留记录 成功"+backCode);
					
				} else {
					Logger.i(TAG, "登陆成功上传停留记录 失败"+backCode);
					
				}
			}
		}

		/**
		 * Stamps the record with hospital and date, then forwards the raw reply with a Bundle
		 * holding visittime as "visitime" and the current time as "staytime"; SuccessLogin turns
		 * these into a duration.
		 */
		private void sendMessageSucess(byte[] recvData,int msgWhat) {
			stUserLoadInfo.setiHospitalID(stHospital.getHospitalID());
			stUserLoadInfo.setLoadDate(new Date());
			Logger.i("getiSave", "getiSave" + stUserLoadInfo.getiSave());
			Message msg = Message.obtain();
			msg.what = msgWhat;
			long visitime = visittime;
			long leavetime = System.currentTimeMillis();
			Bundle bundle = new Bundle();
			bundle.putLong("visitime", visitime);
			bundle.putLong("staytime", leavetime);
			msg.setData(bundle);
			msg.obj = recvData;
			mhandler.sendMessage(msg);
			
		}

		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode,
				long sendStatus) {
			// Every send dismisses the dialog. A status other than 11111 posts message -1, which
			// shows the generic failure toast.
			dialog.dismiss();
			if(sendStatus != 11111)
				mhandler.sendEmptyMessage(-1);
		}
	}

	/**
	 * Confirming writes testMode true to LoadSetting, stops manager, finishes, closes the tracked
	 * activities and ends the process with System.exit(0). Cancelling only closes the dialog.
	 */
	private void showTestMode() {
		final DialogBox dialogBox = new DialogBox(this,
				0);
		dialogBox.setTitle(getResources().getString(R.string.prompt));
		dialogBox.setMessage(getResources().getString(R.string.testmode));
		dialogBox.getClickedState(new DialogBox.OnStateListener() {

			@Override
			public void OnClick(String clickedButton) {
				if (clickedButton.equals("PositiveButton")) {
					LoadSetting.edit().putBoolean("testMode", true).commit();
					dialogBox.Close();

					if (manager != null) {
						manager.stop();
					}
					finish();
					MobclickAgent.onKillProcess(LoadHealthCenterActivity.this);
					((NetHospitalBaseApplication) getApplication()).exit(null);
					System.exit(0);

				} else {
					dialogBox.Close();
				}
			}
		});

		// Hides the dialog's button number 2, leaving only the other buttons.
		dialogBox.setBtnVisible(2, View.GONE);

		dialogBox.show();
	}
	
	@SuppressLint("HandlerLeak")
	private final Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_SUCCESS:
				Logcat.i(TAG, "===========登录成功=============");
				SuccessLogin(msg); // 登陆成功
			    break;
			case LOGIN_FAIL_NOT_EXIST:
				Logcat.i(TAG, "===========登录失败，帐号不存在=============");
				Tools.DisplayToast(LoadHealthCenterActivity.this,
						getResources().getString(R.string.healthcareload_page_bindmsg_two), false);
				break;
			case LOGIN_FAIL_INVALID:
				Logcat.i(TAG, "===========登录失败，会员冻结或无效=============");
				Tools.DisplayToast(LoadHealthCenterActivity.this,
						getResources().getString(R.string.healthcareload_page_bindmsg_three), false);
				break;
			case LOGIN_FAIL_PASSWORD_ERROR:
				Logcat.i(TAG, "===========登录失败，密码错误=============");
				Tools.DisplayToast(LoadHealthCenterActivity.this,
						getResources().getString(R.string.healthcareload_page_bindmsg_four), false);
				break;
			case LOGIN_FAIL_GETUSERINFO_ERROR:
				Logcat.i(TAG, "===========登录失败，获取用户详细信息报错=============");
				Tools.DisplayToast(LoadHealthCenterActivity.this,
						getResources().getString(R.string.healthcareload_page_bindmsg_five), false);
				break;
			// Opens UpdateAccountActivity to ask for a name under request 900; onActivityResult
			// then resends the bind request with that name.
			case LOGIN_FAIL_NEED_VERIFY_NAME:
				Logcat.i(TAG, "===========登录失败，帐号异常，需要提供姓名验证=============");
				Intent Updateintent = new Intent(LoadHealthCenterActivity.this, UpdateAccountActivity.class);
				Updateintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				LoadHealthCenterActivity.this.startActivityForResult(Updateintent, 900);
				break;
			case LOGIN_FAIL_VERIFY_NAME_FAIL:
				Logcat.i(TAG, "===========登录失败，帐号姓名验证失败=============");
				Tools.DisplayToast(LoadHealthCenterActivity.this,
						getResources().getString(R.string.healthcareload_page_bindmsg_failg), false);
				// The rejected name is cleared before the verification screen opens again.
				MemberName = "";
				Intent reUpdateintent = new Intent(LoadHealthCenterActivity.this, UpdateAccountActivity.class);
				reUpdateintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				LoadHealthCenterActivity.this.startActivityForResult(reUpdateintent, 900);
				break;
			case LOGIN_SUCCESS_NEED_UPGRADE:
				Logcat.i(TAG, "===========登录验证通过，需要升级帐号密码=============");
			    UserInfo userinfo = (UserInfo) msg.obj;
			    
			    Intent SettingUpdateintent = new Intent(LoadHealthCenterActivity.this,
						SettingUpdateAccountActivity.class);
				// The account and user id come from the UserInfo that OnReceive parsed for this
				// result.
				SettingUpdateintent.putExtra("editAccount", userinfo.getStrMemberAccount());
				SettingUpdateintent.putExtra("PatientId",userinfo.getiUserID());
				SettingUpdateintent.putExtra("HospitalInfo", stHospital);
				startActivityForResult(SettingUpdateintent, 1000);			
			break;
			
			case LOGIN_SUCCESS_VERIFY_PHONE:
				    Logcat.i(TAG, "===========登录成功,需要进一步验证手机号码=============");
				    SuccessLogin(msg); // 登陆成功
				    break;
			case -1:
				Logcat.i(TAG, "===========出现其它异常，登录失败=============");
				Tools.DisplayToast(LoadHealthCenterActivity.this,
						getResources().getString(R.string.healthcareload_page_bindmsg_six), false);
			break;
			// Tells other screens that the download finished, with this hospital's id, then closes
			// the dialog and stops manager. This case does not finish the activity.
			case 10: //登陆之后更新包下载完成
				Intent intent = new Intent("NetHospitalMainActivity.IdentityZip.DownOver");
				intent.putExtra("HospitalID", ToolHelp.getInstance(LoadHealthCenterActivity.this).getHospitalInfo().getHospitalID());
	            sendBroadcast(intent);
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				if (manager != null) {
					manager.stop();
				}
				break;
			default:
				Tools.DisplayToast(LoadHealthCenterActivity.this,
						getResources().getString(R.string.healthcareload_page_bindmsg_six), false);
				break;

			}
		}
	};

	/**
	 * userinfo must be parsed here, before LoadMember, because LoginJsNotify reads it when the
	 * page calls back.
	 */
	private void SuccessLogin(Message msg) {
		List<PageMonitor> pageMonitorList = new ArrayList<PageMonitor>();
		byte[] recvData = (byte[]) msg.obj;
		userinfo = NethospitalUtil.parseJosnUserInfo(recvData);
		userinfo.setiHospitalID(stHospital.getHospitalID());
        String fullName =userinfo.getMemberName();
        stUserLoadInfo.setFullName(fullName);
		// The saved record and the three preferences below are what onCreate reads to prefill the
		// next visit.
		userLoadRecordMananger.saveUserLoadRecord(stUserLoadInfo);
		preferences.edit().putString("account", stUserLoadInfo.getAccount())
				.commit();
		preferences.edit().putInt("HospitalID", stUserLoadInfo.getiHospitalID())
				.commit();
		preferences.edit().putInt("isSave", stUserLoadInfo.getiSave()).commit();
		AccountLogout accountLogout = new AccountLogout(this);
		accountLogout.setBoolean(false);
		Logcat.i(TAG, stUserLoadInfo.toString());
		Bundle bundle = msg.getData();
		long visitime = bundle.getLong("visitime", 0);
		long staytime = bundle.getLong("staytime", 0);
		// Both times are formatted and passed to getTimeSimpleDate, whose result replaces
		// staytime, so the uploaded value is a duration rather than the end time.
		String startCurrentTime = Util.formatDate(new Date(visitime));

		String endCurrentTime = Util.formatDate(new Date(staytime));

		staytime = Tools.getTimeSimpleDate(startCurrentTime, endCurrentTime);

		PageMonitor pageMonitor = new PageMonitor(this);

		pageMonitor.setVisittime(visitime);
		pageMonitor.setStaytime(staytime);
		pageMonitor.setHospitalID(userinfo.getiHospitalID());
		pageMonitor.setPagetitle("APP登陆");
		pageMonitor.setUrl("//app/login");
		pageMonitor.setPhoneNumber(ToolHelp.getInstance(this).getPhoneNum());
		pageMonitorList.add(pageMonitor);
		if(pageMonitorList!=null&&pageMonitorList.size()>0 ){
			
			// A single PageMonitor is uploaded with function code 20006; OnReceive only logs the
			// reply.
			byte[] data = NethospitalUtil.jsonUpLoadStayTime(pageMonitorList);
			manager.send(-1, 0, 20006, 0, data);
		}
		LoadMember(userinfo);
	}

	/**
	 * 当Activity被销毁的时候的操作
	 */
	@Override
	protected void onDestroy() {
		// Dismisses the dialog and stops manager, which covers exits through paths that did not
		// stop it themselves.
		if (dialog != null){
		    dialog.dismiss();
		}
		if (manager != null) {
			manager.stop();
		}
		super.onDestroy();
	}

}
