/*
 * Keeps one push-server socket per init call. A daemon thread connects, reads length-prefixed
 * packet bodies and hands each to the callback, while a second daemon thread per connection drains
 * a shared queue of outgoing packets. After any failure or disconnect, the thread sleeps
 * reconnectInterval milliseconds and reconnects until stop() clears running, closes the socket and
 * interrupts the sleep. The singleton's methods are synchronized, so init, stop, addCommand and
 * isMbConnect see one Connection at a time, and init always stops the previous one first.
 */
package com.calvidor.mhub.nethospital2.lib.tcp;

import android.content.Context;

import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.msg.MsgPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 消息推送的TCP连接（单例）。init后在自己的线程上连接，连上后回调onMessage(1000)，
 * 每收到一个完整的包回调onReceived；断开后每隔reconnectInterval毫秒重连，直到stop()。
 */
public class TcpMananger {
    private static final String TAG = LogConsts.TAG_PREFIX + "TcpMananger";
    private static final int CONNECT_TIMEOUT = 10000;

    private static TcpMananger instance;

    /**
     * Null until init and after stop; replaced on each init.
     */
    private Connection connection;

    private TcpMananger() {
    }

    public static synchronized TcpMananger getInstance() {
        if (instance == null) {
            instance = new TcpMananger();
        }
        return instance;
    }

    /**
     * 开始连接（不阻塞），先停止原有连接
     *
     * @param reconnectInterval 连接失败或断开后，重连前等待的毫秒数
     */
    public synchronized void init(Context context, String ip, int port, int reconnectInterval, ITcpCallback callback) {
        stop();
        connection = new Connection(ip, port, reconnectInterval, callback);
        connection.start();
    }

    /** 发送一个包（不阻塞）；连接断开期间加入的包在重连时丢弃 */
    public synchronized void addCommand(MsgPacket packet) {
        if (connection != null) {
            // The queue is cleared on each successful connect, so packets offered while
            // disconnected are lost.
            connection.commands.offer(packet);
        }
    }

    public synchronized boolean isMbConnect() {
        // True from the moment the receive thread stores the connected socket until disconnect
        // clears it.
        return connection != null && connection.socket != null;
    }

    /** 断开连接并停止重连 */
    public synchronized void stop() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /** 一次init的连接线程与发送线程 */
    private static class Connection extends Thread {
        /**
         * Shared between this thread, which clears it, and the sender, which takes from it; offer
         * does not wait because no capacity is set.
         */
        final LinkedBlockingQueue<MsgPacket> commands = new LinkedBlockingQueue<MsgPacket>();
        private final String ip;
        private final int port;
        private final int reconnectInterval;
        private final ITcpCallback callback;
        private volatile boolean running = true;
        volatile Socket socket;
        private Thread sender;

        Connection(String ip, int port, int reconnectInterval, ITcpCallback callback) {
            super("TcpMananger");
            setDaemon(true);
            this.ip = ip;
            this.port = port;
            this.reconnectInterval = reconnectInterval;
            this.callback = callback;
        }

        @Override
        public void run() {
            while (running) {
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
                    commands.clear();
                    // Holds the same lock as disconnect, so close() cannot run between the running
                    // check and publishing the socket; if close() already ran, the new socket is
                    // closed instead of starting a sender.
                    synchronized (this) {
                        if (!running) {
                            s.close();
                            return;
                        }
                        socket = s;
                        sender = new Sender(s);
                        sender.start();
                    }
                    Logcat.i(TAG, "connected " + ip + ":" + port);
                    callback.onMessage(ITcpCallback.MSG_CONNECTED);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    while (running) {
                        // Each packet is a 4-byte big-endian length followed by that many bytes;
                        // end of stream or a closed socket throws and ends this connection.
                        byte[] packet = new byte[in.readInt()];
                        in.readFully(packet);
                        callback.onReceived(packet, true);
                    }
                } catch (Exception e) {
                    // Errors after close() are expected and are not reported.
                    if (running) {
                        Logcat.e(TAG, "tcp " + ip + ":" + port, e);
                        callback.onError(e);
                    }
                } finally {
                    disconnect(s);
                }
                try {
                    // close() interrupts this sleep, which ends the thread.
                    Thread.sleep(reconnectInterval);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /**
         * Interrupting the sender wakes it from commands.take so it exits; a sender blocked in
         * write fails instead because the socket was closed first.
         */
        private synchronized void disconnect(Socket s) {
            try {
                s.close();
            } catch (IOException e) {
                // 已关闭
            }
            if (sender != null) {
                sender.interrupt();
                sender = null;
            }
            socket = null;
        }

        void close() {
            // Clearing running first keeps the resulting read exception silent, and closing the
            // socket unblocks a pending read; during connect the socket field is still null and
            // the locked check catches the stop afterwards.
            running = false;
            Socket s = socket;
            if (s != null) {
                disconnect(s);
            }
            interrupt();
        }

        /** 依次写出队列中的包 */
        private class Sender extends Thread {
            private final Socket s;

            Sender(Socket s) {
                super("TcpMananger-send");
                setDaemon(true);
                this.s = s;
            }

            @Override
            public void run() {
                try {
                    OutputStream out = s.getOutputStream();
                    while (true) {
                        out.write(commands.take().toBytes());
                        out.flush();
                    }
                } catch (InterruptedException e) {
                    // 已断开
                } catch (IOException e) {
                    // 关闭连接，接收线程随之断开并重连
                    Logcat.e(TAG, "send", e);
                    try {
                        // Closing here makes the receive thread's read fail, which leads into the
                        // normal reconnect path.
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
