/*
 * Keeps one push server for each PlatformServer, and install takes the members already installed
 * for that server. The accept thread starts a daemon reader for each socket. A connection keeps
 * patientId 0 until a matching Token arrives, and only then answers query2 and receives the frames
 * that push() and notifyFriends() send to that member. Archives and the read set are guarded by
 * the Messages lock, and a read mark is keyed by PatientId/ArchiveId/ArchiveType.
 */
package hospitalcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the platform stand-in: the members' messages. The push server listens on a free loopback
 * port (handed out by the login page) and speaks the frame of lib.msg.MsgPacket: a big-endian int
 * length, then "type\nserver\njson" in UTF-8; an empty frame is a heartbeat. //sys/authen/request
 * authenticates a member by the Token the login page gave it; //app/member/archive/query2 is
 * answered from the member's archives (seeded from data/archives.json) as //app/member/ArchiveList;
 * push() and notifyFriends() send an archive or a friends notice to a member's connections. 1433
 * marks an archive read.
 */
public class Messages {
    private static final Map<PlatformServer, Messages> ALL = new WeakHashMap<>();
    static final int HEARTBEAT_INTERVAL = 30;

    private final Members members;
    private final JSONArray archives;
    private final Set<String> read = new HashSet<String>();
    private final ServerSocket socket;
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();

    private Messages(Members members, JSONArray archives) throws IOException {
        this.members = members;
        this.archives = archives;
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    static void install(PlatformServer server) throws IOException {
        Messages messages = new Messages(Members.of(server), (JSONArray) Cloud.data("archives.json"));
        synchronized (ALL) {
            ALL.put(server, messages);
        }
        server.closeOnStop(messages::close);
        Login.pushPort(server, messages.port());
        Thread accept = new Thread(messages::accept, "push-server");
        accept.setDaemon(true);
        accept.start();
        server.handle(1433, call -> {
            JSONObject request = Codec.request(call);
            synchronized (messages) {
                JSONObject archive = messages.find(request.getIntValue("PaitentId"), request.getLongValue("ArchiveId"),
                        request.getIntValue("ArchiveType"));
                if (archive == null) {
                    return Replies.error(1, "没有该消息");
                }
                messages.read.add(key(archive));
                return Replies.ok(null);
            }
        });
    }

    /** The messages of a started replacement. */
    public static Messages of(PlatformServer server) {
        synchronized (ALL) {
            return ALL.get(server);
        }
    }

    /** The push server's port. */
    public int port() {
        return socket.getLocalPort();
    }

    /** Whether a member has an authenticated connection. */
    public boolean online(int patientId) {
        for (Connection c : connections) {
            if (c.patientId == patientId) {
                return true;
            }
        }
        return false;
    }

    /** Stores an archive of the member (its PatientId) and pushes it to the member's connections. */
    public void push(JSONObject archive) {
        synchronized (this) {
            archives.add(archive);
        }
        send(archive.getIntValue("PatientId"), "//app/member/archive", archive);
    }

    /** Pushes a friends notice {Content, Url, ViewUrl} to a member's connections. */
    public void notifyFriends(int patientId, JSONObject notice) {
        send(patientId, "//app/member/FriendCircleNotify", notice);
    }

    /** How many of a member's archives the member has not marked read. */
    public synchronized int unread(int patientId) {
        int count = 0;
        for (int i = 0; i < archives.size(); i++) {
            JSONObject archive = archives.getJSONObject(i);
            if (archive.getIntValue("PatientId") == patientId && !read.contains(key(archive))) {
                count++;
            }
        }
        return count;
    }

    private static String key(JSONObject archive) {
        return archive.getIntValue("PatientId") + "/" + archive.getLongValue("ArchiveId") + "/" + archive.getIntValue("ArchiveType");
    }

    private synchronized JSONObject find(int patientId, long archiveId, int archiveType) {
        for (int i = 0; i < archives.size(); i++) {
            JSONObject archive = archives.getJSONObject(i);
            if (key(archive).equals(patientId + "/" + archiveId + "/" + archiveType)) {
                return archive;
            }
        }
        return null;
    }

    /** The member's archives of the types asked, in the time window and newer than each doctor's or org's time. */
    private synchronized JSONObject query(int patientId, JSONObject request) {
        String start = request.getString("StartTime");
        String end = request.getString("EndTime");
        JSONArray list = new JSONArray();
        for (int i = 0; i < archives.size(); i++) {
            JSONObject archive = archives.getJSONObject(i);
            String time = archive.getString("ArchiveTime");
            if (archive.getIntValue("PatientId") == patientId
                    && (archive.getIntValue("ArchiveType") & request.getIntValue("ArchiveTypes")) != 0
                    && (start == null || time.compareTo(start) > 0) && (end == null || time.compareTo(end) <= 0)
                    && newer(archive, request.getJSONArray("DoctorTimes"), "DoctorId")
                    && newer(archive, request.getJSONArray("OrgTimes"), "OrgId")) {
                list.add(archive);
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("TotalCount", list.size());
        reply.put("Archives", list);
        return reply;
    }

    private static boolean newer(JSONObject archive, JSONArray times, String key) {
        for (int i = 0; times != null && i < times.size(); i++) {
            JSONObject entry = times.getJSONObject(i);
            if (entry.getIntValue(key) == archive.getIntValue(key)
                    && archive.getString("ArchiveTime").compareTo(entry.getString("ArchiveTime")) <= 0) {
                return false;
            }
        }
        return true;
    }

    private void send(int patientId, String type, Object body) {
        for (Connection c : connections) {
            if (c.patientId == patientId) {
                c.send(type, body);
            }
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Connection c = new Connection(socket.accept());
                connections.add(c);
                Thread reader = new Thread(c, "push-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void close() throws IOException {
        socket.close();
        for (Connection c : connections) {
            c.socket.close();
        }
    }

    /** One app's connection; patientId is the member once authenticated, else 0. */
    private class Connection implements Runnable {
        final Socket socket;
        volatile int patientId;

        Connection(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    String[] packet = new String(frame, StandardCharsets.UTF_8).split("\n", 3);
                    if (packet.length == 3) {
                        receive(packet[0], JSON.parseObject(packet[2]));
                    }
                }
            } catch (Exception e) {
                // disconnected
            } finally {
                connections.remove(this);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        private void receive(String type, JSONObject request) {
            if (type.equals("//sys/authen/request")) {
                JSONObject member = null;
                synchronized (members) {
                    for (JSONObject m : members.all()) {
                        if (request.getString("Token") != null && request.getString("Token").equals(m.getString("Token"))) {
                            member = m;
                        }
                    }
                }
                JSONObject reply = new JSONObject();
                reply.put("ResultCode", member == null ? 1 : 0);
                reply.put("Description", member == null ? "认证失败" : "认证成功");
                if (member != null) {
                    reply.put("HeartbeatInterval", HEARTBEAT_INTERVAL);
                    patientId = member.getIntValue("PatientID");
                }
                send("//sys/authen/reply", reply);
            } else if (type.equals("//app/member/archive/query2") && patientId != 0) {
                send("//app/member/ArchiveList", query(patientId, request));
            }
        }

        synchronized void send(String type, Object body) {
            byte[] frame = (type + "\npush\n" + JSON.toJSONString(body)).getBytes(StandardCharsets.UTF_8);
            try {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(frame.length);
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                // the reader sees the connection closed
            }
        }
    }
}
