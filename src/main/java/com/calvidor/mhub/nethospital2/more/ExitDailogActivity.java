/*
 * A dialog-style screen offers two actions: close the whole app, or switch account. Closing sends
 * a TCP-close broadcast and saves the phone number and hospital id to a shared preferences file.
 * It then starts MessageService and ends the application and its process. For switching, onCreate
 * starts a WebMananger wired to the inner callback, and the exit button sends a request with biz
 * code 20008. The callback turns the reply into a message for mhandler, which opens the next
 * screen and finishes this one. onDestroy stops the manager that onCreate started.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.message.MessageService;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitDailogActivity extends Activity implements View.OnClickListener {
	private static final String TAG = LogConsts.TAG_PREFIX + "ExitDailogActivity";
	public LinearLayout close_layout_btn;
	public LinearLayout exit_layout_btn;
	/**
	 * Shown while the 20008 request is pending. Every handler branch and the offline path dismiss
	 * it through closeDialog.
	 */
	private CustomProgressDialog Mydialog;
	private WebMananger manager = null;
	private GetUserLoginAccoutListPlatFormCallBack callback = null;
	/**
	 * Reloaded in onResume rather than onCreate, so coming back after a logout refreshes it. It is
	 * also passed as an extra to whichever screen follows.
	 */
	private HospitalInfo hospitalInfo = null;
	private String phone=null;
	public ExitDailogActivity() {
	}

	/**
	 * The isShowing check lets any result branch call this, even if onClick skipped showing the
	 * dialog because the activity was finishing.
	 */
	private void closeDialog() {
		if (Mydialog != null && Mydialog.isShowing()) {
			Mydialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication)getApplication()).addActivity(this);
		
		setContentView(R.layout.page_exit_dialog);
		close_layout_btn = (LinearLayout) findViewById(R.id.close_nethospital_btn);
		exit_layout_btn = (LinearLayout) findViewById(R.id.exit_nethospital_btn);
		close_layout_btn.setOnClickListener(this);
		exit_layout_btn.setOnClickListener(this);
		Mydialog=new CustomProgressDialog(this, R.style.loading_dialog);
		callback = new GetUserLoginAccoutListPlatFormCallBack();
		// The callback is given at construction, so replies to requests sent through manager
		// arrive in GetUserLoginAccoutListPlatFormCallBack.OnReceive.
		manager = new WebMananger(false, callback);
		manager.start();
	}
	 @Override
	    protected void onResume() {	       
		 //往返设置界面来回时,应对登出后的按钮显示
	        hospitalInfo=ToolHelp.getInstance(this).getHospitalInfo();
		 // The exit button is hidden when either hospital or user info is missing. onClick can
		 // then read hospitalInfo.getHospitalID() only when onResume found it non-null.
		 if(hospitalInfo==null||ToolHelp.getInstance(this).getUserInfo()==null)
		 {
			 exit_layout_btn.setVisibility(View.INVISIBLE);//如果没有登入 就隐藏
		 }
		 else
		 {
			 exit_layout_btn.setVisibility(View.VISIBLE);
		 }
		 super.onResume();
	        //友盟统计
	        MobclickAgent.onPageStart(TAG); //统计页面
	        MobclickAgent.onResume(this);          //统计时长
	    }
	 
	    @Override
	    protected void onPause() {
	        super.onPause();
	        //友盟统计
	        MobclickAgent.onPageEnd(TAG); 
	        MobclickAgent.onPause(this);
	    }
	private void sendCheckVerification(String BindingAccount,int HospitalId) {
		// When offline, nothing is sent and the dialog opened in onClick is dismissed here, so the
		// user stays on this screen.
		boolean bolean = Tools.isNetworkAvailable(ExitDailogActivity.this);
		if (!bolean) {
			Tools.isCheckoutNetwork(ExitDailogActivity.this, bolean);
			closeDialog();
		} else {

			final byte[] data = getBindUserListBuildJsonParam(BindingAccount,HospitalId);
					// The send is posted to mhandler, so it runs on the handler's looper after
					// onClick returns rather than inline.
					mhandler.post(new Runnable() {
						  
						public void run() {
							manager.send(-1, 0, 20008, 0, data);
						}
					});
				}
			
		}
	

	/**
	 * Codes passed from OnReceive to mhandler. EXIST is sent when the reply parses to an empty
	 * list, and both EXIST and FAIL lead to LoadHealthCenterActivity.
	 */
	private static final int NETHOSPITAL_LOGIN_SUCESS = 0;// 登陆成功
	private static final int NETHOSPITAL_LOGIN_FAIL = 1;// 列表接口失败
	private static final int NETHOSPITAL_LOGIN_EXIST = 2;// 帐号不存在无法登陆

	/**
	 * Builds JSON such as {"BindingAccount":"<phone>","HospitalId":12} and hands its string to
	 * NethospitalUtil.buildJsonDatabyte. On JSONException the method returns null.
	 */
	public byte[] getBindUserListBuildJsonParam(String BindingAccount,int HospitalId) {
		byte[] data_temp = null;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("BindingAccount", BindingAccount);
			jsonObj.put("HospitalId", HospitalId);
			data_temp = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data_temp;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_nethospital_btn:
			// 关闭tcp长连接
			String ActionName = "MessageActivity.MsgBroadCastReceiver.TCPClose";
			Intent msgIntent = new Intent(ActionName);
			sendBroadcast(msgIntent);

			Intent intent = new Intent(this.getApplicationContext(), MessageService.class);
			// MODE_MULTI_PROCESS lets MessageService, started next, read the same file. HospitalID
			// falls back to 0 when no hospital is loaded.
			SharedPreferences sharedPreferences = getSharedPreferences("MessageServiceByInfo", Context.MODE_MULTI_PROCESS);
			// 保存手机号
			sharedPreferences.edit().putString("PhoneNum", ToolHelp.getInstance(this).getPhoneNum()).commit();
			// 保存HospitalID
			if (ToolHelp.getInstance(this).getHospitalInfo() != null)
				sharedPreferences.edit().putInt("HospitalID", ToolHelp.getInstance(this).getHospitalInfo().getHospitalID()).commit();
			else
				sharedPreferences.edit().putInt("HospitalID", 0).commit();
			// Preferences are committed before startService. System.exit(0) runs last, after the
			// application's exit and the onKillProcess analytics call.
			startService(intent);
			finish();
			((NetHospitalBaseApplication)getApplication()).exit(null);
			MobclickAgent.onKillProcess(ExitDailogActivity.this);
			System.exit(0);
			break;
		case R.id.exit_nethospital_btn:
			// The dialog is not shown on a finishing activity, but the request below is still
			// sent.
			if(!ExitDailogActivity.this.isFinishing())
			Mydialog.show();
			int HospitalID = hospitalInfo.getHospitalID();
			phone = ToolHelp.getInstance(this).getPhoneNum();
		    	sendCheckVerification(phone,HospitalID);
			break;
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with manager.start() in onCreate.
		if (manager != null)
			manager.stop();
		Logcat.i(TAG, "onDestroy");
	}
	
	/**
	 * Created as a field, this handler binds to the thread building the activity. That is why
	 * handleMessage can dismiss dialogs and start activities.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case NETHOSPITAL_LOGIN_SUCESS:
				closeDialog();
				// Always holds at least one entry, because of the size check in OnReceive.
				ArrayList<UserLoadInfo> listUserLoadInfo = (ArrayList<UserLoadInfo>) msg.obj;
				

				Intent intent = new Intent(ExitDailogActivity.this, BindUserListActivity.class);
				intent.putExtra("listUserLoadInfo", listUserLoadInfo);
				intent.putExtra("HospitalInfo", hospitalInfo);
				startActivity(intent);
				finish();

				break;

			case NETHOSPITAL_LOGIN_FAIL:// 接口返回失败，跳转到医院的健康中心

				closeDialog();
				
				Intent i = new Intent(ExitDailogActivity.this, LoadHealthCenterActivity.class);
				i.putExtra("HospitalInfo", hospitalInfo);
				startActivity(i);
				finish();

				break;
			case NETHOSPITAL_LOGIN_EXIST:
				closeDialog();
				Intent it = new Intent(ExitDailogActivity.this, LoadHealthCenterActivity.class);
				it.putExtra("HospitalInfo", hospitalInfo);
				startActivity(it);
				finish();
			    break;
			// Any other code only dismisses the dialog and closes this screen.
			default:

				closeDialog();
				finish();

				break;

			}
		};
	};	
	private class GetUserLoginAccoutListPlatFormCallBack implements IPlatFormCallBack {

		public void OnSend(int nResultCode, int nSendUserData, int nBizCode, long lSendSessionId) {

		}

		public void OnReceive(int nResultCode, int nSendUserData, int nBizCode, int nBizPara, byte[] data) {
			// Only replies for 20008 produce a message, and other biz codes fall through. This
			// matches the code used in manager.send.
			switch (nBizCode) {

			case 20008:
				ArrayList<UserLoadInfo> listUserLoadInfo = NethospitalUtil.parseJsonUserLoadInfo(data);
				// There are three outcomes. A non-empty list sends SUCESS with the list, an empty
				// list sends EXIST, and null sends FAIL. For example, a reply with two accounts
				// opens BindUserListActivity showing both.
				if (listUserLoadInfo != null && listUserLoadInfo.size() >= 1) {

					Message message = mhandler.obtainMessage();
					message.what = NETHOSPITAL_LOGIN_SUCESS;
					message.obj = listUserLoadInfo;
					message.sendToTarget();

					Logger.i(TAG,"0--获取20008切换账户接口成功");
				} else if (listUserLoadInfo != null && listUserLoadInfo.size() == 0) {

					Message message = mhandler.obtainMessage();
					message.what = NETHOSPITAL_LOGIN_EXIST;
					message.sendToTarget();

				} else {					

					mhandler.sendEmptyMessage(NETHOSPITAL_LOGIN_FAIL);
					Logger.i(TAG,"1--获取20008切换账户接口失败");
				}

				break;

			}
		}

		public void OnMessage() {

		}
	}

	
}
