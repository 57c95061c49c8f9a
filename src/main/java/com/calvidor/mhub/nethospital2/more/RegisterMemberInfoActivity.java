/*
 * Collects a new member's account, password, name, optional identity number, sex and birthday,
 * checks them locally and sends one register request to the hospital's mobile site. A WebMananger
 * started in onCreate and stopped in onDestroy carries the request. Its callback turns the
 * server's result code into a message for mHandler, which shows a toast and, on success, returns
 * the account and password to the caller and closes. A valid 18-character identity number typed in
 * fills the sex buttons and the birthday text, and the agreement checkbox enables or disables the
 * complete button.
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
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.account.WebUseTermsActivity;
import com.calvidor.mhub.nethospital2.lib.Manager.HospitalInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.utils.IdCardHelper;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.DateAndTimePickerDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

/**
 * 注册用户信息界面
 */
public class RegisterMemberInfoActivity extends Activity{

	/**
	 * Used both as the log tag and as the page name reported to MobclickAgent.
	 */
	protected static final String TAG = LogConsts.TAG_PREFIX + RegisterMemberInfoActivity.class.getSimpleName();
	
	/** 注册请求标识 */
	private static final int FUNCODE_REGISTER = 1501;
	/** 网络请求失败 */
	private static final int CODE_NET_FAIL = -2;
	/** 服务器未回应 */
	private static final int CODE_SERVER_NO_RESPONSE = -1;
	/** 注册成功 */
	private static final int CODE_SUCCESS = 0;
	/** 账号已存在 */
	private static final int CODE_ACCOUNT_EXIST = 1;
	/** 身份证已存在 */
	private static final int CODE_IDENTITY_EXIST = 2;
	/** 系统异常 */
	private static final int CODE_SYSTEM_ERROR = 3;
	/** 没通过手机验证 */
	private static final int CODE_NO_VERRIFY_PHONE = 10;

	/**
	 * Passed unchanged as the member-source argument of every register request built in
	 * commitRegisterMember.
	 */
	private static final int MEMBER_SOURCE = 7;
	/** 男 */
	private static final int SEX_MAN = 1;
	/** 女 */
	private static final int SEX_WOMEN = 2;
	
	
	/**
	 * Aliases this activity; used for the managers, dialogs, intents and toasts below.
	 */
	private Context mContext = this;
	
	/**
	 * Created and started in init with mPlatFormCallBack, so each send reports back through that
	 * callback; stopped in onDestroy.
	 */
	private WebMananger mWebMananger = null;
	
	private CustomProgressDialog mProgressDialog = null;
	private HospitalInfoManager mHospitalInfoManager = null;
	/**
	 * Read from the launching intent's "hospitalID" extra, -1 when the extra is absent; selects
	 * the hospital whose site URL and org id the request uses.
	 */
	private int hospitalID = -1;
	
	/** 会员账号 */
	private EditText edtAccount = null;
	/** 会员密码 */
	private EditText edtPassword = null;
	/** 会员姓名 */
	private EditText edtFullname = null;
	/** 会员身份证号码 */
	private EditText edtIdentity = null;
	/** 会员生日 */
	private TextView txtBirthday = null;
	/** 完成 */
	private Button btnRegister = null;
	/** 显示密码 */
	private ImageButton ibtnShowPassword = null;
	
	private RadioButton rbtnMan = null;
	
	private RadioButton rbtnWomen = null;
	
	/**
	 * True while the password is shown as plain text; changePasswordShowMode flips it together
	 * with the transformation method.
	 */
	private boolean isShowPassword = false;
	/** 保存当前选择的性别 */
	private int mSex = 1;
	
	/**
	 * The handler is built while the activity is constructed on the main thread, so toasts and
	 * finish run there whatever thread the network callback uses. Its message codes are the same
	 * CODE_ constants the server returns; any other code shows nothing.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg) {
			
			switch(msg.what)
			{
				case CODE_SUCCESS:
				{
					showToast(R.string.register_info_success);
					handleRegisterSuccess();
					break;
				}
				case CODE_ACCOUNT_EXIST:
				{
					showToast(R.string.register_info_account_exist);
					break;
				}
				case CODE_IDENTITY_EXIST:
				{
					showToast(R.string.register_info_identity_exist);
					break;
				}
				case CODE_SYSTEM_ERROR:
				{
					showToast(R.string.register_info_system_error);
					break;
				}
				case CODE_SERVER_NO_RESPONSE:
				{
					showToast(R.string.register_info_server_no_response);
					break;
				}
				case CODE_NET_FAIL:
				{
					showToast(R.string.register_request_fail);
					break;
				}
				case CODE_NO_VERRIFY_PHONE:
				{
					showToast(R.string.register_info_no_verify_phone);
					break;
				}
			}
		};
	};
	
	/**
	 * One listener shared by the back button, show-password button, birthday row, agreement link
	 * and complete button, dispatched by view id.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
				case R.id.btn_register_info_reback://返回
				{
					finish();
					break;
				}
				case R.id.ibtn_register_show_password://显示隐藏密码
				{
					changePasswordShowMode();
					break;
				}
				case R.id.relative_register_birthday://选择生日
				{
					selectBirthday();
					break;
				}
				case R.id.txt_register_agreement://使用本服务协议
				{
					Intent intent = new Intent(mContext, WebUseTermsActivity.class);
					startActivity(intent);
					break;
				}
				case R.id.btn_register_complete://完成
				{
					commitRegisterMember();
					break;
				}
			}
		}
	};
	
	/** 性别RadioGroup改变监听器 */
	private RadioGroup.OnCheckedChangeListener mSexChangeListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup arg0, int checkedId) {
			// Keeps mSex in step with the checked button; the identity watcher also sets mSex and
			// checks the matching button, which re-enters here with the same value.
			switch(checkedId)
			{
				case R.id.rbtn_register_sex_man://点击了男
				{
					mSex = SEX_MAN;
					break;
				}
				case R.id.rbtn_register_sex_women://点击了女
				{
					mSex = SEX_WOMEN;
					break;
				}
			}
			
		}
	};
	
	/** CHECKbOX改变监听器 */
	private CheckBox.OnCheckedChangeListener mAgreeChangeListener = new CheckBox.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			
			// Unchecking the agreement disables the complete button, so commitRegisterMember
			// cannot be reached until it is checked again.
			if(isChecked)
			{
				btnRegister.setEnabled(true);
				btnRegister.setTextColor(getResources().getColor(R.color.cl_register_btn_text));
			}
			else
			{
				btnRegister.setEnabled(false);
				btnRegister.setTextColor(getResources().getColor(R.color.cl_register_bg));
			}
			
		}
	};
	
	/** 身份证号码修改监听器 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			String identity = s.toString().trim();
			// Only a trimmed 18-character value that passes CheckIDCard18 fills the form; partial
			// input while typing and 15- or 10-character numbers leave sex and birthday unchanged.
			if(identity.length() == 18 && IdCardHelper.CheckIDCard18(identity))
			{
				// The character at index 16 decides sex by parity: an even digit selects
				// SEX_WOMEN, an odd one SEX_MAN, and the matching radio button is checked.
				int sexValue = Integer.parseInt(String.valueOf(identity.charAt(16)));
				if(sexValue%2 == 0)//女
				{
					mSex = SEX_WOMEN;
					rbtnWomen.setChecked(true);
				}
				else if(sexValue%2 == 1)//男
				{
					mSex = SEX_MAN;
					rbtnMan.setChecked(true);
				}
				
				// Characters 6 to 13 are read as year, month and day; parseInt drops leading
				// zeros, so month "03" and day "05" become "3" and "5", the same unpadded form
				// setViewInitValue uses.
				String birthdayValue =identity.substring(6,14);
				String birthday = birthdayValue.substring(0,4)+ "-" +
						Integer.parseInt(birthdayValue.substring(4,6)) + "-" + 
						Integer.parseInt(birthdayValue.substring(6,8));
				txtBirthday.setText(birthday);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	/**
	 * Both network callbacks dismiss the progress dialog shown in commitRegisterMember and report
	 * to the user only through mHandler.
	 */
	private IPlatFormCallBack mPlatFormCallBack = new IPlatFormCallBack() {
		
		@Override
		public void OnSend(int sendTimes, int cmdId, int funcCode, long errorCode) {
			
			mProgressDialog.dismiss();
			//如果返回结果不为11111，表示发送失败，则提示用户
			if(errorCode != 0x2B67)
			{
				// Any errorCode other than the value tested above counts as a failed send and
				// shows the network-failure toast.
				mHandler.sendEmptyMessage(CODE_NET_FAIL);
			}
		}
		
		@Override
		public void OnReceive(int sendTimes, int cmdId, int funcCode, int errorCode, byte[] returnMsg) {
			
			// OnSend may already have dismissed the dialog, so it is dismissed here only if still
			// showing.
			if(mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
			
			// Replies carrying any other function code are ignored.
			if(funcCode == FUNCODE_REGISTER)
			{
				// The parsed result is forwarded under the same number as the handler's message
				// code; a value outside the listed constants sends no message, so the user sees no
				// toast.
				int errCode = NethospitalUtil.parseNetMessageSuccess(returnMsg);
				switch(errCode)
				{
					case CODE_SUCCESS:
					{
						mHandler.sendEmptyMessage(CODE_SUCCESS);
						break;
					}
					case CODE_ACCOUNT_EXIST:
					{
						mHandler.sendEmptyMessage(CODE_ACCOUNT_EXIST);
						break;
					}
					case CODE_IDENTITY_EXIST:
					{
						mHandler.sendEmptyMessage(CODE_IDENTITY_EXIST);
						break;
					}
					case CODE_SYSTEM_ERROR:
					{
						mHandler.sendEmptyMessage(CODE_SYSTEM_ERROR);
						break;
					}
					case CODE_SERVER_NO_RESPONSE:
					{
						mHandler.sendEmptyMessage(CODE_SERVER_NO_RESPONSE);
						break;
					}
					case CODE_NO_VERRIFY_PHONE:
					{
						mHandler.sendEmptyMessage(CODE_NO_VERRIFY_PHONE);
					}
				}
			}
		}
		
		@Override
		public void OnMessage() {
			
		}
	};
	
	/**
	 * 注册成功后处理的函数
	 */
	private void handleRegisterSuccess()
	{
		// The trimmed account and password go back to the starting activity as result extras with
		// RESULT_OK before this screen closes.
		Intent intent = new Intent();
		intent.putExtra("account", edtAccount.getText().toString().trim());
		intent.putExtra("password", edtPassword.getText().toString().trim());
		setResult(Activity.RESULT_OK, intent);
		
		Log.i(TAG, "Register member success!");
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register_info);
		
		// Starts the network manager and reads the hospital id before wiring the views; nothing is
		// sent until the complete button is pressed, by which time the progress dialog the
		// callback uses exists.
		init();
		initView();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// Page tracking under TAG; these two calls pair with onPageEnd and onPause in onPause.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
	
		super.onPause();
		
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
	
	private void init()
	{
		mWebMananger = new WebMananger(false, mPlatFormCallBack);
		mWebMananger.start();
		
		mHospitalInfoManager = new HospitalInfoManager(mContext);
		hospitalID = getIntent().getIntExtra("hospitalID", -1);
	}
	
	private void initView()
	{
		edtAccount = (EditText) findViewById(R.id.edt_register_account);
		edtPassword = (EditText) findViewById(R.id.edt_register_password);
		edtFullname = (EditText) findViewById(R.id.edt_register_fullname);
		edtIdentity = (EditText) findViewById(R.id.edt_register_identity);
		txtBirthday = (TextView) findViewById(R.id.txt_register_birthday_select);
		btnRegister = (Button) findViewById(R.id.btn_register_complete);
		ibtnShowPassword = (ImageButton) findViewById(R.id.ibtn_register_show_password);
		rbtnMan = (RadioButton) findViewById(R.id.rbtn_register_sex_man);
		rbtnWomen = (RadioButton) findViewById(R.id.rbtn_register_sex_women);
		
		findViewById(R.id.btn_register_info_reback).setOnClickListener(mClickListener);
		findViewById(R.id.txt_register_agreement).setOnClickListener(mClickListener);
		findViewById(R.id.relative_register_birthday).setOnClickListener(mClickListener);
		btnRegister.setOnClickListener(mClickListener);
		ibtnShowPassword.setOnClickListener(mClickListener);
		edtIdentity.addTextChangedListener(mTextWatcher);
		
		((RadioGroup)findViewById(R.id.rgp_register_select_sex)).setOnCheckedChangeListener(mSexChangeListener);
		((CheckBox)findViewById(R.id.chk_agree)).setOnCheckedChangeListener(mAgreeChangeListener);
		
		mProgressDialog = new CustomProgressDialog(mContext,R.style.loading_dialog);
			
		setViewInitValue();
	}
	
	private void setViewInitValue()
	{
		String phoneNumber = ToolHelp.getInstance(mContext).getPhoneNum();
		// Prefills the account only when ToolHelp returns a non-empty phone number, and moves the
		// cursor after it so typing appends.
		if(phoneNumber != null && !phoneNumber.equals(""))
		{
			edtAccount.setText(phoneNumber);
			edtAccount.setSelection(phoneNumber.length());
		}
		
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1; the default birthday is today in the
		// unpadded year-month-day form, and it counts as filled in unless the user changes it.
		String defaultDate = calendar.get(Calendar.YEAR) + "-" + 
				(calendar.get(Calendar.MONTH) + 1) + "-" + 
				calendar.get(Calendar.DAY_OF_MONTH);
		txtBirthday.setText(defaultDate);
	}
	
	/**
	 * 改变密码的显示方式
	 */
	private void changePasswordShowMode()
	{
		if(!isShowPassword)
		{
			// HideReturnsTransformationMethod shows the characters as typed; the drawable swap
			// keeps the eye icon in step with isShowPassword.
			edtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			ibtnShowPassword.setBackgroundResource(R.drawable.ic_find_pass_word_button_visible);
			isShowPassword = true;
		}
		else
		{
			edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			ibtnShowPassword.setBackgroundResource(R.drawable.ic_find_pass_word_button);
			isShowPassword = false;
		}
		//密码内容光标置于尾部
		edtPassword.setSelection(edtPassword.getText().toString().length());
	}
	
	/**
	 * 选择生日
	 */
	private void selectBirthday()
	{
		final DateAndTimePickerDialog pickerDialog = new DateAndTimePickerDialog(mContext);
		// The dialog's button copies the picked date string into txtBirthday, or shows a tip when
		// that string is null or empty; the dialog is cancelled in both cases.
		pickerDialog.setButtonOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String dateString = pickerDialog.getThePickerString();
				if(dateString!=null && !dateString.equals(""))
				{
					txtBirthday.setText(dateString);
				}else {
					showToast(R.string.dialog_date_picker_tips);
				}
				pickerDialog.cancel();
			}
		});
	}
	
	/**
	 * 提交注册用户信息
	 */
	private void commitRegisterMember()
	{
		// Checks run in a fixed order and stop at the first failure with a single toast: required
		// account, password, name, birthday and phone number, then account and password format,
		// then the identity number only if one was entered.
		String account =  edtAccount.getText().toString().trim();
		String password = edtPassword.getText().toString().trim();
		String fullName = edtFullname.getText().toString().trim();
		String identity = edtIdentity.getText().toString().trim();
		String birthday = txtBirthday.getText().toString();
		// The phone number comes from ToolHelp rather than a form field; without it registration
		// stops even when every field is filled.
		String phoneNumber = ToolHelp.getInstance(mContext).getPhoneNum();
		
		if(account == null || account.equals(""))
		{
			showToast(R.string.register_info_account_is_null);
			return;
		}
		
		if(password == null || password.equals(""))
		{
			showToast(R.string.register_info_password_is_null);
			return;
		}
		
		if(fullName == null || fullName.equals(""))
		{
			showToast(R.string.register_info_fullname_is_null);
			return;
		}
		
		if(birthday == null || birthday.equals(""))
		{
			showToast(R.string.register_info_birthday_is_null);
			return;
		}
		
		if(phoneNumber == null || phoneNumber.equals(""))
		{
			showToast(R.string.register_phone_is_null);
			return;
		}
		
		//判断用户名和密码是否合法
		if(!Util.verifyAccount(account))
		{
			showToast(R.string.register_info_account_is_error);
			return;
		}
		
		if(!Util.verifyPassword(password))
		{
			showToast(R.string.register_info_password_is_error);
			return;
		}
		
		//验证身份证号
		if(identity != null && !identity.equals(""))
		{
			if(!isCheckIdentity(identity))
			{
				return;
			}
		}
		else
		{
			// Reached only for an empty identity, which is passed to buildRegisterJson as an empty
			// string.
			identity = "";
		}
		
		//发送注册用户请求
		if(!isFinishing())
		{
			// The dialog is skipped while the activity is finishing, but the request below is
			// still sent.
			mProgressDialog.show(false);
		}
		
		// Uses the first HospitalInfo returned for hospitalID; its mobile site URL is the request
		// target and its org id goes into the request body.
		HospitalInfo hospitalInfo = mHospitalInfoManager.getHospiatlInfo(hospitalID).get(0);
		String mobileSiteUrl = hospitalInfo.getMobileSiteUrl();
		// mSex is whatever the radio group or the identity watcher last set, SEX_MAN until then.
		byte[] registerData = NethospitalUtil.buildRegisterJson(account,
				password, fullName, mSex, phoneNumber, identity, birthday, MEMBER_SOURCE, hospitalInfo.getOrgId());
		
		// FUNCODE_REGISTER is the function code OnReceive filters on, so only the reply to this
		// request is acted upon.
		mWebMananger.send(mobileSiteUrl, 0, -1, 10, FUNCODE_REGISTER, 0, registerData);
	}
	
	/**
	 * 对身份证进行校验，返回有效性，
	 * <p>无效且不为空则提示用户身份证号无效，</p>
	 * @param identitycard 身份证号
	 * @return 有效返回true
	 */
	private boolean isCheckIdentity(String identitycard) {
		// Starts as valid so an empty string passes; each failing check below clears it and shows
		// the same toast.
		boolean isIdentity = true;//身份有效
		
		if (!(identitycard.equals(""))) {
			// Lengths other than 15, 18 and 10 fail here and match none of the branches below, so
			// exactly one toast is shown; a 12-character value, for example, returns false.
			if (identitycard.length() != 15 && identitycard.length() != 18
					&& identitycard.length() != 10) {
				showToast(R.string.membersregister_page_identitycard_error);
				isIdentity = false;
			}
			// 15- and 18-character values go to the IdCardHelper checks; 10-character values go to
			// Tools.validateHKCard.
			if (identitycard.length() == 15) {
				if (!IdCardHelper.CheckIDCard15(identitycard)) {
					showToast(R.string.membersregister_page_identitycard_error);
					isIdentity = false;
				}
			} else if (identitycard.length() == 18) {
				if (!IdCardHelper.CheckIDCard18(identitycard)) {
					showToast(R.string.membersregister_page_identitycard_error);
					isIdentity = false;
				}

			} else if (identitycard.length() == 10) {
				if (!Tools.validateHKCard(identitycard)) {
					showToast(R.string.membersregister_page_identitycard_error);
					isIdentity = false;
				}
			}
		}
		
		return isIdentity;
	}
	
	/**
	 * 提示用户
	 * @param resStr 提示内容的字符资源ID
	 */
	private void showToast(int resStr)
	{
		// Resolves the string resource through mContext and passes the text to Tools.displayToast.
		Tools.displayToast(mContext, mContext.getResources().getString(resStr));
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// The dialog may still be showing if the activity closes while a reply is pending.
		if(mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
		
		// Pairs with the start call in init.
		mWebMananger.stop();
	}
}
