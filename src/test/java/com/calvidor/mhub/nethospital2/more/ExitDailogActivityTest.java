/*
 * Drives the exit-or-switch popup under Robolectric against a platform server that is started
 * before each test and stopped after it. The helper opens the popup, requires its switch button to
 * be visible, taps it and returns the intent that the tap started. A hospital and user must
 * therefore be stored through ToolHelp before the helper is called. The single test first checks
 * that the button is hidden when nothing is stored. It then fills in a login and checks where
 * switching leads for a phone number with no accounts, and for one with two accounts at this
 * hospital.
 */
package com.calvidor.mhub.nethospital2.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.AppRun;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import hospitalcloud.Cloud;
import hospitalcloud.Hospitals;
import hospitalcloud.Members;
import hospitalcloud.PlatformServer;

/** The exit-or-switch popup, started by an intent: switching lists the accounts of the phone. */
@RunWith(RobolectricTestRunner.class)
public class ExitDailogActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        // Set before any screen starts, because each test gets a new server with its own base
        // address.
        NethospitalConsts.WEB_ADDRESS = server.base();
    }

    @After
    public void tearDown() {
        // JUnit runs this after each test whether it passed or failed.
        server.stop();
    }

    /** Opens the popup and taps "switch". */
    private Intent switched() throws Exception {
        ExitDailogActivity popup = AppRun.start(new Intent(app, ExitDailogActivity.class));
        // The button must be visible before the click, so a hospital and user have to be stored
        // before this helper is called.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.exit_nethospital_btn).getVisibility());
        popup.findViewById(R.id.exit_nethospital_btn).performClick();
        // This intent is captured but not launched, so callers can inspect its target and extras.
        return AppRun.nextStarted();
    }

    @Test
    public void switchingListsTheAccountsOfThePhoneAtThisHospital() throws Exception {
        ExitDailogActivity loggedOut = AppRun.start(new Intent(app, ExitDailogActivity.class));
        // With no hospital or user stored, the switch button is hidden, which is why switched() is
        // only called after the login data below is set.
        assertEquals(View.INVISIBLE, loggedOut.findViewById(R.id.exit_nethospital_btn).getVisibility());
        // a member logged in at the first hospital, as the login leaves them
        JSONObject h = Hospitals.of(server).byId(1001);
        // The hospital's name, mobile site URL and project code are copied from the server's own
        // record for 1001, so they agree with what the server serves; the other fields are blank
        // or fixed.
        ToolHelp.getInstance(app).setHospitalInfo(new HospitalInfo(1001, h.getString("HospitalName"), "",
                h.getString("MobileSiteUrl"), "", "", "", "", h.getString("ProjectCode"), "", 0, 1, 1, ""));
        ToolHelp.getInstance(app).setUserInfo(new UserInfo("13900000000", 1, 1, 0, 10001, "zhangsan", "key", "张三",
                1, null, "", "13800000001", "", "", "", "", 1001, "", "", "", ""));

        ToolHelp.getInstance(app).setPhoneNum("13900000000"); // no account has this mobile
        Intent none = switched();
        // With no matching account, the switch goes straight to the login screen and carries the
        // current hospital as a parcelable extra.
        assertEquals(LoadHealthCenterActivity.class.getName(), none.getComponent().getClassName());
        assertEquals(1001, ((HospitalInfo) none.getParcelableExtra("HospitalInfo")).getHospitalID());

        // Cloning the stored record and changing only its account gives a second member at
        // hospital 1001 with the same mobile as the first, while the original record stays as it
        // was.
        JSONObject second = (JSONObject) Members.of(server).find(1001, "zhangsan").clone();
        second.put("Account", "zhangsan2");
        Members.of(server).add(second);
        // The phone number now matches the mobile of both accounts, so the switch lists them
        // instead of going to the login screen.
        ToolHelp.getInstance(app).setPhoneNum("13800000001");
        Intent accounts = switched();
        assertEquals(BindUserListActivity.class.getName(), accounts.getComponent().getClassName());
        // This is an unchecked cast of the serializable extra back to the list the switch screen
        // receives.
        List<UserLoadInfo> list = (List<UserLoadInfo>) accounts.getSerializableExtra("listUserLoadInfo");
        assertEquals(2, list.size()); // not the phone's account at the other hospital
        // The original account comes first, with its full name, and the clone comes second.
        assertEquals("zhangsan", list.get(0).getAccount());
        assertEquals("张三", list.get(0).getFullName());
        assertEquals("zhangsan2", list.get(1).getAccount());

        // neither was logged in on this device: the switch screen offers them, and a pick fills in its login
        ListView offered = ((BindUserListActivity) AppRun.start(accounts)).getListView();
        // Launching the captured intent gives the switch screen, whose list holds the same two
        // accounts.
        assertEquals(2, offered.getAdapter().getCount());
        // Picks row 1, which is the cloned account.
        shadowOf(offered).performItemClick(1);
        // Launches whatever the pick started, typed as the login screen.
        LoadHealthCenterActivity login = AppRun.startNext(LoadHealthCenterActivity.class);
        assertEquals("zhangsan2", ((TextView) login.findViewById(R.id.healthcareload_edit_account)).getText().toString());
        // The stored hospital is still 1001 after the pick.
        assertEquals(1001, ToolHelp.getInstance(app).getHospitalInfo().getHospitalID());
    }
}
