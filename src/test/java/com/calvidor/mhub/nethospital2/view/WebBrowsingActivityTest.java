/*
 * Launches the login screen against a fresh platform replacement, clicks its disclaimer link, and
 * builds the started WebBrowsingActivity from the captured intent. It checks the title bar's text,
 * that the web view was asked to load the disclaimer path on this server, that the server returns
 * a page containing the expected text, and that the left title button finishes the screen.
 */
package com.calvidor.mhub.nethospital2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.calvidor.mhub.nethospital2.AppRun;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital2.more.LoadHealthCenterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import hospitalcloud.Cloud;
import hospitalcloud.PlatformServer;

/** The disclaimer that the login screen links to, as the hospital's site serves it. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowsingActivityTest {
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        // WEB_ADDRESS is static and is set before launch, so the app builds its links on this
        // server's base; each test overwrites it with its own server's base.
        NethospitalConsts.WEB_ADDRESS = server.base();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theLoginScreensLinkShowsTheSitesDisclaimer() throws Exception {
        LoadHealthCenterActivity login = AppRun.launch();
        login.findViewById(R.id.id_agreedButton).performClick();
        Intent intent = AppRun.nextStarted();
        assertEquals(WebBrowsingActivity.class.getName(), intent.getComponent().getClassName());
        WebBrowsingActivity disclaimer = Robolectric.buildActivity(WebBrowsingActivity.class, intent).setup().get();
        TitleBar bar = (TitleBar) disclaimer.findViewById(R.id.webview_titlebar);
        assertEquals("《免责声明》", bar.mTextViewCenter.getText().toString());
        String url = shadowOf((WebView) disclaimer.findViewById(R.id.webview)).getLastLoadedUrl();
        // The link is the base URL followed by the fixed disclaimer path.
        assertEquals(server.base() + "/h1/home/LoginExemption", url);
        // SiteTest.get fails unless the server answers 200, then the body is checked as UTF-8
        // text.
        assertTrue(new String(SiteTest.get(url), StandardCharsets.UTF_8).contains("不能代替医生的面诊和诊断"));
        bar.mButtonLeft.performClick();
        assertTrue(disclaimer.isFinishing());
    }
}
