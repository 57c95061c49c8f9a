/*
 * Shows a confirmation dialog built from dialog_delete_alarm_time as soon as it is constructed,
 * sized to a fraction of the screen width. Callers attach handlers to its confirm and cancel
 * buttons. The dialog on screen is a separate inner AlertDialog, so dismiss() forwards to it.
 */
package com.calvidor.mhub.nethospital2.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.utils.ScreenUtils;

public class DeleteAlarmRemindDialog extends AlertDialog {

	private Button btnSure;
	private Button btnCancel;
	private AlertDialog mDialog;
	private Window mWindow;
	private Context mContext;

	public DeleteAlarmRemindDialog(Context context) {
		super(context);
		mContext = context;
		initDialog();
	}

	private void initDialog() {
		mDialog = new Builder(mContext).create();
		mDialog.show();
		mWindow = mDialog.getWindow();
		mWindow.setContentView(R.layout.dialog_delete_alarm_time);
		int screenWidth = ScreenUtils.getScreenWidth(mContext);
		// 3.3/5 of the screen width; for a 1080 px screen, 1080 / 5.0 * 3.3 = 712.8, which the
		// cast truncates to 712.
		int mWidth = (int) (screenWidth / 5.0f * 3.3f);
		mWindow.setLayout(mWidth, WindowManager.LayoutParams.WRAP_CONTENT);

		btnSure = (Button) mWindow.findViewById(R.id.btn_delete_alarm_sure);
		btnCancel = (Button) mWindow.findViewById(R.id.btn_delete_alarm_cancel);

	}

	/**
	 * Only attaches the handler; closing the dialog is left to the caller through dismiss().
	 */
	public void setSureListener(View.OnClickListener clickListener) {
		btnSure.setOnClickListener(clickListener);
	}

	public void setCancelListener(View.OnClickListener clickListener) {
		btnCancel.setOnClickListener(clickListener);
	}

	/**
	 * Closes the inner dialog that holds the buttons.
	 */
	public void dismiss() {
		mDialog.dismiss();
	}

}
