/*
 * Robolectric tests run UserInfoManager, MsgSummaryManager and UserLoadRecordManager against the
 * app's SQLite database. Each test builds its own manager from the test application context, then
 * checks saves, updates, duplicate handling and grouped queries. message() builds message rows
 * that differ only in id, type, subtype, time and description. One test keeps a cursor open while
 * another thread uses the manager, then checks the cursor can still be read.
 */
package com.calvidor.mhub.nethospital2.lib.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.calvidor.mhub.nethospital2.lib.bean.FunctionMsgTypes;
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummaryGroup;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital2.lib.db.SQLiteHelper;
import com.calvidor.mhub.nethospital2.lib.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The first commit's managers over the database's schema. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static MsgSummary message(long id, int type, int subType, String time, String description) {
        // User 7 and hospital 1001 are fixed here so that every row matches the (1001, 7) unread
        // and group queries below.
        return new MsgSummary(id, 7, "张三", description, type, Util.parseDate(time), "/view", 0, 1001,
                "m" + id, "", "标题" + type, "", 1, subType, 0, 0, 0);
    }

    @Test
    public void aMemberIsSavedCountedAndUnbound() {
        UserInfoManager manager = new UserInfoManager(context);
        assertTrue(manager.saveUserInfo(new UserInfo("13800000000", 1, 1, 5, 7, "zhangsan", "pw", "张三", 1,
                Util.parseDate("1980-05-06 00:00:00"), "", "", "", "", "", "", 1001, "", "", "", "")));
        assertEquals(1, manager.countUserInfo("13800000000"));
        List<UserInfo> bound = manager.getUserInfoByBindUser();
        assertEquals(1, bound.size());
        assertEquals(7, bound.get(0).getiUserID());
        assertEquals(1001, bound.get(0).getiHospitalID());
        // The birthday comes back formatted exactly as it was saved, to the second.
        assertEquals("1980-05-06 00:00:00", Util.formatDate(bound.get(0).getBirthday()));

        // 解绑，如BindUserListActivity; another phone's member on this device stays bound
        manager.saveUserInfo(new UserInfo("13900000000", 1, 1, 5, 8, "lisi", "pw", "李四", 1,
                Util.parseDate("1982-01-02 00:00:00"), "", "", "", "", "", "", 1001, "", "", "", ""));
        // This update sets hospital -1 and a null birthday on the first phone's row. Afterwards
        // only user 8, from the other phone, is listed as bound.
        manager.updateUserInfo(new UserInfo("13800000000", 1, 0, 0, 0, "", "", "", 0, null, "", "", "", "", "", "",
                -1, "", "", "", ""));
        bound = manager.getUserInfoByBindUser();
        assertEquals(1, bound.size());
        assertEquals(8, bound.get(0).getiUserID());
        UserInfo unbound = manager.getUserInfo("13800000000", 1).get(0);
        assertEquals(-1, unbound.getiHospitalID());
        assertNull(unbound.getBirthday());
    }

    @Test
    public void pushedMessagesAreStoredOnceAndCountedUnreadByType() {
        MsgSummaryManager manager = new MsgSummaryManager(context);
        // Four messages are saved: two of type 8, plus two of type 16 with subtypes 1 and 3.
        assertTrue(manager.saveMsgSummary(message(1, 8, 0, "2024-03-01 08:00:00", "血压")));
        assertTrue(manager.saveMsgSummary(message(2, 8, 0, "2024-03-02 08:00:00", "血糖")));
        assertTrue(manager.saveMsgSummary(message(3, 16, 1, "2024-03-03 08:00:00", "复诊")));
        assertTrue(manager.saveMsgSummary(message(4, 16, 3, "2024-03-04 08:00:00", "其他子类型")));
        // 同一条消息再次推送：相同则不保存，内容不同则更新
        assertFalse(manager.saveMsgSummary(message(1, 8, 0, "2024-03-01 08:00:00", "血压")));
        assertTrue(manager.saveMsgSummary(message(1, 8, 0, "2024-03-01 08:00:00", "血压偏高")));
        // The count is still 4, because the resent message replaced row 1 instead of adding a
        // fifth row.
        assertEquals(4, manager.countMsgSummaryNotRead(1001, 7));

        // Only message 2 (type 8, 03-02) is marked read, which leaves messages 1, 3 and 4 unread.
        manager.setMessageOnRead(1001, 7, 2, 8, Util.parseDate("2024-03-02 08:00:00"));
        // Type 8 allows any subtype, while type 16 allows only subtypes 1 and 2. Message 4, with
        // subtype 3, is therefore left out of group 16, so that group's counts are 1 and 1.
        List<FunctionMsgTypes> types = Arrays.asList(new FunctionMsgTypes("8", ""), new FunctionMsgTypes("16", "1,2"));
        List<MsgSummaryGroup> groups = manager.getMsgSummaryGroup(1001, 7, types);
        assertEquals(2, groups.size());
        // Group 16 is listed first here; its newest message, from 03-03, is newer than type 8's
        // newest, from 03-02.
        assertEquals(16, groups.get(0).getArchiveType());
        assertEquals(1, groups.get(0).getUnreadCount());
        assertEquals(1, groups.get(0).getAllCount());
        assertEquals(8, groups.get(1).getArchiveType());
        assertEquals(1, groups.get(1).getUnreadCount());
        assertEquals(2, groups.get(1).getAllCount());
        // The group's description is the one on its newest message, message 2, even though that
        // message has been read.
        assertEquals("血糖", groups.get(1).getDescription());
        // The total of 3 (messages 1, 3 and 4) includes message 4, so the unread count is not
        // filtered by the subtype list.
        assertEquals(3, manager.countMsgSummaryNotRead(1001, 7));
    }

    @Test
    public void aCloseOnAnotherThreadLeavesAnOpenCursorReadable() throws Exception {
        MsgSummaryManager manager = new MsgSummaryManager(context);
        manager.saveMsgSummary(message(1, 8, 0, "2024-03-01 08:00:00", "血压"));
        SQLiteHelper helper = NetHospitalDBHelper.getNetHospitalDBHelper(context);
        // The cursor is opened on the test thread before the other thread touches the database.
        Cursor cursor = helper.getReadableDatabase().rawQuery("select * from tb_msgsummary", null);
        Thread other = new Thread(() -> {
            manager.countMsgSummaryNotRead(1001, 7);
            manager.UpdateMsgSummary(message(1, 8, 0, "2024-03-01 08:00:00", "血压")); // 关闭数据库本身
        });
        other.start();
        other.join();
        assertTrue(cursor.moveToFirst());
        assertEquals("血压", cursor.getString(cursor.getColumnIndex("Description")));
        cursor.close();
        helper.close();
        // After the helper is closed, the manager opens the database again and still counts the
        // one unread row.
        assertEquals(1, manager.countMsgSummaryNotRead(1001, 7));
    }

    @Test
    public void rememberedAccountsAreListedPerHospital() {
        UserLoadRecordManager manager = new UserLoadRecordManager(context);
        manager.saveUserLoadRecord(new UserLoadInfo("wang", "pw1", 1, 1001, Util.parseDate("2024-01-01 08:00:00"), "王五"));
        manager.saveUserLoadRecord(new UserLoadInfo("li", "pw2", 0, 1001, Util.parseDate("2024-01-02 08:00:00"), "李四"));
        manager.saveUserLoadRecord(new UserLoadInfo("zhao", "pw3", 1, 1002, Util.parseDate("2024-01-03 08:00:00"), "赵六"));
        // 再次登录只更新记录
        manager.saveUserLoadRecord(new UserLoadInfo("wang", "pw9", 1, 1001, Util.parseDate("2024-01-04 08:00:00"), "王五"));

        List<UserLoadInfo> all = manager.getUserLoadRecord(1001);
        assertEquals(2, all.size());
        // The account logged in most recently comes first: wang at 01-04, ahead of li at 01-02.
        assertEquals("wang", all.get(0).getAccount());
        assertEquals("pw9", all.get(0).getPassWord());
        List<UserLoadInfo> saved = manager.getUserLoadRecordForSave(1001);
        // Only wang is listed, because li was saved with 0 in the third argument.
        assertEquals(1, saved.size());
        assertEquals("王五", saved.get(0).getFullName());

        // Clearing wang's password drops it from the saved list and leaves an empty password,
        // while hospital 1002's account is untouched.
        manager.clearPassword("wang", 1001);
        assertEquals(0, manager.getUserLoadRecordForSave(1001).size());
        assertEquals("", manager.getUserLoadRecordForSave("wang", 1001).getPassWord());
        assertEquals(1, manager.getUserLoadRecordForSave(1002).size());
    }
}
