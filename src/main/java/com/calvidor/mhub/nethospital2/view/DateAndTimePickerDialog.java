/*
 * Builds its own inner AlertDialog in the constructor and shows it at once with the dialog_picker
 * layout, with the keyboard allowed to appear. This instance acts as a handle on that inner
 * dialog. Callers read the embedded picker's value, attach a handler to the save view, and call
 * cancel(), which forwards to the inner dialog.
 */
package com.calvidor.mhub.nethospital2.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;

public class DateAndTimePickerDialog extends AlertDialog{
	/**
	 * The dialog that is actually on screen; cancel() forwards to it.
	 */
	private AlertDialog dialog;
	private CustomDateAndTimePicker mPicker;
	private TextView saveButton;
	
	@SuppressLint("NewApi")
	public DateAndTimePickerDialog(Context context, int theme) {
		super(context, theme);
		dialog = new Builder(context, theme).create();
		
		initInstance();
	}
	
	public DateAndTimePickerDialog(Context context){
		super(context);
		dialog = new Builder(context).create();
		
		initInstance();
	}
	
	private void initInstance(){
		// The dialog is shown first and its window content replaced afterwards, so the views
		// looked up below come from dialog_picker.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_picker);
		// let the dialog take focus so the soft keyboard can appear
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// Asks for the soft keyboard to be visible once the window has focus.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);		
		mPicker = (CustomDateAndTimePicker) window.findViewById(R.id.id_main_picker);
		saveButton = (TextView) window.findViewById(R.id.id_dialog_save);
	}
	
	/**
	 * Delegates to the picker found in initInstance; the string's format is decided by
	 * CustomDateAndTimePicker.
	 */
	public String getThePickerString(){
		return mPicker.getPickerString();
	}
	
	public void setButtonOnClickListener(View.OnClickListener listener){
		saveButton.setOnClickListener(listener);
	}
	
	@Override
	public void cancel() {
		dialog.cancel();
	}
}
