/*
 * Base activity that hands itself to ToolHelp's openArrayActivity once the framework's onCreate
 * has run.
 */
package com.calvidor.mhub.nethospital2.lib.ui;

import android.app.Activity;
import android.os.Bundle;

import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;

/**
 * [网络医院][UI] Activity基类
 */
public class NetHospitalBaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ToolHelp.getInstance(this).openArrayActivity(this);
	}

}
