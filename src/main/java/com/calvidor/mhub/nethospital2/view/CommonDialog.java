/*
 * Prompt dialog with a title, a message and two buttons. The constructor inflates the layout,
 * finds the four views and shows the dialog at once, so the setters change a dialog already on
 * screen. The buttons do nothing until listeners are set, and nothing here closes the dialog.
 */
package com.calvidor.mhub.nethospital2.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;

/**
 * 通用提示框：标题、内容、左右两个按钮。创建后即显示，按钮的监听自己调用 cancel()。
 */
public class CommonDialog extends Dialog {

	private TextView mTitle;
	private TextView mContent;
	private Button mLeftButton;
	private Button mRightButton;

	public CommonDialog(Context context) {
		super(context, R.style.CommonDialogStyle);
		setContentView(R.layout.common_dialog);
		mTitle = (TextView) findViewById(R.id.id_dialog_title);
		mContent = (TextView) findViewById(R.id.id_dialog_content);
		mLeftButton = (Button) findViewById(R.id.id_dialog_btn_left);
		mRightButton = (Button) findViewById(R.id.id_dialog_btn_right);
		// Shown before any setter runs; text set later updates the visible views directly.
		show();
	}

	/**
	 * A String argument picks this overload over Dialog.setTitle(CharSequence), so it writes the
	 * layout's title view rather than the window title.
	 */
	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setContent(String content) {
		mContent.setText(content);
	}

	public void setLeftButtonText(String text) {
		mLeftButton.setText(text);
	}

	public void setRightButtonText(String text) {
		mRightButton.setText(text);
	}

	public void setLeftButtonOnClickListener(View.OnClickListener listener) {
		mLeftButton.setOnClickListener(listener);
	}

	public void setRightButtonOnClickListener(View.OnClickListener listener) {
		mRightButton.setOnClickListener(listener);
	}
}
