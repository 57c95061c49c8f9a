package hospitalcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the hospital cloud platform: a small working replacement, not the real service.
 * Listens on a free loopback port. POSTs to [site]/Services/rpcservice.ashx carry the app's packet
 * (big-endian: sendIndex int, bizCode short, funcCode short, subCmd int, token long, data length int,
 * data); each funcCode goes to its handler, and the reply is a packet of the same form. Other paths
 * are pages and files, served by the handlers registered for them. A device sends a "\" in a URL as
 * it is (the app's picture and voice paths hold some), which HttpServer refuses: each connection
 * comes through a front that sends its request line on with "%5C" for "\", asking to close the
 * connection after the reply, so that the next request comes through the front too.
 */
public class PlatformServer {
    public static final String RPC = "/Services/rpcservice.ashx";

    /** One request to the RPC endpoint. */
    public static class Call {
        /** The path before /Services/rpcservice.ashx: "" for the cloud, a hospital site's path otherwise. */
        public String site;
        public int sendIndex;
        public short bizCode;
        public short funcCode;
        public int subCmd;
        public long token;
        public byte[] data;

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** Answers one funcCode; returns the reply's data. */
    public interface Handler {
        byte[] handle(Call call) throws Exception;
    }

    /** Answers a GET or POST to a path: the reply's body, or null for 404. */
    public interface Page {
        byte[] serve(HttpExchange exchange) throws Exception;
    }

    private final HttpServer http;
    private final ServerSocket front;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<Integer, Handler> handlers = new ConcurrentHashMap<Integer, Handler>();
    private final Map<String, Page> pages = new ConcurrentHashMap<String, Page>();
    private final List<Closeable> parts = new CopyOnWriteArrayList<Closeable>();

    public PlatformServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(executor);
        front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    public PlatformServer start() {
        http.start();
        executor.execute(this::accept);
        return this;
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException e) {
            // already closed
        }
        http.stop(0);
        executor.shutdownNow();
        for (Closeable part : parts) {
            try {
                part.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Closes a part's own listener (the push server's socket) when the replacement stops. */
    public void closeOnStop(Closeable part) {
        parts.add(part);
    }

    public int port() {
        return front.getLocalPort();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = front.accept();
                executor.execute(() -> relay(client));
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void relay(Socket client) {
        try (Socket c = client; Socket inner = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            OutputStream out = inner.getOutputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1 && b != '\n';) {
                line.write(b);
            }
            out.write((line.toString("ISO-8859-1").trim().replace("\\", "%5C") + "\r\nConnection: close\r\n").getBytes("ISO-8859-1"));
            executor.execute(() -> copy(in, out));
            copy(inner.getInputStream(), c.getOutputStream());
        } catch (IOException e) {
            // the client or the server went away
        }
    }

    private static void copy(InputStream in, OutputStream out) {
        try {
            in.transferTo(out);
        } catch (IOException e) {
            // closed
        }
    }

    /** The cloud's address, without a trailing "/". */
    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public void handle(int funcCode, Handler handler) {
        handlers.put(funcCode, handler);
    }

    /** Serves a path (without the query), or every path below it when it ends with "/". */
    public void page(String path, Page page) {
        pages.put(path, page);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try {
            if (path.endsWith(RPC) && "POST".equals(exchange.getRequestMethod())) {
                body = rpc(path.substring(0, path.length() - RPC.length()), read(exchange.getRequestBody()));
            } else {
                Page page = pages.get(path);
                for (int i = path.lastIndexOf('/'); page == null && i >= 0; i = path.lastIndexOf('/', i - 1)) {
                    page = pages.get(path.substring(0, i + 1));
                }
                body = page == null ? null : page.serve(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private byte[] rpc(String site, byte[] packet) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
        Call call = new Call();
        call.site = site;
        call.sendIndex = in.readInt();
        call.bizCode = in.readShort();
        call.funcCode = in.readShort();
        call.subCmd = in.readInt();
        call.token = in.readLong();
        call.data = new byte[in.readInt()];
        in.readFully(call.data);
        Handler handler = handlers.get((int) call.funcCode);
        byte[] data = handler == null ? Replies.error(-1, "unknown funcCode " + call.funcCode) : handler.handle(call);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(call.sendIndex);
        out.writeShort(call.bizCode);
        out.writeShort(call.funcCode);
        out.writeInt(call.subCmd);
        out.writeLong(call.token);
        out.writeInt(data.length);
        out.write(data);
        return bytes.toByteArray();
    }

    /** A request's query parameters, decoded. */
    public static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** Runs the replacement alone until the process is stopped. */
    public static void main(String[] args) throws Exception {
        PlatformServer server = Cloud.start();
        System.out.println("platform replacement at " + server.base());
        Thread.currentThread().join();
    }
}
