/*
 * Drives member registration end to end through Robolectric, against a local platform server that
 * is started before each test and stopped after it. Each test points the app's static web address
 * at that server and walks the screens as a user would. It reads the toast each tap shows, hands
 * screen results back by hand with answer, and then checks what the server stored. The first test
 * runs from the login screen through country, phone code and member details, then back to a login.
 * The second enters at the phone screen for a hospital whose registration skips the code.
 */
package com.calvidor.mhub.nethospital2.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.AppRun;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.account.CountryActivity;
import com.calvidor.mhub.nethospital2.account.WebUseTermsActivity;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import hospitalcloud.Cloud;
import hospitalcloud.Members;
import hospitalcloud.PlatformServer;
import hospitalcloud.SmsCodes;

/** Registering a member from the login screen: the phone and its code, then the member's details. */
@RunWith(RobolectricTestRunner.class)
public class RegisterPhoneActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        // A server is started for each test and stopped in tearDown.
        server = Cloud.start();
        // WEB_ADDRESS is a static field, so every setUp sets it again to the base of that test's
        // own server.
        NethospitalConsts.WEB_ADDRESS = server.base();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so the server is stopped either way.
        server.stop();
    }

    /** Hands the result of a screen started for one to the screen that asked. */
    static void answer(Activity asker, Intent request, Activity asked) throws Exception {
        // The result is read only once the asked screen is finishing, so a result set just before
        // finish is not read too early.
        AppRun.until(asked::isFinishing);
        // The intent that started the asked screen must be passed back here, because that is how
        // receiveResult finds the request code the asker used.
        shadowOf(asker).receiveResult(request, shadowOf(asked).getResultCode(), shadowOf(asked).getResultIntent());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String tap(Activity screen, int id) throws Exception {
        // Returns the text of the toast the click yields, as AppRun.toastOf reports it, so callers
        // can compare it with string resources.
        return AppRun.toastOf(() -> screen.findViewById(id).performClick());
    }

    @Test
    public void aRegisteredMemberIsFilledInOnTheLoginScreenAndLogsIn() throws Exception {
        LoadHealthCenterActivity login = AppRun.launch();
        login.findViewById(R.id.healthcareload_page_btn_register).performClick();
        // The intent the login screen started is launched by hand, and kept so its result can be
        // answered at the end.
        Intent registering = AppRun.nextStarted();
        RegisterPhoneActivity phone = AppRun.start(registering);

        phone.findViewById(R.id.btn_register_select_country).performClick();
        Intent picking = AppRun.nextStarted();
        CountryActivity country = AppRun.start(picking);
        ListView areas = country.getListView();
        // The first country row is read from the adapter's own view before it is picked.
        assertEquals("中国", ((TextView) areas.getAdapter().getView(0, null, areas).findViewById(R.id.tv_ctitle)).getText());
        shadowOf(areas).performItemClick(0);
        answer(phone, picking, country);
        // After the result arrives, the country button shows the picked name and its calling code
        // together.
        assertEquals("中国+86", ((Button) phone.findViewById(R.id.btn_register_select_country)).getText().toString());

        type(phone, R.id.edt_register_phonenumber, "1390000");
        // A seven-digit number is refused before any code is sent.
        assertEquals(app.getString(R.string.find_password_tips_8), tap(phone, R.id.btn_register_get_authcode));
        type(phone, R.id.edt_register_phonenumber, "13900000009");
        assertEquals(app.getString(R.string.register_phone_get_success), tap(phone, R.id.btn_register_get_authcode));
        // Reads the code the server recorded for this number, so no real SMS is needed.
        String code = SmsCodes.sent(server, "13900000009");
        // Picks a wrong code that always differs from the sent one: if the server sent 000000 the
        // test types 111111, and otherwise it types 000000.
        type(phone, R.id.edt_register_authcode, code.equals("000000") ? "111111" : "000000");
        assertEquals(app.getString(R.string.register_phone_verify_fail), tap(phone, R.id.btn_register_next));
        type(phone, R.id.edt_register_authcode, code);
        phone.findViewById(R.id.btn_register_next).performClick();
        Intent details = AppRun.nextStarted();
        RegisterMemberInfoActivity info = AppRun.start(details);

        // The account field starts out as the verified phone number, and it is overwritten below.
        assertEquals("13900000009", ((EditText) info.findViewById(R.id.edt_register_account)).getText().toString());
        info.findViewById(R.id.txt_register_agreement).performClick();
        // The agreement link only starts the terms screen; the test does not open that screen and
        // carries on.
        assertEquals(WebUseTermsActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        type(info, R.id.edt_register_account, "liuxiaomei");
        type(info, R.id.edt_register_password, "lxm2024!");
        type(info, R.id.edt_register_fullname, "刘小美");
        info.findViewById(R.id.relative_register_birthday).performClick();
        // The birthday picker is the newest dialog. Its year item is typed as 1985 and saved, and
        // the first four characters of the shown birthday confirm it.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.id_datepicker_item_1).findViewById(R.id.id_date_item_text)).setText("1985");
        picker.findViewById(R.id.id_dialog_save).performClick();
        assertEquals("1985", ((TextView) info.findViewById(R.id.txt_register_birthday_select)).getText().toString().substring(0, 4));
        ((CheckBox) info.findViewById(R.id.chk_agree)).setChecked(true);
        type(info, R.id.edt_register_identity, "330106198504120021"); // a wrong check digit
        assertEquals(app.getString(R.string.membersregister_page_identitycard_error), tap(info, R.id.btn_register_complete));
        // The same number, with only its last character changed, is accepted. Entering it checks
        // the women radio button and replaces the picked birthday with 1985-4-12, which is
        // characters 7 to 14 of the number shown without zero padding.
        type(info, R.id.edt_register_identity, "33010619850412002X");
        assertEquals(true, ((RadioButton) info.findViewById(R.id.rbtn_register_sex_women)).isChecked());
        assertEquals("1985-4-12", ((TextView) info.findViewById(R.id.txt_register_birthday_select)).getText().toString());
        assertEquals(app.getString(R.string.register_info_success), tap(info, R.id.btn_register_complete));
        // Results are handed back innermost first: the details screen answers the phone screen,
        // and then the phone screen answers the login screen.
        answer(phone, details, info);
        answer(login, registering, phone);

        // The login screen comes back filled with the account and password just registered.
        assertEquals("liuxiaomei", ((EditText) login.findViewById(R.id.healthcareload_edit_account)).getText().toString());
        assertEquals("lxm2024!", ((EditText) login.findViewById(R.id.healthcareload_edit_password)).getText().toString());
        // The member is looked up on the server under hospital 1001 and the chosen account. The
        // stored birthday is zero-padded, unlike the one on the screen.
        JSONObject member = Members.of(server).find(1001, "liuxiaomei");
        assertEquals("刘小美", member.getString("PatientName"));
        assertEquals(2, member.getIntValue("PatientSex"));
        assertEquals("1985-04-12", member.getString("Birthday"));
        assertEquals("13900000009", member.getString("Mobile"));
        ((CheckBox) login.findViewById(R.id.agreeCheckBox)).setChecked(true);
        // The agreement box is ticked before the login tap. AppRun.playLoginPage then completes
        // the web login, given the screen, its web view field name and the script name as strings,
        // and the subscriptions screen follows.
        login.findViewById(R.id.healthcareload_page_load).performClick();
        AppRun.playLoginPage(login, "mWebView", "LoginJsNotify");
        assertEquals(MySubscriptionActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aHospitalWithoutSmsCodesGoesStraightToTheMemberDetails() throws Exception {
        // Launched only for the hospitals the splash stores; the returned screen is not used.
        AppRun.launch(); // the splash has stored the hospitals
        // The phone screen is opened directly with hospitalID 1002, in place of the login screen's
        // intent.
        RegisterPhoneActivity phone = AppRun.start(new Intent(app, RegisterPhoneActivity.class).putExtra("hospitalID", 1002));
        type(phone, R.id.edt_register_phonenumber, "13900000011");
        // For this hospital the get-code tap shows register_phone_no_authcode, and the details
        // screen comes next with no code typed.
        assertEquals(app.getString(R.string.register_phone_no_authcode), tap(phone, R.id.btn_register_get_authcode));
        RegisterMemberInfoActivity info = AppRun.startNext(RegisterMemberInfoActivity.class);
        type(info, R.id.edt_register_password, "abc12345");
        type(info, R.id.edt_register_fullname, "孙小红");
        ((CheckBox) info.findViewById(R.id.chk_agree)).setChecked(true);
        assertEquals(app.getString(R.string.register_info_success), tap(info, R.id.btn_register_complete));
        // No account was typed, so the member is stored under the phone number, which is the
        // account field's starting value.
        assertEquals("孙小红", Members.of(server).find(1002, "13900000011").getString("PatientName"));
    }
}
