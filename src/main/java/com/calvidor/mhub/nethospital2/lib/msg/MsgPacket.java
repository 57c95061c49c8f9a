/*
 * Encodes one push message or heartbeat into the length-prefixed frame described above.
 */
package com.calvidor.mhub.nethospital2.lib.msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * 推送消息包。TCP上每个包的格式（网络字节序）：
 * <pre>
 *   长度(int，其后包体的字节数) 包体
 *   包体 = UTF-8文本：消息类型 "\n" 服务名 "\n" JSON数据
 * </pre>
 * 消息类型与服务名中不含换行，JSON数据为第二个换行之后的全部内容。
 * 长度为0（没有包体）的包是心跳包，双方都可发送。
 */
public class MsgPacket {
    static final Charset UTF8 = Charset.forName("UTF-8");

    private String mMsgType;
    private String mServerName;
    private String mData;

    /** 心跳包 */
    public MsgPacket() {
    }

    public MsgPacket(String msgType, String serverName, String jsonData) {
        this.mMsgType = msgType;
        this.mServerName = serverName;
        this.mData = jsonData;
    }

    /** 连同长度在内的整个包 */
    public byte[] toBytes() throws IOException {
        // A null message type gives an empty body, that is a heartbeat, whatever the other fields
        // hold; otherwise a null server name or null data is sent as empty text.
        byte[] body = mMsgType == null ? new byte[0]
                : (mMsgType + "\n" + nonNull(mServerName) + "\n" + nonNull(mData)).getBytes(UTF8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The prefix counts UTF-8 bytes, not characters: type "A", server "S" and data "{}" give a
        // 6-byte body and a 10-byte packet.
        out.writeInt(body.length);
        out.write(body);
        out.flush();
        return bytes.toByteArray();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
