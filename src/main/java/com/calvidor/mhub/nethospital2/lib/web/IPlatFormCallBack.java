package com.calvidor.mhub.nethospital2.lib.web;

/**
 * 平台请求的回调，在发送线程上调用
 */
public interface IPlatFormCallBack {

    /**
     * 请求发送的结果
     *
     * @param lErrorCode 11111：发送成功，随后回调OnReceive；其它：发送失败
     */
    void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode);

    /**
     * 收到平台的应答
     *
     * @param funcCode 请求的功能号
     * @param recvData 应答数据
     */
    void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData);

    void OnMessage();
}
