/*
 * Covers switching hospital and account through the hospital chooser, the bound-account page, the
 * login page and the list of accounts used elsewhere, against a Cloud server that lists two
 * hospitals. LoadHealthCenterActivityTest.loggedIn sets up the bound login, and
 * UserLoadRecordManager records feed the list of used accounts. Each switch is confirmed through a
 * CustomDialog, after which the tests check what was cleared from UserInfoManager, the ToolHelp
 * singleton and the saved preferences. Screens are followed through the intents they start, which
 * AppRun picks up and builds.
 */
package com.calvidor.mhub.nethospital2.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.AppRun;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.view.CustomDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import hospitalcloud.Cloud;
import hospitalcloud.PlatformServer;

/** Choosing or switching hospital and account. */
@RunWith(RobolectricTestRunner.class)
public class ChooseHealthCenterActivityTest {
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

    /**
     * Reads the text of the TextView with the given id on any activity.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static ListView hospitals(ChooseHealthCenterActivity chooser) {
        return chooser.findViewById(R.id.list_choosehealthcare);
    }

    @Test
    public void myHealthAccountSwitchesToTheLoginAndTheHiddenChooserToAnotherHospital() throws Exception {
        LoadHealthCenterActivityTest.loggedIn("zhangsan", "123456");
        ChooseHealthCenterActivity chooser = Robolectric.buildActivity(ChooseHealthCenterActivity.class).setup().get();
        // The server lists two hospitals, with the bound one at position 0.
        assertEquals(2, hospitals(chooser).getAdapter().getCount());
        shadowOf(hospitals(chooser)).performItemClick(0); // the bound hospital
        // For the bound hospital, the account page opens showing the bound account and the
        // member's name.
        HostptialbindlistActivity account = AppRun.startNext(HostptialbindlistActivity.class);
        assertEquals("zhangsan", text(account, R.id.load_account));
        assertEquals("张三", text(account, R.id.load_name));

        account.findViewById(R.id.btn_switchover).performClick();
        // Switching first asks for confirmation; only the dialog's positive button carries it out.
        CustomDialog confirm = (CustomDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_positiveButton).performClick();
        Intent back = AppRun.nextStarted();
        assertEquals(LoadHealthCenterActivity.class.getName(), back.getComponent().getClassName());
        // Switching logs out fully: there is no bound user in the database, none in ToolHelp and
        // no saved account in preferences, so the login page opens with an empty account.
        assertEquals(0, new UserInfoManager(app).getUserInfoByBindUser().size());
        assertEquals(null, ToolHelp.getInstance(app).getUserInfo());
        assertEquals(null, app.getSharedPreferences("UserLoadInfo_Pre", 0).getString("account", null));
        LoadHealthCenterActivity login = AppRun.start(back);
        assertEquals("", text(login, R.id.healthcareload_edit_account));

        // the hidden chooser: password "111", then three taps on the title
        ((EditText) login.findViewById(R.id.healthcareload_edit_password)).setText("111");
        // Only this password followed by exactly three taps on the title opens the chooser.
        for (int i = 0; i < 3; i++) {
            login.findViewById(R.id.healthcareload_text_one).performClick();
        }
        chooser = AppRun.startNext(ChooseHealthCenterActivity.class);
        // Choosing the second hospital opens its login page, with that hospital's name before the
        // page title.
        shadowOf(hospitals(chooser)).performItemClick(1);
        LoadHealthCenterActivity other = AppRun.startNext(LoadHealthCenterActivity.class);
        assertEquals("西湖社区卫生服务中心" + app.getString(R.string.healthcareload_page_title), text(other, R.id.healthcareload_text_one));
    }

    @Test
    public void aBoundMemberSwitchesToAnAccountUsedAtAnotherHospital() throws Exception {
        UserLoadRecordManager records = new UserLoadRecordManager(app);
        // The records are one second apart so their order is fixed, newest first; only the newest
        // one keeps a saved password.
        long now = System.currentTimeMillis(); // newest first, a second apart
        records.saveUserLoadRecord(new UserLoadInfo("chenjiu", "654321", 1, 1002, new Date(now), "陈九"));
        records.saveUserLoadRecord(new UserLoadInfo("zhoushi", "", 0, 1002, new Date(now - 1000), "周十"));
        records.saveUserLoadRecord(new UserLoadInfo("wushiyi", "", 0, 1002, new Date(now - 2000), "吴十一"));
        LoadHealthCenterActivityTest.loggedIn("zhangsan", "123456");

        ChooseHealthCenterActivity chooser = Robolectric.buildActivity(ChooseHealthCenterActivity.class).setup().get();
        ListView list = hospitals(chooser);
        // The bound hospital's row carries the bind label.
        assertEquals(app.getString(R.string.choosehealthcare_page_bindtext),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_binding)).getText().toString());
        // Choosing a different hospital while bound asks to switch, and per_isswitch_two puts that
        // hospital's name into the message.
        shadowOf(list).performItemClick(1);
        CustomDialog confirm = (CustomDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(app.getString(R.string.per_isswitch_two), "城东人民医院"),
                ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        confirm.findViewById(R.id.btn_positiveButton).performClick();
        // Confirming unbinds the member and clears the hospital from ToolHelp.
        assertEquals(0, new UserInfoManager(app).getUserInfoByBindUser().size());
        assertEquals(null, ToolHelp.getInstance(app).getHospitalInfo());

        BindUserListActivity accounts = AppRun.startNext(BindUserListActivity.class);
        ListView used = accounts.getListView();
        // All three records saved for hospital 1002 are listed.
        assertEquals(3, used.getAdapter().getCount());
        // not logged in any more: back stays, with its message
        assertEquals(app.getString(R.string.changenologin),
                AppRun.toastOf(() -> accounts.findViewById(R.id.btn_changeAccount).performClick()));
        // Deleting row 1 asks through a DialogBox, whose positive button removes that record.
        used.getAdapter().getView(1, null, used).findViewById(R.id.img_delete).performClick();
        ((DialogBox) ShadowDialog.getLatestDialog()).getBtnPos().performClick();
        assertEquals(2, used.getAdapter().getCount()); // the other account without a saved password stays

        // Row 0 is the newest record, the one with a saved password, and its intent carries the
        // hospital as a parcelable.
        shadowOf(used).performItemClick(0);
        Intent login = AppRun.nextStarted();
        assertEquals(1002, ((HospitalInfo) login.getParcelableExtra("HospitalInfo")).getHospitalID());
        LoadHealthCenterActivity other = AppRun.start(login);
        // The login page is prefilled with that record's account and saved password.
        assertEquals("chenjiu", text(other, R.id.healthcareload_edit_account));
        assertEquals("654321", text(other, R.id.healthcareload_edit_password));
        assertTrue(text(other, R.id.healthcareload_text_one).startsWith("西湖社区卫生服务中心"));
    }
}
