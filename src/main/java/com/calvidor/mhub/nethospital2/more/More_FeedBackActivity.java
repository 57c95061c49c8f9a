/*
 * Sends a complaint or suggestion to the hospital's mobile site through a WebMananger and reports
 * the outcome. initView creates the callback, starts the manager and wires the buttons and radio
 * group, whose selection sets chooseType. On send, non-empty text shows a progress dialog, then
 * sendCheckVerification checks the network, makes the first bound user the global user, builds the
 * JSON payload and posts manager.send on mhandler. FeedBackPlatFormCallBack turns a reply for
 * function code 1410 into message 0 or -1 for mhandler. mhandler closes the dialog and shows a
 * toast, finishing the page on success; onDestroy stops the manager.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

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

/*投诉建议Activity页面,web接口调用*/
public class More_FeedBackActivity extends Activity implements
		android.view.View.OnClickListener {

	private static final String TAG = "More_FeedBackActivity";
	private Button btn_feedback = null;
	private Button btn_sendSuggest = null;
	private EditText et_suggestMessage = null;
	private RadioGroup radioGroup = null;
	/**
	 * Started in initView and stopped in onDestroy; it must be running before a send is posted.
	 */
	private WebMananger manager = null;
	private FeedBackPlatFormCallBack callback = null;
	private UserInfoManager usermanager = null; // 获取用户管理类
	/**
	 * 2 means suggestion and 1 means complaint; starting at 2 makes suggestion the type when the
	 * radio is never changed.
	 */
	private int chooseType = 2;
	private CustomProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.more_feedback);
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
		usermanager = new UserInfoManager(this);
		dialog = new CustomProgressDialog(this, R.style.loading_dialog);
		callback = new FeedBackPlatFormCallBack();
		manager = new WebMananger(false, callback);
		manager.start();
		btn_feedback = (Button) findViewById(R.id.btn_feedback);
		btn_sendSuggest = (Button) findViewById(R.id.btn_sendSuggest);
		btn_feedback.setOnClickListener(this);
		btn_sendSuggest.setOnClickListener(this);
		et_suggestMessage = (EditText) findViewById(R.id.et_suggestMessage);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		/*设置钟监听事件*/
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					/*设置点击事件*/
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						/*
						 * 根据单选框选中的值确定当前提交消息的type
						 */
						int radioButtonId = group.getCheckedRadioButtonId();
						/* 根据id获取那个被选中的RadioButton */
						RadioButton rb = (RadioButton) findViewById(radioButtonId);
						// Matches the button's label against string resources; a label equal to
						// neither leaves chooseType unchanged.
						String str = rb.getText().toString().trim();
						if (str.equals(getResources().getString(R.string.suggest))) {
							chooseType = 2;
						} else if (str.equals(getResources().getString(R.string.complaint))) {
							chooseType = 1;
						}

					}
				});

	}

	@Override
	public void onClick(View v) {
		/*
		 * 监听按钮
		 */
		switch (v.getId()) {
	    /*返回按钮*/
		case R.id.btn_feedback:
			this.finish();
			break;
		case R.id.btn_sendSuggest:
			/*发送消息*/
			String ContextMessage = et_suggestMessage.getText().toString()
					.trim();
			// The text is trimmed first, so whitespace-only input counts as empty and nothing is
			// sent.
			if (Util.isNullOrEmpty(ContextMessage)) {
				Tools.displayToast(this, (String) getResources().getString(
						R.string.send_hint));
			} else {
				if (!isFinishing()) {
					// The progress dialog is shown only while the activity is not finishing. It is
					// closed from mhandler when a reply arrives, or at once when there is no network.
					dialog.show();
				}
				sendCheckVerification(chooseType, ContextMessage);
			}
			break;
		}
	}

	/*
	 * 网络判断
	 */
	private void sendCheckVerification(int MessageType, String SuggestionContent) {
		/*检查网络是否连接*/
		boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(this);
		// With no network, the dialog shown in onClick is closed at once and no request is built.
		if (!Check_ActiveNetworkInfo) {
			closeDialog();
			Tools.isCheckoutNetwork(this, Check_ActiveNetworkInfo);
		} else {
			/*根据用户绑定数据库的关系数据获取用户信息来获取id和token*/
			List<UserInfo> listuser = usermanager.getUserInfoByBindUser();
			/*操作全局的数据；以供现在各个页面之间的使用*/
			ToolHelp.getInstance(this).setUserInfo(listuser.get(0));
			int userID = ToolHelp.getInstance(this).getUserInfo().getiUserID();
			String MemberName = ToolHelp.getInstance(this).getUserInfo()
					.getMemberName();
			// The request token is computed from the user id by Tools.getToken.
			long token = Tools.getToken(userID);

			final String strWebAddress = ToolHelp.getInstance(this)
					.getHospitalInfo().getMobileSiteUrl();

			// Address and payload are computed before posting, so the Runnable only performs the
			// send.
			final byte[] data = getFeedBackBuildJsonParam(userID, MemberName,
					MessageType, SuggestionContent);
			/* 发送投诉建议 */
			mhandler.post(new Runnable() {
				public void run() {
					// The 1410 passed here is the same value OnReceive matches in funcCode to
					// handle the reply.
					manager.send(strWebAddress, token, -1,
							10,
							1410,
							0, data);
				}
			});
		}
	}



	/**
	 * @param PatientId
	 * @param PatientName
	 * @param MessageType
	 * @param SuggestionContent
	 * @return 转换投诉建议json数据
	 */
	public byte[] getFeedBackBuildJsonParam(int PatientId, String PatientName,
			int MessageType, String SuggestionContent) {
		// Stays null if building the JSON throws, and that null is then returned.
		byte[] bs = null;
		JSONObject jsonObj;
		jsonObj = new JSONObject();
		try {
			jsonObj.put("PatientID", PatientId);
			jsonObj.put("PatientName", PatientName);
			jsonObj.put("MessageType", MessageType);
			// SuggestionType is always 3, while MessageType carries the radio choice; e.g. a
			// suggestion from user 7 sends MessageType 2, SuggestionType 3.
			jsonObj.put("SuggestionType", 3);
			jsonObj.put("SuggestionContent", SuggestionContent);
			Logger.i(TAG, jsonObj.toString());
			bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bs;
	}

	/*
	 * 实现IplatFormcallback接口
	 */
	private class FeedBackPlatFormCallBack implements IPlatFormCallBack {

		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,
				int subCmd, byte[] recvData) {
			// Replies with any other funcCode are ignored, leaving the dialog open.
			if (1410 == funcCode) {
				// Error code 0 becomes message 0 and any other value becomes -1, so the UI sees
				// only two outcomes.
				int errorCode = NethospitalUtil.getVerification(recvData);
				if (errorCode == 0) {
					mhandler.sendEmptyMessage(errorCode);
					Logger.i(TAG, errorCode + "--用户提交投诉建议成功");
				} else {
					mhandler.sendEmptyMessage(-1);
					Logger.i(TAG, errorCode + "--用户提交投诉建议失败");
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
     * Created on the main thread, so messages sent from OnReceive are handled on the UI thread,
     * where dialogs and toasts can be touched.
     */
    private Handler mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                    switch (msg.what) {
                    // Success closes the dialog, shows the success toast and finishes the page;
                    // failure keeps the page so the text can be resent.
                    case 0:
                    	closeDialog();
                    	Tools.DisplayToast(
								More_FeedBackActivity.this,
								More_FeedBackActivity.this.getResources().getString(R.string.upload_success), true);
                    	More_FeedBackActivity.this.finish();
                    	break;
                    	/*请求错误*/
						case -1:
							closeDialog();
							Tools.DisplayToast(
									More_FeedBackActivity.this,
									More_FeedBackActivity.this.getResources().getString(R.string.upload_faile), false);
							break;
						// Only 0 and -1 are sent here; any other value gets the same failure
						// handling.
						default:
							closeDialog();
							Tools.DisplayToast(
									More_FeedBackActivity.this,
									More_FeedBackActivity.this.getResources().getString(R.string.upload_faile), false);
							break;
                    }
            }
    };
    private void closeDialog(){
    	// Dismisses only when showing, since the dialog may never have been shown while the
    	// activity was finishing.
    	if(dialog != null && dialog.isShowing()){
    		dialog.dismiss();
    	}
    }
    @Override
    protected void onDestroy() {
    	if(manager != null){
    		manager.stop();
    	}
    	super.onDestroy();
    }
}
