/*
 * Drives the launcher activity under Robolectric against a fresh local platform server per test,
 * with NethospitalConsts.WEB_ADDRESS pointed at that server so every request the app makes reaches
 * it. Each test seeds local storage through the app's own managers, launches through the
 * manifest's launch intent, and then reads what the app did from AppRun.nextStarted or from the
 * latest showing DialogBox. Together the tests cover the first-run hospital list, a saved account
 * by its bind state, the exit dialog for each failed start step, and the upgrade download and
 * install offer.
 */
package com.calvidor.mhub.nethospital2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.calvidor.mhub.nethospital2.lib.Manager.HospitalInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.upgrade.SubUpgradeUtils;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.more.LoadHealthCenterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import hospitalcloud.Cloud;
import hospitalcloud.Hospitals;
import hospitalcloud.PlatformServer;
import hospitalcloud.Replies;
import hospitalcloud.Upgrade;

/** The start-up, as the manifest launches LoadActivity, against the platform replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {
    /**
     * The application context shared by the managers that seed storage and by every launch.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        // WEB_ADDRESS is static, so it has to be set before any launch; each test's server has its
        // own base address.
        NethospitalConsts.WEB_ADDRESS = server.base();
    }

    @After
    public void tearDown() {
        // Runs after every test, including the one that has already stopped the server partway
        // through.
        server.stop();
    }

    private LoadActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest still names LoadActivity as its launcher, so the tests exercise
        // the real entry point rather than an intent built by hand.
        assertEquals(LoadActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, and passing the launch
        // intent makes getIntent() match a real launch.
        return Robolectric.buildActivity(LoadActivity.class, launcher).setup().get();
    }

    /**
     * The third constructor argument is the bind value the tests vary; the hospital ID 1001 is the
     * one the server lists first.
     */
    private static UserInfo savedMember(int bind) {
        return new UserInfo("13800000001", 1, bind, 5, 10001, "zhangsan", "key", "张三", 1, null, "", "", "", "", "", "",
                1001, "", "", "", "");
    }

    @Test
    public void aFirstRunStoresTheHospitalsAndOpensTheFirstOnesLogin() throws Exception {
        HospitalInfoManager hospitals = new HospitalInfoManager(app);
        // A stale hospital with ID 999 is stored beforehand; the stored-list check below shows
        // that the first run replaces the list instead of adding to it.
        hospitals.saveHospitalInfo(new HospitalInfo(999, "旧医院", "", "http://127.0.0.1:1", "", "", "", "", "", "", 0, 0, 0, ""));
        launch();
        Intent login = AppRun.nextStarted();
        assertEquals(LoadHealthCenterActivity.class.getName(), login.getComponent().getClassName());
        HospitalInfo first = login.getParcelableExtra("HospitalInfo");
        assertEquals(1001, first.getHospitalID());
        // The site URL is built on the server's base address, so it carries this test's port.
        assertEquals(server.base() + "/h1", first.getMobileSiteUrl());

        List<Integer> stored = new ArrayList<Integer>();
        for (HospitalInfo hospital : hospitals.getHospiatlInfo()) {
            stored.add(hospital.getHospitalID());
        }
        // Exactly the server's two hospitals in server order; the stale 999 is gone.
        assertEquals(List.of(1001, 1002), stored);
        // Starts the login screen with the hospital extra to check that it opens with it.
        AppRun.start(login); // the login screen opens with it
    }

    @Test
    public void aSavedMemberGoesToTheMainScreenOnlyWhileBound() throws Exception {
        UserInfoManager users = new UserInfoManager(app);
        // Bind value 0: even with a saved account, the start goes to the first hospital's login.
        users.saveUserInfo(savedMember(0));
        launch();
        Intent unbound = AppRun.nextStarted();
        assertEquals(LoadHealthCenterActivity.class.getName(), unbound.getComponent().getClassName());
        assertEquals(1001, ((HospitalInfo) unbound.getParcelableExtra("HospitalInfo")).getHospitalID());

        // The unbound account is deleted first so that only the bound copy is stored for the
        // second launch.
        users.deleteUserInfoForAccount();
        users.saveUserInfo(savedMember(1));
        launch();
        Intent main = AppRun.nextStarted();
        assertEquals(NetHospitalMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The saved account's phone number has been loaded into the ToolHelp singleton.
        assertEquals("13800000001", ToolHelp.getInstance(app).getPhoneNum());
    }

    /** The exit-only dialog of a failed start; its one button ends the app. */
    private void assertExitOnly() throws Exception {
        // Every call launches again, so each failure case in the caller is a fresh start.
        LoadActivity splash = launch();
        // The lambda yields null until a DialogBox is both latest and showing, which keeps
        // AppRun.until waiting.
        DialogBox box = AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof DialogBox
                && ShadowDialog.getLatestDialog().isShowing() ? (DialogBox) ShadowDialog.getLatestDialog() : null);
        assertEquals(app.getString(R.string.load_page_msg_faile), text(box));
        assertEquals(app.getString(R.string.pf_quit), box.getBtnPos().getText().toString());
        assertEquals(View.GONE, box.getBtnNeg().getVisibility());
        assertEquals(View.GONE, box.getBtnNeu().getVisibility());
        // Not cancelable, so the back key cannot dismiss it and skip the exit.
        assertTrue(!shadowOf(box).isCancelable());
        box.getBtnPos().performClick();
        assertTrue(splash.isFinishing());
        // Exiting finishes the splash without starting any other activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /**
     * Reads the dialog's message as the second non-button text in tree order; a dialog with fewer
     * than two such texts throws IndexOutOfBoundsException.
     */
    private static String text(Dialog dialog) {
        List<String> texts = new ArrayList<String>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.get(1); // title, then the message
    }

    private static void collect(View view, List<String> texts) {
        // Button extends TextView, so buttons are excluded explicitly to keep the title and
        // message at indexes 0 and 1.
        if (view instanceof android.widget.TextView && !(view instanceof android.widget.Button)) {
            texts.add(((android.widget.TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void eachFailedStepEndsInTheExitDialog() throws Exception {
        // Three failures in sequence, each followed by a fresh launch: an empty hospital list, an
        // error reply, and no server at all.
        Hospitals.of(server).all().clear(); // an empty hospital list
        assertExitOnly();

        // Replaces the server's handler for 20007 so that call replies with error code 1.
        server.handle(20007, call -> Replies.error(1, "refused"));
        assertExitOnly();

        server.stop(); // the platform unreachable
        assertExitOnly();
    }

    @Test
    public void aNewerVersionIsDownloadedAndOfferedAndDecliningGoesOnToTheHospitals() throws Exception {
        // Raises the version of upgrade entry 3 on the server above the installed one, so the
        // start sees a newer release.
        Upgrade.app(server, 3).put("Version", "9.0.0.0");
        launch();
        Intent install = AppRun.nextStarted(); // downloaded with its progress dialog, then handed to the installer
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download holder is cleared once the package has been handed to the installer.
        assertEquals(null, SubUpgradeUtils.dl);

        // started again with the package downloaded: the install is offered, and declined
        launch();
        DialogBox offer = AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof DialogBox
                && ShadowDialog.getLatestDialog().isShowing() ? (DialogBox) ShadowDialog.getLatestDialog() : null);
        assertEquals(app.getString(R.string.pf_downladed_dialog_message), text(offer));
        // The negative button declines the install, and the start then carries on to the first
        // hospital's login.
        offer.getBtnNeg().performClick();
        Intent login = AppRun.nextStarted();
        assertEquals(LoadHealthCenterActivity.class.getName(), login.getComponent().getClassName());
    }
}
