/*
 * Shows one doctor message handed over in Intent extras and lets the user send a consultation
 * reply. onCreate reads the extras into a single MsgItemData row and stores the source ids in
 * ToolHelp. It then builds the title bar, and InitData wires the list, the input box and a
 * WebMananger that reports through InteractiveNewsCallBack. A send click shows a progress dialog,
 * waits one second, builds a JSON packet from the text box and sends it with function code 303.
 * The callback turns results into codes that mhandler shows as toasts. The time between onResume
 * and onPause is recorded as a page visit.
 */
package com.calvidor.mhub.nethospital2.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.MsgItemAdapter;
import com.calvidor.mhub.nethospital2.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.AppConstants;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItiemMessageActivity extends BaseActivity {
	
	private static final String TAG = LogConsts.TAG_PREFIX+"ItiemMessageActivity";
	private static final int PUSHMSG_RECEIVE_SUCCESS = 0;
	/**
	 * Values for Message.what handled by mhandler: OnReceive posts the success or failure code
	 * from the server's reply, and OnSend posts SEND_USER_MSG_FAILE.
	 */
	private static final int UPLOAD_USER_MSG_SUCCESS = 1;
	private static final int UPLOAD_USER_MSG_FAILE = 2;
	private static final int SEND_USER_MSG_FAILE = 3;

	private String title = null;
	private List<MsgItemData> listMsgItem;
	private InteractiveNewsCallBack callback = null;
	private WebMananger manager = null;
	private ListView listViewMsgData;
	private Button btn_Send;
	private EditText edit_SendContext;
	private TitleBar mTitleBar = null;
	//计算页面显示时间之前
	private long visittime = 0;
	/**
	 * Taken from the desinfo extra and passed with the title to the visit record written in
	 * onPause.
	 */
	private String url = null;
	private InputMethodManager inputmanager = null;
	/**
	 * Kept copies of the extras; the outgoing packet reads these ids back from ToolHelp instead.
	 */
	private String SrcDataPKID;
	private int SrcTypeId;
	
	//加载等待进度条
	private CustomProgressDialog dialog ;
	
	/**
	 * A no-argument Handler binds to the looper of the thread constructing the activity, the main
	 * thread. The network callbacks post codes here so that views and toasts are touched on that
	 * thread.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			
			case UPLOAD_USER_MSG_SUCCESS:// 用户调用上传接口接受 成功
				// Clearing the box fires afterTextChanged, which disables the send button again
				// until new text is typed.
				edit_SendContext.setText("");
				Tools.DisplayToast(ItiemMessageActivity.this,getResources()
						.getString(R.string.upload_success), true);
				break;
			case UPLOAD_USER_MSG_FAILE: //上传接口返回失败
				Tools.DisplayToast(ItiemMessageActivity.this,getResources()
						.getString(R.string.upload_faile), false);
				break;
			case SEND_USER_MSG_FAILE:  //发送接口返回失败
				// Only this path dismisses the dialog in the handler; when a reply arrives,
				// OnReceive dismisses it before posting.
				dialog.dismiss();
				Tools.DisplayToast(ItiemMessageActivity.this,getResources()
						.getString(R.string.upload_faile), false);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication())
				.addActivity(ItiemMessageActivity.this);
		// The layout must be set before initTitleBar and InitData look up views in it.
		setContentView(R.layout.message_item);
		Logger.i(TAG, "ItiemMessageActivity  oncreate()");
		//保持软键盘的隐藏状态
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The list must exist before getParameer adds the message row to it.
		listMsgItem = new ArrayList<MsgItemData>();
		// Runs first because it fills title for initTitleBar and listMsgItem for the adapter
		// created in InitData.
		getParameer();

		initTitleBar(title);

		InitData();
	}
	/**
	 * 功能：获取当前开始时间建立起页面响应关系
	 * @return void
	 */
	@Override
	protected void onResume() {
		/* 获取当前开始时间建立起页面响应关系 */
		visittime = System.currentTimeMillis();
		// This timestamp is the start time onPause passes to the visit record.
		Logger.i(TAG,"ItiemMessageActivity  onResume()开始时间"+visittime);
		//移除医生消息的通知
		MessageActivity.removeCallNotification();
		super.onResume();
	}
	/**
	 * 功能：页面关闭记录统计信息
	 * @return void
	 */
	@Override
	protected void onPause() {
		Logger.i(TAG,"ItiemMessageActivity  onPause()");
		// Both branches below pass the same start and end times; screen state only changes what is
		// logged.
		long currentTime = System.currentTimeMillis();
		//获取手机是不是黑屏状态
		if (Tools.isScreenOn(ItiemMessageActivity.this)) {

			Tools.pageRecondMethod(ItiemMessageActivity.this, visittime,
					currentTime, title, url);
		} else {
			
			//如果屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间
         	Logger.i(TAG,"屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
     		Tools.pageRecondMethod(ItiemMessageActivity.this, visittime,
    				currentTime, title, url);
     		
       }
		super.onPause();
	}
	/**
	 * 功能：页面销毁走到这个函数
	 * @return void
	 */
	@Override
    protected void onDestroy() {
    	Logger.i(TAG, "ItiemMessageActivity  onDestroy()");
    	// manager is created in InitData; a back press may already have stopped it before this
    	// second stop.
    	if (manager != null)
    		manager.stop();
    	super.onDestroy();
	}
	
	/**
	 * 功能：显示也面标题
	 * @return void
	 */
	@Override
	protected void initTitleBar(String title) {
		mTitleBar = (TitleBar) findViewById(R.id.message_titlebar);
		mTitleBar.setButtonLeft(0, getResources()
				.getString(R.string.main_tab_str_doctoradvise),
				R.drawable.btn_style_backmessage);
		// The right button opens MainTopRightDialog with the extra tabBg set to 1.
		mTitleBar.setButtonRight(0, "",
				R.drawable.tall);
		
		mTitleBar.mButtonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ItiemMessageActivity.this,
						MainTopRightDialog.class);
				intent.putExtra("tabBg", 1);
				startActivity(intent);
				
			}
		});
		
		// Unlike the base version, this listener also stops the web manager after finishing.
		mTitleBar.mButtonLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppConstants.instance.setCurrentTabByTag("doctoradvise");
				ItiemMessageActivity.this.finish();
				if (manager != null)
					manager.stop();
			}
		});

		mTitleBar.setTextViewCenter(title);

	}

	/**
	 * 功能：初始化显示界面数据
	 * @return void
	 */
	public void InitData() {
		
		// 初始化输入对象
		inputmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Created here and used by the send click, sendData and the callbacks, so InitData must
		// run before any send.
		dialog = new CustomProgressDialog(ItiemMessageActivity.this,R.style.loading_dialog);
		
		listViewMsgData = (ListView) findViewById(R.id.listview_context);

		// At this point listMsgItem holds exactly the one row built by getParameer.
		MsgItemAdapter adapter = new MsgItemAdapter(ItiemMessageActivity.this,listMsgItem);
		listViewMsgData.setAdapter(adapter);

		btn_Send = (Button) findViewById(R.id.btn_send);
		edit_SendContext = (EditText) findViewById(R.id.et_sendmessage);
		// Starts disabled. The watcher enables it only when the trimmed text is non-empty, so "
		// " keeps it disabled while " hi" enables it.
		btn_Send.setEnabled(false);

		// The callback is built first because WebMananger takes it in its constructor; start is
		// called once per activity.
		callback = new InteractiveNewsCallBack();
		manager = new WebMananger(false, callback);
		manager.start();

		edit_SendContext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().trim().equals("")) {
					btn_Send.setEnabled(false);
				} else {
					btn_Send.setEnabled(true);
				}
			}
		});

		btn_Send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The hospital info must be set because the delayed send reads the site URL from
				// it; without it the click does nothing.
				if (ToolHelp.getInstance(ItiemMessageActivity.this)
						.getHospitalInfo() != null) {
					// Only showing the dialog is skipped on a finishing activity; sendData still
					// runs.
					if (!ItiemMessageActivity.this.isFinishing()) {
					
					dialog.show(false);
				  }

				 sendData();
				 
				 //隐藏软键盘
				 CloseinputMethod();
				}
			}
		});
	}

	/**
	 * 功能：发送数据
	 * @return void
	 */
	
	private void sendData() {
		boolean Check_ActiveNetworkInfo=Tools.isNetworkAvailable(getApplicationContext());
		// When offline, the network prompt is shown and the dialog just opened is dismissed;
		// nothing is sent or queued.
		if (!Check_ActiveNetworkInfo) {
			Tools.isCheckoutNetwork(this, Check_ActiveNetworkInfo);
			dialog.dismiss();
		}else{
		
		// The packet is built when the task runs, 1000 ms later, from the box's content at that
		// moment rather than at the click.
		mhandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				byte[] data =getConsultationBuildJsonParam();
				int userID = ToolHelp.getInstance(ItiemMessageActivity.this)
						.getUserInfo().getiUserID();
				// The request token is derived from the logged-in user's id.
				long token = Tools.getToken(userID);
				// 获取康健云地址
				String strWebAddress = ToolHelp
						.getInstance(ItiemMessageActivity.this)
						.getHospitalInfo().getMobileSiteUrl();
				// 发送数据
				manager.send(strWebAddress, token, -1,
						10,
						303,
						0, data);
			}
		}, 1000);
	
	}
	}
	
	/**
	 * 功能：组建返回数据包
	 * @return byte[]
	 */
	public byte[] getConsultationBuildJsonParam() {
		// Fields come from several sources: patient id and name from the stored user info, source
		// ids from ToolHelp as set by getParameer, and the trimmed text. The send time, doctor id
		// and department id (both 0) are added, then the built bytes are returned. A JSONException
		// yields null.
		JSONObject jsonObj = new JSONObject();
		try {
			// 组建数据包
			jsonObj.put("PatientID", ToolHelp.getInstance(this)
					.getUserInfo().getiUserID());
			jsonObj.put("PatientName", ToolHelp.getInstance(this).getUserInfo().getMemberName());
			jsonObj.put("SrcTypeId",ToolHelp.getInstance(this).getSrcTypeId()); 
			jsonObj.put("SrcDataPKID",ToolHelp.getInstance(this).getSrcDataPkId()); 
			jsonObj.put("Title", "");
			// Trimmed, so "  hello " is sent as "hello"; the enabled button means the text was
			// non-empty when clicked.
			String strSendMsg = edit_SendContext.getText().toString().trim();
			jsonObj.put("Content", strSendMsg);
			jsonObj.put("SendTime", NethospitalUtil.restoreDate(Tools.getSendTime()));
			jsonObj.put("DoctorID", 0); //上传默认为0
			jsonObj.put("DepartmentId", 0);//上传默认为0
			return NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 功能：关闭键盘事件方法
	 * @return void
	 */
	private void CloseinputMethod(){
		// Needs both a focused view and its window token; if either is missing the keyboard is
		// left as it is.
		if (ItiemMessageActivity.this.getCurrentFocus() != null
				&& ItiemMessageActivity.this.getCurrentFocus()
						.getWindowToken() != null) {
			inputmanager.hideSoftInputFromWindow(ItiemMessageActivity.this.getCurrentFocus()
					.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏键盘
		}
	}
	/**
	 * 功能：获取上一页面传过来的参数信息
	 * @return void
	 */
	protected  void getParameer(){
		// The starting Intent must carry an extras Bundle, though each key in it is optional.
		if (getIntent().getExtras().containsKey("title")) {
		   title = getIntent().getExtras().getString("title");
		}
		
			// One row is always added, even when none of the keys is present; unset fields stay
			// null.
			MsgItemData stMsgItemData = new MsgItemData();
			
			if (getIntent().getExtras().containsKey("time")) {
				stMsgItemData.time = getIntent().getExtras().getString("time");
				Logcat.i("time", stMsgItemData.time);
				
			}
			
			if (getIntent().getExtras().containsKey("context")) {
				stMsgItemData.context = getIntent().getExtras().getString(
						"context");
				Logcat.i("time", stMsgItemData.context);
			}
			
			if (getIntent().getExtras().containsKey("desinfo")) {
				stMsgItemData.desinfo = getIntent().getExtras().getString(
						"desinfo");
				// desinfo doubles as the page url recorded with the visit.
				url = stMsgItemData.desinfo;
				Logcat.i(TAG, "url:" + stMsgItemData.desinfo);
			}
			if (getIntent().getExtras().containsKey("LinkText")) {
				stMsgItemData.LinkText = getIntent().getExtras().getString(
						"LinkText");
				Logcat.i(TAG, "stMsgItemData.LinkText:" + stMsgItemData.LinkText);
			}
			
			if(getIntent().getExtras().containsKey("SrcDataPKID")){
				//暂时做个备份
				SrcDataPKID = getIntent().getExtras().getString("SrcDataPKID");
				// This extra is read as a string and parsed, so it must hold a decimal integer.
				ToolHelp.getInstance(this).setSrcDataPkId(Integer.parseInt(SrcDataPKID));
			}
			
			if(getIntent().getExtras().containsKey("SrcTypeId")){
				//暂时做个备份
				SrcTypeId = getIntent().getExtras().getInt("SrcTypeId");
				ToolHelp.getInstance(this).setSrcTypeId(SrcTypeId);
			}
			
			listMsgItem.add(stMsgItemData);
	}
	
	/**
	 * 功能：按键监听，返回主页面不会重新建立数据
	 * @return boolean: 对手机事件不在向下传递
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Mirrors the title bar back button: it selects the tab, finishes, stops the manager and
		// consumes the key. Any other key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppConstants.instance.setCurrentTabByTag("doctoradvise");
			this.finish();
			if (manager != null)
				manager.stop();
			// 对手机事件不在向下传递
			return true;
		}
		return false;
	}

	/**
	 * @ClassName: InteractiveNewsCallBack
	 * @Description:回调接口
	 */

	public class InteractiveNewsCallBack implements IPlatFormCallBack {

		@Override
		public void OnMessage() {

		}

		/**
		 * 功能：接收后台返回数据
		 * @return void
		 */
		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,int subCmd, byte[] recvData) {
			
			//我要发送咨询 结果
			if(funcCode == 303)
			{
				 // A code of 0 from getConsultation means success; any other value counts as
				 // failure.
				 int backCode =NethospitalUtil.getConsultation(recvData);
				
				// The dialog is dismissed for both outcomes before the result code is posted.
				dialog.dismiss();
				
				// 等于0的时候证明成功
				if(backCode == 0){
					Logger.i(TAG, "我要咨询发送 成功"+backCode);
					mhandler.sendEmptyMessage(UPLOAD_USER_MSG_SUCCESS);
				}else{
					Logger.i(TAG, "我要咨询发送失败"+backCode);
					mhandler.sendEmptyMessage(UPLOAD_USER_MSG_FAILE);
				}
			}
		}

		/**
		 * 功能：发送回调
		 * @return void
		 */
		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode,long lErrorCode) {
			// Any error code other than 11111 counts as a failed send; the handler then dismisses
			// the dialog and shows the failure toast.
			if (lErrorCode != 11111) {
				mhandler.sendEmptyMessage(SEND_USER_MSG_FAILE);
			}
		}
	}

	// 定义内部类
	public class MsgItemData {
		/**
		 * Filled from the extras time, context, desinfo and LinkText in getParameer.
		 */
		public String time = null;
		public String context = null;
		public String desinfo = null;
		public String LinkText = null;

	}
}
