/*
 * Splits a received packet body, decoded as UTF-8, at its first two newlines: the text before the
 * first is the message type and everything after the second is the data, so the middle line is
 * dropped.
 */
package com.calvidor.mhub.nethospital2.lib.msg;

/**
 * 解析收到的一个包体（格式见MsgPacket）
 */
public class MsgParser {
    private final byte[] mPacket;
    private String mMsgType = "";
    private String mData = "";

    public MsgParser(byte[] packet) {
        this.mPacket = packet;
    }

    /** @return false：心跳包或格式不对，类型与数据均为"" */
    public boolean parsePacket() {
        if (mPacket == null || mPacket.length == 0) {
            return false;
        }
        String text = new String(mPacket, MsgPacket.UTF8);
        int first = text.indexOf('\n');
        int second = first < 0 ? -1 : text.indexOf('\n', first + 1);
        // With fewer than two newlines, both fields keep their initial empty strings.
        if (second < 0) {
            return false;
        }
        mMsgType = text.substring(0, first);
        mData = text.substring(second + 1);
        return true;
    }

    public String getmMsgType() {
        return mMsgType;
    }

    public String getmData() {
        return mData;
    }
}
