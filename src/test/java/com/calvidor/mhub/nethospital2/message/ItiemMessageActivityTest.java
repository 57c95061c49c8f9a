/*
 * Drives ItiemMessageActivity, the message detail page, from an intent carrying the title, time,
 * content and source id and type, and checks that a reply typed there reaches the platform's
 * consultation store. Each test starts a fresh Cloud server and points WEB_ADDRESS at it, and the
 * login comes from NetHospitalMainActivityTest.loggedInMain. The second test opens four doctor
 * pages, checks that each layout's first view shows the expected title, and checks that destroying
 * a page drops it from the application's list of open activities.
 */
package com.calvidor.mhub.nethospital2.message;

import static com.calvidor.mhub.nethospital2.NetHospitalMainActivityTest.MEMBER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.AppRun;
import com.calvidor.mhub.nethospital2.NetHospitalMainActivityTest;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.TabShadows;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import hospitalcloud.Cloud;
import hospitalcloud.Consultations;
import hospitalcloud.PlatformServer;

/** A message's detail page, started by an intent, and the doctor pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.FirstTabStarted.class, TabShadows.NoSdkSandbox.class})
public class ItiemMessageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        // This must run before any screen is built, because the app reads this static base address
        // for its requests.
        NethospitalConsts.WEB_ADDRESS = server.base();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aReplyIsStoredByThePlatformAndAnEmptyOneRefused() throws Exception {
        // The reply is stored under the logged-in member, MEMBER, so the login has to happen
        // before the page is built.
        NetHospitalMainActivityTest.loggedInMain();
        Intent intent = new Intent(app, ItiemMessageActivity.class);
        intent.putExtra("title", "问诊回复");
        intent.putExtra("time", "2024-03-02 15:30");
        intent.putExtra("context", "王医生回复：血压控制良好，请继续按时服药。");
        intent.putExtra("desinfo", "");
        intent.putExtra("LinkText", "");
        // SrcDataPKID travels as a string, yet the platform stores the int 1002; SrcTypeId travels
        // as an int.
        intent.putExtra("SrcDataPKID", "1002");
        intent.putExtra("SrcTypeId", 2);
        ItiemMessageActivity page = Robolectric.buildActivity(ItiemMessageActivity.class, intent).setup().get();
        ListView list = page.findViewById(R.id.listview_context);
        // The content from the intent's "context" extra is shown as the first row of the list.
        assertEquals("王医生回复：血压控制良好，请继续按时服药。",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_contentMessage)).getText().toString());

        EditText input = page.findViewById(R.id.et_sendmessage);
        // Text made only of spaces counts as empty, so the send button stays disabled.
        input.setText("   ");
        assertFalse(page.findViewById(R.id.btn_send).isEnabled());

        input.setText(" 好的，谢谢医生 ");
        // toastOf runs the block and returns the text of the toast it raised, which here is the
        // upload-success string.
        assertEquals(app.getString(R.string.upload_success), AppRun.toastOf(() -> {
            page.findViewById(R.id.btn_send).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the page sends a second later
            return null;
        }));
        JSONArray replies = Consultations.all(server);
        assertEquals(1, replies.size());
        JSONObject reply = replies.getJSONObject(0);
        // The spaces around the text are trimmed before sending, and the input is cleared once the
        // send succeeds.
        assertEquals("好的，谢谢医生", reply.getString("Content"));
        assertEquals(MEMBER, reply.getIntValue("PatientID"));
        assertEquals(1002, reply.getIntValue("SrcDataPKID"));
        assertEquals(2, reply.getIntValue("SrcTypeId"));
        assertEquals("", input.getText().toString());
    }

    @Test
    public void theDoctorPagesOpenWithTheirLayouts() {
        // pages and titles are parallel arrays: entry i of one pairs with entry i of the other, so
        // both must change together.
        Class<?>[] pages = {CheckupActivity.class, RemindDoctorActivity.class, RevertDoctorActivity.class, SmallHutActivity.class};
        int[] titles = {R.string.persionhealth_item_checkupinfo, R.string.main_tab_str_doctoradvise, R.string.revert,
                R.string.main_tab_str_doctoradvise};
        for (int i = 0; i < pages.length; i++) {
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(pages[i].asSubclass(Activity.class)).setup();
            Activity page = opened.get();
            ViewGroup content = page.findViewById(android.R.id.content);
            // The title is the first child of the content's first child, so this relies on each
            // layout starting with its title TextView.
            TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
            assertEquals(app.getString(titles[i]), title.getText().toString());
            opened.destroy(); // closed, it leaves the app's open pages
            // removeActivity returns false because destroy has already removed the page from the
            // application's list.
            assertFalse(((NetHospitalBaseApplication) app).removeActivity(page));
        }
    }
}
