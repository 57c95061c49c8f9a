/*
 * Detects MIUI 6 or later by reading the hidden SystemProperties class through reflection.
 */
package com.calvidor.mhub.nethospital2.util;

/**
 * 桌面图标、通知栏角标相关
 */
public class ShortCutUtils2 {

	/**
	 * 是否小米MIUI 6及以上（系统属性 ro.miui.ui.version.name 为 "V6"、"V7"...）
	 */
	public static boolean isXiaomiUI6() {
		try {
			Class<?> properties = Class.forName("android.os.SystemProperties");
			String version = (String) properties.getMethod("get", String.class).invoke(null,
					"ro.miui.ui.version.name");
			if (version != null && version.startsWith("V")) {
				// "V10" gives 10 and true. A suffix that is not a plain integer throws and lands
				// in the catch, giving false, as does a missing value or one not starting with V.
				return Integer.parseInt(version.substring(1)) >= 6;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
