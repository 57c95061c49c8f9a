/*
 * Stores alarms through a content provider and keeps at most one system wakeup set, for the
 * soonest enabled alarm, which sends a broadcast to AlermReceiver. The add, update and delete
 * paths all end in setNextAlert, so the wakeup is worked out again from the database after each
 * change. createContentValues recomputes the stored next fire time from hour, minute and repeat
 * days on each save. calculateAlarm is the one place that turns those fields into a moment. The
 * query helpers read rows through provider URIs and can bucket the results by group_id.
 */
package com.calvidor.mhub.nethospital2.deskclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;

import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.util.AlermReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 闹钟的增删改查（经 AlarmProvider），并用 AlarmManager 安排下一个启用的闹钟，
 * 到时由 AlermReceiver 接收。
 */
public class Alarms {

	private static final String TAG = "Alarms";

	// 闹钟到时发给 AlermReceiver 的广播
	public static final String ALARM_ALERT_ACTION = "com.calvidor.mhub.nethospital2.deskclock.ALARM_ALERT";
	/**
	 * Intent extra key that carries the id of the alarm scheduled to fire.
	 */
	public static final String ALARM_ID = "alarm_id";

	// AlarmProvider 的各个查询
	private static final Uri URI_BYID = Uri.withAppendedPath(Alarm.Columns.CONTENT_URI, "byid");
	/**
	 * setNextAlert takes its candidate alarms from this query.
	 */
	private static final Uri URI_ENABLE = Uri.withAppendedPath(Alarm.Columns.CONTENT_URI, "enable_1");
	/**
	 * getMax_id reads the first column of the first row of this query.
	 */
	private static final Uri URI_MAX_ID = Uri.withAppendedPath(Alarm.Columns.CONTENT_URI, "max_id");
	private static final Uri URI_GROUPBY_ID = Uri.withAppendedPath(Alarm.Columns.CONTENT_URI, "groupby_id");
	private static final Uri URI_ALL_GROUPBY_ID = Uri.withAppendedPath(Alarm.Columns.CONTENT_URI,
			"all_groupby_id");

	/**
	 * 新增一个闹钟
	 * @return 下次响铃时间，闹钟未启用时为 0
	 */
	public static long addAlarm(Context context, Alarm alarm) {
		// Fills alarm.time as a side effect before the insert.
		ContentValues values = createContentValues(alarm);
		Uri uri = context.getContentResolver().insert(Alarm.Columns.CONTENT_URI, values);
		// The new row id is parsed from the returned URI and written back into the caller's Alarm,
		// so later setAlarm calls update this row.
		alarm.id = (int) ContentUris.parseId(uri);
		setNextAlert(context);
		// alarm.time was set by createContentValues: the next fire time in epoch milliseconds when
		// enabled, 0 when disabled.
		return alarm.time;
	}

	/**
	 * 更新一个已保存的闹钟
	 * @return 下次响铃时间，闹钟未启用时为 0
	 */
	public static long setAlarm(Context context, Alarm alarm) {
		ContentValues values = createContentValues(alarm);
		// Rewrites every stored field of the row whose id is alarm.id.
		context.getContentResolver().update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarm.id),
				values, null, null);
		setNextAlert(context);
		return alarm.time;
	}

	/**
	 * 删除闹钟；id 为 -1 的闹钟还没有保存，不用删除
	 */
	public static void deleteAlarm(Context context, int alarmId) {
		if (alarmId == -1) {
			return;
		}
		context.getContentResolver().delete(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarmId), null,
				null);
		setNextAlert(context);
	}

	/**
	 * Reads the row, changes enabled and saves it through setAlarm, so the stored fire time and
	 * the system wakeup are recomputed; an id with no row does nothing.
	 */
	public static void enableAlarm(Context context, int id, boolean enabled) {
		Alarm alarm = getAlarm(context.getContentResolver(), id);
		if (alarm != null) {
			alarm.enabled = enabled;
			setAlarm(context, alarm);
		}
	}

	public static Alarm getAlarm(ContentResolver contentResolver, int alarmId) {
		List<Alarm> alarms = queryAlarms(contentResolver,
				ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarmId), null);
		// Returns the first matching row, or null when the id has no row.
		return alarms.size() > 0 ? alarms.get(0) : null;
	}

	/**
	 * 当前最大的 _id，没有闹钟时为 0
	 */
	public static int getMax_id(Context context) {
		int maxId = 0;
		Cursor cursor = context.getContentResolver().query(URI_MAX_ID, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				maxId = cursor.getInt(0);
			}
			cursor.close();
		}
		return maxId;
	}

	/**
	 * 某用户、医院、类别下的闹钟组
	 * @param selectionArgs 用户id、医院id、类别值、类别名
	 * @return Group_id 对应该组的闹钟
	 */
	public static HashMap<Integer, List<Alarm>> getGroupByidMap(ContentResolver contentResolver,
			String[] selectionArgs) {
		return groupById(queryAlarms(contentResolver, URI_GROUPBY_ID, selectionArgs));
	}

	/**
	 * 某用户、医院的全部闹钟组
	 * @param selectionArgs 用户id、医院id
	 */
	public static HashMap<Integer, List<Alarm>> getAllGroupByidMap(ContentResolver contentResolver,
			String[] selectionArgs) {
		return groupById(queryAlarms(contentResolver, URI_ALL_GROUPBY_ID, selectionArgs));
	}

	/**
	 * 某用户、医院的全部闹钟
	 * @param selectionArgs 用户id、医院id
	 */
	public static List<Alarm> getalarmsAllByUidandHid(ContentResolver contentResolver, String[] selectionArgs) {
		return queryAlarms(contentResolver, URI_BYID, selectionArgs);
	}

	/**
	 * 安排下一个要响的启用闹钟；没有时取消。
	 * 不重复的闹钟响过之后关闭。
	 */
	public static void setNextAlert(Context context) {
		ContentResolver resolver = context.getContentResolver();
		long now = System.currentTimeMillis();
		Alarm next = null;
		long nextTime = 0;
		// Walks all candidates to find the one with the smallest computed fire time.
		List<Alarm> alarms = queryAlarms(resolver, URI_ENABLE, null);
		for (int i = 0; i < alarms.size(); i++) {
			Alarm alarm = alarms.get(i);
			// A one-shot alarm whose stored time is in the past is disabled, its time is cleared
			// in the database, and it is left out of the choice; a stored time of 0 skips this
			// cleanup.
			if (!alarm.daysOfWeek.isRepeatSet() && alarm.time != 0 && alarm.time < now) {
				ContentValues values = new ContentValues(2);
				values.put(Alarm.Columns.ENABLED, 0);
				values.put(Alarm.Columns.ALARM_TIME, 0);
				resolver.update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarm.id), values, null,
						null);
				continue;
			}
			// The fire time is recomputed from hour and minute rather than read from alarm.time,
			// so a repeating alarm rolls on to its next day; at 08:00 a daily 07:30 alarm gets
			// tomorrow at 07:30.
			long time = calculateAlarm(alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis();
			// Strict less-than keeps the first alarm met when two share a time.
			if (next == null || time < nextTime) {
				next = alarm;
				nextTime = time;
			}
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The cancel and set paths build the same intent with request code 0, so they name the
		// same PendingIntent and a new schedule replaces the old one.
		Intent intent = new Intent(context, AlermReceiver.class);
		intent.setAction(ALARM_ALERT_ACTION);
		if (next == null) {
			// No candidate is left, so any pending wakeup is removed.
			am.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			Logcat.i(TAG, "没有启用的闹钟");
			return;
		}
		// AlermReceiver learns which alarm fired from ALARM_ID.
		intent.putExtra(ALARM_ID, next.id);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// From API 19 on, set() may be delayed by the system, so setExact is used to fire on the
		// computed minute.
		if (Build.VERSION.SDK_INT >= 19) {
			am.setExact(AlarmManager.RTC_WAKEUP, nextTime, sender);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, nextTime, sender);
		}
		Logcat.i(TAG, "下一个闹钟 _id=" + next.id + " 时间:" + DateFormat.format("yyyy-MM-dd HH:mm", nextTime));
	}

	/**
	 * 给定时、分和重复日，算出下一次响铃的时间（晚于现在）
	 */
	public static Calendar calculateAlarm(int hour, int minute, Alarm.DaysOfWeek daysOfWeek) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int nowHour = c.get(Calendar.HOUR_OF_DAY);
		int nowMinute = c.get(Calendar.MINUTE);
		// 今天的这个时间已过，从明天算起
		if (hour < nowHour || hour == nowHour && minute <= nowMinute) {
			// An equal time counts as passed: at 09:30 an alarm for 09:30 moves to tomorrow, while
			// one for 09:31 stays today.
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		// Seconds and milliseconds are zeroed so the result falls exactly on the minute.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// getNextAlarm gives a number of extra days counted from this candidate day; only a
		// positive count moves the date.
		int addDays = daysOfWeek.getNextAlarm(c);
		if (addDays > 0) {
			c.add(Calendar.DAY_OF_WEEK, addDays);
		}
		return c;
	}

	public static String formatTime(Context context, int hour, int minute, Alarm.DaysOfWeek daysOfWeek) {
		Calendar c = calculateAlarm(hour, minute, daysOfWeek);
		// The 12-hour pattern adds the AM/PM marker.
		String format = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm aa";
		return DateFormat.format(format, c).toString();
	}

	private static ContentValues createContentValues(Alarm alarm) {
		// 14 is the number of columns put below. The id is not one of them, since it comes from
		// the row URI. Note that alarm.time is written back into the caller's object, and addAlarm
		// and setAlarm return it.
		ContentValues values = new ContentValues(14);
		// 启用的闹钟记下下次响铃时间
		alarm.time = alarm.enabled ? calculateAlarm(alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis()
				: 0;
		values.put(Alarm.Columns.HOUR, alarm.hour);
		values.put(Alarm.Columns.MINUTES, alarm.minutes);
		// Repeat days are stored in the coded integer form of DaysOfWeek.
		values.put(Alarm.Columns.DAYS_OF_WEEK, alarm.daysOfWeek.getCoded());
		values.put(Alarm.Columns.ALARM_TIME, alarm.time);
		values.put(Alarm.Columns.ENABLED, alarm.enabled ? 1 : 0);
		values.put(Alarm.Columns.VIBRATE, alarm.vibrate ? 1 : 0);
		values.put(Alarm.Columns.MESSAGE, alarm.label);
		// 静音存为空串
		values.put(Alarm.Columns.ALERT, alarm.alert == null ? "" : alarm.alert.toString());
		values.put(Alarm.Columns.USERID, alarm.userid);
		values.put(Alarm.Columns.HOSPITALID, alarm.hospitalid);
		values.put(Alarm.Columns.CATEGORYITEMVALUE, alarm.categoryitemvalue);
		values.put(Alarm.Columns.CATEGORYITEMNAME, alarm.categoryitemname);
		values.put(Alarm.Columns.GROUP_ID, alarm.group_id);
		values.put(Alarm.Columns.CHECKNAME, alarm.checkname);
		return values;
	}

	private static List<Alarm> queryAlarms(ContentResolver contentResolver, Uri uri, String[] selectionArgs) {
		List<Alarm> alarms = new ArrayList<Alarm>();
		// Only the URI and selectionArgs vary; projection, selection and sort order are left to
		// the provider.
		Cursor cursor = contentResolver.query(uri, null, null, selectionArgs, null);
		// A null cursor yields an empty list, never null.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				alarms.add(new Alarm(cursor));
			}
			cursor.close();
		}
		return alarms;
	}

	/**
	 * Buckets alarms by group_id, and each bucket keeps query order; the HashMap gives no order
	 * among groups.
	 */
	private static HashMap<Integer, List<Alarm>> groupById(List<Alarm> alarms) {
		HashMap<Integer, List<Alarm>> map = new HashMap<Integer, List<Alarm>>();
		for (int i = 0; i < alarms.size(); i++) {
			Alarm alarm = alarms.get(i);
			List<Alarm> group = map.get(alarm.group_id);
			if (group == null) {
				group = new ArrayList<Alarm>();
				map.put(alarm.group_id, group);
			}
			group.add(alarm);
		}
		return map;
	}
}
