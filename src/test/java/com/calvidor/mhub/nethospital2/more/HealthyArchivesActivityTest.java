/*
 * Checks that the health-record list and the doctors' reports list each open a web page for a
 * tapped row, under Robolectric with a member logged in on a fresh platform server. Setup logs
 * member 10001 in and keeps the hospital's mobile site URL, which every expected page URL is built
 * on. open() builds and sets up a screen and returns its list. status() asks the shared
 * HealthyActivityTest helper for the HTTP status of the URL that a started intent names.
 */
package com.calvidor.mhub.nethospital2.more;

import static com.calvidor.mhub.nethospital2.AppRun.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.Member;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.health.HealthyActivityTest;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hospitalcloud.Cloud;
import hospitalcloud.PlatformServer;

/** The health record lists from the shipped HealthyArchives.xml and DoctorReport.xml. */
@RunWith(RobolectricTestRunner.class)
public class HealthyArchivesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;
    private String site;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        Member.logIn(server, 10001);
        // Read after the login so that it comes from the hospital the login stored; every expected
        // page URL starts with it.
        site = ToolHelp.getInstance(app).getHospitalInfo().getMobileSiteUrl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aRecordListRowOpensItsPage() throws Exception {
        ListView list = open(HealthyArchivesActivity.class);
        // The record list holds six rows.
        assertEquals(6, list.getAdapter().getCount());
        // Row 1 is built straight from the adapter, so its title and icon can be checked without a
        // layout pass.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("门诊病历", ((TextView) row.findViewById(R.id.id_item_listview_physical_exam_title)).getText().toString());
        // The icon is checked by the resource it was created from, not by comparing pixels.
        assertEquals(R.drawable.jkda_menzhen, shadowOf(((ImageView) row.findViewById(R.id.id_item_listview_physical_exam_img))
                .getDrawable()).getCreatedFromResId());
        // Position and id are both 1, matching the row built above.
        list.performItemClick(row, 1, 1);
        Intent page = nextStarted();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        // The row's page is its path on the site with ?fromapp appended.
        assertEquals(site + "/Health/Archives/OutpatientRecords?fromapp", page.getStringExtra("url"));
        // The URL must also be answered with 200 by the server, not only be well formed.
        assertEquals(200, status(page));

        // the doctors' reports list does the same from DoctorReport.xml
        list = open(DoctorReportActivity.class);
        // Row 2 of the reports list opens the exam reports page.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        page = nextStarted();
        assertEquals(site + "/Health/Archives/ExamReports?fromapp", page.getStringExtra("url"));
        assertEquals(200, status(page));
    }

    private ListView open(Class<? extends Activity> screen) {
        // setup() takes the screen through create, start and resume, so its list is filled when it
        // is returned; both screens use the same list id.
        return (ListView) Robolectric.buildActivity(screen).setup().get().findViewById(R.id.id_healthy_archives_lv);
    }

    private static int status(Intent page) throws Exception {
        return HealthyActivityTest.status(page.getStringExtra("url"));
    }
}
