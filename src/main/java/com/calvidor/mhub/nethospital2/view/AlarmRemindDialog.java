/*
 * Builds a separate AlertDialog in the constructor and shows it at once with a custom layout of
 * three text entries. The setters attach click listeners to those entries, and dismiss closes that
 * inner dialog.
 */
package com.calvidor.mhub.nethospital2.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;

/**
 * 编辑测量提醒：修改测量名、修改时间、删除提醒。创建后即显示。
 */
public class AlarmRemindDialog extends AlertDialog {

	private TextView txtEditCount;
	private TextView txtEditTime;
	private TextView txtDeleteRemind;
	private AlertDialog mDialog;
	private Window mWindow;
	private Context mContext;

	public AlarmRemindDialog(Context context) {
		super(context);
		mContext = context;
		initDialog();
	}

	private void initDialog() {
		mDialog = new Builder(mContext).create();
		// The inner dialog is shown first; its window then gets the layout and width below while
		// already on screen.
		mDialog.show();
		mWindow = mDialog.getWindow();
		mWindow.setContentView(R.layout.dialog_edit_alarm);
		int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		// The width is 3.3/5 of the screen width: a 1080 px screen gives 712.8, truncated to 712.
		int mWidth = (int) (screenWidth / 5.0f * 3.3f);
		mWindow.setLayout(mWidth, WindowManager.LayoutParams.WRAP_CONTENT);

		// These fields stay null until here, and the listener setters rely on them.
		txtEditCount = (TextView) mWindow.findViewById(R.id.txt_alarm_edit_count);
		txtEditTime = (TextView) mWindow.findViewById(R.id.txt_alarm_edit_time);
		txtDeleteRemind = (TextView) mWindow.findViewById(R.id.txt_delete_remind);
	}

	public void setEditAlarmCountListener(View.OnClickListener clickListener) {
		txtEditCount.setOnClickListener(clickListener);
	}

	public void setEditAlarmTimeListener(View.OnClickListener clickListener) {
		txtEditTime.setOnClickListener(clickListener);
	}

	public void setDeleteRemindListener(View.OnClickListener clickListener) {
		txtDeleteRemind.setOnClickListener(clickListener);
	}

	/**
	 * Closes the shown inner dialog; this method calls nothing on the outer dialog itself.
	 */
	public void dismiss() {
		mDialog.dismiss();
	}
}
