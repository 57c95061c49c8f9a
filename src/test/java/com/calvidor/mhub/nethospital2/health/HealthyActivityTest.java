/*
 * Tests the health function list and provides helpers that other tests share: downloadIdentityZip,
 * title, click and status. The list starts empty, fills with three entries once the identity zip
 * is downloaded and its broadcast is sent, and opens the news page in WebviewActivity. For the
 * companion-app entry it asks first, then offers an upgrade. Each test logs member 10001 in
 * against its own local server.
 */
package com.calvidor.mhub.nethospital2.health;

import static com.calvidor.mhub.nethospital2.AppRun.nextStarted;
import static com.calvidor.mhub.nethospital2.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.Member;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import hospitalcloud.Cloud;
import hospitalcloud.PlatformServer;

/** The health function list from the hospital's HealthFunList.xml. */
@RunWith(RobolectricTestRunner.class)
public class HealthyActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        Member.logIn(server, 10001);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Downloads the hospital's identity zip and tells the screens, as a login does. */
    public static void downloadIdentityZip(Application app) throws Exception {
        // A one-element array lets the handler set the done flag.
        final boolean[] done = new boolean[1];
        // Whatever message DownZipFile sends, the handler broadcasts the DownOver action with the
        // current hospital's id, in the same way the login flow notifies the screens. That
        // broadcast is how the list comes to reload in this test.
        ToolHelp.getInstance(app).DownZipFile(app, 10, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Intent intent = new Intent("NetHospitalMainActivity.IdentityZip.DownOver");
                intent.putExtra("HospitalID", ToolHelp.getInstance(app).getHospitalInfo().getHospitalID());
                app.sendBroadcast(intent);
                done[0] = true;
            }
        });
        until(() -> done[0]);
        // until only waits for the handler. The extra idle lets the broadcast's receivers run
        // before the caller checks any list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String title(ListView list, int position, int id) {
        // Builds a fresh row for the position from the adapter rather than using a laid-out child,
        // so it works without measuring the list.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    public static void click(ListView list, int position) {
        // Passes the freshly built row, with the position used as both the position and the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    public static int status(String url) throws Exception {
        // Only the status code is read, so the page body is never downloaded.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void theListReloadsWithANewIdentityZipAndOpensAnEntrysPage() throws Exception {
        HealthyActivity healthy = Robolectric.buildActivity(HealthyActivity.class).setup().get();
        ListView list = (ListView) healthy.findViewById(R.id.list_healthy);
        // Before the zip arrives there is nothing to list.
        assertEquals(0, list.getAdapter().getCount());
        downloadIdentityZip(app);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("健康资讯", title(list, 1, R.id.healthy_item_title));

        click(list, 1);
        Intent page = nextStarted();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        String site = ToolHelp.getInstance(app).getHospitalInfo().getMobileSiteUrl();
        // The entry opens the site's path with ?fromapp appended, and the server must serve it.
        assertEquals(site + "/Health/News/NewsList?fromapp", page.getStringExtra("url"));
        assertEquals(200, status(page.getStringExtra("url")));

        // 我要测量 is the companion app: missing, it is offered
        click(list, 0);
        DialogBox ask = (DialogBox) ShadowDialog.getLatestDialog();
        ask.getBtnPos().performClick();
        // Waits until a different dialog is the latest one, which is the offer that follows the
        // confirmation.
        DialogBox offer = until(() -> ShadowDialog.getLatestDialog() != ask ? (DialogBox) ShadowDialog.getLatestDialog() : null);
        assertEquals("立即升级", offer.getBtnPos().getText().toString());
    }
}
