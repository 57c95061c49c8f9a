/*
 * Counts down on an auth-code button. Each tick relabels it with the seconds left. On finish it
 * re-enables the button, turns the text white and restores the plain label. The context and button
 * must both be set through the setters before start(), because both callbacks dereference them.
 */
package com.calvidor.mhub.nethospital2.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

import com.calvidor.mhub.nethospital2.R;

public class CountDownTime extends CountDownTimer {

	private Context mContext;
	private Button btn_authcode;
	
	public Context getmContext() {
		return mContext;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}
	
	public Button getBtn_authcode() {
		return btn_authcode;
	}

	public void setBtn_authcode(Button btn_authcode) {
		this.btn_authcode = btn_authcode;
	}

	
//	CountDownTimer constructor
	public CountDownTime(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	@Override
	public void onFinish() {
		btn_authcode.setEnabled(true);
		btn_authcode.setTextColor(mContext.getResources().getColor(R.color.white));
		btn_authcode.setText(mContext.getResources().getString(R.string.authcode_page_btn));
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division truncates, so 59,500 ms left shows "(59)".
		btn_authcode.setText(mContext.getResources().getString(R.string.authcode_page_btn) + "(" + millisUntilFinished / 1000 + ")");
	}
}
