/*
 * Asks an upgrade service whether one configured app has a newer version, downloads the package
 * with resume support and starts installation. Init sets the app id, name, installed version and
 * type; onLoading, run off the main thread, queries the service, compares versions and posts the
 * outcome to a Handler. download writes the package through a RandomAccessFile from the saved
 * offset when the server honours the range, reporting progress as it goes. updateSystem installs
 * only a file whose length matches the reported size. Offsets saved by SubUpgradeUtils are read
 * back in query, so a later check of the same version resumes.
 */
package com.calvidor.mhub.nethospital2.lib.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;

import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 应用升级：向升级服务（地址为20007应答中的UpgradeUrl，存于NethospitalUtil.getUrl(ctx, 102)）
 * 查询应用的最新版本，下载并安装升级包。
 * <p>
 * 查询：GET UpgradeUrl?AppId=应用编号[&ProjectCode=医院项目编码]，应答
 * {"ReturnMsg":{"ErrorCode":0,"ErrorMsg":""},"ReturnData":{"AppId":3,"Name":"...","Version":"1.0.0.1",
 * "FileSize":字节数,"FileUrl":"安装包的下载地址"}}；ErrorCode非0表示没有该应用的安装包。
 * <p>
 * 发给Handler的消息：4097 有新版本（obj为UpgradeEntity）；4098 没有新版本、查询或下载失败；
 * 103 保存下载进度（obj为UpgradeEntity）；104 下载完成（obj为UpgradeEntity，getFilePath为安装包）。
 */
public class UpdateManager {
    private static final String TAG = LogConsts.TAG_PREFIX + "UpdateManager";
    /** 本应用的升级：Init的type */
    private static final int TYPE_APP = 102;
    /** 医院的配套应用：Init的type，查询时带上NethospitalUtil.getUrl(ctx, 103)中的医院项目编码 */
    private static final int TYPE_PROJECT_APP = 103;
    static final String PREFERENCES = "UpgradeInfo";
    private static final int TIMEOUT = 30000;

    private static UpdateManager instance;

    private Context mContext;
    private int mAppId;
    private String mName;
    private String mVersion;
    private int mType;

    public static synchronized UpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManager();
        }
        // The application context is kept and refreshed on each call, so the singleton does not
        // hold an Activity.
        instance.mContext = context.getApplicationContext();
        return instance;
    }

    /**
     * @param appId   应用在升级服务上的编号（3 本应用）
     * @param name    应用名称
     * @param version 本机已装的版本
     * @param type    TYPE_APP 或 TYPE_PROJECT_APP
     */
    public synchronized void Init(int appId, String name, String version, int type) {
        mAppId = appId;
        mName = name;
        mVersion = version;
        mType = type;
    }

    /**
     * 查询最新版本（阻塞，在线程中调用），结果发给handler：4097 或 4098
     */
    public void onLoading(Handler handler) {
        int appId;
        String version;
        int type;
        // Fields are copied under the lock so a concurrent Init cannot mix values from two apps
        // within one query.
        synchronized (this) {
            appId = mAppId;
            version = mVersion;
            type = mType;
        }
        UpgradeEntity entity = null;
        try {
            entity = query(appId, type);
        } catch (Exception e) {
            Logcat.e(TAG, "升级信息查询失败", e);
        }
        // Only a strictly higher server version is offered; an equal or older one posts 4098.
        if (entity != null && compareVersion(entity.getVersion(), version) > 0) {
            Logcat.i(TAG, mName + " 新版本:" + entity.getVersion());
            handler.sendMessage(handler.obtainMessage(4097, entity));
        } else {
            handler.sendEmptyMessage(4098);
        }
    }

    private UpgradeEntity query(int appId, int type) throws Exception {
        // The base address comes from stored key 102; type 103 also appends the URL-encoded
        // project code from key 103.
        String url = NethospitalUtil.getUrl(mContext, TYPE_APP) + "?AppId=" + appId;
        if (type == TYPE_PROJECT_APP) {
            url += "&ProjectCode=" + URLEncoder.encode(NethospitalUtil.getUrl(mContext, TYPE_PROJECT_APP), "UTF-8");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            conn.disconnect();
        }
        // Missing keys throw JSONException, which onLoading logs as a failed query; a non-zero
        // ErrorCode returns null instead.
        JSONObject reply = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
        if (reply.getJSONObject("ReturnMsg").getInt("ErrorCode") != 0) {
            return null;
        }
        JSONObject data = reply.getJSONObject("ReturnData");
        UpgradeEntity entity = new UpgradeEntity();
        entity.setAppId(appId);
        entity.setName(data.getString("Name"));
        entity.setVersion(data.getString("Version"));
        entity.setFileSize(data.getLong("FileSize"));
        entity.setFileUrl(data.getString("FileUrl"));
        // 同一版本已下载过的部分（SubUpgradeUtils.updateUpgradeInfo所存）接着用
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String path = prefs.getString(appId + ".path", null);
        // Resumes only when a path is saved, its version equals the server's and the file still
        // exists; the offset is capped by the file's real length in case the saved count ran
        // ahead.
        if (path != null && entity.getVersion().equals(prefs.getString(appId + ".version", null))
                && new File(path).exists()) {
            entity.setFilePath(path);
            entity.setDownloadedSize(Math.min(prefs.getLong(appId + ".downloaded", 0), new File(path).length()));
        } else {
            // A new download goes under download/ on external storage, named after the URL's last
            // segment; for example, .../pkg/app.apk becomes app.apk.
            String fileName = entity.getFileUrl().substring(entity.getFileUrl().lastIndexOf('/') + 1);
            entity.setFilePath(Environment.getExternalStorageDirectory() + "/download/" + fileName);
        }
        return entity;
    }

    /** 按点分的各段数字比较版本号，缺的段为0 */
    public static int compareVersion(String a, String b) {
        // Example: 1.0.10 against 1.0.9 returns 1, because segments compare as numbers, not text;
        // 1.2 against 1.2.0 returns 0.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = part(x, i) - part(y, i);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            // Missing or non-numeric segments count as 0, so 1.0.beta equals 1.0.
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 下载安装包（阻塞），从getDownloadedSize()处续传；下载中每过约5%向handler发103保存进度，
     * 并执行progress刷新进度框
     *
     * @return 是否下载完整
     */
    boolean download(UpgradeEntity entity, Handler handler, Runnable progress) {
        File file = new File(entity.getFilePath());
        file.getParentFile().mkdirs();
        // The resume offset is the smaller of the saved count and the file's length, so a shorter
        // file restarts from where its bytes end.
        long done = Math.min(entity.getDownloadedSize(), file.exists() ? file.length() : 0);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(entity.getFileUrl()).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            try {
                InputStream in = conn.getInputStream();
                // Any status other than 206 means the body is the whole file, so the offset resets
                // to 0.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    done = 0; // 服务器不支持续传，从头下载
                }
                RandomAccessFile out = new RandomAccessFile(file, "rw");
                try {
                    // Truncates everything beyond the offset, including the whole old file when
                    // restarting, so no stale bytes follow the new ones.
                    out.setLength(done);
                    out.seek(done);
                    entity.setDownloadedSize(done);
                    byte[] buffer = new byte[8192];
                    // Reports about every twentieth of the file; for example, a 2,000,000-byte
                    // file reports every 100,000 bytes, and the step never falls below 1.
                    long step = Math.max(entity.getFileSize() / 20, 1);
                    long reported = done;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        entity.setDownloadedSize(entity.getDownloadedSize() + n);
                        if (entity.getDownloadedSize() - reported >= step) {
                            reported = entity.getDownloadedSize();
                            // The handler receives the same entity the loop keeps updating, not a
                            // snapshot.
                            handler.sendMessage(handler.obtainMessage(103, entity));
                            progress.run();
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Logcat.e(TAG, "安装包下载失败 " + entity.getFileUrl(), e);
        }
        // Sent even after a failure, so the partial offset can be saved for the next resume.
        handler.sendMessage(handler.obtainMessage(103, entity));
        progress.run();
        // Complete only when the byte count equals the server's FileSize exactly; a short or
        // longer download returns false.
        return entity.getDownloadedSize() == entity.getFileSize();
    }

    /**
     * 安装已下载的升级包
     *
     * @return false：安装包不存在或不完整
     */
    public boolean updateSystem(UpgradeEntity entity) {
        if (entity == null || entity.getFilePath() == null) {
            return false;
        }
        File file = new File(entity.getFilePath());
        // The length must equal FileSize, so a partial file is not installed.
        if (!file.exists() || file.length() != entity.getFileSize()) {
            return false;
        }
        NethospitalUtil.installApp(mContext, file);
        return true;
    }
}
