/*
 * Lets a logged-in user change their password. The confirm button validates both fields, shows a
 * progress dialog and, if the network is up, sends a JSON request through a WebMananger that
 * initView starts and onDestroy stops. Replies arrive in User_SetPassPlatFormCallBack, which reads
 * an error code for function 1406 and posts it to mhandler. The handler closes the dialog and
 * picks a toast by that code, and on success it reopens LoadHealthCenterActivity and finishes. The
 * checkbox switches both fields between masked and visible input.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class User_SetPassWordActivity extends Activity implements
		CompoundButton.OnCheckedChangeListener {
	private final static String TAG="User_SetPassWordActivity";
	private CheckBox cb_UserSetPass = null;
	private EditText et_old_password, et_new_password;
	private Button btn_usersetpassok = null, btn_user_Set_PasswordBack = null;
	private WebMananger manager = null;
	private User_SetPassPlatFormCallBack callback = null;
	private UserInfoManager usermanager=null;
	private CustomProgressDialog dialog=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) this.getApplication())
				.addActivity(User_SetPassWordActivity.this);
		setContentView(R.layout.user_set_password);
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

	private void initView() {
		usermanager=new UserInfoManager(this);
		dialog=new CustomProgressDialog(this, R.style.loading_dialog);
		callback = new User_SetPassPlatFormCallBack();
		// The manager is built with the callback, so the callback must exist first, and start()
		// here is paired with stop() in onDestroy.
		manager=new WebMananger(false, callback);
		manager.start();
		et_old_password = (EditText) findViewById(R.id.et_old_password);
		et_new_password = (EditText) findViewById(R.id.et_new_password);
		cb_UserSetPass = (CheckBox) findViewById(R.id.cb_UserSetPass);
		cb_UserSetPass.setOnCheckedChangeListener(this);
		btn_usersetpassok = (Button) findViewById(R.id.btn_usersetpassok);
		btn_usersetpassok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String oldpass=et_old_password.getText().toString().trim();
				String newpass=et_new_password.getText().toString().trim();
				// The empty checks run first and the six-character minimum second, so a new
				// password "abc" only gets the length toast and no request is sent.
				boolean isok=checkingSetPassInfo(oldpass,newpass);
				if (isok) {
					if(newpass.length()<6){
						Tools.DisplayToast(User_SetPassWordActivity.this, "新密码长度至少6位以上!", false);
					}else{
					// The dialog is not shown on a finishing activity, but the request still goes
					// out, and closeDialog tolerates a dialog that never opened.
					if(!User_SetPassWordActivity.this.isFinishing()){
						User_SetPassWordActivity.this.dialog.show();
					}
					sendCheckVerification(oldpass, newpass);
					}
				}
			}
		});
		btn_user_Set_PasswordBack = (Button) findViewById(R.id.btn_user_Set_PasswordBack);
		btn_user_Set_PasswordBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
/**
 * 检测输入框
 * @param oldpass 旧密码
 * @param newpass 新密码
 * @return 两者都不为空时返回true
 */
	private boolean checkingSetPassInfo(String oldpass, String newpass) {
		boolean falg=false;
		if(Util.isNullOrEmpty(oldpass)){
			Tools.displayToast(this, getResources().getString(R.string.old_password_tips));
		}else if(Util.isNullOrEmpty(newpass)){
			Tools.displayToast(this, getResources().getString(R.string.new_password_tips));
		}else{
			falg=true;
		}
		return falg;
	}

	/**
	 * 检查网络后发送修改密码请求
	 */
	private void sendCheckVerification(final String OldPassword,final String NewPassword) {
		boolean Check_ActiveNetworkInfo = Tools
				.isNetworkAvailable(User_SetPassWordActivity.this);
		// On the offline path no reply will ever arrive to close the dialog opened by the click
		// handler, so it is closed here.
		if (!Check_ActiveNetworkInfo) {
			closeDialog();
			Tools.isCheckoutNetwork(User_SetPassWordActivity.this,
					Check_ActiveNetworkInfo);
		} else {
			// Precondition: at least one bound user exists locally, since get(0) throws on an
			// empty list. The first user is stored as current so the reads below and
			// setPassWordBuildJsonParam see it.
			List<UserInfo> listuser=usermanager.getUserInfoByBindUser();
			ToolHelp.getInstance(this).setUserInfo(listuser.get(0));
			int userID = ToolHelp.getInstance(this).getUserInfo().getiUserID();
			String account = ToolHelp.getInstance(this).getUserInfo().getStrMemberAccount();
			final long Token = Tools.getToken(userID);
			 final byte[] data = setPassWordBuildJsonParam(account, OldPassword,NewPassword);
			final String strWebAddress=ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl();
			// The send is posted to mhandler instead of made inline, so it runs on a later pass of
			// that handler's message loop.
			mhandler.post(new Runnable() {
				@Override
				public void run() {
				// 1406 is the function code that OnReceive filters replies on.
				manager.send(strWebAddress, Token, -1,
						10, 1406, 0,
						data);	
				}
			});	
		}
	}
	/**
	 * 发送的json
	 * @param Account 账号
	 * @param OldPassword 旧密码
	 * @param NewPassword 新密码
	 * @return json数据，出错时为null
	 */
	public byte[] setPassWordBuildJsonParam(String Account, String OldPassword,
			String NewPassword) {
		JSONObject jsonObj = new JSONObject();
		byte[] bs = null;
		// The patient ID comes from the user stored in sendCheckVerification, so this method
		// relies on being called after that step.
		int userID = ToolHelp.getInstance(this).getUserInfo().getiUserID();// 用户ID
		try {
			jsonObj.put("Account", Account);
			jsonObj.put("OldPassword", OldPassword);
			jsonObj.put("NewPassword", NewPassword);
			jsonObj.put("PatientId", userID);
			bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bs;
	}

	private class User_SetPassPlatFormCallBack implements IPlatFormCallBack {

		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,
				int subCmd, byte[] recvData) {
			// Replies for other function codes are ignored. The error code travels as the
			// message's what field, so mhandler, bound to the thread that created the activity,
			// does all UI work.
			if (funcCode == 1406) {
				int errorCode = 0;
				errorCode = NethospitalUtil.getVerification(recvData);
				// Both branches forward the code unchanged and differ only in their log line.
				if (errorCode == 0) {
					mhandler.sendEmptyMessage(errorCode);
					Logger.i(TAG, errorCode + "--用户修改密码成功");
				} else  {
					mhandler.sendEmptyMessage(errorCode);
					Logger.i(TAG, errorCode + "--用户修改密码失败");
				}
			}
		}
		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode,
				long lErrorCode) {

		}
		@Override
		public void OnMessage() {

		}
	}

	/**
	 * 根据checkbox 改变状态改变密码是否密文或者明文
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both fields always receive the same input type, so they are masked or shown together.
		if (isChecked) {
			et_old_password.setInputType(0x90);
			et_new_password.setInputType(0x90);
		} else {
			et_old_password.setInputType(0x81);
			et_new_password.setInputType(0x81);
		}
	}
	private Handler mhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Code 0 means success, 1, 2 and 3 map to their own toasts, and any other value gets a
			// generic reset error. Every branch closes the dialog first.
			switch (msg.what) {
			case 0:
				closeDialog();
				Tools.DisplayToast(User_SetPassWordActivity.this, User_SetPassWordActivity.this.getResources().getString(R.string.change_password_successfully), true);
				Intent it=new Intent(User_SetPassWordActivity.this,LoadHealthCenterActivity.class);
				// CLEAR_TOP removes the screens above an existing LoadHealthCenterActivity in the
				// back stack instead of stacking a new copy on top.
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("HospitalInfo", ToolHelp.getInstance(User_SetPassWordActivity.this).getHospitalInfo());
				User_SetPassWordActivity.this.startActivity(it);
				User_SetPassWordActivity.this.finish();
				break;
			case 1:
				closeDialog();
				Tools.DisplayToast(User_SetPassWordActivity.this, User_SetPassWordActivity.this.getResources().getString(R.string.reset_password_interface_exception), false);
				break;
			case 2:
				closeDialog();
				Tools.DisplayToast(User_SetPassWordActivity.this, User_SetPassWordActivity.this.getResources().getString(R.string.the_old_password_is_incorrect), false);
				break;
			case 3:
				closeDialog();
				Tools.DisplayToast(User_SetPassWordActivity.this, User_SetPassWordActivity.this.getResources().getString(R.string.length_limit), false);
				break;
			default:
				closeDialog();
				Tools.DisplayToast(User_SetPassWordActivity.this, User_SetPassWordActivity.this.getResources().getString(R.string.the_reset_exception), false);
				break;
			}
			
		}
	};
	/**
	 * 关闭对话框
	 */
	private void closeDialog() {
		// The guard makes this callable whether or not the dialog was shown, for example when the
		// activity was already finishing at click time.
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(manager!=null){
			manager.stop();
		}
		super.onDestroy();
	}
}
