/*
 * ContentProvider over the tb_pagemonitor table in which each operation accepts only its own fixed
 * path under AUTHORITY. Any other path throws IllegalArgumentException, and update always throws.
 * The database helper is a lazily created static, shared with other code through getSqlHelper and
 * SetSqlHelper. onCreate records the context the helper is built from and drops any old helper, so
 * the first operation afterwards builds a fresh one.
 */
package com.calvidor.mhub.nethospital2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.calvidor.mhub.nethospital2.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital2.lib.db.SQLiteHelper;

/**
 * 页面访问记录（tb_pagemonitor表）的ContentProvider。
 * insert：新增一条记录并通知insert的监听者；query：所有记录；query/1：记录数（第0列）；delete：删除所有记录。
 * 列：userId, hospitalID, phoneNumber, url, pagetitle, visittime, staytime
 */
public class PageMonitorManager extends ContentProvider {

	public static final String AUTHORITY = "com.NetHospital.MycContextProvider.page.Demo2";

	private static final int PAGE_INSERT = 1;
	private static final int PAGE_QUERY = 2;
	private static final int PAGE_COUNT = 3;
	private static final int PAGE_DELETE = 4;

	/**
	 * Unregistered paths match as NO_MATCH, which equals none of the PAGE_ codes, so they fall
	 * into the error branches.
	 */
	private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURLMatcher.addURI(AUTHORITY, "insert", PAGE_INSERT);
		sURLMatcher.addURI(AUTHORITY, "query", PAGE_QUERY);
		sURLMatcher.addURI(AUTHORITY, "query/1", PAGE_COUNT);
		sURLMatcher.addURI(AUTHORITY, "delete", PAGE_DELETE);
	}

	private static Context sContext = null;
	private static SQLiteHelper sqlHelper = null;

	/**
	 * 取得当前使用的数据库帮助类，没有时新建；使用者可close()后SetSqlHelper(null)
	 */
	public static synchronized SQLiteHelper getSqlHelper() {
		// sContext is set only in onCreate; a call made before the provider is created passes null
		// to the helper factory.
		if (sqlHelper == null) {
			sqlHelper = NetHospitalDBHelper.getNetHospitalDBHelper(sContext);
		}
		return sqlHelper;
	}

	public static synchronized void SetSqlHelper(SQLiteHelper helper) {
		sqlHelper = helper;
	}

	@Override
	public boolean onCreate() {
		sContext = getContext();
		// Clearing the static helper makes the next getSqlHelper build a new one from the context
		// just stored, instead of reusing one bound to an earlier context.
		SetSqlHelper(null);
		return true;
	}

	@Override
	public Uri insert(Uri url, ContentValues values) {
		if (sURLMatcher.match(url) != PAGE_INSERT) {
			throw new IllegalArgumentException("Cannot insert into URL: " + url);
		}
		// SQLiteDatabase.insert returns the new row id, or -1 on error, which becomes the
		// SQLException below.
		long rowID = getSqlHelper().getWritableDatabase().insert("tb_pagemonitor", null, values);
		if (rowID < 0) {
			throw new SQLException("Failed to insert row into " + url);
		}
		// Observers registered on the insert URI are notified; query and delete send no
		// notification.
		getContext().getContentResolver().notifyChange(url, null);
		return ContentUris.withAppendedId(url, rowID);
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sort) {
		switch (sURLMatcher.match(url)) {
		case PAGE_QUERY:
			return getSqlHelper().getReadableDatabase().query("tb_pagemonitor", projection, selection,
					selectionArgs, null, null, sort);
		case PAGE_COUNT:
			// Ignores projection, selection and sort; the cursor has one row, whose column 0 holds
			// the total count.
			return getSqlHelper().getReadableDatabase().rawQuery("select count(*) from tb_pagemonitor", null);
		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		if (sURLMatcher.match(url) != PAGE_DELETE) {
			throw new IllegalArgumentException("Cannot delete from URL: " + url);
		}
		// A null where deletes every row; the return value is the number of rows removed.
		return getSqlHelper().getWritableDatabase().delete("tb_pagemonitor", where, whereArgs);
	}

	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
		throw new UnsupportedOperationException("Cannot update URL: " + url);
	}

	@Override
	public String getType(Uri url) {
		return null;
	}
}
