/*
 * Doctor-message screen showing the page_smallhut layout; registration, analytics reporting and
 * the title bar helper come from BaseActivity.
 */
package com.calvidor.mhub.nethospital2.message;

import android.os.Bundle;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;

public class SmallHutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((NetHospitalBaseApplication) getApplication())
				.addActivity(SmallHutActivity.this);
		super.setContentView(R.layout.page_smallhut);
	}
}
