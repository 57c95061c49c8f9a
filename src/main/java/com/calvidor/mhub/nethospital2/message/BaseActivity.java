/*
 * Base screen for the doctor-message pages. Each instance registers itself with the application
 * object in onCreate and removes itself in onDestroy. Page start/end and resume/pause are reported
 * to the analytics agent. initTitleBar sets up a shared title bar whose left button returns to the
 * doctor-advice tab, so a subclass must set a layout containing message_titlebar before calling
 * it.
 */
package com.calvidor.mhub.nethospital2.message;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.util.AppConstants;
import com.calvidor.mhub.nethospital2.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

/**
 * 医生消息 窗体基类
 */
public class BaseActivity extends Activity{
	/**
	 * Page name passed to the analytics page start/end calls; because the field is private here,
	 * every subclass reports under this same name.
	 */
	private final String TAG = "BaseActivity"; 
	private TitleBar mTitleBar=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication)getApplication()).addActivity(BaseActivity.this);
	}

	@Override
	protected void onDestroy() {
		((NetHospitalBaseApplication)getApplication()).removeActivity(BaseActivity.this);
		super.onDestroy();
	}
	
	/**
	 * 功能：显示也面标题
	 * @return void
	 */
	protected void initTitleBar(String title) {
		// The current layout must contain message_titlebar; otherwise findViewById yields null and
		// the setButtonLeft call below throws.
		mTitleBar = (TitleBar) findViewById(R.id.message_titlebar);
		mTitleBar.setButtonLeft(0, getResources()
				.getString(R.string.main_tab_str_doctoradvise),
				R.drawable.btn_style_backmessage);
		mTitleBar.setButtonRight(4, "",
				R.drawable.btn_style_backmessage);

		// Selecting the doctor-advice tab before finishing decides which tab shows once this
		// screen closes.
		mTitleBar.mButtonLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppConstants.instance.setCurrentTabByTag("doctoradvise");
				BaseActivity.this.finish();
			}
		});

		mTitleBar.setTextViewCenter(title);

	}
	/**
	 * 功能：页面统计
	 * @return void
	 */
	@Override
	protected void onResume() {
		super.onResume();
		/* 页面统计和行为分析 */
		MobclickAgent.onPageStart(TAG);
		// Page start is reported before the session resume, and onPause ends the page before
		// pausing the session, keeping the two calls nested.
		MobclickAgent.onResume(BaseActivity.this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		/* 页面统计和行为分析 */
		MobclickAgent.onPageEnd(TAG); 
		MobclickAgent.onPause(BaseActivity.this); 
	}

}
