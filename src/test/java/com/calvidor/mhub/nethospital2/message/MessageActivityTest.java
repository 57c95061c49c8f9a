/*
 * Exercises MessageActivity, the message list for one function, reached from the main screen's
 * message tab, against a Cloud server. functionsWithMessages logs in, starts MessageService, waits
 * for the four history messages to be stored unread, pushes a fifth through Messages and waits
 * again, then returns the tab's function list. Each test then opens functions by list position.
 * The tests cover marking messages read on the platform and locally, a broadcast that does not
 * reload once the member is cleared, receiver removal on destroy, search, a grouping choice that
 * persists across openings, opening a message's web page, and the empty state.
 */
package com.calvidor.mhub.nethospital2.message;

import static com.calvidor.mhub.nethospital2.NetHospitalMainActivityTest.MEMBER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.AppRun;
import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital2.NetHospitalMainActivityTest;
import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.TabShadows;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import hospitalcloud.Cloud;
import hospitalcloud.Messages;
import hospitalcloud.PlatformServer;

/** A function's message list, opened from the message tab after login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.FirstTabStarted.class, TabShadows.NoSdkSandbox.class})
public class MessageActivityTest {
    private PlatformServer server;
    // Kept so that tearDown can destroy the service the helper started; it stays null if a test
    // never reaches the helper.
    private ServiceController<MessageService> service;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        NethospitalConsts.WEB_ADDRESS = server.base();
    }

    @After
    public void tearDown() {
        // The service is destroyed before the server it talks to is stopped.
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    /** Logged in, with the history stored and a blood sugar pushed; the message tab's list of functions. */
    private ListView functionsWithMessages() throws Exception {
        NetHospitalMainActivity main = NetHospitalMainActivityTest.loggedInMain();
        service = NetHospitalMainActivityTest.startedService();
        // Waiting for all four history messages before pushing makes the count after the push
        // exactly five.
        AppRun.until(() -> NetHospitalMainActivityTest.storedUnread() == 4);
        JSONObject archive = new JSONObject();
        archive.put("ArchiveId", 1006);
        archive.put("PatientId", MEMBER);
        archive.put("Title", "血糖");
        archive.put("Description", "空腹血糖5.6mmol/L，正常");
        // The title is what the later search matches, and ViewUrl is the path that is later opened
        // under the hospital's site.
        archive.put("ArchiveType", 16);
        archive.put("ArchiveTime", "2024-03-06 07:30:00");
        archive.put("ViewUrl", "/Medical/Sign/Detail?ArchiveId=1006");
        Messages.of(server).push(archive);
        AppRun.until(() -> NetHospitalMainActivityTest.storedUnread() == 5);
        // The list sits in the embedded tab activity registered as "doctoradvise" in the main
        // screen's LocalActivityManager.
        return main.getLocalActivityManager().getActivity("doctoradvise").findViewById(R.id.doctoradvise_listview);
    }

    /** Opens the function at that position of the message tab. */
    private static MessageActivity open(ListView functions, int position) throws Exception {
        // The item click only records the started intent; startNext then builds the
        // MessageActivity from it.
        shadowOf(functions).performItemClick(position);
        return AppRun.startNext(MessageActivity.class);
    }

    @Test
    public void markingReadClearsTheCountOnThePlatformAndLocally() throws Exception {
        ListView functions = functionsWithMessages();
        Messages messages = Messages.of(server);

        // 体征测量: the pushed blood sugar and the blood pressure of the history, each with its result
        MessageActivity list = open(functions, 3);
        ListView rows = list.findViewById(R.id.list_message);
        // Position 3 holds two rows, the pushed reading and one history reading; row 1 shows that
        // reading's result text.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("偏高", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.message_item_result)).getText().toString());

        // A long press enters edit mode, select-all marks both rows, and mark-as-read sends them
        // to the platform.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        list.findViewById(R.id.btn_message_all_check).performClick();
        list.findViewById(R.id.btn_message_remark).performClick();
        // The platform count drops from 5 to 3, the two rows of this function, and the locally
        // stored count must agree with it.
        AppRun.until(() -> messages.unread(MEMBER) == 3);
        assertEquals(3, NetHospitalMainActivityTest.storedUnread());
        for (int i = 0; i < 2; i++) {
            // The unread marker turns INVISIBLE rather than GONE, so each row keeps its layout.
            assertEquals(View.INVISIBLE, rows.getAdapter().getView(i, null, rows).findViewById(R.id.message_item_notreadimg).getVisibility());
        }
        assertEquals(View.VISIBLE, list.findViewById(R.id.et_search).getVisibility()); // edit mode ended
    }

    @Test
    public void aPageWithoutItsMemberOrHospitalStaysAndAClosedOneLetsGo() throws Exception {
        ListView functions = functionsWithMessages();
        shadowOf(functions).performItemClick(3);
        // The page is built from the started intent so the test holds its controller and can
        // destroy it later.
        ActivityController<MessageActivity> page = Robolectric.buildActivity(MessageActivity.class, AppRun.nextStarted()).setup();
        ListView rows = page.get().findViewById(R.id.list_message);
        NetHospitalMainApplication app = (NetHospitalMainApplication) page.get().getApplication();
        // With the member cleared, the broadcast below must leave the list at two rows instead of
        // reloading it.
        ToolHelp.getInstance(app).setUserInfo(null); // the hospital still bound
        // This action must equal the one MsgBroadCastReceiver listens for, or the step proves
        // nothing.
        app.sendBroadcast(new Intent("MessageService.RcvMsg"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows.getAdapter().getCount());

        page.destroy();
        // After destroy, none of the registered receivers may be a MsgBroadCastReceiver, since one
        // left behind would keep acting for a closed page.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.getBroadcastReceiver() instanceof MessageActivity.MsgBroadCastReceiver);
        }
        assertFalse(app.removeActivity(page.get()));

        // no hospital: 我的服务's button has no consultation page to open
        ToolHelp.getInstance(app).setHospitalInfo(null);
        MessageActivity service = open(functions, 0);
        // With hospital info null, clicking the consultation button starts no activity.
        service.findViewById(R.id.btn_interrogation).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theListSearchesGroupsAsLastChosenOpensAPageAndTellsWhenEmpty() throws Exception {
        ListView functions = functionsWithMessages();
        MessageActivity list = open(functions, 3);
        ListView rows = list.findViewById(R.id.list_message);
        EditText search = list.findViewById(R.id.et_search);
        search.setText("血糖");
        // The search filters the rows by text, and clearing it restores both rows.
        assertEquals(1, rows.getAdapter().getCount());
        search.setText("");
        assertEquals(2, rows.getAdapter().getCount());

        // grouped by type, a choice the next opening keeps
        list.findViewById(R.id.btn_type).performClick();
        // Finishing and reopening the page shows that the grouping choice is saved, not kept in
        // the page.
        list.finish();
        list = open(functions, 3);
        rows = list.findViewById(R.id.list_message);
        assertEquals(2, rows.getAdapter().getCount());
        // In grouped mode each type shows as one row, with its message count in parentheses.
        assertEquals("血糖(1)", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.message_item_title)).getText().toString());
        search = list.findViewById(R.id.et_search);
        search.setText("血糖"); // with no group open, the search finds the messages themselves
        assertEquals(1, rows.getAdapter().getCount());
        search.setText("");
        // The first click opens the group and sets the header; the second click, on the group's
        // first message, starts the web page.
        shadowOf(rows).performItemClick(0);
        assertEquals("消息[血糖]", ((TextView) list.findViewById(R.id.myMessage)).getText().toString());
        shadowOf(rows).performItemClick(0);
        Intent page = AppRun.nextStarted();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        // The URL is the server base plus /h1 and the message's ViewUrl, with a MeasureTime
        // parameter appended.
        assertTrue(page.getStringExtra("url").startsWith(server.base() + "/h1/Medical/Sign/Detail?ArchiveId=1006&MeasureTime="));
        AppRun.until(() -> Messages.of(server).unread(MEMBER) == 4); // read on the platform (1433)

        // 我的报告 has no message yet
        list = open(functions, 2);
        // Position 2 has no messages, so the empty view shows the tips_nodata_5 text.
        assertEquals(View.VISIBLE, list.findViewById(R.id.page_message_nodata_view).getVisibility());
        assertEquals(list.getString(R.string.tips_nodata_5), ((TextView) list.findViewById(R.id.txt_tips_nodata)).getText().toString());
    }
}
