/*
 * Compound view that shows a month title, a horizontal pager of month grids and previous and next
 * buttons. Pager positions are CalendarUtils running month numbers, so the selected page number
 * also encodes the displayed year and month. initCalendarView must run before any other method,
 * since it inflates the layout and creates the adapter that the rest use. A page change updates
 * the title and refreshes the pager, which rebuilds every page so each asks its data callback
 * again.
 */
package com.calvidor.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;

public class CalvidorCalendar extends LinearLayout {

	private ViewPager vp;
	private TextView title;
	/**
	 * Month number of the selected page; it stays 0 until initCalendarView.
	 */
	private int currentPagerNum = 0;
	private ImageButton mImageButtonLeft, mImageButtonRight;
	private int year;
	private int month;
	private MyFragmentPagerAdapter mFragmentPagerAdapter = null;
	private Context context;

	public CalvidorCalendar(Context context) {
		super(context);
		this.context = context;
	}

	public CalvidorCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@SuppressLint("NewApi")
	public CalvidorCalendar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * 
	 * @param fm
	 *            FragmentManager
	 * @param itemClickListener
	 *            点击事件传递监听
	 * @param onCalendarDataChange
	 *            数据改变事件监听
	 */
	public void initCalendarView(FragmentManager fm,
			MyFragmentPagerAdapter.OnCalendarItemClickListener itemClickListener,
			MyFragmentPagerAdapter.OnCalendarDataChange onCalendarDataChange) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this view itself, so the layout's children are added under it.
		View view = inflater.inflate(R.layout.calvidor_calendar, this);
		vp = (ViewPager) view.findViewById(R.id.id_vp);
		title = (TextView) view.findViewById(R.id.id_title);
		mImageButtonLeft = (ImageButton) view
				.findViewById(R.id.id_clendar_button_left);
		mImageButtonRight = (ImageButton) view
				.findViewById(R.id.id_clendar_button_right);
		mFragmentPagerAdapter = new MyFragmentPagerAdapter(fm, itemClickListener,onCalendarDataChange);
		// 设置缓存的页面数目
		vp.setOffscreenPageLimit(0);
		vp.setAdapter(mFragmentPagerAdapter);
		// 预加载 设置当前页
		int monthNum = CalendarUtils.getCurrentMonthNum();
		currentPagerNum = monthNum;
		setTitleName(currentPagerNum);
		vp.setCurrentItem(monthNum);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPagerNum = position;
				setTitleName(currentPagerNum);
				// 页面在切换前已创建，切换后重建，让数据回调按新的当前月取数据
				setNotifyDataSetChanged();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		mImageButtonLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves one month back or forward; the page listener then updates the title and
				// refreshes.
				vp.setCurrentItem(currentPagerNum - 1);
			}
		});
		mImageButtonRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vp.setCurrentItem(currentPagerNum + 1);
			}
		});
	}

	/**
	 * 设置日历标题
	 * 
	 * @param monthNumber
	 *            月份数
	 */
	private void setTitleName(int monthNumber) {
		// The title is the year, the year label, the month and the month label, with both labels
		// taken from string resources.
		int[] yearAndMonth = CalendarUtils.getYearAndMonthNumber(monthNumber);
		String titleName = yearAndMonth[0]
				+ getResources().getString(R.string.year) + yearAndMonth[1]
				+ getResources().getString(R.string.month);
		title.setText(titleName);
	}

	/**
	 * 设置指定的日历界面
	 * 
	 * @param year
	 *            年份
	 * @param month
	 *            月份
	 */
	public void setCurrentCalenderItem(int year, int month) {
		int dateMonths = CalendarUtils.getTheDateMonths(year, month);
		// Only refreshes when the target equals the displayed page. Pages are
		// rebuilt because getItemPosition returns POSITION_NONE.
		if (this.currentPagerNum == dateMonths) {
			// 不用动pager notifyDataSetChanged 刷新界面就行
			setNotifyDataSetChanged();
		} else {
			// Scrolling to another page fires onPageSelected, which updates the title and
			// refreshes.
			this.vp.setCurrentItem(dateMonths);
		}
	}

	public void setNotifyDataSetChanged() {
		mFragmentPagerAdapter.notifyDataSetChanged();
	}

	public int getCurrentYear() {
		// Decodes the selected month number; 15 gives year 1901, and getCurrentMonth gives 3.
		return CalendarUtils.getYearAndMonthNumber(currentPagerNum)[0];
	}

	public int getCurrentMonth() {
		return CalendarUtils.getYearAndMonthNumber(currentPagerNum)[1];
	}

}
