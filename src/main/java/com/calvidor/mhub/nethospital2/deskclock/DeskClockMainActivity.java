/*
 * Lists one category's alarm groups for the current user and hospital and lets the user add, edit,
 * delete or switch alarms. The category comes from the launching intent and drives both the title
 * and the query in resetAdapter, which rebuilds the list from Alarms.getGroupByidMap. Taps and
 * long presses map a row position through the adapter's key list to a group id. Adding and editing
 * both hand off to SetAlarm. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, rebuilds the list when another screen sends the refresh action, even while this
 * screen is paused.
 */
package com.calvidor.mhub.nethospital2.deskclock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.AlarmClockAdapter;
import com.calvidor.mhub.nethospital2.lib.bean.ClockTypeBean;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.view.CommonDialog;
import com.calvidor.mhub.nethospital2.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class DeskClockMainActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    // Preference file key
    static final String PREFERENCES = "AlarmClock";
    final String TAG = "DeskClockMainActivity";
    private TitleBar mTitleBar = null;
    private ListView mAlarmsList;
    private LayoutInflater mFactory;

    /**
     * Opened on the "AlarmClock" preference file in onCreate; the per-category flags are kept in
     * the separate preferences field instead.
     */
    private SharedPreferences mPrefs;
    AlarmTimeAdapter adapter = null;
    ClockTypeBean clockTypeBean = null;
    /**
     * The "UserLoadInfo_Pre" file, holding one boolean per category and user under keys of the
     * form isClockDate_<category>_<user>.
     */
    SharedPreferences preferences = null;
    private AlarmClockAdapter clockadapter = null;
    private resetAdapterBroadcast adapterBroadcast = null;
    /**
     * Category name and id taken from clockTypeBean; until it is read they stay null and 0.
     */
    private String CateGoryItemName;
    private int CateGoryItemValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);
        // The layout must be set before initTitleBar and updateLayout, since both look up views in
        // it.
        setContentView(R.layout.alarm_clock);
        // Sets a default title first; it is replaced by the category name below when a bean was
        // passed.
        initTitleBar(getResources().getString(R.string.add_alarm));
        preferences = getSharedPreferences("UserLoadInfo_Pre", Context.MODE_PRIVATE);
        mFactory = LayoutInflater.from(this);
        mPrefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (getIntent().getExtras().containsKey("clockTypeBean")) {
            clockTypeBean = (ClockTypeBean) getIntent().getExtras().getSerializable("clockTypeBean");
        }
        if (clockTypeBean != null) {
            CateGoryItemValue = clockTypeBean.getCTypeID();
            CateGoryItemName = clockTypeBean.getCTypeName();
            initTitleBar(CateGoryItemName);
        }
        // updateLayout has to run before resetAdapter, because resetAdapter sets the adapter on
        // mAlarmsList, which updateLayout assigns.
        registerBroadcast();
        updateLayout();
        resetAdapter();
        //没有转 之前的页面 当前没有数据  直接转到新增的页面
        if (mAlarmsList.getCount() == 0) {
            Logcat.i("AlarmTimeAdapter", "没有数据；直接到新增页面");
            addNewAlarm();
        }
    }

    //更新界面布局
    private void updateLayout() {
        mAlarmsList = (ListView) findViewById(R.id.alarms_list);
        mAlarmsList.setVerticalScrollBarEnabled(true);
        mAlarmsList.setOnItemClickListener(this);
        mAlarmsList.setOnItemLongClickListener(this);
        Button addAlarm = (Button) findViewById(R.id.add_alarm);
        addAlarm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addNewAlarm();
            }
        });
        addAlarm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Mirrors focus as the selected state so the button's selector drawable can
                // highlight it.
                v.setSelected(hasFocus);
            }
        });
    }

    private void addNewAlarm() {
        // An empty list together with Group_id -1 tells SetAlarm to create a new group rather than
        // edit one.
        List<Alarm> alarmList = new ArrayList<Alarm>();
        Intent intent = new Intent(this, SetAlarm.class);
        //新增闹钟组：Group_id 传 -1
        intent.putExtra("Group_id", -1);
        intent.putExtra("alarmList", (Serializable) alarmList);
        intent.putExtra("CateGoryItemValue", CateGoryItemValue);
        intent.putExtra("CateGoryItemName", CateGoryItemName);
        startActivity(intent);
    }

    //列表为空时，重置该类别的闹钟设定标记
    @Override
    protected void onResume() {
        // Runs before super.onResume, so on returning from SetAlarm the count is still the one
        // from the last rebuild. With category 3 and user 42 the key written is isClockDate_3_42.
        if (mAlarmsList.getCount() == 0) {
            int UserID = ToolHelp.getInstance(this).getUserInfo().getiUserID();
            preferences.edit().putBoolean("isClockDate" + "_" + CateGoryItemValue + "_" + UserID, false).commit();
        }
        super.onResume();
        MobclickAgent.onPageStart("DeskClockMainActivity");
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DeskClockMainActivity");
        MobclickAgent.onPause(this);
    }

    /**
     * Updates the row icon at once and stores the new state through Alarms.enableAlarm; the
     * confirmation toast appears only when turning an alarm on.
     */
    private void updateIndicatorAndAlarm(boolean enabled, ImageView bar, Alarm alarm) {
        bar.setImageResource(enabled ? R.drawable.ic_indicator_on : R.drawable.ic_indicator_off);
        Alarms.enableAlarm(this, alarm.id, enabled);
        if (enabled) {
            SetAlarm.popAlarmSetToast(this, alarm.hour, alarm.minutes, alarm.daysOfWeek);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Row positions are not group ids: the key list maps one to the other. With keys [5, 9],
        // tapping position 1 opens group 9.
        List<Integer> KeyList = clockadapter.getKeyList();
        int key = KeyList.get(position);
        // The adapter's getItem is given the group key, not the position, and returns every alarm
        // in that group.
        List<Alarm> alarmList = (List<Alarm>) adapterView.getAdapter().getItem(key);
        Intent intent = new Intent(this, SetAlarm.class);
        intent.putExtra("Group_id", key);
        intent.putExtra("alarmList", (Serializable) alarmList);
        intent.putExtra("CateGoryItemValue", CateGoryItemValue);
        intent.putExtra("CateGoryItemName", CateGoryItemName);
        startActivity(intent);
    }

    //长按删除闹钟：左边btn确认删除，右边btn取消
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        List<Integer> KeyList = clockadapter.getKeyList();
        List<Alarm> alarmList = (List<Alarm>) adapterView.getAdapter().getItem(KeyList.get(position));
        showCommonDialog(alarmList);
        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;
    }

    private void showCommonDialog(final List<Alarm> alarmList) {
        final CommonDialog commonDialog = new CommonDialog(this);
        commonDialog.setTitle(getResources().getString(R.string.delete_alarm));
        commonDialog.setContent(getResources().getString(R.string.delete_alarm_confirm));
        commonDialog.setLeftButtonText(getResources().getString(R.string.ok));
        commonDialog.setRightButtonText(getResources().getString(R.string.cancel));
        commonDialog.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonDialog.cancel();
                // A group can hold several alarm rows, so each one is deleted by its own id.
                for (int i = 0; i < alarmList.size(); i++) {
                    int _id = alarmList.get(i).id;
                    Logcat.i(TAG, "删除闹钟的有关_id---->" + _id);
                    Alarms.deleteAlarm(DeskClockMainActivity.this, _id);
                }
                // Rebuilds the list after deletion so the count checked next reflects the
                // database.
                resetAdapter();
                // Once the last group is gone, the category's flag is cleared with the same key
                // that onResume uses.
                if (clockadapter.getCount() == 0) {
                    Logcat.i(TAG, "没有数据；置为false");
                    int UserID = ToolHelp.getInstance(DeskClockMainActivity.this).getUserInfo().getiUserID();
                    preferences.edit().putBoolean("isClockDate" + "_" + CateGoryItemValue + "_" + UserID, false).commit();
                }
            }
        });
        commonDialog.setRightButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonDialog.cancel();
            }
        });

    }

    //初始化TitleBar
    protected void initTitleBar(String title) {
        mTitleBar = (TitleBar) findViewById(R.id.add_alarm_titlebar);
        mTitleBar.setTitleBarBackground(R.drawable.ic_title_background_myspace);
        mTitleBar.setButtonLeft(View.VISIBLE, getResources()
                        .getString(R.string.back),
                R.drawable.btn_style_backmessage);
        // The right button is hidden; only the left one, which closes the activity, is active.
        mTitleBar.setButtonRight(View.INVISIBLE, "", R.drawable.save);
        mTitleBar.mButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setTextViewCenter(title);
        mTitleBar.setTextColorViewCenter(Color.WHITE);

    }

    private class AlarmTimeAdapter extends CursorAdapter {

        /**
         * Position of the row most recently requested through getView, read by newView to choose
         * the background.
         */
        int mmposition = 0;

        public AlarmTimeAdapter(Context context, Cursor cursor) {
            // Passing true asks CursorAdapter to requery automatically when the cursor's data
            // changes.
            super(context, cursor, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            Logcat.i("AlarmTimeAdapter", "newView()");
            View ret = mFactory.inflate(R.layout.alarm_time, parent, false);

            DigitalClock digitalClock = (DigitalClock) ret.findViewById(R.id.digitalClock);
            digitalClock.setLive(false);
            LinearLayout ll_alarm_time_bg = (LinearLayout) ret
                    .findViewById(R.id.ll_alarm_time_bg);
            // Alternate row background colors
            if (mmposition % 2 == 0) {
                ll_alarm_time_bg.setBackgroundColor(Color.parseColor("#FFFFFF"));

            } else {
                ll_alarm_time_bg.setBackgroundColor(Color.parseColor("#EEFAF9"));
            }
            return ret;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Stored before super.getView, which calls newView when no view can be reused, so
            // newView sees this row's position.
            mmposition = position;
            return super.getView(position, convertView, parent);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A fresh Alarm is built from the cursor's current row for each bind, and the click
            // listener below keeps a reference to it.
            final Alarm alarm = new Alarm(cursor);
            Logcat.i("AlarmTimeAdapter", "bindView()");
            // Set indicator
            final View indicator = view.findViewById(R.id.indicator);
            final ImageView barOnOff = (ImageView) indicator.findViewById(R.id.bar_onoff);
            barOnOff.setImageResource(alarm.enabled ? R.drawable.ic_indicator_on
                    : R.drawable.ic_indicator_off);
            final CheckBox clockOnOff = (CheckBox) indicator.findViewById(R.id.clock_onoff);
            clockOnOff.setChecked(alarm.enabled);
            indicator.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The checkbox is toggled by hand because the click lands on the surrounding
                    // indicator view, and its new state then decides enable or disable.
                    clockOnOff.toggle();
                    updateIndicatorAndAlarm(clockOnOff.isChecked(), barOnOff, alarm);
                }
            });
            // Set the repeat text or hide it if it does not repeat.
            DigitalClock digitalClock = (DigitalClock) view.findViewById(R.id.digitalClock);
            final Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, alarm.hour);
            c.set(Calendar.MINUTE, alarm.minutes);

            TextView daysOfWeekView = (TextView) digitalClock.findViewById(R.id.daysOfWeek);
            final String daysOfWeekStr = alarm.daysOfWeek.toString(DeskClockMainActivity.this, false);
            // An empty or null repeat description hides the view with GONE so it takes no space in
            // the row.
            if (daysOfWeekStr != null && daysOfWeekStr.length() != 0) {
                daysOfWeekView.setText(daysOfWeekStr);
                daysOfWeekView.setVisibility(View.VISIBLE);
            } else {
                daysOfWeekView.setVisibility(View.GONE);
            }

            TextView labelView = (TextView) view.findViewById(R.id.label);
            // The label is handled the same way: it is shown only when it is non-empty.
            if (alarm.label != null && alarm.label.length() != 0) {
                labelView.setText(alarm.label);
                labelView.setVisibility(View.VISIBLE);
            } else {
                labelView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because registerBroadcast creates the receiver only in onCreate.
        if (adapterBroadcast != null)
            unregisterReceiver(adapterBroadcast);
    }

    //更新Adapter
    private void resetAdapter() {
        // User and hospital ids are read fresh on every rebuild, so the list always follows the
        // currently stored account.
        int userid = ToolHelp.getInstance(this).getUserInfo().getiUserID();
        int HospitalID = ToolHelp.getInstance(this).getHospitalInfo().getHospitalID();
        CateGoryItemValue = clockTypeBean.getCTypeID();
        CateGoryItemName = clockTypeBean.getCTypeName();
        // The argument order (user id, hospital id, category id, category name) must match the
        // placeholders of the query inside Alarms.getGroupByidMap.
        String[] selectionArgs = new String[]{String.valueOf(userid), String.valueOf(HospitalID),
                String.valueOf(CateGoryItemValue), CateGoryItemName};
        HashMap<Integer, List<Alarm>> hashMap = Alarms.getGroupByidMap(getContentResolver(), selectionArgs);
        // A new adapter is created on each rebuild, and the onItemClick and onItemLongClick
        // handlers read the key list from whichever adapter is current.
        clockadapter = new AlarmClockAdapter(getApplicationContext(), hashMap);
        mAlarmsList.setAdapter(clockadapter);
        clockadapter.notifyDataSetChanged();
    }

    private void registerBroadcast() {
        adapterBroadcast = new resetAdapterBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calvidor.mhub.nethospital2.deskclock.resetAdapter");
        // Registered without a permission, so any broadcast with this action reaches the receiver.
        registerReceiver(adapterBroadcast, filter);
    }

    private class resetAdapterBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits delivery to this action; the check repeats it before
            // rebuilding the list.
            if (intent.getAction().equals("com.calvidor.mhub.nethospital2.deskclock.resetAdapter")) {
                Logcat.i(TAG, "重新刷新一下 adapter");
                resetAdapter();
            }
        }
    }
}
