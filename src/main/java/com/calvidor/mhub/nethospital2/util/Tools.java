/*
 * Static helpers for the app's screens: custom and plain toasts, network, screen and process
 * checks, and per-account flags in SharedPreferences. It also covers page-visit logging through a
 * content provider, launcher badge updates, activity launches, and ID card and phone checks.
 * Further helpers do date arithmetic on yyyy-MM-dd text, bitmap scaling and Base64, file paths
 * under external storage, and parsing of XML assets and platform JSON. The class keeps no mutable
 * state of its own; the Android-dependent methods work through the Context passed in, and the date
 * helpers build a SimpleDateFormat on each call.
 */
package com.calvidor.mhub.nethospital2.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.bean.PhotoInformation;
import com.calvidor.mhub.nethospital2.bean.ShareContent;
import com.calvidor.mhub.nethospital2.deskclock.Alarm;
import com.calvidor.mhub.nethospital2.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.PhysicalExamDefaultBean;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.utils.IdCardHelper;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.unionpay.UPPayAssistEx;

/**
 * 工具类
 */
public class Tools {
	private static final String TAG = "Tools";

	/** 页面访问记录（PageMonitorManager） */
	private static final String PAGE_INSERT_URI = "content://com.NetHospital.MycContextProvider.page.Demo2/insert";
	/** 录音文件目录 */
	private static final String VOICE_DIR = "/NethospitalVoice/";
	/** 头像目录 */
	private static final String IMAGE_DIR = "/hosption_image/";
	/** 日历上显示的体征测量类型 */
	private static final int[] ARCHIVE_TYPES = { 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 524288, 1048576 };
	/** 录音音量图片，音量从小到大 */
	private static final int[] VOLUME_IMAGES = { R.drawable.record_animate_01, R.drawable.record_animate_02,
			R.drawable.record_animate_03, R.drawable.record_animate_04, R.drawable.record_animate_05,
			R.drawable.record_animate_06, R.drawable.record_animate_07, R.drawable.record_animate_08,
			R.drawable.record_animate_09, R.drawable.record_animate_10, R.drawable.record_animate_11,
			R.drawable.record_animate_12, R.drawable.record_animate_13, R.drawable.record_animate_14 };

	/*************************** 提示 ***************************/

	/**
	 * 自定义提示：isSuccess为true是成功的提示，false是失败、错误的提示
	 */
	public static void DisplayToast(Context context, String str, boolean isSuccess) {
		View layout;
		TextView text;
		// Each layout has its own TextView id, so the id looked up must match the layout inflated.
		if (isSuccess) {
			layout = LayoutInflater.from(context).inflate(R.layout.page_toast, null);
			text = (TextView) layout.findViewById(R.id.myToast);
		} else {
			layout = LayoutInflater.from(context).inflate(R.layout.page_toast_error, null);
			text = (TextView) layout.findViewById(R.id.myToast_error);
		}
		text.setText(str);
		// The custom view replaces the default one built by makeText, so the text shown comes from
		// the TextView set above.
		Toast toast = Toast.makeText(context.getApplicationContext(), str, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(layout);
		toast.show();
	}

	public static void displayToast(Context context, String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 在handler所在线程提示
	 */
	public static void postToast(Handler handler, final String str, final Context context) {
		// A Toast must be created on a thread with a Looper, so callers on worker threads pass a
		// handler bound to such a thread.
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 录音时间太短的提示
	 */
	public static void showWarnToast(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		ImageView image = new ImageView(context);
		image.setImageResource(R.drawable.voice_to_short);
		TextView text = new TextView(context);
		text.setText("录音时间太短");
		layout.addView(image);
		layout.addView(text);
		Toast toast = Toast.makeText(context, "录音时间太短", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * 根据录音音量显示图片
	 */
	public static void setDialogImage(double voiceValue, ImageView dialogImg) {
		// 2341 splits the 0-32767 amplitude range from AudioRecorder.getAmplitude into 14 steps:
		// 5000 gives index 2, and 32767 gives 13, the last image. The clamps keep out-of-range
		// values on the first or last frame.
		int index = (int) (voiceValue / 2341);
		if (index >= VOLUME_IMAGES.length) {
			index = VOLUME_IMAGES.length - 1;
		} else if (index < 0) {
			index = 0;
		}
		dialogImg.setImageResource(VOLUME_IMAGES[index]);
	}

	/*************************** 网络、系统状态 ***************************/

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No ConnectivityManager and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetworkConnected(Context context) {
		return isNetworkAvailable(context);
	}

	/**
	 * 没有网络时提示用户
	 */
	public static void isCheckoutNetwork(Context context, boolean available) {
		if (!available) {
			DisplayToast(context, context.getString(R.string.there_is_no_available_network), false);
		}
	}

	/**
	 * 屏幕是否亮着
	 */
	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.isInteractive();
	}

	/**
	 * 是否锁屏
	 */
	public static boolean isScreenLock(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km.isKeyguardLocked();
	}

	/**
	 * 程序是否在后台
	 */
	public static boolean isBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.processName.equals(context.getPackageName())) {
					return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		// Also true when the process list is unavailable or this package's process is not in it.
		return true;
	}

	/**
	 * 包名为packageName的程序是否在运行
	 */
	public static boolean isRuningApplication(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Compares process names, so it matches the package's main process but not a
				// process named with a suffix such as package:remote.
				if (process.processName.equals(packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 是否装有老版本的网络医院
	 */
	public static boolean CheckOldPackageName(Context context) {
		return isInstalled(context, "com.calvidor.mhub.nethospital");
	}

	/**
	 * 没有安装银联支付插件时安装
	 */
	public static void InstallUPPayPlugin(Context context) {
		if (!isInstalled(context, "com.unionpay.uppay")) {
			UPPayAssistEx.installUPPayPlugin(context);
		}
	}

	private static boolean isInstalled(Context context, String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed, and
			// that exception is the not-installed answer.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/*************************** 用户、医院 ***************************/

	/**
	 * 平台接口的鉴权token，由用户ID得到
	 */
	public static long getToken(int userID) {
		return userID;
	}

	public static HospitalInfo getHospitalInfoInfo(Context context) {
		return ToolHelp.getInstance(context).getHospitalInfo();
	}

	public static UserInfo getUserInfo(Context context) {
		return ToolHelp.getInstance(context).getUserInfo();
	}

	/**
	 * 帐号是否同意过免责声明
	 */
	public static boolean getUserLoginState(String account, Context context) {
		// Defaults to false, so an account never saved counts as not having agreed;
		// saveUserLoginState only ever stores true.
		return context.getSharedPreferences("UserLoginState", Context.MODE_PRIVATE).getBoolean(account, false);
	}

	public static void saveUserLoginState(String account, Context context) {
		context.getSharedPreferences("UserLoginState", Context.MODE_PRIVATE).edit().putBoolean(account, true).commit();
	}

	/**
	 * 记录一次页面访问，由PageMonitorManager保存；停留时间以秒计
	 */
	public static void pageRecondMethod(Context context, long visittime, long leavetime, String pagetitle,
			String pageurl) {
		ToolHelp toolHelp = ToolHelp.getInstance(context);
		ContentValues values = new ContentValues();
		// Records 0 when no user or hospital is loaded, so the row is still inserted.
		values.put("userId", toolHelp.getUserInfo() == null ? 0 : toolHelp.getUserInfo().getiUserID());
		values.put("hospitalID", toolHelp.getHospitalInfo() == null ? 0 : toolHelp.getHospitalInfo().getHospitalID());
		values.put("phoneNumber", toolHelp.getPhoneNum());
		values.put("url", pageurl);
		values.put("pagetitle", pagetitle);
		values.put("visittime", visittime);
		// Converts milliseconds to whole seconds, truncated: a visit of 90,500 ms stores 90.
		values.put("staytime", (leavetime - visittime) / 1000);
		context.getContentResolver().insert(Uri.parse(PAGE_INSERT_URI), values);
	}

	/**
	 * 更新桌面图标角标为未读消息数
	 */
	public static void refreshShortCout(Context context, int hospitalID, int userID, boolean isShowNum) {
		long count = 0;
		if (isShowNum) {
			count = new MsgSummaryManager(context).countMsgSummaryNotRead(hospitalID, userID);
			// Caps the badge at 99, so 150 unread messages show as 99; with isShowNum false the
			// badge is set to 0.
			if (count > 99) {
				count = 99;
			}
		}
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Broadcast read by launchers that support this badge action; the class name is added only
		// when the package has a launch activity.
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", (int) count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		if (launcher != null && launcher.getComponent() != null) {
			intent.putExtra("badge_count_class_name", launcher.getComponent().getClassName());
		}
		context.sendBroadcast(intent);
	}

	/**
	 * 从消息打开的网页：把这条消息标为已读（消息列表放在Intent中的HospitalID、AchiveId、AchiveType、AchiveTime）
	 */
	public static void updateColumnReadItem(Context context) {
		// Only an Activity has a launching Intent to read, and only an Intent carrying AchiveId
		// marks a message; anything else does nothing.
		if (!(context instanceof Activity)) {
			return;
		}
		Intent intent = ((Activity) context).getIntent();
		if (intent == null || !intent.hasExtra("AchiveId")) {
			return;
		}
		new MsgSummaryManager(context).UpdateColumnRead(intent.getIntExtra("HospitalID", 0),
				intent.getLongExtra("AchiveId", 0), intent.getIntExtra("AchiveType", 0),
				intent.getStringExtra("AchiveTime"));
	}

	/*************************** 页面跳转 ***************************/

	public static void jumpToTheNextPage(Context context, Class<?> cls, String url, int tabBg) {
		Intent intent = new Intent(context, cls);
		intent.putExtra("url", url);
		intent.putExtra("tabBg", tabBg);
		// NEW_TASK lets a context that is not an Activity, such as a service or application
		// context, start the page.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 退出提示：关闭网络医院或切换帐号（ExitDailogActivity）
	 */
	public static void displayExitDialog(Context context, Activity activity) {
		Intent intent = new Intent();
		// Started by class name through the given activity; context only supplies the package for
		// the component.
		intent.setClassName(context, "com.calvidor.mhub.nethospital2.more.ExitDailogActivity");
		activity.startActivity(intent);
	}

	/**
	 * 打开分享页面
	 */
	public static void showCustomShare(ShareContent share, Context context) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(TransferConstant.BEAN.getValue(), share);
		Intent intent = new Intent();
		intent.setClassName(context, "com.calvidor.mhub.nethospital2.share.CustomShareActivity");
		intent.putExtra(TransferConstant.BUNDLE.getValue(), bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 按扩展名打开文件
	 */
	public static Intent getFileIntent(File file) {
		String name = file.getName();
		String extension = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		return intent;
	}

	/*************************** 字符串校验 ***************************/

	/**
	 * s中是否含有part
	 */
	public static boolean containsAny(String s, String part) {
		return s != null && part != null && s.contains(part);
	}

	public static boolean isMobile(String mobile) {
		// Exactly eleven digits, with 1 first and 3 to 9 second; spaces, dashes or a +86 prefix
		// fail.
		return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * 是否含有中文
	 */
	public static boolean isChinese(String str) {
		// find succeeds on one CJK character anywhere, so "abc中" is true.
		return str != null && Pattern.compile("[\u4e00-\u9fa5]").matcher(str).find();
	}

	/**
	 * 香港身份证，如 A123456(3)
	 */
	public static boolean validateHKCard(String idCard) {
		// Upper-casing first lets lower-case letters pass; the check character in brackets is 0-9
		// or A.
		Matcher m = Pattern.compile("^([A-Z]{1,2})(\\d{6})\\(([0-9A])\\)$").matcher(idCard.toUpperCase());
		if (!m.matches()) {
			return false;
		}
		String letters = m.group(1);
		// A single letter adds a fixed 36*9 in place of the first letter's term. For A123456(3):
		// 36*9 + 10*8 = 404, plus 1*7+2*6+3*5+4*4+5*3+6*2 = 77, gives 481; 481 % 11 = 8 and (11-8)
		// % 11 = 3, matching the bracket.
		int sum = letters.length() == 1 ? 36 * 9 + (letters.charAt(0) - 'A' + 10) * 8
				: (letters.charAt(0) - 'A' + 10) * 9 + (letters.charAt(1) - 'A' + 10) * 8;
		String digits = m.group(2);
		for (int i = 0; i < 6; i++) {
			sum += (digits.charAt(i) - '0') * (7 - i);
		}
		// A remainder of 1 gives check 10, written as A; a remainder of 0 gives 0.
		int check = (11 - sum % 11) % 11;
		return m.group(3).equals(check == 10 ? "A" : String.valueOf(check));
	}

	/**
	 * 身份证（15位、18位或香港身份证）是否合法
	 */
	public static boolean isCheckIdCard(Context context, String idCard) {
		// Lengths other than 15 and 18 fall through to the Hong Kong format, so any such string
		// that is not a valid HK card is rejected.
		if (idCard.length() == 15) {
			return IdCardHelper.CheckIDCard15(idCard);
		} else if (idCard.length() == 18) {
			return IdCardHelper.CheckIDCard18(idCard);
		}
		return validateHKCard(idCard);
	}

	/**
	 * 由身份证号得到性别："男"、"女"（与R.string.man、R.string.female相同），无法判断时为""
	 */
	public static String getGender(String idCard) {
		int index;
		// Reads the 17th character of an 18-digit number or the last of a 15-digit one; odd means
		// 男, even 女.
		if (idCard.length() == 18) {
			index = 16;
		} else if (idCard.length() == 15) {
			index = 14;
		} else {
			return "";
		}
		char c = idCard.charAt(index);
		if (c < '0' || c > '9') {
			return "";
		}
		return (c - '0') % 2 == 1 ? "男" : "女";
	}

	public static void setLimitedInput(EditText editText, int maxLength) {
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}

	public static List<String> getListDataFromArray(String[] array) {
		return new ArrayList<String>(Arrays.asList(array));
	}

	/*************************** 日期 ***************************/

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getSendTime() {
		return Util.formatDate(new Date());
	}

	/**
	 * yyyy-MM-dd HH:mm:ss
	 */
	public static String formatDate(Date date) {
		return date == null ? "" : Util.formatDate(date);
	}

	/**
	 * 两个yyyy-MM-dd HH:mm:ss时间相差的秒数
	 */
	public static long getTimeSimpleDate(String startTime, String endTime) {
		// Returns the difference in whole seconds, negative when endTime is earlier: 08:00:00 and
		// 08:01:30 on the same day give 90. Unparseable input returns 0, the same as equal times.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return (format.parse(endTime).getTime() - format.parse(startTime).getTime()) / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 比较两个yyyy-MM-dd HH:mm:ss时间：前者晚为1，相同为0，早为-1
	 */
	public static int compare_date(String date1, String date2) {
		return compare(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), date1, date2);
	}

	/**
	 * 比较两个日期（yyyy-MM-dd，月、日可以是一位）：前者晚为1，相同为0，早为-1
	 */
	public static int compare_date2(String date1, String date2) {
		return compare(new SimpleDateFormat("yyyy-MM-dd"), date1, date2);
	}

	/**
	 * A parse failure in either argument also returns 0, so callers cannot tell it apart from
	 * equal dates.
	 */
	private static int compare(SimpleDateFormat format, String date1, String date2) {
		try {
			long time1 = format.parse(date1).getTime();
			long time2 = format.parse(date2).getTime();
			if (time1 > time2) {
				return 1;
			} else if (time1 < time2) {
				return -1;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 某天开始：yyyy-MM-dd 00:00:00
	 */
	public static String zeroStartDate(String date) {
		return date + " 00:00:00";
	}

	/**
	 * 某天结束：yyyy-MM-dd 23:59:59
	 */
	public static String timeEndDate(String date) {
		return date + " 23:59:59";
	}

	/**
	 * 某月（1-12）最后一天 yyyy-MM-dd
	 */
	public static String getLastDayOfMonth(int year, int month) {
		// clear zeroes the time fields, and month - 1 converts to Calendar's 0-based months;
		// getActualMaximum handles month lengths, so February of a leap year ends on day 29.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, 1);
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	/**
	 * 某月（1-12）第一天的开始和最后一天的结束
	 */
	public static String[] getFirstday_Lastday_Month(int year, int month) {
		String lastDay = getLastDayOfMonth(year, month);
		// The first 8 characters of yyyy-MM-dd are yyyy-MM-, so appending 01 gives the first day
		// of the same month.
		return new String[] { zeroStartDate(lastDay.substring(0, 8) + "01"), timeEndDate(lastDay) };
	}

	/**
	 * 两个日期之间（含两端）的月份 yyyy-MM
	 */
	public static List<String> getMonthBetween(String minDate, String maxDate) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
		Calendar min = Calendar.getInstance();
		// Parsing stops after yyyy-MM and ignores any day part that follows, so full dates are
		// accepted as well.
		min.setTime(format.parse(minDate));
		Calendar max = Calendar.getInstance();
		max.setTime(format.parse(maxDate));
		List<String> result = new ArrayList<String>();
		// Both end months are included; if minDate is after maxDate the list is empty.
		while (!min.after(max)) {
			result.add(format.format(min.getTime()));
			min.add(Calendar.MONTH, 1);
		}
		return result;
	}

	/*************************** 体征 ***************************/

	/**
	 * 是否体征测量类型（推送后刷新日历）
	 */
	public static boolean isArchiveType(int archiveType) {
		for (int type : ARCHIVE_TYPES) {
			if (type == archiveType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 体征测量类型的名称（R.string.type_类型）
	 */
	public static String getArchiveTypeStr(Context context, int archiveType) {
		// Looks up a string resource named type_ plus the number, for example type_8 for 8; if
		// there is no such resource the result is "".
		int id = context.getResources().getIdentifier("type_" + archiveType, "string", context.getPackageName());
		return id == 0 ? "" : context.getString(id);
	}

	/**
	 * 测量频率单位：1天，2周，3月
	 */
	public static String getByFreqTypeID(Context context, int freqTypeID) {
		switch (freqTypeID) {
		case 1:
			return context.getString(R.string.myday);
		case 2:
			return context.getString(R.string.week);
		case 3:
			return context.getString(R.string.month);
		default:
			return "";
		}
	}

	/**
	 * 体检结果在R.array.results中的序号，content中没有结果时为-1
	 */
	public static int getPhysicalResult(Context context, String content) {
		if (content == null) {
			return -1;
		}
		String[] results = context.getResources().getStringArray(R.array.results);
		for (int i = 0; i < results.length; i++) {
			// Matches the display text from mosaicPhysicalResult, not the raw array entry, and
			// returns the first index found, so an earlier entry wins when several occur in
			// content.
			if (content.contains(mosaicPhysicalResult(context, results[i]).toString())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 体检结果的显示文字：高、低前加"偏"
	 */
	public static CharSequence mosaicPhysicalResult(Context context, String result) {
		if (result.equals(context.getString(R.string.normal))) {
			return result;
		}
		return context.getString(R.string.pian) + result;
	}

	/**
	 * 报警内容中的数值标红
	 */
	public static SpannableString markTextInContent(Context context, String content) {
		SpannableString spannable = new SpannableString(content == null ? "" : content);
		// Each integer, decimal or slash pair matches as one run, so "BP 140/90, T 38.5" colours
		// 140/90 and 38.5.
		Matcher m = Pattern.compile("\\d+(\\.\\d+)?(/\\d+(\\.\\d+)?)?").matcher(spannable);
		while (m.find()) {
			spannable.setSpan(new ForegroundColorSpan(Color.RED), m.start(), m.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/*************************** 图片 ***************************/

	/**
	 * 图片转Base64（JPEG）；bitmap为null时返回null
	 */
	public static String bitmaptoString(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// Compresses to JPEG at quality 90; NO_WRAP keeps the Base64 text on one line.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public static Bitmap SetSmallBitmap(Context context, String filePath) {
		return getSmallBitmap(filePath);
	}

	/**
	 * 按480x800缩小读入图片，不是图片时为null
	 */
	public static Bitmap getSmallBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// A missing or non-image file leaves the bounds non-positive, so null is returned before
		// any pixels are decoded.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int inSampleSize = 1;
		// Doubles the sample while halving again would still leave the height at least 800 or the
		// width at least 480: a 1080x1920 photo gets 2 and decodes to 540x960.
		while (options.outHeight / (inSampleSize * 2) >= 800 || options.outWidth / (inSampleSize * 2) >= 480) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * 缩放图片到newWidth x newHeight
	 */
	public static Bitmap zoomImage(Bitmap bitmap, double newWidth, double newHeight) {
		Matrix matrix = new Matrix();
		// Width and height scale independently, so the aspect ratio changes unless the targets
		// keep it.
		matrix.postScale((float) (newWidth / bitmap.getWidth()), (float) (newHeight / bitmap.getHeight()));
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/*************************** 文件 ***************************/

	/**
	 * 文件内容转Base64
	 */
	public static String encodeBase64File(String path) throws Exception {
		File file = new File(path);
		FileInputStream in = new FileInputStream(file);
		// The buffer is sized from the file length, and read is looped because one call may return
		// fewer bytes than asked.
		byte[] buffer = new byte[(int) file.length()];
		try {
			int offset = 0;
			while (offset < buffer.length) {
				int n = in.read(buffer, offset, buffer.length - offset);
				if (n < 0) {
					break;
				}
				offset += n;
			}
		} finally {
			in.close();
		}
		return Base64.encodeToString(buffer, Base64.NO_WRAP);
	}

	/**
	 * 录音文件的完整路径
	 */
	public static String getAmrPath(String fileName) {
		// Joins the external storage root, VOICE_DIR and the name; AudioRecorder writes here and
		// isFileExist checks here.
		return Environment.getExternalStorageDirectory() + VOICE_DIR + fileName;
	}

	/**
	 * 录音文件是否已经存在
	 */
	public static boolean isFileExist(String fileName) {
		return new File(getAmrPath(fileName)).exists();
	}

	/**
	 * 头像文件是否已经存在
	 */
	public static boolean isImageFileExist(String fileName) {
		return new File(Environment.getExternalStorageDirectory() + IMAGE_DIR + fileName).exists();
	}

	public static void createDirectory(String dir) {
		new File(dir).mkdirs();
	}

	/**
	 * 创建文件（和所在目录）
	 */
	public static File createFile(String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// An existing file is returned unchanged, not truncated.
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}

	/**
	 * url的最后一段
	 */
	public static String getFileName(String url) {
		// A URL with no slash gives the whole string, since lastIndexOf returns -1.
		return url.substring(url.lastIndexOf("/") + 1);
	}

	/*************************** 数据 ***************************/

	/**
	 * 读assets中的默认菜单xml（physicalexam.xml、HealthyArchives.xml、DoctorReport.xml）：
	 * &lt;item id="" name="" icon="" conteturl=""/&gt;，两个参数都是文件名
	 */
	public static List<PhysicalExamDefaultBean> getDefaultXMLData(Context context, String fileName, String xmlName) {
		List<PhysicalExamDefaultBean> list = new ArrayList<PhysicalExamDefaultBean>();
		InputStream in = null;
		try {
			in = context.getAssets().open(fileName);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
					PhysicalExamDefaultBean bean = new PhysicalExamDefaultBean();
					bean.setId(parser.getAttributeValue(null, "id"));
					bean.setName(parser.getAttributeValue(null, "name"));
					bean.setIcon(parser.getAttributeValue(null, "icon"));
					bean.setConteturl(parser.getAttributeValue(null, "conteturl"));
					list.add(bean);
				}
			}
		} catch (Exception e) {
			// xmlName is only used in this log; on error the items read before the failure are
			// still returned.
			Logger.i(TAG, "读取" + xmlName + "失败：" + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	/**
	 * 国家地区和区号（res/xml/area_information.xml：&lt;area name="中国" number="86"/&gt;）
	 */
	public static List<PhotoInformation> getAreaCodeAndName(Context context) throws XmlPullParserException,
			IOException {
		List<PhotoInformation> list = new ArrayList<PhotoInformation>();
		XmlResourceParser parser = context.getResources().getXml(R.xml.area_information);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("area")) {
					PhotoInformation info = new PhotoInformation();
					info.setAreaName(parser.getAttributeValue(null, "name"));
					info.setAreaNumber(parser.getAttributeValue(null, "number"));
					list.add(info);
				}
			}
		} finally {
			// Closing in finally also runs when parsing throws; the exception still reaches the
			// caller.
			parser.close();
		}
		return list;
	}

	/**
	 * 解析平台的闹钟（1431的应答），键与上传闹钟（1432）相同，另有分类名称CTypeName
	 */
	public static List<Alarm> getAlamsFormWeb(byte[] recvData) {
		List<Alarm> alarms = new ArrayList<Alarm>();
		try {
			JSONObject json = JSONObject.parseObject(new String(recvData, "UTF-8"));
			JSONArray array = json.getJSONArray("ReturnData");
			// A missing ReturnData array yields an empty list, while unparseable data returns
			// null, so callers must handle both.
			for (int i = 0; array != null && i < array.size(); i++) {
				JSONObject item = array.getJSONObject(i);
				Alarm alarm = new Alarm();
				alarm.hour = item.getIntValue("Hour");
				alarm.minutes = item.getIntValue("Minutes");
				alarm.daysOfWeek = new Alarm.DaysOfWeek(item.getIntValue("DaysOfWeek"));
				alarm.time = item.getLongValue("AlarmTime");
				// A flag is true only when its value is 1; any other number, or a missing key read
				// as 0, gives false.
				alarm.enabled = item.getIntValue("Enabled") == 1;
				alarm.vibrate = item.getIntValue("Vibrate") == 1;
				alarm.label = item.getString("Message");
				// Alert is parsed only when present; otherwise the Alarm keeps its own default.
				if (item.getString("Alert") != null) {
					alarm.alert = Uri.parse(item.getString("Alert"));
				}
				alarm.userid = item.getIntValue("PatientID");
				alarm.hospitalid = item.getIntValue("HospitalID");
				alarm.categoryitemvalue = item.getIntValue("CTypeID");
				alarm.categoryitemname = item.getString("CTypeName");
				alarm.group_id = item.getIntValue("GroupID");
				alarm.checkname = item.getString("CheckName");
				alarms.add(alarm);
			}
		} catch (Exception e) {
			Logger.i(TAG, "解析闹钟失败：" + e);
			return null;
		}
		return alarms;
	}

	/**
	 * 找回密码第一步（1510）的请求
	 */
	public static byte[] getFindPassWordJson(String userName, String userPhone, Context context) {
		JSONObject json = new JSONObject();
		json.put("FindType", 3);
		json.put("Mobile", userPhone);
		json.put("FullName", userName);
		// Needs a loaded hospital, since its OrgId goes into the request.
		json.put("OrgId", ToolHelp.getInstance(context).getHospitalInfo().getOrgId());
		return NethospitalUtil.getRequestBytesForJava(json.toString().getBytes());
	}
}
