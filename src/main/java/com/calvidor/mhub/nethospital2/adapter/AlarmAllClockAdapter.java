/*
 * Reuses the parent's sorted group-id list and group map, but renders each group with the
 * alarms_item layout. Each row adds the category name and an on/off indicator image, and alternate
 * rows are shaded. setIsShowPres scans every alarm still in the map. If none belongs to the given
 * category, it writes false to that category's per-user flag in the UserLoadInfo_Pre preferences.
 */
package com.calvidor.mhub.nethospital2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.deskclock.Alarm;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;

import java.util.HashMap;
import java.util.List;

/**
 * 我的闹钟：用户全部类别的闹钟组，每行显示类别名、时间、重复日、标签和是否启用
 */
public class AlarmAllClockAdapter extends AlarmClockAdapter {

	public AlarmAllClockAdapter(Context context, HashMap<Integer, List<Alarm>> groupMap) {
		super(context, groupMap);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.alarms_item, parent, false);
		}
		List<Alarm> alarmList = mGroupMap.get(mKeyList.get(position));
		// get(0) requires every group in the map to hold at least one alarm; name, enabled state,
		// label and days all come from that first alarm.
		Alarm first = alarmList.get(0);
		View bg = convertView.findViewById(R.id.ll_alarms_item_bg);
		TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_categoryitemname_title);
		ImageView barOnOff = (ImageView) convertView.findViewById(R.id.categoryitem_bar_onoff);
		TextView tvTime = (TextView) convertView.findViewById(R.id.categoryitem_timeDisplay);
		TextView tvLabel = (TextView) convertView.findViewById(R.id.categoryitem_label);
		TextView tvDays = (TextView) convertView.findViewById(R.id.categoryitem_daysOfWeek);
		tvTitle.setText(first.getCategoryitemname());
		barOnOff.setImageResource(first.enabled ? R.drawable.ic_indicator_on : R.drawable.ic_indicator_off);
		tvTime.setText(getTimes(alarmList));
		tvLabel.setText(first.label);
		tvDays.setText(first.daysOfWeek.toString(mContext, true));
		// Rows alternate backgrounds by parity: rows 0 and 2 get the first colour, rows 1 and 3
		// the second.
		bg.setBackgroundColor(Color.parseColor(position % 2 == 0 ? "#FFFFFF" : "#EEFAF9"));
		return convertView;
	}

	/**
	 * 删除闹钟组后调用：该类别已没有闹钟时，清除该类别的"已设闹钟"标记
	 */
	public void setIsShowPres(int categoryitemvalue) {
		// Returns at the first alarm of any group that still has this category, so the flag is
		// cleared only when the category has no alarms left at all.
		for (Integer key : mKeyList) {
			List<Alarm> alarmList = mGroupMap.get(key);
			for (int i = 0; i < alarmList.size(); i++) {
				if (alarmList.get(i).categoryitemvalue == categoryitemvalue) {
					return;
				}
			}
		}
		int userID = ToolHelp.getInstance(mContext).getUserInfo().getiUserID();
		// The key combines category and user id: category 3 for user 57 gives isClockDate_3_57.
		mContext.getSharedPreferences("UserLoadInfo_Pre", Context.MODE_PRIVATE).edit()
				.putBoolean("isClockDate_" + categoryitemvalue + "_" + userID, false).commit();
	}
}
