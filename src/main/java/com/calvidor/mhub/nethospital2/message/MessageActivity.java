/*
 * Shows the signed-in user's message summaries for the bound hospital, loaded through
 * MsgSummaryManager. They appear either as one flat list or grouped by archive type, where a group
 * opens into its own message list. Four flags, mShowMode, isOpenItem, isSearch and isEditMode,
 * decide which of the three adapters sits on listmessage and which list a search, refresh or
 * mark-as-read acts on. Broadcasts and onResume reload data, and the receiver hands new-message
 * work to mhandler. A long press enters a multi-select mode whose read marks go both to the local
 * store and to MessageReadTask. onCreate must read the intent extras before it chooses a display
 * mode.
 */
package com.calvidor.mhub.nethospital2.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.MessageAdapter;
import com.calvidor.mhub.nethospital2.adapter.MsgGroupAdapter;
import com.calvidor.mhub.nethospital2.adapter.MsgGroupItemAdapter;
import com.calvidor.mhub.nethospital2.health.ConsultationDialog;
import com.calvidor.mhub.nethospital2.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital2.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital2.lib.Manager.ServiceInfoManager;
import com.calvidor.mhub.nethospital2.lib.bean.FunctionItem;
import com.calvidor.mhub.nethospital2.lib.bean.FunctionMsgTypes;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.MessageTitle;
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummaryGroup;
import com.calvidor.mhub.nethospital2.lib.bean.ServerInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.tcp.TcpMananger;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * State lives in instance fields shared by the listeners, the receiver and mhandler. All of them
 * run on the main thread, and none of this state is guarded by locks.
 */
@SuppressLint("NewApi")
public class MessageActivity extends Activity {
	private static final String TAG = LogConsts.TAG_PREFIX + "MessageActivity";
	
	/**
	 * Flat message list for the current hospital and user, filtered by msgTypes. It backs
	 * msgAdapter and is the search source whenever no group is open.
	 */
	private List<MsgSummary> listBasicData = new ArrayList<MsgSummary>();
	/**
	 * One entry per archive type, backing msgGroupAdapter. Positions in it are what
	 * clickEventOnType and the grouped mark-as-read index into.
	 */
	private List<MsgSummaryGroup> listGroupData = new ArrayList<MsgSummaryGroup>();
	/**
	 * Messages of the group opened by clickEventOnType. It backs msgItemAdapter and is the search
	 * source while isOpenItem is true.
	 */
	private List<MsgSummary> listArchiveTypeData = new ArrayList<MsgSummary>();
	private static int messageNotificationID = 1000;
	private static NotificationManager messageNotificatioManager = null;
	private Button btn_message_add = null;
	private MessageAdapter msgAdapter = null;
	private MsgGroupAdapter msgGroupAdapter = null;
	private MsgGroupItemAdapter msgItemAdapter = null;
	private ListView listmessage;
	public TcpMananger tcpManager = null;
	private final UserInfo userinfo = null;
	private MsgSummaryManager manager = null;
	/**
	 * Message-title dictionary parsed from MessageTypeList.xml and passed to every adapter; the
	 * receiver reparses it when a matching hospital's download finishes.
	 */
	private HashMap<Integer, MessageTitle> mapMessagInfo = null;
	/**
	 * Only meaningful in grouped mode; while true, clicks, searches, refreshes and edit actions go
	 * to msgItemAdapter and listArchiveTypeData.
	 */
	private boolean isOpenItem = false;//是否打开分组
	/**
	 * Set by the search watcher from whether the box is empty; while true, long presses do not
	 * enter edit mode and onResume re-filters with searchChars.
	 */
	private boolean isSearch = false;//是否搜索
	private EditText et_search;
	/**
	 * Top offset of the first visible row, saved together with CurrentPosition when scrolling
	 * stops.
	 */
	private int ListViewiTop = 0;
	/**
	 * Start of the current visit, set at the end of onResume and used by onPause as the start of
	 * the recorded page span.
	 */
	private long visittime = 0;
	private final PendingIntent messagePendingIntent = null;
	private final Notification messageNotification = null;
	private SharedPreferences preferences = null;
	private MsgBroadCastReceiver myBroadcase;
	/**
	 * Row restored by setSelection each time an adapter is rebuilt; updated when scrolling stops
	 * and when a message is clicked.
	 */
	private int CurrentPosition = 0;
	private TextView myMessage = null;
	private InputMethodManager inputmanager = null;
	/**
	 * msgTypes and functionItem come from the intent's msgtypes bundle in getMsgGroupInfo.
	 * msgTypes filters every flat and grouped query, and functionItem picks the empty-state text,
	 * the no-data button action and the AlarmType parameter.
	 */
	private ArrayList<FunctionMsgTypes> msgTypes = null;
	private FunctionItem functionItem = null;
	private RelativeLayout nodataView = null;
	private TextView txtNodata = null;
	private RelativeLayout childNodataView = null;
	private TextView txtChildNodata = null;
	private Button btnNodata = null;
	private Button btnBack;
	private View lastShadow = null;//展示，最后一项的分割线
	private Button btnEditCancel = null;
	private Button btnEditCheckAll = null;	
	private Button btnEditRemark = null;	
	/**
	 * True between a long press and cancelEditList. While it is set, item clicks toggle checks
	 * instead of opening messages, and onResume skips rebuilding the flat or group list.
	 */
	private boolean isEditMode = false;
	/**
	 * Set only when the intent's openmode extra is 2; otherwise the mode button is hidden and the
	 * screen stays in default mode.
	 */
	private boolean mIsGroup = false;
	/**
	 * Sends read reports for messages that are opened or marked read on this screen.
	 */
	private MessageReadTask messageReadTask = null;	
	
	/**
	 * title and archiveType describe the opened group. They are set in clickEventOnType and reused
	 * by onResume and remarkMessageOnRead to reload that group.
	 */
	private String title;
	private int archiveType;
	/**
	 * Trimmed search text, kept so that onResume can rerun the same filter on freshly loaded data.
	 */
	private String searchChars;

	private Button btnType;// 切换显示样式的分组按钮
	/**
	 * Holds SHOW_MODE_DEFAULT or SHOW_MODE_GROUNP, and every switch on it handles only these two
	 * values; each branch of the mode choice in onCreate sets it.
	 */
	private int mShowMode;// 默认状态下的显示模式
	/** 展示方式：默认显示方式 */
	private static final int SHOW_MODE_DEFAULT = 0x0001;
	/** 展示方式：分类显示方式 */
	private static final int SHOW_MODE_GROUNP = 0x0002;


	/** 获取默认显示方式 */
	private boolean isDefaultShowType() {
		// The key adds msgname, hospital id and user id, so each screen and account keeps its own
		// choice. For example, msgname Reports, hospital 5 and user 42 give ShowMode_Reports_5_42.
		// Without both hospital and user info, the bare key ShowMode is shared. An unset key
		// yields true, which means default mode.
		boolean result = false;
		String key = "ShowMode";
		String msgname = getIntent().getStringExtra("msgname");
		HospitalInfo hif = ToolHelp.getInstance(MessageActivity.this).getHospitalInfo();
		UserInfo uinfo = ToolHelp.getInstance(MessageActivity.this).getUserInfo();
		if (hif != null && uinfo != null) {
			key = key + "_" + msgname + "_" + hif.getHospitalID() + "_" + uinfo.getiUserID();
		}
		preferences = getSharedPreferences("ShowMode_Pre", Context.MODE_PRIVATE);
		if (preferences != null) {
			result = preferences.getBoolean(key, true);
		}
		return result;
	}

	/** 保存默认显示方式 */
	private void saveDefaultShowType(boolean bGroup) {
		// Builds the same key as isDefaultShowType so the two stay paired; true stores default
		// mode and false stores grouped mode. commit writes synchronously on the calling thread.
		String key = "ShowMode";
		String msgname = getIntent().getStringExtra("msgname");
		HospitalInfo hif = ToolHelp.getInstance(MessageActivity.this).getHospitalInfo();
		UserInfo uinfo = ToolHelp.getInstance(MessageActivity.this).getUserInfo();
		if (hif != null && uinfo != null) {
			key = key + "_" + msgname + "_" + hif.getHospitalID() + "_" + uinfo.getiUserID();
		}
		preferences = getSharedPreferences("ShowMode_Pre", Context.MODE_PRIVATE);
		if (preferences != null) {
			preferences.edit().putBoolean(key, bGroup).commit();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent only receives touches that no view consumed, so pressing empty
		// screen area hides the soft keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			CloseinputMethod();
		}
		return super.onTouchEvent(event);
	}

	private void CloseinputMethod() {
		// Needs a focused view that has a window token; inputmanager is assigned in onCreate.
		if (getCurrentFocus() != null && (getCurrentFocus().getWindowToken() != null)) {
			inputmanager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * These names and the literal actions added in onCreate form the receiver's filter;
	 * MsgBroadCastReceiver acts only on the new-message, clear-search and download-finished
	 * actions.
	 */
	private static final String ActionName_TCPCLOSE = "MessageActivity.MsgBroadCastReceiver.TCPClose";
	private static final String CleanEditext = "clean.EdittextBroadCastReceiver";
    private static final String DOCIOR_RECORDACTION = "WebViewActivity.Doctor.Record.MsgAction";
    
	/**
	 * The what value the receiver posts with sendEmptyMessage(0); mhandler switches on it.
	 */
	private static final int PUSHMSG_RECEIVE_SUCCESS = 0;
	/**
	 * Static handle to the mhandler of the most recently created instance, assigned in onCreate.
	 */
	public static Handler myHandler = null;
	// 添加咨询或添加报告的下拉菜单被选中的标识
	private static final int ATTENTION = 13;
	/**
	 * Path joined to the hospital's mobile site url by changeWebUri when the no-data consult
	 * button is pressed.
	 */
	private static final String URL_CONSULT = "/Medical/NetWorkMedical/NewNetWorkDoctorList?fromapp";
	
	/**  默认展示：列表 */
	private static final int TYPE_LIST = 0x0001;
	/**  默认展示：网格 */
	private static final int TYPE_GRID = 0x0000;

	/**
	 * Compared with functionItem.getId() when its type is 0 to choose the empty-state text and
	 * what the no-data button does.
	 */
	private static final int ID_MY_SERVICE = 20;
	private static final int ID_MY_CONSULT = 30;
	private static final int ID_MY_REPORT = 40;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		Logger.i(TAG, "我的消息oncreate()");
		myHandler = mhandler;
		setContentView(R.layout.page_message);
		// Keeps the keyboard closed on entry even though the search box can take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		inputmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Must run before the mode choice below, because it sets mIsGroup, msgTypes and
		// functionItem, which the list setup reads.
		getMsgGroupInfo();
		myBroadcase = new MsgBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ActionName_TCPCLOSE);
		filter.addAction("MessageService.RcvMsg");
		filter.addAction(CleanEditext);
		filter.addAction("NetHospitalMainActivity.IdentityZip.DownOver");
        filter.addAction(DOCIOR_RECORDACTION);
		// Unregistered in onDestroy. onReceive runs on the main thread, so it can touch views
		// directly.
		registerReceiver(myBroadcase, filter);
		// manager and mapMessagInfo must exist before setDefaultListView or setTypeListView run
		// further down.
		manager = new MsgSummaryManager(this);
		// 加载消息标题字典
		String xmlFilePath = NethospitalUtil
				.getParseXmlPath(MessageActivity.this, "AppSettings","MessageTypeList.xml");
		mapMessagInfo = NethospitalUtil.getMessageXmlParse(
				MessageActivity.this, xmlFilePath);
		messageReadTask = new MessageReadTask(MessageActivity.this);

		// 因无数据展示的布局
		nodataView = (RelativeLayout) findViewById(R.id.page_message_nodata_view);
		// The no-data views found here and on the neighbouring lines must exist before any list
		// setup, because both list builders can call displayNodataView.
		txtNodata = (TextView) findViewById(R.id.txt_tips_nodata);
		childNodataView = (RelativeLayout) findViewById(R.id.relative_nodata);
		txtChildNodata = (TextView) findViewById(R.id.txt_tips_nodata2);
		btnNodata = (Button) findViewById(R.id.btn_interrogation);
		lastShadow = findViewById(R.id.last_shadow);

		btnEditCancel = (Button) findViewById(R.id.btn_message_cancel_check);
		btnEditCheckAll = (Button) findViewById(R.id.btn_message_all_check);
		btnEditRemark = (Button) findViewById(R.id.btn_message_remark);

		// One shared listener serves all three edit-mode buttons and switches on the view id.
		btnEditCancel.setOnClickListener(mClickListener);
		btnEditCheckAll.setOnClickListener(mClickListener);
		btnEditRemark.setOnClickListener(mClickListener);
		
		// 网上咨询和体检报告的无数据时候按钮的响应事件
		btnNodata.setOnClickListener(new View.OnClickListener() {
			// With functionItem type 0, id ID_MY_SERVICE opens the hospital's consult web page
			// when a hospital is bound, and id ID_MY_CONSULT opens ConsultationDialog with editing
			// off; any other item does nothing.
			@Override
			public void onClick(View v) {
				// 网上咨询
				if (functionItem.getType() == 0
						&& functionItem.getId() == ID_MY_SERVICE
						&& ToolHelp.getInstance(MessageActivity.this).getHospitalInfo() != null) {
					String url = ToolHelp.getInstance(MessageActivity.this).getHospitalInfo().getMobileSiteUrl();
					url = NethospitalUtil.changeWebUri(url, URL_CONSULT);
					Intent intent = new Intent(MessageActivity.this, WebviewActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("tabBg", 1);
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(intent);
				} else if (functionItem.getType() == 0
						&& functionItem.getId() == ID_MY_CONSULT) {
					// 问诊
					Intent intent = new Intent(MessageActivity.this,
							ConsultationDialog.class);
					intent.putExtra("isEditConsult", false);
					startActivity(intent);
				}
			}
		});

		// listmessage and the title, mode, search and back views must be found before the mode
		// branch, which fills the list and posts background changes to btnType.
		listmessage = (ListView) findViewById(R.id.list_message);
		myMessage = (TextView) findViewById(R.id.myMessage);
		btnType = (Button) findViewById(R.id.btn_type);
		et_search = (EditText) findViewById(R.id.et_search);
		btnBack = (Button) findViewById(R.id.btn_back);
		btn_message_add = (Button) findViewById(R.id.btn_message_add);

		btn_message_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both hospital and user info are required; without them only a toast is shown.
				if (ToolHelp.getInstance(MessageActivity.this)
						.getHospitalInfo() != null
						&& ToolHelp.getInstance(MessageActivity.this)
								.getUserInfo() != null) {
					// 弹出添加的下拉选项框
					Intent intent = new Intent(MessageActivity.this,MainTopRightDialog.class);
					// 标题栏背景
					intent.putExtra("tabBg", 1);
					intent.putExtra("Myurl", "");
					// The chosen url comes back to onActivityResult under the ATTENTION request
					// code.
					startActivityForResult(intent, ATTENTION);
				} else {
					Tools.DisplayToast(MessageActivity.this, "您还没有登陆；请登录获得更多的服务！",false);
				}
			}
		});

		/** 取得绑定的医院的服务信息并将它配置到内存中 */
		ServiceInfoManager serverInfoManager = new ServiceInfoManager(this);
		// Caches the bound hospital's server info in ToolHelp when the local lookup finds it; a
		// null result leaves any earlier value in place.
		if (ToolHelp.getInstance(this).getHospitalInfo() != null) {
			Logger.i(TAG, "绑定的手机号是："+ ToolHelp.getInstance(this).getPhoneNum()
					+ ",绑定的医院id是："+ ToolHelp.getInstance(this).getHospitalInfo().describeContents());
			Logger.i(TAG, "绑定的医院信息:"
					+ ToolHelp.getInstance(this).getHospitalInfo().toString());
			ServerInfo serverInfo = serverInfoManager
					.getServiceInfo(ToolHelp.getInstance(this)
							.getHospitalInfo().getHospitalID());
			if (serverInfo != null) {
				ToolHelp.getInstance(this).setServerInfo(serverInfo);
			}
		}
		
		// Group-capable screens restore the saved mode. Default mode pairs the button with the
		// classifyshow drawable and grouped mode pairs it with defaultshow, the same pairing the
		// mode button's click handler uses.
		if(mIsGroup){
			// 获取默认展示模式
			if (isDefaultShowType()) {
				//默认展示形式
				mShowMode = SHOW_MODE_DEFAULT;
				// The background change is posted to mhandler and runs on a later main-loop turn.
				// setBackground exists only from API 16, so older versions use
				// setBackgroundDrawable.
				mhandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (Build.VERSION.SDK_INT < 16) {
							btnType.setBackgroundDrawable(getResources().getDrawable(R.drawable.classifyshow));
						}else{
							btnType.setBackground(getResources().getDrawable(R.drawable.classifyshow));
						}
						
					}
				});
				setDefaultListView();	
			}else{
				//分类展示形式
				mShowMode = SHOW_MODE_GROUNP;
				mhandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (Build.VERSION.SDK_INT < 16) {
							btnType.setBackgroundDrawable(getResources().getDrawable(R.drawable.defaultshow));
						}else{
							btnType.setBackground(getResources().getDrawable(R.drawable.defaultshow));
						}					
					}
				});
				setTypeListView();	
			}			
		}else{
			// Screens without grouping hide the mode button and use only the flat list.
			btnType.setVisibility(View.GONE);
			setDefaultListView();
			mShowMode = SHOW_MODE_DEFAULT;
			mhandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT < 16) {
						btnType.setBackgroundDrawable(getResources().getDrawable(R.drawable.classifyshow));
					}else{
						btnType.setBackground(getResources().getDrawable(R.drawable.classifyshow));
					}
				}
			});	
		}
			
		// Each edit re-renders the active list: empty text restores the full data of the current
		// view, and any other text shows the matchingChars results. In grouped mode with no group
		// open, a search swaps listmessage to msgAdapter, so hits are flat messages from all
		// groups; clearing the box puts msgGroupAdapter back.
		et_search.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if ((s.toString() == null) || (s.toString().equals(""))) {
					isSearch = false;
					switch (mShowMode) {
					case SHOW_MODE_DEFAULT:
						msgAdapter.notifyDataSetChanged(listBasicData);
						break;
					case SHOW_MODE_GROUNP:
						if (!isOpenItem) {
							listmessage.setAdapter(msgGroupAdapter);
							msgGroupAdapter.notifyDataSetChanged(listGroupData);
						} else {
							msgItemAdapter.notifyDataSetChanged(listArchiveTypeData);
						}
						break;
					}					

				} else {
					isSearch = true;
					// matchingChars picks its source from isOpenItem, so results come from the
					// list of the view currently shown.
					searchChars = s.toString().trim();
					List<MsgSummary> searchList = matchingChars(searchChars);
					switch (mShowMode) {
					case SHOW_MODE_DEFAULT:
						msgAdapter.notifyDataSetChanged(searchList);
						break;
					case SHOW_MODE_GROUNP:
						if (!isOpenItem) {
							listmessage.setAdapter(msgAdapter);
							msgAdapter.notifyDataSetChanged(searchList);
						} else {
							msgItemAdapter.notifyDataSetChanged(searchList);
						}
						break;
					}						

				}
			}

		});
		
		// Switching mode first clears any search text, which fires the watcher while mShowMode
		// still holds the old mode. It then rebuilds the list for the other mode, flips mShowMode,
		// stores the choice and updates the button drawable.
		btnType.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				switch (mShowMode) {
				case SHOW_MODE_DEFAULT:
					if (et_search.getText().toString() != null
							&& !et_search.getText().toString().equals("")) {
						et_search.getText().clear();
						et_search.clearFocus();
					}	
					setTypeListView();
					mShowMode = SHOW_MODE_GROUNP;						
					//保存展示方式
					saveDefaultShowType(false);
					mhandler.post(new Runnable() {
						
						@Override
						public void run() {
							if (Build.VERSION.SDK_INT < 16) {
								btnType.setBackgroundDrawable(getResources().getDrawable(R.drawable.defaultshow));
							}else{
								btnType.setBackground(getResources().getDrawable(R.drawable.defaultshow));
							}
						}
					});	
					break;
				case SHOW_MODE_GROUNP:
					if (et_search.getText().toString() != null
							&& !et_search.getText().toString().equals("")) {
						et_search.getText().clear();
						et_search.clearFocus();
					}	
					setDefaultListView();
					mShowMode = SHOW_MODE_DEFAULT;
					//保存展示方式
					saveDefaultShowType(true);
					mhandler.post(new Runnable() {
						
						@Override
						public void run() {
							if (Build.VERSION.SDK_INT < 16) {
								btnType.setBackgroundDrawable(getResources().getDrawable(R.drawable.classifyshow));
							}else{
								btnType.setBackground(getResources().getDrawable(R.drawable.classifyshow));
							}							
						}
					});						 
					break;
				}				
			}
		});
		// Without grouping the button just closes the screen; with grouping, reback first leaves
		// edit mode or an opened group.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!mIsGroup){
					finish();
				}else{
					reback();
				}
			}
		});
		// Default mode opens the message or toggles its check. In grouped mode a row is treated as
		// a message during a search, because the watcher put msgAdapter on the list. An unopened
		// group opens into its messages. Inside a group, rows open messages unless edit mode is
		// on.
		listmessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,int position, long id) {
				switch (mShowMode) {
				case SHOW_MODE_DEFAULT:	
					if (!isEditMode) {
						clickEventOnDefault(adapter, position);	
					} else {
						msgAdapter.addCheckedList(position);
					}
					break;
				case SHOW_MODE_GROUNP:
					if (!isOpenItem) {
						//分类展示形式下的搜索模式
						if(isSearch){
							clickEventOnDefault(adapter, position);	
						}else{
							if (!isEditMode) {
								// 清空搜索框
								if (et_search.getText().toString() != null
										&& !et_search.getText().toString()
												.equals("")) {
									et_search.getText().clear();
									et_search.clearFocus();
								}							
								// clickEventOnType sets title, which the header text on the next
								// line uses.
								clickEventOnType(position);
								myMessage.setText(getResources().getString(R.string.msg)
										+ "[" + title + "]");
								btnType.setVisibility(View.GONE);
								// Set after the item adapter is installed; reback undoes it.
								isOpenItem = true;
							} else {
								msgGroupAdapter.addCheckedList(position);
							}							
						}	
					} else {
						// Rows inside an opened group react only when that group's title is not
						// empty.
						if (!title.equals("")) {
							if (!isEditMode) {
								clickEventOnDefault(adapter, position);
							} else {
								msgItemAdapter.addCheckedList(position);
							}
						}
					}
					break;
				}
			}
		});
		// Saves the first visible row and its top offset once scrolling stops, so later rebuilds
		// can restore the position; clickEventOnType installs an identical listener.
		listmessage.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					CurrentPosition = listmessage.getFirstVisiblePosition();
					View v = listmessage.getChildAt(0);
					ListViewiTop = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		listmessage.setOnItemLongClickListener(mLongClickListener);
	}
	
	private void getMsgGroupInfo() {
		// A missing bundle or a wrong type makes the try block throw. The exception is only
		// printed and the fields stay null. mIsGroup is computed outside the try, with openmode
		// defaulting to 0, so it is always set.
		Bundle bud = getIntent().getBundleExtra("msgtypes");
		try {
			msgTypes = (ArrayList<FunctionMsgTypes>) bud.getSerializable("msgtypes");
			functionItem = (FunctionItem) bud.getSerializable("functionItem");
		} catch (Exception e) {
			e.printStackTrace();
		}
		mIsGroup = getIntent().getIntExtra("openmode", 0) == 2;						
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK answer to the ATTENTION request opens the returned url; any other
		// result is ignored.
		if (requestCode == ATTENTION && resultCode == RESULT_OK) {
			String url = data.getExtras().getString("url");
			Intent intent = new Intent(MessageActivity.this, WebviewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("tabBg", 1);
			startActivity(intent);
		}
	}

	private void setDefaultListView() {
		// Reloads the flat list for the bound hospital and user, or uses an empty list when either
		// is missing. It then builds a new msgAdapter over that list and restores CurrentPosition.
		if (ToolHelp.getInstance(this).getHospitalInfo() != null
				&& ToolHelp.getInstance(this).getUserInfo() != null) {
			listBasicData = manager.getMsgSummary(ToolHelp.getInstance(this)
					.getHospitalInfo().getHospitalID(), ToolHelp.getInstance(
					this).getUserInfo().getiUserID(), msgTypes);

		} else {
			listBasicData = new ArrayList<MsgSummary>();
		}
		msgAdapter = new MessageAdapter(this, listBasicData, mapMessagInfo,
				functionItem);
		listmessage.setAdapter(msgAdapter);
		listmessage.setSelection(CurrentPosition);
		// msgGroupAdapter is rebuilt over the current listGroupData, so grouped-mode code finds a
		// non-null adapter even on a screen that started in default mode.
		msgGroupAdapter = new MsgGroupAdapter(this, listGroupData,
				mapMessagInfo, functionItem);
		// The no-data layout is hidden when rows exist; otherwise displayNodataView picks the
		// message to show for functionItem.
		if (listBasicData != null && listBasicData.size() > 0) {
			if (nodataView != null) {
				nodataView.setVisibility(View.GONE);
				lastShadow.setVisibility(View.VISIBLE);
			}
		} else {
			if (nodataView != null) {
				// 显示无数据的提示内容
				displayNodataView();
			}
		}
	}

	private void setTypeListView() {
		// Loads both the groups and the flat list in one pass. Without hospital or user info, only
		// listGroupData is reset to empty and listBasicData keeps its last contents.
		if (ToolHelp.getInstance(this).getHospitalInfo() != null
				&& ToolHelp.getInstance(this).getUserInfo() != null) {
			listGroupData = manager.getMsgSummaryGroup(ToolHelp.getInstance(
					this).getHospitalInfo().getHospitalID(), ToolHelp
					.getInstance(this).getUserInfo().getiUserID(), msgTypes);
			listBasicData = manager.getMsgSummary(ToolHelp.getInstance(this)
					.getHospitalInfo().getHospitalID(), ToolHelp.getInstance(
					this).getUserInfo().getiUserID(), msgTypes);
		} else {
			listGroupData = new ArrayList<MsgSummaryGroup>();
		}
		msgGroupAdapter = new MsgGroupAdapter(this, listGroupData,
				mapMessagInfo, functionItem);
		listmessage.setAdapter(msgGroupAdapter);
		listmessage.setSelection(CurrentPosition);
		// msgAdapter is rebuilt over the reloaded listBasicData, so the search in grouped mode
		// with no group open has the messages to filter.
		msgAdapter = new MessageAdapter(this, listBasicData, mapMessagInfo,
				functionItem);
		// Emptiness here is judged by the group list, not by the flat list.
		if (listGroupData != null && listGroupData.size() > 0) {
			if (nodataView != null) {
				nodataView.setVisibility(View.GONE);
				lastShadow.setVisibility(View.VISIBLE);
			}
		} else {
			if (nodataView != null) {
				// 显示无数据的提示内容
				displayNodataView();
			}
		}
	}

	// 无数据时，显示不同的提示内容
	private void displayNodataView() {
		// For example, functionItem type 0 with id 30 shows tips 3 and 4 plus the button text
		// whose click opens ConsultationDialog. Id 40 shows tip 5 with the child view hidden, and
		// type 1 shows the generic text. Any other item leaves the no-data view's visibility as it
		// was.
		if (functionItem.getType() == 0 && functionItem.getId() == ID_MY_SERVICE) {
			// 网上咨询
			nodataView.setVisibility(View.VISIBLE);
			txtNodata.setText(R.string.tips_nodata_1);
			childNodataView.setVisibility(View.VISIBLE);
			txtChildNodata.setText(R.string.tips_nodata_2);
			btnNodata.setText(R.string.btn_nodata);
		} else if (functionItem.getType() == 0 && functionItem.getId() == ID_MY_CONSULT) {
			// 我的问诊
			nodataView.setVisibility(View.VISIBLE);
			txtNodata.setText(R.string.tips_nodata_3);
			childNodataView.setVisibility(View.VISIBLE);
			txtChildNodata.setText(R.string.tips_nodata_4);
			btnNodata.setText(R.string.btn_nodata_1);
		} else if (functionItem.getType() == 0 && functionItem.getId() == ID_MY_REPORT) {
			// 我的检测报告
			nodataView.setVisibility(View.VISIBLE);
			txtNodata.setText(R.string.tips_nodata_5);
			childNodataView.setVisibility(View.GONE);
		} else if (functionItem.getType() == 1) {
			// 自定义消息
			nodataView.setVisibility(View.VISIBLE);
			txtNodata.setText(R.string.nodata);
			childNodataView.setVisibility(View.GONE);
		}
		// lastShadow is hidden on every path, including items that match none of the branches.
		lastShadow.setVisibility(View.GONE);
	}

	public List<MsgSummary> matchingChars(String chars) {
		// Returns a new list and never changes the source. The source follows isOpenItem:
		// listBasicData outside a group and listArchiveTypeData inside one. A null or empty source
		// returns an empty list. Each message is kept when Tools.containsAny reports a hit in its
		// description.
		List<MsgSummary> list = new ArrayList<MsgSummary>();
		if (isOpenItem == false) {
			if (listBasicData == null || listBasicData.size() <= 0) {
				return list;
			}
			for (MsgSummary msummary : listBasicData) {
				String context = msummary.getDescription();
				if (Tools.containsAny(context, chars)) {
					list.add(msummary);
				}
			}
		} else {
			if (listArchiveTypeData == null || listArchiveTypeData.size() <= 0) {
				return list;
			}
			for (MsgSummary msummary : listArchiveTypeData) {
				String context = msummary.getDescription();
				if (Tools.containsAny(context, chars)) {
					list.add(msummary);
				}
			}
		}
		return list;
	}

	/**
	 * Handles the filter set up in onCreate; the TCP-close and doctor-record actions also reach it
	 * but match no branch.
	 */
	public class MsgBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// New messages are handed to mhandler as message 0, which reloads the list of the
			// current mode.
			if (intent.getAction().equals("MessageService.RcvMsg")) {
				mhandler.sendEmptyMessage(0);
			} else if (intent.getAction().equals(CleanEditext)) {
				// Clearing the text fires the search watcher, which restores the unfiltered list.
				et_search.getText().clear();
				et_search.clearFocus();
			}else if (intent.getAction().equals("NetHospitalMainActivity.IdentityZip.DownOver")) {
				// 列表存在且医院一致时才更新
				if (null != listmessage
						&& ToolHelp.getInstance(MessageActivity.this)
								.getHospitalInfo() != null){
					// A missing HospitalID extra reads as -1 and matches no bound hospital. The
					// reparsed dictionary is handed only to msgAdapter.
					if (intent.getIntExtra("HospitalID", -1) == ToolHelp
							.getInstance(MessageActivity.this).getHospitalInfo()
							.getHospitalID()) {
						// 加载消息标题字典
						String xmlFilePath = NethospitalUtil
								.getParseXmlPath(MessageActivity.this,
										"AppSettings", "MessageTypeList.xml");
						mapMessagInfo = NethospitalUtil.getMessageXmlParse(
								MessageActivity.this, xmlFilePath);
						msgAdapter.notifyDataSetChanged(mapMessagInfo);
					}
				}
			}
		}
	}


	private void clickEventOnDefault(AdapterView<?> adapter, int position) {
		// The clicked position is saved so that a rebuild in onResume returns to it.
		CurrentPosition = position;
		View v = listmessage.getChildAt(position);
		ListViewiTop = (v == null) ? 0 : v.getTop();
		// The row comes from whichever adapter is on the list at click time, flat, group-item or
		// search result, and it must hold a MsgSummary.
		MsgSummary msgifno = (MsgSummary) adapter.getAdapter().getItem(position);
		int OpenMode = msgifno.getOpenMode();
		// OpenMode 0 and 1 take the same steps; any other value goes straight to the read report
		// at the end.
		if (OpenMode == 0) {
			if (!TextUtils.isEmpty(msgifno.getViewUrl())) {
				Intent intent = new Intent(MessageActivity.this, WebviewActivity.class);
				String url = msgifno.getViewUrl();
				// For example, a view url ending in ?id=7 becomes ?id=7&MeasureTime=<formatted
				// archive time>. It also gets &AlarmType=1 when functionItem id is 120, or
				// &AlarmType=2 when it is 130.
				url += "&MeasureTime=" + Tools.formatDate(msgifno.getArchiveTime());
				// 报警列表追加AlarmType参数
				if (functionItem.getId() == 120) {
					url += "&AlarmType=1";
				} else if (functionItem.getId() == 130) {
					url += "&AlarmType=2";
				}
				// The archive identity extras travel with the url to WebviewActivity.
				intent.putExtra("url", url);
				intent.putExtra("tabBg", 1);
				intent.putExtra("HospitalID", msgifno.getiHospiatlID());
				intent.putExtra("AchiveId", msgifno.getAchiveId());
				intent.putExtra("AchiveType", msgifno.getArchiveType());
				intent.putExtra("AchiveTime",
						Util.formatDate(msgifno.getArchiveTime()));
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
			} else {
				// 没有url的消息
				Tools.DisplayToast(getApplicationContext(), getResources()
						.getString(R.string.notmessage_fail), false);
				// 更新为已阅读状态
				MsgSummaryManager manager = new MsgSummaryManager(
						getApplicationContext());
				// A message without a url is marked read in the local store through a separate
				// manager bound to the application context.
				int HospitalID = msgifno.getiHospiatlID();
				long AchiveID = msgifno.getAchiveId();
				int AchiveType = msgifno.getArchiveType();
				String AchiveTime = Util.formatDate(msgifno.getArchiveTime());
				manager.UpdateColumnRead(HospitalID, AchiveID, AchiveType,
						AchiveTime);
			}

		} else if (OpenMode == 1) {
			if (!TextUtils.isEmpty(msgifno.getViewUrl())) {
				Intent intent = new Intent(MessageActivity.this,
						WebviewActivity.class);
				String url = msgifno.getViewUrl();
				url += "&MeasureTime=" + Tools.formatDate(msgifno.getArchiveTime());
				// 报警列表追加AlarmType参数
				if(functionItem.getId() == 120){
					url += "&AlarmType=1";
				}else if(functionItem.getId() == 130){
					url += "&AlarmType=2";
				}
				intent.putExtra("url", url);
				intent.putExtra("tabBg", 1);
				intent.putExtra("HospitalID", msgifno.getiHospiatlID());
				intent.putExtra("AchiveId", msgifno.getAchiveId());
				intent.putExtra("AchiveType", msgifno.getArchiveType());
				intent.putExtra("AchiveTime", Util.formatDate(msgifno.getArchiveTime()));
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
			} else {
				// 没有url的消息
				Tools.DisplayToast(getApplicationContext(), getResources().getString(R.string.notmessage_fail),false);
				// 更新为已阅读状态
				MsgSummaryManager manager = new MsgSummaryManager(getApplicationContext());
				int HospitalID = msgifno.getiHospiatlID();
				long AchiveID = msgifno.getAchiveId();
				int AchiveType = msgifno.getArchiveType();
				String AchiveTime = Util.formatDate(msgifno.getArchiveTime());
				manager.UpdateColumnRead(HospitalID, AchiveID, AchiveType,
						AchiveTime);
			}
		}
		// The read report is sent for every click that reaches this point, whatever OpenMode held;
		// the patient id is narrowed to int.
		messageReadTask.sendMessageRead(msgifno.getAchiveId(),(int)msgifno.getPatientId(),msgifno.getArchiveType());
	}

	private void clickEventOnType(int position) {
		// The position indexes listGroupData, so this must only run while msgGroupAdapter is on
		// the list.
		title = listGroupData.get(position).getTitle();
		archiveType = listGroupData.get(position).getArchiveType();
		if (ToolHelp.getInstance(MessageActivity.this).getHospitalInfo() != null
				&& ToolHelp.getInstance(MessageActivity.this).getUserInfo() != null) {
			listArchiveTypeData = manager.getMsgByArchiveType(ToolHelp.getInstance(MessageActivity.this).getHospitalInfo().getHospitalID(),
							ToolHelp.getInstance(MessageActivity.this).getUserInfo().getiUserID(),archiveType);

		} else {
			listArchiveTypeData = new ArrayList<MsgSummary>();
		}
		// A fresh item adapter replaces the group adapter on listmessage; search, edit and refresh
		// paths reach it through isOpenItem.
		msgItemAdapter = new MsgGroupItemAdapter(this,listArchiveTypeData, mapMessagInfo, functionItem);
		listmessage.setAdapter(msgItemAdapter);
		listmessage.setSelection(CurrentPosition);
		// Replaces the listener set in onCreate with one that does the same position bookkeeping.
		listmessage.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					CurrentPosition = listmessage.getFirstVisiblePosition();
					View v = listmessage.getChildAt(0);
					ListViewiTop = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	protected void onResume() {
		// Starts the page-tracking pair that onPause ends.
		super.onResume();
		MobclickAgent.onPageStart(TAG); //统计页面  
		MobclickAgent.onResume(this);   
		Logcat.i(TAG, "onResume..............");
		
		// Refreshes whichever view is showing. During a search, the source list is reloaded and
		// refiltered with searchChars. Without a search, the list is rebuilt unless edit mode is
		// on, so checks made there survive.
		switch (mShowMode) {
			case SHOW_MODE_DEFAULT:
				if (ToolHelp.getInstance(this).getUserInfo() != null) {
					myMessage.setText(getIntent().getStringExtra("msgname"));//从消息主页过来的名字
				}
				if (isSearch) {
					if (ToolHelp.getInstance(this).getHospitalInfo() != null
							&& ToolHelp.getInstance(this).getUserInfo() != null) {
						listBasicData = manager.getMsgSummary(ToolHelp
								.getInstance(this).getHospitalInfo().getHospitalID(),
								ToolHelp.getInstance(this).getUserInfo().getiUserID(),
								msgTypes);
					} else {
						listBasicData = new ArrayList<MsgSummary>();
					}
					List<MsgSummary> list = matchingChars(searchChars);
					msgAdapter.notifyDataSetChanged(list);
				} else {
					if (!isEditMode) {
						setDefaultListView();
					}
				}
				break;
			case SHOW_MODE_GROUNP:
				if (isOpenItem == false) {
					if (ToolHelp.getInstance(this).getUserInfo() != null) {
						myMessage.setText(getIntent().getStringExtra("msgname"));
					}
					if (isSearch) {
						if (ToolHelp.getInstance(this).getHospitalInfo() != null
								&& ToolHelp.getInstance(this).getUserInfo() != null) {
							listBasicData = manager.getMsgSummary(ToolHelp
									.getInstance(this).getHospitalInfo()
									.getHospitalID(), ToolHelp.getInstance(this)
									.getUserInfo().getiUserID(), msgTypes);
						} else {
							listBasicData = new ArrayList<MsgSummary>();
						}
						List<MsgSummary> list = matchingChars(searchChars);
						msgAdapter.notifyDataSetChanged(list);
					} else {
						if (!isEditMode) {
							setTypeListView();
						}
					}
				} else {
					// Inside an opened group, the items are reloaded by archiveType even in edit
					// mode, and refiltered when a search is active.
					myMessage.setText(getResources().getString(R.string.msg) + "["
							+ title + "]");
					if (ToolHelp.getInstance(this).getHospitalInfo() != null
							&& ToolHelp.getInstance(this).getUserInfo() != null) {
						listArchiveTypeData = manager.getMsgByArchiveType(ToolHelp
								.getInstance(this).getHospitalInfo()
								.getHospitalID(),ToolHelp.getInstance(this).getUserInfo().getiUserID(),archiveType);
					} else {
						listArchiveTypeData = new ArrayList<MsgSummary>();
					}
					if (isSearch) {
						List<MsgSummary> list = matchingChars(searchChars);
						msgItemAdapter.notifyDataSetChanged(list);
					} else {
						msgItemAdapter.notifyDataSetChanged(listArchiveTypeData);
					}
				}
				break;
		}					
		// Starts the visit span that onPause records.
		visittime = System.currentTimeMillis();
		Logger.i(TAG, "记录进入消息页面时的一个开始时间:"+ Util.formatDate(new Date(visittime)));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.i(TAG, "onRestart().........");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the page-tracking pair begun in onResume.
		MobclickAgent.onPageEnd(TAG);
  	    MobclickAgent.onPause(this);
		// Records the visit from visittime to now under the message page title and path; either
		// screen state records the same span.
		long currentTime = System.currentTimeMillis();
		if (Tools.isScreenOn(this)) {
			Tools.pageRecondMethod(this, visittime, currentTime,getResources().getString(R.string.message_page_title),"//app/message");
		} else {
			Logger.i(TAG,"屏幕是黑屏的时候；直接添加到数据库");
			Tools.pageRecondMethod(this, visittime, currentTime,getResources().getString(R.string.message_page_title),"//app/message");
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the receiver registration and the application's activity bookkeeping from
		// onCreate.
		unregisterReceiver(myBroadcase);
		((NetHospitalBaseApplication) getApplication()).removeActivity(this);
		super.onDestroy();
		Logger.i(TAG, "onDestroy().........");
	}

	public static void removeCallNotification() {
	}

	/**
	 * Created during construction on the main thread, so it handles messages on the main looper.
	 * Message 0 reloads the current mode's list when hospital and user are known, updates the
	 * no-data view and then refreshes the shortcut through Tools.refreshShortCout.
	 */
	private final Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PUSHMSG_RECEIVE_SUCCESS:
				Logcat.d(TAG, "rev PUSHMSG_RECEIVE_SUCCESS");
				if (ToolHelp.getInstance(MessageActivity.this)
						.getHospitalInfo() != null
						&& ToolHelp.getInstance(MessageActivity.this)
								.getUserInfo() != null) {
					switch (mShowMode) {
					case SHOW_MODE_DEFAULT:
						listBasicData = manager.getMsgSummary(ToolHelp
								.getInstance(MessageActivity.this)
								.getHospitalInfo().getHospitalID(), ToolHelp
								.getInstance(MessageActivity.this)
								.getUserInfo().getiUserID(), msgTypes);
						msgAdapter.notifyDataSetChanged(listBasicData);
						if (listBasicData != null && listBasicData.size() > 0) {
							if (nodataView != null) {
								nodataView.setVisibility(View.GONE);
								lastShadow.setVisibility(View.VISIBLE);
							}
						} else {
							if (nodataView != null) {
								// 显示无数据的提示内容
								displayNodataView();
							}
						}
						break;
					case SHOW_MODE_GROUNP:
						// Grouped mode reloads only the group list here and notifies
						// msgGroupAdapter.
						listGroupData = manager.getMsgSummaryGroup(ToolHelp
								.getInstance(MessageActivity.this)
								.getHospitalInfo().getHospitalID(), ToolHelp
								.getInstance(MessageActivity.this)
								.getUserInfo().getiUserID(), msgTypes);
						msgGroupAdapter.notifyDataSetChanged(listGroupData);
						if (listGroupData != null && listGroupData.size() > 0) {
							if (nodataView != null) {
								nodataView.setVisibility(View.GONE);
								lastShadow.setVisibility(View.VISIBLE);
							}
						} else {
							if (nodataView != null) {
								// 显示无数据的提示内容
								displayNodataView();
							}
						}
						break;
					}					
					if (ToolHelp.getInstance(MessageActivity.this)
							.getHospitalInfo() != null
							&& ToolHelp.getInstance(MessageActivity.this)
									.getUserInfo() != null) {
						Tools.refreshShortCout(MessageActivity.this, ToolHelp
								.getInstance(MessageActivity.this)
								.getHospitalInfo().getHospitalID(), ToolHelp
								.getInstance(MessageActivity.this)
								.getUserInfo().getiUserID(), true);
					}
				}
				break;
			}
		}
	};

	/**
	 * A long press enters edit mode only when no search is active. It swaps the search box and
	 * mode button for the three edit buttons, resets the check-all label and tells the active
	 * adapter. Returning false reports the long press as not consumed.
	 */
	private AdapterView.OnItemLongClickListener mLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view,
				int position, long id) {
			if (!isSearch) {
				et_search.setVisibility(View.GONE);
				btnType.setVisibility(View.GONE);
				btnEditCancel.setVisibility(View.VISIBLE);
				btnEditCheckAll.setVisibility(View.VISIBLE);
				btnEditRemark.setVisibility(View.VISIBLE);
				btnEditCheckAll.setText(getResources().getString(
						R.string.message_check_all));
				isEditMode = true;	
				
				switch (mShowMode) {
				case SHOW_MODE_DEFAULT:
					msgAdapter.setEditMode(isEditMode);
					break;
				case SHOW_MODE_GROUNP:
					if (!isOpenItem) {//分组界面
						msgGroupAdapter.setEditMode(isEditMode);
					} else {// 打开分组后的适配器
						msgItemAdapter.setEditMode(isEditMode);
					}
					break;
				}
			}

			return false;
		}
	};

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The check-all button's label doubles as its state. While it reads message_check_all,
			// a press selects every row of the active adapter and switches the label to
			// message_check_over; pressing again clears the selection and switches it back.
			switch (v.getId()) {
			case R.id.btn_message_cancel_check:
				cancelEditList();
				break;
			case R.id.btn_message_all_check:
				final String btnText = btnEditCheckAll.getText().toString();
				if (btnText.equals(getResources().getString(R.string.message_check_all))) {
					switch (mShowMode) {
					case SHOW_MODE_DEFAULT:
						msgAdapter.setAllChecked();
						break;
					case SHOW_MODE_GROUNP:
						if (!isOpenItem) {//分组界面
							msgGroupAdapter.setAllChecked();
						} else {
							msgItemAdapter.setAllChecked();
						}
						break;
					}					
					btnEditCheckAll.setText(getResources().getString(
							R.string.message_check_over));
				} else if (btnText.equals(getResources().getString(
						R.string.message_check_over))) {
					switch (mShowMode) {
					case SHOW_MODE_DEFAULT:
						msgAdapter.setReChecked();
						break;
					case SHOW_MODE_GROUNP:
						if (!isOpenItem) {
							msgGroupAdapter.setReChecked();
						} else {
							msgItemAdapter.setReChecked();
						}
						break;
					}
					btnEditCheckAll.setText(getResources().getString(
							R.string.message_check_all));
				}

				break;
			case R.id.btn_message_remark:
				remarkMessageOnRead();
				break;
			}
		}
	};

	// 退出编辑列表
	private void cancelEditList() {
		// Restores the search box, hides the edit buttons and clears the checks on the active
		// adapter. The mode button returns only outside an opened group, where it stays hidden.
		et_search.setVisibility(View.VISIBLE);
		btnEditCancel.setVisibility(View.GONE);
		btnEditCheckAll.setVisibility(View.GONE);
		btnEditRemark.setVisibility(View.GONE);
		isEditMode = false;
		switch (mShowMode) {
		case SHOW_MODE_DEFAULT:
			btnType.setVisibility(View.VISIBLE);
			msgAdapter.clearCheckedList();
			msgAdapter.setEditMode(isEditMode);
			break;
		case SHOW_MODE_GROUNP:
			if (!isOpenItem) {
				btnType.setVisibility(View.VISIBLE);
				msgGroupAdapter.clearCheckedList();
				msgGroupAdapter.setEditMode(isEditMode);
			} else {
				msgItemAdapter.clearCheckedList();
				msgItemAdapter.setEditMode(isEditMode);
			}
			break;
		}		
	}

	private void remarkMessageOnRead() {
		// Requires bound hospital and user info; both ids are read up front for every store call
		// below.
		int hospitalID = ToolHelp.getInstance(this).getHospitalInfo()
				.getHospitalID();
		long userID = ToolHelp.getInstance(this).getUserInfo().getiUserID();
		
		switch (mShowMode) {
		case SHOW_MODE_DEFAULT:
			// Checked positions index listBasicData, so they must match the rows msgAdapter shows.
			// Each checked message is marked read locally and reported, and then the list reloads.
			List<Integer> checkedList = msgAdapter.getCheckedList();
			if (checkedList.size() > 0) {
				for (int i : checkedList) {
					MsgSummary ms = listBasicData.get(i);
					manager.setMessageOnRead(hospitalID, userID, ms.getAchiveId(),ms.getArchiveType(), ms.getArchiveTime());
					messageReadTask.sendMessageRead(ms.getAchiveId(),(int) ms.getPatientId(),ms.getArchiveType());
				}
			}
			listBasicData = manager.getMsgSummary(hospitalID, userID, msgTypes);
			msgAdapter.notifyDataSetChanged(listBasicData);
			break;
		case SHOW_MODE_GROUNP:
			if (!isOpenItem) {
				// Each checked group is marked read as a whole, and its messages are then gathered
				// for read reports; for example, groups holding 3 and 1 messages yield 4
				// sendMessageRead calls. addAll copies the references into ms, so clearing mmm
				// does not empty ms.
				List<MsgSummary> ms = new ArrayList<MsgSummary>();// 所有总的消息
				checkedList = msgGroupAdapter.getCheckedList();
				if (checkedList.size() > 0) {
					for (int i : checkedList) {
						MsgSummaryGroup msgSummaryGroup = listGroupData.get(i);
						int type = msgSummaryGroup.getArchiveType();
						manager.setMsgGroupOnRead(hospitalID, userID, type);
						List<MsgSummary> mmm = manager.getMsgByArchiveType(hospitalID,userID, type);
						ms.addAll(mmm);// 合并多个分类数组
						mmm.clear();
					}
				}
				// 获得所有总的消息后，进行循环发送已读
				if (ms.size() > 0) {
					for (MsgSummary msg : ms) {
						messageReadTask.sendMessageRead(msg.getAchiveId(),
								(int) msg.getPatientId(), msg.getArchiveType());
					}
				}
				listGroupData = manager.getMsgSummaryGroup(hospitalID, userID,
						msgTypes);
				msgGroupAdapter.notifyDataSetChanged(listGroupData);
			} else {
				// Inside a group, checked positions index listArchiveTypeData; the group is
				// reloaded by archiveType afterwards.
				checkedList = msgItemAdapter.getCheckedList();
				if (checkedList.size() > 0) {
					for (int i : checkedList) {
						MsgSummary ms = listArchiveTypeData.get(i);
						manager.setMessageOnRead(hospitalID, userID,
								ms.getAchiveId(), ms.getArchiveType(),
								ms.getArchiveTime());
						messageReadTask.sendMessageRead(ms.getAchiveId(),
								(int) ms.getPatientId(), ms.getArchiveType());
					}
				}
				listArchiveTypeData = manager.getMsgByArchiveType(hospitalID,
						userID, archiveType);
				msgItemAdapter.notifyDataSetChanged(listArchiveTypeData);
			}
			break;
		}
		
		// Edit mode ends after every mark-as-read, with all checks cleared.
		cancelEditList();
	}

	/** 按下back键后，恢复到前一个界面 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back is consumed here and routed through reback, even on screens without grouping; other
		// keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			reback();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	
	private void reback() {
		// Edit mode closes first, then an opened group, and only after that the activity itself.
		if(isEditMode){
			cancelEditList();
			return;
		}
		if(!isOpenItem){
			finish();
		}else{
			// Clearing the search while isOpenItem is still true makes the watcher repaint
			// msgItemAdapter before setTypeListView reloads and installs the group view.
			if (et_search.getText().toString() != null
					&& !et_search.getText().toString().equals("")) {
				et_search.getText().clear();
				et_search.clearFocus();
			}
			setTypeListView();
			if (ToolHelp.getInstance(MessageActivity.this).getUserInfo() != null) {
				myMessage.setText(getIntent().getStringExtra("msgname"));
			}
			btnType.setVisibility(View.VISIBLE);
			isOpenItem = false;
		}
	}

}
