/*
 * Shows the personal health page with a title bar whose only button, labelled with the health tab
 * name, switches the main tabs back to "health" and closes this page.
 */
package com.calvidor.mhub.nethospital2.health;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.util.AppConstants;
import com.calvidor.mhub.nethospital2.view.TitleBar;

public class PersionHealthyActivity extends Activity {
	
	// 头部导航条
	private TitleBar mTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication()).addActivity(this);
		setContentView(R.layout.page_personhealth);
		
		initTitleBar();
	}
	
	
	/**
	 * Hides the right button, shows the left one with the health tab label and the nature button
	 * style, and sets the centre title.
	 */
	protected void initTitleBar(){
		mTitleBar = (TitleBar)findViewById(R.id.persionhealth_titlebar);
		mTitleBar.setButtonLeft(View.VISIBLE, getResources().getString(R.string.main_tab_str_healthy), R.drawable.btn_style_nature);
		mTitleBar.setButtonRight(View.GONE, "", 0);
		
		// 返回点击事件
		mTitleBar.mButtonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the main tab host to the "health" tab before finishing this page.
				AppConstants.instance.setCurrentTabByTag("health");
				PersionHealthyActivity.this.finish();
			}
		});
		// 标题
		mTitleBar.setTextViewCenter(getResources().getString(R.string.persionhealth_title));
	}
}
