/*
 * Shows the bound member's basic profile in editable rows, checks it, and uploads it as a JSON
 * request through a WebMananger that onCreate starts and onDestroy stops. onSaveClick runs
 * isLegitimate first. When the mobile number has changed, it does a verification-code round trip
 * (request 1505, verify 1506) before upLoading sends the profile as command 1427. Otherwise
 * upLoading runs at once. Server replies arrive in mPlatFormCallBack, which hands all UI work to
 * the main-thread handler, either by posting a Runnable or by sending one of the CODE_ values.
 * getJSONData copies form values into the shared userinfo record, which is written to
 * UserInfoManager and ToolHelp only after the server answers success.
 */
package com.calvidor.mhub.nethospital2.space;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.CustomDateAndTimePicker;
import com.calvidor.mhub.nethospital2.view.DateAndTimePickerDialog;
import com.calvidor.mhub.nethospital2.view.VerifyPhoneDialog;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("NewApi")
public class TheBasicInformationActivity extends Activity implements
		OnClickListener {

	private EditText eID;
	private EditText eName;
	private EditText eNickName;

	private EditText eSex;
	private EditText eBirthText;
	private EditText eMobilePhoneNumber;
	private EditText eAddress;
	private EditText eTelephone;
	private EditText eContactTelephone;// 联系人电话
	private EditText eLinkman;
	private EditText eE_mail;
	private TextView tLinkman;
	private TextView tContactTelephone;
	private TextView tNickName;
	private TextView tName;
	private TextView TSex;
	private TextView tID;
	private TextView tMobilePhoneNumber;
	private TextView tTelephone;
	private TextView tE_mail;
	private TextView tAddress;
	private CustomDateAndTimePicker mPicker;
	private ImageView back;
	private TextView title;
	private TextView tSex1;
	private LinearLayout sexLayout;
	private TextView birthContent;
	private LinearLayout layoutBirthDate;
	private TextView birthTitle;
	private ImageView imageView;
	private Context context;
	/**
	 * Local user store: supplies the record shown on the form and receives the updated record
	 * after a successful save.
	 */
	private UserInfoManager um;
	private final String TAG = "TheBasicInformationActivity";
	/**
	 * Record being edited. intiUI loads it, and getJSONData changes it field by field, so after
	 * any upload attempt it holds the form values even if the server rejected them.
	 */
	private UserInfo userinfo = null;
	// 保存
	private TextView save;
	/**
	 * Single connection used for all three request kinds. It must exist before any send, which
	 * onCreate ensures by calling initNet before the click handlers are wired.
	 */
	private WebMananger mananger = null;

	// 返回码
	private static final int CODE_SEND_SUCCESS = 0;
	/**
	 * Codes 0 to 3 are both the server's result codes for the 1505 reply and the handler's message
	 * types, so OnReceive forwards them unchanged. Codes 4 to 8 are handler types only, mapped
	 * from the 1506 reply's codes 0 to 4.
	 */
	private static final int CODE_USERID_PHONE_ERROR = 1;
	private static final int CODE_MSG_ERROR = 2;
	private static final int CODE_GET_AUTHCODE_SPACE_SHORT = 3;
	private static final int CODE_VERIFY_SUCCESS = 4;
	private static final int CODE_VERIFY_FAIL = 5;
	private static final int CODE_TIME_OUT = 6;
	private static final int CODE_VERIFY_USERID_PHONE_ERROR = 7;
	private static final int CODE_SYSTEM_ERROR = 8;
	private boolean isShow = false;
	private AlertDialog dateDialog = null;
	// 请求获取验证码
	private static final int FUNCODE_CHANGE_GET_AUTHCODE = 1505;

	// 验证验证码请求
	private static final int FUNCODE_CHANGE_VERIFY_AUTHCODE = 1506;

	/**
	 * Created while the activity is constructed, so it runs on the main thread; the network
	 * callback routes its toasts through it. CODE_VERIFY_SUCCESS is the one message that continues
	 * the save flow, by calling upLoading once the new phone number is confirmed.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CODE_SEND_SUCCESS:
				Tools.displayToast(context, getResources().getString(
						R.string.change_phone_send_success));
				break;
			case CODE_USERID_PHONE_ERROR:
				Tools.displayToast(context, getResources().getString(
						R.string.change_phone_userid_phone_error));
				break;
			case CODE_MSG_ERROR:
				Tools.displayToast(context, getResources().getString(
						R.string.change_phone_msg_error));
				break;
			case CODE_GET_AUTHCODE_SPACE_SHORT:
				Tools.displayToast(context, getResources().getString(
						R.string.change_phone_authcode_space_short));
				break;
			case CODE_VERIFY_SUCCESS:
				Tools.displayToast(context, getResources().getString(
						R.string.change_phone_verify_success));
				upLoading();
				break;
			case CODE_VERIFY_FAIL:
				Tools.displayToast(context, getResources().getString(
						R.string.change_phone_verify_fail));
				break;
			case CODE_TIME_OUT:
				Tools.displayToast(context, getResources().getString(
						R.string.change_phone_time_out));
				break;
			case CODE_VERIFY_USERID_PHONE_ERROR:
				Tools.displayToast(context, getResources().getString(
						R.string.change_phone_verify_userid_phone_error));
				break;
			case CODE_SYSTEM_ERROR:
				Tools.displayToast(context, getResources().getString(
						R.string.change_phone_system_error));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Receives replies to every request sent through mananger. Each reply is recognised by its
	 * command numbers, not by which method sent it.
	 */
	private IPlatFormCallBack mPlatFormCallBack = new IPlatFormCallBack() {

		public void OnSend(int subCmd, int serviceID, int serviceCmd,
				long lErrorCode) {

		}

		public void OnReceive(int subCmd, final int serviceID, int serviceCmd,
				int netCmd, byte[] recvData) {
			// Matches the profile save sent by upLoading: service -1, sub-command 10, command
			// 1427.
			if (serviceCmd == 1427
					&& serviceID == -1 & subCmd == 10) {

				byte[] data = NethospitalUtil.getJavaBytes(recvData);

				// A null payload after unwrapping is reported as a failed save. An empty array
				// falls through and shows no message at all.
				if (data == null) {

					handler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.saved_failed), Toast.LENGTH_SHORT)
									.show();
						}
					});

				} else if (data.length != 0) {
					final String result = new String(data);
					// The reply body must hold a ReturnMsg object whose ErrorMsg is "success" in
					// any letter case. A missing object or key makes this line throw on the
					// callback thread.
					JSONObject returnMsg = JSON.parseObject(result);
					JSONObject errorMsgjsonObject = returnMsg
							.getJSONObject("ReturnMsg");

					final String errorMsgString = errorMsgjsonObject
							.getString("ErrorMsg");
					Log.i(TAG, result);

					handler.post(new Runnable() {

						@Override
						public void run() {

							// Only on success is the edited record persisted, both in
							// UserInfoManager and in ToolHelp's cached user, and the screen
							// closed.
							if (errorMsgString.equalsIgnoreCase("success")) {
								um.updateUserInfo(userinfo);
								ToolHelp.getInstance(context).setUserInfo(userinfo);
								Toast.makeText(getApplicationContext(),
										getResources().getString(R.string.saved_successfully),
										300).show();
								finish();
							} else {
								Toast.makeText(getApplicationContext(),
										getResources().getString(R.string.saved_failed),
										300).show();
							}

						}
					});
				}
			}

			// 请求获取验证码返回码
			if (serviceCmd == FUNCODE_CHANGE_GET_AUTHCODE) {
				// Result codes map one to one onto handler messages; for example, errCode 3
				// becomes message CODE_GET_AUTHCODE_SPACE_SHORT. Codes outside 0 to 3 show
				// nothing.
				int errCode = NethospitalUtil.parseNetMessageSuccess(recvData);
				Log.i(TAG, "errCode:" + errCode);
				switch (errCode) {
				case CODE_SEND_SUCCESS:
					handler.sendEmptyMessage(CODE_SEND_SUCCESS);
					break;
				case CODE_USERID_PHONE_ERROR:
					handler.sendEmptyMessage(CODE_USERID_PHONE_ERROR);
					break;
				case CODE_MSG_ERROR:
					handler.sendEmptyMessage(CODE_MSG_ERROR);
					break;
				case CODE_GET_AUTHCODE_SPACE_SHORT:
					handler.sendEmptyMessage(CODE_GET_AUTHCODE_SPACE_SHORT);
					break;

				default:
					break;
				}

				// 请求验证验证码返回码
			} else if (serviceCmd == FUNCODE_CHANGE_VERIFY_AUTHCODE) {
				// Verification results are shifted up by four into handler types; for example,
				// errCode 2 becomes message 6, CODE_TIME_OUT. Only errCode 0 leads on to the
				// profile upload.
				int errCode = NethospitalUtil.parseNetMessageSuccess(recvData);
				Log.i(TAG, "errCode:" + errCode);
				switch (errCode) {
				case 0:
					handler.sendEmptyMessage(CODE_VERIFY_SUCCESS);
					break;
				case 1:
					handler.sendEmptyMessage(CODE_VERIFY_FAIL);
					break;
				case 2:
					handler.sendEmptyMessage(CODE_TIME_OUT);
					break;
				case 3:
					handler.sendEmptyMessage(CODE_VERIFY_USERID_PHONE_ERROR);
					break;
				case 4:
					handler.sendEmptyMessage(CODE_SYSTEM_ERROR);
					break;
				default:
					break;
				}
			}

		}

		public void OnMessage() {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_the_basic_information);
		// The network is started before the UI is built, so mananger exists before any click can
		// lead to a send.
		initNet();
		intiUI();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page start and page end are paired under the same TAG in onResume and onPause, so the
		// analytics duration covers each visible period.
		MobclickAgent.onPageStart(TAG); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Stops the connection started in initNet before the activity is torn down. The null check
		// covers a manager that was never assigned.
		if (mananger != null) {
			mananger.stop();
		}
		super.onDestroy();
	}

	private void initNet() {

		// Passes mPlatFormCallBack, so every reply to this activity's requests lands in OnReceive.
		mananger = new WebMananger(false, mPlatFormCallBack);
		mananger.start();
	}

	private void intiUI() {

		context = this;
		um = new UserInfoManager(getApplicationContext());
		back = (ImageView) findViewById(R.id.id_title_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);

		title = (TextView) findViewById(R.id.id_title);
		title.setText(getString(R.string.persionhealth_item_natureinfo));
		imageView = (ImageView) findViewById(R.id.id_add);
		imageView.setVisibility(View.GONE);

		userinfo = ToolHelp.getInstance(getApplicationContext()).getUserInfo();
		
		
		// The form is filled from the first record returned by getUserInfoByBindUser, which
		// replaces the value just read from ToolHelp. An empty list would throw here.
		userinfo=(UserInfo) um.getUserInfoByBindUser().get(0);
		
		//姓名
		tName = (TextView) findViewById(R.id.id_item1).findViewById(
				R.id.id_item_the_information_menu_text);
		tName.setText(getResources().getString(R.string.per_loadname)+ ":");
		eName = (EditText) findViewById(R.id.id_item1).findViewById(
				R.id.id_item_the_information_menu_edittext);
		// Each row is prefilled only when its value is non-empty; the later rows also treat the
		// literal string "null" as absent and leave the row blank.
		if (!TextUtils.isEmpty(userinfo.getMemberName())) {
			eName.setText(userinfo.getMemberName());
		}

		//昵称
		tNickName = (TextView) findViewById(R.id.id_item10).findViewById(
				R.id.id_item_the_information_menu_text);
		tNickName.setText(getResources().getString(R.string.name));
		
		eNickName = (EditText) findViewById(R.id.id_item10).findViewById(
				R.id.id_item_the_information_menu_edittext);
		// Nickname input is capped at 10 characters.
		InputFilter[] filters ={new InputFilter.LengthFilter(10)};
        eNickName.setFilters(filters);
		String nickName=userinfo.getNickName();
		if (!TextUtils.isEmpty(nickName)&&!nickName.equals("null")) {
			eNickName.setText(nickName);
		}

		//性别
		tSex1 = (TextView) findViewById(R.id.id_item4).findViewById(
				R.id.id_item_the_information_menu_text2);
		sexLayout = (LinearLayout) findViewById(R.id.id_item_the_basic_imformation_sex_linerlayout);
		TSex = (TextView) findViewById(R.id.id_item4).findViewById(
				R.id.id_item_the_information_menu_text);
		TSex.setText(getResources().getString(
				R.string.membersregister_page_itemtitle_sex)
				+ ":");
		eSex = (EditText) findViewById(R.id.id_item4).findViewById(
				R.id.id_item_the_information_menu_edittext);
		// The sex row hides its EditText and shows tSex1 instead, so the value is picked in
		// choiceSexDialog rather than typed.
		eSex.setVisibility(View.GONE);
		eSex.setFocusable(true);
		eSex.setCursorVisible(true);
		tSex1.setVisibility(View.VISIBLE);
		
		// Code 1 shows male, 2 shows female, and any other non-zero code shows unknown. Code 0
		// leaves tSex1 empty, which getJSONData later sends back as 0.
		if(userinfo.getSexCode()!=0)
		{
			if(userinfo.getSexCode()==1)
			{
				tSex1.setText(getResources().getString(R.string.per_man));
			}else if(userinfo.getSexCode()==2)
			{
				tSex1.setText(getResources().getString(R.string.per_woman));
			}else
			{
				tSex1.setText(getResources().getString(R.string.membersregister_page_unkonw));
			}
		}

		sexLayout.setOnClickListener(this);

		//身份证号
		tID = (TextView) findViewById(R.id.id_item2).findViewById(
				R.id.id_item_the_information_menu_text);
		tID.setText(getResources().getString(
				R.string.membersregister_page_itemtitle_identitycard)
				+ ":");
		eID = (EditText) findViewById(R.id.id_item2).findViewById(
				R.id.id_item_the_information_menu_edittext);
		String strPidCode=userinfo.getStrPidCode();
		if (!TextUtils.isEmpty(strPidCode)&&strPidCode!=null&&!strPidCode.equalsIgnoreCase("null")) {
			eID.setText(strPidCode);
		}
		eID.setInputType(InputType.TYPE_CLASS_TEXT);

		//电话
		tMobilePhoneNumber = (TextView) findViewById(R.id.id_item3).findViewById(
				R.id.id_item_the_information_menu_text);
		tMobilePhoneNumber.setText(getResources().getString(
				R.string.membersregister_page_itemtitle_phone)
				+ ":");
		eMobilePhoneNumber = (EditText) findViewById(R.id.id_item3)
				.findViewById(R.id.id_item_the_information_menu_edittext);
		
		String strPhone=userinfo.getStrPhone();
		if (!TextUtils.isEmpty(strPhone)&&!strPhone.equals("null")) {
			eMobilePhoneNumber.setText(strPhone);
		}
		eMobilePhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);

		//固定电话
		tTelephone = (TextView) findViewById(R.id.id_item11).findViewById(
				R.id.id_item_the_information_menu_text);
		tTelephone.setText(getResources().getString(R.string.contact_telephone_number)+ ":");
		eTelephone = (EditText) findViewById(R.id.id_item11).findViewById(
				R.id.id_item_the_information_menu_edittext);
		String userPhone=userinfo.getUserPhone();
		if (!TextUtils.isEmpty(userPhone)&&!userPhone.equals("null")) {
			eTelephone.setText(userPhone);
		}

		eTelephone.setInputType(InputType.TYPE_CLASS_PHONE);

		//邮箱
		tE_mail = (TextView) findViewById(R.id.id_item6).findViewById(
				R.id.id_item_the_information_menu_text);
		tE_mail.setText(getResources().getString(R.string.contact_Emall)+ ":");
		eE_mail = (EditText) findViewById(R.id.id_item6).findViewById(
				R.id.id_item_the_information_menu_edittext);
		String strEMail=userinfo.getStrEMail();
		if (!TextUtils.isEmpty(strEMail)&&!strEMail.equals("null")) {
			eE_mail.setText(strEMail);
		}
		eE_mail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		//地址
		tAddress = (TextView) findViewById(R.id.id_item7).findViewById(
				R.id.id_item_the_information_menu_text);
		tAddress.setText(getResources().getString(R.string.contact_addres)+ ":");
		eAddress = (EditText) findViewById(R.id.id_item7).findViewById(
				R.id.id_item_the_information_menu_edittext);
		String address=userinfo.getAddress();
		if (!TextUtils.isEmpty(address)&&!address.equals("null")) {
			eAddress.setText(userinfo.getAddress());
		}
		

		//联系人
		tLinkman = (TextView) findViewById(R.id.id_item8).findViewById(
				R.id.id_item_the_information_menu_text);
		tLinkman.setText(getResources().getString(R.string.tLinkman)+ ":");
		eLinkman = (EditText) findViewById(R.id.id_item8).findViewById(
				R.id.id_item_the_information_menu_edittext);
		String strEmergencyContact=userinfo.getStrEmergencyContact();
		if (!TextUtils.isEmpty(strEmergencyContact)&&!strEmergencyContact.equals("null")) {
			eLinkman.setText(strEmergencyContact);
		}

		//联系电话
		tContactTelephone = (TextView) findViewById(R.id.id_item9).findViewById(
				R.id.id_item_the_information_menu_text);
		tContactTelephone.setText(getResources().getString(R.string.tContactTelephone)+ ":");
		eContactTelephone = (EditText) findViewById(R.id.id_item9)
				.findViewById(R.id.id_item_the_information_menu_edittext);
		String strEmergencyPhone=userinfo.getStrEmergencyPhone();
		if (!TextUtils.isEmpty(strEmergencyPhone)&&!strEmergencyPhone.equals("null")) {
			eContactTelephone.setText(strEmergencyPhone);
		}
		
		eContactTelephone.setInputType(InputType.TYPE_CLASS_PHONE);

		//出生日期
		birthTitle = (TextView) findViewById(R.id.id_item5).findViewById(
				R.id.id_item_the_information_menu_text);
		birthTitle.setText(getResources().getString(R.string.birth_date));

		eBirthText = (EditText) findViewById(R.id.id_item5).findViewById(
				R.id.id_item_the_information_menu_edittext);
		// Birth date also uses a read-only TextView in place of the EditText; it is set through
		// the picker opened from layoutBirthDate.
		eBirthText.setCursorVisible(false);
		eBirthText.setVisibility(View.GONE);
		birthContent = (TextView) findViewById(R.id.id_item5).findViewById(
				R.id.id_item_the_information_menu_text2);
		birthContent.setVisibility(View.VISIBLE);

		// The stored birthday is shown as yyyy-MM-dd, the same pattern getJSONData parses it back
		// with, so an unchanged date such as "1990-03-07" makes the round trip as is.
		String formatDate=Util.formatDate(userinfo.getBirthday(), new SimpleDateFormat("yyyy-MM-dd"));
		birthContent.setText(formatDate);

		layoutBirthDate = (LinearLayout) findViewById(R.id.id_layout_birth_date);
		layoutBirthDate.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		// Only three views are registered with this listener; the save button reaches onSaveClick
		// by a separate route.
		switch (v.getId()) {
		case R.id.id_title_back:
			finish();
			break;

		case R.id.id_item_the_basic_imformation_sex_linerlayout:
			choiceSexDialog();
			break;
		case R.id.id_layout_birth_date:
			showDatePickerDialog();
			break;
		default:
			break;
		}

	}

	// 生日对话框
	private void showDateDialog() {

		// Builds a holo-light dialog whose DatePicker starts at today. Its confirm text writes the
		// chosen date into birthContent.
		final Dialog dialog;
		final Builder builder = new Builder(TheBasicInformationActivity.this,
				AlertDialog.THEME_HOLO_LIGHT);

		View view = View.inflate(TheBasicInformationActivity.this,
				R.layout.date_time_dialog, null);
		TextView sureText = (TextView) view
				.findViewById(R.id.id_date_dialog_sure);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		builder.setView(view);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH),
				new OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// After the first change, the picker is re-initialised with a null
						// listener, so later changes no longer reach this callback. On confirm,
						// the values are still read straight from the picker.
						datePicker.init(year, monthOfYear, dayOfMonth, null);

					}
				});

		dialog = builder.create();
		dialog.show();

		sureText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// getMonth is zero-based, so one is added and month and day are zero-padded: year
				// 1990, month 2, day 7 gives "1990-03-07", matching the yyyy-MM-dd pattern used
				// when saving.
				StringBuffer sb = new StringBuffer();
				datePicker.clearFocus();
				// 拼接出来的时间 单号补0
				sb.append(String.format("%d-%02d-%02d", datePicker.getYear(),
						datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
				birthContent.setText(sb);
				dialog.cancel();

			}
		});

	}

	// 选择性别对话框
	private void choiceSexDialog() {

		final Dialog dialog;

		dialog = new AlertDialog.Builder(this).create();

		// The content is set on the window after show(), because AlertDialog installs its own
		// layout when first shown and would replace an earlier one.
		dialog.show();
		Window window = dialog.getWindow();

		window.setContentView(R.layout.dialog_sex);
		TextView m = (TextView) window.findViewById(R.id.id_sex_man);
		TextView wm = (TextView) window.findViewById(R.id.id_sex_woman);
		TextView un = (TextView) window.findViewById(R.id.id_sex_unknow);

		// Each option writes a label into tSex1, and getJSONData turns the label back into a code
		// by comparing it with the same resource strings.
		m.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tSex1.setText(getResources().getString(R.string.per_man));

				dialog.cancel();

			}
		});

		wm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tSex1.setText(getResources().getString(R.string.per_woman));

				dialog.cancel();

			}
		});

		un.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tSex1.setText(getResources().getString(
						R.string.membersregister_page_unkonw));

				dialog.cancel();

			}
		});

	}

	// 判断数据是否合法,合法返回true,非法返回false
	private boolean isLegitimate() {
		// Checks run in order: the mobile number is required, while the ID card and e-mail are
		// checked only when filled. The first failure shows its toast and returns false, so at
		// most one message appears.
		boolean isLegitimate = false;

		// 手机号非空校验
		final String stringMobilePhoneNumber = eMobilePhoneNumber.getText().toString();
		if (TextUtils.isEmpty(stringMobilePhoneNumber)) {
			Toast.makeText(
					getApplicationContext(),
					getResources()
							.getString(R.string.user_info_tips_5),
					Toast.LENGTH_SHORT).show();
			return isLegitimate;
		} else {
			isLegitimate=true;// 手机号合法
		}
		// id非空校验
		final String stringID = eID.getText().toString();
		if (TextUtils.isEmpty(stringID)) {
			isLegitimate = true;
		} else if (Tools.isCheckIdCard(getApplicationContext(), stringID) == true) {
			isLegitimate = true;
		} else {
			Toast.makeText(
					getApplicationContext(),
					getResources()
							.getString(R.string.id_not_legitimate),
					Toast.LENGTH_SHORT).show();
			return false;
		}

		// 邮箱非空校验
		final String stringE_mail = eE_mail.getText().toString();
		boolean matches;
		if (TextUtils.isEmpty(stringE_mail)) {
			matches = true;
		} else {
			String regular = "^([a-zA-Z0-9]*[-_]?[a-zA-Z0-9]+)*@([a-zA-Z0-9]*[-_]?[a-zA-Z0-9]+)+[\\.][A-Za-z]{2,3}([\\.][A-Za-z]{2})?$";
			matches = eE_mail.getText().toString().matches(regular);
			if (matches) {
				isLegitimate = true;
			} else {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.registration_notes_11),
						Toast.LENGTH_SHORT).show();
				return false;

			}
		}

		// Every failing path has already returned, so at this point the result is true.
		if (isLegitimate && isLegitimate && matches) {
			isLegitimate = true;
		} else {
			isLegitimate = false;
		}

		return isLegitimate;
	}

	/**
	 * Sends the packed form as command 1427 to the hospital's mobile site URL, with a token
	 * derived from the cached user ID; the reply is handled in OnReceive. It is reached either
	 * directly from onSaveClick or from the handler on CODE_VERIFY_SUCCESS.
	 */
	private void upLoading() {

		int rule = 0;
		String strWebAddress = ToolHelp.getInstance(this).getHospitalInfo()
				.getMobileSiteUrl();
		int userID = ToolHelp.getInstance(this).getUserInfo().getiUserID(); // 用户ID
		long token = Tools.getToken(userID); // 鉴权
		// 发送数据
		byte[] data = getJSONData();
		this.mananger.send(strWebAddress, token,
				-1,
				10,
				1427, rule, data);

	}

	@SuppressLint("SimpleDateFormat")
	private byte[] getJSONData() {
		// Each field goes into the JSON and into userinfo, so the record changes before the server
		// answers. PatientID comes from ToolHelp's cached user, not from the record on screen.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(
				"PatientID",
				ToolHelp.getInstance(getApplicationContext()).getUserInfo()
						.getiUserID());
		// 姓名
		String name = eName.getText().toString();
		userinfo.setMemberName(name);
		jsonObject.put("PatientName", name);

		// 昵称
		String nickName = eNickName.getText().toString();
		userinfo.setNickName(nickName);
		jsonObject.put("NickName", nickName);

		// 性别
		String sex = tSex1.getText().toString();
		// Turns the label back into a code, the reverse of intiUI: male 1, female 2, any other
		// non-empty label 3, and empty 0 with the record left unchanged. For example, a stored
		// code of 5 shows as unknown and is saved as 3.
		int sexCode =0;
		if(!TextUtils.isEmpty(sex))
		{
			if(sex.equals(getResources().getString(R.string.per_man)))
			{
				sexCode=1;
			}else if(sex.equals(getResources().getString(R.string.per_woman)))
			{
				sexCode=2;
			}else
			{
				sexCode=3;
			}
			userinfo.setSexCode(sexCode);
		
		}
		jsonObject.put("PatientSex",String.valueOf(sexCode));

		// id
		String stringId = eID.getText().toString();
		userinfo.setStrPidCode(stringId);
		jsonObject
				.put("CredNo", stringId);

		// 邮箱
		String stringEmail = eE_mail.getText().toString();
		userinfo.setStrEMail(stringEmail);
		jsonObject.put("Email", stringEmail);
		// 电话
		String stringMobile = eMobilePhoneNumber.getText().toString();
		// Mobile and address overwrite the record only when non-empty, while the other text fields
		// overwrite it even when blank. The JSON always carries the typed value.
		if (!TextUtils.isEmpty(stringMobile)) {
			userinfo.setStrPhone(stringMobile);
		}
		jsonObject.put("Mobile",stringMobile);

		// 座机
		String stringTelephone = eTelephone.getText().toString();
		userinfo.setUserPhone(stringTelephone);
		jsonObject.put("Phone", stringTelephone);

		// 地址
		String stringAddress = eAddress.getText().toString();
		if (!TextUtils.isEmpty(stringAddress)) {
			userinfo.setAddress(stringAddress);
		}
		jsonObject.put("Address",
				stringAddress);

		// 联系人
		String stringLinkman = eLinkman.getText().toString();
		userinfo.setStrEmergencyContact(stringLinkman);
		jsonObject.put("Urgency", stringLinkman);

		// 联系人电话
		String stringContactTelephone = eContactTelephone.getText().toString();
		userinfo.setStrEmergencyPhone(stringContactTelephone);
		jsonObject.put("UrgencyPhone",
				stringContactTelephone);

		String birthString = birthContent.getText().toString();
		userinfo.setBirthday(Util.parseDate(birthString, new SimpleDateFormat("yyyy-MM-dd")));

		jsonObject.put("Birthday",
				birthString);

		// getBytes uses the platform default charset; the bytes are then wrapped by
		// getRequestBytesForJava, and the reply is unwrapped by getJavaBytes in OnReceive.
		byte[] bytes = jsonObject.toString().getBytes();
		byte[] requestBytes = NethospitalUtil.getRequestBytesForJava(bytes);
		return requestBytes;
	}

	/**
	 * 保存按钮事件：<br/>
	 * 如果旧手机号新手机不为空且不相等,那么弹出修改手机对话框
	 *
	 * @param v
	 */
	public void onSaveClick(View v) {
		// Verification is needed only when the old and new numbers are both non-empty and differ.
		// A record with no stored phone therefore uploads a newly typed number directly. The old
		// number comes from the in-memory userinfo.
		if (isLegitimate()) {// 保存前验证
			final String oldPhonenumber = userinfo.getStrPhone();
			final String newPhonenumber = eMobilePhoneNumber.getText().toString().trim();
			// 电话修改发生在旧手机号和新手机号都不为空，且新手机号和旧手机号不相等
			if (oldPhonenumber != null && !oldPhonenumber.equals("") && newPhonenumber != null  && !newPhonenumber.equals("")  && !oldPhonenumber.equals(newPhonenumber)){
				// 弹出修改手机号对话框
				showChangePhonenumberDialog(newPhonenumber);
			} else {
				upLoading();// 正常上传个人信息
			}
		}
	}


	// 出生日期对话框
	private void showDatePickerDialog() {
		// An empty picker result keeps the previous birth date and shows a tip; the dialog closes
		// in both cases.
		final DateAndTimePickerDialog pickerDialog=new DateAndTimePickerDialog(context);
		pickerDialog.setButtonOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String dateString=pickerDialog.getThePickerString();
				if(dateString!=null&&!dateString.equals(""))
				{
				birthContent.setText(dateString);
				}else
				{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_date_picker_tips), Toast.LENGTH_SHORT).show();	
				}
				pickerDialog.cancel();
			}
		});
		}

	private void showChangePhonenumberDialog(final String phone) {

		// A code is requested as soon as the dialog is set up, and the dialog's own button can
		// request it again for the same number.
		requestGetAuthcode(phone);// 发送获取验证码请求

		final VerifyPhoneDialog verifyPhoneDialog = new VerifyPhoneDialog(
				context);

		// 重获获取授权码按钮事件
		verifyPhoneDialog
				.setGetAuthcodeClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						requestGetAuthcode(phone);// 发送获取验证码请求
					}
				});

		// 验证修改手机号请求
		verifyPhoneDialog.setSureClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String authcode = verifyPhoneDialog
						.getAuthcodeEditText().getText().toString()
						.trim();

				// An empty code shows a toast and leaves the dialog open. Otherwise, verification
				// is sent and the dialog closed, and the profile upload waits for the 1506 reply.
				if (authcode == null || authcode.equals("")) {
					Tools.displayToast(
							context,
							getResources().getString(
									R.string.register_authcode_is_null));
				} else {

					requsetVerifyAuthcode(phone, authcode);// 发送验证验证码请求
					verifyPhoneDialog.dismiss();
				}
			}
		});
	}

	/**
	 * 发送获取验证码请求
	 *
	 * 1.首先获取云端域名地址
	 * 2.将获取授权码数据包封装成byte数组
	 * 3.发送到云端
	 *
	 */
	private void requestGetAuthcode(String phoneNumber) {

		// 1
		String strWebAddress = ToolHelp.getInstance(this).getHospitalInfo()
				.getMobileSiteUrl();
		// 2
		int userID = ToolHelp.getInstance(this).getUserInfo().getiUserID(); // 用户ID
		int orgID = ToolHelp.getInstance(this).getHospitalInfo().getOrgId();

		byte[] getAuthData = NethospitalUtil
				.buildChangePhoneGetAuthcodeJson(userID, phoneNumber,
						orgID);
		// 3
		mananger.send(strWebAddress, 0,
				-1,
				10,
				FUNCODE_CHANGE_GET_AUTHCODE, 0, getAuthData);
	}

	/**
	 * 发送验证验证码请求
	 *
	 * 1.首先获取云端域名地址
	 * 2.将验证码数据包封装成byte数组
	 * 3.发送到云端
	 */
	private void requsetVerifyAuthcode(String phoneNumber, String authcode) {
		// 1
		String strWebAddress = ToolHelp.getInstance(this).getHospitalInfo()
				.getMobileSiteUrl();
		// 2
		int userID = ToolHelp.getInstance(this).getUserInfo().getiUserID(); // 用户ID
		int orgID = ToolHelp.getInstance(this).getHospitalInfo().getOrgId();
		// Packs the user ID, phone number, entered code and organisation ID. The reply arrives as
		// serviceCmd 1506 and is routed through the handler.
		byte[] getAuthData = NethospitalUtil
				.buildChangePhoneVerifyAuthcodeJson(userID, phoneNumber, authcode, orgID);
		// 3
		mananger.send(strWebAddress, 0,
				-1,
				10,
				FUNCODE_CHANGE_VERIFY_AUTHCODE, 0, getAuthData);
	}
}
