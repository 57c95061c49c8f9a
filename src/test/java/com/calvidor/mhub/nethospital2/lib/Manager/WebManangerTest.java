/*
 * Robolectric tests send a single request through WebMananger to a local PlatformServer. For
 * function 4321 the server replies with the site path it reached, a colon and the request text.
 * The server's base address is written into the static NethospitalConsts.WEB_ADDRESS before any
 * manager is created. send() starts a manager, sends to the cloud when the site is null or to the
 * given hospital site otherwise, blocks on the Result latch, then stops the manager.
 */
package com.calvidor.mhub.nethospital2.lib.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import hospitalcloud.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class WebManangerTest {
    private PlatformServer server;

    /** Records one request's callbacks. */
    static class Result implements IPlatFormCallBack {
        /**
         * With a count of 1, the wait ends at the first reply or the first failing send report,
         * whichever comes first.
         */
        final CountDownLatch done = new CountDownLatch(1);
        long sendCode;
        Integer funcCode;
        byte[] data;

        @Override
        public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
            sendCode = lErrorCode;
            // Here 11111 is the successful send code, so the latch keeps waiting for the reply.
            // Any other code releases it, because no reply will follow.
            if (lErrorCode != 11111) {
                done.countDown();
            }
        }

        @Override
        public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData) {
            this.funcCode = funcCode;
            data = recvData;
            done.countDown();
        }

        @Override
        public void OnMessage() {
        }

        Result await() throws InterruptedException {
            // The wait gives up after 20 seconds and fails the test, so it can never hang.
            assertEquals(true, done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new PlatformServer().start();
        // echoes the request's data, with the site it reached
        server.handle(4321, call -> (call.site + ":" + call.text()).getBytes(StandardCharsets.UTF_8));
        NethospitalConsts.WEB_ADDRESS = server.base();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Result send(String site) throws Exception {
        Result result = new Result();
        WebMananger manager = new WebMananger(false, result);
        manager.start();
        byte[] data = "ping".getBytes(StandardCharsets.UTF_8);
        if (site == null) {
            // The overload without a site goes to the cloud address itself, so the echoed site is
            // empty.
            manager.send(-1, 0, 4321, 0, data);
        } else {
            manager.send(site, 7L, -1, 10, 4321, 0, data);
        }
        result.await();
        manager.stop();
        return result;
    }

    @Test
    public void requestsReachTheCloudAndHospitalSites() throws Exception {
        Result cloud = send(null);
        assertEquals(11111L, cloud.sendCode);
        assertEquals(Integer.valueOf(4321), cloud.funcCode);
        assertEquals(":ping", new String(cloud.data, StandardCharsets.UTF_8));

        // A trailing slash or none both reach /h1, and the bare base address reaches the empty
        // site, as the cloud does.
        assertEquals("/h1:ping", new String(send(server.base() + "/h1/").data, StandardCharsets.UTF_8));
        assertEquals("/h1:ping", new String(send(server.base() + "/h1").data, StandardCharsets.UTF_8));
        assertEquals(":ping", new String(send(server.base()).data, StandardCharsets.UTF_8));
    }

    @Test
    public void aSendToNoServerFailsWithoutAReply() throws Exception {
        int port;
        // The socket is closed as soon as its port is read, so nothing is listening on that port
        // when the request is sent.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Result result = send("http://127.0.0.1:" + port + "/");
        assertNotEquals(11111L, result.sendCode);
        assertNull(result.funcCode);
    }
}
