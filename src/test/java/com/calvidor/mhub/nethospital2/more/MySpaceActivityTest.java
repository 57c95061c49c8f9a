package com.calvidor.mhub.nethospital2.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.AppRun;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.ViewPagerMainActivity;
import com.calvidor.mhub.nethospital2.health.PersionHealthyActivity;
import com.calvidor.mhub.nethospital2.space.LoggedIn;
import com.calvidor.mhub.nethospital2.view.TitleBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import hospitalcloud.SiteFiles;

/** The older screens, started by an intent: my space with its nickname dialog, the More page, personal health. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MySpaceActivityTest {
    private LoggedIn app;

    @Before
    public void setUp() throws Exception {
        app = new LoggedIn();
    }

    @After
    public void tearDown() {
        app.server.stop();
    }

    @Test
    public void theAvatarIsFetchedAndANewNicknameIsStoredWithIt() throws Exception {
        // the member's avatar on the platform, as an earlier upload left it
        String file = "UploadImage\\Member\\20240101120000_10001.jpg";
        SiteFiles.put(app.server, file, Files.readAllBytes(LoggedIn.picture("avatar.jpg", Color.RED, 120).toPath()));
        app.member().put("PicturePath", "files.ashx?file=" + file);
        app.logIn();

        MySpaceActivity space = Robolectric.buildActivity(MySpaceActivity.class).setup().get();
        assertEquals("张三", text(space, R.id.tv_user_names));
        assertEquals("老张", text(space, R.id.tv_myspace_setting));
        assertEquals("当前版本:1.0.0.0", text(space, R.id.more_page_item_twotext_title));
        ImageView avatar = (ImageView) space.findViewById(R.id.iv_headpic);
        AppRun.until(() -> avatar.getDrawable() instanceof BitmapDrawable);
        assertTrue(LoggedIn.shows(((BitmapDrawable) avatar.getDrawable()).getBitmap(), Color.RED));
        assertEquals("头像下载成功", ShadowToast.getTextOfLatestToast());

        // the nickname dialog: over 10 characters is refused
        space.findViewById(R.id.tv_myspace_setting).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(space).getNextStartedActivityForResult();
        SettingNickNameActivity dialog = AppRun.start(asked.intent);
        EditText nickname = (EditText) dialog.findViewById(R.id.et_nickname);
        assertEquals("老张", nickname.getText().toString());
        nickname.setText("张三的第二个新昵称啊");
        nickname.append("!");
        dialog.findViewById(R.id.btn_setnickname).performClick();
        assertEquals("昵称不能超过10个字", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());
        nickname.setText("张大夫");
        dialog.findViewById(R.id.btn_setnickname).performClick();
        assertTrue(dialog.isFinishing());

        // back with it: uploaded with the avatar (1427) and stored by the platform
        shadowOf(space).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals("张大夫", text(space, R.id.tv_myspace_setting));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRun.until(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("张大夫", app.member().getString("NickName"));
        String path = app.member().getString("PicturePath");
        assertTrue(path, path.matches("files\\.ashx\\?file=UploadImage\\\\Member\\\\\\d{14}_10001\\.jpg"));
        byte[] stored = SiteFiles.get(app.server, path.substring("files.ashx?file=".length()));
        assertTrue(LoggedIn.shows(BitmapFactory.decodeByteArray(stored, 0, stored.length), Color.RED));
        assertEquals("张大夫", app.stored().getNickName());
        assertEquals(path, app.stored().getPicturePath());
    }

    @Test
    public void theOlderMorePageOpensItsRowsAndPersonalHealthItsTitle() throws Exception {
        app.logIn();
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertEquals("当前版本:1.0.0.0", text(more, R.id.more_page_item_twotext_title));
        assertEquals(View.VISIBLE, more.findViewById(R.id.rl_feedback).getVisibility());
        assertEquals(View.VISIBLE, more.findViewById(R.id.rl_user_setPass).getVisibility());
        String[][] rows = {{"切换医院", ChooseHealthCenterActivity.class.getName()},
                {"我的健康账号", HostptialbindlistActivity.class.getName()},
                {"修改密码", User_SetPassWordActivity.class.getName()},
                {"投诉建议", More_FeedBackActivity.class.getName()},
                {"使用说明", ViewPagerMainActivity.class.getName()}};
        for (String[] row : rows) {
            ((View) find(more.getWindow().getDecorView(), row[0]).getParent()).performClick();
            Intent opened = AppRun.nextStarted();
            assertEquals(row[0], row[1], opened.getComponent().getClassName());
        }

        PersionHealthyActivity health = Robolectric.buildActivity(PersionHealthyActivity.class).setup().get();
        TitleBar title = (TitleBar) health.findViewById(R.id.persionhealth_titlebar);
        assertEquals("个人健康", title.mTextViewCenter.getText().toString());
        assertEquals(View.VISIBLE, title.mButtonLeft.getVisibility());
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
