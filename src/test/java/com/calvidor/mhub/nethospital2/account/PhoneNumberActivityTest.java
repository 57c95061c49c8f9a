/*
 * Drives the phone-number login against a local platform server started for each test. The number
 * screen rejects an empty field with a toast, then passes the typed number to the SMS-code screen,
 * whose resend button counts down on the main looper's clock. A correct code saves the user and
 * opens the hospital chooser. The test reads the codes the server sent through SmsCodes, so it can
 * type a code that has already been replaced before it types the current one.
 */
package com.calvidor.mhub.nethospital2.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.AppRun;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital2.more.ChooseHealthCenterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import hospitalcloud.Cloud;
import hospitalcloud.PlatformServer;
import hospitalcloud.SmsCodes;

/** Logging in with the phone number and an SMS code, started by an intent, on to the hospital chooser. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberActivityTest {
    /**
     * Shown masked on the code screen as 138****0001: the first three and last four digits are
     * kept.
     */
    private static final String PHONE = "13800000001";
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        // The app's web address is a shared global, so each test points it at its own server
        // before any screen sends a request.
        NethospitalConsts.WEB_ADDRESS = server.base();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aCheckedPhoneIsSavedAndReachesTheHospitalChooser() throws Exception {
        // The chooser at the end is expected to list 2 hospitals, and that count depends on the
        // hospitals that launch() stored.
        AppRun.launch(); // the splash has stored the hospitals
        PhoneNumberActivity phone = AppRun.start(new Intent(app, PhoneNumberActivity.class));
        // AppRun.toastOf runs the click, and its result is compared with the message string: with
        // nothing typed, the next button only shows the must-not-be-empty toast.
        assertEquals(app.getString(R.string.msg_inputnotnull),
                AppRun.toastOf(() -> phone.findViewById(R.id.login_phonenumber_next_btn).performClick()));
        ((EditText) phone.findViewById(R.id.edit_phonenum)).setText(PHONE);
        phone.findViewById(R.id.login_phonenumber_next_btn).performClick();
        AuthCodeActivity code = AppRun.startNext(AuthCodeActivity.class);
        assertEquals("138****0001", ((TextView) code.findViewById(R.id.text_PhoneNum)).getText().toString());

        // the resend waits out its 60 seconds
        Button resend = code.findViewById(R.id.btn_authcode);
        // One second into the 60-second wait the label ends in a two-digit count that starts with
        // 5. For example "(59)" matches, and the regex accepts any value from 50 to 59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(resend.isEnabled());
        assertTrue(resend.getText().toString().matches(app.getString(R.string.authcode_page_btn) + "\\(5\\d\\)"));
        // Another 60 seconds carries the clock past the end of the countdown, so the button is
        // enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(resend.isEnabled());
        String first = SmsCodes.sent(server, PHONE);
        // 60 * 1000L is one minute in milliseconds, the same span as the button's countdown, and
        // it is applied on the server side before the resend is clicked.
        SmsCodes.later(server, 60 * 1000L);
        resend.performClick();
        // Waiting for the button to turn disabled again shows that the resend has started before
        // the code sent to the phone is compared.
        AppRun.until(() -> !resend.isEnabled());
        assertNotEquals(first, SmsCodes.sent(server, PHONE));

        EditText typed = code.findViewById(R.id.edit_authcode);
        // The first code has been replaced by the resend, so entering it must produce the failure
        // toast.
        typed.setText(first);
        assertEquals(app.getString(R.string.authcode_page_msg_faile),
                AppRun.toastOf(() -> code.findViewById(R.id.login_authcode_next_btn).performClick()));
        typed.setText(SmsCodes.sent(server, PHONE));
        code.findViewById(R.id.login_authcode_next_btn).performClick();
        ChooseHealthCenterActivity chooser = AppRun.startNext(ChooseHealthCenterActivity.class);
        // Once the chooser starts, both login screens are finishing.
        assertTrue(phone.isFinishing());
        assertTrue(code.isFinishing());
        List<UserInfo> saved = new UserInfoManager(app).getUserInfo(PHONE, 1);
        assertEquals(1, saved.size());
        // Exactly one record is saved for this number, and its auto-load flag is 1.
        assertEquals(1, saved.get(0).getiAutoLoad());
        assertEquals(2, ((ListView) chooser.findViewById(R.id.list_choosehealthcare)).getAdapter().getCount());
    }
}
