/*
 * Edits one group of alarms: several reminder times that share a single set of options (enabled,
 * repeat days, vibrate, label, ringtone), built from preference rows. The calling intent supplies
 * a group id, where -1 means a new group, plus the group's existing alarms and a category value
 * and name. onCreate fills the preference rows from the first existing alarm or from defaults.
 * Saving writes one database row per time in the time list, stamping each with the shared options
 * and the group id, then broadcasts a reset action and closes. Deleting removes every alarm in the
 * time list after confirmation.
 */
package com.calvidor.mhub.nethospital2.deskclock;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.AlarmTimeAdapter;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.CommonDialog;
import com.calvidor.mhub.nethospital2.view.TitleBar;

import java.util.List;

public class SetAlarm extends PreferenceActivity implements TimePickerDialog.OnTimeSetListener, Preference.OnPreferenceChangeListener{

	private final String TAG = "SetAlarm";
	
    /**
     * Shared by every instance; only used to defer work until a preference's new value has been
     * stored.
     */
    private static final Handler sHandler = new Handler();
	private AlarmPreference mAlarmPref;
	private CheckBoxPreference mEnabledPref;
	private CheckBoxPreference mVibratePref;
	private EditTextPreference mLabel;
	private AlarmRemindListPreference mTimePref;
	private RepeatPreference mRepeatPref;

	private MenuItem mTestAlarmItem;
	private Alarm mOriginalAlarm;
	/**
	 * Hour and minute last chosen in the time picker; both start at 0 and seed the next picker
	 * dialog.
	 */
	private int mHour;
	private int mMinutes;
	/**
	 * Group being edited, or -1 for a new group; it decides the add-or-update path on save and
	 * whether delete is enabled.
	 */
	private int Group_id;
	private int userid;
	private int hospitalid;
	private List<Alarm> alarmList;
	private int CateGoryItemValue;
	private String CateGoryItemName;
	
	private TitleBar mTitleBar = null;
	SharedPreferences preferences = null;
	boolean isNewAlarm = false;
	
	private LinearLayout linearParent;
	/**
	 * Group id given to every alarm of a new group; set once in onCreate as the current maximum id
	 * plus one.
	 */
	private int maxid = 0;

    @Override
	protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        ((NetHospitalBaseApplication)getApplication()).addActivity(this);
        setContentView(R.layout.set_alarm);
       
        //设置标题栏
        initTitleBar();
        
        // Holds per-user flags; the save button writes its flag here.
        preferences = getSharedPreferences("UserLoadInfo_Pre", Context.MODE_PRIVATE);
 
        addPreferencesFromResource(R.xml.alarm_prefs);

        // Get each preference object so that we can use it later
        mLabel = (EditTextPreference) findPreference("label");
        mLabel.setTitle(Html.fromHtml("<font color=#4c4c4c ><small>"+getResources().getString(R.string.label)+"</small></font>"));
        mLabel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference p, Object newValue) {
					String val = (String) newValue;
					// Empty input and the literal text "null" leave the old summary in place.
					if(!TextUtils.isEmpty(val) && !(val.equals("null"))){
						p.setSummary(val);
					}
					// The shared handler, which turns the alarm on, runs only when the label
					// really changes; re-entering the same text is accepted without touching the
					// enabled box.
					return (val != null && !val.equals(mLabel.getText())) ? SetAlarm.this.onPreferenceChange(p, newValue) : true;
				}
		});
        mEnabledPref = (CheckBoxPreference) findPreference("enabled");
        mEnabledPref.setTitle(Html.fromHtml("<font color=#4c4c4c ><small>"+getResources().getString(R.string.enable_alarm)+"</small></font>"));
        mEnabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) {
				// The check still shows the old state here, so unchecked means the user is turning
				// the alarm on.
				if(!mEnabledPref.isChecked()){
					Logcat.i(TAG, "启用该闹钟");
				}
				return SetAlarm.this.onPreferenceChange(p, newValue);
			}
		});
        mTimePref = (AlarmRemindListPreference) findPreference("AlarmTimeList");
        // The time list calls back into this activity to reload rows and re-bind the screen; see
        // updateListViewCallback.
        mTimePref.setUpdateListViewCallback(updateListViewCallback);
        
        mAlarmPref = (AlarmPreference) findPreference("alarm");
        mAlarmPref.setTitle(Html.fromHtml("<font color=#4c4c4c ><small>"+getResources().getString(R.string.alert)+"</small></font>"));
		mAlarmPref.setOnPreferenceChangeListener(this);
        mVibratePref = (CheckBoxPreference) findPreference("vibrate");
        // Vibration defaults to on; updatePrefs later overwrites it for an existing group.
        mVibratePref.setChecked(true); //默认震动
        mVibratePref.setOnPreferenceChangeListener(this);
        mVibratePref.setTitle(Html.fromHtml("<font color=#4c4c4c ><small>"+getResources().getString(R.string.alarm_vibrate)+"</small></font>"));
        mRepeatPref = (RepeatPreference) findPreference("setRepeat");
        mRepeatPref.setOnPreferenceChangeListener(this);
        mRepeatPref.setTitle(Html.fromHtml("<font color=#4c4c4c ><small>"+getResources().getString(R.string.alarm_repeat)+"</small></font>"));
        // Get the alarm group from the intent
        Intent i = getIntent();
        Group_id = i.getIntExtra("Group_id", -1); //需要编辑的组id
        userid = ToolHelp.getInstance(this).getUserInfo().getiUserID();
        hospitalid = ToolHelp.getInstance(this).getHospitalInfo().getHospitalID();
        alarmList = (List<Alarm>) i.getSerializableExtra("alarmList");
        CateGoryItemValue = i.getIntExtra("CateGoryItemValue", -1);
        CateGoryItemName = i.getStringExtra("CateGoryItemName");
        //判断是否需要初始化
        if( Group_id == -1)
        {
    		Logcat.i(TAG, "新的闹钟Group_id=-1");
    		isNewAlarm = true;
			setDateDefaultProfs(); 
			// A new group takes the next id after the current maximum, so its rows do not join an
			// existing group.
			maxid = Alarms.getMax_id(this) + 1;
        }
        else
        {
        	Logcat.i(TAG, "闹钟 Group_id="+Group_id);
        	isNewAlarm = false;
        	
        	if( alarmList != null && alarmList.size() > 0 )
        	{
        		// Only the first alarm supplies the shared options, since saving writes the same
        		// options to every alarm of the group.
        		mOriginalAlarm = alarmList.get(0);
            	//添加初始化数据 
        		updatePrefs(mOriginalAlarm);
        		mTimePref.setRemindList(alarmList);//初始化时间
        		
        	}
        
         }
        
     	// Lets the embedded time list rows take focus inside the preference list.
     	getListView().setItemsCanFocus(true);
     	getListView().setCacheColorHint(Color.parseColor("#00000000"));
     	getListView().setBackgroundColor(android.graphics.Color.WHITE);
    	
     	Button b = (Button) findViewById(R.id.alarm_save);
     	b.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				
 				Logcat.i(TAG, "mEnabledPref.isChecked():"+mEnabledPref.isChecked());
 				Logcat.i(TAG, "mRepeatPref.getDaysOfWeek():"+mRepeatPref.getDaysOfWeek().toString());
 				Logcat.i(TAG, "mAlarmPref.getAlert():"+mAlarmPref.getAlert());
 				Logcat.i(TAG, "mVibratePref.isChecked():"+mVibratePref.isChecked());
 				Logcat.i(TAG, "mLabel.getText():"+mLabel.getText());
 				
 				
 				// Returns true only when the time list is empty; in that case a toast is shown and
 				// the screen stays open.
 				boolean isAlarms = setAlarmConfig();
 				//闹钟已保存时，记录状态并关闭页面
 				if(!isAlarms)
 				{
 					int UserID = ToolHelp.getInstance(SetAlarm.this).getUserInfo().getiUserID();
 					// Marks the category as having alarms for this user, e.g. category 3 and user
 					// 12 give the key "isClockDate_3_12".
 					preferences.edit().putBoolean("isClockDate_"+CateGoryItemValue+"_"+UserID, true).commit();
 					// Tells listeners of this action to reload their alarm lists before the screen
 					// closes.
 					Intent intent = new Intent("com.calvidor.mhub.nethospital2.deskclock.resetAdapter");
 					sendBroadcast(intent);
 					finish();
 					
 				}
 			}
 		});
     	
     	Button b1 = (Button) findViewById(R.id.alarm_delete);
    	// A new group has nothing stored yet, so delete stays disabled.
    	if( Group_id == -1 ){
    		//禁用删除按钮
    		b1.setEnabled(false);
    	}else{
    		b1.setOnClickListener(new View.OnClickListener() {
     			public void onClick(View v) {

     				// Deletes whatever the time list holds now, which may differ from the list
     				// passed in by the intent.
     				List<Alarm> subListAlarm = mTimePref.getALarmRemindList();
     				showCommonDialog(subListAlarm);
     			}
     		});
    	}
    }

	/**
	 * 设置闹钟
	 * 遍历闹钟列表全部添加或者更新到数据库
	 * @return 列表为空时返回true
	 */
    private boolean setAlarmConfig() {
    	boolean isAlarms = false;
    	// Each entry contributes only its hour, minutes, check name and (for edits) id; every
    	// other field comes from the preference rows.
    	List<Alarm> subListAlarm = mTimePref.getALarmRemindList();
		//如果列表中没有数据，提示用户设置。
		if( subListAlarm.size() == 0 || subListAlarm == null){
			Tools.DisplayToast(getApplicationContext(), "您还没有设置闹钟时间,请设置!", false);
			isAlarms = true;
		} else {
			Alarm alarmsub;
			int _id = -1;
			int mmhour;
			int mmminutes;
			int groupid;
			String checkName;
			// New groups insert every entry under maxid; edits keep Group_id and choose per entry
			// between insert and update.
			if (isNewAlarm){
				for(int i = 0 ; i < subListAlarm.size() ;i++){
					alarmsub = subListAlarm.get(i);
					mmhour = alarmsub.hour;
					mmminutes = alarmsub.minutes;
					groupid = maxid;
	    			checkName = alarmsub.getCheckname();
	    			Alarm alarm = new Alarm();
	    			alarm.enabled = mEnabledPref.isChecked();
	    			alarm.hour = mmhour;
	    			alarm.minutes = mmminutes;
	    			alarm.daysOfWeek = mRepeatPref.getDaysOfWeek();
	    			alarm.vibrate = mVibratePref.isChecked();
	    			alarm.label = mLabel.getText();
	    			alarm.alert = mAlarmPref.getAlert();
					alarm.userid = userid;
					alarm.hospitalid = hospitalid;
					alarm.categoryitemvalue = CateGoryItemValue;
					alarm.categoryitemname = CateGoryItemName;
					alarm.group_id = groupid;
					alarm.checkname = checkName;

	    			Logcat.i("SetAlarm", "添加到数据库_id"+ alarm.id + ",所属的组id:"+ alarm.group_id);
	    			Alarms.addAlarm(this, alarm);
				}
			}else{
				for(int i = 0 ; i < subListAlarm.size() ; i++ ){
					alarmsub = subListAlarm.get(i);
					_id = alarmsub.id;
					mmhour = alarmsub.hour;
					mmminutes = alarmsub.minutes;
					groupid = Group_id;
	    			checkName = alarmsub.getCheckname();
	    			Alarm alarm = new Alarm();
	    			alarm.id = _id;
	    			alarm.enabled = mEnabledPref.isChecked();
	    			alarm.hour = mmhour;
	    			alarm.minutes = mmminutes;
	    			alarm.daysOfWeek = mRepeatPref.getDaysOfWeek();
	    			alarm.vibrate = mVibratePref.isChecked();
	    			alarm.label = mLabel.getText();
	    			alarm.alert = mAlarmPref.getAlert();
					alarm.userid = userid;
					alarm.hospitalid = hospitalid;
					alarm.categoryitemvalue = CateGoryItemValue;
					alarm.categoryitemname = CateGoryItemName;
					alarm.group_id = groupid;
					alarm.checkname = checkName;

	    			// An id of -1 marks a time added during this edit, so it is inserted; any
	    			// other id updates the stored row.
	    			if( _id == -1){
	        			Logcat.i("SetAlarm", "添加到数据库_id"+ alarm.id + ",所属的组id:"+ alarm.group_id);
	            		Alarms.addAlarm(this, alarm);
	    			}else{
	        			Logcat.i("SetAlarm", "更新到数据库_id"+ alarm.id + ",所属的组id:"+ alarm.group_id);
	    				Alarms.setAlarm(this, alarm);
	    			}
	    				
				}
			}

		}
		
		return isAlarms;
	}

	/**
     * 初始化标题栏
     */
    protected void initTitleBar() {

    	mTitleBar = (TitleBar) findViewById(R.id.setalarm_titlebar);
        mTitleBar
				.setTitleBarBackground(R.drawable.ic_title_background_myspace);
        // 设置左边参数(显示，文字，背景)
        mTitleBar.setButtonLeft(View.VISIBLE, getResources().getString(
				R.string.back), R.drawable.btn_style_backmessage);
		// Back in the title bar closes without saving, the same as the system back key.
		mTitleBar.mButtonLeft.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
        });
        // 设置右边参数(显示，文字，背景)
		mTitleBar.setButtonRight(View.GONE, "", R.drawable.tall);
        // 设置中间参数(文字，颜色)
        mTitleBar.setTextViewCenter(getResources().getString(R.string.set_alarm));
        mTitleBar.setTextColorViewCenter(Color.WHITE);

	}
   
    /**
     * Shared listener for ringtone, vibrate, repeat and, via wrappers, label and enabled; it
     * always accepts the change.
     */
    @Override
	public boolean onPreferenceChange(final Preference p, Object newValue) {
		// Posted because this method is called _before_ the value of the
		// preference has changed.
		sHandler.post(new Runnable() {
			// Deferred because the listener runs before the new value is stored; posting lets the
			// checkbox update after the change lands.
			public void run() {
				// Changing any other preference enables the alarm.
				if(p != mEnabledPref){
					mEnabledPref.setChecked(true);
				}
			}
		});

		return true;
	}
    
    /**
     * Copies the shared options of one stored alarm into the preference rows; times are loaded
     * separately through the time list.
     */
    private void updatePrefs(Alarm alarm) {
        mEnabledPref.setChecked(alarm.enabled);
        
        // Text and summary are both set, so the row shows the stored label before any edit.
        mLabel.setText(alarm.label);
		mLabel.setSummary(alarm.label);
        mRepeatPref.setDaysOfWeek(alarm.daysOfWeek);
        mVibratePref.setChecked(alarm.vibrate);
        mAlarmPref.setAlert(alarm.alert);
    }
    
    /**
	 * 设置默认属性
	 */
	public void setDateDefaultProfs() {
		// Defaults for a new group: enabled, vibrating, no repeat days (mask 0) and the system
		// default alarm ringtone.
		mEnabledPref.setChecked(true);
		mRepeatPref.setDaysOfWeek(new Alarm.DaysOfWeek(0));
		mVibratePref.setChecked(true);
		mAlarmPref.setAlert(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
	}
   
    @Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    	// Tapping the time row opens the picker; the normal tree-click handling still runs
    	// afterwards.
    	if (preference == mTimePref) {
    		showTimePicker();
    	}
    	return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
    public void onBackPressed() {
        finish();
    }
    
    
    //显示时间控件
    private void showTimePicker() {
        // The picker opens at the last chosen time (00:00 at first) and follows the system
        // 12/24-hour setting.
        new TimePickerDialog(
                this,
                this,
                mHour,
                mMinutes,
                DateFormat.is24HourFormat(this)).show();
    }

    /**
     *
     * Callback 时间设置 from TimePickerDialog .
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    	mHour = hourOfDay;
        mMinutes = minute;
        // A newly picked time also switches the alarm on.
        updateTime();
        //此时是新添加的时间，此时闹钟默认是启用的
        mEnabledPref.setChecked(true);
    }

    private void updateTime() {
    	//设置闹钟时间的描述
        mTimePref.setSummary(
                Alarms.formatTime(this, mHour, mMinutes, mRepeatPref.getDaysOfWeek()));
    }

    private long saveAlarmAndEnableRevert() {
    	 Button b = (Button) findViewById(R.id.alarm_revert);
	 	b.setEnabled(true);
        return saveAlarm();
    }

    /**
     * Builds a single alarm from the picker time and the preference rows, then inserts it when its
     * id is -1 or updates it otherwise, returning the value Alarms gives back.
     */
    private long saveAlarm() {
		//组id暂时为空

    	Alarm alarm = new Alarm(userid,hospitalid,CateGoryItemValue,CateGoryItemName);
		alarm.enabled = mEnabledPref.isChecked();
		alarm.hour = mHour;
		alarm.minutes = mMinutes;
		alarm.daysOfWeek = mRepeatPref.getDaysOfWeek();
		alarm.vibrate = mVibratePref.isChecked();
		alarm.label = mLabel.getText();
		alarm.alert = mAlarmPref.getAlert();
		alarm.userid = userid;
		alarm.hospitalid = hospitalid;
		alarm.categoryitemvalue = CateGoryItemValue;
		alarm.categoryitemname = CateGoryItemName;

		long time;
    	//没有对应的id时，使用添加操作进行操作
    	if( alarm.id == -1){
    		time = Alarms.addAlarm(this, alarm);
    	}else{
    		time = Alarms.setAlarm(this, alarm);
    	}
        
        return time;
    }


    private void showCommonDialog(final List<Alarm> alarmList) {

    	final CommonDialog commonDialog = new CommonDialog(this);
        commonDialog.setTitle(getResources().getString(R.string.delete_alarm));
        commonDialog.setContent(getResources().getString(R.string.delete_alarm_confirm));
        commonDialog.setLeftButtonText(getResources().getString(R.string.sure));
        commonDialog.setRightButtonText(getResources().getString(R.string.cancel));
        commonDialog.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	commonDialog.cancel();
            	// Deletes by id one row at a time, then broadcasts the reset action so lists
            	// reload before the screen closes.
            	for (int i = 0; i < alarmList.size(); i++) {
            		int _id = alarmList.get(i).id;
            		Logcat.i("SetAlarm", "删除闹钟的有关_id---->" + _id);
            		Alarms.deleteAlarm(SetAlarm.this,_id);  
            	}
        		Intent intent = new Intent("com.calvidor.mhub.nethospital2.deskclock.resetAdapter");
        		sendBroadcast(intent);
        		finish();
            }
        });
        commonDialog.setRightButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	commonDialog.cancel();
            }
        });

    }
    
    /**
	 * Display a toast that tells the user how long until the alarm
	 * goes off.  This helps prevent "why didn't my alarm go off?"
	 * confusion.
	 */
    public static void popAlarmSetToast(Context context, int hour, int minute,
			Alarm.DaysOfWeek daysOfWeek) {
    	// Works out the next trigger time from hour, minute and repeat days, then shows how far
    	// away it is.
    	popAlarmSetToast(context,
				Alarms.calculateAlarm(hour, minute, daysOfWeek)
   				.getTimeInMillis());
    }
	
    static void popAlarmSetToast(Context context, long timeInMillis) {
    	String toastText = formatToast(context, timeInMillis);
        Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
        // The toast is handed to ToastMaster before it is shown.
        ToastMaster.setToast(toast);
        toast.show();
    }

    static String formatToast(Context context, long timeInMillis) {
        // Milliseconds until the alarm; hours are whole hours, minutes the remainder within the
        // hour, then hours are split into days plus remaining hours.
        long delta = timeInMillis - System.currentTimeMillis();
        // Example: a delta of 93,900,000 ms gives 26 hours and 5 minutes, then 1 day and 2 hours.
        long hours = delta / (1000 * 60 * 60);
        long minutes = delta / (1000 * 60) % 60;
        long days = hours / 24;
        hours = hours % 24;
        
        // Each part is empty when zero, the singular string when one, otherwise the plural string
        // filled with the count.
        String daySeq = (days == 0) ? "" :
                (days == 1) ? context.getString(R.string.day) :
                        context.getString(R.string.days, Long.toString(days));

        String minSeq = (minutes == 0) ? "" :
                (minutes == 1) ? context.getString(R.string.minute) :
                        context.getString(R.string.minutes, Long.toString(minutes));        
        
        String hourSeq = (hours == 0) ? "" :
                (hours == 1) ? context.getString(R.string.hour) :
                        context.getString(R.string.hours, Long.toString(hours));
                        
        boolean dispDays = days > 0;
        boolean dispHour = hours > 0;
        boolean dispMinute = minutes > 0;
        
        // Three bits pick the format: 1 for days, 2 for hours, 4 for minutes; the example above
        // gives 1|2|4 = 7, and a delta under one minute gives 0.
        int index = (dispDays ? 1 : 0) |
                (dispHour ? 2 : 0) |
                (dispMinute ? 4 : 0);
                
        String[] formats = context.getResources().getStringArray(R.array.alarm_set);
        // Every format receives all three parts in the order days, hours, minutes; the chosen
        // format decides which of them appear.
        return String.format(formats[index], daySeq, hourSeq, minSeq); 
    }
    
    /**
     * Called by the time list when its rows change; on the first call it loads the intent's alarms
     * into the list and resizes the list view to fit them.
     */
    private AlarmRemindListPreference.IUpdateListViewCallback updateListViewCallback = new AlarmRemindListPreference.IUpdateListViewCallback() {
		
		@Override
		public void updateListView(boolean isInit) {
			if (isInit) {
				mTimePref.setRemindList(alarmList);// 初始化时间
				AlarmTimeAdapter adapter = mTimePref.getALarmRemindListAdapter();
				adapter.notifyDataSetChanged(alarmList);
				// The list sits inside a preference row, so its height is set from its rows after
				// loading.
				mTimePref.setListViewHeight(mTimePref.getALarmRemindListView());
			}
			PreferenceScreen preferenceScreen = getPreferenceScreen();
            if (preferenceScreen != null) {
                // Re-binding the screen to the list view makes the preference rows redraw with the
                // new content.
                preferenceScreen.bind(getListView());
            }
		}
	};
}
