/*
 * One alarm row, read column by column from a select * cursor by fixed index, or built in memory
 * by the other three constructors, all of which start from the default alarm ringtone. Alarms
 * sharing group_id form a group that the adapters show as one row. The ringtone Uri is transient,
 * and the custom serialization hooks write and read it as a string. DaysOfWeek packs the repeat
 * days into the low seven bits of an int, Monday in bit 0. It turns them into display text and
 * into the number of days until the next repeat.
 */
package com.calvidor.mhub.nethospital2.deskclock;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.BaseColumns;

import com.calvidor.mhub.nethospital2.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;

/**
 * 一条闹钟（alarms 表的一行）。同一 Group_id 的闹钟组成一个闹钟组。
 */
public final class Alarm implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * alarms 表的 URI 和列
	 */
	public static class Columns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://com.cn.daming.deskclock.nethospital/alarm");
		// 按条件查询的 URI，数据变化时通知它
		public static final Uri CONTENT_URI_BYWHERE = Uri.withAppendedPath(CONTENT_URI, "type");

		public static final String HOUR = "hour";
		public static final String MINUTES = "minutes";
		public static final String DAYS_OF_WEEK = "daysofweek";
		public static final String ALARM_TIME = "alarmtime";
		public static final String ENABLED = "enabled";
		public static final String VIBRATE = "vibrate";
		public static final String MESSAGE = "message";
		public static final String ALERT = "alert";
		public static final String USERID = "userid";
		public static final String HOSPITALID = "hospitalid";
		public static final String CATEGORYITEMVALUE = "categoryitemvalue";
		public static final String CATEGORYITEMNAME = "categoryitemname";
		public static final String GROUP_ID = "Group_id";
		public static final String CHECKNAME = "CheckName";

		// 列序号，与 AlarmProvider 建表的顺序一致（查询总是 select *）
		public static final int ALARM_ID_INDEX = 0;
		public static final int ALARM_HOUR_INDEX = 1;
		public static final int ALARM_MINUTES_INDEX = 2;
		public static final int ALARM_DAYS_OF_WEEK_INDEX = 3;
		public static final int ALARM_TIME_INDEX = 4;
		public static final int ALARM_ENABLED_INDEX = 5;
		public static final int ALARM_VIBRATE_INDEX = 6;
		public static final int ALARM_MESSAGE_INDEX = 7;
		public static final int ALARM_ALERT_INDEX = 8;
		public static final int ALARM_USERID_INDEX = 9;
		public static final int ALARM_HOSPITALID_INDEX = 10;
		public static final int ALARM_CATEGORYITEMVALUE_INDEX = 11;
		public static final int ALARM_CATEGORYITEMNAME_INDEX = 12;
		public static final int ALARM_GROUP_ID_INDEX = 13;
		public static final int ALARM_CHECKNAME_INDEX = 14;
	}

	/**
	 * Stays -1 until the alarm is read from a cursor, which replaces it with the row id.
	 */
	public int id = -1;
	public boolean enabled;
	public int hour;
	public int minutes;
	/**
	 * A new alarm starts with no repeat days.
	 */
	public DaysOfWeek daysOfWeek = new DaysOfWeek(0);
	public long time; // 下次响铃的时间（毫秒）
	public boolean vibrate;
	public String label;
	public transient Uri alert; // Uri 不能序列化，见 writeObject
	public int userid;
	public int hospitalid;
	public int categoryitemvalue;
	public String categoryitemname;
	public int group_id;
	public String checkname;

	public Alarm() {
		// Every constructor except the cursor one chains here, so alarms built in memory ring with
		// the default alarm tone.
		alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
	}

	public Alarm(int hour, int minutes, String checkname) {
		this();
		this.hour = hour;
		this.minutes = minutes;
		this.checkname = checkname;
	}

	public Alarm(int userid, int hospitalid, int categoryitemvalue, String categoryitemname) {
		this();
		this.userid = userid;
		this.hospitalid = hospitalid;
		this.categoryitemvalue = categoryitemvalue;
		this.categoryitemname = categoryitemname;
	}

	/**
	 * Does not chain to this(), so alert comes only from the stored column.
	 */
	public Alarm(Cursor c) {
		id = c.getInt(Columns.ALARM_ID_INDEX);
		hour = c.getInt(Columns.ALARM_HOUR_INDEX);
		minutes = c.getInt(Columns.ALARM_MINUTES_INDEX);
		daysOfWeek = new DaysOfWeek(c.getInt(Columns.ALARM_DAYS_OF_WEEK_INDEX));
		time = c.getLong(Columns.ALARM_TIME_INDEX);
		// Booleans are stored as integers; only exactly 1 counts as true.
		enabled = c.getInt(Columns.ALARM_ENABLED_INDEX) == 1;
		vibrate = c.getInt(Columns.ALARM_VIBRATE_INDEX) == 1;
		label = c.getString(Columns.ALARM_MESSAGE_INDEX);
		String alertString = c.getString(Columns.ALARM_ALERT_INDEX);
		// 空串表示静音；没有存铃声时用系统默认闹钟铃声
		alert = alertString == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
				: Uri.parse(alertString);
		userid = c.getInt(Columns.ALARM_USERID_INDEX);
		hospitalid = c.getInt(Columns.ALARM_HOSPITALID_INDEX);
		categoryitemvalue = c.getInt(Columns.ALARM_CATEGORYITEMVALUE_INDEX);
		categoryitemname = c.getString(Columns.ALARM_CATEGORYITEMNAME_INDEX);
		group_id = c.getInt(Columns.ALARM_GROUP_ID_INDEX);
		checkname = c.getString(Columns.ALARM_CHECKNAME_INDEX);
	}

	public String getCheckname() {
		return checkname;
	}

	public int getCategoryitemvalue() {
		return categoryitemvalue;
	}

	public String getCategoryitemname() {
		return categoryitemname;
	}

	/**
	 * The default writer skips the transient alert, so its string form is appended after the other
	 * fields; readObject must read in this same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(alert == null ? null : alert.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String alertString = (String) in.readObject();
		// A null string restores a null alert, not the default tone that the constructors give.
		alert = alertString == null ? null : Uri.parse(alertString);
	}

	/**
	 * 每周重复的日子，按位存储：
	 * 0x00: 不重复
	 * 0x01: 周一
	 * 0x02: 周二
	 * ...
	 * 0x40: 周日
	 * 0x7f: 每天
	 */
	public static final class DaysOfWeek implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final int[] DAY_NAMES = new int[] { R.string.week1, R.string.week2, R.string.week3,
				R.string.week4, R.string.week5, R.string.week6, R.string.week7 };

		private int mDays;

		public DaysOfWeek(int days) {
			mDays = days;
		}

		public String toString(Context context, boolean showNever) {
			// With no days set, showNever chooses between the never text and an empty string.
			if (mDays == 0) {
				return showNever ? context.getString(R.string.never) : "";
			}
			// All seven bits set returns the every-day text instead of listing seven names.
			if (mDays == 0x7f) {
				return context.getString(R.string.every_day);
			}
			StringBuilder ret = new StringBuilder();
			// mDays 0x05 has bits 0 and 2, giving week1, then day_concat, then week3.
			for (int i = 0; i < 7; i++) {
				if (isSet(i)) {
					if (ret.length() > 0) {
						ret.append(context.getString(R.string.day_concat));
					}
					ret.append(context.getString(DAY_NAMES[i]));
				}
			}
			return ret.toString();
		}

		/**
		 * @param day 0 为周一，6 为周日
		 */
		public boolean isSet(int day) {
			// mDays 0x05 and day 2 (Wednesday): 0x05 & 0x04 = 4 > 0, so it is set.
			return ((mDays & (1 << day)) > 0);
		}

		public void set(int day, boolean set) {
			if (set) {
				// Setting ORs in the day's bit; clearing ANDs with its complement, so the other
				// days stay untouched.
				mDays |= (1 << day);
			} else {
				mDays &= ~(1 << day);
			}
		}

		public void set(DaysOfWeek dow) {
			// Copies the int mask, so later changes to dow do not affect this object.
			mDays = dow.mDays;
		}

		public int getCoded() {
			return mDays;
		}

		public boolean[] getBooleanArray() {
			boolean[] ret = new boolean[7];
			for (int i = 0; i < 7; i++) {
				ret[i] = isSet(i);
			}
			return ret;
		}

		public boolean isRepeatSet() {
			return mDays != 0;
		}

		/**
		 * 从 c 那天起到下一个重复日要过几天；不重复时返回 -1
		 */
		public int getNextAlarm(Calendar c) {
			if (mDays == 0) {
				return -1;
			}
			// Calendar 的周日为 1，换算成周一为 0
			int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			int day = 0;
			// Counts forward from today, so 0 means today is itself a repeat day; today Friday (4)
			// with only Monday set checks 4, 5, 6, 0 and returns 3.
			for (; day < 7; day++) {
				if (isSet((today + day) % 7)) {
					break;
				}
			}
			return day;
		}
	}
}
