/*
 * Opens a text-input dialog from dialog_edit_alarm_count as soon as it is constructed, three
 * fifths of the screen wide, with the keyboard allowed to appear. Callers read the typed value
 * through getEditText(), usually inside their confirm or cancel listener. They then call
 * dismiss(), which closes the inner dialog that is actually on screen.
 */
package com.calvidor.mhub.nethospital2.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.utils.ScreenUtils;

public class EditAlarmCountDialog extends AlertDialog{
	
	private EditText edtAlarmCount;
	private Button btnSure;
	private Button btnCancel;
	private AlertDialog mDialog;
	private Window mWindow;
	private Context mContext;
	
	public EditAlarmCountDialog(Context context) {
		super(context);
		mContext = context;
		initDialog();
	}

	private void initDialog() {
		mDialog = new Builder(mContext).create();
		mDialog.show();
		mWindow = mDialog.getWindow();
		mWindow.setContentView(R.layout.dialog_edit_alarm_count);
		int screenWidth = ScreenUtils.getScreenWidth(mContext);
		// 3/5 of the width; a 720 px screen gives 720 / 5.0 * 3.0 = 432 px, and the cast drops any
		// fraction.
		int mWidth = (int) (screenWidth / 5.0f * 3.0f);
		mWindow.setLayout(mWidth, WindowManager.LayoutParams.WRAP_CONTENT);
		// AlertDialog can mark its window as not needing the input method when it is created
		// without a text editor; clearing these flags lets the EditText raise the keyboard.
		mWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// Requests the keyboard to be shown once the window is focused.
		mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		edtAlarmCount = (EditText) mWindow.findViewById(R.id.edt_alarm_count);
		btnSure = (Button) mWindow.findViewById(R.id.btn_alarm_count_sure);
		btnCancel = (Button) mWindow.findViewById(R.id.btn_alarm_count_cancel);
		
	}
	
	/**
	 * Returns the live view, so callers read or change its text directly.
	 */
	public EditText getEditText(){
		return edtAlarmCount;
	}

	public void setSureListener(View.OnClickListener clickListener) {
		btnSure.setOnClickListener(clickListener);
	}
	
	public void setCancelListener(View.OnClickListener clickListener){
		btnCancel.setOnClickListener(clickListener);
	}
	
	public void dismiss(){
		mDialog.dismiss();
	}

}
