/*
 * Cancels the previously registered toast when a new one is set; the caller still shows the new
 * toast.
 */
package com.calvidor.mhub.nethospital2.deskclock;

import android.widget.Toast;

/**
 * 同一时间只显示一个闹钟提示：新的 Toast 取消上一个
 */
public class ToastMaster {

	private static Toast sToast = null;

	private ToastMaster() {
	}

	public static void setToast(Toast toast) {
		if (sToast != null) {
			sToast.cancel();
		}
		sToast = toast;
	}
}
