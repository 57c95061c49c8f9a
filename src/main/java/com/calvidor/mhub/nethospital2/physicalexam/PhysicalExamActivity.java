/*
 * Shows a month calendar of the user's measurement records, a progress ring and target list for
 * the measurement plan, and four entry points that open web pages or an external measurement app.
 * onCreate builds views and managers; each onResume asks the server for the measurement plan, and
 * a successful reply reaches the main thread through mhandler, which then refreshes the top panel.
 * The calendar pulls each month's data through mOnCalendarDataChange, which rebuilds the shared
 * mapData from the local message store; day clicks read the same map and open a web page. mhandler
 * also drives downloading and installing the external app when the device-test entry finds it
 * missing.
 */
package com.calvidor.mhub.nethospital2.physicalexam;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.calvidor.calendar.CalendarItemData;
import com.calvidor.calendar.MyFragmentPagerAdapter;
import com.calvidor.calendar.CalvidorCalendar;
import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital2.lib.Manager.MeasurPlanManager;
import com.calvidor.mhub.nethospital2.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital2.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.MeasurePlan;
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital2.lib.bean.PhysicalExamDefaultBean;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.upgrade.SubUpgradeUtils;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpdateManager;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpgradeEntity;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.MeasurePlanTempo;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.CircleProgressView;
import com.calvidor.mhub.nethospital2.view.CommonDialog;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({"InflateParams", "HandlerLeak"})
public class PhysicalExamActivity extends FragmentActivity implements
		View.OnClickListener {
    // Broadcast action this screen listens for; a matching intent makes the next onResume move the
    // calendar to the year and month it carried.
    private static final String PUSH_ACTION = "physicalexam.push.action";
	private static final String TAG = "PhysicalExamActivity";
	private Button btnadd;
	private TextView tv_manual_input;
	private TextView tv_device_test;
	private TextView tv_health_cabin;
	private TextView tv_detection_data;
	private List<PhysicalExamDefaultBean> defaultData;
	private String manual_input_conteturl;
	private String tv_health_cabin_conteturl;
	private String tv_detection_data_conteturl;
	private  RelativeLayout relativeTop;
	private  TextView txtNotarget;
	private UpgradeEntity mHealthUpgradeEntity;	
	private UpgradeEntity mHealthUpgradeInfo = null;
    // Handler message code that starts the external app download; the other codes in the switch
    // are bare literals.
    private static final int DOWN_MUHBAPK = 0X01;
    private static final int ATTENTION    = 0x0D;
    // Set by MsgBroadCastReceiver and consumed once in onResume, so a broadcast received while the
    // screen is hidden is acted on when it returns.
    private boolean isFalg =false;
	// Created on the main thread as a field initializer, so every message it handles runs there,
	// including those sent from network callbacks.
	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Log.i(TAG,"执行Handler里面的内容");
			switch (msg.what) {
			case DOWN_MUHBAPK: {
				// An empty project code stops the download before UpdateManager is set up, leaving
				// only the toast.
				if (ToolHelp.getInstance(PhysicalExamActivity.this)
						.getHospitalInfo().getProjectCode().equals("")) {
					Toast.makeText(PhysicalExamActivity.this,
							getResources().getString(R.string.healthy_tips_1),
							Toast.LENGTH_LONG).show();
					return;
				}
				UpdateManager.getInstance(PhysicalExamActivity.this).Init(
						10,
						getResources().getString(R.string.healthy_tips_2),
						"1.0.0.1",
						103);
				// onLoading is handed mhandler and runs on a new thread so the download does not
				// block the main thread.
				new Thread() {
					public void run() {
						UpdateManager.getInstance(PhysicalExamActivity.this)
								.onLoading(mhandler);
					};
				}.start();
				break;
			}
			case 103:

				// Clearing first is redundant with the assignment below; the stored entity is then
				// replaced with the one the message carries.
				if (mHealthUpgradeEntity != null) {
					mHealthUpgradeEntity = null;
				}

				mHealthUpgradeEntity = (UpgradeEntity) msg.obj;
				SubUpgradeUtils.updateUpgradeInfo(PhysicalExamActivity.this,
						mHealthUpgradeEntity);

				break;

			// 下载mhub软件成功
			case 104:
				if (mHealthUpgradeEntity != null) {
					mHealthUpgradeEntity = null;
				}
				// The static dialog held by SubUpgradeUtils is dismissed and cleared before
				// installing, so it does not stay on screen over the installer.
				if (SubUpgradeUtils.dl != null) {
					SubUpgradeUtils.dl.dismiss();
					SubUpgradeUtils.dl = null;
				}
				mHealthUpgradeEntity = (UpgradeEntity) msg.obj;
				NethospitalUtil.installApp(PhysicalExamActivity.this,
						new File(mHealthUpgradeEntity.getFilePath()));
				break;

			// Upgrade information arrived; DownMhubApkProgram decides between showing the download
			// dialog and installing a finished file.
			case 0x1001: /* update mhub information */
				mHealthUpgradeInfo = (UpgradeEntity) msg.obj;
				DownMhubApkProgram(mHealthUpgradeInfo);
				break;
			case 0X1002:/* not found the apk */
				Tools.DisplayToast(
						PhysicalExamActivity.this,
						getResources()
								.getString(R.string.the_APK_not_found),
						false);
				break;
			// Sent by PhysicalExamFormCallBack when the plan reply was parsed with result 0; a -1
			// from the same callback falls to default and changes nothing.
			case 0:
				MeasurePlanTaget();
				break;
			default:
				break;
			}
		};
	};
	private  CalvidorCalendar cld = null;
	private  CircleProgressView circleProgressView= null;
	private  TextView month_targettitle= null;
	private  GridView id_grid_target=null;
	private  Map<String,CalendarItemData> mapData=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts empty so the calendar data callback and the day click handler have a map before
		// any month is loaded.
		mapData=new HashMap<String, CalendarItemData>();
		setContentView(R.layout.physicalexam);
		// initUI must run first: it creates the views, managers and the calendar that initView and
		// onResume rely on.
		initUI();
		initView();
		

		
	}
	@Override
	protected void onResume() {
		if(isFalg){
			// Uses the year and month stored by the receiver; if the broadcast carried no extras
			// both are 0.
			cld.setCurrentCalenderItem(year, month);
			isFalg=false;
		}
		// Posting defers the request until the current main-thread message, including the rest of
		// onResume, has finished.
		mhandler.post(new Runnable() {

			@Override
			public void run() {
				sendData();
			}
		});

		super.onResume();
	}
	
	/**
	 * 页面显示时主动去请求数据
	 */
	private void sendData() {
		boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(this);
		// With no network the user is told through Tools and no request is sent, so the plan panel
		// keeps its previous state.
		if (!Check_ActiveNetworkInfo) {
			Tools.isCheckoutNetwork(this, Check_ActiveNetworkInfo);
			return;
		} else {
			String strWebAddress = Tools
					.getHospitalInfoInfo(this)
					.getMobileSiteUrl();
			int iUserID = Tools.getUserInfo(this)
					.getiUserID();
			long token = Tools.getToken(iUserID);
			byte[] data = getCaseUploatBuildJsonParam();
			// The reply comes back through callback.OnReceive with function code 32001, where it
			// is parsed and turned into a handler message.
			manager.send(strWebAddress, token, -1,
					32, 32001, 0, data);// 获取体征测量方案接口
		}
	}

	// BuildJsonParam for the measure plan request
	private byte[] getCaseUploatBuildJsonParam() {
		// Stays null if building the JSON throws, and null is then what sendData passes to the
		// manager.
		byte[] bytes = null;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("PatientId", Integer.valueOf(Tools
					.getUserInfo(this).getiUserID()));

			Logcat.i(TAG, jsonObj.toString());
			bytes = NethospitalUtil.buildJsonDatabyte(
					jsonObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	private  SharedPreferences preferences=null;
	// Assigned at construction time, so it refers to this activity and can be used by initUI
	// before any view exists.
	private Context mContext = this;
	UserLoadRecordManager userLoadRecordMananger = null;
	private MeasurePlanTempo measurePlanTempo=null;
	int UserId=0;
	private void initUI() {
		  // The web manager is created and started before anything else so that sendData, first
		  // posted from onResume, finds it running.
		  callback=new PhysicalExamFormCallBack();
		  manager =new WebMananger(false, callback);
		  manager.start();
		 
		  // HospitalID and UserId are filled before MeasurePlanTempo is built below, because it
		  // takes them as constructor values; both stay 0 if no hospital or user is stored.
		  if(ToolHelp.getInstance(mContext).getHospitalInfo()!=null){
		    	    HospitalID=ToolHelp.getInstance(mContext).getHospitalInfo().getHospitalID();
		    }
		  if(ToolHelp.getInstance(mContext).getUserInfo()!=null){
		    	UserId=ToolHelp.getInstance(mContext).getUserInfo().getiUserID();
		  }
		  
		    preferences = getSharedPreferences("UserLoadInfo_Pre", MODE_PRIVATE);
			userLoadRecordMananger = new UserLoadRecordManager(this);
		  planManager=new MeasurPlanManager(this);
		  mMsgManager=new MsgSummaryManager(this);
		  
		  measurePlanTempo=new MeasurePlanTempo(HospitalID, UserId, this);
		  
		  
		   IntentFilter filter = new IntentFilter();
           filter.addAction(PUSH_ACTION);
              // Registered with no matching unregister in this class, so the receiver lives as
              // long as the process keeps the registration.
              MsgBroadCastReceiver rve = new MsgBroadCastReceiver();
              registerReceiver(rve, filter);
		  
		btnadd = (Button) findViewById(R.id.btn_seekdoctor_add);
		btnadd.setOnClickListener(this);
		circleProgressView=(CircleProgressView) findViewById(R.id.circleview);
		month_targettitle=(TextView) findViewById(R.id.month_targettitle);
		// Calendar.MONTH counts from 0, so adding 1 gives the 1-based month used in the title,
		// e.g. 2 becomes 3 for March.
		month=(Calendar.getInstance().get(Calendar.MONTH))+1;
		month_targettitle.setText(month+getResources().getString(R.string.month_targer));
		
		relativeTop=(RelativeLayout) findViewById(R.id.relatve_top);
		txtNotarget=(TextView) findViewById(R.id.txt_no_target);
		id_grid_target=(GridView) findViewById(R.id.id_grid_target);
		
		
		 tv_manual_input=(TextView) findViewById(R.id.tv_manual_input);
		 tv_manual_input.setOnClickListener(this);
		 tv_device_test=(TextView) findViewById(R.id.tv_device_test);
		 tv_device_test.setOnClickListener(this);
		 tv_health_cabin=(TextView)findViewById(R.id.tv_health_cabin);
		 tv_health_cabin.setOnClickListener(this);
		 tv_detection_data=(TextView) findViewById(R.id.tv_detection_data);
		 tv_detection_data.setOnClickListener(this);
		 
		// The calendar is initialised last because its data callback reads measurePlanTempo,
		// circleProgressView and month_targettitle, which are all set above.
		cld = (CalvidorCalendar) findViewById(R.id.id_calendar);
		initDate();
	}

	private void initDate() {
		cld.initCalendarView(getSupportFragmentManager(),
				new MyFragmentPagerAdapter.OnCalendarItemClickListener() {
					@Override
					public void OnCalendarItemClick(int year, int month, int day) {
						String current=new SimpleDateFormat("yyyy-MM-dd").format(new Date());
						// Day and month are not zero-padded here, e.g. month 3 day 5 gives
						// "...-3-5", and that string is compared with the padded current date.
						String clicktime=year+"-"+month+"-"+day;
						int dateresult=Tools.compare_date2(current, clicktime);
						if(dateresult!=-1){
							//已经过了的才可以点击
						    getchangeData(year, month);
						    String daytime=String.valueOf(day);
						    // The key is the unpadded day number, matching the keys built in
						    // getMapMsgSummarylistData.
						    CalendarItemData data=mapData.get(daytime);
						    String date=year + "-" +month + "-" +day;
						    
						    String MobileSiteUrl= Tools.getHospitalInfoInfo(PhysicalExamActivity.this).getMobileSiteUrl();
						    String webUlr=MobileSiteUrl+"/Health/MeasureData/MeasureDataIndex?MeasureData="+date+"&fromapp";
						    Logcat.i(TAG, webUlr);
						    skipIntoWebView(webUlr);
						}
					}
				}, mOnCalendarDataChange);

	}
	
	private  WebMananger manager =null;
	private  PhysicalExamFormCallBack callback=null;
	private  MeasurPlanManager planManager=null;
	private  MsgSummaryManager mMsgManager=null;
	int HospitalID=0;
	int year=0;
	int month=0;
	
	public class MsgBroadCastReceiver extends BroadcastReceiver{
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both extras are read before the action is checked and default to 0 when absent.
            year=intent.getIntExtra("year", 0);
            month=intent.getIntExtra("month", 0);
            if(action.equals(PUSH_ACTION)){
            	 Log.i(TAG, "接收到广播, 刷新UI");
            	 isFalg=true; 
            }
        }
    }
	/**
	 * 展示每个月的信息
	 * @param month 显示topView
	 */
	List<String> monthstr=null;
	// The argument is a "yyyy-MM" string; when it is among the plan's months the ring, title and
	// target grid are shown, otherwise only the no-target text.
	private void displayTopView(String month){
		boolean isInclude=isContains(String.valueOf(month));
		if(isInclude){
			relativeTop.setBackgroundResource(R.drawable.signs_ad);
			txtNotarget.setVisibility(View.GONE);
			circleProgressView.setVisibility(View.VISIBLE);
			month_targettitle.setVisibility(View.VISIBLE);
			id_grid_target.setVisibility(View.VISIBLE);
			ShowTargeetMoth();
		}else{
			relativeTop.setBackgroundResource(R.drawable.physical_top);
			txtNotarget.setVisibility(View.VISIBLE);
			circleProgressView.setVisibility(View.GONE);
			month_targettitle.setVisibility(View.GONE);
			id_grid_target.setVisibility(View.GONE);
		}
		
	}
	/**
	 * true : 在开始日期和结束日期之间
	 * @return
	 */
	private boolean isContains(String month){
		// Pads a single digit so a bare month such as "3" compares as "03"; the "yyyy-MM" strings
		// passed in are already longer than one character.
		if(month.length()==1){
			month="0"+month;
		}
		boolean isInclude=false;
		// monthstr stays null until MeasurePlanTaget has run, so before the plan reply every month
		// counts as outside the plan.
		if(monthstr!=null){
			isInclude=monthstr.contains(month);
		}
		return isInclude;
	}
	
	
	/**
	 * 根据年，月获取从数据库数据将数据库的数据集合转化成Map集合
	 * @param year
	 * @param month
	 */
	List<MsgSummary> MsgSummarylist=new ArrayList<MsgSummary>();
	private  void getchangeData(int year,int month){
		//获取这个月的第一天和这个月的最后一天
		String[] strmonth=Tools.getFirstday_Lastday_Month(year, month);
		 String startDate=strmonth[0];
		 String overDate=strmonth[1];
		 MsgSummarylist= mMsgManager.getMsgByDate(HospitalID,UserId, startDate, overDate);
		 // Overwrites the shared mapData, which the day click handler and the calendar both read
		 // afterwards.
		 mapData=getMapMsgSummarylistData(MsgSummarylist);
	}
	
	
	
	/**
	 * 数据库返回的数据集合通过遍历变化成map集合
	 * @param MsgSummarylist
	 * @return
	 */
	private Map<String,CalendarItemData> getMapMsgSummarylistData(List<MsgSummary> MsgSummarylist){
		Map<String,CalendarItemData> map=new HashMap<String, CalendarItemData>();
		for(int i=0;i<MsgSummarylist.size();i++){
			MsgSummary msgSummary=MsgSummarylist.get(i);
			String time=Util.formatDate(msgSummary.getArchiveTime());
			// Characters 8 and 9 of the formatted time are taken as the day, and parseInt drops a
			// leading zero, so "07" becomes key "7".
			String daytime=time.substring(8, 10);
			daytime=String.valueOf(Integer.parseInt(daytime));
			int ArchiveType=msgSummary.getArchiveType();
			String title= Tools.getArchiveTypeStr(PhysicalExamActivity.this, ArchiveType);
			// Each day keeps at most two titles: str1 for the record compared as current and str2
			// for one more.
			if(map.containsKey(daytime)){
			   CalendarItemData itemData=map.get(daytime);
			   //比较时间
			   String CArchiveTime=itemData.getCArchiveTime();
			   int comparedate=Tools.compare_date(time,CArchiveTime);
			   String str1=itemData.getStr1();
			   // When compare_date gives 1 or 0 the new record becomes str1 with its time and the
			   // old str1 moves to str2, dropping any earlier str2.
			   if(comparedate==1||comparedate==0){
				   itemData.setCArchiveTime(time);
				   itemData.setStr1(title);
				   itemData.setStr2(str1);
			   }else{
				   //在某一天这个位置没有数据，那就把这个地方存上
				   if(Util.isNullOrEmpty(str1)==false){
					   if(Util.isNullOrEmpty(itemData.getStr2())){
						   itemData.setCArchiveTime(CArchiveTime);
						   itemData.setStr2(title);
					   }
				   }
			   }
			   map.put(daytime, itemData);
			   
			}else{
			   // The first record seen for a day creates its item with str1 and that record's
			   // time.
			   CalendarItemData itemData=new CalendarItemData();
			   itemData.setDay(Integer.parseInt(daytime));
			   itemData.setStr1(title);
			   itemData.setCArchiveTime(time);
			   map.put(daytime, itemData);
			}
		}
		return map;
	}
	
	

	private MyFragmentPagerAdapter.OnCalendarDataChange mOnCalendarDataChange = new MyFragmentPagerAdapter.OnCalendarDataChange() {

		@Override
		public Map<String, CalendarItemData> getData(int year, int month) {
			Logcat.i(TAG, "year:"+year+"month:"+month);
			//取出当前显示月份的体征进度
			float fTempo=measurePlanTempo.getMonthTempo(cld.getCurrentYear(), cld.getCurrentMonth());
			 circleProgressView.setProgress(fTempo);
			 month_targettitle.setText(cld.getCurrentMonth()+getResources().getString(R.string.month_targer));
			 String monthText="";
			 // Pads to two digits so the "yyyy-MM" string matches entries in monthstr, e.g. month
			 // 4 gives "04".
			 if(cld.getCurrentMonth()<10){
				  monthText="0"+cld.getCurrentMonth();
			 }else{
				  monthText=cld.getCurrentMonth()+""; 
			 }
			 displayTopView(cld.getCurrentYear()+"-"+monthText);
			 getchangeData(year, month);
			return mapData;
		}
	};
	
	

	public class PhysicalExamFormCallBack implements IPlatFormCallBack{
		@Override
		public void OnMessage() {
		}


		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode,
				long lErrorCode) {
            // Any error code other than 11111 is logged and sends -1, which the handler ignores.
            if(lErrorCode!=11111L){
            	Logcat.i(TAG, "出现异常体征测量获取方案失败 lErrorCode:-1");
            	mhandler.sendEmptyMessage(-1);
            }
		}
		
		
		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode,
				int subCmd, byte[] recvData) {

            if (funcCode == 32001) {
				// Only replies for function code 32001 are handled; a result of 0 sends message 0,
				// which leads the handler to MeasurePlanTaget.
				int iSuccess = NethospitalUtil.parseMonitor(
						PhysicalExamActivity.this, recvData);
			
				// 这里判断是否保存体征测量数据，保存完成才能继续执行下面的流程
				if (iSuccess == 0) {
					mhandler.sendEmptyMessage(iSuccess);
					Logcat.i(TAG, "体征测量获取方案成功:"+ iSuccess);
				} else {
					mhandler.sendEmptyMessage(-1);
					Logcat.i(TAG, "体征测量获取方案失败:"+ iSuccess);
				}
        	}
		
		}

	}
	
	/**
	 * displayInfo body information
	 */
	private void initView() {
		NetHospitalMainApplication application=(NetHospitalMainApplication) getApplication();
		// Reads the local list, which shadows the unused field of the same name.
		List<PhysicalExamDefaultBean> defaultData = application.getDefaultData();
		// Ids "10", "30" and "40" give a label and a page address built from the mobile site URL
		// plus the item's path; "20" only gets a label because its entry starts the external app;
		// an id absent from the list leaves its address null.
		for(int i=0;i<defaultData.size();i++){
			PhysicalExamDefaultBean itemBean = defaultData.get(i);
			if(itemBean.getId().equals("10")){
				tv_manual_input.setText(itemBean.getName());
				manual_input_conteturl = ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl()+itemBean.getConteturl();
			}else if(itemBean.getId().equals("20")){
				tv_device_test.setText(itemBean.getName());
			}else if(itemBean.getId().equals("30")){
				tv_health_cabin.setText(itemBean.getName());
				tv_health_cabin_conteturl=ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl()+itemBean.getConteturl();
			}else if(itemBean.getId().equals("40")){
				tv_detection_data.setText(itemBean.getName());
				tv_detection_data_conteturl=ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl()+itemBean.getConteturl();
			}
		}

	}
	
	/**
	 * 获取体征测量方式
	 */
	private void MeasurePlanTaget(){
		String MeasureStartDate=ToolHelp.getInstance(this).getMeasureStartDate();
		String MeasureEndDate=ToolHelp.getInstance(this).getMeasureEndDate();
		// With a missing start or end date nothing changes: monthstr and the top panel keep their
		// previous state.
		if(Util.isNullOrEmpty(MeasureStartDate)||Util.isNullOrEmpty(MeasureEndDate)){
			
		}else{
			
			try {
				// If parsing throws, monthstr is not reassigned and the top panel is not redrawn.
				monthstr=Tools.getMonthBetween(MeasureStartDate, MeasureEndDate);
				//判断今天是否在这个日期范围内
				int month=cld.getCurrentMonth();
				String monthText="";
				if(month<10){
					monthText="0"+month;
				}else{
					monthText=month+"";
				}
				displayTopView(cld.getCurrentYear()+"-"+monthText);
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
	}
	
	private  void ShowTargeetMoth(){
		// Each plan row becomes one grid cell reading title, frequency value, the order string, a
		// slash and the frequency type, e.g. a value of 3 gives "title:3" plus the order string,
		// then "/type".
		List<MeasurePlan> MeasurePlanList=planManager.getMeasurePlan(HospitalID, UserId);
		ArrayList<HashMap<String, Object>> mapList=new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<MeasurePlanList.size();i++){
			MeasurePlan plan=MeasurePlanList.get(i);
			//获取体征项数
			int FreqValue=plan.getFreqValue();
			//根据FreqTypeID获取freq中文值
		    int FreqTypeID=plan.getFreqTypeID();
		    String strFreqTypeID=	Tools.getByFreqTypeID(PhysicalExamActivity.this, FreqTypeID);
			//根据ArchiveType 获取中文值
		    int ArchiveType=plan.getArchiveType();
		    String title= Tools.getArchiveTypeStr(PhysicalExamActivity.this, ArchiveType);
			HashMap<String, Object> map=new HashMap<String, Object>();
			String str=title+":"+FreqValue+getResources().getString(R.string.order)+"/"+strFreqTypeID;
			map.put("target_title", str);
			mapList.add(map);
		}
		// The key "target_title" binds each map to the taget_title view inside grid_target_item.
		SimpleAdapter adapter=new SimpleAdapter(this, mapList,
				R.layout.grid_target_item, new String[]{"target_title"},
				new int[]{R.id.taget_title});
		id_grid_target.setVisibility(View.VISIBLE);
		id_grid_target.setAdapter(adapter);
	}

	/**
	 * 跳转新的Activty
	 * 
	 * @param cls
	 */
	private void skipIntoNextActivity(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
	private void skipIntoWebView(String finalUrl) {
		Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra("url", finalUrl);
		// tabBg 2 is the same value the add button sends to MainTopRightDialog.
		intent.putExtra("tabBg", 2);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);		
	}
	
	/**
	 * install mhub apk
	 */
	public void InstallMhub(final Context context) {
		PackageManager pm = context.getPackageManager();
		// Scans every installed package for the external app's package name to choose between
		// launching it and offering the download.
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		boolean bInstall = false;
		for (ApplicationInfo info : packages) {
			String strPackageName = info.packageName;
			if (strPackageName.equals("com.calvidor.mhub2")) {
				bInstall = true;
				break;
			}
		}
		// Without a stored user or a saved login record matching the account and HospitalID from
		// preferences nothing happens; this HospitalID is read from preferences, not the field.
		if (ToolHelp.getInstance(this).getUserInfo() != null) {
				String  account=preferences.getString("account", null);
				int HospitalID=preferences.getInt("HospitalID", 0);
				UserLoadInfo UserLoadInfo1 = userLoadRecordMananger.getUserLoadRecordForSave(account, HospitalID);
				if(UserLoadInfo1!=null){
				   String userinfoName = UserLoadInfo1.getAccount();
					String password = UserLoadInfo1.getPassWord();
					String doctorUrl = ToolHelp.getInstance(this)
							.getHospitalInfo().getDoctorUrl();
					ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					JSONObject obj = new JSONObject();
					try {
						obj.put("username", userinfoName);
						obj.put("password", password);
						obj.put("DoctorUrl", doctorUrl);
						obj.put("falg", true);
						obj.put("startActivityName", "measure");
						obj.put("DoctorUrlName", ToolHelp
								.getInstance(this).getHospitalInfo()
								.getHospitalName());
						obj.put("DoctorUrlID", ToolHelp.getInstance(
								this).getHospitalInfo().getHospitalID());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The launch parameters go to the clipboard whether or not the app is
					// installed.
					clipboardManager.setText(obj.toString());
					Logcat.i(TAG, "mhub launch params copied to clipboard");
					if (bInstall) {
						Intent mIntent = new Intent();
						// The app is launched only when account, password and doctor URL are all
						// non-empty; otherwise nothing more happens.
						if (userinfoName != null && !userinfoName.equals("")
								&& password != null && !password.equals("")
								&& doctorUrl != null && !doctorUrl.equals("")) {
							mIntent.putExtra("username", userinfoName);
							mIntent.putExtra("password", password);
							mIntent.putExtra("DoctorUrl", doctorUrl);
							mIntent.putExtra("falg", true);
							mIntent.putExtra("startActivityName", "measure");
							mIntent.putExtra("DoctorUrlName", ToolHelp
									.getInstance(this).getHospitalInfo()
									.getHospitalName());
							mIntent.putExtra("DoctorUrlID", ToolHelp
									.getInstance(this).getHospitalInfo()
									.getHospitalID());
							ComponentName comp = new ComponentName(
									"com.calvidor.mhub2",
									"com.calvidor.mhub2.LoadingActivity");
							mIntent.setComponent(comp);
							// If the first activity class cannot be started, the second class name
							// in the same package is tried, and a failure there is only logged.
							try {
								startActivity(mIntent);
							} catch (Exception e) {
								Logcat.e(TAG,
										"can't start Activity:com.calvidor.mhub2.LoadingActivity");
								ComponentName comp1 = new ComponentName(
										"com.calvidor.mhub2",
										"com.calvidor.mhub.ui.main.LoadingActivity");
								mIntent.setComponent(comp1);
								try {
									startActivity(mIntent);
								} catch (Exception e1) {
									Logcat.e(TAG,
											"can't start Activity:com.calvidor.mhub.ui.main.LoadingActivity");
								}
							}
						}
					} else {
						// Without an SD card no download is offered; a toast is shown instead.
						if (Util.checkSDCard()) {
							showCommonDialog(PhysicalExamActivity.this);
						} else {
							Tools.DisplayToast(PhysicalExamActivity.this,
									getResources().getString(R.string.tips),
									false);
						}
					}
				}
			}
	}
	
	/**
	 * show diag to install mhub app
	 */
	private void showInstallMhubDiag(final Context context) {
		final DialogBox dialogBox = new DialogBox(this, 0);
		dialogBox.setTitle(getResources().getString(R.string.prompt));
		dialogBox.setMessage(getResources().getString(
				R.string.prompt_installmhub));
		dialogBox.getClickedState(new DialogBox.OnStateListener() {
			@Override
			public void OnClick(String strButton) {
				// Only the positive button starts the download, by sending DOWN_MUHBAPK with the
				// context to mhandler.
				if (strButton.equals("PositiveButton")) {
					dialogBox.Close();
					Message msg = Message.obtain();
					msg.what = DOWN_MUHBAPK;
					msg.obj = context;
					mhandler.sendMessage(msg);
				} else {
					dialogBox.Close();
				}
			}
		});
		// Hides the dialog's second button.
		dialogBox.setBtnVisible(2, View.GONE);
		dialogBox.show();
	}
    /**
     * 通用弹窗，提示下载安装mhub
     */
    private void showCommonDialog(final Context context){
    	final CommonDialog commonDialog=new CommonDialog(this);
		commonDialog.setTitle(getResources().getString(
				R.string.prompt));
		commonDialog.setContent(getResources().getString(
				R.string.prompt_installmhub));
		commonDialog.setLeftButtonText(getResources().getString(2131296259));
		commonDialog.setRightButtonText(getResources().getString(2131296260));
		// The left button starts the download through mhandler; the right one only closes the
		// dialog.
		commonDialog.setLeftButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commonDialog.cancel();
                Message msg=Message.obtain();
                msg.what=DOWN_MUHBAPK;
                msg.obj=context;
                mhandler.sendMessage(msg);
			}
		});
		commonDialog.setRightButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				commonDialog.cancel();
			}
		});
    	
    }
	/**
	 * update new mhubAPK
	 */
	public void DownMhubApkProgram(UpgradeEntity upgradeInfo) {
		// 判断版本信息是否为空
		if (upgradeInfo != null) {
			// 文件尚未下载完成
			if (upgradeInfo.getFileSize() > upgradeInfo.getDownloadedSize()) {
				// 通知栏提示 下载文件
				SubUpgradeUtils.showUpgradeDialog(
						PhysicalExamActivity.this, new  NetHospitalMainActivity.UpgradeAction(),
						upgradeInfo, mhandler,
						UpdateManager.getInstance(PhysicalExamActivity.this));
			} else {
				// 下载完成RUN安装
				boolean ret = UpdateManager.getInstance(
						PhysicalExamActivity.this).updateSystem(upgradeInfo);
				// If installing a fully downloaded file fails, the downloaded size is reset to 0
				// so the file is fetched again from the beginning.
				if (ret == false) {
					// 如果安装失败，重置已下载大小重新下载
					upgradeInfo.setDownloadedSize(0L);
					SubUpgradeUtils.getUpgradeFile(
							PhysicalExamActivity.this,
							new NetHospitalMainActivity.UpgradeAction(),
							upgradeInfo,
							mhandler,
							UpdateManager.getInstance(PhysicalExamActivity.this));
				}
			}
		}
	}
	
	
	@Override
	protected void onDestroy() {
		if(manager!=null){
			// Stops the web manager started in initUI.
			manager.stop();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// ATTENTION is the request code the add button uses; on RESULT_OK the returned url opens
		// in the web view.
		case ATTENTION:
			if (resultCode == RESULT_OK) {
				String url = data.getExtras().getString("url");
				skipIntoWebView(url);
			}
			break;
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_seekdoctor_add:
			Intent intentadd=new Intent(this,MainTopRightDialog.class);
			intentadd.putExtra("tabBg", 2);
			intentadd.putExtra("Myurl", "");
			intentadd.putExtra("IsTabPage", true);
			startActivityForResult(intentadd, ATTENTION);
			break;
			
		case R.id.tv_manual_input:
			skipIntoWebView(manual_input_conteturl);
			break;
		case R.id.tv_device_test:
			InstallMhub(this);
			break;
		case R.id.tv_health_cabin:
			skipIntoWebView(tv_health_cabin_conteturl);
			break;
		case R.id.tv_detection_data:
			skipIntoWebView(tv_detection_data_conteturl);
			break;
		default:
			break;
		}
	}
	
	
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bflag=false;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// The back key is consumed after showing the exit dialog, so the default back handling
			// never runs here.
			Tools.displayExitDialog(this, this);
			bflag=true;
		}else{
			bflag=super.onKeyDown(keyCode, event);
		}
		return bflag;
			
	}
	
}
