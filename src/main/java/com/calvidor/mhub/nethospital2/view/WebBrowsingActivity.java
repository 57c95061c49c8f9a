/*
 * Page that loads the URL from the launching intent's "url" extra into a WebView, under a TitleBar
 * showing the disclaimer string. The left title button closes the activity. Resume and pause
 * report page start and end, plus session events, to Umeng's MobclickAgent under a fixed tag.
 */
package com.calvidor.mhub.nethospital2.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.calvidor.mhub.nethospital2.R;
import com.umeng.analytics.MobclickAgent;

public class WebBrowsingActivity extends Activity {
	private WebView webview;
	private TitleBar title;
	private final String TAG = "WebBrowsingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_webview);
		String url = getIntent().getStringExtra("url");
		title = (TitleBar) findViewById(R.id.webview_titlebar);
		title.mTextViewCenter.setText(this.getResources().getString(R.string.disclaimer));
		// Back navigation is the left title-bar button, which finishes this activity.
		title.mButtonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebBrowsingActivity.this.finish();
			}
		});
		webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl(url);
	}
	
	protected void onResume() {
		super.onResume();
		// onPageStart here pairs with onPageEnd in onPause, so each visit is timed under TAG; the
		// two calls must stay matched.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);	
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
}
