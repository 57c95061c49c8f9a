/*
 * Converts a platform packet to and from bytes with DataOutputStream and DataInputStream, which
 * use big-endian order as the class comment requires. The fixed header is 24 bytes (4+2+2+4+8+4),
 * so a packet with 10 data bytes serialises to 34 bytes.
 */
package com.calvidor.mhub.nethospital2.lib.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 平台数据包。网络字节序：sendIndex(int) bizCode(short) funcCode(short) subCmd(int)
 * token(long) 数据长度(int) 数据
 */
public class WebPacket {
    public int sendIndex;
    public short bizCode;
    public short funcCode;
    public int subCmd;
    public long token;
    public byte[] data;

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(sendIndex);
        out.writeShort(bizCode);
        out.writeShort(funcCode);
        out.writeInt(subCmd);
        out.writeLong(token);
        // A null data array is sent as length 0 with no body, and fromBytes reads that back as an
        // empty array, not null.
        int length = data == null ? 0 : data.length;
        out.writeInt(length);
        if (length > 0) {
            out.write(data);
        }
        out.flush();
        return bytes.toByteArray();
    }

    public static WebPacket fromBytes(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        WebPacket packet = new WebPacket();
        packet.sendIndex = in.readInt();
        packet.bizCode = in.readShort();
        packet.funcCode = in.readShort();
        packet.subCmd = in.readInt();
        packet.token = in.readLong();
        // The length field sizes the array; if fewer bytes follow, readFully throws EOFException,
        // which WebSender treats as a failed send.
        packet.data = new byte[in.readInt()];
        in.readFully(packet.data);
        return packet;
    }
}
