/*
 * Displays a web page in the page_webview layout under the clause title, loading WEB_ADDRESS with
 * URL_USE_TERMS appended by plain string concatenation. The title bar's left button only finishes
 * the activity, and resume and pause report the page to MobclickAgent under TAG.
 */
package com.calvidor.mhub.nethospital2.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital2.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

/**
 * 使用条款：显示云平台的服务协议页面
 */
public class WebUseTermsActivity extends Activity {
	private static final String TAG = "WebUseTermsActivity";
	/** 云平台上的服务协议页面 */
	private static final String URL_USE_TERMS = "/Home/UseTerms";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_webview);
		TitleBar title = (TitleBar) findViewById(R.id.webview_titlebar);
		title.mTextViewCenter.setText(getResources().getString(R.string.clause));
		title.mButtonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl(NethospitalConsts.WEB_ADDRESS + URL_USE_TERMS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPageStart precedes onResume, and onPageEnd precedes onPause below, so page timing is
		// bracketed inside session timing.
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
