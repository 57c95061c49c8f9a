/*
 * Walks the older forgotten-password flow from account entry, through SMS verification and a
 * password reset, and then logs in with the result, against a platform server that is new for each
 * test. Each screen is launched from the intent its predecessor started, so the steps must run in
 * order. The tap helper clicks a view and returns the toast it raised, so each refusal is checked
 * by its message. The verification step reads back the code the server recorded as sent.
 */
package com.calvidor.mhub.nethospital2.more;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.AppRun;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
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

/** The older forgotten-password screens, started by an intent: by account, the SMS code, the new password. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {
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

    private static String tap(Activity screen, int id) throws Exception {
        // Returns the text of the toast raised while the click runs, as collected by
        // AppRun.toastOf.
        return AppRun.toastOf(() -> screen.findViewById(id).performClick());
    }

    @Test
    public void theNewPasswordLogsInOnTheLoginScreenItReopensWhileTheOldOneFails() throws Exception {
        AppRun.launch(); // the hospital the login screen shows
        // OrgId and ServiceTip are the extras this screen is started with; the tip text is
        // arbitrary here.
        ForgetPasswordActivity forget = AppRun.start(new Intent(app, ForgetPasswordActivity.class)
                .putExtra("OrgId", 1).putExtra("ServiceTip", "请致电医院"));
        forget.findViewById(R.id.tv_find_account).performClick();
        Find_PassWordActivity find = AppRun.startNext(Find_PassWordActivity.class);
        ((EditText) find.findViewById(R.id.et_find_account)).setText("zhangsan");
        find.findViewById(R.id.btn_find_next).performClick();
        GetVerificationActivity verify = AppRun.startNext(GetVerificationActivity.class);
        // The account's mobile is shown masked, keeping its first three and last four digits.
        assertEquals("138****0001", ((TextView) verify.findViewById(R.id.tv_authcodeByPhone)).getText().toString());

        // The code that the server recorded as sent to that mobile.
        String code = SmsCodes.sent(server, "13800000001");
        EditText typed = verify.findViewById(R.id.et_verificationCode);
        // Any value other than the real code serves as a wrong one: if the real code happens to be
        // 000000, then 111111 is typed, so the mismatch is guaranteed.
        typed.setText(code.equals("000000") ? "111111" : "000000");
        // A wrong code keeps the user on the screen and shows a toast.
        assertEquals(app.getString(R.string.checking_toast_tips_2), tap(verify, R.id.btn_verification_next));
        typed.setText(code);
        // Only the correct code makes the next tap start the reset screen.
        verify.findViewById(R.id.btn_verification_next).performClick();
        RestPassWordActivity reset = AppRun.startNext(RestPassWordActivity.class);
        assertEquals("zhangsan", ((TextView) reset.findViewById(R.id.tv_reset_account)).getText().toString());
        EditText password = reset.findViewById(R.id.et_reset_newPassword);
        password.setText("zs12");
        // A four-character password is refused with password_tips_1; the eight-character one that
        // follows is accepted.
        assertEquals(app.getString(R.string.password_tips_1), tap(reset, R.id.btn_reset_password));
        password.setText("zs112233");
        assertEquals(app.getString(R.string.reset_password_successfully), tap(reset, R.id.btn_reset_password));

        // After a successful reset, the reset screen starts the login screen with the hospital as
        // an extra.
        Intent back = AppRun.nextStarted();
        assertEquals(1001, ((HospitalInfo) back.getParcelableExtra("HospitalInfo")).getHospitalID());
        LoadHealthCenterActivity login = AppRun.start(back);
        // The old password now fails with the wrong-password message.
        assertEquals(app.getString(R.string.healthcareload_page_bindmsg_four),
                AppRun.toastOf(() -> LoadHealthCenterActivityTest.tapLogin(login, "zhangsan", "123456")));
        LoadHealthCenterActivityTest.tapLogin(login, "zhangsan", "zs112233");
        // Completes the login page step in the screen's mWebView; after it, the subscriptions
        // screen is the next one started.
        AppRun.playLoginPage(login, "mWebView", "LoginJsNotify");
        assertEquals(MySubscriptionActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }
}
