/*
 * Runs the SMS-code screen: it shows the stored phone number masked, lets the user ask for a new
 * code (funcCode 20001) or submit the typed code (funcCode 20002), and sends both through one
 * WebMananger started in onCreate. Replies come back through AuthCodePlatFormCallBack, which
 * closes the progress dialog and passes a message code to mhandler, where all toasts and
 * navigation happen. A successful check saves or updates the local user record, stops the manager
 * and opens ChooseHealthCenterActivity. A 60-second countdown on the code button starts when the
 * page opens and again after each successful code request.
 */
package com.calvidor.mhub.nethospital2.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.more.ChooseHealthCenterActivity;
import com.calvidor.mhub.nethospital2.util.CountDownTime;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.umeng.analytics.MobclickAgent;

public class AuthCodeActivity extends Activity {
    private final String TAG = "AuthCodeActivity";/*log的TAG*/
    
    private CustomProgressDialog dialog;/*等待框*/
    private EditText editAuthCode;/*验证码输入框*/
    private TextView textPhoneNum;/*手机号*/
    private AuthCodePlatFormCallBack callback = null;/*网络回调*/
    private WebMananger manager = null;/*网络管理*/
    private Button btn_authcode=null;/*获取验证码按钮*/
    /**
     * Passed to CountDownTime as total time and tick interval in milliseconds: 60000 / 1000 gives
     * 60 one-second ticks.
     */
    final int millisUntilFinished = 60000;/*预计倒计时时间*/
    final int countDownInterval = 1000;/*每次倒计时时间*/
    
    /**
     * Values for Message.what in mhandler; the callback picks one from the funcCode and the
     * outcome.
     */
    private static final int CHECK_AUTHCODE_SUCCESS = 0;/*验证码正确*/
    private static final int CHECK_AUTHCODE_FAILE = 1;/*验证码错误，提示请重试*/
    private static final int GET_AUTHCODE_SUCCESS = 2;/*获取验证码成功，60秒后才能再次发送*/
    private static final int GET_AUTHCODE_FAILE = 3;/*获取验证码失败，提示请重试*/
    private static final int SEND_GET_AUTHCODE_FAILE = 4;/*发送获取验证码时失败,提示请重试*/
    private static final int SEND_CHECK_AUTHCODE_FAILE = 5;/*发送验证码验证时失败,提示请重试*/
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_authcode);
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);
        // The dialog is shown before each request and dismissed by either callback; if 30000 ms
        // pass first, the timeout listener shows the load-timeout toast.
        dialog = CustomProgressDialog.createProgressDialog(
                AuthCodeActivity.this, R.style.loading_dialog,
                30000L, new CustomProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(CustomProgressDialog dialog) {
                        Tools.displayToast(
                                AuthCodeActivity.this,
                                getResources().getString(
                                        R.string.loadurltimeout));
                    }
                });
        callback = new AuthCodePlatFormCallBack();
        // The network manager runs from here until the back button, a successful check or
        // onDestroy stops it.
        manager = new WebMananger(false, callback);
        manager.start();
        
		textPhoneNum = (TextView) findViewById(R.id.text_PhoneNum);
		// The stored number is used unmasked for requests; only the label gets the masked form.
		String strPhoneNum = ToolHelp.getInstance(AuthCodeActivity.this).getPhoneNum(); 
		strPhoneNum = getPhoneNum(strPhoneNum);
		textPhoneNum.setText(strPhoneNum);
		
        editAuthCode = (EditText) findViewById(R.id.edit_authcode);
        Button button = (Button) findViewById(R.id.login_authcode_next_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// With no network nothing is sent, and Tools.isCheckoutNetwork handles telling the
            	// user.
            	boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(getApplicationContext());
				
				 if(!Check_ActiveNetworkInfo)
					{
						 Tools.isCheckoutNetwork(AuthCodeActivity.this,Check_ActiveNetworkInfo); 
					}
					else
					{

						// Trimming means a code of only spaces counts as empty, so no request is
						// sent and no dialog appears.
						String strAuthCode = editAuthCode.getText().toString().trim();
						if (strAuthCode.equals("")) {// 验证码为空
							Toast.makeText(AuthCodeActivity.this,
									        getResources().getString(R.string.msg_inputnotnull),
									        Toast.LENGTH_LONG).show();
						} else {
							// The dialog is skipped while the activity is finishing, so it is not
							// attached to a window that is closing.
							if (!AuthCodeActivity.this.isFinishing()) {
								dialog.show(false);
							}
							String strPhoneNum = ToolHelp.getInstance(AuthCodeActivity.this).getPhoneNum(); 
							// The body carries the stored phone number and the code; funcCode
							// 20002 is what OnSend and OnReceive use to route the reply back to
							// the check branch.
							byte[] data = NethospitalUtil.josnCheckAuthCode(strPhoneNum,strAuthCode);
							manager.send(-1, 0, 20002, 0,data);
						}
					}				
            }
        });
        Button backbtn = (Button) findViewById(R.id.login_reback_btn);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check matters because onDestroy sets manager to null.
                if (manager != null) {
                    manager.stop();
                }
                AuthCodeActivity.this.finish();
            }
        });
        
        btn_authcode = (Button) findViewById(R.id.btn_authcode);
        btn_authcode.setOnClickListener(new View.OnClickListener() {    
            @Override
            public void onClick(View v) {
            	boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(getApplicationContext());
				
				 if(!Check_ActiveNetworkInfo)
				{
					 Tools.isCheckoutNetwork(AuthCodeActivity.this,Check_ActiveNetworkInfo);
				  
				}
				else
				{
					if (!AuthCodeActivity.this.isFinishing()) {
						dialog.show(false);
					}
					// Asks for a new code for the stored phone number; the reply is routed by
					// funcCode 20001.
					byte[] data = NethospitalUtil.josnGetAuthCode(ToolHelp.getInstance(AuthCodeActivity.this).getPhoneNum()); 
					manager.send(-1, 0, 20001, 0,data);
				}          
            }
        });
            
        // The countdown starts on entry without waiting for any reply; CountDownTime gets the
        // button and this context to work with.
        CountDownTime myCount = new CountDownTime(millisUntilFinished, countDownInterval);
        myCount.setBtn_authcode(btn_authcode);
        myCount.setmContext(AuthCodeActivity.this);
        myCount.start();              
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Umeng page tracking: onPageStart here pairs with onPageEnd in onPause under the same
        // TAG.
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onDestroy() {
        // Setting manager to null after stopping lets the back button and the success branch see
        // that it is already stopped.
        if (manager != null) {
            manager.stop();//关闭网络
            manager = null;
        }
        super.onDestroy();
    }
    
    /**
     * 处理从云平台返回的数据
     */
    public class AuthCodePlatFormCallBack implements IPlatFormCallBack {
        @Override
        public void OnMessage() {
        }
        
        @Override
        public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
            dialog.dismiss();// 关闭等待框
            // Any code other than 11111L counts as a send failure; funcCode picks which failure
            // message, and other funcCodes only close the dialog.
            if (lErrorCode != 11111L) {// 网络层出现问题！
            	if(funcCode == 20002){//验证码发送失败
            		mhandler.sendEmptyMessage(SEND_CHECK_AUTHCODE_FAILE);
            	}
            	else if(funcCode == 20001){//获取验证码发送失败
            		mhandler.sendEmptyMessage(SEND_GET_AUTHCODE_FAILE);
            	}
            }
        }
        
        @Override
        public void OnReceive(int bizCode, int sendIndex, int funcCode,
                int subCmd, byte[] recvData) {
            dialog.dismiss();// 关闭等待框
            if(funcCode == 20002){
            	// Only a parsed value of 0 counts as success; any other value, for example 1,
            	// leads to the wrong-code toast.
            	int iSuccess = NethospitalUtil.parseNetMessageSuccess(recvData);
            	if(iSuccess == 0){
            		mhandler.sendEmptyMessage(CHECK_AUTHCODE_SUCCESS);
            	}
            	else{
            		mhandler.sendEmptyMessage(CHECK_AUTHCODE_FAILE);
            	}
            }
            else if(funcCode == 20001){
            	int iSuccess = NethospitalUtil.parseNetMessageSuccess(recvData);
            	if(iSuccess == 0){
            		mhandler.sendEmptyMessage(GET_AUTHCODE_SUCCESS);
            	}
            	else{
            		mhandler.sendEmptyMessage(GET_AUTHCODE_FAILE);
            	}
            }
        }
    }    

	/**
	 * Keeps characters 0–2 and 7–10 and masks the four between, e.g. "12345678901" gives "123" +
	 * "****" + "8901"; a string shorter than 11 characters makes substring throw, and characters
	 * after the eleventh are dropped.
	 */
	public String getPhoneNum(String strPhoneNum)
	{
		String strfront = strPhoneNum.substring(0, 3);
		String strlast = strPhoneNum.substring(7, 11);
		return strfront+"****"+strlast;
	}
    
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the activity; the callback posts here to do toasts, database and navigation work there.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {           
            switch (msg.what) {
                case CHECK_AUTHCODE_SUCCESS:
                	UserInfoManager usermanager = new UserInfoManager(AuthCodeActivity.this);
                	// A new record is saved only when none exists for this phone; otherwise only
                	// the auto-login flag is set to 1, so no duplicate record is made.
                	if (usermanager.countUserInfo(ToolHelp.getInstance(AuthCodeActivity.this).getPhoneNum())== 0) {//不存在
	                	UserInfo stUserInfo = new UserInfo(ToolHelp.getInstance(AuthCodeActivity.this).getPhoneNum(), 1, 0, 0, 0, 
	                			                                         "", "", "", 0, null, "", "", "", "", "", "", 
	                			                                         -1, "", "","", "");
	                	usermanager.saveUserInfo(stUserInfo);
                	}
                	else{
                		usermanager.updateUserIsAutoLoad(ToolHelp.getInstance(AuthCodeActivity.this).getPhoneNum(), 1);//更新用户是否自动登录状态
                	}
                	PhoneNumberActivity.closeActivity();//关闭手机号页面
                	// The network is stopped before leaving the page.
                	if (manager != null) {  
	                    manager.stop();//关闭网络
	                }
                    // finish() after startActivity removes this page, so back from the next screen
                    // does not return to it.
                    Intent intent = new Intent(AuthCodeActivity.this, ChooseHealthCenterActivity.class);
                    startActivity(intent); 
                    finish();
                    break;
                case CHECK_AUTHCODE_FAILE:
                    Toast.makeText(AuthCodeActivity.this,
                    		            getResources().getString(R.string.authcode_page_msg_faile), Toast.LENGTH_LONG)
                                         .show();
                    break;
                case GET_AUTHCODE_SUCCESS:
                	// The button is disabled and turned black before another countdown instance
                	// starts with the same 60000/1000 timing.
                	btn_authcode.setEnabled(false);
                	btn_authcode.setTextColor(getResources().getColor(R.color.black));                	
                    CountDownTime myCount = new CountDownTime(millisUntilFinished, countDownInterval);
                    myCount.setBtn_authcode(btn_authcode);
                    myCount.setmContext(AuthCodeActivity.this);
                    myCount.start(); 
                    break;
                case GET_AUTHCODE_FAILE:
                	Toast.makeText(AuthCodeActivity.this,
		            getResources().getString(R.string.phonenumber_page_msg_faile), Toast.LENGTH_LONG).show();
                	break;
                // Send failures reuse the same failure texts as server rejections of the matching
                // request.
                case SEND_GET_AUTHCODE_FAILE:
                	Toast.makeText(AuthCodeActivity.this,
    		                       getResources().getString(R.string.phonenumber_page_msg_faile), Toast.LENGTH_LONG).show();
                	break;
                case SEND_CHECK_AUTHCODE_FAILE:
                	Toast.makeText(AuthCodeActivity.this,
    		                       getResources().getString(R.string.authcode_page_msg_faile), Toast.LENGTH_LONG).show();
                	break;
                default:
                    break;
            }
        }
    };  
}
