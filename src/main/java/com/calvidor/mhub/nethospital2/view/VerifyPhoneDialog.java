/*
 * Shows a phone-verification dialog from dialog_verify_phone as soon as it is constructed, with an
 * auth-code field, a button to request a code and a confirm button. It is 3.8/5 of the screen wide
 * and keeps the keyboard available for typing the code. Callers wire both buttons and read the
 * code from the returned EditText. dismiss() closes the inner AlertDialog that holds these views.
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
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.utils.ScreenUtils;

public class VerifyPhoneDialog extends AlertDialog{
	
	protected static final String TAG = LogConsts.TAG_PREFIX + "VerifyPhoneDialog";
	
	private Context mContext = null;
	/**
	 * Separate dialog that is shown and owns the views; this instance only forwards to it.
	 */
	private AlertDialog mAlertDialog = null;
	private Window mWindow = null;

	private EditText edtAuthcode = null;
	private Button btnGetAuthcode = null;
	private Button btnSure = null;

	
	public VerifyPhoneDialog(Context context) {
		super(context);
		
		mContext = context;
		initDialog();
	}
	
	private void initDialog() {
		mAlertDialog = new Builder(mContext).create();
		mAlertDialog.show();		
		mWindow = mAlertDialog.getWindow();
		mWindow.setContentView(R.layout.dialog_verify_phone);
		
		int screenWidth = ScreenUtils.getScreenWidth(mContext);
		// 3.8/5 of the width: 1080 / 5.0 * 3.8 = 820.8, truncated to 820 px.
		int width = (int) (screenWidth / 5.0f * 3.8f);
		
		mWindow.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		// Lets the window take input-method focus so the auth-code field can open the keyboard.
		mWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		edtAuthcode = (EditText) mWindow.findViewById(R.id.edt_changephone_dialog_authcode);
		btnGetAuthcode = (Button) mWindow.findViewById(R.id.btn_change_phone_dialog_get_authcode);
		btnSure = (Button) mWindow.findViewById(R.id.btn_change_phone_dialog_sure);
	}
	
	public EditText getAuthcodeEditText() {
		return edtAuthcode;
	}

	/**
	 * Only attaches the handler; requesting the code is up to the listener.
	 */
	public void setGetAuthcodeClickListener(View.OnClickListener clickListener) {
		btnGetAuthcode.setOnClickListener(clickListener);
	}
	
	public void setSureClickListener(View.OnClickListener clickListener) {
		btnSure.setOnClickListener(clickListener);
	}
	
	/**
	 * Closes the inner dialog, not this unshown instance.
	 */
	public void dismiss() {
		mAlertDialog.dismiss();
	}
}
