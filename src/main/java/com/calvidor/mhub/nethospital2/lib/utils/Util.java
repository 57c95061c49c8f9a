/*
 * Static helpers shared across the app: text checks, conversion between Date and yyyy-MM-dd
 * HH:mm:ss text, an external-storage check, account and password format rules, and a per-user
 * first-login flag kept in the private SharedPreferences file UserFirstLogin. parseDate reads back
 * what formatDate writes. The one-argument overloads build a new formatter on each call, while the
 * two-argument overloads use the one the caller passes in.
 */
package com.calvidor.mhub.nethospital2.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 通用工具：字符串、日期、存储卡、账号密码规则
 */
public class Util {

	/**
	 * 数据库及界面使用的时间格式，按文本排序即按时间排序
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Preferences file holding one boolean per user, keyed by the user ID as decimal text.
	 */
	private static final String FIRST_LOGIN_PREFERENCES = "UserFirstLogin";

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * @return "yyyy-MM-dd HH:mm:ss"格式的时间，date为null时返回null
	 */
	public static String formatDate(Date date) {
		// A new SimpleDateFormat is built on each call because the class is not thread-safe;
		// Locale.US keeps the digits ASCII whatever the device language.
		return formatDate(date, new SimpleDateFormat(DATE_FORMAT, Locale.US));
	}

	public static String formatDate(Date date, SimpleDateFormat format) {
		if (date == null) {
			return null;
		}
		return format.format(date);
	}

	/**
	 * formatDate的逆操作，空串、"null"或格式不符时返回null
	 */
	public static Date parseDate(String str) {
		return parseDate(str, new SimpleDateFormat(DATE_FORMAT, Locale.US));
	}

	public static Date parseDate(String str, SimpleDateFormat format) {
		if (isNullOrEmpty(str)) {
			return null;
		}
		try {
			return format.parse(str);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 存储卡是否可用
	 */
	public static boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 会员账号：4到20位字母、数字或下划线
	 */
	public static boolean verifyAccount(String account) {
		return account != null && account.matches("[A-Za-z0-9_]{4,20}");
	}

	/**
	 * 密码：6到20位，不含空白及中文等非ASCII字符
	 */
	public static boolean verifyPassword(String password) {
		// 0x21-0x7E is printable ASCII without the space, so "abc 123" fails, and so does any
		// Chinese text.
		return password != null && password.matches("[\\x21-\\x7E]{6,20}");
	}

	/**
	 * 该会员是否第一次登录（未设置时为true）
	 */
	public static boolean isUserFirstLogin(int userID, Context context) {
		// Defaults to true, so a user ID never stored counts as a first login until
		// setUserFirstLogin writes false.
		return context.getSharedPreferences(FIRST_LOGIN_PREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(String.valueOf(userID), true);
	}

	public static void setUserFirstLogin(int userID, boolean isFirst, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(FIRST_LOGIN_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putBoolean(String.valueOf(userID), isFirst);
		editor.commit();
	}
}
