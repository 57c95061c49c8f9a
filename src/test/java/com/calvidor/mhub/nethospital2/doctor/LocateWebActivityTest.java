/*
 * Gives the shadow LocationManager a fixed network location and opens LocateWebActivity on the
 * hospital site's Around/Hospital page. The WebView should load only after the location is added
 * as Ix (longitude) and Iy (latitude), and the title bar's right button should switch to the Map
 * variant of the same path. Each URL that is loaded is also fetched from the local server, which
 * must answer 200. Finally, the JavaScript bridge named "android" is checked: it is removed for a
 * foreign link and set again for the site's own pages.
 */
package com.calvidor.mhub.nethospital2.doctor;

import static com.calvidor.mhub.nethospital2.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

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

/** The location page: the address it loads carries where the device is. */
@RunWith(RobolectricTestRunner.class)
public class LocateWebActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        // Each test logs member 10001 in against its own server, and the site address is taken
        // from ToolHelp's hospital info.
        Member.logIn(server, 10001);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void thePageUrlCarriesTheLocationTheDeviceKnows() throws Exception {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLongitude(120.16);
        here.setLatitude(30.27);
        // The fix carries the current time rather than zero, so it counts as a recent location.
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled first, and then the fix is simulated on it.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).simulateLocation(here);

        String around = ToolHelp.getInstance(app).getHospitalInfo().getMobileSiteUrl() + "/Medical/Around/Hospital";
        LocateWebActivity locate = Robolectric.buildActivity(LocateWebActivity.class,
                new Intent(app, LocateWebActivity.class).putExtra("url", around)).setup().get();
        WebView web = (WebView) locate.findViewById(R.id.webview);
        locate.findViewById(R.id.btn_titlebar_right).performClick(); // before the map's address is known: nothing
        // No address has been loaded into the WebView yet.
        assertNull(shadowOf(web).getLastLoadedUrl());
        String url = until(() -> shadowOf(web).getLastLoadedUrl()); // after the page's 10 s wait
        // Longitude comes first as Ix and latitude second as Iy, both written exactly as they were
        // set: ?Ix=120.16&Iy=30.27.
        assertEquals(around + "?Ix=120.16&Iy=30.27", url);
        assertEquals(200, HealthyActivityTest.status(url));

        // the map button: the same place on the map page
        locate.findViewById(R.id.btn_titlebar_right).performClick();
        // The click's page load only happens once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // "Map" goes onto the end of the path, before the query:
        // .../Around/HospitalMap?Ix=120.16&Iy=30.27.
        assertEquals(around + "Map?Ix=120.16&Iy=30.27", shadowOf(web).getLastLoadedUrl());
        assertEquals(200, HealthyActivityTest.status(shadowOf(web).getLastLoadedUrl()));

        // a link to another site opens here without the page bridge; the site's pages have it again
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/");
        // After a link to another host, no object is bound under the name "android".
        assertNull(shadowOf(web).getJavascriptInterface("android"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, around);
        // The object bound under "android" is the activity itself.
        assertSame(locate, shadowOf(web).getJavascriptInterface("android"));
    }
}
