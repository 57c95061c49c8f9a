/*
 * Robolectric tests that drive WebviewActivity as its pages and users would: they call its
 * WebViewClient and download listener directly, click its views, and invoke the methods that page
 * scripts call. Each test opens a hospital site page, acts on it, then checks title bar state,
 * started intents, toasts, the last URL loaded and the records the hospitalcloud server keeps.
 * Several steps depend on order: network info is saved before it is cleared, GetSiteInfo comes
 * before AppointOrplayment, and the static MAX_TIME is changed and then restored in a finally
 * block. The helpers touch, record and payInThePlugin stand in for the touch screen, the voice
 * recorder and UnionPay's result.
 */
package com.calvidor.mhub.nethospital2.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.deskclock.SetAlarm;
import com.calvidor.mhub.nethospital2.health.CaseGroupActivity;
import com.calvidor.mhub.nethospital2.health.CaseGroupActivityTest;
import com.calvidor.mhub.nethospital2.health.ConsultationDialog;
import com.calvidor.mhub.nethospital2.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.unionpay.PayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hospitalcloud.Cloud;
import hospitalcloud.Uploads;

/** The web view's jobs: the portal, a consultation, a registration's payment, the page calls that open screens. */
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest extends SiteTest {

    /**
     * Runs a single activity through its whole portal journey: visit statistics, the menu,
     * navigation with the back button, the dialer, the offline view and a file download, each step
     * starting from the state the previous one left.
     */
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
        // The last row is the visit just made, so rows left by earlier visits cannot make this
        // check pass or fail.
        assertTrue(visits.moveToLast());
        assertEquals(site + "/Medical/Home/NetHospital", visits.getString(visits.getColumnIndex("url")));
        visits.close();

        // the right button opens the top-right menu with the page
        bar.mButtonRight.performClick();
        // The menu is checked through the intent that started it, so Myurl and IsTabPage are
        // exactly what the activity passed on.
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

        // a phone link opens the dialer
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:057188886666");
        assertEquals(Uri.parse("tel:057188886666"), shadowOf((Application) ctx).getNextStartedActivity().getData());

        // without a network a link shows the no-network view; its refresh loads the page once back
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back at the refresh step; otherwise every
        // later step in this test would run offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String reserve = site + "/Reservation/MediclRegistattion/MedicalReserve";
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, reserve);
        idle();
        assertEquals(View.VISIBLE, web.findViewById(R.id.linearnotnet).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Once the network is back, the refresh loads the link that failed, so the last URL loaded
        // is the reservation page and not the portal.
        web.findViewById(R.id.refresh_netpage).performClick();
        assertEquals(View.GONE, web.findViewById(R.id.linearnotnet).getVisibility());
        assertEquals(reserve, shadowOf(webView).getLastLoadedUrl());

        // a file link downloads it through DownloadTask; once there, it is opened
        String guide = site + "/Files/TiJianXuZhi.txt";
        File saved = new File(Environment.getExternalStorageDirectory(), "download/TiJianXuZhi.txt");
        // The bytes the site serves are fetched separately, so the saved file can be compared with
        // them byte for byte.
        byte[] served = get(guide);
        shadowOf(webView).getDownloadListener().onDownloadStart(guide, "", "attachment", "text/plain", 0);
        // The download runs in the background, so the test polls until the file reaches the served
        // length and only then reads and compares it.
        until(() -> saved.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
        // The same file is offered again. The assertion expects the next started activity to be an
        // ACTION_VIEW of the saved file.
        shadowOf(webView).getDownloadListener().onDownloadStart(guide, "", "attachment", "text/plain", 0);
        Intent view = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(saved), view.getData());
    }

    @Test
    public void anUnpaidRegistrationReturnsToThePageWithResult0() throws Exception {
        // Covers one payment attempt that cannot proceed and one that reaches UnionPay and comes
        // back unpaid, then the page calls that hide the menu button and close the view.
        WebviewActivity web = open("/Reservation/MediclRegistattion/MedicalReserve", 1);
        WebView webView = (WebView) web.findViewById(R.id.webview);
        TitleBar bar = (TitleBar) web.findViewById(R.id.webview_titlebar);
        assertEquals("预约挂号", bar.mTextViewCenter.getText().toString());

        // a payment link without its return page: the plugin answers, but nothing is loaded
        String pay = site + "/Reservation/MediclRegistattion/SubmitMedicalReservePay";
        // The URL is recorded first so the test can show that the incomplete payment link loads
        // nothing new.
        String before = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, pay + "?recordID=9&payNo=TN9");
        // The toast is checked straight away, but a PayActivity is still started and must be
        // answered before the real link is tried.
        assertEquals("连接银联支付异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        payInThePlugin(web);
        assertEquals(before, shadowOf(webView).getLastLoadedUrl());

        // the page's link starts UnionPay, which answers unpaid: the return page is loaded with result=0
        Matcher link = Pattern.compile("href='([^']*SubmitMedicalReservePay[^']*)'").matcher(page);
        assertTrue(link.find());
        // true means the activity handled the URL itself and the WebView did not load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
        payInThePlugin(web);
        // The return URL reuses the link's recordID; for recordID=5 the result would be
        // .../PayResult?recordID=5&result=0.
        assertEquals(site + "/Reservation/MediclRegistattion/PayResult?recordID=" + Uri.parse(link.group(1)).getQueryParameter("recordID")
                + "&result=0", shadowOf(webView).getLastLoadedUrl());
        assertTrue(load(web).contains("未完成支付"));
        web.HideRightButton();
        idle();
        assertEquals(View.INVISIBLE, bar.mButtonRight.getVisibility());
        web.CloseWebView();
        assertTrue(web.isFinishing());
    }

    @Test
    public void aConsultationSendsTextPictureAndVoiceAndPlaysTheDoctorsVoice() throws Exception {
        // Consultation record 1: text, an album picture, a camera photo, voice messages at and
        // under the limits, and playback of the doctor's voice.
        WebviewActivity web = open("/Medical/NetWorkMedical/NetDiagnose?recordId=1", 1);
        WebView webView = (WebView) web.findViewById(R.id.webview);
        // The same array is read after every send and grows as messages arrive. From before, the
        // text lands at before, the picture at before+1, the 1.5 s voice at before+2 and the
        // limit-reached voice at before+3.
        JSONArray messages = Uploads.of(server).diagnose(1).getJSONArray("Messages");
        int before = messages.size();
        // This confirms the page really makes this call, and the test then makes it in the page's
        // place.
        assertTrue(page.contains("android.ShowNetDiagnose(1);"));
        web.ShowNetDiagnose(1);
        idle();
        assertEquals(View.VISIBLE, web.findViewById(R.id.rl_bottom).getVisibility());

        // text
        ((EditText) web.findViewById(R.id.et_sendmessage)).setText("血压150/95，早上头晕");
        web.findViewById(R.id.btn_send).performClick();
        // Sending ends with the activity running the page's appendRecord, so waiting for that URL
        // means the send has finished.
        until(() -> "javascript:appendRecord()".equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals("血压150/95，早上头晕", messages.getJSONObject(before).getString("Content"));

        // a picture from the album, as the picker returns it
        File photo = picture("DCIM/Camera/IMG_0001.png");
        web.findViewById(R.id.iv_choosepic).performClick();
        // The picker's answer is delivered as the activity reads it, with the path under the extra
        // key File_iamge_Path.
        shadowOf(web).receiveResult(next(CaseGroupActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("File_iamge_Path", photo.getAbsolutePath()));
        until(() -> messages.size() == before + 2);
        assertEquals("IMG_0001.png", messages.getJSONObject(before + 1).getString("FileName"));
        // %5C is an encoded backslash, so the picture is served from
        // \NetDiagnose\Image\IMG_0001.png.
        assertTrue(get(site + "/files.ashx?file=%5CNetDiagnose%5CImage%5CIMG_0001.png").length > 0);

        // a photo taken by the page's camera call goes up too
        Robolectric.setupContentProvider(CaseGroupActivityTest.Album.class, MediaStore.AUTHORITY);
        web.OpenCamera();
        Intent camera = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // This does the camera app's job: the photo is written to the EXTRA_OUTPUT path the
        // activity asked for.
        Files.copy(photo.toPath(), new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        shadowOf(web).receiveResult(camera, Activity.RESULT_OK, null);
        // A camera photo is counted in the server's photos rather than in the consultation's
        // messages.
        until(() -> Uploads.of(server).photos().size() == 1);

        // voice: a recording under a second is refused; one of 1.5 s is sent, and so is one that reaches the limit
        web.findViewById(R.id.ivPopUp).performClick();
        Button record = (Button) web.findViewById(R.id.btn_rcd);
        assertEquals(View.VISIBLE, record.getVisibility());
        touch(record, MotionEvent.ACTION_DOWN);
        // Releasing right after pressing gives a recording under one second, which is refused with
        // a toast and no upload.
        touch(record, MotionEvent.ACTION_UP);
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
        byte[] voice = record(record);
        // Sleeping 1.5 s before the release puts the recording over the one-second minimum.
        Thread.sleep(1500);
        touch(record, MotionEvent.ACTION_UP);
        until(() -> messages.size() == before + 3);
        String name = messages.getJSONObject(before + 2).getString("FileName");
        assertArrayEquals(voice, get(site + "/files.ashx?file=%5CNetDiagnose%5CVoice%5C" + name));
        // MAX_TIME is static, so it is read and set with a null target. The finally block restores
        // 15 even if a wait times out, so later tests see the normal limit.
        Field limit = WebviewActivity.class.getDeclaredField("MAX_TIME");
        limit.setAccessible(true);
        limit.set(null, 2); // the 15-second limit, shortened for the test
        try {
            record(record);
            // The message arrives before the button is released, so reaching the limit sends it by
            // itself.
            until(() -> messages.size() == before + 4);
            touch(record, MotionEvent.ACTION_UP);
        } finally {
            limit.set(null, 15);
        }
        // ContentType 3 is the type the voice message at the limit is stored with.
        assertEquals(3, messages.getJSONObject(before + 3).getIntValue("ContentType"));
        Thread.sleep(1500);
        idle();
        // After the late release and a further wait, the count is still before+4, so that release
        // sent nothing more.
        assertEquals(before + 4, messages.size());

        // the doctor's voice: downloaded from files.ashx, then played
        List<DataSource> played = new ArrayList<>();
        // Every source handed to a MediaPlayer is recorded and given a 1000 ms duration, so played
        // lists what the activity asked to play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        assertTrue(page.contains("android.PlayeRrecorder('doctor_1.amr')"));
        web.PlayeRrecorder("doctor_1.amr");
        File saved = new File(Tools.getAmrPath("doctor_1.amr"));
        until(() -> !played.isEmpty());
        // The saved file must equal the doctor's recording kept in the site's data folder, so the
        // bytes came from files.ashx unchanged.
        assertArrayEquals(Files.readAllBytes(new File(Cloud.DATA, "sites/h1/files/NetDiagnose/Voice/doctor_1.amr").toPath()),
                Files.readAllBytes(saved.toPath()));
        assertEquals(DataSource.toDataSource(saved.getPath()), played.get(0));
    }

    /**
     * Each page call is made with the arguments found in the page's HTML, and the screen or state
     * it produces is checked.
     */
    @Test
    public void pageCallsOpenTheAlarmTheConsultationAndTheCompanionApp() throws Exception {
        // the portal's reminder button: a new alarm group of that category
        WebviewActivity web = open("/Medical/Home/NetHospital", 3);
        assertTrue(page.contains("android.addNewAlarm(JSON.stringify({AlarmTypeid:21,AlarmTypeName:\"降压药\"}))"));
        web.addNewAlarm("{\"AlarmTypeid\":21}"); // without its name: nothing opens
        assertNull(shadowOf((Application) ctx).getNextStartedActivity());
        web.addNewAlarm("{\"AlarmTypeid\":21,\"AlarmTypeName\":\"降压药\"}");
        Intent alarm = next(SetAlarm.class);
        // A default of 0 is passed, so reading -1 proves the activity set Group_id rather than
        // leaving it out.
        assertEquals(-1, alarm.getIntExtra("Group_id", 0));
        assertEquals(21, alarm.getIntExtra("CateGoryItemValue", 0));
        assertEquals("降压药", alarm.getStringExtra("CateGoryItemName"));
        // Starting SetAlarm with this intent checks that the screen can be set up from these
        // extras.
        Robolectric.buildActivity(SetAlarm.class, alarm).setup();

        // an article names itself the source of a consultation asked from the menu
        web = open("/Medical/Home/HealthRoomNewsDetail?id=1", 1);
        // The lazy .*? stops at the first quote and closing parenthesis, so group(1) is only the
        // call's argument.
        Matcher source = Pattern.compile("android.SetConsultSource\\('(.*?)'\\)").matcher(page);
        assertTrue(source.find());
        web.SetConsultSource(source.group(1));
        // The article's source is kept in the ToolHelp singleton, where a consultation asked later
        // from the menu can read it.
        assertEquals(2, ToolHelp.getInstance(ctx).getSrcTypeId());
        assertEquals(1, ToolHelp.getInstance(ctx).getSrcDataPkId());

        // a consultation's page edits it in the consultation dialog
        web = open("/Medical/NetWorkMedical/NetDiagnose?recordId=1", 1);
        assertTrue(page.contains("android.EditConsult(1,1,1,\"反复头晕一周\",\"\")"));
        web.EditConsult(1, 1, 1, "反复头晕一周", "");
        Intent edit = next(ConsultationDialog.class);
        assertTrue(edit.getBooleanExtra("isEditConsult", false));
        assertEquals(1, edit.getIntExtra("recordId", 0));
        assertEquals("反复头晕一周", edit.getStringExtra("title"));

        // registration by the companion app: offered for download when missing, opened with the site when there
        web = open("/Reservation/MediclRegistattion/MedicalReserve", 1);
        // GetSiteInfo must come before AppointOrplayment, because the launched app receives
        // username and DoctorUrl from the site info.
        Matcher info = Pattern.compile("android.GetSiteInfo\\('(.*?)'\\)").matcher(page);
        assertTrue(info.find());
        web.GetSiteInfo(info.group(1));
        String appointment = "{\"type\":\"//app/shengeryuan/appointment\"}";
        // Before the companion package is installed, the call only shows the download prompt.
        web.AppointOrplayment(appointment);
        assertEquals("预约挂号和移动支付需要安装插件，是否现在下载？",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.id_dialog_content)).getText().toString());
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.calvidor.mhub3";
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = "com.calvidor.mhub3";
        // Once a package with this name is known to the package manager, the same call starts the
        // app instead of prompting.
        shadowOf(ctx.getPackageManager()).installPackage(companion);
        web.AppointOrplayment(appointment);
        Intent app = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals("com.calvidor.mhub3.LoadingActivity", app.getComponent().getClassName());
        assertEquals("appointment", app.getStringExtra("startActivityName"));
        assertEquals("zhangsan", app.getStringExtra("username"));
        assertEquals(site + "/Doctor/Index", app.getStringExtra("DoctorUrl"));
    }

    /**
     * Sends one event with down time, event time, coordinates and meta state all 0, then idles so
     * anything the event posted runs before the caller checks.
     */
    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle();
    }

    /** Presses the record button and leaves the recording where the recorder writes it ("[time]_[member].amr"). */
    private static byte[] record(View button) throws Exception {
        // The recorder names files by the second, so the time is taken both before and after the
        // press. A press at …59.999 gives start …59 and end …00, and both files are written.
        String start = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        touch(button, MotionEvent.ACTION_DOWN);
        String end = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // The content is an AMR header followed by the start time. The caller compares these bytes
        // with what the site serves.
        byte[] voice = ("#!AMR\n" + start).getBytes(StandardCharsets.US_ASCII);
        for (String time : new String[] {start, end}) {
            // The file is written after the press, so it is in place under either name by the time
            // the recording is sent.
            Files.write(new File(Tools.getAmrPath(time + "_" + MEMBER + ".amr")).toPath(), voice);
        }
        return voice;
    }

    /** UnionPay's screen, started for a result, and its answer delivered back, as Android does. */
    private static void payInThePlugin(WebviewActivity web) {
        // The intent that started PayActivity is taken first; setup then runs PayActivity's
        // lifecycle so it sets its result.
        Intent plugin = next(PayActivity.class);
        PayActivity unionPay = Robolectric.buildActivity(PayActivity.class, plugin).setup().get();
        // The result code and intent are handed back to the web activity as the answer to that
        // same intent.
        shadowOf(web).receiveResult(plugin, shadowOf(unionPay).getResultCode(), shadowOf(unionPay).getResultIntent());
    }
}
