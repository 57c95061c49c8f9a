/*
 * Downloads one URL over HttpURLConnection into a file under the app files directory and blocks
 * the calling thread until it finishes. The constructor only stores its arguments, and downFile
 * uses them. It writes to a .tmp sibling first, renames that onto the target name, and only then
 * posts the optional Handler message, so a listener is never told about a half-written file.
 */
package com.calvidor.mhub.nethospital2.lib.Manager;

import android.content.Context;
import android.os.Handler;

import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载：把url下载到应用文件目录下的dirName/fileName，调用线程等待下载完成
 */
public class DownFileManager {

	private static final String TAG = LogConsts.TAG_PREFIX + "DownFileManager";
	/**
	 * Milliseconds, used for both the connect and the read timeout; the read timeout bounds each
	 * wait for data, not the whole download.
	 */
	private static final int TIMEOUT = 30000;

	private Context mContext;
	private String mFileName;
	private String mDirName;
	private String mUrl;
	private Handler mHandler;
	private int mWhat;

	/**
	 * @param handler 下载成功后向其发送what，可为null
	 */
	public DownFileManager(Context context, String fileName, String dirName, String url, Handler handler, int what) {
		mContext = context;
		mFileName = fileName;
		mDirName = dirName;
		mUrl = url;
		mHandler = handler;
		mWhat = what;
	}

	/**
	 * 下载文件（阻塞），不能在主线程调用
	 *
	 * @return 是否下载成功；失败时不留下不完整的文件
	 */
	public boolean downFile() {
		File dir = new File(NethospitalUtil.getFilesPath(mContext), mDirName);
		File file = new File(dir, mFileName);
		File temp = new File(dir, mFileName + ".tmp");
		HttpURLConnection conn = null;
		try {
			// The result is ignored; if the directory can't be made, opening the temp file throws
			// and the IOException path returns false.
			dir.mkdirs();
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logcat.e(TAG, "下载失败:" + mUrl + " " + conn.getResponseCode());
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!temp.renameTo(file)) {
				Logcat.e(TAG, "保存失败:" + file);
				return false;
			}
		} catch (IOException e) {
			Logcat.e(TAG, "下载失败:" + mUrl, e);
			return false;
		} finally {
			// After a successful rename the temp file no longer exists and this delete does
			// nothing; on any failure it removes the partial download.
			temp.delete();
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (mHandler != null) {
			mHandler.sendEmptyMessage(mWhat);
		}
		return true;
	}
}
