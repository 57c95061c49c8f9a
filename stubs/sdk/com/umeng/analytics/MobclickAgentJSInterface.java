package com.umeng.analytics;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Stand-in for Umeng analytics' web-page statistics hook (not the real SDK): it leaves the
 * WebView and its WebChromeClient as they are and records nothing.
 */
public class MobclickAgentJSInterface {

    public MobclickAgentJSInterface(Context context, WebView webView, WebChromeClient client) {
    }
}
