/*
 * Checks that ToolHelp, a process-wide singleton, persists the phone number, hospital, member and
 * push server so that a fresh instance reads them back, and that its zip download unpacks a
 * hospital's settings on another thread. restart() clears the singleton's static field by
 * reflection to imitate a new process, so anything held only in memory is lost. The download test
 * serves a site folder through PlatformServer and IdentityZip, then idles the main looper until
 * the handler receives the message that the download posts.
 */
package com.calvidor.mhub.nethospital2.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.ServerInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import hospitalcloud.IdentityZip;
import hospitalcloud.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ToolHelpTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    /**
     * Builds a HospitalInfo with the given id and site URL; the project code is "P" + id, so
     * hospital 1001 gets P1001, which the restart test checks.
     */
    private static HospitalInfo hospital(int id, String site) {
        return new HospitalInfo(id, "第一医院", "", site, "", "", "", "", "P" + id, "0571-8888", 0, 1, 1, "");
    }

    /** A new process: the singleton is gone, what was persisted stays. */
    private ToolHelp restart() throws Exception {
        // The name must match the singleton's static field; if it is renamed, getDeclaredField
        // throws NoSuchFieldException.
        Field instance = ToolHelp.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ToolHelp.getInstance(context);
    }

    @After
    public void tearDown() {
        // Only the zip test starts a server, so in the other test this field stays null.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theCurrentMemberHospitalAndServerSurviveARestart() throws Exception {
        ToolHelp toolHelp = ToolHelp.getInstance(context);
        toolHelp.setPhoneNum("13800000000");
        toolHelp.setHospitalInfo(hospital(1001, "http://127.0.0.1/h1"));
        toolHelp.setUserInfo(new UserInfo("13800000000", 1, 1, 5, 7, "zhangsan", "", "张三", 1, null, "", "", "", "",
                "", "", 1001, "", "", "", ""));
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.setIpAddress("127.0.0.1");
        serverInfo.setPort(9000);
        toolHelp.setServerInfo(serverInfo);
        toolHelp.setSrcTypeId(3);
        // Within one process the value is kept, because every getInstance call returns the same
        // object.
        assertEquals(3, ToolHelp.getInstance(context).getSrcTypeId());

        ToolHelp restarted = restart();
        assertEquals("13800000000", restarted.getPhoneNum());
        assertEquals(1001, restarted.getHospitalInfo().getHospitalID());
        assertEquals("P1001", restarted.getHospitalInfo().getProjectCode());
        assertEquals("张三", restarted.getUserInfo().getMemberName());
        assertEquals(9000, restarted.getServerInfo().getPort());
        // The source type id is not persisted: after a restart it falls back to 0, while every
        // other value set above survives.
        assertEquals(0, restarted.getSrcTypeId());

        // 退出登录时清除
        restarted.setUserInfo(null);
        // Setting null removes the persisted values rather than leaving the old ones, as the reads
        // after a further restart show.
        restarted.setServerInfo(null);
        assertNull(restart().getUserInfo());
        assertNull(ToolHelp.getInstance(context).getServerInfo());
    }

    @Test
    public void theHospitalsIdentityZipIsUnpackedOffTheCallersThread() throws Exception {
        // IdentityZip serves from the parent of sites, so this h1 folder matches the hospital URL
        // base + "/h1" set below.
        File site = temp.newFolder("sites", "h1");
        new File(site, "AppSettings").mkdir();
        Files.write(new File(site, "AppSettings/doctoradvise.xml").toPath(), "<items/>".getBytes(StandardCharsets.UTF_8));
        new File(site, "Icons").mkdir();
        Files.write(new File(site, "Icons/a.png").toPath(), new byte[]{1, 2, 3});
        server = new PlatformServer();
        IdentityZip.install(server, site.getParentFile());
        server.start();
        // A file left in the settings folder before the download must be gone afterwards, so
        // unpacking replaces the folder's contents instead of merging into them.
        File stale = new File(NethospitalUtil.getParseXmlPath(context, "AppSettings", "old.xml"));
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());

        // A one-element array lets the anonymous handler record the message's what value; it stays
        // 0 until a message arrives.
        final int[] received = {0};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received[0] = msg.what;
            }
        };
        ToolHelp.getInstance(context).setHospitalInfo(hospital(1001, server.base() + "/h1"));
        // 10 is the what value that the handler should receive once unpacking ends; the call
        // returns before that happens.
        ToolHelp.getInstance(context).DownZipFile(context, 10, handler);
        // Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each time so
        // the posted message is delivered; the loop stops as soon as what becomes non-zero.
        for (int i = 0; i < 200 && received[0] == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(10, received[0]);
        assertEquals("<items/>", new String(Files.readAllBytes(new File(NethospitalUtil.getParseXmlPath(context,
                "AppSettings", "doctoradvise.xml")).toPath()), StandardCharsets.UTF_8));
        // Icons lands directly under getFilesPath beside AppSettings, so the zip's top-level
        // folders map onto the files directory.
        assertTrue(new File(NethospitalUtil.getFilesPath(context), "Icons/a.png").exists());
        assertFalse(stale.exists());
    }
}
