/*
 * Supplies month pages to the calendar pager, one DateFragment per position, where the position is
 * the running month number. instantiateItem works out the year and month into fields before
 * calling the superclass. The superclass calls getItem for a page it does not already hold, so
 * getItem reads the values just set. Each new page gets the data callback and a listener that
 * forwards its taps to OnCalendarItemClickListener.
 */
package com.calvidor.calendar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import java.util.Map;

public class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
	private static final String TAG = "MyFragmentPagerAdapter";
	private int num;
	private int year = 0;
	private int month = 0;
	private OnCalendarItemClickListener oncalendarItemClickListener = null;
	private OnCalendarDataChange onCalendarDataChange = null;
	
	/**
	 * Leaves both callbacks null, so getItem returns null.
	 */
	public MyFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	public interface OnCalendarItemClickListener{
		/**
		 * 
		 * @param year	点击项的年
		 * @param month	点击项的月
		 * @param day	点击项的日
		 */
		public void OnCalendarItemClick(int year,int month,int day);
	}
	
	public interface OnCalendarDataChange{
		/**
		 * 
		 * @param year	年
		 * @param month	月
		 * @return 
		 */
		public Map<String, CalendarItemData> getData(int year,int month);
	}
	
	public MyFragmentPagerAdapter(FragmentManager fm,OnCalendarItemClickListener itemClickListener,OnCalendarDataChange onCalendarDataChange) {
		super(fm);
		this.oncalendarItemClickListener = itemClickListener;
		this.onCalendarDataChange = onCalendarDataChange;
	}
	
	@Override
	public Fragment getItem(int position) {
		DateFragment df = null;
		if (onCalendarDataChange != null) {
			// 初始化fragment
			df = new DateFragment(year, month, onCalendarDataChange, new DateFragment.OnDateFragmentItemClickListener() {
				
				@Override
				public void OnDateFragmentItemClick(int year, int month, int day) {
					if (oncalendarItemClickListener != null) {
						oncalendarItemClickListener.OnCalendarItemClick(year, month, day);
					}
				}
			});
			num = position;
			Log.i(TAG, "年:" + year + "  月:" + month);
		}
		return df;
	}

	@Override
	public int getCount() {
		// An unbounded count lets the pager scroll to any month number.
		return Integer.MAX_VALUE;
	}

	/**
	 * 根据position计算出年份和月份，再创建对应的Fragment
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Position 0 has no month, so it is shown as the first month of 1900, the same as position
		// 1.
		if (position == 0) {
			year = 1900;
			month = 1;
		} else {
			// Same inverse as CalendarUtils.getYearAndMonthNumber: 24 gives month 12 and year
			// 1901.
			month = position % 12 == 0 ? 12 : position % 12;
			Log.i(TAG, "月份是：" + month);
			/*
			 * 12月份是年的结束 年份还差一年
			 */
			if (month == 12) {
				year = (position / 12) + 1900 - 1;
			} else {
				year = (position / 12) + 1900;
			}
			Log.i(TAG, "年份是：" + year);
		}
		
		DateFragment df = (DateFragment) super.instantiateItem(container,
				position);
		return df;
	}

	/**
	 * Makes notifyDataSetChanged destroy and rebuild every live page, which is how
	 * CalvidorCalendar refreshes data.
	 */
	public int getItemPosition(Object object) {
		// 返回POSITION_NONE，notifyDataSetChanged时重新创建页面
		return POSITION_NONE;
	}
}
