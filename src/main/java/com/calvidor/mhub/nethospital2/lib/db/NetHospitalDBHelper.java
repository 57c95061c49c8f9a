/*
 * Holds the schema of the local database as a list of create statements and hands out SQLiteHelper
 * instances built on it. Each caller gets its own helper, opens the database through it and must
 * close it, as the Manager classes do in finally blocks. writeConfig follows the same pattern for
 * tb_config.
 */
package com.calvidor.mhub.nethospital2.lib.db;

import android.content.Context;

import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;

/**
 * 网络医院数据库：表结构与取得数据库帮助类的入口
 */
public class NetHospitalDBHelper {

	private static final String TAG = LogConsts.TAG_PREFIX + "NetHospitalDBHelper";

	/**
	 * Every helper opens this same file, so separate instances share data but not connections.
	 */
	private static final String DB_NAME = "nethospital.db";
	/**
	 * Raising this makes SQLiteHelper.onUpgrade rerun the statements below. Because they are IF
	 * NOT EXISTS, only new tables appear, and a column added to an existing table's statement is
	 * not applied to a database that already has that table.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * 列名大小写与各Manager读取时一致；时间按"yyyy-MM-dd HH:mm:ss"文本保存
	 */
	private static final String[] TABLES = {
			// 当前绑定的会员
			"CREATE TABLE IF NOT EXISTS tb_user (XYSAccount TEXT, AutoLoad INTEGER, BindUser INTEGER,"
					+ " XYSToken INTEGER, UserID INTEGER, MemberAccount TEXT, Password TEXT, MemberName TEXT,"
					+ " SexCode INTEGER, Birthday TEXT, PidCode TEXT, Phone TEXT, EMail TEXT, SubSysID TEXT,"
					+ " EmergencyContact TEXT, EmergencyPhone TEXT, HospitalID INTEGER, PicturePath TEXT,"
					+ " NickName TEXT, UserPhone TEXT, Address TEXT)",
			// 会员账号登录记录
			"CREATE TABLE IF NOT EXISTS tb_userloadrecord (Account TEXT, PassWord TEXT, IsSave INTEGER,"
					+ " HospitalID INTEGER, LoadDate TEXT, UserName TEXT)",
			// 医院的推送服务
			"CREATE TABLE IF NOT EXISTS mb_push_service_info (HospitalID INTEGER, ServiceVersion TEXT,"
					+ " Token TEXT, PushServerIpAdress TEXT, Port INTEGER, ServerName TEXT)",
			// 消息摘要
			"CREATE TABLE IF NOT EXISTS tb_msgsummary (AchiveId INTEGER, PatientId INTEGER,"
					+ " PatientFullName TEXT, Description TEXT, ArchiveType INTEGER, ArchiveTime TEXT,"
					+ " ViewUrl TEXT, IsRead INTEGER DEFAULT 0, HospitalID INTEGER, strMsgID TEXT,"
					+ " DataSource TEXT, Title TEXT, LinkText TEXT, OpenMode INTEGER, SubArchiveType INTEGER,"
					+ " SourceType INTEGER, OrgId INTEGER, DoctorId INTEGER)",
			// 医院列表（启动时整体替换）
			"CREATE TABLE IF NOT EXISTS tb_hospital (HospitalID INTEGER, HospitalName TEXT,"
					+ " EHospitalName TEXT, MobileSiteUrl TEXT, HealthFunUrl TEXT, JyFunUrl TEXT,"
					+ " MessageTypeUrl TEXT, DoctorUrl TEXT, ProjectCode TEXT, ServiceTip TEXT,"
					+ " ConfigItem INTEGER, OrgId INTEGER, ShowOrder INTEGER, Advertisement TEXT)",
			// 体征测量方案
			"CREATE TABLE IF NOT EXISTS tb_measureplan (HospitalID INTEGER, UserID INTEGER, MSID INTEGER,"
					+ " MSMeasureID INTEGER, ArchiveType INTEGER, FreqValue INTEGER, FreqTypeID INTEGER,"
					+ " MeasureStartDate TEXT, MeasureEndDate TEXT)",
			// 页面访问记录（PageMonitorManager）
			"CREATE TABLE IF NOT EXISTS tb_pagemonitor (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " userId INTEGER, hospitalID INTEGER, phoneNumber TEXT, url TEXT, pagetitle TEXT,"
					+ " visittime INTEGER, staytime INTEGER)",
			// 配置项
			"CREATE TABLE IF NOT EXISTS tb_config (ConfigKey TEXT PRIMARY KEY, ConfigValue TEXT)" };

	/**
	 * 取得数据库帮助类。每次返回新的实例，使用者用完后close()。
	 */
	public static SQLiteHelper getNetHospitalDBHelper(Context context) {
		// The application context is passed so a helper never keeps an Activity alive.
		return new SQLiteHelper(context.getApplicationContext(), DB_NAME, DB_VERSION, TABLES);
	}

	/**
	 * 保存配置项，已有则替换
	 */
	public static boolean writeConfig(Context context, String key, String value) {
		SQLiteHelper dbHelper = getNetHospitalDBHelper(context);
		try {
			// ConfigKey is the primary key, so writing key a with 1 and then with 2 leaves one row
			// holding 2.
			dbHelper.getWritableDatabase().execSQL("insert or replace into tb_config(ConfigKey, ConfigValue) values(?, ?)",
					new Object[]{key, value});
			// The finally block still closes the helper after this return.
			return true;
		} catch (Exception e) {
			Logcat.e(TAG, "Failed to write config! key = " + key, e);
			return false;
		} finally {
			dbHelper.close();
		}
	}
}
