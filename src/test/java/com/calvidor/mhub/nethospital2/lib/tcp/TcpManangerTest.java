/*
 * Tests TcpMananger, a singleton, against a local ServerSocket that plays the push server, for two
 * rounds, checking that init after stop connects again. The callback records events in a queue:
 * the connect notice, and each received packet parsed by MsgParser into "type|data". next() waits
 * up to 10 seconds for each event. Each frame is a 4-byte big-endian length followed by a body of
 * three newline-separated fields: type, "push" and JSON.
 */
package com.calvidor.mhub.nethospital2.lib.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvidor.mhub.nethospital2.lib.msg.MsgPacket;
import com.calvidor.mhub.nethospital2.lib.msg.MsgParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TcpManangerTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    private final ITcpCallback callback = new ITcpCallback() {
        public void onMessage(int messageType) {
            events.add("message " + messageType);
        }

        public void onReceived(byte[] data, boolean isEnd) {
            MsgParser parser = new MsgParser(data);
            parser.parsePacket();
            events.add(parser.getmMsgType() + "|" + parser.getmData());
        }

        public void onError(Exception e) {
        }
    };

    private String next() throws InterruptedException {
        String event = events.poll(10, TimeUnit.SECONDS);
        assertTrue(event != null);
        return event;
    }

    @Test
    public void packetsArriveWholeHoweverTheStreamSplitsThem() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            TcpMananger tcp = TcpMananger.getInstance();
            for (int round = 0; round < 2; round++) { // a later init works again after stop()
                tcp.init(RuntimeEnvironment.getApplication(), "127.0.0.1", server.getLocalPort(), 1000, callback);
                try (Socket push = server.accept()) {
                    // A successful connect is reported as message 1000 before any data is
                    // exchanged.
                    assertEquals("message 1000", next());
                    assertTrue(tcp.isMbConnect());
                    tcp.addCommand(new MsgPacket("//sys/authen/request", "push", "{\"Token\":\"t\"}"));
                    DataInputStream in = new DataInputStream(push.getInputStream());
                    // DataInputStream.readInt reads the 4-byte big-endian length, which gives the
                    // size of the body that follows.
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    assertEquals("//sys/authen/request\npush\n{\"Token\":\"t\"}", new String(body, "UTF-8"));

                    // one packet in two pieces, then a heartbeat and a packet in one write
                    byte[] reply = new MsgPacket("//sys/authen/reply", "push", "{\"ResultCode\":0}").toBytes();
                    OutputStream out = push.getOutputStream();
                    // The first 6 bytes cover the 4-byte length plus 2 body bytes, and the sleep
                    // makes them arrive separately, so the receiver must wait for the rest of the
                    // frame.
                    out.write(reply, 0, 6);
                    out.flush();
                    Thread.sleep(100);
                    out.write(reply, 6, reply.length - 6);
                    ByteArrayOutputStream two = new ByteArrayOutputStream();
                    // An empty MsgPacket acts as a heartbeat; it parses to an empty type and empty
                    // data, recorded as "|". It is written in the same write as the next packet to
                    // check that the receiver splits them.
                    two.write(new MsgPacket().toBytes());
                    // The JSON holds a backslash followed by n, not a newline character, so the
                    // newline field split keeps it whole.
                    two.write(new MsgPacket("//app/member/archive", "push", "{\"a\":\"第\\n二\"}").toBytes());
                    out.write(two.toByteArray());
                    out.flush();
                    assertEquals("//sys/authen/reply|{\"ResultCode\":0}", next());
                    assertEquals("|", next());
                    assertEquals("//app/member/archive|{\"a\":\"第\\n二\"}", next());
                    tcp.stop();
                    // read returns -1, showing that stop() closed the connection.
                    assertEquals(-1, in.read());
                }
            }
        }
    }
}
