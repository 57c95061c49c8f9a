/*
 * Tests UpdateManager's version check and the SubUpgradeUtils download against a local cloud
 * server. setUp sends request 20007, as the splash does, and requires parseJosnUpdateApkInfo to
 * return 0 for the reply. check() initialises the UpdateManager singleton with an app id and
 * version, calls onLoading with the test handler, idles the main looper and expects exactly one
 * message. The download test then waits for the last code to be 104, compares the file with the
 * server's copy, saves progress and checks the install intent.
 */
package com.calvidor.mhub.nethospital2.lib.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import hospitalcloud.Cloud;
import hospitalcloud.PlatformServer;
import hospitalcloud.Upgrade;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private PlatformServer server;
    private Application app;
    private final List<Message> messages = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each message is copied, because the looper recycles the original once handleMessage
            // returns.
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        server = Cloud.start();
        NethospitalConsts.WEB_ADDRESS = server.base();
        app = RuntimeEnvironment.getApplication();
        // 20007, as the splash sends it: the reply names the upgrade service
        final byte[][] reply = new byte[1][];
        final CountDownLatch done = new CountDownLatch(1);
        WebMananger manager = new WebMananger(false, new IPlatFormCallBack() {
            public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
            }

            public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData) {
                reply[0] = recvData;
                done.countDown();
            }

            public void OnMessage() {
            }
        });
        manager.start();
        manager.send(-1, 0, 20007, 0, NethospitalUtil.jsonUpdateAPKInfo(app));
        assertTrue(done.await(20, TimeUnit.SECONDS));
        manager.stop();
        assertEquals(0, NethospitalUtil.parseJosnUpdateApkInfo(reply[0], app));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Message check(int appId, String version) {
        messages.clear();
        UpdateManager manager = UpdateManager.getInstance(app);
        manager.Init(appId, "网络医院", version, 102);
        manager.onLoading(handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size());
        return messages.get(0);
    }

    @Test
    public void aNewerVersionPosts4097AndTheSameOr4098() {
        String version = app.getString(R.string.version);
        // The app's own version gives 4098, and so does an app id the server does not know.
        assertEquals(4098, check(3, version).what);
        assertEquals(4098, check(12345, version).what);

        Upgrade.app(server, 3).put("Version", "1.0.0.10");
        Message found = check(3, "1.0.0.9");
        assertEquals(4097, found.what);
        UpgradeEntity entity = (UpgradeEntity) found.obj;
        assertEquals("1.0.0.10", entity.getVersion());
        // The file size is larger than the downloaded size because nothing has been downloaded
        // yet.
        assertTrue(entity.getFileSize() > entity.getDownloadedSize());
    }

    @Test
    public void theDownloadedPackageIsInstalled() throws Exception {
        Upgrade.app(server, 3).put("Version", "9.0.0.0");
        UpgradeEntity entity = (UpgradeEntity) check(3, app.getString(R.string.version)).obj;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        messages.clear();
        SubUpgradeUtils.getUpgradeFile(activity, new Action<Object>() {
            @Override
            public void execute(Object param) {
            }
        }, entity, handler, UpdateManager.getInstance(app));
        // The loop waits up to 20 seconds, idling the looper every 20 ms so the download's posted
        // messages are delivered, and stops once the last one is 104.
        long end = System.currentTimeMillis() + 20000;
        while ((messages.isEmpty() || messages.get(messages.size() - 1).what != 104)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(103, messages.get(0).what);
        assertEquals(104, messages.get(messages.size() - 1).what);
        byte[] apk = Files.readAllBytes(new File(Cloud.DATA, "upgrade/nethospital.apk").toPath());
        // The downloaded file must match the server's package byte for byte.
        assertArrayEquals(apk, Files.readAllBytes(new File(entity.getFilePath()).toPath()));

        // the saved progress comes back with the next query, and the package installs
        SubUpgradeUtils.updateUpgradeInfo(app, entity);
        UpgradeEntity again = (UpgradeEntity) check(3, app.getString(R.string.version)).obj;
        assertEquals(again.getFileSize(), again.getDownloadedSize());
        assertTrue(UpdateManager.getInstance(app).updateSystem(again));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent is ACTION_VIEW with the Android package archive MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
