package com.calvidor.mhub.nethospital2.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.calvidor.mhub.nethospital2.Member;
import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hospitalcloud.Cloud;
import hospitalcloud.PlatformServer;

/**
 * The hospital site's pages in the app's web view, against the platform replacement, with member
 * 10001 of hospital 1001 logged in, the SD card in and the main screen's handler in place.
 */
public abstract class SiteTest {
    protected static final int MEMBER = 10001;

    protected final Context ctx = RuntimeEnvironment.getApplication();
    protected PlatformServer server;
    /** The hospital's MobileSiteUrl. */
    protected String site;
    /** The URL and the text of the page that load() loaded last. */
    protected String loaded;
    protected String page;

    @Before
    public void startPlatform() throws Exception {
        server = Cloud.start();
        Member.logIn(server, MEMBER);
        site = ToolHelp.getInstance(ctx).getHospitalInfo().getMobileSiteUrl();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((NetHospitalMainApplication) ctx).setHandler(new Handler(Looper.getMainLooper()));
    }

    @After
    public void stopPlatform() {
        server.stop();
    }

    /** Opens a page of the site in the web view, as the app's screens do (Tools.jumpToTheNextPage). */
    protected WebviewActivity open(String path, int tabBg) throws Exception {
        Intent intent = new Intent(ctx, WebviewActivity.class).putExtra("url", site + path).putExtra("tabBg", tabBg);
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        load(activity);
        return activity;
    }

    /**
     * The web view's part for the page it was last asked to load: fetches it from the replacement,
     * finishes loading it and runs what its script does on load (PageCall with its title and back
     * URL). Returns the page.
     */
    protected String load(WebviewActivity activity) throws Exception {
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        loaded = url;
        page = new String(get(url), StandardCharsets.UTF_8);
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(page);
        Matcher back = Pattern.compile("android.PageCall\\(document.title,location.href,\"(.*?)\"\\)").matcher(page);
        title.find();
        back.find();
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        activity.PageCall(title.group(1), url, back.group(1));
        shadow.getWebViewClient().onPageFinished(webView, url);
        idle();
        return page;
    }

    /** A GET as the web view (or a download) makes it; fails unless the replacement answers 200. */
    protected static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toByteArray();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run (its delayed steps and the platform's replies) until the condition holds. */
    protected static <T> T until(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time");
            }
            Thread.sleep(20);
        }
    }

    /** The next activity the app started, checking its class. */
    protected static Intent next(Class<?> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** A small picture at that path of the SD card, as the camera leaves it. */
    protected static File picture(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", file);
        return file;
    }
}
