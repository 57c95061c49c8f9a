/*
 * Shows the message home list: one row per function read from the hospital's doctoradvise.xml,
 * with its icon, name, unread badge and latest message. loadFunctions rebuilds funs, unreadCounts
 * and lastMsgs, then refreshes the adapter. It runs on each resume and whenever MsgReceiver hears
 * of a new message or a finished identity package download. The total unread count goes out
 * through a static field and a message to the application's handler. Tapping a row opens
 * MessageActivity with that function's message types.
 */
package com.calvidor.mhub.nethospital2.doctoradvised;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital2.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital2.lib.bean.FunctionItem;
import com.calvidor.mhub.nethospital2.lib.bean.FunctionMsgTypes;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummaryGroup;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.message.MessageActivity;
import com.calvidor.mhub.nethospital2.message.MessageService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 消息主页（主界面第一个标签）：按医院的AppSettings/doctoradvise.xml列出各功能，
 * 显示每个功能的最新消息和未读数，点击进入该功能的消息列表MessageActivity
 */
public class DoctorAdviseActivity extends Activity {
	private static final String TAG = LogConsts.TAG_PREFIX + "DoctorAdviseActivity";
	/** 所有功能的未读消息总数，主界面消息标签的角标读取它 */
	public static long unReadMsgTotalCount = 0;
	/** 主界面Handler：显示未读消息数 */
	private static final int NOTREAD_MSG_NUM = 0;
	/** 会员登录（推送服务信息已取得）后的广播：开启消息推送服务 */
	private static final String MSG_SERVICE_ACTION = "MessageActivity.MsgBroadCastReceiver";

	private ListView listView;
	private FunctionAdapter adapter;
	/**
	 * funs and unreadCounts are parallel lists; getView reads both at the same position.
	 */
	private List<FunctionItem> funs = new ArrayList<FunctionItem>();
	/**
	 * Latest message per function, keyed by the string form of the OR of its type codes; see
	 * getLastMsg.
	 */
	private HashMap<String, MsgSummary> lastMsgs = new HashMap<String, MsgSummary>();
	private List<Long> unreadCounts = new ArrayList<Long>();
	private MsgSummaryManager manager;
	private MsgReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.doctoradvise);
		manager = new MsgSummaryManager(this);

		TextView title = (TextView) findViewById(R.id.txt_doc_top_title);
		title.setText(R.string.doctoradvise_page_title);
		Button btnAdd = (Button) findViewById(R.id.btn_seekdoctor_add);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DoctorAdviseActivity.this, MainTopRightDialog.class);
				intent.putExtra("tabBg", 1);
				intent.putExtra("Myurl", "");
				intent.putExtra("IsTabPage", true);
				startActivity(intent);
			}
		});

		listView = (ListView) findViewById(R.id.doctoradvise_listview);
		adapter = new FunctionAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes funs directly, which matches the rows because getCount returns
				// funs.size().
				openFunction(funs.get(position));
			}
		});

		receiver = new MsgReceiver();
		IntentFilter filter = new IntentFilter();
		// A new message or a finished identity package download rebuilds the list;
		// MSG_SERVICE_ACTION only starts the message service.
		filter.addAction("MessageService.RcvMsg");
		filter.addAction("NetHospitalMainActivity.IdentityZip.DownOver");
		filter.addAction(MSG_SERVICE_ACTION);
		// Registered for the whole activity lifetime and removed in onDestroy, so broadcasts
		// refresh the list even while the activity is in the background.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
		// Rebuilds the counts on each return to this screen, since unread state may have changed
		// while away.
		loadFunctions();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	/** 读取功能列表，并统计每个功能的最新消息和未读数 */
	private void loadFunctions() {
		String xmlPath = NethospitalUtil.getParseXmlPath(this, "AppSettings", "doctoradvise.xml");
		List<FunctionItem> list = NethospitalUtil.getDoctorAdviseGridXmlParse(this, xmlPath);
		// A null parse result becomes an empty list, so the later loops and the adapter need no
		// null checks.
		funs = list == null ? new ArrayList<FunctionItem>() : list;
		// A fresh list is built each time so its positions line up with the new funs.
		unreadCounts = new ArrayList<Long>();
		long total = 0;
		HospitalInfo hospital = ToolHelp.getInstance(this).getHospitalInfo();
		UserInfo user = ToolHelp.getInstance(this).getUserInfo();
		// When hospital or user info is absent, every function shows zero unread and no latest
		// message.
		if (hospital != null && user != null) {
			int hospitalId = hospital.getHospitalID();
			int userId = user.getiUserID();
			lastMsgs = manager.getMsgTypeMaxTime(hospitalId, userId, funs);
			for (FunctionItem fun : funs) {
				long count = 0;
				if (fun.getMsgTypes() != null && fun.getMsgTypes().size() > 0) {
					// Only the first group's unread count is used as the function's count.
					List<MsgSummaryGroup> groups = manager.getMsgSummaryGroup2(hospitalId, userId, fun.getMsgTypes());
					if (groups != null && groups.size() > 0) {
						count = groups.get(0).getUnreadCount();
					}
				}
				unreadCounts.add(count);
				// Three functions with 2, 0 and 5 unread give a total of 7.
				total += count;
			}
		} else {
			lastMsgs = new HashMap<String, MsgSummary>();
			for (int i = 0; i < funs.size(); i++) {
				unreadCounts.add(0L);
			}
		}
		// Set before the handler message below, so whatever handles NOTREAD_MSG_NUM reads the new
		// total.
		unReadMsgTotalCount = total;
		Logcat.i(TAG, "功能数:" + funs.size() + ",未读消息总数:" + total);
		adapter.notifyDataSetChanged();
		// When the application holds no handler, only the static total is updated.
		Handler mainHandler = ((NetHospitalMainApplication) getApplication()).getHandler();
		if (mainHandler != null) {
			mainHandler.sendEmptyMessage(NOTREAD_MSG_NUM);
		}
	}

	/** 进入该功能的消息列表 */
	private void openFunction(FunctionItem fun) {
		Bundle bundle = new Bundle();
		// ArrayList is Serializable, so the types are copied into one; null types give an empty
		// list.
		ArrayList<FunctionMsgTypes> msgTypes = new ArrayList<FunctionMsgTypes>();
		if (fun.getMsgTypes() != null) {
			msgTypes.addAll(fun.getMsgTypes());
		}
		bundle.putSerializable("msgtypes", msgTypes);
		bundle.putSerializable("functionItem", fun);
		Intent intent = new Intent(this, MessageActivity.class);
		// The bundle goes in as the msgtypes extra and holds both the type list and the whole
		// FunctionItem.
		intent.putExtra("msgtypes", bundle);
		intent.putExtra("openmode", fun.getOpenMode());
		intent.putExtra("msgname", fun.getName());
		startActivity(intent);
	}

	/** 功能的最新消息：getMsgTypeMaxTime以类型（多个类型时为按位或）为键 */
	private MsgSummary getLastMsg(FunctionItem fun) {
		List<FunctionMsgTypes> types = fun.getMsgTypes();
		if (types == null || types.size() == 0) {
			return null;
		}
		int key = 0;
		for (FunctionMsgTypes type : types) {
			// Types "1" and "4" give key 5, and a single type "2" gives 2; a type string that is
			// not a number throws NumberFormatException.
			key = key | Integer.parseInt(type.getTypes());
		}
		return lastMsgs.get(String.valueOf(key));
	}

	/** 功能图标：先找同名的内置图片，再找身份包中的Icons目录 */
	private void setIcon(ImageView view, String icon) {
		if (!Util.isNullOrEmpty(icon)) {
			// Strips the extension for the resource lookup, so "heart.png" becomes "heart"; a name
			// with no dot, or one that starts with a dot, is used whole.
			String name = icon.indexOf(".") > 0 ? icon.substring(0, icon.indexOf(".")) : icon;
			// getIdentifier returns 0 when no drawable has that name.
			int resId = getResources().getIdentifier(name, "drawable", getPackageName());
			if (resId != 0) {
				view.setImageResource(resId);
				return;
			}
			// The file lookup uses the full name, extension included.
			File file = new File(NethospitalUtil.getFilesPath(this) + File.separator + "Icons" + File.separator + icon);
			if (file.exists()) {
				view.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
				return;
			}
		}
		// Reached for an empty name, and when neither source has the icon.
		view.setImageResource(R.drawable.default_icon);
	}

	private class FunctionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return funs.size();
		}

		@Override
		public Object getItem(int position) {
			return funs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(DoctorAdviseActivity.this).inflate(R.layout.doctoradvise_listview_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.doctoradvise_lisview_item_touxiang);
				holder.notread = (TextView) convertView.findViewById(R.id.doctoradvise_lisview_item_notread);
				holder.title = (TextView) convertView.findViewById(R.id.doctoradvise_listview_item_tv_title);
				holder.content = (TextView) convertView.findViewById(R.id.doctoradvise_listview_item_tv_content);
				holder.time = (TextView) convertView.findViewById(R.id.doctoradvise_listview_item_tv_content_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			FunctionItem fun = funs.get(position);
			holder.title.setText(fun.getName());
			setIcon(holder.icon, fun.getIcon());
			// loadFunctions adds one count per function, so this position is valid here.
			long count = unreadCounts.get(position);
			if (count > 0) {
				holder.notread.setVisibility(View.VISIBLE);
				// Counts above 99 show as "99+", so 150 shows "99+" and 42 shows "42".
				holder.notread.setText(count > 99 ? "99+" : String.valueOf(count));
			} else {
				// INVISIBLE keeps the badge's space, so the row layout does not shift.
				holder.notread.setVisibility(View.INVISIBLE);
			}
			MsgSummary last = getLastMsg(fun);
			if (last != null) {
				holder.content.setText(last.getDescription());
				// The cut below drops the first five and the last three characters of this
				// formatted string.
				String time = Util.formatDate(last.getArchiveTime());
				// 显示"MM-dd HH:mm"
				holder.time.setText(time.substring(5, time.length() - 3));
			} else {
				holder.content.setText("");
				holder.time.setText("");
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's child views in its tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView notread;
		TextView title;
		TextView content;
		TextView time;
	}

	/** 收到新消息或身份包下载完成时刷新；会员登录后开启消息推送服务 */
	private class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The login broadcast only starts MessageService and does not reload the list.
			if (MSG_SERVICE_ACTION.equals(intent.getAction())) {
				startService(new Intent(DoctorAdviseActivity.this, MessageService.class));
				return;
			}
			loadFunctions();
		}
	}
}
