/*
 * Bundles what WebSender needs for one request: the packet to post, the target URL and the
 * callback for the result.
 */
package com.calvidor.mhub.nethospital2.lib.web;

/**
 * 一次平台请求：数据包、地址和回调
 */
public class WebCommand {
    IPlatFormCallBack callback;
    WebPacket packet;
    String url;

    public WebCommand(IPlatFormCallBack callback, WebPacket packet, String url) {
        this.callback = callback;
        this.packet = packet;
        this.url = url;
    }
}
