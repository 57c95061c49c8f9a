package com.calvidor.mhub.nethospital2.lib.tcp;

/**
 * TcpMananger的回调，在连接线程上调用
 */
public interface ITcpCallback {
    /** 连接成功 */
    int MSG_CONNECTED = 1000;

    /** 连接事件，如MSG_CONNECTED */
    void onMessage(int messageType);

    /** 收到一个完整的包体（格式见MsgPacket）；isEnd恒为true */
    void onReceived(byte[] data, boolean isEnd);

    /** 连接失败或断开 */
    void onError(Exception e);
}
