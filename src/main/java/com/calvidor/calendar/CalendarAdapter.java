/*
 * Fills each grid cell of a month page with a day number from a list of day strings. It highlights
 * today and shows up to two marker lines with icons, taken from a map keyed by day string. The
 * list starts with up to six previous-month days before day 1, so several checks use the cell
 * position and day value to tell those leading cells apart. Cells are recycled through a holder
 * that keeps each cell's initial background and icon visibilities, and every getView restores them
 * before applying this cell's state.
 */
package com.calvidor.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;

import java.util.List;
import java.util.Map;

public class CalendarAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "DateAdapter";
	private List<String> data;
	private Context context;
	/**
	 * When true, leading previous-month cells get no day number; see setIsShowEmpty.
	 */
	private boolean mBoolean = true;
	/**
	 * Read on the first getView and never refreshed. Only the day of month is compared; DateFragment
	 * clears showToday on the pages of other months.
	 */
	private String currentDay = null;
	/**
	 * Package-private so DateFragment can set it; false turns off the today highlight.
	 */
	boolean showToday = true;
	/**
	 * Marker data keyed by day string such as "5"; only current-month cells look it up.
	 */
	private Map<String, CalendarItemData> itemExternDatas = null;

	public CalendarAdapter(List<String> data, Map<String, CalendarItemData> externDatas,
			Context context) {
		this.data = data;
		this.itemExternDatas = externDatas;
		this.context = context;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyHolder holder = null;
		if (convertView == null) {
			holder = new MyHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_text,
					null);
			holder.lr = (LinearLayout) convertView;
			holder.tv = (TextView) convertView.findViewById(R.id.id_item_title);
			holder.tv1 = (TextView) convertView.findViewById(R.id.id_item_text1);
			holder.tv2 = (TextView) convertView.findViewById(R.id.id_item_text2);
			holder.imv1 = (ImageView) convertView
					.findViewById(R.id.id_background_calender_imag1);
			holder.imv2 = (ImageView) convertView
					.findViewById(R.id.id_background_calender_imag2);
			// Keeps the inflated background's constant state so a recycled cell can get a fresh
			// copy, which undoes the highlight color set below.
			Drawable background = holder.lr.getBackground();
			holder.bgState = background == null ? null : background.getConstantState();
			holder.imv1Visibility = holder.imv1.getVisibility();
			holder.imv2Visibility = holder.imv2.getVisibility();

			convertView.setTag(holder);
		} else {
			holder = (MyHolder) convertView.getTag();
		}
		// Resets everything an earlier position may have changed, since the highlight and
		// setitemText only set values and never clear them.
		holder.lr.setBackgroundDrawable(holder.bgState == null ? null : holder.bgState.newDrawable());
		holder.tv.setText("");
		holder.tv1.setText("");
		holder.tv2.setText("");
		holder.imv1.setVisibility(holder.imv1Visibility);
		holder.imv2.setVisibility(holder.imv2Visibility);
		String key = data.get(position);// 日数
		if (currentDay == null) {
			// 得到当前系统时间
			currentDay = CalendarUtils.getCurrentDate(DateStyle.MM_DD.getValue())
					.split("-")[1];
		}
		// Leading cells fill positions 0 to 5 with days of 23 or more: at most six are added, from
		// a month of at least 28 days. So position 6 onward is always this month, and below 6 only
		// a today of 7 or less can be this month. For example, today 25 matching a leading 25 at
		// position 2 stays plain.
		if (showToday && Integer.parseInt(currentDay) == Integer.parseInt(key)) {
			if (position >= 6) {
				holder.lr.setBackgroundColor(Color.parseColor("#e7f8ff"));
			} else {
				if (Integer.parseInt(currentDay) <= 7) {
					holder.lr.setBackgroundColor(Color.parseColor("#e7f8ff"));
				}
			}
		}
		// The test blanks only leading cells, which have positions under 6 and days of 23 or more;
		// every current-month day at positions 0 to 7 is 8 or less.
		if (mBoolean) {
			if (position >= 8 || Integer.parseInt(key) <= 20) {
				holder.tv.setText(key);
			}
		} else {
			holder.tv.setText(key);
		}

		Log.i("DateAdapter", itemExternDatas.toString());
		// Same split as above, so a leading cell never shows markers stored for this month's day
		// with the same number.
		if (position >= 7 || Integer.parseInt(key) <= 20) {
			setitemText(holder, key);
		}

		return convertView;
	}

	class MyHolder {
		TextView tv, tv1, tv2;
		LinearLayout lr;
		View view;
		ImageView imv1, imv2;
		Drawable.ConstantState bgState;
		int imv1Visibility, imv2Visibility;
	}

	/**
	 * Each marker text and its icon are shown only when the text is non-empty; a day missing from
	 * the map leaves the cell as getView reset it.
	 */
	private void setitemText(MyHolder holder, String day) {		
		if (itemExternDatas.containsKey(day)) {
			CalendarItemData calendarItemData = itemExternDatas.get(day);
			if (!TextUtils.isEmpty(calendarItemData.getStr1())) {
				holder.tv1.setText(calendarItemData.getStr1());
				Log.i("DateAdapter", calendarItemData.getStr1());
				holder.imv1
						.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(calendarItemData.getStr2())) {
				holder.tv2.setText(calendarItemData.getStr2());
				Log.i("DateAdapter", calendarItemData.getStr2());
				holder.imv2
						.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Sets the flag read in getView and returns the new value; it affects only later getView
	 * calls.
	 */
	public boolean setIsShowEmpty(boolean bl) {
		this.mBoolean = bl;
		return mBoolean;
	}
}
