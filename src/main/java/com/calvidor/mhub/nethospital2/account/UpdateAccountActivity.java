/*
 * Asks for a member name and returns it to the caller under the "MemberName" extra with RESULT_OK,
 * or returns RESULT_CANCELED from the back button; nothing is sent over the network.
 */
package com.calvidor.mhub.nethospital2.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.umeng.analytics.MobclickAgent;

public class UpdateAccountActivity extends Activity {
	private final String TAG = "UpdateAccountActivity";
	private EditText update_edit_Account = null;
	private Button btn_update_next = null;
	private Button btn_updateaccount_back = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updateaccount);
		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking is paired: onPageStart here and onPageEnd in onPause, each with the same
		// page name.
		MobclickAgent.onPageStart("UpdateAccountActivity");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UpdateAccountActivity");
		MobclickAgent.onPause(this);
	}
	private void initView() {
		update_edit_Account = (EditText) findViewById(R.id.update_edit_Account);
		btn_update_next = (Button) findViewById(R.id.btn_update_next);
		btn_update_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 传值处理，返回结果
				String MemberName = update_edit_Account.getText().toString()
						.trim();
				// The input is trimmed first, so a name of only spaces counts as empty and shows
				// the input_name toast instead of finishing.
				if (!TextUtils.isEmpty(MemberName)) {
					Intent it = new Intent();
					it.putExtra("MemberName", MemberName);
					setResult(RESULT_OK, it);
					finish();
				} else {
					Tools.DisplayToast(UpdateAccountActivity.this,
							getResources().getString(R.string.input_name), false);
				}
			}
		});
		btn_updateaccount_back = (Button) findViewById(R.id.btn_updateaccount_back);
		btn_updateaccount_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 取消并返回
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
