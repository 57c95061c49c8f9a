/*
 * Drives a hospital article page in the web view through the share path, using SiteTest's platform
 * replacement, logged-in member, site URL and page text. The page's own script calls are pulled
 * out of the served HTML with regexes and replayed on the activity. The top-right menu must
 * receive the named share, and a share payload without its pictures' list must start nothing. For
 * each of the six grid tiles the full payload opens CustomShareActivity, and a click must end with
 * one more report on the platform and the screen finishing.
 */
package com.calvidor.mhub.nethospital2.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.bean.ShareContent;
import com.calvidor.mhub.nethospital2.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital2.view.SiteTest;
import com.calvidor.mhub.nethospital2.view.TitleBar;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hospitalcloud.Uploads;

/** Sharing an article of the hospital's site: each platform's tile shares and reports with 1430. */
@RunWith(RobolectricTestRunner.class)
public class CustomShareActivityTest extends SiteTest {

    @Test
    public void eachTileSharesTheArticleAndReportsIt() throws Exception {
        // open() also runs SiteTest.load, which fills `page`; script() searches that text, so the
        // page must be opened before any script call is read.
        WebviewActivity web = open("/Medical/Home/HealthRoomNewsDetail?id=1", 1);
        // the page names what the top-right menu shares
        web.ShareTitle(script("android.ShareTitle\\('(.*?)'\\)"));
        ((TitleBar) web.findViewById(R.id.webview_titlebar)).mButtonRight.performClick();
        // next() takes the next started activity off the queue and checks its class, so the click
        // above must be the last thing that started an activity.
        Intent menu = next(MainTopRightDialog.class);
        // The menu gets the share as a Serializable under "bean", inside the bundle extra
        // "bundle".
        ShareContent named = (ShareContent) menu.getBundleExtra("bundle").getSerializable("bean");
        assertEquals("春季养生小知识", named.getTitle());
        assertEquals(site + "/Medical/Home/HealthRoomNewsDetail?id=1", named.getShareUrl());

        // a share without its pictures' list opens nothing
        String share = script("android.showShareContent\\(JSON.stringify\\((\\{.*?\\})\\)\\)");
        // The payload is parsed into a separate object, so `share` keeps "imgs" intact for the
        // loop below.
        JSONObject noPictures = JSON.parseObject(share);
        noPictures.remove("imgs");
        web.showShareContent(noPictures.toJSONString());
        // A null here means no activity was started since next() last took one.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The order must match the grid's positions: a click on position `tile` must report
        // `platforms[tile]`.
        String[] platforms = {"SinaWeibo", "QQ", "QZone", "Wechat", "WechatMoments", "xyswlyy"};
        for (int tile = 0; tile < platforms.length; tile++) {
            // The share is started again on each pass, because the previous pass ended with its
            // screen finishing.
            web.showShareContent(share);
            // The screen is built from the intent that showShareContent started, so it carries the
            // payload.
            CustomShareActivity screen = Robolectric.buildActivity(CustomShareActivity.class, next(CustomShareActivity.class))
                    .setup().get();
            GridView grid = (GridView) screen.findViewById(R.id.id_share_grv);
            assertEquals(6, grid.getAdapter().getCount());
            // There is no row view; position and id are both the tile index.
            grid.performItemClick(null, tile, tile);
            // Reports add up across passes: after the click on tile 2 the platform must hold 3.
            // The count is copied into a local because the lambda cannot capture the changing loop
            // variable.
            int reports = tile + 1;
            // until() idles the main looper in 100 ms steps for up to 20 seconds, and both the
            // report count and the finishing screen must hold.
            until(() -> Uploads.of(server).shares().size() == reports && screen.isFinishing());
            // Reports are read in upload order, so index `tile` is this pass's report.
            JSONObject report = Uploads.of(server).shares().getJSONObject(tile);
            assertEquals(platforms[tile], report.getString("ShareTo"));
            assertEquals("春季养生小知识", report.getString("Title"));
            assertEquals("春季早晚温差大，注意增减衣物，适当运动。", report.getString("Content"));
            // The report's Url is the share-record page, not the article's URL.
            assertEquals(site + "/Medical/Home/ShareRecord", report.getString("Url"));
            assertEquals(MEMBER, report.getIntValue("PatientId"));
        }
        // the in-app tile's outcome is the report's
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns group 1 of the first match in the last loaded page, and fails with the pattern as
     * the message when nothing matches. Callers must escape the parentheses of the script call.
     */
    private String script(String call) {
        Matcher m = Pattern.compile(call).matcher(page);
        assertTrue(call, m.find());
        return m.group(1);
    }
}
