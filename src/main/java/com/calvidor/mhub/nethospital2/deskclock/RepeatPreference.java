/*
 * A list preference whose dialog is a multi-choice list of weekdays. Clicks edit a scratch copy of
 * the days, which is copied into the confirmed set on OK and reset from it on cancel. The
 * confirmed days drive the summary and are passed to the change listener.
 */
package com.calvidor.mhub.nethospital2.deskclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.calvidor.mhub.nethospital2.R;

/**
 * 重复：多选一周中的哪几天
 */
public class RepeatPreference extends ListPreference {

	// 已确定的重复日
	private Alarm.DaysOfWeek mDaysOfWeek = new Alarm.DaysOfWeek(0);
	// 对话框中正在选的重复日
	private Alarm.DaysOfWeek mNewDaysOfWeek = new Alarm.DaysOfWeek(0);

	public RepeatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 周一到周日，与 DaysOfWeek 的位顺序一致
		String[] weekdays = context.getResources().getStringArray(R.array.arrayofweek);
		// Entries double as values; only the checked positions matter.
		setEntries(weekdays);
		setEntryValues(weekdays);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			mDaysOfWeek.set(mNewDaysOfWeek);
			setSummary(mDaysOfWeek.toString(getContext(), true));
			// The listener's return value is ignored, because the days are already committed.
			callChangeListener(mDaysOfWeek);
		} else {
			// Drops unconfirmed clicks so the next dialog starts from the saved days.
			mNewDaysOfWeek.set(mDaysOfWeek);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Initial checks come from the confirmed days; each click changes only the scratch copy,
		// by position in the entry list.
		builder.setMultiChoiceItems(getEntries(), mDaysOfWeek.getBooleanArray(),
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mNewDaysOfWeek.set(which, isChecked);
					}
				});
	}

	public void setDaysOfWeek(Alarm.DaysOfWeek dow) {
		mDaysOfWeek.set(dow);
		mNewDaysOfWeek.set(dow);
		setSummary(dow.toString(getContext(), true));
	}

	public Alarm.DaysOfWeek getDaysOfWeek() {
		// Returns the field itself, so the caller shares it with this preference.
		return mDaysOfWeek;
	}
}
