/*
 * Gregorian date arithmetic counted from the first day of 1900, which the code treats as a Monday.
 * Year and month day totals add up to an offset whose remainder by 7 gives the weekday of a
 * month's first day, numbered 1 for Monday to 7 for Sunday. Months are also numbered in one
 * running sequence, with January 1900 as 1, and the pager uses these numbers as page positions;
 * getTheDateMonths and getYearAndMonthNumber convert both ways. A year below 1900 or a month
 * outside 1 to 12 raises InvalidNumberException.
 */
package com.calvidor.calendar;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CalendarUtils {

	private static final String TAG = "DateUtils";

	// 获取当前时间
	public static String getCurrentDate(String style) {
		// Uses the device's default locale with the caller's SimpleDateFormat pattern.
		SimpleDateFormat sdf = new SimpleDateFormat(style, Locale.getDefault());
		String datetime = sdf.format(new Date());
		return datetime;
	}

	/**
	 * 计算一个月有多少天
	 * 
	 * @param year
	 *            需要计算的年份
	 * @param month
	 *            需要计算的月份
	 * @return 某个月的天数
	 * @throws InvalidNumberException
	 */
	public static int getMonthDays(int year, int month)
			throws InvalidNumberException {
		boolean leap = false;
		int TotalDays = 0;
		if (isLeapYear(year)) {
			leap = true;// 判断闰年 输入的year是不是闰年
		}

		if (month > 12 || month < 1)
			throw new InvalidNumberException();

		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			TotalDays = 31;
			break;
		case 2:
			if (leap) {
				TotalDays = 29;
			} else {
				TotalDays = 28;
			}
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			TotalDays = 30;
			break;
		}
		return TotalDays;
	}

	/**
	 * 计算一年有多少天
	 * 
	 * @param year
	 *            要计算的年
	 * @return 一年的天数
	 * @throws InvalidNumberException
	 */
	public static int getYearDays(int year) throws InvalidNumberException {
		int days = 365;
		if (year < 1900) {
			throw new InvalidNumberException();
		}
		// Same Gregorian rule as isLeapYear: 1900 gets 365 days, 2000 gets 366.
		if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
			days = 366;
		}
		return days;
	}

	/**
	 * 打印日历，输出正确的日历
	 * 
	 * @param year
	 *            输出的年
	 * @param month
	 *            输出的月
	 * @throws InvalidNumberException
	 */
	public static void printCalendar(int year, int month)
			throws InvalidNumberException {
		// Console version of the grid built in DateFragment.getdata. An out-of-range month prints
		// a message but still reaches getMonthDays below, which throws.
		int totalDays = 0;
		int totalMonths = 0;
		if (year < 1900) {
			System.out.println("你输入的年份必须大于1900");
		} else {
			// 计算起始日期到 本月的天数

			for (int i = 1900; i < year; i++) {
				totalDays += getYearDays(i);
			}

			if (month <= 12 && month > 0)

				for (int i = 1; i < month; i++) {
					totalMonths += getMonthDays(year, i);
				}

			else {
				System.out.println("你输入的月份不合法");
			}

			// 获取上个月有多少天
			int LastMonth;
			// December has 31 days in every year, so using the same year for January's previous
			// month gives the right count.
			if (month == 1) {
				LastMonth = 12;
			} else {
				LastMonth = month - 1;
			}
			int LastMonthDays = getMonthDays(year, LastMonth);
			// 获取本月有多少天
			int MonthDays = getMonthDays(year, month);
			// 确定当前月的一号是星期几
			int week = ((totalDays + totalMonths) % 7) + 1;
			System.out.println("本月是" + month + "月");
			System.out.println("本月一号是星期" + week);
			System.out.println(totalDays + ":" + totalMonths);
			System.out.println("日" + "\t" + "一" + "\t" + "二" + "\t" + "三" + "\t"
					+ "四" + "\t" + "五" + "\t" + "六");
			for (int i = 1; i <= MonthDays; i++) {
				if (i == 1) {
					// The header starts on Sunday, so week leading days fill the columns before
					// day 1, and week 7 (Sunday) needs none. With week 3 and a 31-day previous
					// month it prints 29, 30, 31.
					if (week != 7) {
						for (int j = 1; j <= week; j++) {
							int date = LastMonthDays - (week) + j;
							System.out.print(date + "\t");
						}
					}
					System.out.print(i);
				} else {
					// Starts a new row before each day that falls on Sunday; with week 1, day 7
					// gives (6 + 1) % 7 == 0.
					if ((i - 1 + week) % 7 == 0) {
						System.out.println();
						System.out.print(i);
					} else {
						System.out.print("\t" + i);
					}
				}
			}
		}
	}

	/**
	 * 计算1900年份以来经历多少天
	 * 
	 * @param year
	 * @return 天数
	 * @throws InvalidNumberException
	 */
	public static int getSumDaysForYear(int year) throws InvalidNumberException {
		int totaldayforyear = 0;
		if (year < 1900) {
			throw new InvalidNumberException();
		}
		// Sums only whole years before the given one, so 1900 gives 0.
		for (int i = 1900; i < year; i++) {
			totaldayforyear += getYearDays(i);
		}
		return totaldayforyear;
	}

	/**
	 * 计算年的某个月，经过了多少天
	 * 
	 * @param year
	 * @return 天数
	 * @throws InvalidNumberException
	 */
	public static int getSumDaysForMonth(int year, int month)
			throws InvalidNumberException {
		int totalMonths = 0;
		if (month > 12 || month < 1)
			throw new InvalidNumberException();
		// Counts only the months before the given one, so January gives 0.
		for (int i = 1; i < month; i++) {
			totalMonths += getMonthDays(year, i);
		}
		Log.i(TAG, month + ":月份总天数" + totalMonths);
		return totalMonths;
	}

	/**
	 * 判断是否为闰年
	 * 
	 * @param year
	 * @return 是不是闰年
	 */
	public static boolean isLeapYear(int year) {
		return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
	}

	/**
	 * 获取月份的第一天是星期几
	 * 
	 * @param year
	 * @param month
	 * @return 星期
	 * @throws InvalidNumberException
	 */
	public static int getWeek(int year, int month) throws InvalidNumberException {
		int totalDay = getSumDaysForYear(year)
				+ getSumDaysForMonth(year, month);
		// 1900 1-1 星期1
		Log.i(TAG, String.valueOf(totalDay));
		// Remainder 0 is the start day's weekday and gives 1, while remainder 6 gives 7, which is
		// Sunday in the Sunday-first grid.
		int firstDayofweek = (totalDay % 7) + 1;
		return firstDayofweek;
	}

	/**
	 * 获取当前日历时间的月份数
	 * 
	 * @return 月份数
	 */
	public static int getCurrentMonthNum() {
		// The underscore separator lets split return the year first and the month second.
		String dateYM = CalendarUtils.getCurrentDate("yyyy_MM");
		String datelist[] = dateYM.split("_");
		int year = Integer.parseInt(datelist[0]);
		int month = Integer.parseInt(datelist[1]);
		return getTheDateMonths(year, month);
	}

	/**
	 * 得到指定日历时间的月份数
	 * 
	 * @return 月份数
	 */
	public static int getTheDateMonths(int year, int month) {
		// For example, year 1901 and month 3 give 12 + 3 = 15.
		int monthNum = (year - 1900) * 12 + month;
		Log.d(TAG, "距离1900年是第" + monthNum + "个月");
		return monthNum;
	}

	/**
	 * 传入的月份数计算出年份和月份
	 * 
	 * @param MonthNum
	 *            月份数
	 * @return 数组 [0] 年份 [1] 月份
	 */
	public static int[] getYearAndMonthNumber(int MonthNum) {
		int monthCurrent;
		int yearCurrent;
		int[] currentDate = new int[2];
		/*
		 * 月份 12的倍数 是否是12月 12的非倍数 直接除以12
		 */
		if (MonthNum % 12 == 0) {
			monthCurrent = 12;
		} else {
			monthCurrent = MonthNum % 12;
		}
		Log.i(TAG, "月份是：" + monthCurrent);
		/*
		 * 12月份是年的结束 年份还差一年
		 */
		if (monthCurrent == 12) {
			yearCurrent = (MonthNum / 12) + 1900 - 1;
		} else {
			yearCurrent = (MonthNum / 12) + 1900;
		}

		currentDate[0] = yearCurrent;
		currentDate[1] = monthCurrent;
		Log.i(TAG, "年份是：" + yearCurrent);
		return currentDate;
	}
}
