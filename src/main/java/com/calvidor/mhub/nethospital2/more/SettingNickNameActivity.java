/*
 * Dialog-themed screen for editing a nickname. It pre-fills the field from the optional "NickName"
 * extra, and on confirm it returns the trimmed text under "nickname" with RESULT_OK. An entry
 * longer than ten characters shows a limit toast and keeps the screen open.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.umeng.analytics.MobclickAgent;

public class SettingNickNameActivity extends  Activity {
	private final String TAG = SettingNickNameActivity.class.getSimpleName();
	String NickName=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Transparent);
		setContentView(R.layout.nickedialog);
        final EditText et_nickname=(EditText)findViewById(R.id.et_nickname);
		// getExtras() must be non-null here, so callers have to pass some extra even when there is
		// no current nickname.
		if(getIntent().getExtras().containsKey("NickName")){
			NickName=getIntent().getExtras().getString("NickName");
			et_nickname.setText(NickName);
		}
		Button btn_setnickname=(Button)findViewById(R.id.btn_setnickname);
		btn_setnickname.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String nickname=et_nickname.getText().toString().trim();
				// The length is checked after trimming, so "  abc  " counts as 3. An empty entry
				// passes and is returned as an empty string.
				if(nickname.length()>10){
					Tools.DisplayToast(SettingNickNameActivity.this, getResources().getString(R.string.content_limit), false);
				}else{
					Intent intent=new Intent();
					intent.putExtra("nickname", nickname);
					setResult(RESULT_OK,intent);
					finish();
				}
				
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

}
