/*
 * Lets the user replace their current account name with a new account name and password on a
 * hospital's mobile site. onCreate reads the old account, patient id and HospitalInfo from the
 * launching intent, then starts a WebMananger whose callback is the inner
 * NewAccountPlatFormCallBack. The update button validates the inputs, builds a JSON payload and
 * sends it as function 1507. Replies arrive in OnSend or OnReceive, which close the progress
 * dialog and post a code to mhandler. mhandler either returns the new credentials with RESULT_OK
 * and finishes, or shows a toast for the failure, and onDestroy stops the manager.
 */
package com.calvidor.mhub.nethospital2.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingUpdateAccountActivity extends Activity implements
		CompoundButton.OnCheckedChangeListener {
	private final String TAG = "SettingUpdateAccountActivity";
	private Button btn_settingupdateaccount_back = null;
	private Button btn_update_settingAccount = null;
	private EditText setnew_edit_Account = null;
	private EditText setingnew_edit_Password = null;
	private CheckBox cb_settingupdateshowPass = null;
	/**
	 * The account being replaced; it is sent as OldAccount and compared with the entry, so the new
	 * name must differ from it.
	 */
	private String paramerAccount = null;
	private HospitalInfo stHospital = null;
	private int PatientId;
	private CustomProgressDialog dialog;
	private NewAccountPlatFormCallBack callback = null;
	/**
	 * Values read on the last click; a later click overwrites them, and mhandler reports whatever
	 * they hold when a success code arrives.
	 */
	String account = null;
	String passString = null;
	private WebMananger manager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingupdateaccount);
		paramerAccount = getIntent().getStringExtra("editAccount");
		// A missing extra yields 0, which is then sent as PatientId.
		PatientId = getIntent().getIntExtra("PatientId", 0);
		stHospital = getIntent().getParcelableExtra("HospitalInfo");
		dialog = new CustomProgressDialog(this,
				R.style.loading_dialog);
		callback = new NewAccountPlatFormCallBack();
		
		// The callback must exist before this call because it is passed in here, and the manager
		// is started before initView so the update button always has a running manager to send
		// through.
		manager = new WebMananger(false,
				callback);
		manager.start();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SettingUpdateAccountActivity");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SettingUpdateAccountActivity");
		MobclickAgent.onPause(this);
	}
	private void initView() {
		btn_settingupdateaccount_back = (Button) findViewById(R.id.btn_settingupdateaccount_back);
		btn_update_settingAccount = (Button) findViewById(R.id.btn_update_settingAccount);
		setnew_edit_Account = (EditText) findViewById(R.id.setnew_edit_Account);
		setingnew_edit_Password = (EditText) findViewById(R.id.setingnew_edit_Password);
		cb_settingupdateshowPass = (CheckBox) findViewById(R.id.cb_settingupdateshowPass);
		btn_settingupdateaccount_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 显示吐司提示
				Tools.DisplayToast(SettingUpdateAccountActivity.this,
						getResources()
								.getString(R.string.noinputnewmessage), false);
			}
		});
		btn_update_settingAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 检测网络
				boolean Check_ActiveNetworkInfo = Tools
						.isNetworkAvailable(getApplicationContext());
				// With no network, Tools.isCheckoutNetwork handles the notice and nothing is sent.
				if (!Check_ActiveNetworkInfo) {
					Tools.isCheckoutNetwork(SettingUpdateAccountActivity.this,
							Check_ActiveNetworkInfo);
				} else {
					// 获取文本框的帐号与新密码
					account = setnew_edit_Account.getText().toString().trim();
					passString = setingnew_edit_Password.getText().toString()
							.trim();
					// Checks run in order and stop at the first failure: empty account, then empty
					// password, then an account equal to the old one. Example: with old account
					// "abc", the input " abc " trims to "abc", matches, and shows
					// resetAccountother without sending.
					if (TextUtils.isEmpty(account)) {
						Tools.DisplayToast(SettingUpdateAccountActivity.this,
								getResources().getString(R.string.input_account), false);
					} else if (TextUtils.isEmpty(passString)) {
						Tools.DisplayToast(SettingUpdateAccountActivity.this,
								getResources().getString(R.string.input_newpassword), false);
					} else if (TextUtils.equals(account, paramerAccount)) {
						Tools.DisplayToast(SettingUpdateAccountActivity.this,
								getResources().getString(R.string.resetAccountother), false);
					} else {
						// The progress dialog is shown only while the activity is not finishing;
						// both callback methods dismiss it.
						if (!isFinishing())
							dialog.show(false);
						// 创建请求的参数
						String MobileSiteUrl = stHospital.getMobileSiteUrl();
						byte[] data = setNewAccountBuildJsonParam(PatientId,
								paramerAccount, account, passString);
						// Sends the JSON bytes to the hospital's MobileSiteUrl with function code
						// 1507, the same code OnReceive filters on.
						manager.send(MobileSiteUrl,
								0L, -1, 10,
								1507, 0,
								data);
					}
				}
			}
		});
		cb_settingupdateshowPass.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The checked and unchecked states each set a fixed input type on the password field,
		// changing how its text is shown.
		if (isChecked) {
			setingnew_edit_Password
					.setInputType(144);
			setingnew_edit_Password.setInputType(144);
		} else {
			setingnew_edit_Password.setInputType(129);
			setingnew_edit_Password.setInputType(129);
		}
	}

	/**
	 * Bridges WebMananger events to mhandler; each event first dismisses the progress dialog, then
	 * posts a message code that mhandler maps to an outcome.
	 */
	private class NewAccountPlatFormCallBack implements IPlatFormCallBack {

		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode,
				long lErrorCode) {
			dialog.dismiss();
			// Any error code other than 11111L is reported as code 5, the generic system-exception
			// toast; 11111L posts nothing and leaves the outcome to OnReceive.
			if (lErrorCode != 11111L) {
				mhandler.sendEmptyMessage(5);
				return;
			}
		}

		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,
				int subCmd, byte[] recvData) {
			dialog.dismiss();
			// Replies for other function codes are ignored apart from closing the dialog. The
			// verification code is forwarded unchanged: 0 means success, 1 to 4 select specific
			// failure messages, and any other value falls to the default branch.
			if (funcCode == 1507) {
				int errorCode = NethospitalUtil.getVerification(recvData);
				if (errorCode == 0) {
					// 成功
					mhandler.sendEmptyMessage(errorCode);
				} else {
					// 出错了
					mhandler.sendEmptyMessage(errorCode);
				}
			}
		}

		@Override
		public void OnMessage() {

		}
	}

	/**
	 * Puts the four fields into a JSON object and hands its string to
	 * NethospitalUtil.buildJsonDatabyte for the wire bytes; returns null if a JSONException is
	 * thrown.
	 */
	public byte[] setNewAccountBuildJsonParam(int PatientId,
			String OldAccount, String NewAccount, String newPassworedString) {
		byte[] bs = null;
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("PatientId", PatientId);
			jsonObj.put("OldAccount", OldAccount);
			jsonObj.put("NewAccount", NewAccount);
			jsonObj.put("Password", newPassworedString);

			bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bs;
	}

	/**
	 * Created during activity construction, so it is bound to the main thread's looper, and the
	 * toasts, setResult and finish all run there whatever thread the callbacks used.
	 */
	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 帐号升级成功
				Logcat.i(TAG, "帐号升级成功");
				// Returns the new account and password to the caller with RESULT_OK and closes the
				// screen.
				Intent it = new Intent();
				it.putExtra("account", account);
				it.putExtra("password", passString);
				setResult(RESULT_OK, it);
				finish();
				break;
			case 1:// 帐号已被使用
				Logcat.i(TAG, "帐号名已被使用，请尝试使用其它帐号");
				Tools.DisplayToast(SettingUpdateAccountActivity.this,
						getResources().getString(R.string.updateSetFail_1),
						false);
				break;
			case 2:// 帐号验证信息过期
				Logcat.i(TAG, "帐号验证信息过期，请重新登录");
				Tools.DisplayToast(SettingUpdateAccountActivity.this,
						getResources().getString(R.string.updateSetFail_2),
						false);
				break;
			case 3:// 提供的帐号信息与登录信息不一致
				Logcat.i(TAG, "提供的帐号信息与登录信息不一致");
				Tools.DisplayToast(SettingUpdateAccountActivity.this,
						getResources().getString(R.string.updateSetFail_3),
						false);
				break;
			case 4:// 密码不安全
				Logcat.i(TAG, "密码不安全，请修改");
				Tools.DisplayToast(SettingUpdateAccountActivity.this,
						getResources().getString(R.string.updateSetFail_4),
						false);
				break;
			// OnSend posts code 5 for a send failure, though a server reply of 5 also lands here.
			case 5:// 系统异常
				Logcat.i(TAG, "系统异常，升级失败");
				Tools.DisplayToast(SettingUpdateAccountActivity.this,
						getResources().getString(R.string.service_exception),
						false);
				break;
			default:// 默认情况
				Logcat.i(TAG, "默认情况下ttt系统异常，升级失败");
				Tools.DisplayToast(SettingUpdateAccountActivity.this,
						getResources().getString(R.string.service_exception),
						false);
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the manager started in onCreate; the null check covers a destroy that happens
		// before onCreate created it.
		if(manager != null) {
			manager.stop();
		}
	}
}
