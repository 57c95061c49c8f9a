/*
 * SQLiteOpenHelper that builds its schema from a caller-supplied list of create statements, run
 * when the database is first created and again on every version upgrade.
 */
package com.calvidor.mhub.nethospital2.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类：打开时按建表语句创建缺少的表。
 * 每个实例有自己的连接，close()只关闭本实例，不影响其他线程正在使用的实例；
 * 关闭后再次get*Database()会重新打开。
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	private String[] mCreateSqls;

	/**
	 * @param createSqls 建表语句，须为"CREATE TABLE IF NOT EXISTS"
	 */
	public SQLiteHelper(Context context, String name, int version, String[] createSqls) {
		super(context, name, null, version);
		mCreateSqls = createSqls;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Statements run in array order, and a failing one throws out of onCreate.
		for (String sql : mCreateSqls) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 只补建新增的表，原有数据保留
		onCreate(db);
	}
}
