/*
 * Registers a member through the older registration screen and then logs in as that member,
 * against a platform server that is new for each test. The login screen is launched first, so its
 * hospital is in place and the same screen can take the new account at the end. The registration
 * screen is started by an intent carrying the hospital, a service tip and a config item. The sex
 * is chosen on a screen started for a result and handed back with
 * RegisterPhoneActivityTest.answer.
 */
package com.calvidor.mhub.nethospital2.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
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
import hospitalcloud.Members;
import hospitalcloud.PlatformServer;

/** The older registration screen, started by an intent, with the sex chosen on its own screen. */
@RunWith(RobolectricTestRunner.class)
public class MemberRegisterActivityTest {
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

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void aMemberRegisteredWithTheRequiredIdNumberLogsIn() throws Exception {
        LoadHealthCenterActivity login = AppRun.launch(); // the hospital the login screen shows
        // With these extras, the screen shows the tip and refuses to save without an ID number.
        Intent start = new Intent(app, MemberRegisterActivity.class).putExtra("hospitalID", 1001)
                .putExtra("ServiceTip", "请填写真实信息").putExtra("ConfigItem", 0);
        MemberRegisterActivity register = AppRun.start(start);
        // The ServiceTip extra is shown as the screen's notice.
        assertEquals("请填写真实信息", ((TextView) register.findViewById(R.id.tv_registerquest)).getText().toString());
        type(register, R.id.et_name, "赵小刚");
        type(register, R.id.et_phone, "13900000010");
        type(register, R.id.et_account, "zhaoxg");
        type(register, R.id.et_psw, "zxg12345");
        // Name, phone, account and password alone are refused with user_info_tips_2, until an ID
        // number is typed below.
        assertEquals(app.getString(R.string.user_info_tips_2),
                AppRun.toastOf(() -> register.findViewById(R.id.memberregister_save_btn).performClick()));
        type(register, R.id.et_identitycard, "110101199003074514");

        // Tapping the sex row starts the chooser for a result.
        register.findViewById(R.id.relativelayout_sex).performClick();
        Intent choosing = AppRun.nextStarted();
        ChooseSexActivity sex = AppRun.start(choosing);
        sex.findViewById(R.id.rl_per_man).performClick();
        sex.findViewById(R.id.btn_sex_save).performClick();
        // Hands the chooser's result back, after which the registration screen shows the chosen
        // sex.
        RegisterPhoneActivityTest.answer(register, choosing, sex);
        assertEquals("男", ((TextView) register.findViewById(R.id.tv_titlesex)).getText().toString());

        // With the ID number and sex filled in, saving succeeds.
        assertEquals(app.getString(R.string.membersregister_page_success),
                AppRun.toastOf(() -> register.findViewById(R.id.memberregister_save_btn).performClick()));
        // The screen finishes only after the server's reply, so the test polls.
        AppRun.until(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // The result passes the new account back to whichever screen started registration.
        assertEquals("zhaoxg", shadowOf(register).getResultIntent().getStringExtra("account"));
        JSONObject member = Members.of(server).find(1001, "zhaoxg");
        // The server stored the male choice as sex 1, and the ID number as typed.
        assertEquals(1, member.getIntValue("PatientSex"));
        assertEquals("110101199003074514", member.getString("CredNo"));

        // The new account logs in on the login screen launched at the start.
        LoadHealthCenterActivityTest.tapLogin(login, "zhaoxg", "zxg12345");
        AppRun.playLoginPage(login, "mWebView", "LoginJsNotify");
        assertEquals(MySubscriptionActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }
}
