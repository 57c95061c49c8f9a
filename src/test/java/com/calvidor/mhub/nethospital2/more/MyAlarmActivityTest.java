/*
 * Covers medication alarms end to end under Robolectric: building a group of times from a
 * category, uploading alarms to the platform and fetching them back on a fresh install, and
 * deleting groups from two screens. Setup stores a hospital and member as a login leaves them, so
 * every screen and every stored alarm belongs to HOSPITAL and MEMBER. open() builds a screen, sets
 * it up and idles the main looper, and next() yields the intent each screen started. Dialogs are
 * driven through ShadowDialog. Replies are handled on the main looper, so awaitTrue idles it while
 * polling. The UserLoadInfo_Pre preferences record the first visit and each category's mark.
 */
package com.calvidor.mhub.nethospital2.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.deskclock.Alarm;
import com.calvidor.mhub.nethospital2.deskclock.Alarms;
import com.calvidor.mhub.nethospital2.deskclock.DeskClockMainActivity;
import com.calvidor.mhub.nethospital2.deskclock.SetAlarm;
import com.calvidor.mhub.nethospital2.lib.bean.ClockTypeBean;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import hospitalcloud.AlarmClocks;
import hospitalcloud.Cloud;
import hospitalcloud.Hospitals;
import hospitalcloud.PlatformServer;

/** Medication alarms: my alarms, categories, a category's groups, editing a group. */
@RunWith(RobolectricTestRunner.class)
public class MyAlarmActivityTest {
    /**
     * The hospital and member ids that setUp stores and that every local alarm and query uses.
     */
    private static final int HOSPITAL = 1001;
    private static final int MEMBER = 10001;

    private final Context ctx = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        NethospitalConsts.WEB_ADDRESS = server.base();
        // the replacement's hospital and member, as a login leaves them
        JSONObject h = Hospitals.of(server).byId(HOSPITAL);
        // The name, site and project code come from the server's record, so they match it.
        ToolHelp.getInstance(ctx).setHospitalInfo(new HospitalInfo(HOSPITAL, h.getString("HospitalName"), "",
                h.getString("MobileSiteUrl"), "", "", "", "", h.getString("ProjectCode"), "", 0, 1, 1, ""));
        ToolHelp.getInstance(ctx).setUserInfo(new UserInfo("13800000001", 1, 1, 0, MEMBER, "zhangsan", "key", "张三",
                1, null, "", "13800000001", "", "", "", "", HOSPITAL, "", "", "", ""));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aGroupSavedWithTwoTimesAppearsInMyAlarmsAndItsCategory() throws Exception {
        MyAlarmActivity my = open(MyAlarmActivity.class, null).get();
        // Waits until the first visit's reply has been handled, which shows as FirstAlarm turning
        // false.
        awaitTrue(() -> !prefs().getBoolean("FirstAlarm", true)); // the first visit's 1431: nothing yet

        // 添加提醒 → the categories (1429); children of 服药 show under it
        my.findViewById(R.id.ll_addlocktime).performClick();
        ActivityController<ClockTypeActivity> types = open(ClockTypeActivity.class, next(my));
        // Lets delayed main-looper work of the category screen run for a second before its list is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView typeList = (ListView) types.get().findViewById(R.id.list_clock);
        // The adapter is set only once the categories arrive, so the test polls for it.
        awaitTrue(() -> typeList.getAdapter() != null);
        // Nine categories; the one at index 8 has children.
        assertEquals(9, typeList.getAdapter().getCount());
        assertEquals("服药", click(typeList, 8).getCTypeName());
        // The click on 服药 started the children screen, which is opened from that intent.
        ActivityController<ClockTypeSubActivity> sub = open(ClockTypeSubActivity.class, next(types.get()));
        ListView subList = sub.get().getListView();
        assertEquals(7, subList.getAdapter().getCount());
        assertEquals("降压药", click(subList, 0).getCTypeName());

        // an empty category opens a new group at once; saving with no time is refused
        DeskClockMainActivity desk = open(DeskClockMainActivity.class, next(sub.get())).get();
        // The empty category's screen starts a new group's editor by itself, without a tap.
        SetAlarm set = open(SetAlarm.class, next(desk)).get();
        set.findViewById(R.id.alarm_save).performClick();
        // Saving with no times is refused, and the editor stays open.
        assertEquals("您还没有设置闹钟时间,请设置!", ShadowToast.getTextOfLatestToast());
        assertFalse(set.isFinishing());
        // Three times are added; the third is deleted below, so only two are saved.
        addTime(set, 8, 0);
        addTime(set, 20, 30);
        addTime(set, 21, 45);
        // a time's dialogs: a name over 15 characters is refused; the third time is deleted
        Dialog name = remindDialog(set, 0, R.id.txt_alarm_edit_count);
        EditText edit = (EditText) name.findViewById(R.id.edt_alarm_count);
        // This name is 16 characters long, so it is refused; the shorter name set next is kept.
        edit.setText("早饭后半小时测一次血压再服降压药");
        name.findViewById(R.id.btn_alarm_count_sure).performClick();
        assertEquals("测量名不能超过15个字", ShadowToast.getTextOfLatestToast());
        edit.setText("早饭后");
        name.findViewById(R.id.btn_alarm_count_sure).performClick();
        // Row 2 is the 21:45 time; its delete dialog is confirmed.
        remindDialog(set, 2, R.id.txt_delete_remind).findViewById(R.id.btn_delete_alarm_sure).performClick();
        // Idling lets the time list update before the save.
        shadowOf(Looper.getMainLooper()).idle();
        set.findViewById(R.id.alarm_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With times set, saving finishes the editor.
        assertTrue(set.isFinishing());

        ListView groups = (ListView) desk.findViewById(R.id.alarms_list);
        // The category's screen shows the single group, with its times joined by two spaces and
        // without the deleted 21:45.
        assertEquals(1, groups.getAdapter().getCount());
        assertEquals("08:00  20:30", text(groups, R.id.tv_clockdetailstime));
        ListView mine = (ListView) my.findViewById(R.id.list_alarms);
        assertEquals(1, mine.getAdapter().getCount());
        assertEquals("降压药", text(mine, R.id.tv_categoryitemname_title));
        assertEquals("08:00  20:30", text(mine, R.id.categoryitem_timeDisplay));
        // The first time's new name is stored with its alarm; the query takes the member and
        // hospital ids as strings.
        assertEquals("早饭后", Alarms.getalarmsAllByUidandHid(ctx.getContentResolver(),
                new String[] {"" + MEMBER, "" + HOSPITAL}).get(0).checkname);

        // back in the categories, the child and its parent carry the mark
        sub.pause().resume();
        // Pausing and resuming both category screens makes them refresh their marks.
        types.pause().resume();
        // The saved child and its parent are marked, and their siblings are not.
        assertMark(subList, 0, R.drawable.selectclock);
        assertMark(subList, 1, R.drawable.unselectclock);
        assertMark(typeList, 8, R.drawable.selectclock);
        assertMark(typeList, 0, R.drawable.unselectclock);
    }

    @Test
    public void theUploadReachesThePlatformAndAFirstVisitOnANewInstallFetchesItBack() throws Exception {
        // Two alarms of category 3 and group 5 on the days the comment names; the first is kept so
        // its id can be compared with the upload.
        Alarm morning = alarm(7, 30, 3, "测体温", 5, 21); // 周一、周三、周五
        alarm(21, 0, 3, "测体温", 5, 21);
        ActivityController<MyAlarmActivity> my = open(MyAlarmActivity.class, null);
        awaitTrue(() -> !prefs().getBoolean("FirstAlarm", true));

        // leaving by the title bar's back uploads (1432)
        my.get().findViewById(R.id.btn_titlebar_left).performClick();
        // The upload counts as done once the server holds alarms for this hospital and member.
        awaitTrue(() -> AlarmClocks.alarms(server, HOSPITAL, MEMBER) != null);
        assertTrue(my.get().isFinishing());
        // The finished screen is taken through the rest of its lifecycle before a new one opens.
        my.pause().stop().destroy();
        JSONArray uploaded = AlarmClocks.alarms(server, HOSPITAL, MEMBER);
        // Both alarms were uploaded, and the first carries the local id, hour, days, category,
        // group and enabled flag as stored.
        assertEquals(2, uploaded.size());
        JSONObject first = uploaded.getJSONObject(0);
        assertEquals(morning.id, first.getIntValue("ID"));
        assertEquals(7, first.getIntValue("Hour"));
        assertEquals(21, first.getIntValue("DaysOfWeek"));
        assertEquals(3, first.getIntValue("CTypeID"));
        assertEquals(5, first.getIntValue("GroupID"));
        assertEquals(1, first.getIntValue("Enabled"));

        // a new install: no local alarms, no preferences
        ctx.getContentResolver().delete(Alarm.Columns.CONTENT_URI, null, null);
        // Clearing the preferences restores FirstAlarm's default, so the next visit counts as a
        // first one and fetches the alarms from the platform.
        prefs().edit().clear().commit();
        MyAlarmActivity again = open(MyAlarmActivity.class, null).get();
        awaitTrue(() -> !prefs().getBoolean("FirstAlarm", true));
        ListView mine = (ListView) again.findViewById(R.id.list_alarms);
        // The two fetched alarms show as one group, with both times and the days they were stored
        // with.
        assertEquals(1, mine.getAdapter().getCount());
        assertEquals("测体温", text(mine, R.id.tv_categoryitemname_title));
        assertEquals("07:30  21:00", text(mine, R.id.categoryitem_timeDisplay));
        assertEquals("周一、周三、周五", text(mine, R.id.categoryitem_daysOfWeek));
        // the category's screen finds them too
        DeskClockMainActivity desk = open(DeskClockMainActivity.class,
                new Intent(ctx, DeskClockMainActivity.class).putExtra("clockTypeBean",
                        new ClockTypeBean(3, "测体温", 3, 0, "85/3"))).get();
        // The category screen for type 3 also lists the fetched group.
        assertEquals(1, ((ListView) desk.findViewById(R.id.alarms_list)).getAdapter().getCount());
    }

    @Test
    public void deletingAGroupRemovesItsAlarms() throws Exception {
        // Marked as not a first visit, so the lists below show only the local alarms added here.
        prefs().edit().putBoolean("FirstAlarm", false).commit();
        // Category 1 gets group 1 with two times; category 2 gets groups 3 and 4 with one time
        // each.
        alarm(8, 0, 1, "测血压", 1, 0);
        alarm(18, 0, 1, "测血压", 1, 0);
        alarm(9, 0, 2, "测血糖", 3, 0);
        alarm(7, 5, 2, "测血糖", 4, 0);
        // Each category's mark flag is set for this member, so its clearing can be checked.
        prefs().edit().putBoolean("isClockDate_1_" + MEMBER, true).putBoolean("isClockDate_2_" + MEMBER, true).commit();
        String[] member = {"" + MEMBER, "" + HOSPITAL};

        // from the category's groups
        DeskClockMainActivity desk = open(DeskClockMainActivity.class,
                new Intent(ctx, DeskClockMainActivity.class).putExtra("clockTypeBean",
                        new ClockTypeBean(1, "测血压", 1, 0, "85/1"))).get();
        ListView groups = (ListView) desk.findViewById(R.id.alarms_list);
        // A long press on the only group, once confirmed, removes both of its alarms and leaves
        // category 2's two.
        confirm(longPress(groups));
        assertEquals(0, groups.getAdapter().getCount());
        assertEquals(2, Alarms.getalarmsAllByUidandHid(ctx.getContentResolver(), member).size());
        // Deleting the category's last group clears its mark.
        assertFalse(prefs().getBoolean("isClockDate_1_" + MEMBER, true));

        // from my alarms: a group opened on its own screen, then one by a long press
        MyAlarmActivity my = open(MyAlarmActivity.class, null).get();
        ListView mine = (ListView) my.findViewById(R.id.list_alarms);
        // My alarms shows category 2's two groups.
        assertEquals(2, mine.getAdapter().getCount());
        // Row 1 is the group with the single 07:05 time.
        mine.performItemClick(null, 1, 1);
        SetAlarm set = open(SetAlarm.class, next(my)).get();
        ListView times = (ListView) set.findViewById(R.id.list_alarm_time);
        assertEquals(1, times.getAdapter().getCount());
        assertEquals("07:05", ((TextView) times.getAdapter().getView(0, null, times)
                .findViewById(R.id.txt_measure_time)).getText().toString());
        // Deleting from the editor also asks for confirmation; it then finishes the editor and
        // updates my alarms.
        set.findViewById(R.id.alarm_delete).performClick();
        confirm(ShadowDialog.getLatestDialog());
        assertTrue(set.isFinishing());
        assertEquals(1, mine.getAdapter().getCount());
        // The remaining group is removed with a long press.
        confirm(longPress(mine));
        assertEquals(0, mine.getAdapter().getCount());
        assertEquals(0, Alarms.getalarmsAllByUidandHid(ctx.getContentResolver(), member).size());
        assertFalse(prefs().getBoolean("isClockDate_2_" + MEMBER, true));
    }

    private static Dialog longPress(ListView list) {
        // Calls the list's long-press listener for row 0 directly and returns the dialog it
        // opened.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        return ShadowDialog.getLatestDialog();
    }

    /** Takes a delete confirmation's deleting button: the left one, labelled 确定. */
    private static void confirm(Dialog dialog) {
        assertEquals("取消", ((Button) dialog.findViewById(R.id.id_dialog_btn_right)).getText().toString());
        Button delete = (Button) dialog.findViewById(R.id.id_dialog_btn_left);
        assertEquals("确定", delete.getText().toString());
        delete.performClick();
        // Idles so the deletion and the list update run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An alarm stored as SetAlarm stores it. */
    private Alarm alarm(int hour, int minutes, int type, String typeName, int group, int days) {
        // Fields are set the way the editor sets them and then stored through Alarms.addAlarm; the
        // alarm is returned so its id can be compared.
        Alarm alarm = new Alarm(MEMBER, HOSPITAL, type, typeName);
        alarm.hour = hour;
        alarm.minutes = minutes;
        alarm.enabled = true;
        alarm.vibrate = true;
        alarm.daysOfWeek = new Alarm.DaysOfWeek(days);
        alarm.group_id = group;
        // The name includes the hour, for example 第8次测量 for hour 8.
        alarm.checkname = "第" + hour + "次测量";
        Alarms.addAlarm(ctx, alarm);
        return alarm;
    }

    /** The time list's add button, then the time picker. */
    private static void addTime(SetAlarm set, int hour, int minute) {
        // Idles first so the editor's list is ready before the add button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        set.findViewById(R.id.btn_add_alarm_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker's time and confirms with its positive button.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the time list and picks one of AlarmRemindDialog's choices; the dialog that follows. */
    private static Dialog remindDialog(SetAlarm set, int row, int choice) {
        // A row tap opens the choice dialog; the chosen action opens another dialog, and that one
        // is returned.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) set.findViewById(R.id.list_alarm_time)).performItemClick(null, row, row);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static ClockTypeBean click(ListView list, int position) {
        list.performItemClick(null, position, position);
        // The row's bean is read from the adapter at the same position.
        return (ClockTypeBean) list.getAdapter().getItem(position);
    }

    private static void assertMark(ListView list, int position, int drawable) {
        ImageView mark = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.iv_isuserclock);
        // Both drawables are cast to ColorDrawable, so equal colors mean the same mark.
        assertEquals(((ColorDrawable) mark.getContext().getDrawable(drawable)).getColor(),
                ((ColorDrawable) mark.getDrawable()).getColor());
    }

    private static String text(ListView list, int id) {
        // Reads only the first row.
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private android.content.SharedPreferences prefs() {
        // The same preferences file the login uses, holding FirstAlarm and the per-category marks.
        return ctx.getSharedPreferences("UserLoadInfo_Pre", Context.MODE_PRIVATE);
    }

    private static Intent next(Activity activity) {
        // The most recent intent the activity started that has not been taken yet; each call
        // consumes one.
        return shadowOf(activity).getNextStartedActivity();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                intent == null ? new Intent(ctx, screen) : intent).setup();
        // Idles so work posted during creation runs before the caller reads any views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Lets the main looper run until the platform's reply has been handled. */
    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, idling the main looper between checks so that
        // posted reply handlers run; past the limit it fails with "timed out".
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
