/*
 * A ringtone preference for one alarm that keeps the picked ringtone URI in this object rather
 * than in shared preferences, and shows the ringtone's title as its summary, or a silent summary
 * when there is none.
 */
package com.calvidor.mhub.nethospital2.deskclock;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.calvidor.mhub.nethospital2.R;

/**
 * 闹钟铃声：选中的铃声只保存在本对象中，摘要显示铃声名称
 */
public class AlarmPreference extends RingtonePreference {

	private Uri mAlert;

	public AlarmPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSaveRingtone(Uri ringtoneUri) {
		setAlert(ringtoneUri);
	}

	@Override
	protected Uri onRestoreRingtone() {
		return mAlert;
	}

	public void setAlert(Uri alert) {
		mAlert = alert;
		// Both a null URI and one whose string is empty mean silent; Alarms saves a null alert as
		// an empty string, so both forms reach this branch.
		if (alert == null || TextUtils.isEmpty(alert.toString())) {
			setSummary(R.string.silent_alarm_summary);
			return;
		}
		// If the URI does not resolve to a ringtone, the previous summary stays as it was.
		Ringtone r = RingtoneManager.getRingtone(getContext(), alert);
		if (r != null) {
			setSummary(r.getTitle(getContext()));
		}
	}

	public Uri getAlert() {
		return mAlert;
	}
}
