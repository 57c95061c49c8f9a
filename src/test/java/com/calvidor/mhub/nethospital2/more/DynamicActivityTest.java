/*
 * Follows a post to the friends circle from the web page that offers it, through DynamicActivity
 * with its picture picker and viewer, to the stored post and the page reload. open, page, next,
 * picture, until, get, loaded, server and MEMBER are inherited from SiteTest. The picture grid
 * ends with an add tile, so its count is the number of pictures plus one. This drives the grid's
 * positions and the five-picture limit.
 */
package com.calvidor.mhub.nethospital2.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.health.CaseGroupActivity;
import com.calvidor.mhub.nethospital2.view.MyViewPager;
import com.calvidor.mhub.nethospital2.view.SiteTest;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import hospitalcloud.Uploads;

/** Posting to the friends circle from its page: text and up to five pictures. */
@RunWith(RobolectricTestRunner.class)
public class DynamicActivityTest extends SiteTest {

    @Test
    public void aPostWithTextAndPicturesIsStoredAndThePageReloads() throws Exception {
        WebviewActivity web = open("/Medical/FriendsCircle/FriendsDynamic", 4);
        // The served page must call showDialogBox through its android bridge; the test checks for
        // that call and then invokes the method itself.
        assertTrue(page.contains("android.showDialogBox()"));
        web.showDialogBox();
        DynamicActivity post = Robolectric.buildActivity(DynamicActivity.class, next(DynamicActivity.class)).setup().get();
        GridView grid = (GridView) post.findViewById(R.id.id_uploading_photo_grv);

        // nothing to publish yet
        post.findViewById(R.id.id_publish).performClick();
        // With neither text nor pictures, publishing only shows a toast and keeps the page open.
        assertEquals("请输入内容或添加图片", ShadowToast.getTextOfLatestToast());

        // six pictures picked: five are taken; the add tile then refuses more
        grid.performItemClick(null, 0, 0);
        Intent picker = next(CaseGroupActivity.class);
        ArrayList<String> picked = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            picked.add(picture("DCIM/Camera/P" + i + ".png").getAbsolutePath());
        }
        Bundle images = new Bundle();
        images.putStringArrayList("imageList", picked);
        // The picker result arrives with code 3000 and the paths under image_bundle/imageList;
        // five of the six are kept, and with the add tile the grid holds six entries.
        shadowOf(post).receiveResult(picker, 3000, new Intent().putExtra("image_bundle", images));
        assertEquals(6, grid.getAdapter().getCount());
        // Position 5 is the add tile; with five pictures it shows the limit toast and starts
        // nothing.
        grid.performItemClick(null, 5, 5);
        assertEquals("最多只能上传5张", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a picture opens the viewer over the five
        grid.performItemClick(null, 0, 0);
        SeeThePictureDetailsActivity viewer = Robolectric.buildActivity(SeeThePictureDetailsActivity.class,
                next(SeeThePictureDetailsActivity.class)).setup().get();
        // The viewer opens at the first picture, shown as 1/5, and pages over all five.
        assertEquals("1/5", ((TextView) viewer.findViewById(R.id.id_details_tv)).getText().toString());
        assertEquals(5, ((MyViewPager) viewer.findViewById(R.id.id_up_photo_details_viewPager)).getAdapter().getCount());

        // a long press removes one
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 4, 4);
        ShadowDialog.getLatestDialog().findViewById(R.id.id_dialog_btn_left).performClick();
        assertEquals(5, grid.getAdapter().getCount());

        // publish: the post, then each of its four pictures
        ((EditText) post.findViewById(R.id.id_show_dialog_box_text)).setText("今天去公园走了一万步");
        post.findViewById(R.id.id_publish).performClick();
        // The page finishes only after the post has been uploaded, so the stored post can be read
        // right after.
        until(post::isFinishing);
        JSONObject stored = Uploads.of(server).posts().getJSONObject(0);
        assertEquals("今天去公园走了一万步", stored.getString("Content"));
        assertEquals(MEMBER, stored.getIntValue("PatientId"));
        // All four remaining pictures are attached to the stored post.
        assertEquals(4, stored.getJSONArray("Photos").size());
        // the friends circle reloads and shows it
        WebView webView = (WebView) web.findViewById(R.id.webview);
        // The friends-circle WebView reloads exactly once after publishing.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // The reloaded page lists the new post with its picture count.
        assertTrue(new String(get(loaded), StandardCharsets.UTF_8).contains("今天去公园走了一万步（4张图片）"));
    }
}
