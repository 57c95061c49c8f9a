/*
 * Changes the password of a logged-in member and then checks the login that follows. Each test
 * runs against a local platform server whose base becomes the app's static web address. The helper
 * change types the old and new passwords and returns the toast the OK tap gives. The test tries a
 * too-short new password, a wrong old one and then a valid change, and follows the intent the
 * screen starts back to the login screen, where only the new password logs in.
 */
package com.calvidor.mhub.nethospital2.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.calvidor.mhub.nethospital2.AppRun;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hospitalcloud.Cloud;
import hospitalcloud.PlatformServer;

/** Changing the password while logged in. */
@RunWith(RobolectricTestRunner.class)
public class User_SetPassWordActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        NethospitalConsts.WEB_ADDRESS = server.base();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String change(User_SetPassWordActivity screen, String old, String changed) throws Exception {
        ((EditText) screen.findViewById(R.id.et_old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.et_new_password)).setText(changed);
        // Returns the toast text, as AppRun.toastOf reports it, for comparison with the expected
        // message.
        return AppRun.toastOf(() -> screen.findViewById(R.id.btn_usersetpassok).performClick());
    }

    @Test
    public void aChangedPasswordLogsInAtTheNextLoginAndTheOldOneNoLonger() throws Exception {
        // The screen is built after this login, so it acts on that account.
        LoadHealthCenterActivityTest.loggedIn("zhangsan", "123456");
        User_SetPassWordActivity screen = Robolectric.buildActivity(User_SetPassWordActivity.class).setup().get();
        // Five characters are refused, even with the right old password.
        assertEquals("新密码长度至少6位以上!", change(screen, "123456", "12345"));
        assertEquals(app.getString(R.string.the_old_password_is_incorrect), change(screen, "000000", "abc12345"));
        assertEquals(app.getString(R.string.change_password_successfully), change(screen, "123456", "abc12345"));
        assertTrue(screen.isFinishing());

        // The successful change starts the login screen with the HospitalInfo of hospital 1001.
        Intent back = AppRun.nextStarted();
        assertEquals(1001, ((HospitalInfo) back.getParcelableExtra("HospitalInfo")).getHospitalID());
        LoadHealthCenterActivity login = AppRun.start(back);
        // The old password now yields the bindmsg_four message instead of logging in.
        assertEquals(app.getString(R.string.healthcareload_page_bindmsg_four),
                AppRun.toastOf(() -> LoadHealthCenterActivityTest.tapLogin(login, "zhangsan", "123456")));
        LoadHealthCenterActivityTest.tapLogin(login, "zhangsan", "abc12345");
        AppRun.playLoginPage(login, "mWebView", "LoginJsNotify");
        assertEquals(MySubscriptionActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }
}
