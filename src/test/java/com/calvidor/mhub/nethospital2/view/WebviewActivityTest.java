package com.calvidor.mhub.nethospital2.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.health.MainTopRightDialog;
import com.unionpay.PayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The web portal: pages of the hospital's site with the app's title bar, back, menu and downloads. */
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest extends SiteTest {

    @Test
    public void thePortalShowsItsPagesWithTitleBackMenuAndDownloads() throws Exception {
        WebviewActivity web = open("/Medical/Home/NetHospital", 3);
        WebView webView = (WebView) web.findViewById(R.id.webview);
        TitleBar bar = (TitleBar) web.findViewById(R.id.webview_titlebar);
        assertEquals(site + "/Medical/Home/NetHospital", loaded);
        assertEquals("城东人民医院", bar.mTextViewCenter.getText().toString());
        assertEquals(View.INVISIBLE, bar.mButtonLeft.getVisibility()); // the hospital tab's home page
        // the visit is recorded for the page-visit statistics
        Cursor visits = ctx.getContentResolver().query(Uri.parse("content://com.NetHospital.MycContextProvider.page.Demo2/query"),
                null, null, null, null);
        assertTrue(visits.moveToLast());
        assertEquals(site + "/Medical/Home/NetHospital", visits.getString(visits.getColumnIndex("url")));
        visits.close();

        // the right button opens the top-right menu with the page
        bar.mButtonRight.performClick();
        Intent menu = next(MainTopRightDialog.class);
        assertEquals(site + "/Medical/Home/NetHospital", menu.getStringExtra("Myurl"));
        assertTrue(menu.getBooleanExtra("IsTabPage", false));

        // a link to an article: the page's back URL shows the back button, which leads there
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, site + "/Medical/Home/HealthRoomNewsDetail?id=1");
        load(web);
        assertEquals("健康资讯", bar.mTextViewCenter.getText().toString());
        assertEquals(View.VISIBLE, bar.mButtonLeft.getVisibility());
        bar.mButtonLeft.performClick();
        load(web);
        assertEquals(site + "/Medical/Home/NetHospital", loaded);

        // without a network a link shows the no-network view; its refresh loads the page once back
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(ctx.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String reserve = site + "/Reservation/MediclRegistattion/MedicalReserve";
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, reserve);
        idle();
        assertEquals(View.VISIBLE, web.findViewById(R.id.linearnotnet).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        web.findViewById(R.id.refresh_netpage).performClick();
        assertEquals(View.GONE, web.findViewById(R.id.linearnotnet).getVisibility());
        assertEquals(reserve, shadowOf(webView).getLastLoadedUrl());

        // a file link downloads it through DownloadTask; once there, it is opened
        String guide = site + "/Files/TiJianXuZhi.txt";
        File saved = new File(Environment.getExternalStorageDirectory(), "download/TiJianXuZhi.txt");
        byte[] served = get(guide);
        shadowOf(webView).getDownloadListener().onDownloadStart(guide, "", "attachment", "text/plain", 0);
        until(() -> saved.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
        shadowOf(webView).getDownloadListener().onDownloadStart(guide, "", "attachment", "text/plain", 0);
        Intent view = shadowOf((android.app.Application) ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(saved), view.getData());
    }

    @Test
    public void anUnpaidRegistrationReturnsToThePageWithResult0() throws Exception {
        WebviewActivity web = open("/Reservation/MediclRegistattion/MedicalReserve", 1);
        WebView webView = (WebView) web.findViewById(R.id.webview);
        TitleBar bar = (TitleBar) web.findViewById(R.id.webview_titlebar);
        assertEquals("预约挂号", bar.mTextViewCenter.getText().toString());

        // a payment link without its return page: the plugin answers, but nothing is loaded
        String pay = site + "/Reservation/MediclRegistattion/SubmitMedicalReservePay";
        String before = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, pay + "?recordID=9&payNo=TN9");
        assertEquals("连接银联支付异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        payInThePlugin(web);
        assertEquals(before, shadowOf(webView).getLastLoadedUrl());

        // the page's link starts UnionPay, which answers unpaid: the return page is loaded with result=0
        Matcher link = Pattern.compile("href='([^']*SubmitMedicalReservePay[^']*)'").matcher(page);
        assertTrue(link.find());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
        payInThePlugin(web);
        assertEquals(site + "/Reservation/MediclRegistattion/PayResult?recordID=" + Uri.parse(link.group(1)).getQueryParameter("recordID")
                + "&result=0", shadowOf(webView).getLastLoadedUrl());
        assertTrue(load(web).contains("未完成支付"));
        web.HideRightButton();
        idle();
        assertEquals(View.INVISIBLE, bar.mButtonRight.getVisibility());
        web.CloseWebView();
        assertTrue(web.isFinishing());
    }

    /** UnionPay's screen, started for a result, and its answer delivered back, as Android does. */
    private static void payInThePlugin(WebviewActivity web) {
        Intent plugin = next(PayActivity.class);
        PayActivity unionPay = Robolectric.buildActivity(PayActivity.class, plugin).setup().get();
        shadowOf(web).receiveResult(plugin, shadowOf(unionPay).getResultCode(), shadowOf(unionPay).getResultIntent());
    }
}
