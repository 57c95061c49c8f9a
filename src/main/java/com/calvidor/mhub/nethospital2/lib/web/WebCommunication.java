/*
 * Sends one binary request body by HTTP POST and returns the whole response body. WebSender calls
 * post on its worker thread and passes the bytes to WebPacket.fromBytes.
 */
package com.calvidor.mhub.nethospital2.lib.web;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 与平台的HTTP通讯
 */
public class WebCommunication {
    public static Context sctx;

    /** 以POST方式发送数据，返回应答内容 */
    static byte[] post(String strUrl, byte[] body, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
        try {
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // Any status other than 200 becomes an IOException, so callers get a body only for a
            // successful reply and report failure otherwise.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads in 4 KB chunks until end of stream, since the response length is not known in
            // advance.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            // Disconnect runs even when writing, the status check or reading throws.
            conn.disconnect();
        }
    }
}
