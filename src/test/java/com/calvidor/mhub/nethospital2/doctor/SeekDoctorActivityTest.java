/*
 * Checks the find-a-doctor list, which fills after the identity zip arrives and then holds three
 * entries. Entry 2 opens the site's HospitalMap page with a fromapp flag. Entry 1 starts a
 * companion app's LoadingActivity, passing the function name and the username. The companion
 * package is registered with the shadow package manager before the activity is built, so the app
 * finds it installed.
 */
package com.calvidor.mhub.nethospital2.doctor;

import static com.calvidor.mhub.nethospital2.AppRun.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.calvidor.mhub.nethospital2.Member;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.health.HealthyActivityTest;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hospitalcloud.Cloud;
import hospitalcloud.PlatformServer;

/** The find-a-doctor function list from the hospital's JyFunList.xml: pages and the companion app. */
@RunWith(RobolectricTestRunner.class)
public class SeekDoctorActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        Member.logIn(server, 10001);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aPageEntryOpensItsPageAndAnAppEntryStartsTheCompanion() throws Exception {
        PackageInfo mhub = new PackageInfo();
        mhub.packageName = "com.calvidor.mhub3";
        mhub.applicationInfo = new ApplicationInfo();
        mhub.applicationInfo.packageName = mhub.packageName;
        // The package name is set on both the PackageInfo and its ApplicationInfo, so the
        // companion is found under com.calvidor.mhub3.
        shadowOf(app.getPackageManager()).installPackage(mhub);
        SeekDoctorActivity seek = Robolectric.buildActivity(SeekDoctorActivity.class).setup().get();
        ListView list = (ListView) seek.findViewById(R.id.list_seekdoctor);
        // The activity is built before the zip is downloaded, so the three entries show that it
        // reloads when the download-over broadcast arrives.
        HealthyActivityTest.downloadIdentityZip(app);
        assertEquals(3, list.getAdapter().getCount());

        assertEquals("周边医院", HealthyActivityTest.title(list, 2, R.id.seekdoctor_item_title));
        HealthyActivityTest.click(list, 2);
        // nextStarted yields the intent of the page that was started, and the address is in its
        // url extra.
        String url = nextStarted().getStringExtra("url");
        assertEquals(ToolHelp.getInstance(app).getHospitalInfo().getMobileSiteUrl() + "/Medical/Around/HospitalMap?fromapp", url);
        assertEquals(200, HealthyActivityTest.status(url));

        HealthyActivityTest.click(list, 1); // 移动支付
        Intent started = nextStarted();
        // The class started is inside the companion package, not inside this app.
        assertEquals("com.calvidor.mhub3.LoadingActivity", started.getComponent().getClassName());
        assertEquals("mobilepayment", started.getStringExtra("startActivityName"));
        // The username expected here is the one for the member logged in during setUp.
        assertEquals("zhangsan", started.getStringExtra("username"));
    }
}
