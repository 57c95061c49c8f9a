/*
 * Exercises the page-visit content provider directly through the ContentResolver: two inserts at
 * the "insert" path, each of which notifies an observer registered on that path, then a count
 * through "query/1", a full listing through "query", and a delete of every row through "delete".
 */
package com.calvidor.mhub.nethospital2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page-visit provider as Tools.pageRecondMethod writes it and NetHospitalMainActivity's observer reads it. */
@RunWith(RobolectricTestRunner.class)
public class PageMonitorManagerTest {
    /**
     * The path segment after this base selects the operation: insert, query, query/1 for the
     * count, or delete.
     */
    private static final String BASE = "content://com.NetHospital.MycContextProvider.page.Demo2/";

    /**
     * Asserts that the count query returns a row, reads its first column, and then closes and
     * clears the provider's static helper.
     */
    private long count(ContentResolver resolver) {
        Cursor c = resolver.query(Uri.parse(BASE + "query/1"), null, null, null, null);
        assertTrue(c.moveToFirst());
        long count = c.getLong(0);
        c.close();
        PageMonitorManager.getSqlHelper().close();
        PageMonitorManager.SetSqlHelper(null);
        return count;
    }

    @Test
    public void visitsAreInsertedWithANoticeCountedListedAndDeleted() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A one-element array so the anonymous observer can increment it.
        final int[] changes = {0};
        // The observer's handler runs on the main looper, so onChange only fires when that looper
        // is idled below.
        resolver.registerContentObserver(Uri.parse(BASE + "insert"), true, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        for (int i = 1; i <= 2; i++) {
            ContentValues values = new ContentValues();
            values.put("userId", 7);
            values.put("hospitalID", 1001);
            values.put("phoneNumber", "13800000000");
            values.put("url", "//app/page" + i);
            values.put("pagetitle", "页面" + i);
            // visittime differs by i, so the second insert stores 1700000000002.
            values.put("visittime", 1700000000000L + i);
            values.put("staytime", 5000L);
            resolver.insert(Uri.parse(BASE + "insert"), values);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // One notice per insert: two inserts give 2.
        assertEquals(2, changes[0]);
        assertEquals(2, count(resolver));

        Cursor c = resolver.query(Uri.parse(BASE + "query"), null, null, null, null);
        // The last row is the second insert, which shows that the listing comes back in insertion
        // order.
        assertTrue(c.moveToLast());
        assertEquals("//app/page2", c.getString(c.getColumnIndex("url")));
        assertEquals(1700000000002L, c.getLong(c.getColumnIndex("visittime")));
        c.close();

        // A null selection deletes every row, so the count returns to 0.
        resolver.delete(Uri.parse(BASE + "delete"), null, null);
        assertEquals(0, count(resolver));
    }
}
