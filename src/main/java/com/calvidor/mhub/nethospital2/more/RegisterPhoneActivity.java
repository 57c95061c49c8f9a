/*
 * Runs the phone-number step of registration against the hospital's mobile service. The user
 * enters a number and optionally picks a region, requests an authcode (function 1503), then
 * submits it for verification (function 1504). mPlatFormCallBack turns each server reply into a
 * CODE_ message for mHandler, which shows a toast and, on a verified code or when the server has
 * no authcode step, opens RegisterMemberInfoActivity. When that page returns OK, the account and
 * password it sends back are passed on to this activity's caller. mProgressDialog is shown before
 * each request and dismissed by the callback, and mWebMananger runs from onCreate until onDestroy.
 */
package com.calvidor.mhub.nethospital2.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.account.CountryActivity;
import com.calvidor.mhub.nethospital2.bean.PhotoInformation;
import com.calvidor.mhub.nethospital2.lib.Manager.HospitalInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.umeng.analytics.MobclickAgent;

public class RegisterPhoneActivity extends Activity {

	protected static final String TAG = LogConsts.TAG_PREFIX+"RegisterPhoneActivity";
	
	private static final int REQUEST_CODE_COUNTRY = 1000; // 地区请求码
	
	private static final int FUNCODE_GET_AUTHCODE = 1503; // 获取授权码
	
	private static final int FUNCODE_VERIFY_AUTHCODE = 1504; // 验证授权码
	
	/**
	 * The CODE_ values are only the `what` of messages posted to mHandler; OnReceive maps each
	 * server errCode onto one of them, so a server code and a CODE_ value with the same number
	 * need not mean the same thing.
	 */
	private static final int CODE_GET_SUCCESS = 0; // 获取授权码成功
	
	private static final int CODE_NO_AUTHCODE = 1; // 无授权码（直接执行服务端的注册流程）
	
	private static final int CODE_GET_ERROR = 2; // 获取授权码失败
	
	private static final int CODE_VERIFY_SUCCESS = 10; // 验证授权码成功
	
	private static final int CODE_VERIFY_FAIL = 11; // 验证授权码失败
	
	private static final int CODE_TIME_OUT = 12; // 超时或失败次数太多
	
	private static final int CODE_GET_SPACE_SHORT = 3; // 请求间隔太短
	
	private static final int CODE_NET_FAIL = -2; // 网络请求错误
	
	private Context mContext = this;
	
	private WebMananger mWebMananger = null; // web管理器对象
	
	private HospitalInfoManager mHospitalInfoManager = null; // 医院信息管理器对象
	
	private CustomProgressDialog mProgressDialog = null; // 加载提示控件对象
	
	private Button btnSelectCountry = null; // 选择地区按钮对象
	
	private Button btnGetAuthcode = null; // 获取验证码按钮对象
	
	private EditText edtPhonenumber = null; // 输入手机号码
	
	private EditText edtAuthcode = null; // 输入验证码对象
	
	private Button btnNext = null; // 下一步按钮对象
	
	private int hospitalID = -1;
	
	/**
	 * Callbacks post empty messages here instead of touching the UI themselves, so the toasts and
	 * the activity launch run on the thread that built the activity.
	 */
	@SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CODE_GET_SUCCESS:{
				showToast(R.string.register_phone_get_success);
			}
				break;
			case CODE_NO_AUTHCODE:{
				showToast(R.string.register_phone_no_authcode);
				// No authcode step on the server is handled like a verified code: the flow goes
				// straight on to the member-info page.
				skipToRegisterInfoActivity();
			}
				break;
			case CODE_GET_ERROR:{
				showToast(R.string.register_phone_get_error);
			}
				break;
			case CODE_GET_SPACE_SHORT:{
				showToast(R.string.change_phone_authcode_space_short);
			}
				break;
			case CODE_VERIFY_SUCCESS:{
				showToast(R.string.register_phone_verify_success);
				skipToRegisterInfoActivity();
			}
				break;
			case CODE_VERIFY_FAIL:{
				showToast(R.string.register_phone_verify_fail);
			}
				break;
			case CODE_TIME_OUT:{
				showToast(R.string.register_phone_time_out);
			}
				break;
			case CODE_NET_FAIL:{
				showToast(R.string.register_request_fail);
			}
				break;
			}
		};
		
	};
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_register_phone_reback:{
				finish();
			}
				break;
			case R.id.btn_register_select_country:{
				// 选择国家或地区
				Intent countryIntent = new Intent(mContext,CountryActivity.class);
				startActivityForResult(countryIntent,REQUEST_CODE_COUNTRY);
			}
				break;
			case R.id.btn_register_get_authcode:{
				// 点击获取验证码按钮
				getAuthcode();
			}
				break;
			case R.id.btn_register_next:{
				// 点击下一步按钮
				verifyAuthcode();
			}
				break;
			}
		}
	};
	
	/**
	 * Attached only to edtAuthcode, so Next is enabled exactly while the authcode field holds
	 * text; the phone number is checked later in verifyAuthcode.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			String text = arg0.toString();
			if (text.length() != 0){
				btnNext.setEnabled(true);
				btnNext.setTextColor(getResources().getColor(R.color.cl_register_btn_text));
			}else{
				btnNext.setEnabled(false);
				btnNext.setTextColor(getResources().getColor(R.color.cl_register_bg));
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {
			
		}
	};
	
	private IPlatFormCallBack mPlatFormCallBack = new IPlatFormCallBack() {
		
		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
			// The dialog is dismissed on every send result; any lErrorCode other than 11111L is
			// reported to the user as a network failure.
			mProgressDialog.dismiss();
			if (lErrorCode != 11111L){
				// 网络请求失败
				mHandler.sendEmptyMessage(CODE_NET_FAIL);
			}
		}
		
		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData) {
			// OnSend may already have dismissed the dialog, hence the isShowing check.
			if (mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			int errCode = -1;
			// Get-authcode replies: 0 success, 1 server has no authcode step, 2 failure, 3
			// requests too close together; any other value posts nothing, so no toast appears.
			if (funcCode == FUNCODE_GET_AUTHCODE){
				// 获取授权码接口
				errCode = NethospitalUtil.parseNetMessageSuccess(recvData);
				if(errCode == 0){
					// 获取授权码成功
					mHandler.sendEmptyMessage(CODE_GET_SUCCESS);
				}else if(errCode == 1){
					// 当前服务器不支持获取验证码,跳转到“完善信息页面”
					mHandler.sendEmptyMessage(CODE_NO_AUTHCODE);
				}else if(errCode == 2){
					// 其他错误-获取授权码失败
					mHandler.sendEmptyMessage(CODE_GET_ERROR);
				}else if(errCode == 3){
					// 请求间隔太短
					mHandler.sendEmptyMessage(CODE_GET_SPACE_SHORT);
				}
			}else if(funcCode == FUNCODE_VERIFY_AUTHCODE){
				// 验证授权码
				errCode = NethospitalUtil.parseNetMessageSuccess(recvData);
				// Verify replies fold into three outcomes: 0 leads to the next page, -1 and 1 both
				// show the verify-fail toast, -2 and 2 both show the time-out toast.
				if(errCode == 0){
					// 验证授权码成功
					mHandler.sendEmptyMessage(CODE_VERIFY_SUCCESS);
				}else if(errCode == -1){
					// 兼容监控中心验证授权码失败
					mHandler.sendEmptyMessage(CODE_VERIFY_FAIL);
				}else if(errCode == -2){
					// 兼容监控中心授权码超时
					mHandler.sendEmptyMessage(CODE_TIME_OUT);
				}else if(errCode == 1){
					// 该授权码已失效
					mHandler.sendEmptyMessage(CODE_VERIFY_FAIL);
				}else if(errCode == 2){
					// 授权码错误次数太多
					mHandler.sendEmptyMessage(CODE_TIME_OUT);
				}
			}
		}
		
		@Override
		public void OnMessage() {
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_phone);
		
		// initNetAndData runs first so hospitalID and mWebMananger are set before any button can
		// trigger a request; mProgressDialog is created at the end of initView.
		initNetAndData();
		initView();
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
	 * 初始化网络和数据
	 */
	private void initNetAndData(){
		mWebMananger = new WebMananger(false, mPlatFormCallBack);
		mWebMananger.start();
		
		mHospitalInfoManager = new HospitalInfoManager(mContext);
		
		// Stays -1 when the caller passes no "hospitalID"; the value is used to look up the
		// service URL and is passed on to RegisterMemberInfoActivity.
		hospitalID = getIntent().getIntExtra("hospitalID", -1);
	}
	
	/**
	 * 初始化视图
	 */
	private void initView(){
		btnSelectCountry = (Button) findViewById(R.id.btn_register_select_country);
		btnGetAuthcode = (Button) findViewById(R.id.btn_register_get_authcode);
		edtPhonenumber = (EditText) findViewById(R.id.edt_register_phonenumber);
		edtAuthcode = (EditText) findViewById(R.id.edt_register_authcode);
		btnNext = (Button) findViewById(R.id.btn_register_next);
		// 视图监听
		findViewById(R.id.btn_register_phone_reback).setOnClickListener(mClickListener);
		btnSelectCountry.setOnClickListener(mClickListener);
		btnGetAuthcode.setOnClickListener(mClickListener);
		btnNext.setOnClickListener(mClickListener);
		edtAuthcode.addTextChangedListener(mTextWatcher);
		
		mProgressDialog = new CustomProgressDialog(mContext, R.style.loading_dialog);
	}
	
	/**
	 * 获取验证码
	 */
	private void getAuthcode(){
		String phoneNumber = edtPhonenumber.getText().toString().trim();
		if (phoneNumber == null || phoneNumber.equals("")){
			showToast(R.string.register_phone_is_null);
		}else{
			//验证手机号码是否合法
			String countryText = btnSelectCountry.getText().toString();
			// Relies on the button text containing "+": the part from the first "+" is compared,
			// e.g. "China+86" gives "+86", and only then must the number pass Tools.isMobile;
			// other regions skip the format check.
			if ((countryText.substring(countryText.indexOf("+")).equals("+86")) && !Tools.isMobile(phoneNumber)) {
				showToast(R.string.find_password_tips_8);
			}else{
				// Showing a dialog on an activity that is finishing is avoided; the request is
				// still sent.
				if (!isFinishing()) {
					mProgressDialog.show(false);
				}
				// 记录手机号码
				ToolHelp.getInstance(mContext).setPhoneNum(phoneNumber);
				// Takes the first HospitalInfo for hospitalID, so the lookup must return a
				// non-empty list.
				HospitalInfo hospitalInfo = (HospitalInfo) mHospitalInfoManager.getHospiatlInfo(hospitalID).get(0);
				String mobileSiteUrl = hospitalInfo.getMobileSiteUrl(); // 移动服务地址
				byte[] getAuthcodeData = NethospitalUtil.buildGetAuthcodeJson(phoneNumber);
				// Both requests use the same arguments apart from function code and payload;
				// OnReceive tells the replies apart by funcCode.
				mWebMananger.send(mobileSiteUrl, 0L, -1, 10, FUNCODE_GET_AUTHCODE, 0, getAuthcodeData);
			}
		}
	}
	
	/**
	 * 验证授权码
	 */
	private void verifyAuthcode(){
		String phoneNum = edtPhonenumber.getText().toString().trim();
		String authcode = edtAuthcode.getText().toString().trim();
		if (phoneNum == null || phoneNum.equals("")){
			showToast(R.string.register_phone_is_null);
		}else if(authcode == null || authcode.equals("")){
			showToast(R.string.register_authcode_is_null);
		}else{
			if (!isFinishing()) {
				mProgressDialog.show(false);
			}
			HospitalInfo hospitalInfo = (HospitalInfo) mHospitalInfoManager.getHospiatlInfo(hospitalID).get(0);
			String mobileSiteUrl = hospitalInfo.getMobileSiteUrl(); // 移动服务地址
			byte[] verifyAuthcodeData = NethospitalUtil.buildVerifyAuthcodeJson(phoneNum,authcode);
			mWebMananger.send(mobileSiteUrl, 0L, -1, 10, FUNCODE_VERIFY_AUTHCODE, 0, verifyAuthcodeData);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK){
			if (requestCode == REQUEST_CODE_COUNTRY){
				// 获取地区请求结果
				PhotoInformation photoInformation = (PhotoInformation) data.getSerializableExtra("PhotoInformation");
				if(photoInformation != null){
					String countyCode = photoInformation.getAreaName()+
							"+"+photoInformation.getAreaNumber();
					btnSelectCountry.setText(countyCode);
				}
			}else if(requestCode == 100){
				// 注册成功，销毁当前页面
				Intent intent = new Intent();
				// Request code 100 is the one used by skipToRegisterInfoActivity; the account and
				// password it returns are forwarded unchanged to this activity's caller.
				intent.putExtra("account", data.getStringExtra("account"));
				intent.putExtra("password", data.getStringExtra("password"));
				setResult(RESULT_OK, intent);
				Log.i(TAG, "Get account and password success!");
				finish();
			}
		}
	}
	
	/**
	 * 显示提示框
	 * @param resStr
	 */
	private void showToast(int resStr){
		Tools.displayToast(mContext, mContext.getResources().getString(resStr));
	}
	
	/**
	 * 跳转到详细信息页
	 */
	private void skipToRegisterInfoActivity(){
		// 跳转到完善信息页面
		Intent intent = new Intent(mContext,RegisterMemberInfoActivity.class);
		intent.putExtra("hospitalID", hospitalID);
		// Started for a result so onActivityResult can close this page once registration
		// completes.
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog if it exists and stops the WebMananger started in initNetAndData.
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
		mWebMananger.stop();
	}
}
