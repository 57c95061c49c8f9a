/*
 * Runs requests one at a time, in the order they were added, on a single daemon thread. addCommand
 * queues a WebCommand; the thread takes it, serialises the packet, posts it through
 * WebCommunication and parses the reply. Callbacks run on that thread: OnSend(SEND_OK) then
 * OnReceive on success, and only OnSend(SEND_FAILED) when building, posting or parsing throws.
 * exit stops the loop and drops queued commands.
 */
package com.calvidor.mhub.nethospital2.lib.web;

import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 在自己的线程上依次发送平台请求，并回调结果
 */
public class WebSender {
    /** 请求已发出并收到应答 */
    public static final long SEND_OK = 11111;
    /** 请求失败：网络不通、超时或应答无效 */
    public static final long SEND_FAILED = -1;

    private static final String TAG = LogConsts.TAG_PREFIX + "WebSender";
    private final LinkedBlockingQueue<WebCommand> commands = new LinkedBlockingQueue<WebCommand>();
    private final int connectTimeout;
    private final int readTimeout;
    /**
     * volatile so the worker sees the write made by exit; it is checked only between commands.
     */
    private volatile boolean running = true;
    private final Thread worker;

    public WebSender(int connectTimeout, int readTimeout, boolean encrypt) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        worker = new Thread("WebSender") {
            @Override
            public void run() {
                while (running) {
                    try {
                        // take blocks while the queue is empty; the interrupt from exit ends that
                        // wait and the thread returns.
                        execute(commands.take());
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        // Daemon so an idle sender does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    public void addCommand(WebCommand command) {
        commands.offer(command);
    }

    /** 停止发送线程，不等待（可在回调中调用） */
    public void exit() {
        running = false;
        // Commands still queued are dropped without any callback; one already being sent still
        // finishes and calls back.
        commands.clear();
        worker.interrupt();
    }

    private void execute(WebCommand command) {
        WebPacket request = command.packet;
        WebPacket reply;
        try {
            reply = WebPacket.fromBytes(WebCommunication.post(command.url, request.toBytes(), connectTimeout, readTimeout));
        } catch (Exception e) {
            Logcat.e(TAG, "send failed: " + command.url, e);
            command.callback.OnSend(request.bizCode, request.sendIndex, request.funcCode, SEND_FAILED);
            return;
        }
        command.callback.OnSend(request.bizCode, request.sendIndex, request.funcCode, SEND_OK);
        command.callback.OnReceive(reply.bizCode, reply.sendIndex, reply.funcCode, reply.subCmd, reply.data);
    }
}
