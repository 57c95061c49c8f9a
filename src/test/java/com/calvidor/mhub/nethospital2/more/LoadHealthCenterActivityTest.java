/*
 * Exercises the login screen that the splash opens, against a platform server that is new for each
 * test. The tests cover refusals and their toasts, a successful remembered login and what it
 * stores, the platform's follow-up requests for a name or an account upgrade, and the
 * remembered-accounts drop-down. tapLogin fills in the fields, ticks the disclaimer and taps
 * login; loggedIn and other test classes build on it to reach the subscriptions page. Many steps
 * finish asynchronously, so the tests poll with AppRun.until and awaitLoginPage. Results from
 * screens started for a result are handed back with answer. The UserLoadInfo_Pre preferences and
 * the record managers hold what a login leaves behind.
 */
package com.calvidor.mhub.nethospital2.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.AppRun;
import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.account.SettingUpdateAccountActivity;
import com.calvidor.mhub.nethospital2.account.UpdateAccountActivity;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import hospitalcloud.Cloud;
import hospitalcloud.Members;
import hospitalcloud.PlatformServer;
import hospitalcloud.Replies;
import hospitalcloud.Visits;

/** Logging in to a hospital health account, from the login screen the splash opens. */
@RunWith(RobolectricTestRunner.class)
public class LoadHealthCenterActivityTest {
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

    /** Types the account and password, agrees to the disclaimer and taps login. */
    static Void tapLogin(Activity login, String account, String password) {
        ((EditText) login.findViewById(R.id.healthcareload_edit_account)).setText(account);
        ((EditText) login.findViewById(R.id.healthcareload_edit_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.agreeCheckBox)).setChecked(true);
        // The disclaimer box is ticked before this tap; without it the screen refuses with a
        // toast, as the first test shows.
        login.findViewById(R.id.healthcareload_page_load).performClick();
        // Returns null so that this method can serve as the value-returning block that
        // AppRun.toastOf takes, which is how refusal and other tests use it.
        return null;
    }

    /** A member logged in from the login screen the splash opens, up to the subscriptions page it starts. */
    public static LoadHealthCenterActivity loggedIn(String account, String password) throws Exception {
        LoadHealthCenterActivity login = AppRun.launch();
        tapLogin(login, account, password);
        AppRun.playLoginPage(login, "mWebView", "LoginJsNotify");
        // Only the target of the subscriptions intent is checked; the intent is not launched.
        Intent subscriptions = AppRun.nextStarted();
        assertEquals(MySubscriptionActivity.class.getName(), subscriptions.getComponent().getClassName());
        // The login screen is returned so that callers can keep working with it.
        return login;
    }

    private String refusal(Activity login, String account, String password) throws Exception {
        // The toast raised by the attempted login.
        return AppRun.toastOf(() -> tapLogin(login, account, password));
    }

    @Test
    public void aWrongPasswordIsRefusedAndARightOneLogsInAndBinds() throws Exception {
        LoadHealthCenterActivity login = AppRun.launch();
        ((EditText) login.findViewById(R.id.healthcareload_edit_account)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.healthcareload_edit_password)).setText("123456");
        assertEquals("请同意并勾选免责声明",
                AppRun.toastOf(() -> login.findViewById(R.id.healthcareload_page_load).performClick()));

        // Each failure is told apart by its own string resource: a wrong password, an unknown
        // account, and two server accounts refused with the third and fifth messages.
        assertEquals(app.getString(R.string.healthcareload_page_bindmsg_four), refusal(login, "zhangsan", "000000"));
        assertEquals(app.getString(R.string.healthcareload_page_bindmsg_two), refusal(login, "nobody", "123456"));
        assertEquals(app.getString(R.string.healthcareload_page_bindmsg_three), refusal(login, "lisi", "123456"));
        assertEquals(app.getString(R.string.healthcareload_page_bindmsg_five), refusal(login, "zhouba", "123456"));
        // The server's handler map is read by reflection, so the real handler for request 1502 can
        // be put back after the fault below.
        Map<Integer, PlatformServer.Handler> handlers = ReflectionHelpers.getField(server, "handlers");
        PlatformServer.Handler real = handlers.get(1502);
        // Every 1502 reply is now an error with code 5, which the screen shows as the sixth
        // message.
        server.handle(1502, call -> Replies.error(5, "?"));
        assertEquals(app.getString(R.string.healthcareload_page_bindmsg_six), refusal(login, "zhangsan", "123456"));
        // Restored so that the correct password below reaches the real handler.
        server.handle(1502, real);

        // the right password, remembered, after a while on the screen
        Util.setUserFirstLogin(10001, false, app); // subscriptions chosen at an earlier login
        ((CheckBox) login.findViewById(R.id.agree_cb)).setChecked(true);
        // Keeps the screen open for more than a second, so the visit recorded later has a stay
        // time of at least 1.
        Thread.sleep(1100);
        tapLogin(login, "zhangsan", "123456");
        AppRun.playLoginPage(login, "mWebView", "LoginJsNotify");
        // This time the subscriptions screen is launched, and because subscriptions count as
        // chosen earlier, it goes on to start the main screen.
        AppRun.startNext(MySubscriptionActivity.class);
        Intent main = AppRun.nextStarted();
        assertEquals(NetHospitalMainActivity.class.getName(), main.getComponent().getClassName());
        // The login screen finishes once the main screen starts.
        assertTrue(login.isFinishing());

        JSONObject member = Members.of(server).byId(10001);
        // The login binds exactly one user record, for this account and hospital, with auto-load
        // on.
        List<UserInfo> bound = new UserInfoManager(app).getUserInfoByBindUser();
        assertEquals(1, bound.size());
        assertEquals("zhangsan", bound.get(0).getStrMemberAccount());
        assertEquals(1001, bound.get(0).getiHospitalID());
        assertEquals(1, bound.get(0).getiAutoLoad());
        // The member's token is kept as an int in the user record and as a string in the server
        // info, and both must match the server's Token.
        assertEquals(member.getIntValue("Token"), bound.get(0).getiXYSToken());
        assertEquals(member.getString("Token"), ToolHelp.getInstance(app).getServerInfo().getToken());

        // With the remember box ticked, the password and full name are saved for this account and
        // hospital.
        UserLoadInfo remembered = new UserLoadRecordManager(app).getUserLoadRecordForSave("zhangsan", 1001);
        assertEquals("123456", remembered.getPassWord());
        assertEquals("张三", remembered.getFullName());
        // The last account and its save flag are kept in preferences, which the drop-down test
        // shows prefilling the fields at the next launch.
        SharedPreferences last = app.getSharedPreferences("UserLoadInfo_Pre", 0);
        assertEquals("zhangsan", last.getString("account", null));
        assertEquals(1, last.getInt("isSave", 0));

        // Polls until the server has recorded a visit, then returns the visits.
        JSONArray visits = AppRun.until(() -> Visits.of(server).isEmpty() ? null : Visits.of(server));
        // The first visit is the login page's, with a stay of at least one second because of the
        // sleep above.
        assertEquals("//app/login", visits.getJSONObject(0).getString("Url"));
        assertTrue(visits.getJSONObject(0).getIntValue("StayTime") >= 1);
        // the hospital's identity zip, unpacked for the new project code
        AppRun.until(() -> new File(NethospitalUtil.getParseXmlPath(app, "AppSettings", "doctoradvise.xml")).isFile());
        // Checked only after the poll sees the unpacked settings file, which arrives
        // asynchronously.
        assertEquals("P1001", NethospitalUtil.getUrl(app, 103));
    }

    /** Waits until the login screen's hidden WebView loads the login page of that member. */
    private static void awaitLoginPage(LoadHealthCenterActivity login, int patientID) throws Exception {
        // Polls until the screen's mWebView, read by reflection, has loaded a URL that names this
        // patient.
        AppRun.until(() -> {
            WebView view = ReflectionHelpers.getField(login, "mWebView");
            // The field can still be null before the page step starts, and that counts as not yet
            // loaded.
            String url = view == null ? null : shadowOf(view).getLastLoadedUrl();
            // The trailing & stops a prefix match: for patient 1000, the search is for
            // PatientID=1000&, which a URL with PatientID=10001& does not contain.
            return url != null && url.contains("PatientID=" + patientID + "&");
        });
    }

    /** Finishes a screen started for a result and hands its result to the screen that asked. */
    private static void answer(Activity asker, Intent request, Activity asked) {
        // The asked screen must already have finished, so that its result is final.
        assertTrue(asked.isFinishing());
        // Delivers the asked screen's result code and data to the asker, as the system would when
        // the asked screen returns.
        shadowOf(asker).receiveResult(request, shadowOf(asked).getResultCode(), shadowOf(asked).getResultIntent());
    }

    @Test
    public void whenThePlatformAsksForTheNameOrANewAccountTheLoginGoesOnWithThem() throws Exception {
        LoadHealthCenterActivity login = AppRun.launch();
        tapLogin(login, "sunqi", "123456"); // 9: the mobile still to verify, logged in all the same
        // Member 10005 is logged in despite the unverified mobile, as shown by the login page
        // naming that member.
        awaitLoginPage(login, 10005);

        tapLogin(login, "wangwu", "123456"); // 6: the name on file is asked for
        // The platform's request for the name makes the screen start the name screen for a result.
        Intent ask = AppRun.nextStarted();
        UpdateAccountActivity name = AppRun.start(ask);
        ((EditText) name.findViewById(R.id.update_edit_Account)).setText("王二");
        name.findViewById(R.id.btn_update_next).performClick();
        // Handing back a name that does not match brings this toast and a new request.
        assertEquals(app.getString(R.string.healthcareload_page_bindmsg_failg), AppRun.toastOf(() -> {
            answer(login, ask, name);
            return null;
        })); // 7: not the name on file, asked again
        Intent again = AppRun.nextStarted();
        UpdateAccountActivity retry = AppRun.start(again);
        ((EditText) retry.findViewById(R.id.update_edit_Account)).setText("王五");
        retry.findViewById(R.id.btn_update_next).performClick();
        // The matching name resumes the login, which loads member 10003's page.
        answer(login, again, retry);
        awaitLoginPage(login, 10003);

        tapLogin(login, "0000123", "123"); // 8: the account must be upgraded
        Intent upgrade = AppRun.nextStarted();
        // The upgrade screen is given the old account to replace.
        assertEquals("0000123", upgrade.getStringExtra("editAccount"));
        SettingUpdateAccountActivity account = AppRun.start(upgrade);
        ((EditText) account.findViewById(R.id.setnew_edit_Account)).setText("zhaoliu");
        ((EditText) account.findViewById(R.id.setingnew_edit_Password)).setText("zl123456");
        account.findViewById(R.id.btn_update_settingAccount).performClick();
        // The upgrade screen finishes only after its request completes, so the test polls before
        // answering.
        AppRun.until(account::isFinishing);
        answer(login, upgrade, account);
        // The login screen takes the new account into its field and carries on logging in with it.
        assertEquals("zhaoliu", ((EditText) login.findViewById(R.id.healthcareload_edit_account)).getText().toString());
        awaitLoginPage(login, 10004);
        AppRun.playLoginPage(login, "mWebView", "LoginJsNotify");
        AppRun.startNext(MySubscriptionActivity.class);

        // The server now holds the new account and password for member 10004.
        JSONObject member = Members.of(server).byId(10004);
        assertEquals("zhaoliu", member.getString("Account"));
        assertTrue(Members.checkPassword(member, "zl123456"));
        // The new account is also the last one remembered.
        assertEquals("zhaoliu", app.getSharedPreferences("UserLoadInfo_Pre", 0).getString("account", null));
    }

    @Test
    public void rememberedAccountsOfTheHospitalFillTheFields() throws Exception {
        // Three saved records: two at hospital 1001, the second one a minute older and without its
        // password saved, and one at hospital 1002.
        UserLoadRecordManager records = new UserLoadRecordManager(app);
        records.saveUserLoadRecord(new UserLoadInfo("zhangsan", "123456", 1, 1001, new Date(), "张三"));
        records.saveUserLoadRecord(new UserLoadInfo("wangwu", "123456", 0, 1001, new Date(System.currentTimeMillis() - 60000), "王五"));
        records.saveUserLoadRecord(new UserLoadInfo("chenjiu", "654321", 1, 1002, new Date(), "陈九"));
        // Marks the first account at 1001 as the last login, with saving on; commit() writes
        // synchronously, before the screen launches.
        app.getSharedPreferences("UserLoadInfo_Pre", 0).edit().putString("account", "zhangsan")
                .putInt("HospitalID", 1001).putInt("isSave", 1).commit();

        LoadHealthCenterActivity login = AppRun.launch(); // the last account, with its saved password
        EditText account = login.findViewById(R.id.healthcareload_edit_account);
        EditText password = login.findViewById(R.id.healthcareload_edit_password);
        CheckBox save = login.findViewById(R.id.agree_cb);
        assertEquals("zhangsan", account.getText().toString());
        assertEquals("123456", password.getText().toString());
        assertTrue(save.isChecked());

        login.findViewById(R.id.login_more_user).performClick();
        ListView accounts = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Only the two accounts at 1001 appear; the record for 1002 is left out.
        assertEquals(2, accounts.getAdapter().getCount());
        shadowOf(accounts).performItemClick(1); // wangwu, whose password was not saved
        assertEquals("wangwu", account.getText().toString());
        assertEquals("", password.getText().toString());
        assertTrue(!save.isChecked());
        // Picking an account closes the drop-down.
        assertTrue(!shadowOf(app).getLatestPopupWindow().isShowing());

        login.findViewById(R.id.login_more_user).performClick();
        // The delete control in row 0 removes that account from the list and from the saved
        // records.
        accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.login_delete_user).performClick();
        assertEquals(1, accounts.getAdapter().getCount());
        assertEquals(null, records.getUserLoadRecordForSave("zhangsan", 1001));
    }
}
