/*
 * Shows the signed-in user's alarms for the current hospital as grouped list rows and keeps them
 * in step with a web service. On resume, while the "FirstAlarm" preference is still true, it opens
 * a progress dialog and sends a fetch request with function code 1431. The reply is handled in
 * AlarmPlatFormCallBack, which writes the returned alarms into the local alarm store and posts to
 * mhandler; the handler clears the flag, rebuilds the list and closes the dialog. Once the flag is
 * false, each resume rebuilds the list from the local store only. The title-bar back button
 * uploads every local alarm with code 1432 before finishing, and a broadcast receiver rebuilds the
 * list when alarms change on other screens.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.AlarmAllClockAdapter;
import com.calvidor.mhub.nethospital2.deskclock.Alarm;
import com.calvidor.mhub.nethospital2.deskclock.Alarms;
import com.calvidor.mhub.nethospital2.deskclock.SetAlarm;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.CommonDialog;
import com.calvidor.mhub.nethospital2.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click and long-click listener for list_alarms, where each row stands for a
 * group of alarms keyed by an integer taken from the adapter's key list.
 */
public class MyAlarmActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private final String TAG = "MyAlarmActivity";
	private ListView list_alarms;
	private LinearLayout ll_addlocktime;
	private WebMananger manager = null;
	private AlarmPlatFormCallBack callback = null;
	private TitleBar mTitleBar = null;
	private AlarmAllClockAdapter allAdapter = null;
	private resetAdapterBroadcast adapterBroadcast = null;
	private CustomProgressDialog dialog;
	/**
	 * Opened on the "UserLoadInfo_Pre" file in onCreate; its "FirstAlarm" flag decides in onResume
	 * whether to fetch from the web or read the local store.
	 */
	private SharedPreferences preferences = null;
	// Set by the first fetch reply, so that later fetch replies do not store the same alarms again.
	private final AtomicBoolean firstAlarmsStored = new AtomicBoolean(false);
	/**
	 * Created on the main thread, so UI work posted here from the network callback runs there.
	 * Code 0 follows a reply that carried alarms, and code 1 a reply that carried none. Both clear
	 * FirstAlarm, so a later resume reads only the local store; if no reply ever arrives, the flag
	 * stays true and the next resume fetches again.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 从web上获取数据成功
				resetAdapter();
				preferences.edit().putBoolean("FirstAlarm", false).commit();
				closeProgressDialog();
				break;
			case 1: // 没有闹钟需要将标识false
				preferences.edit().putBoolean("FirstAlarm", false).commit();
				closeProgressDialog();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.myalarm);
		preferences = getSharedPreferences("UserLoadInfo_Pre", MODE_PRIVATE);

		// Views, receiver and manager are all set up here, before onResume, which needs
		// list_alarms and manager to already exist.
		initTitleBar();
		registerBroadcast();
		initView();
		inintWebMananger();
	}
	
	/**
	 * 功能描述: 初始化Manager及其回调函数
	 */
	private void inintWebMananger() {
		callback = new AlarmPlatFormCallBack();
		// The callback only logs or hands UI work to mhandler, so no view is touched from inside
		// it.
		manager = new WebMananger(false, callback);
		manager.start();
	}

	/**
	 * Builds the upload body from every local alarm that matches the current user id and hospital
	 * id. Booleans are sent as 1 or 0, and days of week as their coded int. The result is null if
	 * a JSONException is thrown.
	 */
	public byte[] getUpdalodBuildJsonParam() {
		byte[] data = null;
		String[] selectionArgs = {
				String.valueOf(ToolHelp.getInstance(this).getUserInfo().getiUserID()),
				String.valueOf(ToolHelp.getInstance(this).getHospitalInfo().getHospitalID()) };
		List<Alarm> Alarms_List = Alarms.getalarmsAllByUidandHid(
				this.getContentResolver(), selectionArgs);

		try {
			// 构建json的data数据
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("PatientID", ToolHelp.getInstance(this).getUserInfo().getiUserID());
			jsonObj.put("HospitalID", ToolHelp.getInstance(this).getHospitalInfo().getHospitalID());
			JSONArray jsonarray = new JSONArray();
			// Both branches store the array, so with no local alarms the server still receives an
			// "alarms" key holding an empty array.
			if (Alarms_List != null && Alarms_List.size() > 0) {
				for(int i = 0; i < Alarms_List.size();i++) {
					JSONObject jsonitem = new JSONObject();
					// 循环取出alarm 对象所有的值
					Alarm a = Alarms_List.get(i);
					jsonitem.put("ID", a.id);
					jsonitem.put("Hour", a.hour);
					jsonitem.put("Minutes", a.minutes);
					jsonitem.put("DaysOfWeek", a.daysOfWeek.getCoded());
					jsonitem.put("AlarmTime", a.time);
					jsonitem.put("Enabled", a.enabled ? 1 : 0);
					jsonitem.put("Vibrate", a.vibrate ? 1 : 0);
					jsonitem.put("Message", a.label);
					jsonitem.put("Alert", a.alert.toString());
					jsonitem.put("PatientID", a.userid);
					jsonitem.put("HospitalID", a.hospitalid);
					jsonitem.put("CTypeID", a.categoryitemvalue);
					jsonitem.put("GroupID", a.group_id);
					jsonitem.put("CheckName", a.checkname);
					jsonarray.put(jsonitem);
				}
				jsonObj.put("alarms", jsonarray);
			} else {
				jsonObj.put("alarms", jsonarray);
			}

			System.out.println("构建上传闹钟的json:" + jsonObj.toString());
			data = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * The fetch request carries only the patient id and hospital id; the alarms themselves come
	 * back in the 1431 reply.
	 */
	public byte[] getFirstAlarmsDataBuildJsonParam() {
		byte[] data = null;

		try {
			// 构建json的data数据
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("PatientID", ToolHelp.getInstance(this).getUserInfo().getiUserID());
			jsonObj.put("HospitalID", ToolHelp.getInstance(this).getHospitalInfo().getHospitalID());
			System.out.println("构建首次进来获取web 闹钟数据库的json:" + jsonObj.toString());
			data = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * 功能描述: 第一次进入该界面则从web获取闹钟数据
	 */
	private void getFirstAlarmsDataFromWeb() {
		boolean Check_ActiveNetworkInfo = Tools
				.isNetworkAvailable(MyAlarmActivity.this);
		// With no network, no request is sent and FirstAlarm stays true, so the fetch is tried
		// again on the next resume.
		if (!Check_ActiveNetworkInfo) {
			Tools.isCheckoutNetwork(MyAlarmActivity.this,
					Check_ActiveNetworkInfo);
		} else {
			// 获取地址
			String strWebAddress = ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl();
			int iUserID = ToolHelp.getInstance(this).getUserInfo().getiUserID();
			long token = Tools.getToken(iUserID);
			// OnReceive matches this same value as funcCode to tell a fetch reply from an upload
			// reply.
			int cmd = 1431;
			int WebCmd = 0;
			int flagcmd = 10;
			// bizCode
			int bizCode = -1;
			byte[] data = getFirstAlarmsDataBuildJsonParam();
			manager.send(strWebAddress, token, bizCode, flagcmd, cmd, WebCmd, data);
		}
	}

	private void initView() {
		ll_addlocktime = (LinearLayout) this.findViewById(R.id.ll_addlocktime);
		ll_addlocktime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// New alarms are not created here; this screen opens ClockTypeActivity, and the
				// list is refreshed through the broadcast or through onResume on return.
				Intent intent = new Intent(MyAlarmActivity.this, ClockTypeActivity.class);
				startActivity(intent);
			}
		});
		list_alarms = (ListView) this.findViewById(R.id.list_alarms);
		list_alarms.setVerticalScrollBarEnabled(true);
		// 单击
		list_alarms.setOnItemClickListener(this);
		// 对长按事件进行监听
		list_alarms.setOnItemLongClickListener(this);
	}

	private void initTitleBar() {
		mTitleBar = (TitleBar) this.findViewById(R.id.myalarm_titlebar);
		mTitleBar.setTitleBarBackground(R.drawable.ic_title_background_myspace);
		mTitleBar.setButtonLeft(0, "", R.drawable.ic_back_white);
		// The upload happens only on this button. Without a network the network check is shown and
		// the activity does not finish.
		mTitleBar.mButtonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 网络判断
				boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(MyAlarmActivity.this);
				if (!Check_ActiveNetworkInfo) {
					Tools.isCheckoutNetwork(MyAlarmActivity.this,Check_ActiveNetworkInfo);
				} else {

					// 获取地址
					String strWebAddress = ToolHelp
							.getInstance(MyAlarmActivity.this)
							.getHospitalInfo().getMobileSiteUrl();
					int iUserID = ToolHelp
							.getInstance(MyAlarmActivity.this).getUserInfo()
							.getiUserID();
					// token
					long token = Tools.getToken(iUserID);
					int cmd = 1432;
					int WebCmd = 0;
					int flagcmd = 10;
					// bizCode
					int bizCode = -1;
					byte[] data = getUpdalodBuildJsonParam();
					manager.send(strWebAddress, token, bizCode, flagcmd, cmd, WebCmd, data);
					finish();
				}
			}
		});
		mTitleBar.setTextViewCenter(this.getResources().getString(R.string.my_alarm_clock));
		mTitleBar.setTextColorViewCenter(Color.WHITE);
	}

	/**
	 * Maps the row position to its group key via getKeyList, loads that group's alarm list and
	 * asks whether to delete it. Returning true consumes the long press, so onItemClick does not
	 * also fire.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {

		List<Integer> KeyList = allAdapter.getKeyList();
		Adapter adapter = parent.getAdapter();
		// 根据key值去找list
		final List<Alarm> alarmList = (List<Alarm>) adapter.getItem(KeyList
				.get(position));
		showCommonDialog(alarmList);
		return true;
	}

	/**
	 * 描述： 显示 Dialog
	 * @param alarmList
	 */
	private void showCommonDialog(final List<Alarm> alarmList) {
		// The confirm (left) button deletes every alarm in the group. The list must not be empty,
		// because the category value is read from its first element.
		final CommonDialog commonDialog = new CommonDialog(this);
		commonDialog.setTitle(this.getResources().getString(
				R.string.delete_alarm));
		commonDialog.setContent(this.getResources().getString(
				R.string.delete_alarm_confirm));
		commonDialog.setLeftButtonText(this.getResources().getString(
				R.string.common_word_sure));
		commonDialog.setRightButtonText(this.getResources().getString(
				R.string.common_word_cancle));
		commonDialog.setLeftButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 删除该组闹钟
				commonDialog.cancel();
				// 类型id
				int Categoryitemvalue = alarmList.get(0).getCategoryitemvalue();
				for (int i = 0; i < alarmList.size(); i++) {
					int _id = alarmList.get(i).id;
					Logcat.i(TAG, "删除闹钟的有关_id---->" + _id);
					Alarms.deleteAlarm(MyAlarmActivity.this, _id);
				}
				// resetAdapter replaces allAdapter with a new instance, so setIsShowPres must come
				// after it to act on the adapter now shown.
				resetAdapter();
				allAdapter.setIsShowPres(Categoryitemvalue);
			}
		});
		commonDialog.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commonDialog.cancel();
			}
		});
	}

	@Override
	protected void onResume() {
		// Defaults to true, so the first visit under this preference file always fetches from the
		// web.
		boolean isFirstAlarm = preferences.getBoolean("FirstAlarm", true);
		if (isFirstAlarm) {
			showProgressDialog(false,getResources().getString(R.string.loading));
			getFirstAlarmsDataFromWeb();
		} else {
			resetAdapter();
		}
		super.onResume();
		MobclickAgent.onPageStart("MyAlarmActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyAlarmActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * 描述：单击查看闹钟信息
	 * 
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 获取list keys
		List<Integer> KeyList = allAdapter.getKeyList();
		// Positions index into the adapter's key list, not directly into its items. For example,
		// with keys [3, 7], position 1 opens group 7.
		int key = KeyList.get(position);
		// adapter
		Adapter adapter = parent.getAdapter();
		// 根据key值去找list
		List<Alarm> alarmList = (List<Alarm>) adapter.getItem(key);
		Intent intent = new Intent(MyAlarmActivity.this, SetAlarm.class);
		intent.putExtra("Group_id", key);
		// The alarm list is passed as a Serializable extra. Together with the group key and the
		// first alarm's category value and name, this lets SetAlarm edit the whole group.
		intent.putExtra("alarmList", (Serializable) alarmList);

		intent.putExtra("CateGoryItemValue",alarmList.get(0).getCategoryitemvalue());
		intent.putExtra("CateGoryItemName", alarmList.get(0).getCategoryitemname());
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// The dialog is closed first so that it does not outlive the activity window.
		closeProgressDialog();
		super.onDestroy();
		// Matches the registration made in onCreate; the manager started there is stopped just
		// below.
		if (adapterBroadcast != null) {
			unregisterReceiver(adapterBroadcast);
		}
		if (manager != null) {
			manager.stop();
		}
	}

	// 用于刷新列表
	private void resetAdapter() {
		// The order is user id then hospital id, the same query order that
		// getUpdalodBuildJsonParam uses.
		String[] selectionArgs = {
				String.valueOf(ToolHelp.getInstance(this).getUserInfo().getiUserID()),
				String.valueOf(ToolHelp.getInstance(this).getHospitalInfo().getHospitalID()) };
		HashMap<Integer, List<Alarm>> hashMap = Alarms.getAllGroupByidMap(getContentResolver(),selectionArgs);
		// A fresh adapter is built from the grouped map on every refresh rather than updating the
		// old one, which is why other code rereads allAdapter after calling this.
		allAdapter = new AlarmAllClockAdapter(getApplicationContext(), hashMap);
		list_alarms.setAdapter(allAdapter);
		allAdapter.notifyDataSetChanged();
	}

	/**
	 * 功能描述: 注册广播，接收闹钟修改后的广播从而刷新列表
	 */
	private void registerBroadcast() {
		adapterBroadcast = new resetAdapterBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvidor.mhub.nethospital2.deskclock.resetAdapter");
		registerReceiver(adapterBroadcast, filter);
	}

	/**
	 * 功能描述:重新获取adapter并刷新
	 * 
	 */
	private class resetAdapterBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter already limits delivery to this action; the check keeps any other intent
			// from triggering a rebuild.
			if (intent.getAction().equals("com.calvidor.mhub.nethospital2.deskclock.resetAdapter")) {
				Logcat.i(TAG, "重新刷新一下 adapter");
				resetAdapter();
			}
		}
	}

	/**
	 * 功能描述: 显示进度条对话框
	 */
	private void showProgressDialog(boolean Cancelable,String messageText) {
		// Built lazily once and reused on later calls; the timeout listener only shows a toast and
		// does not dismiss anything itself.
		if (dialog == null) {
			dialog = CustomProgressDialog.createProgressDialog(this,
					R.style.loading_dialog, 30000,
					new CustomProgressDialog.OnTimeOutListener() {
						@Override
						public void onTimeOut(CustomProgressDialog dialog) {
							Tools.displayToast(MyAlarmActivity.this, MyAlarmActivity.this.getResources().getString(R.string.loadurltimeout));
						}
					});
		}
		// Showing a dialog on a finishing activity would attach to a window that is going away, so
		// the show is skipped.
		if (!this.isFinishing()) {
			dialog.show(Cancelable, messageText);
		}
	}
	
	/**
	 * 功能描述: 关闭进度条对话框
	 */
	private void closeProgressDialog(){
		if (dialog!=null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private class AlarmPlatFormCallBack implements IPlatFormCallBack {

		// 发送
		@Override
		public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
			// Closes the dialog for every send result. It logs only when lErrorCode is not 11111.
			closeProgressDialog();
			if (lErrorCode != 11111) {
				Logger.i(TAG, lErrorCode + "--上传闹钟数据异常-1：" + lErrorCode);
			}
		}

		@Override
		public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData) {
			if (funcCode == 1432) {
				// A verification result of 0 is logged as success; either way the outcome is only
				// logged.
				int errorCode = NethospitalUtil.getVerification(recvData);
				if (errorCode == 0) {
					Logger.i(TAG, errorCode + "--上传闹钟数据成功");
				} else {
					Logger.i(TAG, errorCode + "--上传闹钟数据失败");
				}
			} else if (funcCode == 1431) {
				// Only the first fetch reply stores alarms. A repeated reply returns here without
				// inserting duplicates or posting to mhandler.
				if (!firstAlarmsStored.compareAndSet(false, true)) {
					return;
				}
				List<Alarm> alarms = Tools.getAlamsFormWeb(recvData);
				// A null or empty parse result is treated the same as having no alarms, and leads
				// to message 1.
				if (alarms != null && alarms.size() > 0) {
					Logger.i(TAG, "--获取闹钟数据数据成功；一共有：" + alarms.size() + "条数据");
					for (int i = 0; i < alarms.size(); i++) {
						Alarm a = alarms.get(i);
						Alarms.addAlarm(getApplicationContext(), a);
					}
					// Posted after all inserts, so the rebuilt list already contains the stored
					// alarms.
					mhandler.sendEmptyMessage(0);
				} else {
					Logger.i(TAG, "--获取闹钟数据失败； 或则没有闹钟数据");
					mhandler.sendEmptyMessage(1);
				}
			}
		}
		@Override
		public void OnMessage() {

		}

	}
}
