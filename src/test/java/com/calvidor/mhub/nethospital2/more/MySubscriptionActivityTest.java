/*
 * Checks the department choice offered at the first login. It starts a test platform server and
 * points the app's WEB_ADDRESS at it, then logs in zhangsan. It opens MySubscriptionActivity while
 * offline, restores the network and taps OK, which loads the departments. Two departments are
 * ticked and OK is tapped again. The test checks that the main activity starts and that the
 * platform stored the chosen ids for member 10001.
 */
package com.calvidor.mhub.nethospital2.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.calvidor.mhub.nethospital2.AppRun;
import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import hospitalcloud.Cloud;
import hospitalcloud.Members;
import hospitalcloud.PlatformServer;
import hospitalcloud.Subscriptions;

/** The departments a member chooses at the first login. */
@RunWith(RobolectricTestRunner.class)
public class MySubscriptionActivityTest {
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        // WEB_ADDRESS is static and is set before any screen is built, so that every request goes
        // to this server.
        NethospitalConsts.WEB_ADDRESS = server.base();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theFirstLoginsChoiceIsStoredByThePlatform() throws Exception {
        LoadHealthCenterActivityTest.loggedIn("zhangsan", "123456");
        // opened offline, the page loads the departments when OK is tapped online
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // The network is off only while the page is created, so the later OK tap online is what
        // loads the department list.
        shadowOf(network).setActiveNetworkInfo(null);
        MySubscriptionActivity page = Robolectric.buildActivity(MySubscriptionActivity.class).setup().get();
        shadowOf(network).setActiveNetworkInfo(connected);
        page.findViewById(R.id.mysubscription_btn_ok).performClick();
        TableLayout table = page.findViewById(R.id.mysubscription);
        // The list loads asynchronously; the test waits until the table has rows.
        AppRun.until(() -> table.getChildCount() > 0);
        List<CheckBox> departments = new ArrayList<CheckBox>();
        for (int i = 0; i < table.getChildCount(); i++) {
            // The department checkbox is the first child of each table row.
            departments.add((CheckBox) ((TableRow) table.getChildAt(i)).getChildAt(0));
        }
        assertEquals(4, departments.size());
        assertEquals("心血管内科", departments.get(0).getText().toString());
        departments.get(0).setChecked(true);
        // The first and third departments are ticked, and the platform must then hold the ids "1"
        // and "3" for them.
        departments.get(2).setChecked(true);
        page.findViewById(R.id.mysubscription_btn_ok).performClick();

        assertEquals(NetHospitalMainActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertEquals(List.of("1", "3"), Subscriptions.subscriptions(Members.of(server).byId(10001)));
    }
}
