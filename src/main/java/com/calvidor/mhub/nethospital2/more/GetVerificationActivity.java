/*
 * Drives the password-recovery step where the user receives an SMS code and submits it. On
 * creation it reads a FindPasswordInfo from the launching intent, starts a WebMananger whose
 * callback receives server replies, shows the masked phone number and immediately runs a 90-second
 * countdown on the resend button. The resend and next buttons post requests with function codes
 * 1402 and 1403 through mhandler. The callback turns each reply's error code into a handler
 * message, adding 100 for 1402 replies. handleMessage then closes the progress dialog and either
 * opens RestPassWordActivity, restarts the countdown, shows a toast or finishes; onDestroy stops
 * the manager.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.FindPasswordInfo;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.CountDownTime;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取验证码界面
 */
public class GetVerificationActivity extends Activity implements View.OnClickListener,TextWatcher{

	//定义
	private static final String TAG = "GetVerificationActivity";
	//定义控件
	private Button btn_VerificationBack = null;
	private TextView tv_authcodeByPhone = null;
	private EditText et_verificationCode = null;
	private Button btn_getVerification = null;
	private Button btn_verification_next = null;
	//定义倒计时时间
	final int millisUntilFinished = 90 * 1000;
	//定义倒计时间隔
	final int countDownInterval = 1 * 1000;
	//进度对话框
	private CustomProgressDialog dialog;
	//找回密码bean实体
	private FindPasswordInfo fpi = null;
	//网络管理类对象
	private WebMananger manager = null;
	//网络管理的回调对象
	private GetVerificationPlatFormCallBack callback = null;
	
	private UserInfoManager usermanager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.getverification);
		initView();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG); 
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG); 
		MobclickAgent.onResume(this);
	}

	/**
	 * 初始化界面
	 */
	private void initView(){
		
		//用户信息管理类对象
		usermanager = new UserInfoManager(this);
		//初始化对话框
		dialog = new CustomProgressDialog(this, R.style.loading_dialog);

		/** 获得接口传参的实体对象 */
		boolean isFindPassWordInfo = getIntent().getExtras().containsKey("FindPasswordInfo");
		// Callers must supply the FindPasswordInfo extra, because the rest of initView and both
		// request buttons read fpi for the mobile number and the process key.
		if(isFindPassWordInfo){
			fpi = (FindPasswordInfo) getIntent().getExtras().getSerializable("FindPasswordInfo");
		}
		//初始化回调对象
		callback = new GetVerificationPlatFormCallBack();
		//初始化网络管理对象
		manager = new WebMananger(false, callback);
		// The manager is started here before any button can send through it, and it is stopped
		// again in onDestroy.
		manager.start();

		//初始化控件
		btn_VerificationBack = (Button) findViewById(R.id.btn_VerificationBack);
		tv_authcodeByPhone = (TextView) findViewById(R.id.tv_authcodeByPhone);
		et_verificationCode = (EditText) findViewById(R.id.et_verificationCode);
		// The watcher's afterTextChanged enables the next button only while the code field has
		// text.
		et_verificationCode.addTextChangedListener(this);
		btn_getVerification = (Button) findViewById(R.id.btn_getVerification);
		btn_verification_next = (Button) findViewById(R.id.btn_verification_next);

		//获得传递过来的实体中的手机号码
		String strPhoneNum = fpi.getMobile();
		//验证手机号的合法性
		if(Tools.isMobile(strPhoneNum)){
			// Masks the middle digits for display, for example 12345678901 becomes 123****8901.
			strPhoneNum = getPhoneNum(strPhoneNum);
			tv_authcodeByPhone.setText(strPhoneNum);
		}else{
			Tools.DisplayToast(GetVerificationActivity.this, "手机号无效！您的手机将无法收到验证码？", false);
		}

		//对按钮进行监听
		btn_VerificationBack.setOnClickListener(this);
		btn_getVerification.setOnClickListener(this);
		btn_verification_next.setOnClickListener(this);

		//显示正在发送验证码运行90S的倒计时按钮
		startCountDownTimeCode();
	}

	//关闭进度对话框事件
	private void closeDialog() {
		// The guard lets every handler branch and every no-network path call this whether or not
		// the dialog was actually shown.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
    
	/** 验证码 */
	private void startCountDownTimeCode() {
		/** 设置发送验证码的按钮 不可编辑 */
		btn_getVerification.setEnabled(false);
		btn_getVerification.setTextColor(getResources().getColor(R.color.black));
		// 90000 ms total with 1000 ms ticks gives 90 ticks; the timer receives the resend button,
		// which was disabled just above.
		CountDownTime myCount = new CountDownTime(millisUntilFinished, countDownInterval);
		myCount.setBtn_authcode(btn_getVerification);
		myCount.setmContext(GetVerificationActivity.this);
		myCount.start();
	}

	//点击事件
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			//点击按钮关闭按钮
			case R.id.btn_VerificationBack:
				finish();
				break;
				//点击次发送获得验证码事件
			case R.id.btn_getVerification:
				// Showing a dialog on a finishing activity is skipped, but the request below is
				// still sent.
				if (!isFinishing()) {
					dialog.show();
				}
				//密钥
				String ProcessKey = fpi.getProcessKey();
				// Resending needs only the process key from the recovery info; the reply comes
				// back under function code 1402.
				sendProcessKeyData(ProcessKey);
				break;
				//点击按钮检查验证码事件
			case R.id.btn_verification_next:
				//密钥
				String Process_Key = fpi.getProcessKey();
				//验证码
				String ValidCode = et_verificationCode.getText().toString().trim();
				//非空判断
				if(ValidCode == null || ValidCode.equals("")){
					// An empty code returns before the dialog is shown, so no request is made.
					Tools.DisplayToast(this, getResources().getString(R.string.msg_inputnotnull), false);
					return;
				}
				if (!isFinishing()) {
					dialog.show();
				}
				sendCheckVerification(Process_Key,ValidCode);
				break;
		}
	}

	/**
	 * 发送获得验证码对象
	 * @param ProcessKey
	 */
	private void sendProcessKeyData(String ProcessKey) {
		// 检查网络状态
		boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(this);
		// 检查网络
		if (!Check_ActiveNetworkInfo) {
			// 检查网络
			Tools.isCheckoutNetwork(this, Check_ActiveNetworkInfo);
			// Closes the dialog that onClick may have just shown, since no reply will arrive to
			// close it.
			closeDialog();
		} else {
			// 获得JSON参数
			final byte[] data = getProcessKeyBuildJsonParam(ProcessKey);
			// 获得web地址
			final String strWebAddress = ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl();
			// 发送
			mhandler.post(new Runnable() {
				@Override
				public void run() {
					// Function code 1402 is what OnReceive matches to route the reply; the request
					// is posted to mhandler, so it runs on the handler's thread.
					manager.send(strWebAddress,
							0L, -1, 10,
							1402, 0,
							data);
				}
			});
		}
	}

	/**
	 * 发送检查验证码对象
	 * @param ProcessKey
	 */
	private void sendCheckVerification(String ProcessKey,String ValidCode) {
		// 检查网络状态
		boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(this);
		// 检查网络
		if (!Check_ActiveNetworkInfo) {
			// 检查网络
			Tools.isCheckoutNetwork(this, Check_ActiveNetworkInfo);
			closeDialog();
		} else {
			// 获得JSON参数
			final byte[] data = getCheckVerification(ProcessKey,ValidCode);
			// 获得web地址
			final String strWebAddress = ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl();
			// 发送
			mhandler.post(new Runnable() {
				@Override
				public void run() {
					// Function code 1403 marks this as the code check, which OnReceive routes
					// without the 100 offset.
					manager.send(strWebAddress,
							0L, -1, 10,
							1403, 0,
							data);
				}
			});
		}
	}


	/**
	 * 获得json数据:ProcessKey
	 * @param ProcessKey 获得验证码密钥
	 * @return
	 */
	public byte[] getProcessKeyBuildJsonParam(String ProcessKey){
		JSONObject jsonObj = new JSONObject();
		byte[] bs;
		try {
			jsonObj.put("ProcessKey", ProcessKey);
			// The payload is {"ProcessKey": key} serialized and converted to bytes by
			// NethospitalUtil; on JSONException the method returns null.
			bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			bs = null;
		}
		return bs;
	}

	/**
	 *  发送检查验证码对象
	 * @param ProcessKey
	 * @param ValidCode
	 * @return
	 */
	public byte[] getCheckVerification(String ProcessKey,String ValidCode){
		JSONObject jsonObj = new JSONObject();
		byte[] bs;
		try {
			jsonObj.put("ProcessKey", ProcessKey);
			// Both the process key and the entered code are sent in one JSON object, in the same
			// byte form as the resend request.
			jsonObj.put("ValidCode", ValidCode);
			bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			bs = null;
		}
		return bs;
	}

	/**
	 * 排版手机号
	 * @param strPhoneNum
	 * @return
	 */
	public String getPhoneNum(String strPhoneNum){
		String strfront;
		String strlast;
		// Input shorter than 11 characters yields an empty label; longer input keeps only
		// characters 0-2 and 7-10, so anything past index 10 is dropped.
		if(strPhoneNum.length() < 11){
			return "";
		}else{
			strfront = strPhoneNum.substring(0, 3);
			strlast = strPhoneNum.substring(7,11);
			return strfront + "****" + strlast;
		}
	}

	/**
	 * 此方法中是处理找回密码接口接收到的数据
	 */
	private Handler mhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Codes 0 to 3 come from the 1403 check and codes 100 to 103 from the 1402 send (error
			// 0 to 3 plus 100); every branch first closes the progress dialog.
			switch (msg.what){
				case 0:
					closeDialog();
					// The same recovery info is forwarded so the reset screen can reuse the
					// process key and phone number.
					Intent intent = new Intent(GetVerificationActivity.this, RestPassWordActivity.class);
					//附加传递控件
					intent.putExtra("FindPasswordInfo", fpi);
					//跳转到修改密码类
					startActivity(intent);
					break;
				case 1:
					closeDialog();
					Tools.DisplayToast(GetVerificationActivity.this, getResources().getString(R.string.checking_toast_tips_1), false);
					break;
				case 2:
					closeDialog();
					Tools.DisplayToast(GetVerificationActivity.this, getResources().getString(R.string.checking_toast_tips_2), false);
					break;
				case 3:
					closeDialog();
					Tools.DisplayToast(GetVerificationActivity.this, getResources().getString(R.string.checking_toast_tips_3), false);
					break;
				// Code 100 means the SMS was sent, so the countdown is restarted to block
				// resending for another 90 seconds.
				case 100:
					closeDialog();
					Tools.DisplayToast(GetVerificationActivity.this, getResources().getString(R.string.checking_toast_tips_4), true);

					//验证码已发送，进行倒计时
					startCountDownTimeCode();
					break;
				case 101:
					closeDialog();
					Tools.DisplayToast(GetVerificationActivity.this, getResources().getString(R.string.checking_toast_tips_5), false);
					break;
				case 102:
					closeDialog();
					Tools.DisplayToast(GetVerificationActivity.this, getResources().getString(R.string.checking_toast_tips_7), false);
					break;
				case 103:
					closeDialog();
					Tools.DisplayToast(GetVerificationActivity.this, getResources().getString(R.string.checking_toast_tips_6), false);
					// Code 103 ends this screen after the toast, returning the user to the
					// previous step.
					finish();
					break;
				// Covers any unlisted code, for example a 1402 reply with error 4, which arrives
				// as 104.
				default:
					closeDialog();
					Tools.DisplayToast(GetVerificationActivity.this, getResources().getString(R.string.checking_toast_tips_8), false);
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		if(manager != null){
			manager.stop();
		}
		super.onDestroy();
	}

	//自定义网络管理的回调类
	public class GetVerificationPlatFormCallBack implements IPlatFormCallBack {

		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode,
						   long lErrorCode) {
		}

		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,
							  int subCmd, byte[] recvData) {
			// funcCode matches the code given to manager.send, telling a resend reply from a check
			// reply.
			if (funcCode == 1402) {
				int errorCode = NethospitalUtil.getVerification(recvData);
				if (errorCode == 0) {
					//发验证码成功
					mhandler.sendEmptyMessage(errorCode+100);
					Logger.i(TAG,(errorCode+100)+"--发验证短信接口成功");
				} else {
					//发验证码失败
					mhandler.sendEmptyMessage(errorCode+100);
					Logger.i(TAG,(errorCode+100)+"--发验证短信接口失败");
				}
			}else if (funcCode == 1403) {
				int errorCode = NethospitalUtil.getVerification(recvData);
				if (errorCode == 0) {
					//验证码正确
					mhandler.sendEmptyMessage(errorCode);
					Logger.i(TAG,errorCode+"--检查验证码接口成功");
				} else {
					//验证码错误
					mhandler.sendEmptyMessage(errorCode);
					Logger.i(TAG,errorCode+"--检查验证码接口失败");
				}
			}
		}
		@Override
		public void OnMessage() {
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		String textChanged = s.toString();
		// Any non-empty text enables the button with white text; clearing the field disables it
		// and turns the text gray.
		if(textChanged != null && !textChanged.equals("") && textChanged.length()>0){
			btn_verification_next.setEnabled(true);
			btn_verification_next.setTextColor(getResources().getColor(R.color.white));
		}else{
			btn_verification_next.setEnabled(false);
			btn_verification_next.setTextColor(getResources().getColor(R.color.gray));
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
}
