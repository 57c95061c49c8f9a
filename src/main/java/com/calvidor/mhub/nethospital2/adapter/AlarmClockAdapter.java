/*
 * Adapter over a map from group id to that group's alarms. The constructor copies the keys into a
 * list sorted ascending, so row n shows the group with the n-th smallest id. getItemId returns
 * that group id, while getItem looks a group up by id directly. Each row's time text joins every
 * alarm time in the group through getTimes; the remaining fields come from the group's first
 * alarm. The key list is built once, so it does not follow later changes to the map.
 */
package com.calvidor.mhub.nethospital2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.deskclock.Alarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 一个类别下的闹钟组：每行一组，显示各个时间、重复日、标签和是否启用
 */
public class AlarmClockAdapter extends BaseAdapter {

	protected Context mContext;
	protected HashMap<Integer, List<Alarm>> mGroupMap;
	// 第 position 行对应的组id
	protected List<Integer> mKeyList;

	public AlarmClockAdapter(Context context, HashMap<Integer, List<Alarm>> groupMap) {
		mContext = context;
		mGroupMap = groupMap;
		// Keys {7, 2, 5} give rows for groups 2, 5 and 7 in that order.
		mKeyList = new ArrayList<Integer>(groupMap.keySet());
		Collections.sort(mKeyList);
	}

	public List<Integer> getKeyList() {
		return mKeyList;
	}

	@Override
	public int getCount() {
		return mKeyList.size();
	}

	/**
	 * @param key 组id（不是行号），见 getKeyList
	 * @return 该组的闹钟 List&lt;Alarm&gt;
	 */
	@Override
	public Object getItem(int key) {
		return mGroupMap.get(key);
	}

	@Override
	public long getItemId(int position) {
		// With keys {2, 5, 7}, row 1 reports id 5.
		return mKeyList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.clockdetailsitem, parent, false);
		}
		List<Alarm> alarmList = mGroupMap.get(mKeyList.get(position));
		// get(0) requires each group to be non-empty.
		Alarm first = alarmList.get(0);
		TextView tvTime = (TextView) convertView.findViewById(R.id.tv_clockdetailstime);
		TextView tvDays = (TextView) convertView.findViewById(R.id.tv_daysofweek);
		TextView tvMessage = (TextView) convertView.findViewById(R.id.tv_detailmessage);
		CheckBox cbEnable = (CheckBox) convertView.findViewById(R.id.cb_enable);
		tvTime.setText(getTimes(alarmList));
		tvDays.setText(first.daysOfWeek.toString(mContext, true));
		tvMessage.setText(first.label);
		cbEnable.setChecked(first.enabled);
		// Even rows take the first colour and odd rows the second, so neighbouring groups stay
		// distinguishable.
		convertView.setBackgroundColor(Color.parseColor(position % 2 == 0 ? "#FFFFFF" : "#EEFAF9"));
		return convertView;
	}

	/**
	 * 一组的各个时间，如 "08:00  12:30"
	 */
	protected static String getTimes(List<Alarm> alarmList) {
		StringBuilder times = new StringBuilder();
		for (int i = 0; i < alarmList.size(); i++) {
			if (i > 0) {
				times.append("  ");
			}
			// %02d pads to two digits: hour 8, minute 5 gives 08:05, and a group at 8:05 and 12:30
			// shows "08:05  12:30" in list order.
			times.append(String.format("%02d:%02d", alarmList.get(i).hour, alarmList.get(i).minutes));
		}
		return times.toString();
	}
}
