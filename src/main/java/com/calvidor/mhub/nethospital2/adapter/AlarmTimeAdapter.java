/*
 * Lists the alarms of one group, one row per alarm showing its check name and zero-padded time.
 * The notifyDataSetChanged overload swaps in another list and redraws, and a null list counts as
 * empty.
 */
package com.calvidor.mhub.nethospital2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.deskclock.Alarm;

import java.util.List;

/**
 * 一个闹钟组的测量提醒：每行显示测量名和时间
 */
public class AlarmTimeAdapter extends BaseAdapter {

	private Context mContext;
	private List<Alarm> mAlarmList;

	public AlarmTimeAdapter(Context context, List<Alarm> alarmList) {
		mContext = context;
		mAlarmList = alarmList;
	}

	/**
	 * 换成新的列表并刷新
	 */
	public void notifyDataSetChanged(List<Alarm> alarmList) {
		// The list is stored by reference, so later changes the caller makes to it also appear on
		// the next redraw.
		mAlarmList = alarmList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so getItem and getView are not asked for any position.
		return mAlarmList == null ? 0 : mAlarmList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAlarmList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_alarm_time, parent, false);
		}
		Alarm alarm = mAlarmList.get(position);
		TextView txtCount = (TextView) convertView.findViewById(R.id.txt_measure_count);
		TextView txtTime = (TextView) convertView.findViewById(R.id.txt_measure_time);
		txtCount.setText(alarm.getCheckname());
		// 7:30 shows as 07:30.
		txtTime.setText(String.format("%02d:%02d", alarm.hour, alarm.minutes));
		return convertView;
	}
}
