/*
 * Runs the main screen after a real login through the login screen, against a per-test server,
 * with TabShadows applied to the first tab and to the SDK sandbox. loggedInMain, startedService
 * and storedUnread are public static so that other tests can reuse them. The tests follow pushed
 * messages through the service into the store, the tab badge and notifications; a batch upload of
 * page visits; and a stored push that is not JSON. tearDown destroys any started service before it
 * stops the server.
 */
package com.calvidor.mhub.nethospital2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.doctoradvised.DoctorAdviseActivity;
import com.calvidor.mhub.nethospital2.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.message.MessageActivity;
import com.calvidor.mhub.nethospital2.message.MessageService;
import com.calvidor.mhub.nethospital2.more.LoadHealthCenterActivityTest;
import com.calvidor.mhub.nethospital2.more.MySubscriptionActivity;
import com.calvidor.mhub.nethospital2.util.NetHospitalMessageManager;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import hospitalcloud.Cloud;
import hospitalcloud.Messages;
import hospitalcloud.PlatformServer;
import hospitalcloud.Visits;

/** The main screen after a member's login, with the push service its message tab starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.FirstTabStarted.class, TabShadows.NoSdkSandbox.class})
public class NetHospitalMainActivityTest {
    // The hospital and member IDs of the account the server's data logs in with; stored messages
    // are keyed by this pair.
    public static final int HOSPITAL = 1001;
    public static final int MEMBER = 10001;
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;
    // Set only by the tests that start the push service; stays null otherwise, hence the check in
    // tearDown.
    private ServiceController<MessageService> service;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        NethospitalConsts.WEB_ADDRESS = server.base();
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Destroyed before the server stops, so the service drops its connection while the
            // server is still up.
            service.destroy();
        }
        server.stop();
    }

    /** The member zhangsan logged in through the app, on the main screen the login opens. */
    public static NetHospitalMainActivity loggedInMain() throws Exception {
        // Keyed by MEMBER, so it must match the ID the login below produces.
        Util.setUserFirstLogin(MEMBER, false, RuntimeEnvironment.getApplication()); // subscriptions chosen before
        LoadHealthCenterActivityTest.loggedIn("zhangsan", "123456");
        Robolectric.buildActivity(MySubscriptionActivity.class).setup();
        return AppRun.startNext(NetHospitalMainActivity.class);
    }

    /** Starts the push service the main screen's message tab asks for, as Android would. */
    public static ServiceController<MessageService> startedService() throws Exception {
        // Waits until the app has asked for a service, then checks that it is MessageService.
        Intent intent = AppRun.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(MessageService.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not run services by itself; create() and startCommand with flags 0 and
        // start ID 1 deliver the start as the system would.
        return Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
    }

    public static long storedUnread() {
        // Counts the unread summaries stored for this hospital and member pair.
        return new MsgSummaryManager(RuntimeEnvironment.getApplication()).countMsgSummaryNotRead(HOSPITAL, MEMBER);
    }

    @Test
    public void afterLoginTheServiceStoresTheHistoryAndAPushAndTheMessageTabCountsThem() throws Exception {
        NetHospitalMainActivity main = loggedInMain();
        // The message tab is the embedded activity registered under "doctoradvise"; its list is
        // clicked further down.
        DoctorAdviseActivity tab = (DoctorAdviseActivity) main.getLocalActivityManager().getActivity("doctoradvise");
        service = startedService();
        Messages messages = Messages.of(server);
        // Waits until the server sees the member connected, so the pushes below have a receiver.
        AppRun.until(() -> messages.online(MEMBER));
        AppRun.until(() -> storedUnread() == 4); // the member's history in archives.json

        // the silent re-login of the hidden login page
        assertEquals("会员张三" + app.getString(R.string.healthcareload_page_bindmsg_one),
                AppRun.toastOf(() -> {
                    // Replays the hidden login page's JavaScript callback and captures the toast
                    // it raises.
                    AppRun.playLoginPage(main, "webView", "GetLoginJsNotify");
                    return null;
                }));

        JSONObject archive = new JSONObject();
        archive.put("ArchiveId", 1005);
        archive.put("PatientId", MEMBER);
        archive.put("Title", "问诊回复");
        archive.put("Description", "李医生回复：检查结果正常。");
        archive.put("ArchiveType", 2);
        archive.put("ArchiveTime", "2024-03-05 16:20:00");
        archive.put("ViewUrl", "/Medical/Consult/Detail?ArchiveId=1005");
        messages.push(archive);
        TextView badge = main.findViewById(R.id.main_tab_unread_message);
        // Four stored history messages plus the one push make the badge read 5.
        AppRun.until(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("5"));

        // a friends notice lights the friends tab's dot until the tab is chosen
        JSONObject notice = new JSONObject();
        notice.put("Content", "李四评论了您的动态");
        notice.put("Url", "/Medical/FriendsCircle/FriendsDynamic");
        notice.put("ViewUrl", "/Medical/FriendsCircle/FriendsDynamic");
        messages.notifyFriends(MEMBER, notice);
        TextView dot = main.findViewById(R.id.main_tab_sub_friend_new);
        AppRun.until(() -> dot.getVisibility() == View.VISIBLE);
        ((RadioButton) main.findViewById(R.id.main_tab_friend)).setChecked(true);
        // Choosing the friends tab hides the dot as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, dot.getVisibility());

        // the message tab's consultations list both, newest first, unread
        ListView functions = tab.findViewById(R.id.doctoradvise_listview);
        // Position 1 of the tab's function list opens the consultations message list.
        shadowOf(functions).performItemClick(1);
        MessageActivity list = AppRun.startNext(MessageActivity.class);
        ListView rows = list.findViewById(R.id.list_message);
        // Two rows, the history consultation and the pushed one; row 0 is the push because the
        // newest comes first.
        assertEquals(2, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("李医生回复：检查结果正常。", ((TextView) first.findViewById(R.id.message_item_context)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.message_item_notreadimg).getVisibility());
    }

    @Test
    public void twentyVisitsReachThePlatformAndEmptyTheLocalStore() throws Exception {
        NetHospitalMainActivity main = loggedInMain();
        JSONArray visits = Visits.of(server);
        // The baseline is needed because the login has already uploaded visits stored before it.
        int before = visits.size(); // the login uploads what was stored before it
        ListView functions = main.getLocalActivityManager().getActivity("doctoradvise").findViewById(R.id.doctoradvise_listview);
        shadowOf(functions).performItemClick(0);
        // Built from the started intent with a controller so the test can pause and resume it
        // repeatedly.
        ActivityController<MessageActivity> list = Robolectric.buildActivity(MessageActivity.class, AppRun.nextStarted()).setup();
        // Each pause records one visit, so 19 cycles leave 19 rows stored locally and none
        // uploaded yet.
        for (int i = 0; i < 19; i++) { // each visit of the list is recorded when it is left
            list.pause().resume();
        }
        AppRun.until(() -> pageCount() == 19);
        assertEquals(before, visits.size());

        list.pause();
        // The 20th pause sends the batch: the server gains 20 visits and the local count drops to
        // 0, so the last one is at index before + 19.
        AppRun.until(() -> visits.size() == before + 20 && pageCount() == 0);
        JSONObject visit = visits.getJSONObject(before + 19);
        assertEquals("//app/message", visit.getString("Url"));
        assertEquals(app.getString(R.string.message_page_title), visit.getString("PageTitle"));
        assertEquals(MEMBER, visit.getIntValue("UserId"));
        assertEquals(HOSPITAL, visit.getIntValue("HospitalID"));
    }

    private long pageCount() {
        // The "query/1" path returns the stored row count as the first column of the first row.
        Cursor c = app.getContentResolver().query(Uri.parse("content://com.NetHospital.MycContextProvider.page.Demo2/query/1"), null, null, null, null);
        c.moveToFirst();
        long count = c.getLong(0);
        c.close();
        // Closes and clears the provider's static helper after each count, so no database stays
        // open between polls.
        PageMonitorManager.getSqlHelper().close();
        PageMonitorManager.SetSqlHelper(null);
        return count;
    }

    @Test
    public void aStoredPushThatIsNotJsonOpensTheMessageTabAndIsDropped() throws Exception {
        loggedInMain();
        // Stores a plain string under MSG_PUSH where the screen expects JSON.
        NetHospitalMessageManager.saveMessgeJsonString(app, HOSPITAL, MEMBER, "问诊回复", NetHospitalMessageManager.MSG_PUSH);
        AppRun.start(new Intent(app, NetHospitalMainActivity.class));
        // Starting the main screen again consumed the stored push and removed it.
        assertTrue(Util.isNullOrEmpty(NetHospitalMessageManager.getMsgString(app, HOSPITAL, MEMBER, NetHospitalMessageManager.MSG_PUSH)));
    }

    @Test
    public void aPushInTheBackgroundIsNotifiedAndOpenedByTheMainScreenItStarts() throws Exception {
        loggedInMain();
        service = startedService();
        Messages messages = Messages.of(server);
        AppRun.until(() -> messages.online(MEMBER));
        // Reporting the app's process as IMPORTANCE_BACKGROUND makes the push arrive while the app
        // is in the background, which here ends in a notification.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));

        JSONObject archive = new JSONObject();
        archive.put("ArchiveId", 1005);
        archive.put("PatientId", MEMBER);
        archive.put("Title", "问诊回复");
        archive.put("Description", "李医生回复：检查结果正常。");
        archive.put("ArchiveType", 2);
        archive.put("ArchiveTime", "2024-03-05 16:20:00");
        archive.put("ViewUrl", "/Medical/Consult/Detail?ArchiveId=1005");
        messages.push(archive);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the notification manager holds at least one notification, then takes the
        // first one.
        Notification notification = AppRun.until(() -> shadowOf(notifications).getAllNotifications().isEmpty() ? null
                : shadowOf(notifications).getAllNotifications().get(0));
        // The title is a fixed prefix followed by the archive's Title.
        assertEquals("新消息问诊回复", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("李医生回复：检查结果正常。", notification.extras.getString(Notification.EXTRA_TEXT));

        // the notification opens the main screen, which opens the message's page
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NetHospitalMainActivity.class.getName(), open.getComponent().getClassName());
        AppRun.start(open);
        Intent page = AppRun.nextStarted();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        // The page URL joins the server base, the hospital's "/h1" site and the archive's ViewUrl.
        assertEquals(server.base() + "/h1/Medical/Consult/Detail?ArchiveId=1005", page.getStringExtra("url"));
    }
}
