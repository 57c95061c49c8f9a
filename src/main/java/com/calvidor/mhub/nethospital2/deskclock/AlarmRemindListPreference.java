/*
 * Lets the user add, retime, rename and delete measurement reminders in a settings screen, keeping
 * them in an in-memory list of Alarm shown through an AlarmTimeAdapter. Each list tap records the
 * position in mPosition and opens an AlarmRemindDialog; the one shared click listener then routes
 * every button of the follow-up dialogs. Each change edits remindList and posts MSG_UPDATE to a
 * main-thread Handler. The Handler asks the host callback to re-read alarms, refreshes the adapter
 * and resizes the ListView. setUpdateListViewCallback must be called before the first message is
 * handled, because the Handler calls the callback without a null check.
 */
package com.calvidor.mhub.nethospital2.deskclock;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.AlarmTimeAdapter;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.AlarmRemindDialog;
import com.calvidor.mhub.nethospital2.view.DeleteAlarmRemindDialog;
import com.calvidor.mhub.nethospital2.view.EditAlarmRemindNameDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmRemindListPreference extends Preference {
	
	protected static final String TAG = "AlarmRemindListPreference";
	private List<Alarm> remindList; // 存放闹钟列表的集合
	/**
	 * Reset to false each time a time picker opens and set to true by the first onTimeSet, so only
	 * one callback per dialog adds or changes an alarm.
	 */
	private boolean isSecondShow; // 防止TimePickerDialog中onTimeSet对返回值重复处理
	private Context mContext;
	private ImageButton btnAddAlarmRemind; // 添加测量提醒按钮
	private ListView lvAlarmRemind; // 存放闹钟的ListView
	private AlarmTimeAdapter mAdapter; // 闹钟适配器
	private AlarmRemindDialog mAlarmRemindDialog; // 自定义编辑测量提醒对话框
	private EditAlarmRemindNameDialog mEditRemindNameDialog; // 自定义编辑测量提醒名称对话框
	private DeleteAlarmRemindDialog mDeleteAlarmRemindDialog; // 自定义删除测量提醒对话框
	/**
	 * Shared by every edit, rename and delete action, so it must still match the tapped row when a
	 * confirm button fires.
	 */
	private int mPosition; // 编辑或删除的测量提醒项目的位置（也就是 闹钟项目的索引号）
	private IUpdateListViewCallback mUpdateListViewCallback;// 重新读取多闹钟的回调接口
	private static final int MSG_UPDATE = 0; // 更新测量提醒项目列表消息标识
	private static final int MSG_UPDATE_INIT = 1;// 初始化测量提醒项目列表消息标识
	private boolean isFirst =true;//是否是第一次初始化

	/**
	 * Bound to the main looper, so list and view updates run on the UI thread even if a message is
	 * sent from elsewhere.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The callback runs first with false, then the adapter gets the current remindList,
			// then the height is recomputed from the refreshed rows.
			if (msg.what == MSG_UPDATE) {
				//通知哪里调用多闹钟,进行重新读取多闹钟。
				mUpdateListViewCallback.updateListView(false);
				mAdapter.notifyDataSetChanged(remindList);
				setListViewHeight(lvAlarmRemind);
			}else if(msg.what == MSG_UPDATE_INIT){
				//通知哪里调用多闹钟,进行初始化读取多闹钟。
				mUpdateListViewCallback.updateListView(true);
			}
		}
	};

	public AlarmRemindListPreference(Context context) {
		super(context);
		init(context);
	}

	public AlarmRemindListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AlarmRemindListPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		setLayoutResource(R.layout.linear_alarm_time); // 布局文件
		remindList = new ArrayList<Alarm>();// 初始化集合
	}

	@Override
	protected void onBindView(View view) {
		// Can run on every rebind, and each run builds a new adapter over whatever list remindList
		// holds at that moment.
		super.onBindView(view);
		Log.i(TAG, "------onBindView------");
		btnAddAlarmRemind = (ImageButton) view.findViewById(R.id.btn_add_alarm_time);
		btnAddAlarmRemind.setOnClickListener(mClickListener);
		lvAlarmRemind = (ListView) view.findViewById(R.id.list_alarm_time);
		mAdapter = new AlarmTimeAdapter(mContext,remindList);
		lvAlarmRemind.setAdapter(mAdapter);
		lvAlarmRemind.setDividerHeight(0); // 分界线高度
		// 点击列表
		lvAlarmRemind.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the position is stored here; the dialog's buttons report back through
				// mClickListener.
				mPosition = position; // 取得索引号
				mAlarmRemindDialog = new AlarmRemindDialog(mContext);
				mAlarmRemindDialog.setEditAlarmCountListener(mClickListener);
				mAlarmRemindDialog.setEditAlarmTimeListener(mClickListener);
				mAlarmRemindDialog.setDeleteRemindListener(mClickListener);
			}
		});
		// The ListView is sized to its full content height, so all rows show without scrolling
		// inside the preference.
		setListViewHeight(lvAlarmRemind);
		
		//初始化读取多闹钟
		if(isFirst){
			// isFirst makes the initial load request go out once per preference instance, not on
			// every rebind.
			mHandler.sendEmptyMessage(MSG_UPDATE_INIT);
			isFirst = false;
		}
	}

	// 按钮的监听
	private android.view.View.OnClickListener mClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// All dialog buttons share this listener, so the view id alone picks the action, and
			// each case acts on mPosition.
			switch (v.getId()) {
			case R.id.btn_add_alarm_time: // 添加测量提醒项目
				Log.i(TAG, "添加测量提醒 "+ mPosition);
				addAlarmRemind();
				break;
			case R.id.txt_alarm_edit_time: // 修改测量时间
				Log.i(TAG, "修改测量时间 "+ mPosition);
				showEditRemindTimeDialog();
				break;
			case R.id.txt_alarm_edit_count: // 修改测量名
				Log.i(TAG, "修改测量名 "+ mPosition);
				showEditRemindNameDialog();
				break;
			case R.id.txt_delete_remind: // 删除测量提醒
				Log.i(TAG, "删除测量提醒 "+ mPosition);
				showDeleteRemindDialog();
				break;
			case R.id.btn_delete_alarm_sure: // 确定删除测量提醒项目
				Log.i(TAG, "确定(删除测量提醒) "+ mPosition);
				// 闹钟删除后还要把该闹钟关闭
				Alarm subalarm = remindList.get(mPosition);
				// Only entries whose id is not -1 are removed through Alarms; the list entry
				// itself is removed in every case.
				if (subalarm != null && subalarm.id != -1) {
					Alarms.deleteAlarm(getContext().getApplicationContext(),subalarm.id);
				}
				// Removing shifts later entries down, so any stored position beyond this one no
				// longer points at the same alarm.
				remindList.remove(mPosition); // 删除该项目
				mHandler.sendEmptyMessage(MSG_UPDATE);// 消息通知更新列表
				mDeleteAlarmRemindDialog.dismiss(); // 关闭删除测量提醒窗
				break;
			case R.id.btn_delete_alarm_cancel: // 取消删除测量提醒项目
				Log.i(TAG, "取消(删除测量提醒) "+ mPosition);
				mDeleteAlarmRemindDialog.dismiss(); // 关闭删除测量提醒窗
				break;
			case R.id.btn_alarm_count_sure: // 确定修改测量名
				Log.i(TAG, "确定(修改测量名) "+ mPosition);
				// Surrounding spaces are trimmed before the check, so "  abc  " is stored as
				// "abc".
				String measureName = mEditRemindNameDialog.getEditText().getText().toString().trim();
				// A name longer than 15 characters shows a toast and returns early, leaving the
				// dialog open and the list unchanged.
				if (measureName.length() > 15) {
					Tools.DisplayToast(mContext, mContext.getResources().getString(R.string.editcheckName_fail), false);
					return;
				}
				// The Alarm is changed in place, and set writes the same object back at that
				// position.
				Alarm alarm = remindList.get(mPosition); // 根据所编辑的位置取得对应的对象
				alarm.checkname = measureName; // 测量名赋值
				remindList.set(mPosition, alarm); // 修改 指定位置的测量项目
				mHandler.sendEmptyMessage(MSG_UPDATE); // 消息通知更新列表
				mEditRemindNameDialog.dismiss(); // 关闭修改测量名窗
				break;
			case R.id.btn_alarm_count_cancel: // 取消修改测量名
				Log.i(TAG, "取消(修改测量名) "+ mPosition);
				mEditRemindNameDialog.dismiss(); // 关闭修改测量名窗
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 添加测量提醒项目
	 */
	private void addAlarmRemind() {
		// The picker starts at the current hour and minute, shown in 12- or 24-hour form to match
		// the device setting.
		Calendar calendar = Calendar.getInstance();
		int mHour = calendar.get(Calendar.HOUR_OF_DAY); // 取得时
		int mMinute = calendar.get(Calendar.MINUTE); // 取得分
		isSecondShow = false; // 设置标识为false
		TimePickerDialog dialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				if (!isSecondShow) { // 如果是第一次执行
					// The number comes from the adapter's row count, so with 2 rows the new label
					// is measure_pre + "3" + measure_last.
					int index = mAdapter.getCount() + 1; // 新测量项目的序号
					Alarm alarm = new Alarm(hourOfDay, minute, mContext.getResources().getString(R.string.measure_pre) + index + mContext.getResources().getString(R.string.measure_last)); // 创建实体类
					remindList.add(alarm); // 添加到集合中
					mHandler.sendEmptyMessage(MSG_UPDATE); // 消息通知更新列表
					isSecondShow = true; // 将标识设定为true
				}
			}
		}, mHour, mMinute, DateFormat.is24HourFormat(mContext)); // 设定时间
		dialog.show(); // 显示时间选择窗
	}

	/**
	 * 显示修改测量提醒名窗
	 */
	private void showEditRemindNameDialog() {
		// The edit dialog closes first, so only the rename dialog stays on screen.
		mAlarmRemindDialog.dismiss(); // 关闭编辑测量对话框
		mEditRemindNameDialog = new EditAlarmRemindNameDialog(mContext);
		mEditRemindNameDialog.setSureListener(mClickListener);
		mEditRemindNameDialog.setCancelListener(mClickListener);
		String text = remindList.get(mPosition).checkname; // 取得当前测量项目的名称
		// Null and empty names leave the field blank; otherwise the cursor goes to the end of the
		// existing text.
		if (text != null && !text.equals("")) { // 如果该名称存在的话
			EditText edtRemindName = mEditRemindNameDialog.getEditText();
			edtRemindName.setText(text);
			edtRemindName.setSelection(text.length());
		}
	}

	/**
	 * 显示修改测量提醒时间窗
	 */
	private void showEditRemindTimeDialog() {
		mAlarmRemindDialog.dismiss(); // 关闭编辑测量对话框
		// The picker starts at the alarm's stored hour and minute.
		Alarm alarm = remindList.get(mPosition); // 根据所修改的位置取得相应的对象
		isSecondShow = false; // 设置标识为false
		TimePickerDialog dialogEdit = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				if (!isSecondShow) { // 如果是第一次执行
					// The entry is read again at callback time using the current mPosition.
					Alarm alarm = remindList.get(mPosition); // 根据所修改的位置取得相应的对象
					alarm.hour = hourOfDay; // 设置时
					alarm.minutes = minute; // 设置分
					remindList.set(mPosition, alarm); // 集合中修改指定的项目
					mHandler.sendEmptyMessage(MSG_UPDATE); // 消息通知更新列表
					isSecondShow = true; // 将标识设定为true
				}
			}
		}, alarm.hour, alarm.minutes, DateFormat.is24HourFormat(mContext)); // 设定时间
		dialogEdit.show(); // 显示时间选择窗
	}

	/**
	 * 显示删除测量提醒项目窗
	 */
	private void showDeleteRemindDialog() {
		mAlarmRemindDialog.dismiss(); // 关闭编辑测量对话框
		// A new dialog is built each time; the confirm and cancel cases dismiss it through this
		// field.
		mDeleteAlarmRemindDialog = new DeleteAlarmRemindDialog(mContext);
		mDeleteAlarmRemindDialog.setSureListener(mClickListener);
		mDeleteAlarmRemindDialog.setCancelListener(mClickListener);
	}

	/**
	 * 根据内部项目计算并设置ListView的高度
	 */
	public void setListViewHeight(ListView listView) {
		// Without an adapter the height is left as it is.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			int totalHeight = 0; // 总高度初始化为0
			for (int i = 0; i < listAdapter.getCount(); i++) {
				View listItem = listAdapter.getView(i, null, listView); // 每个项目的视图
				if (listItem != null) {
					Logcat.i(TAG, "listItem not null! 不为空！");
					listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); // 设置子项View的布局参数
					// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural
					// height with no parent limit.
					listItem.measure(0, 0); // 计算子项View的宽高
					totalHeight += listItem.getMeasuredHeight(); // 累加子项View的高度
				} else {
					Logcat.i(TAG, "listItem is null! 为空！");
				}
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams(); // 取得布局参数
			// Row heights plus dividers between rows, for example 3 rows of 100 px with the 0 px
			// divider set in onBindView gives 300 px.
			params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)); // 计算ListView的高度
			listView.setLayoutParams(params); // 设置布局参数
		}
	}

	// getter方法
	public ListView getALarmRemindListView(){
		return lvAlarmRemind;
	}
	
	public AlarmTimeAdapter getALarmRemindListAdapter(){
		return mAdapter;
	}
	
	public List<Alarm> getALarmRemindList(){
		// Returns the live list, so changes made by the caller show up in this preference.
		return remindList;
	}
	
	// setter 方法
	public void setRemindList(List<Alarm> remindList) {
		// A null argument is ignored and the current list stays in place.
		if(remindList!=null){
			this.remindList = remindList;
		}
	}
	//定义设置该回调接口方法
	public void setUpdateListViewCallback(IUpdateListViewCallback mUpdateListViewCallback){
		// Needed before any Handler message is processed, since both message kinds call it
		// directly.
		this.mUpdateListViewCallback = mUpdateListViewCallback;
	}
	
	//定义一个更新多闹钟接口回调
	public interface IUpdateListViewCallback{
		/**
		 * 读取多闹钟回调接口
		 * @param isInit 是否为初始化读取
		 */
		void updateListView(boolean isInit); 
	}
}
