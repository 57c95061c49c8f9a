/*
 * Checks the medical-record upload form that is reached from the portal page. The test opens the
 * page, calls the upload method the page names, fills the form, adds two pictures by feeding
 * picker results back, and saves. It then waits for the form to finish and for the server to hold
 * both pictures, and lets the looper and threads run a little longer. Finally it checks that the
 * server has a single record with those fields and two photos, and that the portal page reloaded
 * once. open, page, next, picture, until, idle and server come from SiteTest.
 */
package com.calvidor.mhub.nethospital2.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.health.CaseGroupActivity;
import com.calvidor.mhub.nethospital2.view.SiteTest;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import hospitalcloud.Uploads;

/** Uploading a medical record from the portal: its fields, then each of its pictures. */
@RunWith(RobolectricTestRunner.class)
public class UploadingDiseaseHistoryActivityTest extends SiteTest {

    @Test
    public void aRecordIsStoredWithEachPictureAndAFormWithoutOneIsRefused() throws Exception {
        WebviewActivity web = open("/Medical/Home/NetHospital", 3);
        // The page's markup must name android.uploadCase(); the test then calls that method on the
        // activity itself.
        assertTrue(page.contains("android.uploadCase()"));
        web.uploadCase();
        // The form is built from the intent that uploadCase started, as next returns it.
        UploadingDiseaseHistoryActivity form = Robolectric.buildActivity(UploadingDiseaseHistoryActivity.class,
                next(UploadingDiseaseHistoryActivity.class)).setup().get();

        // the type from its list, the date from its picker, and the other fields
        form.findViewById(R.id.id_type_layout).performClick();
        // The type list opens as a popup window. Its outpatient entry sets the type text and
        // changes the date label.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.id_popu_layout_outpatient_service).performClick();
        assertEquals("门诊病历", ((EditText) form.findViewById(R.id.id_up_type_text)).getText().toString());
        assertEquals("就诊日期", ((TextView) form.findViewById(R.id.id_up_physical_examination_date)).getText().toString());
        form.findViewById(R.id.id_up_physical_examination_date_text).performClick();
        // The date picker is saved unchanged, so the record's MedicalTime is today's date, as
        // checked below.
        ShadowDialog.getLatestDialog().findViewById(R.id.id_dialog_save).performClick();
        ((EditText) form.findViewById(R.id.id_up_hospital_text)).setText("城东人民医院");
        ((EditText) form.findViewById(R.id.id_up_subjects_text)).setText("心血管内科");
        ((EditText) form.findViewById(R.id.id_up_diagnosis_text)).setText("高血压");

        // without a picture the form is refused
        form.findViewById(R.id.id_up_save).performClick();
        assertEquals("请至少添加一张病历图片", ShadowToast.getTextOfLatestToast());

        // a photo from the camera and one from the album, as the picker returns them
        GridView grid = (GridView) form.findViewById(R.id.id_uploading_photo_grv);
        grid.performItemClick(null, 0, 0);
        // The tap at position 0 started the picker screen; its camera answer comes back with
        // RESULT_OK and a single path under File_iamge_Path.
        shadowOf(form).receiveResult(next(CaseGroupActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("File_iamge_Path", picture("DCIM/Camera/camera.png").getAbsolutePath()));
        grid.performItemClick(null, 1, 1);
        ArrayList<String> album = new ArrayList<>();
        album.add(picture("DCIM/Camera/report.png").getAbsolutePath());
        Bundle images = new Bundle();
        images.putStringArrayList("imageList", album);
        // The album answer uses result code 3000 and a bundle whose imageList holds the paths.
        // Each answer is matched to the CaseGroupActivity intent that its own grid tap started.
        shadowOf(form).receiveResult(next(CaseGroupActivity.class), 3000, new Intent().putExtra("image_bundle", images));
        // After the two pictures, the grid holds one cell more than the picture count.
        assertEquals(3, grid.getAdapter().getCount());

        form.findViewById(R.id.id_up_save).performClick();
        // The wait lasts until both conditions hold: the form is finishing, and the first stored
        // record has two photos.
        until(() -> form.isFinishing() && Uploads.of(server).records().getJSONObject(0).getJSONArray("Photos").size() == 2);
        // nothing more is sent after the last picture
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The main looper has been advanced three seconds; the short sleep and a further idle give
        // any later upload from a background thread or the looper time to land before the counts
        // are read.
        Thread.sleep(300);
        idle();
        JSONObject record = Uploads.of(server).records().getJSONObject(0);
        // Exactly one record with two photos: both pictures are attached to the one record, not
        // stored as records of their own.
        assertEquals(1, Uploads.of(server).records().size());
        assertEquals(2, record.getJSONArray("Photos").size());
        assertEquals(3, record.getIntValue("ReportType"));
        assertEquals("城东人民医院", record.getString("Hospital"));
        assertEquals("心血管内科", record.getString("Dept"));
        assertEquals("高血压", record.getString("Zd"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), record.getString("MedicalTime"));
        // the page reloads
        assertEquals(1, shadowOf((WebView) web.findViewById(R.id.webview)).getReloadInvocations());
    }
}
