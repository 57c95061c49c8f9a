/*
 * Covers the health tab. It shows a month calendar of each day's measurements, a grid of the
 * month's targets with a progress circle, paging between months, and a broadcast that moves the
 * calendar to a pushed month. It also covers the manual-entry link and starting or downloading a
 * companion measuring app. Each test logs a member into a fresh platform server and loads the
 * tab's entries from physicalexam.xml before building the activity. Plans are put on the server,
 * measurements go through the app's own push handling, and the helpers map a day number to a grid
 * position on the month page shown, reading the pager and circle through reflection.
 */
package com.calvidor.mhub.nethospital2.physicalexam;

import static com.calvidor.mhub.nethospital2.AppRun.nextStarted;
import static com.calvidor.mhub.nethospital2.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvidor.calendar.CalendarUtils;
import com.calvidor.calendar.CalvidorCalendar;
import com.calvidor.mhub.nethospital2.Member;
import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.CommonDialog;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import hospitalcloud.Cloud;
import hospitalcloud.Health;
import hospitalcloud.PlatformServer;

/** The health tab: the measurement calendar with the month's targets, its entries and companion app. */
@RunWith(RobolectricTestRunner.class)
public class PhysicalExamActivityTest {
    /**
     * The member logged in for every test; plans and pushed measurements are filed under the same
     * id.
     */
    private static final int MEMBER = 10001;
    private final NetHospitalMainApplication app = (NetHospitalMainApplication) RuntimeEnvironment.getApplication();
    /**
     * Taken once when the test instance is built; every date in the tests is derived from it.
     */
    private final Calendar today = Calendar.getInstance();
    private PlatformServer server;
    private String site;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        Member.logIn(server, MEMBER);
        // The mobile site address of the logged-in hospital; every page URL the tab opens is
        // checked as this prefix plus a path.
        site = ToolHelp.getInstance(app).getHospitalInfo().getMobileSiteUrl();
        // the main screen reads the four entries before it opens the tab
        app.setDefaultData(Tools.getDefaultXMLData(app, "physicalexam.xml", "physicalexam.xml"));
        // Makes any code that checks the external storage state find it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theCalendarShowsTheDaysMeasurementsAndTheMonthsTargetProgress() throws Exception {
        // a weight plan of 4 a month from last month to next month; two weights and a blood
        // pressure pushed this month
        Calendar from = (Calendar) today.clone();
        from.add(Calendar.MONTH, -1);
        Calendar to = (Calendar) today.clone();
        to.add(Calendar.MONTH, 1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // MeasureStartDate keeps the first 8 characters of last month's formatted date, up to the
        // second hyphen, and appends 01, so the plan starts on the first of last month.
        // MeasureEndDate is the same day next month.
        Health.plansOf(server, MEMBER).put("Plans", JSON.parseArray("[{\"MSID\":9,\"MSMeasureID\":9,\"ArchiveType\":64,"
                + "\"FreqValue\":4,\"FreqTypeID\":3,\"MeasureStartDate\":\"" + day.format(from.getTime()).substring(0, 8)
                + "01\",\"MeasureEndDate\":\"" + day.format(to.getTime()) + "\"}]"));
        // Pushes 1 and 3 share the plan's ArchiveType 64, and push 2 has type 8. Push 3 falls on
        // the first of this month at 06:00, so it counts toward the month but is still the
        // earliest on today's cell, even when today is the first.
        push(1, 64, day.format(today.getTime()) + " 07:00:00");
        push(2, 8, day.format(today.getTime()) + " 07:05:00");
        push(3, 64, day.format(today.getTime()).substring(0, 8) + "01 06:00:00");

        ActivityController<PhysicalExamActivity> tab = Robolectric.buildActivity(PhysicalExamActivity.class).setup();
        PhysicalExamActivity exam = tab.get();
        GridView targets = (GridView) exam.findViewById(R.id.id_grid_target);
        // The targets grid is shown and filled only after the plans arrive, so the test waits on
        // both.
        until(() -> targets.getVisibility() == View.VISIBLE && targets.getAdapter() != null); // 32001
        assertEquals("体重:4次/月", ((java.util.Map<?, ?>) targets.getAdapter().getItem(0)).get("target_title"));

        // today's cell: the newest measurement first
        View cell = cell(exam, today.get(Calendar.DAY_OF_MONTH));
        // Today's cell lists the 07:05 push first and the 07:00 push second, newest first.
        assertEquals("血压", text(cell, R.id.id_item_text1));
        assertEquals("体重", text(cell, R.id.id_item_text2));

        // paging on and back: next month has no measurement, this month 2 of 4
        exam.findViewById(R.id.id_clendar_button_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Next month holds no measurement, so its progress is 0.
        assertEquals(0f, progress(exam), 1e-6);
        exam.findViewById(R.id.id_clendar_button_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back in this month, pushes 1 and 3 count against the plan's FreqValue of 4, giving 2 / 4
        // = 0.5.
        assertEquals(0.5f, progress(exam), 1e-6);
        // Calendar.MONTH counts from 0, so one is added for the title here and in every date built
        // below.
        assertEquals((today.get(Calendar.MONTH) + 1) + "月测量目标", text(exam.getWindow().getDecorView(), R.id.month_targettitle));

        // today opens its measurement page
        click(exam, today.get(Calendar.DAY_OF_MONTH));
        Intent page = nextStarted();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        // The date in the URL is not zero-padded; for example, day 5 of month 3 reads -3-5,
        // followed by &fromapp.
        assertEquals(site + "/Health/MeasureData/MeasureDataIndex?MeasureData=" + today.get(Calendar.YEAR) + "-"
                + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH) + "&fromapp",
                page.getStringExtra("url"));

        // a measurement pushed for three months ago moves the calendar there: no target that month
        Intent pushed = new Intent("physicalexam.push.action");
        // The plan starts only last month, so three months back has no target and the no-target
        // text shows.
        Calendar back = (Calendar) today.clone();
        back.add(Calendar.MONTH, -3);
        pushed.putExtra("year", back.get(Calendar.YEAR));
        pushed.putExtra("month", back.get(Calendar.MONTH) + 1);
        app.sendBroadcast(pushed);
        shadowOf(Looper.getMainLooper()).idle();
        // After each broadcast the tab is paused and resumed, with the looper idled on both sides,
        // before the title is read.
        tab.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(back.get(Calendar.YEAR) + "年" + (back.get(Calendar.MONTH) + 1) + "月",
                text(exam.getWindow().getDecorView(), R.id.id_title));
        assertEquals(View.VISIBLE, exam.findViewById(R.id.txt_no_target).getVisibility());
        // and one pushed for this month brings it back
        pushed.putExtra("year", today.get(Calendar.YEAR));
        pushed.putExtra("month", today.get(Calendar.MONTH) + 1);
        app.sendBroadcast(pushed);
        shadowOf(Looper.getMainLooper()).idle();
        tab.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月",
                text(exam.getWindow().getDecorView(), R.id.id_title));

        // the entries of physicalexam.xml
        TextView manual = (TextView) exam.findViewById(R.id.tv_manual_input);
        assertEquals("手动录入", manual.getText().toString());
        manual.performClick();
        assertEquals(site + "/Health/MeasureData/ManualInput?fromapp", nextStarted().getStringExtra("url"));
    }

    @Test
    public void onlyTodaysMonthMarksTodayAndABlankCellOpensNothing() throws Exception {
        // rebuilt by the system, as after a rotation: the pages it restores work as before
        PhysicalExamActivity exam = Robolectric.buildActivity(PhysicalExamActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        int day = today.get(Calendar.DAY_OF_MONTH);
        // Today's cell in today's month has its own background colour; the same day in a later
        // month, checked below, has a different one.
        assertEquals(0xFFE7F8FF, ((ColorDrawable) cell(exam, day).getBackground()).getColor());
        click(exam, day);
        assertEquals(WebviewActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Pages right until a month has at least today's day number, so that cell(exam, day)
        // exists; for example, on the 31st a following 30-day month is passed over.
        do { // a later month with the same day number
            exam.findViewById(R.id.id_clendar_button_right).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } while (CalendarUtils.getMonthDays(cal(exam).getCurrentYear(), cal(exam).getCurrentMonth()) < day);
        assertEquals(0xFFFFFFFF, ((ColorDrawable) cell(exam, day).getBackground()).getColor());

        // Pages left past today's month until reaching one with at least one blank leading cell,
        // so that position 0 is blank.
        do { // a past month whose first week starts with last month's days
            exam.findViewById(R.id.id_clendar_button_left).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } while (cal(exam).getCurrentMonth() == today.get(Calendar.MONTH) + 1 || leading(exam) == 0);
        GridView grid = page(exam);
        // Tapping the blank first cell starts nothing, while day 1 of the same page still opens
        // the measurement page.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        click(exam, 1);
        assertEquals(WebviewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aMissingCompanionAppIsOfferedForDownload() throws Exception {
        PhysicalExamActivity exam = Robolectric.buildActivity(PhysicalExamActivity.class).setup().get();
        // The companion package is not installed, so the tap asks first, and its left button
        // accepts.
        exam.findViewById(R.id.tv_device_test).performClick();
        CommonDialog ask = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals("您还没有安装健康测量应用，是否下载安装？", text(ask.getWindow().getDecorView(), R.id.id_dialog_content));
        ask.findViewById(R.id.id_dialog_btn_left).performClick();
        // the upgrade service offers app 10; taking it downloads the package and installs it
        DialogBox offer = until(() -> ShadowDialog.getLatestDialog() instanceof DialogBox
                ? (DialogBox) ShadowDialog.getLatestDialog() : null);
        // The offer was found by a supplier that yields null until the newest dialog is a
        // DialogBox; until returns that dialog.
        assertTrue(offer.isShowing());
        offer.getBtnPos().performClick();
        // Accepting starts an ACTION_VIEW intent whose data path is the downloaded file, and its
        // bytes must equal the package file under Cloud.DATA.
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertArrayEquals(Files.readAllBytes(new File(Cloud.DATA, "upgrade/health.apk").toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void anInstalledCompanionStartsWithTheSavedLoginAndNoProjectCodeIsToldSo() throws Exception {
        // A package with the companion's name is registered with the shadow package manager, so
        // the tab finds it installed.
        PackageInfo mhub = new PackageInfo();
        mhub.packageName = "com.calvidor.mhub2";
        mhub.applicationInfo = new ApplicationInfo();
        mhub.applicationInfo.packageName = mhub.packageName;
        shadowOf(app.getPackageManager()).installPackage(mhub);
        PhysicalExamActivity exam = Robolectric.buildActivity(PhysicalExamActivity.class).setup().get();
        exam.findViewById(R.id.tv_device_test).performClick();
        // The companion's LoadingActivity is started with the login credentials and the measure
        // start screen as extras.
        Intent started = nextStarted();
        assertEquals("com.calvidor.mhub2.LoadingActivity", started.getComponent().getClassName());
        assertEquals("zhangsan", started.getStringExtra("username"));
        assertEquals("123456", started.getStringExtra("password"));
        assertEquals("measure", started.getStringExtra("startActivityName"));

        // With the package removed and the project code set to the empty string, accepting the
        // download ends in a toast.
        shadowOf(app.getPackageManager()).removePackage("com.calvidor.mhub2");
        ToolHelp.getInstance(app).getHospitalInfo().setProjectCode("");
        exam.findViewById(R.id.tv_device_test).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.id_dialog_btn_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("该医院暂未配置健康测量应用", ShadowToast.getTextOfLatestToast());
    }

    private static CalvidorCalendar cal(PhysicalExamActivity exam) {
        return (CalvidorCalendar) exam.findViewById(R.id.id_calendar);
    }

    /** Stores a measurement as the message service stores a pushed archive. */
    private void push(long id, int type, String time) {
        JSONObject archive = new JSONObject();
        archive.put("ArchiveId", id);
        archive.put("PatientId", MEMBER);
        // The title is the app's own name for the archive type, as Tools.getArchiveTypeStr gives
        // it.
        archive.put("Title", Tools.getArchiveTypeStr(app, type));
        archive.put("ArchiveType", type);
        archive.put("ArchiveTime", time);
        // The JSON is parsed with the logged-in hospital's id before MsgSummaryManager saves it.
        new MsgSummaryManager(app).saveMsgSummary(NethospitalUtil.parseJosnPushMessage(app, archive.toJSONString(),
                ToolHelp.getInstance(app).getHospitalInfo().getHospitalID()));
    }

    /** The grid of the month page shown. */
    private static GridView page(PhysicalExamActivity exam) {
        ViewPager pager = (ViewPager) exam.findViewById(R.id.id_vp);
        // The adapter's fragments are read through its private mFragments field, so renaming that
        // field breaks every helper built on page.
        List<Fragment> pages = ReflectionHelpers.getField(pager.getAdapter(), "mFragments");
        // The current item selects the fragment of the month on show, and its id_grv grid holds
        // the day cells.
        return (GridView) pages.get(pager.getCurrentItem()).getView().findViewById(R.id.id_grv);
    }

    /** The number of blank leading cells of the month page shown. */
    private static int leading(PhysicalExamActivity exam) throws Exception {
        CalvidorCalendar cld = cal(exam);
        // The blank cells are the week value CalendarUtils gives for the month, with 7 read as 0.
        // A value of 3 puts day 1 at position 3, and a value of 7 puts it at 0.
        int week = CalendarUtils.getWeek(cld.getCurrentYear(), cld.getCurrentMonth());
        return week == 7 ? 0 : week;
    }

    private static View cell(PhysicalExamActivity exam, int day) throws Exception {
        GridView grid = page(exam);
        // Days are 1-based, so the position is leading + day - 1; with 3 blanks, day 5 sits at 7.
        // The adapter makes a fresh view on each call.
        return grid.getAdapter().getView(leading(exam) + day - 1, null, grid);
    }

    private static void click(PhysicalExamActivity exam, int day) throws Exception {
        GridView grid = page(exam);
        int position = leading(exam) + day - 1;
        // The click passes a fresh cell view, with the computed position used as both position and
        // id.
        grid.performItemClick(cell(exam, day), position, position);
    }

    private static float progress(PhysicalExamActivity exam) {
        // Reads the circle view's private mProgress field, which is 0.5 for 2 of 4 above.
        return ReflectionHelpers.getField(exam.findViewById(R.id.circleview), "mProgress");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
