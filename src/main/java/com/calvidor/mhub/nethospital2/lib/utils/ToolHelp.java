/*
 * Holds the current phone number, hospital, member and push server for the whole process. Each is
 * restored from the ToolHelp preferences file when an instance is created and written back
 * whenever its setter runs. The consultation source ids, measurement dates, clock parent ids and
 * activity list live only in memory and are lost when a new instance is built. Objects are
 * persisted by marshalling them into a Parcel and storing the bytes as Base64 text. DownZipFile
 * uses the current hospital to fetch its package, replace the AppSettings and Icons folders in the
 * files directory, and then signal a Handler.
 */
package com.calvidor.mhub.nethospital2.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Parcel;
import android.util.Base64;

import com.calvidor.mhub.nethospital2.lib.Manager.DownFileManager;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.ServerInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 进程内共享的当前信息：手机号、医院、会员、推送服务、咨询来源等。
 * 手机号、医院、会员和推送服务信息同时保存到本地，应用重启后仍可取回。
 */
public class ToolHelp {

	private static final String TAG = LogConsts.TAG_PREFIX + "ToolHelp";
	private static final String PREFERENCES = "ToolHelp";
	/**
	 * 医院身份包在医院网站上的地址：MobileSiteUrl + IDENTITY_ZIP_URL
	 */
	private static final String IDENTITY_ZIP_URL = "/Downloads/IdentityZip.zip";
	private static final String IDENTITY_ZIP_NAME = "IdentityZip.zip";

	private static ToolHelp instance = null;

	/**
	 * The application context is kept instead of the caller's context, so the singleton does not
	 * hold on to an Activity.
	 */
	private Context mAppContext;
	private SharedPreferences mPreferences;
	private String phoneNum; // 绑定的手机号（小言账号）
	private HospitalInfo hospitalInfo;
	private UserInfo userInfo;
	private ServerInfo serverInfo;
	// 咨询来源（网页设置，303咨询时上传）
	private int srcTypeId;
	private int srcDataPkId;
	private int doctorId;
	private int departmentId;
	// 体征测量方案的起止日期
	private String measureStartDate;
	private String measureEndDate;
	/**
	 * Returned as the live list by getCTypeParentIDList, so callers fill it and read it directly.
	 */
	private List<Integer> cTypeParentIDList = new ArrayList<Integer>();
	/**
	 * Weak references let finished Activities be collected even while they are listed.
	 */
	private List<WeakReference<Activity>> activityList = new ArrayList<WeakReference<Activity>>();

	private ToolHelp(Context context) {
		mAppContext = context.getApplicationContext();
		mPreferences = mAppContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		phoneNum = mPreferences.getString("PhoneNum", null);
		// Each object is null when nothing was saved or when the saved data cannot be decoded.
		hospitalInfo = (HospitalInfo) read("HospitalInfo");
		userInfo = (UserInfo) read("UserInfo");
		serverInfo = (ServerInfo) read("ServerInfo");
	}

	/**
	 * 每个Application一个实例（即进程内唯一）
	 */
	public static synchronized ToolHelp getInstance(Context context) {
		// A new instance is built when the application context differs; it reloads the persisted
		// fields but starts with empty memory-only fields.
		if (instance == null || instance.mAppContext != context.getApplicationContext()) {
			instance = new ToolHelp(context);
		}
		return instance;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
		// A null phone number removes the key, so a restart reads null again.
		mPreferences.edit().putString("PhoneNum", phoneNum).commit();
	}

	public HospitalInfo getHospitalInfo() {
		return hospitalInfo;
	}

	public void setHospitalInfo(HospitalInfo hospitalInfo) {
		this.hospitalInfo = hospitalInfo;
		write("HospitalInfo", hospitalInfo);
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
		write("UserInfo", userInfo);
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
		write("ServerInfo", serverInfo);
	}

	public int getSrcTypeId() {
		return srcTypeId;
	}

	public void setSrcTypeId(int srcTypeId) {
		this.srcTypeId = srcTypeId;
	}

	public int getSrcDataPkId() {
		return srcDataPkId;
	}

	public void setSrcDataPkId(int srcDataPkId) {
		this.srcDataPkId = srcDataPkId;
	}

	public int getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(int doctorId) {
		this.doctorId = doctorId;
	}

	public int getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(int departmentId) {
		this.departmentId = departmentId;
	}

	public String getMeasureStartDate() {
		return measureStartDate;
	}

	public void setMeasureStartDate(String measureStartDate) {
		this.measureStartDate = measureStartDate;
	}

	public String getMeasureEndDate() {
		return measureEndDate;
	}

	public void setMeasureEndDate(String measureEndDate) {
		this.measureEndDate = measureEndDate;
	}

	/**
	 * @return 咨询电话，即当前医院的服务电话
	 */
	public String getConsultTel() {
		// Returns "" instead of null when there is no hospital or no service tip.
		if (hospitalInfo == null || hospitalInfo.getServiceTip() == null) {
			return "";
		}
		return hospitalInfo.getServiceTip();
	}

	/**
	 * @return 闹钟类型中有子类型的父类型ID
	 */
	public List<Integer> getCTypeParentIDList() {
		return cTypeParentIDList;
	}

	/**
	 * 记录打开的Activity
	 */
	public void openArrayActivity(Activity activity) {
		// Cleared references are pruned first, so the list does not grow with dead entries; the
		// same Activity added twice is listed twice.
		for (Iterator<WeakReference<Activity>> it = activityList.iterator(); it.hasNext();) {
			if (it.next().get() == null) {
				it.remove();
			}
		}
		activityList.add(new WeakReference<Activity>(activity));
	}

	/**
	 * 在后台线程下载当前医院的身份包（AppSettings/*.xml、Icons/*），解压到应用文件目录，
	 * 完成后向handler发送what
	 */
	public void DownZipFile(Context context, final int what, final Handler handler) {
		final Context appContext = context.getApplicationContext();
		// The hospital is captured now, so a later setHospitalInfo does not change which package
		// this thread downloads; with no hospital nothing runs and the handler is never called.
		final HospitalInfo hospital = hospitalInfo;
		if (hospital == null) {
			Logcat.e(TAG, "没有当前医院，不下载身份包");
			return;
		}
		new Thread() {
			@Override
			public void run() {
				String url = hospital.getMobileSiteUrl() + IDENTITY_ZIP_URL;
				Logcat.i(TAG, "下载身份包:" + url);
				DownFileManager downmanager = new DownFileManager(appContext, IDENTITY_ZIP_NAME, "Downloads", url, null, 0);
				if (downmanager.downFile()) {
					File dir = new File(NethospitalUtil.getFilesPath(appContext));
					// This path must match the file name and the Downloads folder passed to
					// DownFileManager above.
					File zip = new File(new File(dir, "Downloads"), IDENTITY_ZIP_NAME);
					// 清除上一个医院的配置
					deleteFile(new File(dir, "AppSettings"));
					deleteFile(new File(dir, "Icons"));
					// The old folders are removed before extraction even if it then fails, and the
					// zip is deleted either way; only a successful unzip signals the handler, so a
					// failed download or unzip sends nothing.
					boolean unzipped = unZip(zip, dir);
					zip.delete();
					if (unzipped) {
						handler.sendEmptyMessage(what);
					}
				}
			}
		}.start();
	}

	/**
	 * Writes each file entry under dir, creating parent folders as needed, since directory entries
	 * are skipped. Returns true after the last entry, even for an empty archive; an IOException
	 * stops extraction, keeps the files already written and returns false.
	 */
	private static boolean unZip(File zip, File dir) {
		ZipInputStream in = null;
		try {
			in = new ZipInputStream(new FileInputStream(zip));
			// The trailing separator makes the prefix test exact, so a canonical path such as dir
			// followed by "X/a" is not taken as lying inside dir.
			String root = dir.getCanonicalPath() + File.separator;
			byte[] buffer = new byte[4096];
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				File file = new File(dir, entry.getName());
				// 不解压指向目录之外的条目
				if (entry.isDirectory() || !file.getCanonicalPath().startsWith(root)) {
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
			return true;
		} catch (IOException e) {
			Logcat.e(TAG, "解压身份包失败", e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Depth-first: children are removed before their folder. listFiles returns null for a plain
	 * file or a missing path, so those are simply deleted or ignored, and delete results are not
	 * checked.
	 */
	private static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * 保存对象（Parcelable或Serializable），null时删除
	 */
	private void write(String key, Object value) {
		String text = null;
		if (value != null) {
			// Parcel.writeValue records the value's type along with it, which readValue needs to
			// rebuild the right class; Base64 NO_WRAP turns the bytes into one line of text for
			// the preferences.
			Parcel parcel = Parcel.obtain();
			parcel.writeValue(value);
			text = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
			parcel.recycle();
		}
		// A null value stores null, which removes the key.
		mPreferences.edit().putString(key, text).commit();
	}

	private Object read(String key) {
		String text = mPreferences.getString(key, null);
		if (text == null) {
			return null;
		}
		byte[] data = Base64.decode(text, Base64.NO_WRAP);
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the position at the end of the data, so it is reset before
			// reading.
			parcel.setDataPosition(0);
			// The class loader lets readValue find the app's bean classes when it rebuilds the
			// stored object.
			return parcel.readValue(ToolHelp.class.getClassLoader());
		} catch (RuntimeException e) {
			Logcat.e(TAG, "读取保存的" + key + "失败", e);
			return null;
		} finally {
			parcel.recycle();
		}
	}
}
