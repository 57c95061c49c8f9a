/*
 * Drives the More page with Robolectric against the test platform that the logged-in fixture runs.
 * Each test opens the page from the space tab's more row and taps its rows, then follows the
 * activities those taps start through AppRun. The first test checks the version line, the upgrade
 * offer, the four-page guide and the contact page, which it fetches over HTTP. The second checks
 * that empty feedback is refused, that an offline send is refused, and what record the platform
 * receives. The static NetHospitalMainActivity.NewVersion is shared between tests: setUp clears it
 * and the first test sets it, and its value decides whether the version row offers an upgrade.
 */
package com.calvidor.mhub.nethospital2.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.AppRun;
import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.ViewPagerMainActivity;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpgradeEntity;
import com.calvidor.mhub.nethospital2.space.LoggedIn;
import com.calvidor.mhub.nethospital2.space.MyNewSpaceActivity;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import hospitalcloud.Profiles;

/** The More page (from the space tab), its guide and feedback. */
@RunWith(RobolectricTestRunner.class)
public class MyMoreActivityTest {
    /**
     * A fresh logged-in fixture is made for each test; the tests use its server, site address and
     * application context.
     */
    private LoggedIn app;

    @Before
    public void setUp() throws Exception {
        app = new LoggedIn().logIn();
        // The field is static and survives from one test to the next in the same JVM, so it is
        // cleared here because the first test sets it to 9.0.0.0.
        NetHospitalMainActivity.NewVersion = ""; // the start found no newer version
    }

    @After
    public void tearDown() {
        // @After runs whether a test passes or fails, so the fixture's platform server is stopped
        // every time.
        app.server.stop();
    }

    @Test
    public void theMorePageShowsTheVersionOffersAnUpgradeAndOpensTheGuideAndContactPage() throws Exception {
        // With NewVersion empty, the page reports that it is up to date, and tapping the version
        // row opens no dialog, so getLatestDialog stays null.
        MyMoreActivity more = openMore();
        assertEquals("当前版本:1.0.0.0", text(more, R.id.id_space_txtVersion));
        assertEquals("已是最新版本", text(more, R.id.id_space_txtVerContext));
        more.findViewById(R.id.id_space_versions_text).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // the guide: four pages, the last one's button closes it
        more.findViewById(R.id.rl_user_explain).performClick();
        ViewPagerMainActivity guide = AppRun.startNext(ViewPagerMainActivity.class);
        ViewPager pages = (ViewPager) guide.findViewById(R.id.guidePages);
        assertEquals(4, pages.getAdapter().getCount());
        // The activate button is hidden on the first page and must appear only on the last one,
        // which is index 3 of 4.
        assertEquals(View.GONE, guide.findViewById(R.id.btn_activate).getVisibility());
        pages.setCurrentItem(3);
        // Idling the main looper runs the pending layout work, so the pager has built page 3
        // before its child view is read.
        shadowOf(Looper.getMainLooper()).idle();
        View last = pages.getChildAt(pages.getChildCount() - 1);
        assertEquals(View.VISIBLE, last.findViewById(R.id.btn_activate).getVisibility());
        last.findViewById(R.id.btn_activate).performClick();
        assertTrue(guide.isFinishing());

        // contact us: the hospital's page
        more.findViewById(R.id.rl_lianxi).performClick();
        Intent contact = AppRun.nextStarted();
        assertEquals(WebviewActivity.class.getName(), contact.getComponent().getClassName());
        // The link is the site base plus /Home/ContactUs; fetching it from the running server
        // proves that the address resolves to the contact page and not just that the string was
        // built.
        assertEquals(app.site() + "/Home/ContactUs", contact.getStringExtra("url"));
        try (InputStream page = new URL(contact.getStringExtra("url")).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>联系我们</h1>"));
        }

        // a newer version found by the start's check: shown, and its upgrade offered
        UpgradeEntity latest = new UpgradeEntity();
        latest.setName("网络医院");
        latest.setVersion("9.0.0.0");
        latest.setFileSize(2048);
        // Both the static version and the application's upgrade entity are set before a new page
        // is opened, because the earlier page was built with the empty value.
        NetHospitalMainActivity.NewVersion = latest.getVersion();
        ((NetHospitalMainApplication) app.ctx).setPfUpgradeInfo(latest);
        more = openMore();
        // This text uses a full-width colon, unlike the ASCII colon in the current-version line,
        // and both must match exactly.
        assertEquals("最新版本：9.0.0.0", text(more, R.id.id_space_txtVerContext));
        more.findViewById(R.id.id_space_versions_text).performClick();
        // Now that a newer version is known, the same tap shows a DialogBox whose positive button
        // reads pf_upgrade_now.
        DialogBox offer = (DialogBox) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(more.getString(R.string.pf_upgrade_now), offer.getBtnPos().getText().toString());
    }

    @Test
    public void feedbackReachesThePlatformAndAnEmptyOneIsRefused() throws Exception {
        openMore().findViewById(R.id.rl_feedback).performClick();
        More_FeedBackActivity feedback = AppRun.startNext(More_FeedBackActivity.class);
        // Sending with an empty message shows a toast, and the page stays open.
        feedback.findViewById(R.id.btn_sendSuggest).performClick();
        assertEquals("请输入您的建议或投诉", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        // The complaint choice is what the platform later receives as MessageType 1.
        feedback.findViewById(R.id.rb_complaint).performClick();
        ((EditText) feedback.findViewById(R.id.et_suggestMessage)).setText("挂号窗口排队太久");
        // offline: told so, with no progress dialog left open
        ConnectivityManager network = (ConnectivityManager) app.ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be restored after the offline attempt.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        feedback.findViewById(R.id.btn_sendSuggest).performClick();
        assertEquals(feedback.getString(R.string.there_is_no_available_network), ShadowToast.getTextOfLatestToast());
        // This assumes a dialog was shown during the tap; if none was, getLatestDialog returns
        // null and this line throws.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(network).setActiveNetworkInfo(connected);
        feedback.findViewById(R.id.btn_sendSuggest).performClick();
        // The send runs asynchronously, so the test waits until the page finishes itself before
        // reading the toast.
        AppRun.until(feedback::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        List<JSONObject> received = Profiles.feedback(app.server);
        // Exactly one record shows that the offline tap sent nothing to the platform.
        assertEquals(1, received.size());
        assertEquals(LoggedIn.MEMBER, received.get(0).getIntValue("PatientID"));
        assertEquals("张三", received.get(0).getString("PatientName"));
        assertEquals(1, received.get(0).getIntValue("MessageType")); // complaint
        assertEquals(3, received.get(0).getIntValue("SuggestionType"));
        assertEquals("挂号窗口排队太久", received.get(0).getString("SuggestionContent"));
    }

    /** The space tab's "more" row. */
    private MyMoreActivity openMore() throws Exception {
        // setup() takes the space activity through create, start and resume before the row is
        // clicked; a new one is built on each call, so openMore can run twice in one test.
        MyNewSpaceActivity space = Robolectric.buildActivity(MyNewSpaceActivity.class).setup().get();
        space.findViewById(R.id.id_space_more_text).performClick();
        return AppRun.startNext(MyMoreActivity.class);
    }

    /**
     * The view is cast to TextView, so an id that is missing or points at another kind of view
     * makes the test throw here.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
