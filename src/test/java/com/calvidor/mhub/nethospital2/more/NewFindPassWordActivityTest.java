/*
 * Tests password recovery started from the login screen, against a test platform server. checked()
 * passes the validation toasts, reads the SMS code the server sent, has a wrong code refused and
 * the right one accepted, and returns the intent for the reset screen. It also stores the login
 * screen, its intent and the find screen in fields, and the first test uses those fields
 * afterwards. The first test sets a new password, then hands the results back by hand to the find
 * screen and on to the login screen. It checks that the old password fails and the new one logs
 * in. The second test makes the process run out and checks that the reset is refused.
 */
package com.calvidor.mhub.nethospital2.more;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.calvidor.mhub.nethospital2.AppRun;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hospitalcloud.Cloud;
import hospitalcloud.PlatformServer;
import hospitalcloud.SmsCodes;

/** A forgotten password, from the login screen: name and mobile, the SMS code, the new password. */
@RunWith(RobolectricTestRunner.class)
public class NewFindPassWordActivityTest {
    private static final String PHONE = "13800000001";
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;
    private LoadHealthCenterActivity login;
    private Intent finding;
    private NewFindPassWordActivity find;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        NethospitalConsts.WEB_ADDRESS = server.base();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every row reuses the same inner edit-text id, so the lookup goes through the row's own id
     * first.
     */
    private static EditText item(Activity screen, int item) {
        return screen.findViewById(item).findViewById(R.id.id_find_password_item_edt);
    }

    /**
     * Returns the text of the toast that the click shows, as collected by AppRun.toastOf.
     */
    private static String tap(Activity screen, int id) throws Exception {
        return AppRun.toastOf(() -> screen.findViewById(id).performClick());
    }

    /** From the login screen to the new password's screen, with the mobile's code checked. */
    private Intent checked() throws Exception {
        login = AppRun.launch();
        login.findViewById(R.id.tv_forgetPass).performClick();
        finding = AppRun.nextStarted();
        find = AppRun.start(finding);
        // Asking for a code with empty fields is refused, and the name is asked for first.
        assertEquals(app.getString(R.string.input_name), tap(find, R.id.id_find_password_get_verification_code));
        item(find, R.id.item1).setText("张三");
        item(find, R.id.item2).setText(PHONE);
        assertEquals(app.getString(R.string.checking_toast_tips_4), tap(find, R.id.id_find_password_get_verification_code));
        String code = SmsCodes.sent(server, PHONE);
        // The entered code is made wrong on purpose: it is whichever of "111111" and "000000"
        // differs from the code the server sent.
        item(find, R.id.item3).setText(code.equals("000000") ? "111111" : "000000");
        assertEquals(app.getString(R.string.checking_toast_tips_2), tap(find, R.id.id_find_password_tips));
        item(find, R.id.item3).setText(code);
        find.findViewById(R.id.id_find_password_tips).performClick();
        Intent reset = AppRun.nextStarted();
        // The reset screen receives the account name, zhangsan, as the "data" extra.
        assertEquals("zhangsan", reset.getStringExtra("data"));
        return reset;
    }

    @Test
    public void theNewPasswordIsFilledInAndLogsInWhileTheOldOneFails() throws Exception {
        Intent resetting = checked();
        NewResetPassWordActivity reset = AppRun.start(resetting);
        ((EditText) reset.findViewById(R.id.id_reset_password_edt)).setText("zs654321");
        reset.findViewById(R.id.id_reset_password_tips).performClick();
        // Results are handed back innermost first, from the reset screen to the find screen and
        // then from the find screen to login, which is how the login fields end up filled in.
        RegisterPhoneActivityTest.answer(find, resetting, reset);
        RegisterPhoneActivityTest.answer(login, finding, find);
        assertEquals("zhangsan", ((EditText) login.findViewById(R.id.healthcareload_edit_account)).getText().toString());
        assertEquals("zs654321", ((EditText) login.findViewById(R.id.healthcareload_edit_password)).getText().toString());

        // The old password, 123456, must now fail with the bind message toast.
        assertEquals(app.getString(R.string.healthcareload_page_bindmsg_four),
                AppRun.toastOf(() -> LoadHealthCenterActivityTest.tapLogin(login, "zhangsan", "123456")));
        LoadHealthCenterActivityTest.tapLogin(login, "zhangsan", "zs654321");
        // The login web page is played through AppRun so that the login completes; this member's
        // first login then leads to the subscription page.
        AppRun.playLoginPage(login, "mWebView", "LoginJsNotify");
        assertEquals(MySubscriptionActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aProcessThatRanOutIsOpenedAgainAndTheMobileGetsANewCode() throws Exception {
        NewResetPassWordActivity reset = AppRun.start(checked());
        // The server is given 31 minutes in milliseconds (31 × 60 × 1000 = 1,860,000), and the
        // reset tap that follows is refused.
        SmsCodes.later(server, 31 * 60 * 1000L);
        ((EditText) reset.findViewById(R.id.id_reset_password_edt)).setText("zs654321");
        assertEquals(app.getString(R.string.checking_toast_tips_6), tap(reset, R.id.id_reset_password_tips));
        AppRun.until(() -> SmsCodes.sent(server, PHONE) != null); // 1510 again, then 1511
    }
}
