/*
 * An Android activity that shows a web page from the intent's "url" extra after trying to get the
 * device position from the Baidu location client. onCreate starts location updates and a
 * background thread that waits ten seconds, then on the UI thread appends the current coordinates
 * as Ix/Iy parameters to build a page URL and a map URL. Every navigation goes through loadUrl,
 * which checks connectivity, swaps in an offline view and exposes the "android" JavaScript
 * interface only to pages on the same host as the intent URL. Pages report back through PageCall
 * and LoginJsNotify, setting the title and a back URL that the title-bar buttons use. The
 * coordinates, back URL and flags are shared fields written by the location listener, JavaScript
 * bridge calls and the UI thread.
 */
package com.calvidor.mhub.nethospital2.doctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.message.MessageActivity;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class LocateWebActivity extends Activity {

    private WebView mWebView = null;
    private TitleBar mTitleBar = null;
    private LinearLayout NetNotUserView = null;
    private static final String TAG = LogConsts.TAG_PREFIX + "LocateWebActivity";
    private static final int TITLE_MSG = 0;
    private static final int NET_NOTUSE = 1;
    /**
     * Longitude and latitude of the last accepted fix, or -1 when there is none;
     * MyLocationListener writes them and the URL builders read them.
     */
    private double point_x = -1;
    private double point_y = -1;
    private String nowUrl = new String();// 记录打开的浏览器的当前页面url
    /**
     * Start of the visit, set in onResume and used by onPause as the start of the interval it
     * records.
     */
    private long visittime = 0;// 记录页面打开的时间
    private String title;// 记录打开的浏览器的当前页面的标题
    private CustomProgressDialog dialog;
    private String pageurl;
    /**
     * True when the last finished page had no PageSetting function, as reported through the
     * console; while true, link clicks skip the native progress dialog.
     */
    private boolean bshowjsPD = false;
    private String postUrl;
    /**
     * Page-supplied return address with the coordinates already appended; PageCall writes it on a
     * bridge thread while goBack and handleLoginJsNotify read it on the UI thread.
     */
    private volatile String backUrl = new String();
    /**
     * Set after the map page is opened from the right button, so that the next title update hides
     * that button; back navigation clears it.
     */
    private boolean bHideRightBtn = false;
    /**
     * Built from postUrl P as P + "?Ix=116.4&Iy=39.9" for a fix at 116.4, 39.9, while MapURL
     * becomes P + "Map?Ix=116.4&Iy=39.9".
     */
    private StringBuilder subURL;
    private StringBuilder MapURL;
    private Thread mDelayThread;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);
        setContentView(R.layout.page_webview);
        showProgressDialog();
        initTitleBar();
        findView();

        // Assumes the intent carries extras; without a "url" entry the dialog is closed and
        // nothing is loaded.
        if (getIntent().getExtras().containsKey("url")) {
            postUrl = getIntent().getExtras().getString("url");
            // Location starts first so the listener has the ten-second delay to fill
            // point_x/point_y; with no fix by then, the URLs carry -1.0 for both.
            getXYNowPointBaidu();
             mDelayThread = new Thread() {
             public void run() {
             try {
             Thread.sleep(10000);
             runOnUiThread(new Runnable() { public void run() {
             // The activity may have closed during the wait, so nothing is loaded into a finishing
             // activity.
             if (isFinishing()) return;
             subURL = new StringBuilder(postUrl);
             MapURL = new StringBuilder(postUrl);
             subURL.append("?Ix="+point_x+"&Iy="+point_y);
             MapURL.append("Map?Ix="+point_x+"&Iy="+point_y);
             if (!Util.isNullOrEmpty(subURL.toString())){
                 loadUrl(mWebView, subURL.toString());
                 // The client is installed only here, so closing the dialog on page finish and
                 // keeping link clicks inside the WebView apply from this load on.
                 mWebView.setWebViewClient(new HelloWebViewClient());
             }else{
                 closeProgressDialog();
                 Tools.displayToast(LocateWebActivity.this, getResources().getString(R.string.
                         loading_failure_try_again));
             }               
             }});
             } catch (InterruptedException e) {
             e.printStackTrace();
             }
             }
             };
             mDelayThread.start();
        } else {
            closeProgressDialog();
        }
    }

    @Override
    protected void onResume() {
        visittime = System.currentTimeMillis();
        Logger.i(TAG, "onResume()开始时间" + visittime);
        MessageActivity.removeCallNotification();
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        Logger.i(TAG, "ItiemMessageActivity  onPause()");
        // The interval from visittime to now is recorded together with the current title and the
        // last URL passed to loadUrl.
        long currentTime = System.currentTimeMillis();
        if (Tools.isScreenOn(this)) {
            Tools.pageRecondMethod(this, visittime, currentTime, this.title,pageurl);
        } else {
            Logger.i(TAG, "屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
            Tools.pageRecondMethod(this, visittime, currentTime, this.title,pageurl);
        }
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Interrupting wakes the sleeping delay thread into its catch block so it never posts its
        // load; the listener is unregistered before the client stops.
        if (mDelayThread != null) {
            mDelayThread.interrupt();
        }
        if (mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(myListener);
            mLocationClient.stop();
        }
        super.onDestroy();
    }

    public void onCreate() {
    }

    /**
     * Created with the main looper, so messages posted from JavaScript bridge calls are handled on
     * the UI thread, where views may be changed.
     */
    private Handler mhander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case TITLE_MSG:
                title = (String) msg.obj;
                mTitleBar.setTextViewCenter(title);
                // Only after the map page was opened does a new title also hide the right button.
                if (bHideRightBtn) {
                    mTitleBar.setButtonRight(View.INVISIBLE,getResources().getString(R.string.
                            web_page_rightbtn_text), R.drawable.title_btn_style);
                    
                }
                break;
            case NET_NOTUSE:
                Toast netToast = Toast.makeText(LocateWebActivity.this,getResources().getString(R.string.
                        network_not_connected), Toast.LENGTH_LONG);
                netToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                netToast.show();
                break;
            default:
                // Do nothing
                break;
            }
        }
    };

    @SuppressLint("NewApi")
    private void findView() {
        NetNotUserView = (LinearLayout) findViewById(R.id.linearnotnet);
        mWebView = (WebView) findViewById(R.id.webview);

        mWebView.requestFocusFromTouch();
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 防止加载html自适应屏幕大小
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().supportMultipleWindows();
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // 允许JavaScript弹窗
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // 自动加载图片
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        // Registered for every page at first; loadUrl later removes it again when a URL's host
        // differs from postUrl's.
        mWebView.addJavascriptInterface(this, "android");

        mWebView.getSettings().setDatabaseEnabled(true);
        // Private app directory used as the geolocation database path below.
        String dir = this.getApplicationContext()
                .getDir("database", Context.MODE_PRIVATE).getPath();

        // 启用地理定位
        mWebView.getSettings().setGeolocationEnabled(true);
        // 设置定位的数据库路径
        mWebView.getSettings().setGeolocationDatabasePath(dir);
        
        // 开启DOM storage API 功能
        mWebView.getSettings().setDomStorageEnabled(true);
        
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                view.requestFocus();
            }
            
            //js消息回调，通过捕获消息来执行操作
            @SuppressLint("NewApi")
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logcat.i(TAG, consoleMessage.message());
                // showJSProgressDialog calls PageSetting after every page finishes; a page lacking
                // it produces this error, which marks the page so the next link click shows no
                // native dialog.
                if (consoleMessage.message().indexOf("PageSetting is not defined") != -1) {
                    bshowjsPD = true;
                }
                return super.onConsoleMessage(consoleMessage);
            }
            
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin without asking the user and without retaining
                // the grant.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
        displayScreen();
    }
    
    /**
     * Maps screen density to the default zoom: 120 dpi gives CLOSE, 160 gives MEDIUM, and 240 or
     * any other value gives FAR.
     */
    private void displayScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int mDensity = metrics.densityDpi;
        if (mDensity == 120) {
            mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        } else if (mDensity == 160) {
            mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        } else if (mDensity == 240) {
            mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else {
            mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
    }

    /**
     * Called by page script and also directly by loadUrl when offline; the title goes through the
     * handler because views may only be touched on the UI thread.
     */
    @JavascriptInterface
    public void PageCall(String title, String url, String backUrl) {
        Message msg = Message.obtain();
        msg.what = TITLE_MSG;
        msg.obj = title;
        mhander.sendMessage(msg);
        this.nowUrl = url;
        this.backUrl = backUrl;
        // A non-empty back URL "B" becomes "B?Ix=-1.0&Iy=-1.0" when no fix exists, using the
        // coordinates current at this call.
        if (!this.backUrl.equals("")) {
            this.backUrl +="?Ix="+point_x+"&Iy="+point_y;
        }
    }

    /**
     * Runs after showProgressDialog in onCreate, so the dialog the left button dismisses already
     * exists.
     */
    protected void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.webview_titlebar);
        mTitleBar
        .setButtonLeft(View.VISIBLE, getResources().getString(R.string.back),R.drawable.btn_style_backmessage);
        mTitleBar.setButtonRight(View.VISIBLE,getResources().getString(R.string.
                web_page_rightbtn_text), R.drawable.title_btn_style);
        mTitleBar.mButtonLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                goBack();
            }

        });
        mTitleBar.mButtonRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // MapURL stays null until the delayed load has run, so the button does nothing
                // during the first ten seconds.
                if (MapURL != null && !Util.isNullOrEmpty(MapURL.toString())){ 
                    Logcat.i(TAG+",,MapURL", MapURL.toString());
                    loadUrl(mWebView, MapURL.toString());
                    bHideRightBtn = true;
                }
            }
        });
        mTitleBar.setTextViewCenter("");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        // The hardware back key always closes the activity, unlike the title-bar back button,
        // which can return to backUrl.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (bHideRightBtn){
                bHideRightBtn = false;
            }
            dialog.dismiss();
            finish();
            bRet = true;
        }
        return bRet;
    }

    /**
     * The dialog is created once with a 30-second timeout that shows a toast, then reused by later
     * calls.
     */
    private void showProgressDialog() {
        if (dialog == null) {
            dialog = CustomProgressDialog.createProgressDialog(this,
                    R.style.loading_dialog,
                    1000 * 30, new CustomProgressDialog.OnTimeOutListener() {

                        @Override
                        public void onTimeOut(CustomProgressDialog dialog) {
                            Tools.displayToast(LocateWebActivity.this,
                                    getResources().getString(R.string.loadurltimeout));
                        }
                    });
        }
        if (!this.isFinishing()) {
            dialog.show(false, getResources().getString(R.string.loading));
        }
    }

    private void closeProgressDialog() {
        // Depends on showProgressDialog having run in onCreate, which leaves dialog non-null.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @JavascriptInterface
    public void LoginJsNotify(final String result) {
        // The login result is handled on the UI thread because it loads URLs into the WebView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleLoginJsNotify(result);
            }
        });
    }

    private void handleLoginJsNotify(String result) {
        if (ToolHelp.getInstance(this).getHospitalInfo() != null) {
            // A result of 0 reloads backUrl, or else the raw intent URL without coordinates; 4
            // redirects to the login page; other values and missing hospital info do nothing.
            int iSuccess = NethospitalUtil.parseJosnServerInfo(result, ToolHelp
                    .getInstance(this).getHospitalInfo().getHospitalID(), this);
            if (iSuccess == 0) {
                // 返回上一界面
                if (backUrl != null && !backUrl.trim().equals("")) {
                    loadUrl(mWebView, backUrl);
                } else {
                    String url = getIntent().getExtras().getString("url");
                    loadUrl(mWebView, url);
                }
            } else if (iSuccess == 4) {
                // 返回登录界面
                String version = getResources().getString(R.string.version);
                // The version is cut at its last dot, so "2.3.1" is passed as "2.3".
                int index = version.lastIndexOf(".");
                version = version.substring(0, index);
                String webUrl = NethospitalUtil.redirect(this, ToolHelp
                        .getInstance(this).getUserInfo(), ToolHelp
                        .getInstance(this).getHospitalInfo().getMobileSiteUrl(),
                        version);
                loadUrl(mWebView, webUrl);
                // Clears the history so pages visited before the login redirect are no longer in
                // the WebView's back history.
                mWebView.clearHistory();
            }
        }
    }

    private void goBack() {
        if (bHideRightBtn){
            bHideRightBtn = false;
        }
        // A blank back URL, including the one PageCall stores on an offline load, makes the button
        // close the activity.
        if (backUrl != null && !backUrl.trim().equals("")) {
            mTitleBar.setButtonRight(View.VISIBLE,getResources().getString(R.string.
                    web_page_rightbtn_text), R.drawable.title_btn_style);
            loadUrl(mWebView, backUrl);
        } else {// 否则直接关闭浏览器
            finish();
        }
    }

    /**
     * Every navigation passes through here; pageurl is updated first so onPause records the last
     * requested URL even when offline.
     */
    public void loadUrl(final WebView webView, final String url) {
        pageurl = url;
        if (!isNetworkConnected(this)) {
            closeProgressDialog();
            mhander.sendEmptyMessage(NET_NOTUSE);
            // Sets the title to a not-found message and clears backUrl, so going back afterwards
            // closes the activity.
            PageCall("找不到网页", url, "");
            NetNotUserView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            Button refreshbtn = (Button) findViewById(R.id.refresh_netpage);
            // The refresh button retries the same URL through this method, so connectivity is
            // checked again.
            refreshbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadUrl(webView, url);
                }
            });
        } else {
            NetNotUserView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            // 只有本站的页面可以调用android接口
            if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(postUrl).getHost())) {
                webView.addJavascriptInterface(this, "android");
            } else if (Build.VERSION.SDK_INT >= 11) {
                webView.removeJavascriptInterface("android");
            }
            webView.loadUrl(url);
        }
    }

    private class HelloWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            closeProgressDialog();
            // Resetting before calling PageSetting lets the console callback set the flag again
            // only if this page lacks the function.
            LocateWebActivity.this.bshowjsPD = false;
            showJSProgressDialog(true);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        // 设为该行时,不跳出系统内置浏览器，而是直接在当前action中跳转
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!LocateWebActivity.this.bshowjsPD) {
                showProgressDialog();
            }
            boolean bret = true;
            // tel: and mailto: links return false, leaving them to the WebView; all others load
            // through loadUrl with its host and network checks.
            if (url.indexOf("tel:") < 0 && url.indexOf("mailto:") < 0) {
                loadUrl(view, url);
            } else
                bret = false;
            return bret;
        }
    }

    public boolean isNetworkConnected(Context context) {
        // A null context or no active network yields false; otherwise the active network's
        // availability decides.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener;

    /**
     * The listener is registered before start so no result is missed; requestLocation runs only
     * once the client reports it has started.
     */
    public void getXYNowPointBaidu() {
        mLocationClient = new LocationClient(getApplicationContext()); //声明LocationClient类
        myListener = new MyLocationListener();
        mLocationClient.registerLocationListener( myListener ); 
        setLocationOption();
        mLocationClient.start();
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.requestLocation();
        }
    }
    
    private void setLocationOption() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        // Requests updates every 5000 ms, so the coordinates can change after the URLs are built;
        // backUrl takes whatever values exist when PageCall runs.
        option.setScanSpan(5000);
        option.setServiceName("com.baidu.location.hospital.service");
        option.setIsNeedAddress(true);//返回的定位结果包含地址信息
        option.setNeedDeviceDirect(true);//返回的定位结果包含手机机头 的方向
        mLocationClient.setLocOption(option);
    }

    public class  MyLocationListener implements BDLocationListener{
        @Override
        public void onReceiveLocation(BDLocation location) {
            if ( location != null ){
                int error = location.getLocType();
                // Only loc type 161, marked as a network location result, is accepted; any other
                // type resets both coordinates to -1, discarding an earlier fix.
                if (error == 161){// 网络定位结果
                    point_x = location.getLongitude();
                    point_y = location.getLatitude();
                } else{
                    point_x = -1;
                    point_y = -1;
                }
                Logcat.i( TAG , "point_x-->" + point_x + ",point_y-->" + point_y + "error:" + error);
            }
        }
        @Override
        public void onReceivePoi(BDLocation arg0) {
            return;
        }
    }


    /**
     * Passes {"LoadProgressDisable":true} to the page's PageSetting function through a javascript:
     * URL; pages without that function trigger the console error handled in onConsoleMessage.
     */
    public void showJSProgressDialog(boolean bShow) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LoadProgressDisable", bShow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = jsonObject.toString();
        Logcat.i(TAG, url);
        mWebView.loadUrl("javascript:" + "PageSetting('" + url + "')");
    }
}
