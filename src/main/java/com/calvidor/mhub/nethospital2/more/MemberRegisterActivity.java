/*
 * Runs a member registration screen: it collects account, password, name, phone, ID card and sex,
 * validates them, and sends a registration request through a WebMananger to the selected
 * hospital's mobile site URL. The server reply comes back through RegisterPlatFormCallBack, which
 * turns the result into a message code for mhandler. mhandler shows a toast for each failure; on
 * success it returns the account and password to the caller with RESULT_OK. The manager is started
 * in onCreate and stopped on back, on success and in onDestroy. ConfigItem bits decide whether the
 * ID card is required and how the account field is prefilled.
 */
package com.calvidor.mhub.nethospital2.more;

import java.util.List;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.HospitalInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.IdCardHelper;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.message.MessageActivity;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.umeng.analytics.MobclickAgent;

/**
 * Serves as the click listener for three views: the back button, the save button and the sex row.
 */
public class MemberRegisterActivity extends Activity implements OnClickListener {
	protected static final String TAG = LogConsts.TAG_PREFIX + MemberRegisterActivity.class.getSimpleName(); // log 的 TAG
	/**
	 * Codes 0 to 7 match the server success values 0 to 7 one to one in OnReceive; 111 is posted
	 * for any other value.
	 */
	private static final int REGISTER_SUCCESS = 0;
	private static final int REGISTER_FAILE_ACCOUNTEXIST = 1;
	private static final int REGISTER_FAILE_PIDCODEEXIST = 2;
	private static final int REGISTER_FAILE_OTHER = 3;
	private static final int REGISTER_PUB_FAILE_ACCOUNTEXIST = 4;
	private static final int REGISTER_PUB_FAILE_PIDCODEEXIST = 5;
	private static final int REGISTER_PUB_FAILE_OTHER = 6;
	private static final int SEND_REGISTER_FAILE = 7;
	private static final int REGISTER_PUB_FAILE_ERROR = 111;
	/**
	 * Request code for ChooseSexActivity; onActivityResult matches it as the literal 0.
	 */
	private static final int myrequestCode = 0;
	/**
	 * Stays -1 when the launching intent has no "hospitalID" extra, and that value is still passed
	 * on to the hospital lookup and the request.
	 */
	private int iHospitalID = -1;
	private RegisterPlatFormCallBack callback = null;
	private WebMananger manager = null;
	/**
	 * Bit flags read from the intent: 4 hides the required marker and relaxes validation, 8
	 * prefills the account from the phone, 16 prefills it from the ID card.
	 */
	private int ConfigItem = 0;
	private Button memberregister_reback_btn, memberregister_save_btn;
	private EditText et_account, et_psw, et_name, et_phone, et_identitycard;// 帐号，密码，姓名，电话，身份证
	private RelativeLayout relativelayout_sex;
	private TextView tv_titlesex;
	private CustomProgressDialog dialog;
	private TextView page_required_ID = null;
	private TextView tv_registerquest = null;
	/**
	 * Set in onResume and used in onPause as the start of the recorded page visit.
	 */
	private long visittime = 0;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		NetHospitalBaseApplication myapp = (NetHospitalBaseApplication) this.getApplication();
		myapp.addActivity( this );
		this.setContentView( R.layout.page_membersregister );
		// Keeps the soft keyboard closed when the screen opens, even though several edit fields
		// are present.
		this.getWindow().setSoftInputMode( LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		// 是否显示必填项（*）控制
		page_required_ID = (TextView) this.findViewById( R.id.page_required_ID );
		tv_registerquest = (TextView) this.findViewById( R.id.tv_registerquest );
		dialog = new CustomProgressDialog( this, R.style.loading_dialog );
		iHospitalID = this.getIntent().getIntExtra( "hospitalID", -1 );
		hospitManager = new HospitalInfoManager( this.getApplicationContext() );
		// 获取服务提示
		String ServiceTip = this.getIntent().getStringExtra( "ServiceTip" );
		// Treats null, an empty string and the literal text "null" all as no tip, and clears the
		// label in those cases.
		if ( ServiceTip != null && !ServiceTip.equals( "" ) && !ServiceTip.equals( "null" ) ) {
			tv_registerquest.setText( ServiceTip );
		} else {
			tv_registerquest.setText( "" );
		}
		ConfigItem = this.getIntent().getIntExtra( "ConfigItem", 0 );
		// Hiding this marker also decides the validation path, because saveUserInfo branches on
		// its visibility rather than on ConfigItem.
		if ( ( ConfigItem & 4 ) == 4 ) {
			page_required_ID.setVisibility( View.GONE );
		} else {
			page_required_ID.setVisibility( View.VISIBLE );
		}
		callback = new RegisterPlatFormCallBack();
		// The manager reports back on callback, so callback must exist before the manager is
		// built, and start must run before saveUserInfo calls send.
		manager = new WebMananger( false, callback );
		manager.start();
		memberregister_reback_btn = (Button) this.findViewById( R.id.memberregister_reback_btn );
		memberregister_save_btn = (Button) this.findViewById( R.id.memberregister_save_btn );
		memberregister_reback_btn.setOnClickListener( this );
		memberregister_save_btn.setOnClickListener( this );
		// 帐号
		et_account = (EditText) this.findViewById( R.id.et_account );
		// Fills an empty account only when the field gains focus, so text the user typed is never
		// overwritten. Example: with ConfigItem 24, both bits 8 and 16 are set, and the phone wins
		// because it is tested first.
		et_account.setOnFocusChangeListener( new OnFocusChangeListener() {
			public void onFocusChange( View v, boolean hasFocus ) {
				if ( hasFocus ) {
					String accountText = et_account.getText().toString().trim();
					// 账号为空时，按配置自动填入手机号码或身份证
					if ( accountText == null || accountText.equals( "" ) ) {
						if ( ( ConfigItem & 8 ) == 8 ) {
							String phoneText = et_phone.getText().toString().trim();
							et_account.setText( phoneText );
						} else if ( ( ConfigItem & 16 ) == 16 ) {
							String identityCardText = et_identitycard.getText().toString().trim();
							et_account.setText( identityCardText );
						} else if ( ( ConfigItem & 4 ) == 4 ) {
						}
					}
				}
			}
		} );
		// 姓名
		et_name = (EditText) this.findViewById( R.id.et_name );
		// 电话
		et_phone = (EditText) this.findViewById( R.id.et_phone );
		// Prefills the phone field from ToolHelp; the user can still edit it.
		et_phone.setText( ToolHelp.getInstance( this ).getPhoneNum() );
		// 身份证
		et_identitycard = (EditText) this.findViewById( R.id.et_identitycard );
		// Validates the ID card when the field loses focus and, if it is valid or empty, derives
		// the sex from it. Each failure shows a toast and returns early, so the sex label is left
		// as it was.
		et_identitycard.setOnFocusChangeListener( new OnFocusChangeListener() {
			public void onFocusChange( View v, boolean hasFocus ) {
				// 当焦点开始消失时。
				// 当输入框中输入为正确的身份证,则根据身份证确认性别,填入性别Tv中.
				if ( !hasFocus ) {
					String accountText = et_identitycard.getText().toString().trim();
					// 身份证输入不为空时判断是否正确。
					if ( !accountText.equals( "" ) ) {
						// Only lengths 15, 18 and 10 are accepted; 15 and 18 go to the
						// IdCardHelper checks, and 10 is handled as a Hong Kong card.
						if ( accountText.length() != 15 && accountText.length() != 18 && accountText.length() != 10 ) {
							Tools.DisplayToast( MemberRegisterActivity.this,
									getResources().getString( R.string.membersregister_page_identitycard_error ), false );
							return;
						} else if ( accountText.length() == 15 ) {
							if ( !IdCardHelper.CheckIDCard15( accountText ) ) {
								Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.membersregister_page_identitycard_error ), false );
								return;
							}
						} else if ( accountText.length() == 18 ) {
							if ( !IdCardHelper.CheckIDCard18( accountText ) ) {
								Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.membersregister_page_identitycard_error ), false );
								return;
							}
						} else if ( accountText.length() == 10 ) {
							// A 10-character value containing Chinese characters gets its own
							// message before the Hong Kong format check is tried.
							boolean isChinseFalg = Tools.isChinese( accountText );
							if ( isChinseFalg ) { // 包含中文
								Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.registration_notes_8 ), false );
								return;
							} else {
								// 判断是不是香港身份证
								if ( !Tools.validateHKCard( accountText ) ) {
									Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.membersregister_page_identitycard_error ), false );
									return;
								}
							}
						}
					}
					// Also reached when the field is empty, so whatever getGender returns for ""
					// replaces the sex label.
					String sexCode = Tools.getGender( accountText );
					tv_titlesex.setText( sexCode );
				}
			}
		} );
		// 密码
		et_psw = (EditText) this.findViewById( R.id.et_psw );
		// Assigned after the listeners are registered; the ID card listener only runs on a later
		// focus change, so this field is set by then.
		tv_titlesex = (TextView) this.findViewById( R.id.tv_titlesex );
		relativelayout_sex = (RelativeLayout) this.findViewById( R.id.relativelayout_sex );
		relativelayout_sex.setOnClickListener( this );
	}

	@Override
	protected void onResume() {
		// Marks when the page became visible, for the visit record written in onPause.
		visittime = System.currentTimeMillis();
		Logger.i( TAG, "  onResume()开始时间" + visittime );
		MessageActivity.removeCallNotification();
		super.onResume();
		MobclickAgent.onPageStart( TAG ); // 自定义页面名称
		MobclickAgent.onResume( this );
	}

	// 记录每个页面的访问时间
	@Override
	protected void onPause() {
		Logger.i( TAG, "  onPause()" );
		long currentTime = System.currentTimeMillis();
		// Both branches record the same visit from visittime to now under the same page path.
		boolean isSrceenOff = Tools.isScreenOn( this );
		if ( isSrceenOff ) {
			// 保存时间
			Tools.pageRecondMethod( MemberRegisterActivity.this, visittime, currentTime,
					getResources().getString( R.string.registration_notes_9 ),
					"//app/more/ChooseHealthCenter/LoadHealthCenter/MemberRegister" );
		} else {
			Logger.i( TAG, "屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间" );
			// 保存时间
			Tools.pageRecondMethod( MemberRegisterActivity.this, visittime, currentTime,
					getResources().getString( R.string.registration_notes_9 ),
					"//app/more/ChooseHealthCenter/LoadHealthCenter/MemberRegister" );
		}
		super.onPause();
		MobclickAgent.onPageEnd( TAG ); // 页面结束
		MobclickAgent.onPause( this );
	}

	@Override
	protected void onDestroy() {
		// Stops the manager's worker so no callbacks arrive after the activity is gone.
		if ( manager != null ) {
			manager.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onClick( View v ) {
		switch ( v.getId() ) {
			case R.id.memberregister_reback_btn: // 返回
				// Stops the manager before finishing, so a pending registration reply no longer
				// reaches mhandler.
				if ( manager != null ) {
					manager.stop();
				}
				this.setResult( RESULT_CANCELED );
				finish();
				break;
			case R.id.relativelayout_sex:  //性别
				Log.i( "tag", "性别" );
				Intent intent = new Intent( MemberRegisterActivity.this, ChooseSexActivity.class );
				// Passes the current sex text so the chooser can show it; the reply comes back
				// through onActivityResult.
				intent.putExtra( "unknow", tv_titlesex.getText().toString().trim() );
				startActivityForResult( intent, myrequestCode );
				break;
			case R.id.memberregister_save_btn: // 保存用户注册信息    
				saveUserInfo();
				break;
			default:
				break;
		}
	}

	/**
	 * Checks the network first and builds nothing while offline. Which validation runs depends on
	 * whether the required marker is visible: when it is, the ID card is mandatory, and when it is
	 * hidden, the ID card is checked only if filled in. Both paths then encode the data, send
	 * function 1501 and show the progress dialog.
	 */
	private void saveUserInfo() {
		// 首先判断网络是否可用
		boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable( this );
		if ( !Check_ActiveNetworkInfo ) {
			// Called only when the network is unavailable, so the user gets the offline prompt and
			// no request is sent.
			Tools.isCheckoutNetwork( this, Check_ActiveNetworkInfo );
		} else { // 网络可用
			String account = et_account.getText().toString().trim(); // 账号
			String psw = et_psw.getText().toString().trim(); // 密码
			String name = et_name.getText().toString().trim(); // 姓名
			String phone = et_phone.getText().toString().trim(); // 电话
			String identitycard = et_identitycard.getText().toString().trim(); // 身份证
			// Taken from the hospital info held by ToolHelp, not from iHospitalID, and sent along
			// in the payload.
			int OrgId = ToolHelp.getInstance( this ).getHospitalInfo().getOrgId();
			int Length = 0;
			// 判断是否“必填项”控制开关开启
			if ( page_required_ID.getVisibility() == View.VISIBLE ) {
				// Uses the five-argument overload, so an empty ID card is rejected here before the
				// length checks below.
				if ( checkingUserInfo( account, psw, name, phone, identitycard ) ) {
					// 判断身份证长度是否是10，15，18位，并判断是否正确输入身份证了。
					Length = identitycard.length();
					// Example: a 16-character value fails this check, while an 18-character one is
					// then passed to CheckIDCard18.
					if ( Length != 15 && Length != 18 && Length != 10 ) {
						Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.membersregister_page_identitycard_error ), false );
						return;
					} else {
						if ( Length == 15 ) {
							if ( !IdCardHelper.CheckIDCard15( identitycard ) ) {
								Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.membersregister_page_identitycard_error ), false );
								return;
							}
						} else if ( Length == 18 ) {
							if ( !IdCardHelper.CheckIDCard18( identitycard ) ) {
								Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.membersregister_page_identitycard_error ), false );
								return;
							}
						} else if ( Length == 10 ) {
							// 根据是否是香港身份证判断
							if ( !Tools.validateHKCard( identitycard ) ) {
								Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.membersregister_page_identitycard_error ), false );
								return;
							}
						}
					}
					// Compares the label with the localized man and female strings, giving 1 or 2;
					// any other text, including the unset label, becomes 3.
					String strSex = tv_titlesex.getText().toString().trim();
					int SexCode = 0;
					if ( strSex.equals( getResources().getString( R.string.man ) ) ) {
						SexCode = 1;
					} else if ( strSex.equals( getResources().getString( R.string.female ) ) ) {
						SexCode = 2;
					} else {
						SexCode = 3;
					}
					// The required-field path sends an empty bind phone, whereas the optional path
					// sends the device phone from ToolHelp.
					String BindPhone = "";
					// 注册用户 #1501
					byte[] data = NethospitalUtil.josnRegisterUser( BindPhone, account, name, SexCode, psw,
							phone, identitycard, iHospitalID, OrgId );
					// 通过webapi发送
					List<HospitalInfo> alHospitalInfo = hospitManager.getHospiatlInfo( iHospitalID );
					// Uses the first HospitalInfo returned for iHospitalID; its mobile site URL is
					// the target of the request.
					HospitalInfo hosp = alHospitalInfo.get( 0 );
					String MobileSiteUrl = hosp.getMobileSiteUrl();
					// Function code 1501 is the value OnReceive filters on, so the reply is
					// matched to this request.
					manager.send( MobileSiteUrl, 0, -1, 10, 1501, 0, data );
					// Skips showing the dialog while the activity is finishing, since it is tied
					// to this activity's window.
					if ( !this.isFinishing() ) {
						this.dialog.show( false );
					}
				}
			} else {
				// 不是必填项的情况下
				if ( checkingUserInfo( account, psw, name, phone ) ) {
					// 不是必填状态的情况
					if ( !identitycard.equals( "" ) ) {
						// 不是必填状态的情况，身份证内容判断。
						Length = identitycard.length();
						if ( Length != 15 && Length != 18 && Length != 10 ) {
							Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.membersregister_page_identitycard_error ), false );
							return;
						} else {
							if ( Length == 15 ) {
								if ( !IdCardHelper.CheckIDCard15( identitycard ) ) {
									Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.membersregister_page_identitycard_error ), false );
									return;
								}
							} else if ( Length == 18 ) {
								if ( !IdCardHelper.CheckIDCard18( identitycard ) ) {
									Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.membersregister_page_identitycard_error ), false );
									return;
								}
							} else if ( Length == 10 ) {
								// 根据是否是香港身份证判断
								if ( !Tools.validateHKCard( identitycard ) ) {
									Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.membersregister_page_identitycard_error ), false );
									return;
								}
							}
						}
					}
					String strSex = tv_titlesex.getText().toString().trim();
					int SexCode = 0;
					if ( strSex.equals( getResources().getString( R.string.man ) ) ) {
						SexCode = 1;
					} else if ( strSex.equals( getResources().getString( R.string.female ) ) ) {
						SexCode = 2;
					} else {
						SexCode = 3;
					}
					// Unlike the required path, the bind phone is the device phone from ToolHelp.
					String BindPhone = ToolHelp.getInstance( this ).getPhoneNum();
					// 注册用户 #1501
					byte[] data = NethospitalUtil.josnRegisterUser( BindPhone, account, name, SexCode, psw,
							phone, identitycard, iHospitalID, OrgId );
					// 通过webapi发送
					List<HospitalInfo> alHospitalInfo = hospitManager.getHospiatlInfo( iHospitalID );
					HospitalInfo hosp = alHospitalInfo.get( 0 );
					String MobileSiteUrl = hosp.getMobileSiteUrl();
					manager.send( MobileSiteUrl, 0, -1, 10, 1501, 0, data );
					if ( !this.isFinishing() ) {
						this.dialog.show( false );
					}
				}
			}
		}
	}

	/**
	 * Receives the manager's send and receive events. It hands every outcome to mhandler as a
	 * message code, so the toasts and finish run through the Handler and not on the callback's own
	 * thread.
	 */
	public class RegisterPlatFormCallBack implements IPlatFormCallBack {
		@Override
		public void OnSend( int bizCode, int sendIndex, int funcCode, long lErrorCode ) {
			// Closes the progress dialog whatever the send outcome.
			dialog.dismiss();
			// Any error code other than 11111 is treated as a send failure; 11111 leaves the
			// dialog closed and waits for OnReceive.
			if ( lErrorCode != 11111L ) {
				mhandler.sendEmptyMessage( SEND_REGISTER_FAILE );
			}
		}

		@Override
		public void OnReceive( int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData ) {
			// Ignores replies for other function codes, so only the 1501 registration reply closes
			// the dialog and produces a result.
			if ( funcCode == 1501 ) {
				dialog.dismiss();
				// The parsed success value picks the message: 0 is success, 1 to 7 map to their
				// failure codes, and anything else maps to REGISTER_PUB_FAILE_ERROR.
				int iSuccess = NethospitalUtil.parseNetMessageSuccess( recvData );
				switch ( iSuccess ) {
					case 0:
						mhandler.sendEmptyMessage( REGISTER_SUCCESS );
						break;
					case 1: {
						mhandler.sendEmptyMessage( REGISTER_FAILE_ACCOUNTEXIST );
					}
					break;
					case 2: {
						mhandler.sendEmptyMessage( REGISTER_FAILE_PIDCODEEXIST );
					}
					break;
					case 3: {
						mhandler.sendEmptyMessage( REGISTER_FAILE_OTHER );
					}
					break;
					case 4: {
						mhandler.sendEmptyMessage( REGISTER_PUB_FAILE_ACCOUNTEXIST );
					}
					break;
					case 5: {
						mhandler.sendEmptyMessage( REGISTER_PUB_FAILE_PIDCODEEXIST );
					}
					break;
					case 6: {
						mhandler.sendEmptyMessage( REGISTER_PUB_FAILE_OTHER );
					}
					break;
					case 7: {
						mhandler.sendEmptyMessage( SEND_REGISTER_FAILE );
					}
					break;
					// Catches every value outside 0 to 7, so an unexpected server result still
					// gives the user a message.
					default: {
						mhandler.sendEmptyMessage( REGISTER_PUB_FAILE_ERROR );
					}
				}
			}
		}

		@Override
		public void OnMessage() {
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			super.handleMessage( msg );
			switch ( msg.what ) {
				// Stops the manager, then returns the trimmed account and password as "account"
				// and "password" extras with RESULT_OK before finishing.
				case REGISTER_SUCCESS: {
					Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.membersregister_page_success ), true );
					if ( manager != null ) {
						manager.stop();
					}
					// 返回
					Intent it = new Intent();
					it.putExtra( "account", et_account.getText().toString().trim() );
					it.putExtra( "password", et_psw.getText().toString().trim() );
					MemberRegisterActivity.this.setResult( RESULT_OK, it );
					MemberRegisterActivity.this.finish();
				}
				break;
				case REGISTER_FAILE_ACCOUNTEXIST: {
					Tools.DisplayToast( MemberRegisterActivity.this,
							getResources().getString( R.string.registration_notes_1 ), false );
				}
				break;
				case REGISTER_FAILE_PIDCODEEXIST: {
					Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.registration_notes_2 ), false );
				}
				break;
				case REGISTER_FAILE_OTHER: {
					Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.membersregister_page_faile_otherexist ), false );
				}
				break;
				case REGISTER_PUB_FAILE_ACCOUNTEXIST: {
					Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.registration_notes_3 ), false );
				}
				break;
				case REGISTER_PUB_FAILE_PIDCODEEXIST: {
					Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.registration_notes_4 ), false );
				}
				break;
				case REGISTER_PUB_FAILE_OTHER: {
					Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.registration_notes_7 ), false );
				}
				break;
				case SEND_REGISTER_FAILE: {
					Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.registration_notes_5 ), false );
				}
				break;
				case REGISTER_PUB_FAILE_ERROR: {
					Tools.DisplayToast( MemberRegisterActivity.this, getResources().getString( R.string.registration_notes_6 ), false );
				}
				break;
			}
		}
	};

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		Log.i( "tag", "resultCode=" + resultCode );
		switch ( requestCode ) {
			case 0:
				if ( resultCode == RESULT_OK ) {
					// Only a RESULT_OK reply is read; a cancelled chooser leaves the current sex
					// label unchanged.
					String sex_value = data.getExtras().getString( "sex_value" );
					tv_titlesex.setText( sex_value );
				}
				break;

			default:
				break;
		}

	}

	/**
	 * Created in onCreate and used by saveUserInfo to find the mobile site URL for iHospitalID.
	 */
	HospitalInfoManager hospitManager = null;

	// 输入时判断信息是否完整
	private boolean checkingUserInfo( String account, String psw, String name, String phone, String identitycard ) {
		boolean falg = false;
		if ( Util.isNullOrEmpty( name ) ) {
			Tools.displayToast( this, getResources().getString( R.string.user_info_tips_1 ) );
		} else if ( Util.isNullOrEmpty( phone ) ) {
			Tools.displayToast( this, getResources().getString( R.string.user_info_tips_5 ) );
		} else if ( Util.isNullOrEmpty( identitycard ) ) {
			Tools.displayToast( this, getResources().getString( R.string.user_info_tips_2 ) );
		} else if ( Util.isNullOrEmpty( account ) ) {
			Tools.displayToast( this, getResources().getString( R.string.user_info_tips_3 ) );
		} else if ( Util.isNullOrEmpty( psw ) ) {
			Tools.displayToast( this, getResources().getString( R.string.user_info_tips_4 ) );
		} else {
			falg = true;
		}
		return falg;
	}

	// 输入时判断信息是否完整
	private boolean checkingUserInfo( String account, String psw, String name, String phone ) {
		boolean falg = false;
		if ( Util.isNullOrEmpty( name ) ) {
			Tools.displayToast( this, getResources().getString( R.string.user_info_tips_1 ) );
		} else if ( Util.isNullOrEmpty( phone ) ) {
			Tools.displayToast( this, getResources().getString( R.string.user_info_tips_5 ) );
		} else if ( Util.isNullOrEmpty( account ) ) {
			Tools.displayToast( this, getResources().getString( R.string.user_info_tips_3 ) );
		} else if ( Util.isNullOrEmpty( psw ) ) {
			Tools.displayToast( this, getResources().getString( R.string.user_info_tips_4 ) );
		} else {
			falg = true;
		}
		return falg;
	}
}
