/*
 * Shows one month as a grid of day cells inside the calendar pager and reports cell taps. Year,
 * month and both callbacks come from the constructor the pager adapter uses. For a page the system
 * rebuilds, onCreateView takes them from saved state and the pager's adapter. onViewCreated builds
 * the day list through setUserVisibleHint, and onResume then builds a new CalendarAdapter over it,
 * with marker data fetched for this month, whenever a data callback is set.
 */
package com.calvidor.calendar;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One month page. The no-arg constructor leaves year and month at -1 and sets no callbacks, so
 * getdata throws, data stays null and initView does nothing, unless the system rebuilds the page
 * with its saved state inside the pager: onCreateView then takes them back.
 */
@SuppressLint("InflateParams")
public class DateFragment extends Fragment {
	private static final String TAG = "DateFragment";
	private GridView grv;
	private List<String> data;
	/**
	 * -1 means no month has been set; onSaveInstanceState stores these values and onCreateView
	 * restores them.
	 */
	private int year = -1;
	private int month = -1;
	private OnDateFragmentItemClickListener itemClickListener = null;
	private MyFragmentPagerAdapter.OnCalendarDataChange onCalendarDataChange = null;
	private Map<String, CalendarItemData> itemExternDatas = null;
	private boolean mHasLoadedOnce = false;// 判断是否加载过的标志
	private CalendarAdapter adapter = null;

	public interface OnDateFragmentItemClickListener {
		public void OnDateFragmentItemClick(int year, int month, int day);
	}

	public DateFragment() {
	}

	public DateFragment(int year, int month, MyFragmentPagerAdapter.OnCalendarDataChange onCalendarDataChange,
			OnDateFragmentItemClickListener itemClickListener) {
		this.onCalendarDataChange = onCalendarDataChange;
		this.itemClickListener = itemClickListener;
		this.year = year;
		this.month = month;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Rebuilds data on every call once the view exists. An InvalidNumberException is only printed and
		// keeps the previous list.
		if (getView() != null) {
			if (isVisibleToUser && !mHasLoadedOnce && data == null) {
				mHasLoadedOnce = true;
			}
			try {
				data = getdata(year, month);
			} catch (InvalidNumberException e) {
				e.printStackTrace();
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only a rebuilt page inside the pager has saved state while still lacking callbacks.
		if (onCalendarDataChange == null && savedInstanceState != null
				&& container instanceof ViewPager) {
			// 系统重建的页面：年月取自保存的状态，回调取自翻页的adapter
			year = savedInstanceState.getInt("year", -1);
			month = savedInstanceState.getInt("month", -1);
			// getItem(0) builds a throwaway page only to read the adapter's callbacks; that page
			// is not added here.
			DateFragment page = (DateFragment) ((MyFragmentPagerAdapter) ((ViewPager) container)
					.getAdapter()).getItem(0);
			onCalendarDataChange = page.onCalendarDataChange;
			itemClickListener = page.itemClickListener;
		}
		View v = inflater.inflate(R.layout.fragment_main, null);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys read back in onCreateView.
		outState.putInt("year", year);
		outState.putInt("month", month);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Logcat.i(TAG,
				"----------------------onViewCreated  -----------------" + "year="
						+ year + ",month=" + month);
		// getView is already set here, so this call builds data before onResume hands it to the
		// adapter.
		setUserVisibleHint(true);
		super.onViewCreated(view, savedInstanceState);
		grv = (GridView) view.findViewById(R.id.id_grv);
	}

	private void initView(final int year, final int month) {
		if (onCalendarDataChange != null) {
			adapter = new CalendarAdapter(data,
					onCalendarDataChange.getData(year, month), getActivity());
			// Today is highlighted only on the current month's page, because CalendarAdapter
			// compares just the day of month.
			adapter.showToday = CalendarUtils.getTheDateMonths(year, month) == CalendarUtils.getCurrentMonthNum();
			grv.setAdapter(adapter);
			grv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Leading previous-month cells (blank, day 23 or more in the first week) report
					// nothing; the others report this page's year and month.
					String itemDay = (String) adapter.getItem(position);
					int day = Integer.parseInt(itemDay);
					if (itemClickListener != null && (position >= 7 || day <= 20)) {
						itemClickListener.OnDateFragmentItemClick(year, month,
								day);
					}
				}
			});
		}
	}
	/**
	 * 
	 * @param year
	 * @param month
	 * @return List中的日数字
	 * @throws InvalidNumberException
	 */
	private List<String> getdata(int year, int month)
			throws InvalidNumberException {
		//本月的天数
		int monthdays = CalendarUtils.getMonthDays(year, month);
		Log.i(TAG, "本月的天数" + String.valueOf(monthdays));
		//上个月的天数
		int LastMonthDays;
		int LastMonth;
		// December has 31 days in any year, so January can look up month 12 of the same year.
		if (month == 1) {
			LastMonth = 12;
		} else {
			LastMonth = month - 1;
		}
		LastMonthDays = CalendarUtils.getMonthDays(year, LastMonth);
		Log.i(TAG, "上个月的天数" + LastMonthDays);
		ArrayList<String> data = new ArrayList<String>();
		// 确定当前月的一号是星期几
		int week = CalendarUtils.getWeek(year, month);
		Log.i(TAG, "本月第一天是星期" + week);
		// Adds week leading previous-month days (none when week is 7), then 1 to monthdays. For
		// example, week 3, a 31-day previous month and a 30-day month give 29, 30, 31, 1 ... 30,
		// which is 33 entries.
		for (int i = 1; i <= monthdays; i++) {
			if (i == 1) {
				if (week != 7) {
					for (int j = 1; j <= week; j++) {
						int date = LastMonthDays - (week) + j;
						data.add(String.valueOf(date));
					}
				}
				data.add(String.valueOf(i));
			} else {
				data.add(String.valueOf(i));
			}
		}
		return data;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Analytics page tracking, paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("DateFragment"); // 统计页面
		// Runs on every resume and replaces the grid's adapter, so marker data is fetched again
		// each time.
		initView(year, month);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DateFragment");
	}

}
