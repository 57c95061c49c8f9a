/*
 * Exposes an SQLite table of alarms through a ContentProvider. URIs under the authority
 * com.cn.daming.deskclock.nethospital are matched to integer codes, and each code selects a
 * hard-coded SQL statement or a table operation. The nested helper creates the alarms table and,
 * when the stored version is older, drops and recreates it. Insert, update by id and delete each
 * notify observers of Alarm.Columns.CONTENT_URI_BYWHERE. Query cursors instead register for the
 * exact URL they were requested with.
 */
package com.calvidor.mhub.nethospital2.deskclock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class AlarmProvider extends ContentProvider {

	private SQLiteOpenHelper mOpenHelper;

	/**
	 * These match codes come from sURLMatcher and select a branch in the switch statements below;
	 * a code with no branch in a given method falls to its default and throws.
	 */
	private static final int ALARMS = 1;
	private static final int ALARMS_ID = 2;
	private static final int ALARMS_WHERE = 3;
	private static final int ALARMS_BYUSERID = 4;
	private static final int ALARMS_CATEGORYITEMVALUE_COUNT = 5;
	private static final int ALARMS_ENABLE_1 = 6;
	private static final int ALARMS_MAX_ID = 7;
	private static final int ALARMS_GROUPBY_ID = 8;
	private static final int ALARMS_ALL_GROUPBY_ID = 9;

	/**
	 * Unregistered paths return NO_MATCH, which reaches every switch's default branch.
	 */
	private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURLMatcher.addURI("com.cn.daming.deskclock.nethospital", "alarm", ALARMS);
		// The # wildcard matches only a numeric segment, so literal paths such as alarm/type never
		// reach ALARMS_ID.
		sURLMatcher.addURI("com.cn.daming.deskclock.nethospital", "alarm/#", ALARMS_ID);
		sURLMatcher.addURI("com.cn.daming.deskclock.nethospital", "alarm/type", ALARMS_WHERE);
		sURLMatcher.addURI("com.cn.daming.deskclock.nethospital", "alarm/byid", ALARMS_BYUSERID);
		sURLMatcher.addURI("com.cn.daming.deskclock.nethospital", "alarm/count", ALARMS_CATEGORYITEMVALUE_COUNT);
		sURLMatcher.addURI("com.cn.daming.deskclock.nethospital", "alarm/enable_1", ALARMS_ENABLE_1);
		sURLMatcher.addURI("com.cn.daming.deskclock.nethospital", "alarm/max_id", ALARMS_MAX_ID);
		sURLMatcher.addURI("com.cn.daming.deskclock.nethospital", "alarm/groupby_id", ALARMS_GROUPBY_ID);
		sURLMatcher.addURI("com.cn.daming.deskclock.nethospital", "alarm/all_groupby_id",
				ALARMS_ALL_GROUPBY_ID);
	}

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "alarms.db";
		/**
		 * Raising this version makes onUpgrade drop every stored alarm on existing installs.
		 */
		private static final int DATABASE_VERSION = 6;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Declaring _id as INTEGER PRIMARY KEY aliases the rowid, so insert returns this id
			// and it can be appended to a URI.
			db.execSQL("CREATE TABLE alarms (" + "_id INTEGER PRIMARY KEY," + "hour INTEGER, " + "minutes INTEGER, "
					+ "daysofweek INTEGER, " + "alarmtime INTEGER, " + "enabled INTEGER, " + "vibrate INTEGER, "
					+ "message TEXT, " + "alert TEXT," + "userid INTEGER," + "hospitalid INTEGER,"
					+ "categoryitemvalue INTEGER," + "categoryitemname TEXT," + "Group_id INTEGER,"
					+ "CheckName TEXT" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
			Log.v("AlarmProvider", "Upgrading alarms database from version " + oldVersion + " to " + currentVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS alarms");
			onCreate(db);
		}
	}

	/**
	 * Initializes the content provider when it is created.
	 */
	@Override
	public boolean onCreate() {
		// This only builds the helper; the database file is opened or created lazily on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Adds a new alarm row; only the ALARMS URL is accepted.
	 * 
	 * @return The URI of the inserted row.
	 * @throws SQLException
	 *             if the insertion fails.
	 */
	@Override
	public Uri insert(Uri url, ContentValues initialValues) {

		// Validate the requested uri
		if (sURLMatcher.match(url) != ALARMS) {
			throw new IllegalArgumentException("Cannot insert into URL: " + url);
		}
		ContentValues values = new ContentValues(initialValues);
		// The nullColumnHack column message lets an empty set of values still insert a row, with
		// message set to NULL.
		long rowID = mOpenHelper.getWritableDatabase().insert(
				"alarms", "message", values);
		// SQLiteDatabase.insert returns -1 on failure, which is turned into an SQLException here.
		if (rowID < 0) {
			throw new SQLException("Failed to insert row into " + url);
		}
		Log.v("AlarmProvider", "Added alarm rowId = " + rowID);
		// The returned URI is Alarm.Columns.CONTENT_URI with the new id appended; for example, row
		// 7 ends in /7.
		Uri uri = ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, rowID);
		getContext().getContentResolver().notifyChange(Alarm.Columns.CONTENT_URI_BYWHERE,
				null);
		return uri;
	}

	/**
	 * Runs the fixed query chosen by the URL. The projection, selection and sort order are ignored;
	 * selectionArgs fill the query's placeholders.
	 */
	@Override
	public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sort) {

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor ret = null;
		switch (sURLMatcher.match(url)) {
		case ALARMS:
			ret = db.rawQuery("select * from alarms", null);
			break;
		case ALARMS_ID:
			// The path segments are [alarm, id], so index 1 is the id; it is bound as an argument
			// rather than concatenated into the SQL.
			ret = db.rawQuery("select * from alarms where _id=?", new String[] { url.getPathSegments().get(1) });
			break;
		case ALARMS_WHERE:
			// selectionArgs must supply userid, hospitalid, categoryitemvalue and categoryitemname
			// in that order; the selection string itself is never used.
			ret = db.rawQuery("select * from  alarms where userid=? and hospitalid=? " + "and categoryitemvalue=?"
					+ " and categoryitemname =?", selectionArgs);
			break;
		case ALARMS_BYUSERID:
			ret = db.rawQuery("select * from  alarms where userid=? and hospitalid=? ", selectionArgs);
			break;
		case ALARMS_CATEGORYITEMVALUE_COUNT:
			// Always yields a single row with one count column, which is 0 when nothing matches.
			ret = db.rawQuery("select count(*)" + " from  alarms where categoryitemvalue=? ", selectionArgs);
			break;
		case ALARMS_ENABLE_1:
			ret = db.rawQuery("select * from alarms where enabled=1", null);
			break;
		case ALARMS_MAX_ID:
			// Yields one row whose value is SQL NULL when the table is empty.
			ret = db.rawQuery("select max(_id)" + " from alarms", null);
			break;
		case ALARMS_GROUPBY_ID:
			// Returns every alarm whose Group_id appears among the groups of the rows matching the
			// four arguments, so alarms in those groups with other category values are included
			// too.
			ret = db.rawQuery("select * from alarms as a where a.Group_id in(" + "select Group_id from "
					+ " alarms where userid=? and hospitalid=? and categoryitemvalue=?"
					+ " and categoryitemname =? group by Group_id)", selectionArgs);
			break;
		case ALARMS_ALL_GROUPBY_ID:
			ret = db.rawQuery("select * from alarms as a where a.Group_id in(" + "select Group_id from "
					+ " alarms where userid=? and hospitalid=? " + "group by Group_id)", selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		if (ret == null) {
			Log.v("AlarmProvider", "Alarms.query: failed");
		} else {
			// The cursor is tied to the request URL, so a notifyChange on that URI tells its
			// observers to requery.
			ret.setNotificationUri(getContext().getContentResolver(), url);
		}

		return ret;
	}

	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
		int count = 0;
		switch (sURLMatcher.match(url)) {
		case ALARMS_ID:
			// parseLong rejects a non-numeric id with NumberFormatException; the parsed number,
			// not the raw text, goes into the where clause, and the caller's where and whereArgs
			// are ignored.
			String alarmID = url.getPathSegments().get(1);
			long rowId = Long.parseLong(alarmID);
			count = mOpenHelper.getWritableDatabase().update("alarms", values, "_id=" + rowId, null);
			Log.v("AlarmProvider", "*** notifyChange() rowId: " + rowId + " url " + url);
			getContext().getContentResolver()
					.notifyChange(Alarm.Columns.CONTENT_URI_BYWHERE, null);
			break;

		default:
			throw new UnsupportedOperationException("Cannot update URL: " + url);
		}
		return count;
	}

	@Override
	public String getType(Uri url) {
		// Only the list URI and the single-row URI have MIME types; every other matched URI throws
		// here.
		int match = sURLMatcher.match(url);
		switch (match) {
		case ALARMS:
			return "vnd.android.cursor.dir/alarms";
		case ALARMS_ID:
			return "vnd.android.cursor.item/alarms";
		default:
			throw new IllegalArgumentException("Unknown URL");
		}
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		int count;
		long rowId = 0;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (sURLMatcher.match(url)) {
		case ALARMS:
			// For ALARMS, the caller's where goes straight to SQLite, so a null where deletes
			// every row.
			count = db.delete("alarms", where, whereArgs);
			break;
		case ALARMS_ID:
			String alarmID = url.getPathSegments().get(1);
			// Rejects a non-numeric id before it is put into the where clause
			rowId = Long.parseLong(alarmID);
			// The caller's clause is wrapped in parentheses so that an OR inside it cannot widen
			// the delete beyond this id; for example, id 5 with where enabled=0 gives _id=5 AND
			// (enabled=0).
			if (TextUtils.isEmpty(where)) {
				where = "_id=" + alarmID;
			} else {
				where = "_id=" + alarmID + " AND (" + where + ")";
			}
			count = db.delete("alarms", where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Cannot delete from URL: " + url);
		}
		// Observers are notified even when count is 0.
		getContext().getContentResolver().notifyChange(
				Alarm.Columns.CONTENT_URI_BYWHERE, null);

		return count;
	}

}
