/*
 * Drives the picture picker used by a consultation web page. A fake media store lists three
 * pictures in two folders, CaseGroupActivity groups them, and ShowImageActivity picks pictures
 * inside a folder. The test passes each activity's result back by hand with receiveResult,
 * matching it to the intent that started that activity. Each picture that comes back must appear
 * as a new message in diagnose record 1 on the server. The camera path is checked too: the file
 * named in the capture intent is filled and its path returned. open, next, picture, until and
 * server are inherited from SiteTest.
 */
package com.calvidor.mhub.nethospital2.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.view.SiteTest;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import hospitalcloud.Uploads;

/** Picking pictures for a consultation: several from an album folder, or one from the camera. */
@RunWith(RobolectricTestRunner.class)
public class CaseGroupActivityTest extends SiteTest {
    /**
     * Two pictures share DCIM/Camera and one is in Pictures/Screenshots, which gives two folders.
     * The first folder holds 2 pictures.
     */
    private static final String[] PHOTOS = {"DCIM/Camera/IMG_1.png", "DCIM/Camera/IMG_2.png", "Pictures/Screenshots/S_1.png"};

    /** The phone's media store: the pictures on the SD card, newest first; asked about a camera's output file, its Uri. */
    public static class Album extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Whatever the method, call answers with a file Uri for the path given in arg, under
            // EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uses the caller's projection, but each row holds a single value, the full path under
            // external storage, so it matches a one-column projection. Rows follow the order of
            // PHOTOS.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String photo : PHOTOS) {
                cursor.addRow(new Object[] {new File(Environment.getExternalStorageDirectory(), photo).getPath()});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void picturesComeBackFromAnAlbumFolderOrTheCamera() throws Exception {
        for (String photo : PHOTOS) {
            // picture(...) is called for every listed path before the provider is registered and
            // the page is opened.
            picture(photo);
        }
        // Registering under MediaStore.AUTHORITY sends the app's media-store queries and calls to
        // Album.
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
        WebviewActivity web = open("/Medical/NetWorkMedical/NetDiagnose?recordId=1", 1);
        web.ShowNetDiagnose(1);
        JSONArray messages = Uploads.of(server).diagnose(1).getJSONArray("Messages");
        // Message counts are checked against this starting size, so messages already in record 1
        // do not matter.
        int before = messages.size();

        // the album's folders
        web.findViewById(R.id.iv_choosepic).performClick();
        Intent pick = next(CaseGroupActivity.class);
        // The picker is built from the intent the page started, so that same intent can later
        // carry the picker's result back to the page.
        CaseGroupActivity groups = Robolectric.buildActivity(CaseGroupActivity.class, pick).setup().get();
        GridView folders = (GridView) groups.findViewById(R.id.main_grid);
        assertEquals(2, folders.getAdapter().getCount());
        TextView count = (TextView) folders.getAdapter().getView(0, null, folders).findViewById(R.id.group_count);
        assertEquals("2", count.getText().toString());

        // a folder left without choosing: still picking
        folders.performItemClick(null, 0, 0);
        Intent folder = next(ShowImageActivity.class);
        ShowImageActivity images = Robolectric.buildActivity(ShowImageActivity.class, folder).setup().get();
        images.findViewById(R.id.btn_backimageGroup).performClick();
        // Going back without a choice must not finish the folder list.
        shadowOf(groups).receiveResult(folder, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
        assertFalse(groups.isFinishing());

        // both pictures of the camera folder, back to the consultation: each is sent
        folders.performItemClick(null, 0, 0);
        folder = next(ShowImageActivity.class);
        images = Robolectric.buildActivity(ShowImageActivity.class, folder).setup().get();
        GridView grid = (GridView) images.findViewById(R.id.child_grid);
        // Selects the first two children of the folder, IMG_1 and IMG_2.
        for (int i = 0; i < 2; i++) {
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.child_image).performClick();
        }
        images.findViewById(R.id.btn_select_finish).performClick();
        shadowOf(groups).receiveResult(folder, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
        // Once the folder returns chosen pictures, the folder list finishes and passes them on.
        assertTrue(groups.isFinishing());
        shadowOf(web).receiveResult(pick, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
        // Both pictures are sent, in selection order: IMG_1 and then IMG_2.
        until(() -> messages.size() == before + 2);
        assertEquals("IMG_1.png", messages.getJSONObject(before).getString("FileName"));
        assertEquals("IMG_2.png", messages.getJSONObject(before + 1).getString("FileName"));

        // one from the camera: the photo it saves comes back
        web.findViewById(R.id.iv_choosepic).performClick();
        pick = next(CaseGroupActivity.class);
        groups = Robolectric.buildActivity(CaseGroupActivity.class, pick).setup().get();
        groups.findViewById(R.id.btn_CameraPic).performClick();
        Intent camera = shadowOf(groups).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is told where to save through EXTRA_OUTPUT, and this is the file that must
        // come back.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The camera's output is written by copying IMG_1 over that file.
        Files.copy(picture("DCIM/Camera/IMG_1.png").toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // RESULT_OK with null data, so the picker has to use the output file it chose itself.
        shadowOf(groups).receiveResult(camera, Activity.RESULT_OK, null);
        // The path is returned under the extra key "File_iamge_Path", spelled as it stands.
        assertEquals(shot.getPath(), shadowOf(groups).getResultIntent().getStringExtra("File_iamge_Path"));
        shadowOf(web).receiveResult(pick, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
        until(() -> messages.size() == before + 3);
        // The third new message carries the name of the saved camera file.
        assertEquals(shot.getName(), messages.getJSONObject(before + 2).getString("FileName"));
    }
}
