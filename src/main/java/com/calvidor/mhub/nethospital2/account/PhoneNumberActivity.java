/*
 * Screen where the user enters a phone number and requests an auth code for it. onCreate starts a
 * WebMananger bound to the inner PhoneNumberPlatFormCallBack. The Next button checks the network
 * and the input, adds the chosen country prefix, stores the number through ToolHelp and sends
 * request 20001. The callback turns each reply into a message code for mhandler, which opens
 * AuthCodeActivity, or saves or updates a UserInfo row and moves to ChooseHealthCenterActivity, or
 * shows a failure toast. The static stcHandler lets other classes close this page through
 * closeActivity.
 */
package com.calvidor.mhub.nethospital2.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.bean.PhotoInformation;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.more.ChooseHealthCenterActivity;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @说明:登陆界面，输入11位手机号
 * 
 */
public class PhoneNumberActivity extends Activity {

	/**
	 * 日志对象
	 */
	private static final String TAG = "PhoneNumberActivity";

	/**
	 * 网络访问成功标志
	 */
	private static final int NET_SUCCESS = 0;

	/**
	 * 网络访问失败标志
	 */
	private static final int NET_FAILE = 1;

	/**
	 * 无手机对应信息标志
	 */
	private static final int NO_AUTHCODE = 2;

	/**
	 * 关闭本页面标志
	 */
	private static final int CLOSE_ACTIVITY = 3;
	/**
	 * 异步网络进度条
	 */
	private CustomProgressDialog dialog;

	// 定义成员变量
	/**
	 * 异步网络回调
	 */
	private PhoneNumberPlatFormCallBack callback = null;
	/**
	 * 异步网络线程
	 */
	private WebMananger manager = null;
	/**
	 * 输入手机号文本框
	 */
	private EditText editPhoneNum;
	/**
	 * 跳转验证码页面按钮
	 */
	private Button nextButton;
	/**
	 * Its checked state decides whether nextButton is enabled. The listener only reacts to
	 * changes, so the starting state comes from the layout.
	 */
	private CheckBox agree_mycb;
	/**
	 * Preferences file opened in onCreate. showTestMode writes the testMode flag here.
	 */
	private SharedPreferences LoadSetting = null;
	// 定义全局静态变量
	/**
	 * 外部类获取本类引用句柄
	 */
	private static Handler stcHandler;
	
	/**
	 * 手动被，切换国家的选择页面的请求码
	 * */
	private final int ACTIVITY_FOR_PHOTO = 1000;
	/**
	 * 手机国家标题
	 * */
	private TextView tv_country_title;
	
	/**
	 * 国家地区号
	 * 
	 * */
	private TextView text_guojiaquhao;

	/**
	 * Built when the activity instance is created, so the plain Handler constructor binds it to
	 * that thread's looper. The network callback only posts codes here, and every dialog, toast
	 * and activity start happens in this method.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NET_SUCCESS:
				Intent intent = new Intent(PhoneNumberActivity.this,
						AuthCodeActivity.class);
				startActivity(intent);
				break;
			case NET_FAILE:
				 Toast.makeText(PhoneNumberActivity.this,
						 getResources().getString(R.string.phonenumber_page_msg_faile), Toast.LENGTH_LONG).show();

				break;
			case NO_AUTHCODE:
				// 增加到数据库增加联系人
				UserInfoManager usermanager = new UserInfoManager(
						PhoneNumberActivity.this);
				// The number read here is the one the Next click stored through ToolHelp,
				// including any country prefix. A new UserInfo row is saved only when no row
				// exists for it; otherwise the existing row is updated.
				if (usermanager.countUserInfo(ToolHelp.getInstance(
						PhoneNumberActivity.this).getPhoneNum()) == 0) {
					UserInfo stUserInfo = new UserInfo(ToolHelp.getInstance(
							PhoneNumberActivity.this).getPhoneNum(), 1, 0, 0,
							0, "", "", "", 0, null, "", "", "", "", "", "", -1,
							"", "", "", "");
					usermanager.saveUserInfo(stUserInfo);
				} else {
					// 更新登陆状态为预登陆状态
					usermanager
							.updateUserIsAutoLoad(ToolHelp.getInstance(
									PhoneNumberActivity.this).getPhoneNum(), 1);
				}
				// The manager is stopped before finish so it is not left running after this page
				// goes away. onDestroy checks for null, so a second stop there is skipped only if
				// manager was set to null.
				if (manager != null) {
					manager.stop();
				}
				Intent intentTwo = new Intent(PhoneNumberActivity.this,
						ChooseHealthCenterActivity.class);
				startActivity(intentTwo);
				finish();
				 
				break;
			// Sent only by the static closeActivity, so another screen can close this page.
			case CLOSE_ACTIVITY:
				if (manager != null) {
					manager.stop();
				}
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 创建登陆界面操作
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 将此对象添加到栈顶
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.page_phonenumber);

		tv_country_title = (TextView) findViewById(R.id.tv_country_title);
		
		text_guojiaquhao = (TextView) findViewById(R.id.text_guojiaquhao);
		//点击进入国家和地区的选择页面

		tv_country_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(PhoneNumberActivity.this,CountryActivity.class);
				startActivityForResult(intent, ACTIVITY_FOR_PHOTO);
			}
		});
		
		// Must be opened before showTestMode can run, because that dialog writes through
		// LoadSetting without a null check.
		LoadSetting = getSharedPreferences("LoadSetting", MODE_PRIVATE);
		// 记录本对象的引用
		stcHandler = mhandler;
		// 进度条
		dialog = CustomProgressDialog.createProgressDialog(this,
				R.style.loading_dialog, 30000,
				new CustomProgressDialog.OnTimeOutListener() {
					// Fires when the dialog has been shown for 30000 ms without being dismissed,
					// and only shows a timeout toast.
					@Override
					public void onTimeOut(CustomProgressDialog dialog) {
						Tools.displayToast(PhoneNumberActivity.this,
								getResources().getString(R.string.loadurltimeout));
					}
				});
		// One manager per activity instance. It is started here so that later send calls from the
		// Next button have a running manager to use.
		callback = new PhoneNumberPlatFormCallBack();
		manager = new WebMananger(false, callback);

		manager.start();

		editPhoneNum = (EditText) findViewById(R.id.edit_phonenum);
		nextButton = (Button) findViewById(R.id.login_phonenumber_next_btn);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The network is checked before the input is read, so with no network the user
				// sees the network prompt even if the field is empty.
				boolean network = Tools
						.isNetworkAvailable(getApplicationContext());
				if (!network) {
					// 判断网络是否正常
					Tools.isCheckoutNetwork(PhoneNumberActivity.this, network);
				} else {

					// 检测手机号是否为空
					String strPhoneNum = editPhoneNum.getText().toString()
							.trim();
					// The text is trimmed first, so input made only of spaces counts as empty and
					// shows the "must not be empty" toast.
					if (Util.isNullOrEmpty(strPhoneNum)) {
						Toast.makeText(
								PhoneNumberActivity.this,
								getResources()
										.getString(R.string.msg_inputnotnull),
								Toast.LENGTH_LONG).show();
					} else if (strPhoneNum.equals("11000111100")) {
						// This exact number opens the test mode dialog instead of sending a
						// request.
						showTestMode();
					} else {
						//正在加载pg显示------------------------------------------
						// 等待进度条
						showProgressDialog(true, getResources().getString(
								R.string.loading_msg));
						// Only non "+86" codes are prepended, without the "+". For example, "+852"
						// and "12345678" become "85212345678", while "+86" numbers are sent as
						// typed. The request uses action code 20001, which OnReceive checks for.
						String guojiaquhao = text_guojiaquhao.getText().toString();
						if (!TextUtils.equals(guojiaquhao, "+86")) {
							// 手机号拼接国家地区码
							guojiaquhao = guojiaquhao.substring(1,
									guojiaquhao.length());
							strPhoneNum = guojiaquhao + strPhoneNum;
						}
						// 保存用户的手机号
						ToolHelp.getInstance(PhoneNumberActivity.this)
								.setPhoneNum(strPhoneNum);
						// 拼装请求数据
						byte[] data = NethospitalUtil
								.josnGetAuthCode(strPhoneNum);
						// 发网络数据
						manager.send(-1, 0, 20001, 0, data);
					}
				}
			}
		});
		// The exit button and the back key both lead to the same quit dialog.
		Button exitButton = (Button) findViewById(R.id.login_reback_btn);
		exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCloseDiag();

			}
		});
		
		/**
		 * 否同意用意条款
		 * */
		agree_mycb=(CheckBox)findViewById(R.id.agree_mycb);
		// Checking the box enables Next with white text and the normal background. Unchecking
		// disables it with the grey style.
		agree_mycb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					nextButton.setEnabled(true);
					nextButton.setTextColor(getResources().getColor(
							R.color.white));
					nextButton.setBackgroundResource(R.drawable.title_btn_style);
				} else {
					nextButton.setEnabled(false);
					nextButton.setTextColor(getResources().getColor(
							R.color.instructions));
					nextButton.setBackgroundResource(R.drawable.unnext);
				}
			}
		});
		
		/**
		 * 跳转到用户协议界面
		 * */
		final Button useTermsBtn=(Button)findViewById(R.id.agree_btn);
		// Opens the terms page. No result is expected back.
		useTermsBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent=new Intent(PhoneNumberActivity.this,WebUseTermsActivity.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * 此方法设置结果统计
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The page name matches the one passed to onPageEnd in onPause, so start and end pair up.
		MobclickAgent.onPageStart("PhoneNumberActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	/**
	 * 此方法设置结束时的统计结果
	 */
	@Override
	protected void onPause() {
		// Must mirror onResume so the analytics page and session timing close each time the page
		// leaves the foreground.
		super.onPause();
		MobclickAgent.onPageEnd("PhoneNumberActivity");
		MobclickAgent.onPause(this);

	}
	
	
	
	
	
	/**
	 * 处理请求的activity返回结果
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTIVITY_FOR_PHOTO:
			// -1 is Activity.RESULT_OK. The area number is shown with a leading "+", which the
			// Next click strips off again before prefixing the phone number.
			if (-1==resultCode) {
				PhotoInformation mPhotoInformation=(PhotoInformation) data.getSerializableExtra("PhotoInformation");
				if (mPhotoInformation!=null) {
					tv_country_title.setText(mPhotoInformation.getAreaName());
					text_guojiaquhao.setText("+"+mPhotoInformation.getAreaNumber());
					
				}
			}
			break;

		default:
			break;
		}
		
		
		
	}
	

	/**
	 * 此方法在activity停止后重新启动时调用
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * 销毁activity.停止异步网络线程，
	 */
	@Override
	protected void onDestroy() {
		// Setting manager to null after stopping means the null checks in the handler and the
		// dialogs skip a second stop.
		if (manager != null) {
			manager.stop();
			manager = null;
		}
		super.onDestroy();
	}

	/**
	 * 响应返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the activity only closes through the quit
		// dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showCloseDiag();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 弹出输入的真确性的对话框
	 */
	private void showSureDiag() {
		// Uses the trimmed input without any country prefix. The format string gets a run of
		// spaces and the number as its two arguments.
		final String strPhoneNum = editPhoneNum.getText().toString().trim();
		String msgContext = String
				.format(getResources().getString(
						R.string.phonenumber_page_msg_contextsure),
						"          ", strPhoneNum);
		// Only the confirm button stays visible, because button 2 is hidden below.
		final DialogBox dialogBox = new DialogBox(this, 0);
		dialogBox.setTitle(getResources().getString(
				R.string.phonenumber_page_msg_titlesure));
		dialogBox.setMessage(msgContext);
		dialogBox.getClickedState(new DialogBox.OnStateListener() {
			// 从中可以获取到对话框上按钮的点击状态并进行相应的处理
			@Override
			public void OnClick(String clickedButton) {
				// The dialog reports clicks by button name. Any name other than "PositiveButton"
				// just closes it.
				if (clickedButton.equals("PositiveButton")) {
					// 点击了确认按钮
					dialogBox.Close(); // 关闭窗口
					boolean network = Tools
							.isNetworkAvailable(getApplicationContext());
					if (!network) {
						// 判断网络是否正常
						Tools.isCheckoutNetwork(PhoneNumberActivity.this,
								network);
					} else {
						// The progress dialog is shown only while the activity is not finishing.
						// The request is sent either way.
						if (!isFinishing()) {
							dialog.show(false);
						}
						// 保存用户的手机号
						ToolHelp.getInstance(PhoneNumberActivity.this)
								.setPhoneNum(strPhoneNum);
						// 拼装请求数据
						byte[] data = NethospitalUtil
								.josnGetAuthCode(strPhoneNum);
						// 发网络数据
						manager.send(-1, 0, 20001, 0, data);
					}
				} else {
					dialogBox.Close(); // 关闭窗口
				}
			}
		});
		// 设置第二个按钮不显示
		dialogBox.setBtnVisible(2, View.GONE);
		dialogBox.show();
	}

	/**
	 * 弹出输入号码错误信息对话框
	 */
	@SuppressWarnings("unused")
	private void showErrorDiag() {
		// Both buttons 1 and 2 are hidden, so every click reported by the dialog only closes it.
		final DialogBox dialogBox = new DialogBox(this, 0);
		dialogBox.setTitle(getResources().getString(
				R.string.phonenumber_page_errormsg_titleone));
		dialogBox.setMessage(getResources().getString(
				R.string.phonenumber_page_errormsg_contextone));
		dialogBox.getClickedState(new DialogBox.OnStateListener() {
			// 从中可以获取到对话框上按钮的点击状态并进行相应的处理
			@Override
			public void OnClick(String clickedButton) {

				dialogBox.Close(); // 关闭窗口
			}
		});
		// 设置第二个按钮不显示
		dialogBox.setBtnVisible(2, View.GONE);
		// 设置第一个按钮不显示
		dialogBox.setBtnVisible(1, View.GONE);
		dialogBox.show();
	}

	/**
	 * 退出系统信息对话框
	 */
	private void showCloseDiag() {
		// Confirming stops the manager, finishes this page and then kills the whole app process,
		// not just this activity.
		final DialogBox dialogBox = new DialogBox(this, 0);
		dialogBox.setTitle(getResources().getString(R.string.pf_quit));
		dialogBox.setMessage(getResources().getString(R.string.exit_system));
		dialogBox.getClickedState(new DialogBox.OnStateListener() {
			// 从中可以获取到对话框上按钮的点击状态并进行相应的处理
			@Override
			public void OnClick(String clickedButton) {
				if (clickedButton.equals("PositiveButton")) {
					// 点击了确认按钮
					dialogBox.Close(); // 关闭窗口
					
					if (manager != null) {
						manager.stop();
					}
					finish();
					 android.os.Process.killProcess(android.os.Process.myPid());
				} else {
					dialogBox.Close(); // 关闭窗口
				}
			}
		});
		// 设置第二个按钮不显示
		dialogBox.setBtnVisible(2, View.GONE);
		dialogBox.show();
	}

	/**
	 * 运行在测试环境中对话框
	 */
	private void showTestMode() {
		final DialogBox dialogBox = new DialogBox(this, 0);
		dialogBox.setTitle(getResources().getString(R.string.prompt));
		dialogBox.setMessage(getResources().getString(R.string.testmode));
		dialogBox.getClickedState(new DialogBox.OnStateListener() {
			// 从中可以获取到对话框上按钮的点击状态并进行相应的处理
			@Override
			public void OnClick(String clickedButton) {
				// commit writes the flag synchronously, so it is stored before System.exit ends
				// the process below.
				if (clickedButton.equals("PositiveButton")) {
					LoadSetting
							.edit()
							.putBoolean(
									"testMode",
									true).commit();
					// 点击了确认按钮
					dialogBox.Close(); // 关闭窗口
					if (manager != null) {
						manager.stop();
					}
					finish();
					((NetHospitalBaseApplication) getApplication()).exit(null);
					// The analytics library is told about the shutdown before System.exit, which
					// follows right after.
					MobclickAgent.onKillProcess(PhoneNumberActivity.this);
					System.exit(0);
				} else {
					dialogBox.Close(); // 关闭窗口
				}
			}
		});
		// 设置第二个按钮不显示
		dialogBox.setBtnVisible(2, View.GONE);
		dialogBox.show();
	}

	/**
	 * 异步网络回调接口实现
	 */
	public class PhoneNumberPlatFormCallBack implements IPlatFormCallBack {

		/**
		 * 网络发送结果回调
		 */
		@Override
		public void OnSend(int chCutHead, int chSessionId, int chActionCode,
				long wbNetType) {
			// 关闭进度条------------------------------------------
			dialog.dismiss();
			// The progress dialog is dismissed on every send result. Only the value 11111 counts
			// as a good send; any other value posts NET_FAILE.
			if (wbNetType != 11111) {
				mhandler.sendEmptyMessage(NET_FAILE);
			}
		}

		/**
		 * 网络数据接收成功，返回数据
		 */
		@Override
		public void OnReceive(int chCutHead, int chSessionId, int chActionCode,
				int chReturnCode, byte[] abyteData) {
			// Replies to other action codes still close the progress dialog but post no message.
			closeProgressDialog();
			if (chActionCode == 20001) {
				// 0 leads to NET_SUCCESS and the auth code page, -1 leads to NO_AUTHCODE (store
				// the user, then the health center page), and any other value leads to NET_FAILE.
				int ireturn = NethospitalUtil.parseNetMessageSuccess(abyteData);
				if (0 == ireturn) {
					mhandler.sendEmptyMessage(NET_SUCCESS);
				} else if (-1 == ireturn) {
					mhandler.sendEmptyMessage(NO_AUTHCODE);
				} else {
					mhandler.sendEmptyMessage(NET_FAILE);
				}
			}
		}

		/**
		 * 接收服务器主动发送的消息
		 */
		@Override
		public void OnMessage() {

		}
	}

	/**
	 * 显示进度的进度条
	 */
	private void showProgressDialog(boolean flag, String msg) {
		// Recreates the dialog with the same 30000 ms timeout if it is missing. It is only shown
		// while the activity is not finishing.
		if (dialog == null) {
			dialog = CustomProgressDialog.createProgressDialog(
					PhoneNumberActivity.this, R.style.loading_dialog, 30000,
					new CustomProgressDialog.OnTimeOutListener() {

						@Override
						public void onTimeOut(CustomProgressDialog dialog) {
							Tools.displayToast(
									PhoneNumberActivity.this,
									getResources().getString(
											R.string.loadurltimeout));

						}
					});
		}
		if (!isFinishing()) {
			dialog.show(flag, msg);
		}
	}

	/**
	 * 关闭进度条
	 */
	private void closeProgressDialog() {
		// Expects dialog to be non-null. onCreate creates it before any reply can arrive.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 由外部调用关闭本页面
	 */
	public static void closeActivity() {
		// stcHandler is set in onCreate, so this must only be called after some instance has been
		// created. It then reaches the handler of the instance created last.
		stcHandler.sendEmptyMessage(CLOSE_ACTIVITY);
	}
 
	
	
	
	
	/**
	 * Returns true only for 11 digits starting with 13, 15 (third digit not 4), 17 or 18. For
	 * example, "15812345678" matches and "15412345678" does not. The pattern is compiled again on
	 * every call.
	 */
	public static boolean isMobile(String str) {   
	    Pattern p = null;   
	    Matcher m = null;   
	    boolean b = false;    
	    p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9])|(17[0-9]))\\d{8}$"); // 验证手机号  
	    m = p.matcher(str);   
	    b = m.matches();    
	    return b;   
	}  
	

}
