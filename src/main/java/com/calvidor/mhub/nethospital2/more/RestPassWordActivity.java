/*
 * Sets a new password for an account reached through the find-password flow. The caller passes a
 * FindPasswordInfo holding the account and a ProcessKey; the account is shown, and the typed
 * password must be non-empty and at least 6 characters. The ProcessKey and password are sent as
 * JSON with function 1404 to the hospital's mobile site URL. RestPassWordPlatFormCallBack passes
 * the parsed reply code straight to mhandler as the message `what`. There, 0 opens
 * LoadHealthCenterActivity and finishes this page, while other codes show an error toast.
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
import com.calvidor.mhub.nethospital2.util.Tools;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class RestPassWordActivity extends Activity implements CompoundButton.OnCheckedChangeListener{
	
	private static final String TAG = "RestPassWordActivity";
	/**
	 * Passed as the fourth argument of every send call from this screen.
	 */
	private static final int RESETPASS_REGISTER = 10;
	private CustomProgressDialog dialog;
	
	private Button btn_resetpasswourdBack = null;
	private Button btn_reset_password = null;
	private TextView tv_reset_account = null;
	private EditText et_reset_newPassword = null;
	private CheckBox cb_showPass = null;
	
	private FindPasswordInfo fpi = null;
	private WebMananger manager = null;
	private RestPassWordPlatFormCallBack callback = null;
	private UserInfoManager usermanager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication)getApplication()).addActivity(this);
		setContentView(R.layout.resetpassword);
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
	
	private void initView(){
		
		usermanager = new UserInfoManager(this);
		dialog = new CustomProgressDialog(this, R.style.loading_dialog);
		// getExtras() must be non-null, and fpi is dereferenced below, so callers must supply
		// "FindPasswordInfo".
		boolean isFindPasswordInfo = getIntent().getExtras().containsKey("FindPasswordInfo");
		if (isFindPasswordInfo) {
			fpi = (FindPasswordInfo) getIntent().getExtras().getSerializable("FindPasswordInfo");
		}
		
		callback = new RestPassWordPlatFormCallBack();
		manager = new WebMananger(false, callback);
		manager.start();
		
		btn_resetpasswourdBack = (Button) findViewById(R.id.btn_resetpasswourdBack);
		btn_resetpasswourdBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_reset_password = (Button) findViewById(R.id.btn_reset_password);
		
		tv_reset_account = (TextView) findViewById(R.id.tv_reset_account);
		tv_reset_account.setText(fpi.getAccount().toString());
		
		et_reset_newPassword = (EditText) findViewById(R.id.et_reset_newPassword);
		
		cb_showPass = (CheckBox) findViewById(R.id.cb_showPass);
		cb_showPass.setOnCheckedChangeListener(this);
		
		btn_reset_password.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String Password = et_reset_newPassword.getText().toString().trim();
				// Checked in order: empty gives password_tips, under 6 characters gives
				// password_tips_1 (e.g. "abc12", 5 characters), anything else is sent.
				if (Password == null || Password.equals("")) {
					Tools.DisplayToast(
							RestPassWordActivity.this,
							RestPassWordActivity.this.getResources().getString(
									R.string.password_tips), false);
				} else if (Password.length() < 6){
					Tools.DisplayToast(
							RestPassWordActivity.this,
							RestPassWordActivity.this.getResources().getString(
									R.string.password_tips_1), false);
				} else {
					// The dialog is closed by closeDialog, either in the offline branch of
					// sendRestPassWordData or when mhandler handles the reply.
					if (!isFinishing()) {
						dialog.show();
					}
					String ProcessKey = fpi.getProcessKey();
					sendRestPassWordData(ProcessKey, Password);
				}
			}
		});
	}
	
	/**
	 * 发送重置密码请求
	 */
	private void sendRestPassWordData(final String ProcessKey,final String Password){

		// When offline, the user is told through isCheckoutNetwork and the dialog is closed; no
		// request is made.
		boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(this);
		if (!Check_ActiveNetworkInfo) {
			Tools.isCheckoutNetwork(this, Check_ActiveNetworkInfo);
			closeDialog();

		} else {
			
			final byte[] data = getRestPassWordBuildJsonParam(ProcessKey, Password);

			final String strWebAddress ;
			strWebAddress = ToolHelp.getInstance(RestPassWordActivity.this).
					getHospitalInfo().getMobileSiteUrl();
			// The send is posted to mhandler rather than made inline, so it runs on a later pass
			// of that handler's queue.
			mhandler.post(new Runnable() {
				@Override
				public void run() {
					manager.send(
							strWebAddress, 
							0L,
							-1, 
							RESETPASS_REGISTER, 
							1404/**(重置密码)Cmd*/, 
							0, 
							data);
				}
			});
		}
	}
	
	/**
	 * Builds {"ProcessKey": ..., "Password": ...} and encodes it with buildJsonDatabyte; if a
	 * JSONException occurs, bs stays null and null is returned.
	 */
	public byte[] getRestPassWordBuildJsonParam(String ProcessKey,String Password) {
		byte[] bs = null;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("ProcessKey", ProcessKey);
			jsonObj.put("Password",  Password);
			bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bs;
	}
	
	
	/**
	 * msg.what is the server code from getVerification: 0 success, 1 reset error, 2 password not
	 * safe enough, 3 the processKey message, anything else a service exception.
	 */
	private Handler mhandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				closeDialog();
				Tools.DisplayToast(RestPassWordActivity.this,
						RestPassWordActivity.this.getResources().getString(
								R.string.reset_password_successfully), true);
				Intent it = new Intent(RestPassWordActivity.this, LoadHealthCenterActivity.class);
				// CLEAR_TOP closes activities above an existing LoadHealthCenterActivity instead
				// of stacking a new copy over the reset flow.
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("HospitalInfo", ToolHelp.getInstance(RestPassWordActivity.this).getHospitalInfo());
				startActivity(it);
				finish();
				break;

			case 1:
				closeDialog();
				Tools.DisplayToast(RestPassWordActivity.this,
						RestPassWordActivity.this.getResources().getString(
								R.string.reset_password_anomaly), false);
				break;
				
			case 2:
				closeDialog();
				Tools.DisplayToast(RestPassWordActivity.this,
						RestPassWordActivity.this.getResources().getString(
								R.string.the_password_is_not_safe), false);
				break;
				
			case 3:
				closeDialog();
				Tools.DisplayToast(RestPassWordActivity.this,
						RestPassWordActivity.this.getResources().getString(
								R.string.processKey), false);
				break;
				
			default:
				closeDialog();
				Tools.DisplayToast(RestPassWordActivity.this,
						RestPassWordActivity.this.getResources().getString(
								R.string.service_exception), false);
				break;
			}
		};
	};
	
	/**
	 * Can be called repeatedly; it only dismisses when the dialog exists and is showing.
	 */
	private void closeDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**
	 * OnSend is empty, so a failed send never closes the dialog through this path. Only funcCode
	 * 1404 is handled, and both branches post errorCode to mhandler. The log shows 100 +
	 * errorCode, e.g. 102 for code 2.
	 */
	public class RestPassWordPlatFormCallBack implements IPlatFormCallBack{

		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode,
				long lErrorCode) {
			
		}

		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,
				int subCmd, byte[] recvData) {
			if(funcCode==1404){
				int errorCode = NethospitalUtil.getVerification(recvData);
				if(errorCode==0){
					mhandler.sendEmptyMessage(errorCode);
					Logger.i(TAG, (100+errorCode)+"--重置密码接口成功");
					
				}else{
					mhandler.sendEmptyMessage(errorCode);
					Logger.i(TAG, (100+errorCode)+"--重置密码接口失败");
				}
			}
		}

		@Override
		public void OnMessage() {
			
		}
		
		
	}
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// 144: 明文显示密码, 129: 隐藏密码
		if (isChecked) {
			et_reset_newPassword.setInputType(144);
		}else {
			et_reset_newPassword.setInputType(129);
		}
	}

	@Override
	protected void onDestroy() {
		// The manager is stopped before super.onDestroy(), and the null check lets onDestroy run
		// even if it was never created.
		if(manager!=null){
			manager.stop();
		}
		super.onDestroy();
	}
	
}
