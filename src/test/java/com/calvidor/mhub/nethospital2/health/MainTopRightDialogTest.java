/*
 * Robolectric tests drive the health tab's top-right menu activity against a local cloud server
 * that is started fresh for each test. setUp starts the server, logs in member 10001, reads the
 * hospital's mobile site URL and loads the physical-exam default data, and tearDown stops the
 * server. Each test opens the menu the way the exam screen's add button does and clicks a row. It
 * then checks the next started intent and follows it into CaptureActivity, ConsultationDialog or a
 * web page fetched over HTTP. The server and the site URL live in fields, so menu() and the tests
 * rely on setUp having run first.
 */
package com.calvidor.mhub.nethospital2.health;

import static com.calvidor.mhub.nethospital2.AppRun.nextStarted;
import static com.calvidor.mhub.nethospital2.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.Member;
import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital2.bean.ShareContent;
import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.physicalexam.PhysicalExamActivity;
import com.calvidor.mhub.nethospital2.util.CaptureActivity;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import hospitalcloud.Cloud;
import hospitalcloud.Consultations;
import hospitalcloud.PlatformServer;

/** The health tab's top-right menu: QR scan of an expert, a consultation, the rows' pages. */
@RunWith(RobolectricTestRunner.class)
public class MainTopRightDialogTest {
    private final NetHospitalMainApplication app = (NetHospitalMainApplication) RuntimeEnvironment.getApplication();
    private PlatformServer server;
    private String site;

    @Before
    public void setUp() throws Exception {
        // The server is started first because Member.logIn is handed it, and the stored
        // consultation is later read back from this same instance.
        server = Cloud.start();
        Member.logIn(server, 10001);
        // Every expected URL is built on this base: for example, the reserve row must open site +
        // "/Medical/Reserve/ReserveHospital".
        site = ToolHelp.getInstance(app).getHospitalInfo().getMobileSiteUrl();
        // The default data is loaded here, before menu() builds a PhysicalExamActivity.
        app.setDefaultData(Tools.getDefaultXMLData(app, "physicalexam.xml", "physicalexam.xml"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The menu as the health tab's "+" opens it. */
    private MainTopRightDialog menu() throws Exception {
        PhysicalExamActivity exam = Robolectric.buildActivity(PhysicalExamActivity.class).setup().get();
        exam.findViewById(R.id.btn_seekdoctor_add).performClick();
        // The dialog is built from the exact intent the add button started, so it receives
        // whatever extras the exam screen puts in that intent.
        Intent intent = nextStarted();
        assertEquals(MainTopRightDialog.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainTopRightDialog.class, intent).setup().get();
    }

    /**
     * NATIVE graphics mode gives the bitmap below real pixel storage, so the PNG written to disk
     * holds a decodable QR code.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aQrPictureOfAnExpertPageOpensThatPage() throws Exception {
        // The stub is registered under the media store authority before CaptureActivity runs, so
        // media store calls made while it handles the photo reach MediaScanner.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        MainTopRightDialog menu = menu();
        menu.findViewById(R.id.llayout_besom).performClick();
        // This intent is kept and handed back in receiveResult further down, so the menu sees the
        // scan result as the answer to its own request.
        Intent scan = shadowOf(menu).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // the camera app photographs the expert's QR code into the file it was given
        Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 300 by 300 module matrix is used, the same size as the bitmap, so each matrix cell
        // maps to exactly one pixel in the loop below.
        BitMatrix code = new QRCodeWriter().encode("http://www.hospital.example/h9/Medical/Home/ExpertInformation?DoctorId=21",
                BarcodeFormat.QR_CODE, 300, 300);
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                photo.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The PNG must go to the path the capture intent named in EXTRA_OUTPUT, because
        // CaptureActivity reads the photo from that location.
        FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Delivering the camera result makes CaptureActivity decode the file; the next check
        // requires that it finished with RESULT_OK.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadowOf(menu).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());

        Intent page = nextStarted();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("url");
        // The scanned URL's path from /Medical onward is placed under the member's own site, and
        // two parameters are appended. For example,
        // "...h9/Medical/Home/ExpertInformation?DoctorId=21" becomes site +
        // "/Medical/Home/ExpertInformation?DoctorId=21&QrCodeBackUrl=&appHospitalId=1001".
        assertEquals(site + "/Medical/Home/ExpertInformation?DoctorId=21&QrCodeBackUrl=&appHospitalId=1001", url);
        // The page is really fetched over HTTP, so this checks that the server serves an
        // expert-introduction page at that URL.
        assertTrue(fetch(url).contains("专家介绍"));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aConsultationIsStoredAndAnEditedOneReloadsItsPage() throws Exception {
        // the page the member came from set the consultation's source
        ToolHelp.getInstance(app).setSrcTypeId(3);
        ToolHelp.getInstance(app).setSrcDataPkId(77);
        ToolHelp.getInstance(app).setDoctorId(5);
        menu().findViewById(R.id.main_dialog_layout).performClick();
        ConsultationDialog ask = Robolectric.buildActivity(ConsultationDialog.class, nextStarted()).setup().get();
        EditText question = (EditText) ask.findViewById(R.id.et_consultation_context);
        question.requestFocus(); // clears the grey prompt
        ask.findViewById(R.id.send_questmessage).performClick();
        // With the prompt cleared and nothing typed, send is refused with an empty-content toast
        // and nothing is stored.
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        question.setText("最近血压偏高，需要调整用药吗？");
        question.clearFocus(); // leaving the field and coming back keeps what was typed
        question.requestFocus();
        ask.findViewById(R.id.send_questmessage).performClick();
        // Submission completes asynchronously, so the test waits for the dialog to finish before
        // it reads the server.
        until(() -> ask.isFinishing());
        JSONObject stored = Consultations.all(server).getJSONObject(0);
        assertEquals("最近血压偏高，需要调整用药吗？", stored.getString("Content"));
        // The patient is the member logged in during setUp, not a value the dialog was given.
        assertEquals(10001, stored.getIntValue("PatientID"));
        assertEquals(3, stored.getIntValue("SrcTypeId"));
        assertEquals(77, stored.getIntValue("SrcDataPKID"));
        assertEquals(5, stored.getIntValue("DoctorID"));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

        // the consultation page asks to edit it (EditConsult) and reloads once it is saved
        List<Integer> page = new ArrayList<Integer>();
        // The static handler is replaced so that every message code the dialog posts toward the
        // web page is recorded in the list.
        WebviewActivity.stHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                page.add(msg.what);
            }
        };
        // These extras are what the consultation page sends for an edit; recordId 1 refers to the
        // one consultation stored above.
        Intent edit = new Intent(app, ConsultationDialog.class);
        edit.putExtra("recordId", 1);
        edit.putExtra("srcTypeId", 3);
        edit.putExtra("srcDataPkId", 77);
        edit.putExtra("title", "");
        edit.putExtra("content", stored.getString("Content"));
        edit.putExtra("isEditConsult", true);
        ConsultationDialog again = Robolectric.buildActivity(ConsultationDialog.class, edit).setup().get();
        EditText text = (EditText) again.findViewById(R.id.et_consultation_context);
        text.requestFocus();
        text.setText("血压 150/95，要加药吗？");
        again.findViewById(R.id.send_questmessage).performClick();
        // The reload code arrives only after the edit is saved. The count staying at 1 then shows
        // that the record was updated rather than added.
        until(() -> page.contains(WebviewActivity.WEBVIEW_RELOAD));
        assertEquals(1, Consultations.all(server).size());
        assertEquals("血压 150/95，要加药吗？", Consultations.all(server).getJSONObject(0).getString("Content"));
    }

    @Test
    public void eachRowOpensItsPage() throws Exception {
        String[][] rows = { { "main_dialog_netinquiry", "/Medical/NetWorkMedical/NewNetWorkDoctorList" },
                { "main_dialog_makeappointment", "/Medical/Reserve/ReserveHospital" },
                { "main_dialog_addfriend", "/Medical/FriendsCircle/AddFriend" } };
        MainTopRightDialog menu = menu();
        for (String[] row : rows) {
            // Row ids are looked up by name at runtime, so a single loop covers every row in the
            // table.
            menu.findViewById(app.getResources().getIdentifier(row[0], "id", app.getPackageName())).performClick();
            Intent page = nextStarted();
            assertEquals(site + row[1], page.getStringExtra("url"));
            // The menu opened from the exam screen passes tab background 2 to each page it opens.
            assertEquals(2, page.getIntExtra("tabBg", 0));
            // Status 200 shows that the server actually serves each row's page, not only that the
            // URL matches.
            assertEquals(200, status(page.getStringExtra("url")));
        }

        // opened from a news page that can be shared: share and home rows
        Bundle bundle = new Bundle();
        ShareContent news = new ShareContent();
        news.setTitle("春季养生");
        bundle.putSerializable("bean", news);
        // This intent is built directly, as a shareable news page would send it, so the menu shows
        // its share and home rows.
        Intent intent = new Intent(app, MainTopRightDialog.class).putExtra("Myurl", site + "/Medical/Home/HospitalNewsDetail")
                .putExtra("share", true).putExtra("tabBg", 3).putExtra("bundle", bundle);
        menu = Robolectric.buildActivity(MainTopRightDialog.class, intent).setup().get();
        menu.findViewById(R.id.main_dialog_share).performClick();
        Intent share = nextStarted();
        assertEquals("com.calvidor.mhub.nethospital2.share.CustomShareActivity", share.getComponent().getClassName());
        // The ShareContent bean must reach the share activity unchanged inside the forwarded
        // bundle.
        assertEquals("春季养生", ((ShareContent) share.getBundleExtra("bundle").getSerializable("bean")).getTitle());
        menu.findViewById(R.id.main_dialog_home).performClick();
        assertEquals(NetHospitalMainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The device's media scanner, which Android asks about a camera's output file: it keeps the file's Uri. */
    public static class MediaScanner extends ContentProvider {
        /**
         * The file path passed in arg is returned as a file Uri under EXTRA_STREAM. The other
         * operations answer with null or 0.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            // The whole body is decoded as UTF-8 so that Chinese page text can be matched; the
            // finally block closes the stream even when the read fails.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static int status(String url) throws Exception {
        // getResponseCode sends the request and returns only the status, without reading the body.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }
}
