package com.calvidor.mhub.nethospital2.space;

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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.AppRun;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.health.CaseGroupActivity;
import com.calvidor.mhub.nethospital2.more.MyMoreActivity;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import hospitalcloud.SmsCodes;
import hospitalcloud.SiteFiles;

/** The personal space tab and its basic information. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyNewSpaceActivityTest {
    private LoggedIn app;

    @Before
    public void setUp() throws Exception {
        app = new LoggedIn().logIn();
        // the app's picture folder, as an earlier run left it (MyNewSpaceActivity makes it through a static
        // path, which stays the first test's under Robolectric)
        new File(Environment.getExternalStorageDirectory(), "hosption_image").mkdirs();
    }

    @After
    public void tearDown() {
        app.server.stop();
    }

    @Test
    public void aNewAvatarIsStoredByThePlatformAndShownFromIt() throws Exception {
        MyNewSpaceActivity space = Robolectric.buildActivity(MyNewSpaceActivity.class).setup().get();
        assertEquals("张三", text(space, R.id.id_new_space_big_image_layout_name));
        assertEquals("昵称:老张", text(space, R.id.id_new_space_big_image_layout_nickname));
        ImageView sex = (ImageView) space.findViewById(R.id.id_new_space_big_image_layout_sign);
        assertEquals(View.VISIBLE, sex.getVisibility());
        assertEquals(R.drawable.ic_male, shadowOf(sex.getDrawable()).getCreatedFromResId());

        // the avatar opens the picker, which hands back a photo; the photo goes to the crop
        ImageView avatar = (ImageView) space.findViewById(R.id.id_new_space_big_image_layout_headPortrait);
        avatar.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(space).getNextStartedActivityForResult();
        assertEquals(CaseGroupActivity.class.getName(), pick.intent.getComponent().getClassName());
        File photo = LoggedIn.picture("photo.jpg", Color.BLUE, 400);
        shadowOf(space).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("File_iamge_Path", photo.getPath()));
        ShadowActivity.IntentForResult crop = shadowOf(space).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(photo), crop.intent.getData());

        // the cropped picture is uploaded (1427), stored by the platform, and shown from there
        File cropped = LoggedIn.picture("cropped.jpg", Color.RED, 200);
        shadowOf(space).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cropped)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String path = AppRun.until(() -> app.member().getString("PicturePath").isEmpty() ? null : app.member().getString("PicturePath"));
        assertTrue(path, path.matches("files\\.ashx\\?file=UploadImage\\\\Member\\\\\\d{14}_10001\\.png"));
        assertEquals("老张", app.member().getString("NickName"));
        // (Robolectric's MediaStore hands the crop's picture on as a blank one: the avatar shows what the platform holds)
        byte[] stored = SiteFiles.get(app.server, path.substring("files.ashx?file=".length()));
        Bitmap held = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(200, held.getWidth());
        Bitmap shown = AppRun.until(() -> avatar.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) avatar.getDrawable()).getBitmap() : null);
        assertEquals(held.getPixel(100, 100), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(path, app.stored().getPicturePath());
    }

    @Test
    public void aChangedMobileNeedsTheRightCodeBeforeTheProfileIsSaved() throws Exception {
        ActivityController<MyNewSpaceActivity> tab = Robolectric.buildActivity(MyNewSpaceActivity.class).setup();
        MyNewSpaceActivity space = tab.get();
        space.findViewById(R.id.id_space_the_basic_information).performClick();
        TheBasicInformationActivity info = AppRun.startNext(TheBasicInformationActivity.class);
        assertEquals("张三", field(info, R.id.id_item1).getText().toString());
        assertEquals("老张", field(info, R.id.id_item10).getText().toString());
        assertEquals("33010219750312001X", field(info, R.id.id_item2).getText().toString());
        assertEquals("13800000001", field(info, R.id.id_item3).getText().toString());
        assertEquals("男", second(info, R.id.id_item4));
        assertEquals("1975-03-12", second(info, R.id.id_item5));
        assertEquals("0571-86000001", field(info, R.id.id_item11).getText().toString());
        assertEquals("城东路1号", field(info, R.id.id_item7).getText().toString());
        assertEquals("李梅", field(info, R.id.id_item8).getText().toString());
        assertEquals("13800000011", field(info, R.id.id_item9).getText().toString());

        field(info, R.id.id_item10).setText("张老师");
        info.findViewById(R.id.id_item_the_basic_imformation_sex_linerlayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.id_sex_woman).performClick();
        field(info, R.id.id_item6).setText("zhangsan@mail");
        info.findViewById(R.id.id_title_save1).performClick();
        assertEquals("电子邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        field(info, R.id.id_item6).setText("zhangsan@mail.cn");
        field(info, R.id.id_item3).setText("13900000009");

        // a wrong code (1505 sends one, 1506 refuses it): nothing is saved
        String code = verify(info, "验证码已发送到新手机号");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_changephone_dialog_authcode))
                .setText(code.equals("000000") ? "000001" : "000000");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_change_phone_dialog_sure).performClick();
        AppRun.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("13800000001", app.member().getString("Mobile"));
        assertFalse(info.isFinishing());

        // saving again: no new code within the minute, the one sent holds; the right one saves (1427)
        assertEquals(code, verify(info, "获取验证码太频繁，请稍后再试"));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_changephone_dialog_authcode)).setText(code);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_change_phone_dialog_sure).performClick();
        AppRun.until(info::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("13900000009", app.member().getString("Mobile"));
        assertEquals("张老师", app.member().getString("NickName"));
        assertEquals("zhangsan@mail.cn", app.member().getString("Email"));
        assertEquals(2, app.member().getIntValue("PatientSex"));
        assertEquals("13900000009", app.stored().getStrPhone());

        // back on the space tab, the member as saved
        tab.pause().resume();
        assertEquals("昵称:张老师", text(space, R.id.id_new_space_big_image_layout_nickname));
        ImageView sex = (ImageView) space.findViewById(R.id.id_new_space_big_image_layout_sign);
        assertEquals(R.drawable.ic_female, shadowOf(sex.getDrawable()).getCreatedFromResId());
    }

    /** Saves, waits for 1505's answer, and returns the code the platform sent. */
    private String verify(TheBasicInformationActivity info, String toast) throws Exception {
        info.findViewById(R.id.id_title_save1).performClick();
        AppRun.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        return SmsCodes.sent(app.server, "13900000009");
    }

    private static EditText field(Activity activity, int row) {
        return (EditText) activity.findViewById(row).findViewById(R.id.id_item_the_information_menu_edittext);
    }

    private static String second(Activity activity, int row) {
        return ((TextView) activity.findViewById(row).findViewById(R.id.id_item_the_information_menu_text2)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
