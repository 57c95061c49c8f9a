/*
 * Hosts one WebView page and bridges it to native features: the page calls the methods marked
 * @JavascriptInterface on the "android" object to set the title, back links, share data and
 * consultation ids, or to open the camera, album, alarms, the companion plugin and voice playback.
 * Page loads go through loadUrl, which swaps in an offline layout when there is no network, and
 * HelloWebViewClient routes link clicks, diverting payment, tel and mailto links. Consultation
 * chat messages (text, image, voice) and case photos are packed as JSON bytes and sent through
 * WebMananger. CaseUploatPlatFormCallBack turns each reply into an mhander message that closes the
 * progress dialog, appends the record in the page, or sends the next queued image. Work started on
 * JavaScript bridge threads, broadcast receivers and worker threads reaches the UI by posting to
 * mhander, mHandler or imgHandle, or through runOnUiThread.
 */
package com.calvidor.mhub.nethospital2.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.bean.NetHospitalMessageNotification;
import com.calvidor.mhub.nethospital2.bean.ShareContent;
import com.calvidor.mhub.nethospital2.deskclock.Alarm;
import com.calvidor.mhub.nethospital2.deskclock.SetAlarm;
import com.calvidor.mhub.nethospital2.health.CaseGroupActivity;
import com.calvidor.mhub.nethospital2.health.ConsultationDialog;
import com.calvidor.mhub.nethospital2.health.MainTopRightDialog;
import com.calvidor.mhub.nethospital2.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.upgrade.SubUpgradeUtils;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpdateManager;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpgradeEntity;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.message.MessageActivity;
import com.calvidor.mhub.nethospital2.more.DynamicActivity;
import com.calvidor.mhub.nethospital2.more.UploadingDiseaseHistoryActivity;
import com.calvidor.mhub.nethospital2.util.AudioRecorder;
import com.calvidor.mhub.nethospital2.util.CURL;
import com.calvidor.mhub.nethospital2.util.DownloadTask;
import com.calvidor.mhub.nethospital2.util.FriendsMsg;
import com.calvidor.mhub.nethospital2.util.NetHospitalMessageManager;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.util.TransferConstant;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.MobclickAgentJSInterface;
import com.unionpay.UPPayAssistEx;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看Web页面的Activity
 */

public class WebviewActivity extends Activity {

    /**
     * Filled piecemeal by ShareTitle from page data and handed, as a Serializable inside a bundle,
     * to MainTopRightDialog when the right title button is tapped.
     */
    private ShareContent mShareContent;
    // 下载文件保存目录
    private String path = Environment.getExternalStorageDirectory() + "/download";
    /**
     * Set again on every download start from the URL through Tools.getFileName; filePath is path
     * plus "/" plus this name.
     */
    private String fileName;
    private String filePath;
    // 未使用网络时提示信息
    private static final int NET_NOTUSE = 1;
    /**
     * These codes are used both as startActivityForResult request codes and as mhander message
     * codes; REQUEST_RESULT (camera) and INQUIRY_RESULT (reply page, queued image send) play both
     * roles, so their meaning depends on where they arrive.
     */
    private static final int LOADIMAGELIST_RESULT = 2;// 选择图片后返回结果
    private static final int REQUEST_RESULT = 3;// 拍照写真后返回结果
    private static final int REQUEST_FINISH_RESULT = 4;// 网络问诊上传图片完成
    private static final int REQUEST_FAIL_RESULT = 5;// 网络问诊上传图片失败
    /**
     * Public so that code holding stHandler can ask mhander to reload the current page.
     */
    public static final int WEBVIEW_RELOAD = 6; // 网络问诊医生答复信息属于WEBVIEW页面重置
    private static final int INQUIRY_SUCCESS = 7;// 网络问诊上传信息成功
    private static final int INQUIRY_FAIL = 8;// 网络问诊上传信息失败
    private static final int INQUIRY_RESULT = 9;// 网络问诊上传信息开始结果
    private static final int INQUIRY_RESULTCODE = 10;// 网络问诊上传信息开始结果
    private static final int ATTENTION = 13; // 关注后的结果
    // 监听标题 名字
    private static final int TITLE_MSG = 0;
    /**
     * Sent by the left button of the plugin download prompt; mhander then checks the hospital
     * project code and starts UpdateManager loading on a new thread.
     */
    private static final int DOWN_MUHBAPK = 10;
    /* 集成统一支付 */
    private static final String ActionName_UPPAY = "UPPayAssistEx.UPPayBroadCastReceiver";
    private UPPayBroadCastReceiver uppayBroadCast;
    /* 标题栏ID */
    private TitleBar mTitleBar = null;
    /**
     * Path marker for the appointment payment submit; shouldOverrideUrlLoading diverts any URL
     * containing it to parsePayUrl and requestUPPay instead of loading it.
     */
    private final String PAYURL = "/Reservation/MediclRegistattion/SubmitMedicalReservePay";
    /**
     * Everything in the payment URL before PAYURL; handleUPPayResult prefixes it to payBackUrl to
     * build the result page address.
     */
    private String payUrl = null;
    /**
     * Decoded "backUrl" query value; handleUPPayResult acts only while it is non-null and clears
     * it after one use.
     */
    private String payBackUrl = null;
    /**
     * "recordID" query value, sent back as the recordID parameter of the result page.
     */
    private String payOrderNum = null;
    /**
     * "payNo" query value, passed to UPPayAssistEx.startPay as the order number.
     */
    private String upPayOrderNum = null;

    /**
     * Start time of the current page visit; onPause and onPageFinished pass it with the current
     * time to Tools.pageRecondMethod, then onResume and onPageFinished restart it.
     */
    private long visittime = 0;
    private String title = null;
    private String shareTitle = null;
    private String ShareImg = null;
    /**
     * Set true when the page console reports that PageSetting is undefined; onPageStarted skips
     * the native loading dialog while it is true and onPageFinished resets it to false.
     */
    private boolean bshowjsPD = false;
    /**
     * SrcTypeId last stored by SetConsultSource, forwarded to MainTopRightDialog as
     * "isShowzhixun".
     */
    private int isShow;// 是否显示网络问诊

    public static final int TYPE_MSG_FRIEND_DYNAMIC = 1; // 消息里面类型 友圈 动态
    public static final int TYPE_MSG_FRIEND_REMIND = 2; // 消息里面类型 友圈 提醒

    /**
     * Current page address, written by PageCall and by onPageFinished; onPageFinished updates it
     * only once it is already non-empty, so the first value has to come from PageCall or loadUrl's
     * offline path.
     */
    private String Myurl = "";// 当前的url
    public static final String DOCIOR_RECORDACTION = "WebViewActivity.Doctor.Record.MsgAction";
    /**
     * Read once from the launching intent; when non-empty, goBackBtn finishes the activity
     * directly and the right button never sends IsTabPage.
     */
    private String mmBackUrl;// 返回的时候跳到上个页面 如果不为空，就finish 把当前的activity 关闭掉
    /**
     * Back link supplied by the page through PageCall; when non-empty, goBackBtn loads it instead
     * of leaving, and onLoginJsNotify reloads Myurl instead of the intent URL.
     */
    private String backUrl = "";// js来控制返回链接
    // Uri保存本地图片的路径
    private static final String IMAGE_PATH = Environment.getExternalStorageDirectory() + File.separator + "hosption_image/";
    // 用时间作为文件名
    private static String filename = null;

    /* web控件 */
    private LinearLayout NetNotUserView = null;
    private WebView mWebView = null;
    /**
     * Static reference to mhander, assigned in onCreate.
     */
    public static Handler stHandler = null;

    private WebMananger manager = null;
    /**
     * Receives WebMananger replies; it is the only route by which upload results reach the UI.
     */
    private CaseUploatPlatFormCallBack callback = null;
    // 切换语音和文字输入
    private ImageView ivPopUp = null;
    /**
     * FIFO of image paths waiting to be sent as chat images; searchUnuploadFile takes one per pass
     * and the next pass starts only after a successful reply.
     */
    private LinkedList<String> selectPositonList = new LinkedList<String>();
    private ImageView iv_choosepic;
    // 发表问题聊天
    private Button btn_send;
    private EditText et_sendmessage;
    private RelativeLayout rl_bottom;
    private Button btn_rcd;
    /**
     * True while the input bar is in voice mode, showing the hold-to-record button instead of the
     * text field.
     */
    private boolean btn_vocie = false;
    // 最长录制时间，单位秒，0为无时间限制
    private static int MAX_TIME = 15;
    // 最短录制时间，单位秒，0为无时间限制，建议设为1
    private static int MIX_TIME = 1;
    // 录制状态
    private static int RECORD_NO = 0;// 不在录音
    private static int RECORD_ING = 1;// 正在录音
    private static int RECODE_ED = 2;// 完成录音

    /**
     * Recording state shared by the touch listener, ImgThread and imgHandle; ACTION_DOWN starts a
     * new recorder only when it is not RECORD_ING, and ImgThread loops while it is.
     */
    private static int RECODE_STATE = 0;// 录音的状态

    /**
     * Advanced by 0.2 on each 200 ms tick of ImgThread; for example a press released after three
     * ticks leaves 0.6, below MIX_TIME, so the recording is dropped.
     */
    private static float recodeTime = 0.0f;// 录音的时间
    /**
     * Last microphone amplitude, read on the main thread and turned into the dialog image by
     * imgHandle message 1.
     */
    private static double voiceValue = 0.0;// 麦克风获取的音量值

    /**
     * True from a successful start in playRecorder until playback completes or the activity is
     * destroyed; PlayeRrecorder uses it to decide whether to stop the current player first.
     */
    private static boolean playState = false;// 播放状态

    private Dialog recorderDialog;
    private ImageView dialog_img;
    private AudioRecorder mr;
    private MediaPlayer mediaPlayer;
    private Thread recordThread;
    /**
     * Handler bound to the thread that builds the activity (the main thread), used to start and
     * stop AudioRecorder off the touch callback.
     */
    private Handler mHandler = new android.os.Handler();;
    /**
     * Created lazily by showProgressDialog and reused; closeProgressDialog dereferences it, so it
     * must exist before the first close, which onCreate ensures.
     */
    private CustomProgressDialog dialog;
    // 问诊记录ID,如果没有传过来，则为0
    private int mRecordId = 0;
    private static final String SHARE_TYPE = "text/plain";
    // 记录录音的的时间
    SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    // 文件名+后缀名
    private String FileAmrName = null;
    // 隐藏软键盘
    private InputMethodManager inputmanager = null;
    private static final String TAG = "WebviewActivity";
    private int tabBg;
    private UpgradeEntity mHealthUpgradeInfo = null;

    private UpgradeEntity mHealthUpgradeEntity;
    /**
     * Holds the saved "account" and "HospitalID" that InstallMhub uses to find the stored login
     * record.
     */
    private SharedPreferences preferences = null;
    UserLoadRecordManager userLoadRecordMananger = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);
        inputmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 当软键盘弹出时，把整个界面顶上去，以免输入框看不见。
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 设置该Activity的布局
        setContentView(R.layout.page_webview);
        preferences = getSharedPreferences("UserLoadInfo_Pre", Context.MODE_PRIVATE);
        userLoadRecordMananger = new UserLoadRecordManager(this);
        // 初始化设置Title bar
        initTitleBar();
        Logger.i(TAG, "webview 执行了一次onCreate().........");

        init();
        // Must run before any closeProgressDialog call, because that method assumes the dialog
        // already exists.
        showProgressDialog(false, getResources().getString(R.string.loading));
        // Publishes mhander through the static handler field once the activity is set up.
        stHandler = mhander;
        // findView has to come before the URL load below, since loadUrl uses mWebView and the
        // offline layout it looks up.
        findView();
        uppayBroadCast = new UPPayBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionName_UPPAY);
        filter.addAction(DOCIOR_RECORDACTION);
        filter.addAction("MessageService.RcvMsg");
        // One receiver for payment results, doctor replies and message-service notices; it is
        // unregistered in onDestroy.
        registerReceiver(uppayBroadCast, filter);
        // 需要返回的时候 不需要调用 hostMe 关闭所有activity
        mmBackUrl = getIntent().getStringExtra("mmBackUrl");
        tabBg = getIntent().getIntExtra("tabBg", 0);
        mShareContent = new ShareContent();
        // Only a non-empty "url" extra starts a load; HelloWebViewClient is attached in that
        // branch, right after the first load is issued.
        if (getIntent().getExtras().containsKey("url")) {// 加载url
            String url = getIntent().getExtras().getString("url");
            if (!Util.isNullOrEmpty(url)) {
                loadUrl(mWebView, url);
                isShowBackButton(url);
                mWebView.setWebViewClient(new HelloWebViewClient());
            } else {
                closeProgressDialog();
                Tools.displayToast(this, getResources().getString(R.string.loading_failure_try_again));
            }
        } else {
            closeProgressDialog();
        }
        // 刷新一下我的健康顶部更多栏目下的常用栏目列表
        Tools.updateColumnReadItem(this);
        // The shortcut refresh needs hospital info; the user id is read alongside it.
        if (ToolHelp.getInstance(this).getHospitalInfo() != null) {
            // 添加走向快捷方式
            Tools.refreshShortCout(this, ToolHelp.getInstance(this).getHospitalInfo().getHospitalID(),
                    ToolHelp.getInstance(this).getUserInfo().getiUserID(), true);
        }
    }

    /**
     * 是否显示返回按钮
     */
    private void isShowBackButton(String withUrl) {
        // Pages are matched by suffix or by Tools.containsAny on the path; the four hub pages
        // below hide back and send 100 to the application handler, while image pages and all other
        // pages show back and send 101.
        if (withUrl.endsWith("/Home/ShowImage") || Tools.containsAny(withUrl, "/Home/ShowImage")) {
            mTitleBar.mButtonLeft.setVisibility(View.VISIBLE); // 显示返回按钮
            if (((NetHospitalMainApplication) getApplication()).getHandler() != null) {
                ((NetHospitalMainApplication) getApplication()).getHandler().sendEmptyMessage(101);
            }
        } else if (withUrl.endsWith("/Medical/Home/NetHospital")
                || Tools.containsAny(withUrl, "/Medical/Home/NetHospital")) {
            mTitleBar.mButtonLeft.setVisibility(View.INVISIBLE);// 隐藏返回按钮
            if (((NetHospitalMainApplication) getApplication()).getHandler() != null) {
                ((NetHospitalMainApplication) getApplication()).getHandler().sendEmptyMessage(100);
            }
        } else if (withUrl.endsWith("/Medical/FriendsCircle/FriendsDynamic")
                || Tools.containsAny(withUrl, "/Medical/FriendsCircle/FriendsDynamic")) {
            mTitleBar.mButtonLeft.setVisibility(View.INVISIBLE);// 隐藏返回按钮
            if (((NetHospitalMainApplication) getApplication()).getHandler() != null) {
                ((NetHospitalMainApplication) getApplication()).getHandler().sendEmptyMessage(100);
            }
        } else if (withUrl.endsWith("/Medical/FriendsCircle/FriendsManager")
                || Tools.containsAny(withUrl, "/Medical/FriendsCircle/FriendsManager")) {
            mTitleBar.mButtonLeft.setVisibility(View.INVISIBLE);// 隐藏返回按钮
            if (((NetHospitalMainApplication) getApplication()).getHandler() != null) {
                ((NetHospitalMainApplication) getApplication()).getHandler().sendEmptyMessage(100);
            }
        } else if (withUrl.endsWith("/Medical/FriendsCircle/MyDynamic") || Tools.containsAny(withUrl, "/Medical/FriendsCircle/MyDynamic")) {
            mTitleBar.mButtonLeft.setVisibility(View.INVISIBLE);// 隐藏返回按钮
            if (((NetHospitalMainApplication) getApplication()).getHandler() != null) {
                ((NetHospitalMainApplication) getApplication()).getHandler().sendEmptyMessage(100);
            }
        } else {
            mTitleBar.mButtonLeft.setVisibility(View.VISIBLE); // 显示返回按钮
            if (((NetHospitalMainApplication) getApplication()).getHandler() != null) {
                ((NetHospitalMainApplication) getApplication()).getHandler().sendEmptyMessage(101);
            }
        }
    }

    /**************************************************************** 初始化网络问诊 *********************************************************************************/
    private void init() {
        // WebMananger is created with false and this activity's callback and started here;
        // onDestroy stops it.
        callback = new CaseUploatPlatFormCallBack();
        manager = new WebMananger(false, callback);
        manager.start();
    }

    /**
     * 拍照写真或则选照片到SD卡中在上传到服务器上
     * 
     */
    private void sendData(final String bitmapPath) {
        // 如果网络不可用返回
        boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(this);
        // When offline, Tools.isCheckoutNetwork handles the notice and nothing is queued or sent.
        if (!Check_ActiveNetworkInfo) {
            // 如果没有网络
            Tools.isCheckoutNetwork(this, Check_ActiveNetworkInfo);
            return;
        }
        // 上传网络
        mhander.postDelayed(new Runnable() {
            public void run() {
                byte[] data = getCaseUploatBuildJsonParam(bitmapPath);
                int userID = ToolHelp.getInstance(WebviewActivity.this).getUserInfo().getiUserID();
                String strWebAddress = ToolHelp.getInstance(WebviewActivity.this).getHospitalInfo().getMobileSiteUrl();
                long token = Tools.getToken(userID);
                manager.send(strWebAddress, token, -1, 20, 101, 0, data);
            }
        }, 1000);
    }

    /**
     * 网络问诊聊天上传数据
     * 
     * @param DiagnoseRecordId
     * @param FileName
     * @param ContentType
     * @param sendMessageText
     * @param FilePath
     */
    private void sendInQuiryBuildJSonData(final int DiagnoseRecordId, final String FileName, final int ContentType, final String sendMessageText,
            final String FilePath) {
        // 如果网络不可用返回
        boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(this);
        // Same offline early return as sendData; no request is made.
        if (!Check_ActiveNetworkInfo) {
            // 如果没有网络
            Tools.isCheckoutNetwork(this, Check_ActiveNetworkInfo);
            return;
        }
        // 上传网络
        mhander.postDelayed(new Runnable() {
            public void run() {
                byte[] data = getInQuiryBuildJSonParam(DiagnoseRecordId, FileName, ContentType, sendMessageText, FilePath);
                int userID = ToolHelp.getInstance(WebviewActivity.this).getUserInfo().getiUserID();
                String strWebAddress = ToolHelp.getInstance(WebviewActivity.this).getHospitalInfo().getMobileSiteUrl();
                long token = Tools.getToken(userID);
                manager.send(strWebAddress, token, -1, 10, 1421, 0, data);
            }
        }, 1000);
    }

    /**************************************************************** 初始化网络问诊 结束 *********************************************************************************/
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs the new orientation; no layout is rebuilt here.
        super.onConfigurationChanged(newConfig);
        // 检测屏幕的方向：纵向或横向
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 当前为横向屏幕
            Logger.i("Configuration", "横屏");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 当前为竖向屏幕
            Logger.i("Configuration", "竖屏");
        }
    }

    /**
     * 处理其他页面返回的结果
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A single album pick returns RESULT_OK with "File_iamge_Path"; the path is queued only if
        // the file exists, otherwise the dialog closes with a toast.
        if ((requestCode == LOADIMAGELIST_RESULT) && resultCode == RESULT_OK) {
            // 弹出提示框
            showProgressDialog(false, getResources().getString(R.string.sending));
            String imagePath = data.getExtras().getString("File_iamge_Path");
            Logger.i(TAG, "标示网络问诊选择手机拍照图片:" + imagePath);
            try {
                Thread.sleep(100);
                File imagefile = new File(imagePath);
                if (imagefile.exists()) {
                    // 添加到待上传列表中
                    selectPositonList.add(imagefile.getAbsolutePath());
                    // 开启网络问诊的上传图片
                    searchUnuploadFile();
                } else {
                    closeProgressDialog();
                    Tools.displayToast(WebviewActivity.this, getResources().getString(R.string.the_picture_file_does_not_exist_please_try_again));
                    Logger.i(TAG, "图片文件不存在");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if ((requestCode == LOADIMAGELIST_RESULT) && resultCode == 3000) {
            // 弹出提示框
            showProgressDialog(false, getResources().getString(R.string.sending));
            Bundle image_bundle = data.getBundleExtra("image_bundle");
            ArrayList<String> arrsimageList = image_bundle.getStringArrayList("imageList");
            if (arrsimageList.size() > 0) {
                for (String imgStr : arrsimageList) {
                    selectPositonList.add(imgStr);
                }
                searchUnuploadFile();
            }

        } else if (requestCode == INQUIRY_RESULT && resultCode == INQUIRY_RESULTCODE) {
            // 回复医生的刷新操作
            appendRecord();
        } else if (requestCode == ATTENTION && resultCode == RESULT_OK) {
            String url = data.getExtras().getString("url");
            loadUrl(mWebView, url);
        } else if (requestCode == REQUEST_RESULT && resultCode == RESULT_OK) {
            // 拍照完成后上传照片
            mhander.obtainMessage(REQUEST_RESULT, IMAGE_PATH + filename + ".png").sendToTarget();
        }
        // Runs after every result, but only builds a return page when parsePayUrl left a
        // payBackUrl.
        handleUPPayResult(data);
    }

    private void requestUPPay() {
        // Mode "00" by default, "01" when the "testMode" flag in the "LoadSetting" preferences is
        // true.
        String payMode = "00";
        SharedPreferences loadSetting = getSharedPreferences("LoadSetting", MODE_PRIVATE);
        if (loadSetting.getBoolean("testMode", false)) {
            payMode = "01";
        }
        int ret = UPPayAssistEx.startPay(WebviewActivity.this, null, null, upPayOrderNum, payMode);
        // A return of -1 means the payment plugin is not installed, so its installer is started
        // instead.
        if (ret == -1) {
            Logcat.i(TAG, "UPPayAssistEx not found");
            // 没有安装控件,调用以下函数启动安装控件
            UPPayAssistEx.installUPPayPlugin(WebviewActivity.this);
        }
    }

    /**
     * Empty or null URLs are ignored, and URLs without PAYURL leave all payment fields as they
     * were.
     */
    private void parsePayUrl(String url) {
        if (url == null || url.equals("")) {
            return;
        }
        // 先获取到预约挂号提交支付的url，然后根据url组建新的url地址
        int index = url.indexOf(PAYURL);
        if (index >= 0) {
            // If PAYURL starts at index 20, payUrl keeps the first 20 characters;
            // handleUPPayResult later appends payBackUrl to it.
            payUrl = url.substring(0, index);
            // 把订单号和银联的流水号保存到本地，当支付完成，返回的时候访问成功或者失败页面时加到url中
            Map<String, String> mapRequest = CURL.URLRequest(url);
            payOrderNum = mapRequest.get("recordID");
            upPayOrderNum = mapRequest.get("payNo");
            payBackUrl = mapRequest.get("backUrl");
            if (payBackUrl != null) {
                payBackUrl = URLDecoder.decode(payBackUrl);
            }
            // A toast is shown if any of the three values is missing, but the fields stay set and
            // requestUPPay still runs.
            if (payOrderNum == null || payOrderNum.equals("") || upPayOrderNum == null || upPayOrderNum.equals("") || payBackUrl == null
                    || payBackUrl.equals("")) {
                // 引导用户
                Tools.displayToast(WebviewActivity.this, getResources().getString(R.string.connecting_UnionPay_abnormal_please_try_again));
            }
        }
    }

    private void handleUPPayResult(Intent data) {
        // Only "success" yields 1; "fail", "cancel", any other value, a missing extra or null data
        // all leave 0.
        int payResult = 0;
        if (data != null && data.getExtras() != null) {
            String UPPayResult = data.getExtras().getString("pay_result");
            if (UPPayResult != null) {
                if (UPPayResult.equalsIgnoreCase("success")) {
                    // /处理支付成功的时候的业务
                    payResult = 1;
                } else if (UPPayResult.equalsIgnoreCase("fail")) {
                    // /处理支付失败的时候的业务
                    payResult = 0;
                } else if (UPPayResult.equalsIgnoreCase("cancel")) {
                    // /处理用户取消支付的时候的业务
                    payResult = 0;
                }
            }
        }
        if (payBackUrl != null) {
            // With payUrl "P", payBackUrl "/B", order 7 and success this loads
            // "P/B?recordID=7&result=1"; clearing payBackUrl keeps later activity results from
            // reloading it.
            String url = payUrl + payBackUrl + "?recordID=" + payOrderNum + "&result=" + payResult;
            mWebView.loadUrl(url);
            payBackUrl = null;
        }
    }

    /**
     * 置上传网络问诊拍照写真或则图片参数
     * 
     * @param bitmapPath
     */
    private byte[] getCaseUploatBuildJsonParam(String bitmapPath) {
        // Builds {PatientID, PhotoData} with the downscaled photo as a base64 string; a
        // JSONException returns null.
        byte[] bs = null;
        JSONObject jsonObj = new JSONObject();
        try {

            // JJson 格式添加网络问诊病例上传参数
            jsonObj.put("PatientID", ToolHelp.getInstance(this).getUserInfo().getiUserID());
            Bitmap bitmap = Tools.SetSmallBitmap(WebviewActivity.this, bitmapPath);
            String bitmatStringBase64 = Tools.bitmaptoString(bitmap);
            jsonObj.put("PhotoData", bitmatStringBase64);
            bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bs;
    }

    /**
     * 搜索需要发送的图片信息
     * 
     */
    private void searchUnuploadFile() {
        // An empty queue means all images are done: after 1 s REQUEST_FINISH_RESULT closes the
        // dialog and shows success; text and voice sends finish the same way.
        if (selectPositonList == null || selectPositonList.isEmpty()) {
            // 发送完成做的动作
            mhander.postDelayed(new Runnable() {
                public void run() {
                    Message message = mhander.obtainMessage();
                    message.what = REQUEST_FINISH_RESULT;
                    message.sendToTarget();
                }
            }, 1000);
        } else if (selectPositonList.size() > 0) {
            System.out.println("selectPositonList.size():--->" + selectPositonList.size());
            // After 100 ms the head path is removed and posted as INQUIRY_RESULT; the next one is
            // taken only when INQUIRY_SUCCESS calls this method again, so three images mean three
            // round trips before the finish message.
            mhander.postDelayed(new Runnable() {
                public void run() {
                    // 拿出来发送图片
                    String Imagepath = selectPositonList.poll();
                    Message message = mhander.obtainMessage();
                    message.what = INQUIRY_RESULT;
                    message.obj = Imagepath;
                    message.sendToTarget();
                }
            }, 100);

        }
    }

    /**
     * 网络问诊
     * 
     */
    private byte[] getInQuiryBuildJSonParam(int DiagnoseRecordId, String FileName, int ContentType, String sendMessageText, String FilePath) {
        // ContentType 1 carries the text, 2 a base64 downscaled image and 3 the base64 voice file;
        // FileName may be null for text.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("DiagnoseRecordId", DiagnoseRecordId);
            jsonObj.put("PatientId", ToolHelp.getInstance(this).getUserInfo().getiUserID());
            // 没有文件名的时候为空
            jsonObj.put("FileName", FileName);
            jsonObj.put("ContentType", ContentType);
            if (ContentType == 1) {// 发送文本
                String Content = sendMessageText;
                jsonObj.put("Content", Content);
            } else if (ContentType == 2) {// 发送图片
                String bitmatStringBase64 = null;
                Bitmap bitmap = Tools.getSmallBitmap(FilePath);
                // If the bitmap cannot be decoded, Content is put as null, and org.json removes a
                // key put with null, so the message goes out without Content.
                if (bitmap != null) {
                    bitmatStringBase64 = Tools.bitmaptoString(bitmap);
                }
                jsonObj.put("Content", bitmatStringBase64);
                if (bitmap != null) {
                    if (!bitmap.isRecycled()) {
                        // The bitmap is recycled right after encoding to free its pixel memory
                        // before the upload.
                        bitmap.recycle();
                        System.gc();
                    }
                }
            } else if (ContentType == 3) {// 发送语音
                try {
                    String FileStringBase64 = Tools.encodeBase64File(FilePath);
                    jsonObj.put("Content", FileStringBase64);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Logger.i(TAG, jsonObj.toString());
            // Returns null only when building the JSON fails.
            return NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void onResume() {
        // Visit timing restarts on every resume, before super.onResume.
        visittime = System.currentTimeMillis();
        Logger.i(TAG, "webview  onResume()开始时间" + visittime);
        MessageActivity.removeCallNotification();
        super.onResume();
        MobclickAgent.onPageStart("WebviewActivity"); // 统计页面
        MobclickAgent.onResume(this);
    }

    protected void onPause() {
        Logger.i(TAG, "webview 执行了onPause().........");
        long currentTime = System.currentTimeMillis();
        // Records the time from the last visit start to now with the current title and Myurl.
        Tools.pageRecondMethod(this, visittime, currentTime, title, Myurl);
        super.onPause();
        MobclickAgent.onPageEnd("WebviewActivity");
        MobclickAgent.onPause(this);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled", "NewApi" })
    private void findView() {
        NetNotUserView = (LinearLayout) findViewById(R.id.linearnotnet);
        mWebView = (WebView) findViewById(R.id.webview);
        // JavaScript is on and this activity is exposed as "android", so every
        // @JavascriptInterface method here is callable from page script on a background bridge
        // thread.
        mWebView.getSettings().setJavaScriptEnabled(true); // 设置支持javaScript脚本
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().supportMultipleWindows();
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.addJavascriptInterface(this, "android");
        mWebView.setDownloadListener(new MyWebViewDownLoadListener());
        WebChromeClient client = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Every progress update gives the WebView focus.
                view.requestFocus();
            }

            /* ErrorConsoleMessage */
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logcat.i(TAG, consoleMessage.message() + "");
                // This console text is how a page lacking PageSetting is detected after
                // showJSProgressDialog calls it.
                if (null != consoleMessage.message() && consoleMessage.message().indexOf("PageSetting is not defined") != -1) {
                    bshowjsPD = true;
                }
                return super.onConsoleMessage(consoleMessage);
            }

            /* 地理位置接口 */
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin that asks, without remembering the grant.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

        };
        mWebView.setWebChromeClient(client);
        // 增加url统计功能
        new MobclickAgentJSInterface(this, mWebView, client);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);// 应用缓存（AppCache）已移除，使用WebView的缓存
        mWebView.getSettings().setDatabaseEnabled(true);
        // 定位
        String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setGeolocationDatabasePath(dir);
        mWebView.getSettings().setDomStorageEnabled(true);
        // 初始化网络问诊
        initInQuiry();
    }

    /**
     * 初始化网络问诊
     */
    private void initInQuiry() {
        rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
        // The chat bar stays hidden until ShowNetDiagnose receives a non-zero record id.
        rl_bottom.setVisibility(View.GONE);
        ivPopUp = (ImageView) findViewById(R.id.ivPopUp);
        iv_choosepic = (ImageView) findViewById(R.id.iv_choosepic);
        iv_choosepic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 浏览手机相册界面
                BrowseAlbum();
            }
        });
        et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);

        // 监听文字框
        et_sendmessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 监听到有值的时候运行
                String text = et_sendmessage.getText().toString().trim();
                if (text != null) {
                    if (!text.equals("")) {
                        if (text.length() > 0) {
                            btn_send.setVisibility(View.VISIBLE);
                            ivPopUp.setVisibility(View.GONE);
                        }
                    } else {
                        btn_send.setVisibility(View.GONE);
                        ivPopUp.setVisibility(View.VISIBLE);
                    }
                } else {
                    btn_send.setVisibility(View.GONE);
                    ivPopUp.setVisibility(View.VISIBLE);
                }
            }
        });
        btn_send = (Button) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A non-blank text is sent as type 1 for mRecordId, then the field is cleared and
                // the keyboard hidden; blank input only shows a toast.
                String text = et_sendmessage.getText().toString().trim();
                if (text != null) {
                    if (!text.equals("")) {
                        // 弹出提示框
                        showProgressDialog(false, getResources().getString(R.string.sending));
                        // 正常发送文字
                        sendInQuiryBuildJSonData(mRecordId, null, 1, text, null);
                        // 发送文字后清空
                        et_sendmessage.getText().clear();
                        et_sendmessage.clearFocus();
                        // 收起软件盘
                        CloseinputMethod();
                        return;
                    }
                }
                Tools.DisplayToast(WebviewActivity.this, getResources().getString(R.string.sending_content_must_not_be_empty), false);
            }
        });
        btn_rcd = (Button) findViewById(R.id.btn_rcd);
        ivPopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches between voice mode (record button) and text mode (edit field), keeping
                // the toggle visible and the send button hidden in both.
                if (btn_vocie) {
                    btn_rcd.setVisibility(View.GONE);
                    ivPopUp.setImageResource(R.drawable.chatting_setmode_msg_btn);
                    et_sendmessage.setVisibility(View.VISIBLE);
                    btn_send.setVisibility(View.GONE);
                    ivPopUp.setVisibility(View.VISIBLE);
                    btn_vocie = false;
                } else {
                    btn_rcd.setVisibility(View.VISIBLE);
                    ivPopUp.setImageResource(R.drawable.chatting_setmode_voice_btn);
                    btn_send.setVisibility(View.GONE);
                    ivPopUp.setVisibility(View.VISIBLE);
                    et_sendmessage.setVisibility(View.GONE);
                    btn_vocie = true;
                }

            }
        });

        // Hold-to-record: ACTION_DOWN starts the recorder and ImgThread, ACTION_UP stops and
        // sends; returning false lets the button handle the events as well.
        btn_rcd.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (RECODE_STATE != RECORD_ING) {
                            long currentTime = System.currentTimeMillis(); // 获得系统当前时间
                            String startCurrentTime = timeStampFormat.format(new Date(currentTime));
                            int userId = ToolHelp.getInstance(WebviewActivity.this).getUserInfo().getiUserID();
                            FileAmrName = startCurrentTime + "_" + userId + ".amr";// 依据当前时间以及用户信息为录音文件命名

                            // The recorder gets the name without extension while FileAmrName adds
                            // ".amr"; the send step looks the file up by FileAmrName.
                            mr = new AudioRecorder(startCurrentTime + "_" + userId);// 初始化录音
                            RECODE_STATE = RECORD_ING;// 修改录音控制标记
                            showVoiceDialog();// 显示dialog
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        mr.start();// 开始录音
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            mythread();// 启动音量显示线程
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only acts while still recording; after the MAX_TIME stop in imgHandle
                        // the state is already RECODE_ED, so release does nothing.
                        if (RECODE_STATE == RECORD_ING) {// 正在录音
                            RECODE_STATE = RECODE_ED;
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (recorderDialog.isShowing()) {
                                        recorderDialog.dismiss();
                                    }
                                    mr.stop();// 停止录音
                                    voiceValue = 0.0;
                                    // A 0.8 s hold is dropped with a warning and the state reset;
                                    // a 2.4 s hold is sent as type 3, leaving the state RECODE_ED,
                                    // which still lets the next press start.
                                    if (recodeTime < MIX_TIME) {// 录音时间是否达到预设值
                                        Tools.showWarnToast(WebviewActivity.this);// 录音时间过短！
                                        RECODE_STATE = RECORD_NO;
                                    } else {
                                        String fileAmrPath = Tools.getAmrPath(FileAmrName);// 获取文件名称路径
                                        Logger.i(TAG, "录音完成.文件所在路径:" + fileAmrPath);

                                        // 语音转发给医生
                                        showProgressDialog(false, getResources().getString(R.string.send_context));
                                        sendInQuiryBuildJSonData(mRecordId, FileAmrName, 3, null, fileAmrPath);
                                    }
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    @JavascriptInterface
    public void PageCall(String title, String url, String backUrl) {
        Logcat.i(TAG, " web网页中的js调用url " + url);
        Logcat.i(TAG, " web网页中的js调用backUrl " + backUrl);
        this.backUrl = backUrl;
        Myurl = url;
        Message msg = Message.obtain();
        msg.what = TITLE_MSG;
        msg.obj = title;
        mhander.sendMessage(msg);
    }
    // 第三方预约挂号和移动支付插件

    @JavascriptInterface
    public void AppointOrplayment(String jsonData) {
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            String type = jsonObj.getString("type");
            Logcat.i(TAG, "集成二院的预约挂号和移动支付插件:" + type);
            // Only these two type strings open the plugin, as "appointment" or "mobilepayment";
            // anything else is logged and ignored.
            if (TextUtils.equals(type, "//app/shengeryuan/appointment")) {
                InstallMhub(this, "appointment");
            } else if (TextUtils.equals(type, "//app/shengeryuan/mobilepayment")) {
                InstallMhub(this, "mobilepayment");
            } else {
                Logcat.i(TAG, "二院的预约挂号和移动支付传过来的type地址不匹配" + type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void InstallMhub(Context context, String type) {
        // 检测手机是否安装了麦家庭的插件, 把登陆的账号和密码复制到剪贴板中
        // 如果安装了就打开插件, 没有安装就提示是否下载
        PackageManager packageManager = context.getPackageManager();
        // 获取手机安装的应用的信息
        List<ApplicationInfo> applicationInfos;
        // Scans all installed applications for the exact plugin package name.
        applicationInfos = packageManager.getInstalledApplications(0);// 获取手机安装的应用的信息
        boolean bInstall = false;

        for (ApplicationInfo applicationInfo : applicationInfos) {
            String packageName = applicationInfo.packageName;
            if (packageName.equals("com.calvidor.mhub3")) {
                bInstall = true;
                break;
            }
        }
        UserInfo userinfo = ToolHelp.getInstance(this).getUserInfo();
        // Nothing happens without current user info and a saved login record for the stored
        // account and hospital id.
        if (userinfo != null) {
            // 获取当前的用户名 获取密码 的方法
            String account = preferences.getString("account", null);
            int HospitalID = preferences.getInt("HospitalID", 0);
            UserLoadInfo userLoadInfo = userLoadRecordMananger.getUserLoadRecordForSave(account, HospitalID);

            if (userLoadInfo != null) {
                // 获取用户名和密码
                String userinfoName = userLoadInfo.getAccount();
                String password = userLoadInfo.getPassWord();

                // The account, password, doctorUrl from GetSiteInfo, hospital name and id, and the
                // target screen are written to the clipboard as JSON whether or not the plugin is
                // installed.
                ClipboardManager clipboardManager = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("username", userinfoName);
                    obj.put("password", password);
                    obj.put("DoctorUrl", doctorUrl);
                    // 是否是二院
                    obj.put("falg", true);
                    // 标示麦家庭打开那个页面
                    obj.put("startActivityName", type);
                    obj.put("DoctorUrlName", ToolHelp.getInstance(this).getHospitalInfo().getHospitalName());
                    obj.put("DoctorUrlID", ToolHelp.getInstance(this).getHospitalInfo().getHospitalID());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                clipboardManager.setText(obj.toString());

                if (bInstall) {
                    // 如果麦家庭已经存在
                    Intent mIntent = new Intent();
                    mIntent.putExtra("username", userinfoName);
                    mIntent.putExtra("password", password);
                    mIntent.putExtra("falg", true);
                    mIntent.putExtra("DoctorUrl", doctorUrl);
                    mIntent.putExtra("DoctorUrlName", ToolHelp.getInstance(this).getHospitalInfo().getHospitalName());
                    mIntent.putExtra("DoctorUrlID", ToolHelp.getInstance(this).getHospitalInfo().getHospitalID());
                    // 标示麦家庭打开那个页面
                    mIntent.putExtra("startActivityName", type);
                    // Tries one launcher class, then a second class name if starting the first
                    // throws; a second failure is only logged.
                    ComponentName comp = new ComponentName("com.calvidor.mhub3", "com.calvidor.mhub3.LoadingActivity");
                    mIntent.setComponent(comp);
                    try {
                        startActivity(mIntent);
                    } catch (Exception e) {
                        Logcat.e(TAG, "can't start Activity:com.calvidor.mhub3.LoadingActivity");
                        comp = new ComponentName("com.calvidor.mhub3", "com.calvidor.mhub.ui.main.LoadingActivity");
                        mIntent.setComponent(comp);
                        try {
                            startActivity(mIntent);
                        } catch (Exception ex) {
                            Logcat.e(TAG, "can't start Activity:com.calvidor.mhub.ui.main.LoadingActivity");
                        }
                    }

                } else {

                    // When the plugin is missing, the download prompt is shown only if
                    // Util.checkSDCard passes; otherwise a tip toast appears.
                    if (Util.checkSDCard()) {
                        // 如果没有安装那么就提示是否需要下载麦家庭
                        showCommonDialog(this);
                    } else {
                        Tools.DisplayToast(this, getResources().getString(R.string.tips), false);
                    }

                }
            }
        }
    }

    /**
     * Static, set by GetSiteInfo; null until the page has called it.
     */
    private static String doctorUrl;

    @JavascriptInterface
    public void GetSiteInfo(String jsonData) {
        Logcat.i(TAG, jsonData);
        // { doctorUrl : ' '}
        JSONObject object;
        try {
            // Expects {"doctorUrl": ...}; a missing key throws and keeps the previous value.
            object = new JSONObject(jsonData);
            doctorUrl = object.getString("doctorUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void SetConsultSource(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // SrcTypeId and SrcDataPkId are required: if either is missing nothing is stored;
            // DoctorId and "DepartmentID" default to 0 when absent.
            int SrcTypeId = jsonObject.getInt("SrcTypeId");
            if (SrcTypeId == -1) {// 动态类型
                isShow = SrcTypeId;
            } else {
                isShow = SrcTypeId;
            }
            // 来自js的字段包括 SrcTypeId 来源类型ID SrcDataPkId 来源的数据主键id DoctorId
            // 医生ID DepartmentId科室ID

            int SrcDataPkId = jsonObject.getInt("SrcDataPkId");
            int DoctorId = 0;
            try {
                DoctorId = jsonObject.getInt("DoctorId");
            } catch (Exception e) {
                e.printStackTrace();
            }
            int DepartmentId = 0;
            try {
                DepartmentId = jsonObject.getInt("DepartmentID");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // These ToolHelp values are reset to 0 in onDestroy.
            ToolHelp.getInstance(this).setSrcTypeId(SrcTypeId);
            ToolHelp.getInstance(this).setSrcDataPkId(SrcDataPkId);
            ToolHelp.getInstance(this).setDoctorId(DoctorId);
            ToolHelp.getInstance(this).setDepartmentId(DepartmentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void OpenCamera() {
        // Requires mounted external storage, otherwise a no-card toast is shown.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                // 调用系统的拍照页面
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // 创建目录

                File file = new File(IMAGE_PATH);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // 用时间作为文件名
                SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                // Names the photo by the second, in a folder created above; filename is static so
                // onActivityResult can rebuild the same path.
                filename = timeStampFormat.format(new Date());
                File mCurrentPhotoFile = new File(IMAGE_PATH, filename + ".png");
                Uri uri = Uri.fromFile(mCurrentPhotoFile);
                intent.putExtra("orientation", 0);
                // 把文件保存在指定的路径下面
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                // The camera writes to the given file, and onActivityResult receives the result
                // under REQUEST_RESULT.
                WebviewActivity.this.startActivityForResult(intent, REQUEST_RESULT);
            } catch (ActivityNotFoundException e) {
                Tools.DisplayToast(this, getResources().getString(R.string.storage_directory_not_found), false);
            }
        } else {
            Tools.DisplayToast(this, getResources().getString(R.string.no_memory_card), false);
        }
    }

    /**
     * 浏览手相册
     */
    @JavascriptInterface
    public void BrowseAlbum() {
        // 开启相册目录浏览相机界面
        Intent intentload = new Intent(this, CaseGroupActivity.class);
        // The album returns under LOADIMAGELIST_RESULT with one path or a list, handled in
        // onActivityResult.
        startActivityForResult(intentload, LOADIMAGELIST_RESULT);
    }

    public void appendRecord() {

        // Posted to mhander because callers include the broadcast receiver and handler cases; it
        // calls the page's appendRecord() function.
        mhander.post(new Runnable() {

            @Override
            public void run() {
                mWebView.loadUrl("javascript:appendRecord()");
            }
        });
    }

    /**
     * 初始化标题栏
     */
    protected void initTitleBar() {
        // Needs the layout set first; the left button closes the loading dialog and applies
        // goBackBtn.
        mTitleBar = (TitleBar) findViewById(R.id.webview_titlebar);
        mTitleBar.setButtonLeft(View.VISIBLE, "", R.drawable.ic_back);
        mTitleBar.mButtonLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeProgressDialog();
                goBackBtn();
            }
        });
        mTitleBar.setButtonRight(View.VISIBLE, "", R.drawable.ic_add);
        mTitleBar.mButtonRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the page state, the JS back link under "mmBackUrl", share data and the
                // tab style; a URL returned under ATTENTION is loaded in onActivityResult.
                Intent intent = new Intent(WebviewActivity.this, MainTopRightDialog.class);
                intent.putExtra("Myurl", Myurl);
                intent.putExtra("mmBackUrl", backUrl);
                intent.putExtra("shareTitle", shareTitle);
                intent.putExtra("tabBg", tabBg);
                intent.putExtra("ShareImg", ShareImg);
                Bundle bundle = new Bundle();
                bundle.putSerializable(TransferConstant.BEAN.getValue(), mShareContent);
                intent.putExtra(TransferConstant.BUNDLE.getValue(), bundle);
                // js需要分享内容
                intent.putExtra("isShowzhixun", isShow);
                // Sharing is offered only on these four detail pages.
                if (Tools.containsAny(Myurl, "/Medical/Home/HealthRoomNewsDetail")) {
                    intent.putExtra("share", true);
                } else if (Tools.containsAny(Myurl, "/Medical/Home/ExpertArticleDetail")) {
                    intent.putExtra("share", true);
                } else if (Tools.containsAny(Myurl, "/Health/InteractiveMsg/HealthNewsRecord")) {
                    intent.putExtra("share", true);
                } else if (Tools.containsAny(Myurl, "/Medical/Home/HospitalNewsDetail")) {
                    intent.putExtra("share", true);
                }
                // IsTabPage is set only for tabs 3 and 4 when neither the JS back link nor
                // mmBackUrl is present.
                if ((tabBg == 3 || tabBg == 4)) {
                    if (!backUrl.equals("")) {

                    } else {
                        if (Util.isNullOrEmpty(mmBackUrl)) {
                            intent.putExtra("IsTabPage", true);
                        }
                    }
                }
                Logger.i("onActivityResult", " 将当前的url 传过去； 后面可以用于返回" + Myurl);
                startActivityForResult(intent, ATTENTION);

            }
        });

        mTitleBar.setTextViewCenter("");
    }

    @JavascriptInterface
    public void ShareTitle(String shareJson) {
        // 解析json
        try {
            // org.json getString throws for a missing key, so the fields already read stay in
            // mShareContent and the rest are skipped.
            JSONObject jsonObject = new JSONObject(shareJson);
            // img分享图片 title 标题
            shareTitle = jsonObject.getString("title");
            if (shareTitle == null) {
            } else {
                if (!shareTitle.equals("")) {
                    mShareContent.setTitle(shareTitle);
                }
            }
            ShareImg = jsonObject.getString("img");
            if (shareTitle == null) {
            } else {
                if (!ShareImg.equals("")) {
                    mShareContent.setShareImageUrl(ShareImg);
                }
            }
            String url = jsonObject.getString("URL");
            if (!TextUtils.isEmpty(url)) {
                mShareContent.setUrl(url);
            }
            String shareUrl = jsonObject.getString("shareurl");
            if (!TextUtils.isEmpty(shareUrl)) {
                if (!shareUrl.equals("")) {
                    mShareContent.setShareUrl(shareUrl);
                }
            }
            // from and verifykey are stored only when shareurl is non-empty.
            String from = jsonObject.getString("from");
            if (!TextUtils.isEmpty(from)) {
                if (!shareUrl.equals("")) {
                    mShareContent.setFrom(from);
                }
            }

            String verifykey = jsonObject.getString("verifykey");
            if (!TextUtils.isEmpty(verifykey)) {
                if (!shareUrl.equals("")) {
                    mShareContent.setVerifyKey(verifykey);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * js主动调用显示分享界面
     */

    @JavascriptInterface
    public void showShareContent(String shareContentJson) {
        Logcat.i("WebviewActivity", "分享内容:" + shareContentJson);
        // 解析json
        try {
            // Builds a fresh ShareContent each call; any missing required key aborts and nothing
            // is shown.
            if (!Util.isNullOrEmpty(shareContentJson)) {
                ShareContent share = new ShareContent();
                JSONObject jsonObject = new JSONObject(shareContentJson);
                String title = jsonObject.getString("title");// 分享内容标题
                String content = jsonObject.getString("content");// 分享内容
                String URL = jsonObject.getString("URL");// 分享结果跟踪页面

                String shareUrl = jsonObject.getString("shareurl");// 分享url
                if (!TextUtils.isEmpty(shareUrl) && !shareUrl.equals("")) {
                    share.setShareUrl(shareUrl);
                }
                String from = jsonObject.getString("from");
                if (!TextUtils.isEmpty(from) && !shareUrl.equals("")) {
                    share.setFrom(from);
                }
                String verifykey = jsonObject.getString("verifykey");
                if (!TextUtils.isEmpty(verifykey) && !shareUrl.equals("")) {
                    share.setVerifyKey(verifykey);
                }

                JSONArray jsonArray = jsonObject.getJSONArray("imgs");// 分享内容图片
                if (jsonArray.length() > 0) {
                    // With three entries in "imgs" the third one, the last, becomes the share
                    // image.
                    JSONObject jsonObject2 = jsonArray.getJSONObject(jsonArray.length() - 1); // 取最后一张图片作为分享图片。
                    String imagePath = jsonObject2.getString("img");
                    if (!Util.isNullOrEmpty(imagePath)) {
                        share.setShareImageUrl(imagePath);
                    }
                }

                // 应用侧也需要有一些字段的默认值。
                if (Util.isNullOrEmpty(title)) {
                    title = Tools.getUserInfo(getApplicationContext()).getNickName();// 名字/昵称
                }
                share.setTitle(title);
                if (Util.isNullOrEmpty(content)) {
                    content = getResources().getString(R.string.one_key_share_content);
                }
                share.setContent(content);
                if (!Util.isNullOrEmpty(URL)) {
                    // 分享url地址
                    share.setUrl(URL);
                }

                Tools.showCustomShare(share, getApplicationContext());

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按返回键返回上一级页面，如果是首页就退出系统
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeProgressDialog();
            goBackBtn();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 好友通知处理
     */
    public void handleFriendsNotify() {
        // Marks friend messages read and broadcasts "MessageService.RcvMsg"; this activity's
        // receiver then calls reFreshFriendWeb, which returns early because the messages are now
        // read.
        UserInfo userinfo = ToolHelp.getInstance(this).getUserInfo();
        HospitalInfo hospitalInfo = ToolHelp.getInstance(this).getHospitalInfo();
        if (userinfo == null || hospitalInfo == null) {
            return;
        }
        FriendsMsg fsm = new FriendsMsg(this);
        fsm.setMsgReaded(hospitalInfo.getHospitalID(), userinfo.getiUserID());
        Intent msgIntent = new Intent("MessageService.RcvMsg");
        sendBroadcast(msgIntent);
    }

    private void showProgressDialog(boolean Cancelable, String messagetext) {
        // Created only once, with a 30000 ms timeout that shows a timeout toast; later calls reuse
        // it with a new message.
        if (dialog == null) {
            dialog = CustomProgressDialog.createProgressDialog(WebviewActivity.this, R.style.loading_dialog, 30000,
                    new CustomProgressDialog.OnTimeOutListener() {
                @Override
                public void onTimeOut(CustomProgressDialog dialog) {
                    Tools.displayToast(WebviewActivity.this, getResources().getString(R.string.loadurltimeout));
                }
            });
        }
        // Showing a dialog on a finishing activity is skipped.
        if (!this.isFinishing()) {
            dialog.show(Cancelable, messagetext);
        }
    }

    private void closeProgressDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @JavascriptInterface
    public void LoginJsNotify(final String result) {
        // 页面在JavaBridge线程上调用，WebView只能在主线程上操作
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onLoginJsNotify(result);
            }
        });
    }

    private void onLoginJsNotify(String result) {

        if (ToolHelp.getInstance(this).getHospitalInfo() == null) {
        } else {
            // Result 0 reloads the intent URL, or Myurl when the page gave a back link; result 4
            // jumps to the redirect page; any other result does nothing.
            int iSuccess = NethospitalUtil.parseJosnServerInfo(result, ToolHelp.getInstance(this).getHospitalInfo().getHospitalID(), this);
            if (iSuccess == 0) {
                if (backUrl.equals("")) {
                    String url = getIntent().getExtras().getString("url");
                    loadUrl(mWebView, url);

                } else {
                    loadUrl(mWebView, Myurl);
                }
            } else if (iSuccess == 4) {// 直接跳转诊后的跟踪首页去
                String version = getResources().getString(R.string.version);
                int index = version.lastIndexOf(".");
                version = version.substring(0, index);
                String webUrl = NethospitalUtil.redirect(this, ToolHelp.getInstance(this).getUserInfo(), ToolHelp.getInstance(this).getHospitalInfo()
                        .getMobileSiteUrl(), version);
                loadUrl(mWebView, webUrl);
                // History is cleared after the redirect is issued, so back does not return to
                // pages before it.
                mWebView.clearHistory();
            }
        }

    }

    /**
     * Created with the activity on the main thread; all cross-thread UI work and upload results
     * end up in this switch.
     */
    private Handler mhander = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TITLE_MSG:
                    title = (String) msg.obj;
                    mTitleBar.setTextViewCenter(title);
                    // A title equal to the appointment string triggers the payment plugin install
                    // check.
                    if (title.equals(getString(R.string.make_appointment))) {
                        Tools.InstallUPPayPlugin(WebviewActivity.this);
                    }
                    // 如果更改标题，就验证一下是否需要返回
                    isShowBackButton(Myurl);
                    break;
                case NET_NOTUSE:
                    // 未使用网络
                    Toast toast = Toast.makeText(WebviewActivity.this, getResources().getString(R.string.network_not_connected), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    break;
                /** 上传网络问诊拍照写真或则图片病例上传 开始 */
                case REQUEST_RESULT:
                    // Camera photos go to the case upload (function 101), not to the chat.
                    String imagePath = (String) msg.obj;
                    sendData(imagePath);
                    break;
                case REQUEST_FINISH_RESULT:
                    closeProgressDialog();
                    Tools.DisplayToast(WebviewActivity.this, getResources().getString(R.string.send_success), true);
                    break;
                case REQUEST_FAIL_RESULT:
                    closeProgressDialog();
                    Tools.DisplayToast(WebviewActivity.this, getResources().getString(R.string.send_failed), false);
                    break;
                /** 上传网络问诊拍照写真或则图片病例上传 结束 */
                case WEBVIEW_RELOAD:
                    Logger.i("WebviewActivity", "webview 刷新页面aaaaaaaaaaaaaaaaaaaaa");
                    mWebView.reload();
                    break;
                /** 网络问诊 发送信息 回复成功 失败 开始 */
                case INQUIRY_SUCCESS:
                    // 追加留言
                    appendRecord();
                    // 再次寻找是否有需要上传的
                    searchUnuploadFile();
                    break;
                case INQUIRY_FAIL:
                    closeProgressDialog();
                    Tools.DisplayToast(WebviewActivity.this, getResources().getString(R.string.send_failed), false);
                    break;
                case INQUIRY_RESULT:
                    final String image_Path = (String) msg.obj;
                    // Sends only the part after the last "/", so "/a/b/c.png" is sent with file
                    // name "c.png".
                    String imageFileName = image_Path.substring(image_Path.lastIndexOf("/") + 1);
                    sendInQuiryBuildJSonData(mRecordId, imageFileName, 2, null, image_Path);
                    break;

                /** 网络问诊 发送信息 回复成功 失败 结束 */
                case DOWN_MUHBAPK:// 下载麦家庭安装包
                    // An empty project code stops here with a toast; otherwise UpdateManager is
                    // set up and onLoading runs off the main thread, reporting back through
                    // mhander.
                    if (ToolHelp.getInstance(WebviewActivity.this).getHospitalInfo().getProjectCode().equals("")) {
                        Toast.makeText(WebviewActivity.this, getResources().getString(R.string.no_configuration), Toast.LENGTH_LONG).show();
                    } else {
                        // 查看是否可以升级
                        UpdateManager.getInstance(WebviewActivity.this).Init(10000,
                                getResources().getString(R.string.prompt_payment), "1.0.0.1", 103);
                        new Thread() {
                            public void run() {
                                UpdateManager.getInstance(WebviewActivity.this).onLoading(mhander);
                            }
                        }.start();
                    }
                    break;
                case 103:
                    if (mHealthUpgradeEntity != null) {
                        mHealthUpgradeEntity = null;
                    }
                    // Keeps the update info and passes it to SubUpgradeUtils.updateUpgradeInfo.
                    mHealthUpgradeEntity = (UpgradeEntity) msg.obj;
                    SubUpgradeUtils.updateUpgradeInfo(WebviewActivity.this, mHealthUpgradeEntity);
                    break;

                case 104:// 安装升级程序
                    if (mHealthUpgradeEntity != null) {
                        mHealthUpgradeEntity = null;
                    }

                    // The SubUpgradeUtils dialog is dismissed and cleared before installing the
                    // downloaded file.
                    if (SubUpgradeUtils.dl != null) {
                        SubUpgradeUtils.dl.dismiss();
                        SubUpgradeUtils.dl = null;
                    }

                    mHealthUpgradeEntity = (UpgradeEntity) msg.obj;
                    NethospitalUtil.installApp(WebviewActivity.this, new File(mHealthUpgradeEntity.getFilePath()));
                    break;
                case 4097: // 获取到升级信息

                    // Update info received; DownMhubApkProgram decides whether to prompt or
                    // install.
                    mHealthUpgradeInfo = (UpgradeEntity) msg.obj;
                    DownMhubApkProgram(mHealthUpgradeInfo);

                    break;
                case 4098: // 服务器错误或没有升级文件
                    Tools.DisplayToast(WebviewActivity.this, getResources().getString(R.string.the_APK_not_found), true);
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * 下载麦家庭
     * 
     * @param upgradeInfo
     */
    public void DownMhubApkProgram(UpgradeEntity upgradeInfo) {
        if (upgradeInfo != null) {
            // A file not fully downloaded (size 5000, downloaded 3000) shows the download dialog;
            // a complete one (5000 of 5000) is installed through updateSystem.
            if (upgradeInfo.getFileSize() > upgradeInfo.getDownloadedSize()) {
                SubUpgradeUtils.showUpgradeDialog(WebviewActivity.this, new NetHospitalMainActivity.UpgradeAction(), upgradeInfo, mhander,
                        UpdateManager.getInstance(this));
            } else {

                boolean ret = UpdateManager.getInstance(this).updateSystem(upgradeInfo);

                // If that install fails, the downloaded size is reset to 0 and the file is fetched
                // again from the start.
                if (!ret) {
                    upgradeInfo.setDownloadedSize(0);
                    SubUpgradeUtils.getUpgradeFile(WebviewActivity.this, new NetHospitalMainActivity.UpgradeAction(), upgradeInfo, mhander,
                            UpdateManager.getInstance(this));
                }
            }
        }
    }

    /**
     * 选择麦家庭
     * 
     * @param context
     */
    private void showCommonDialog(final Context context) {
        final CommonDialog commonDialog = new CommonDialog(this);
        commonDialog.setTitle(getResources().getString(R.string.prompt));
        commonDialog.setContent(getResources().getString(R.string.prompt_chajian));
        commonDialog.setLeftButtonText(getResources().getString(2131296259));
        commonDialog.setRightButtonText(getResources().getString(2131296260));
        commonDialog.setLeftButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                commonDialog.cancel();

                // The left button starts the plugin download by sending DOWN_MUHBAPK; the right
                // one only closes the prompt.
                Message msg = Message.obtain();
                msg.what = DOWN_MUHBAPK;
                msg.obj = context;
                mhander.sendMessage(msg);
            }
        });
        commonDialog.setRightButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonDialog.cancel();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases what the activity holds and clears the consultation source values set by
        // SetConsultSource.
        unregisterReceiver(uppayBroadCast);
        closeProgressDialog();
        if (manager != null) {
            manager.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // playState is static, so it is reset here for the next instance.
        playState = false;
        // 返回上个页面需要 把这些值 改为0
        ToolHelp.getInstance(this).setDepartmentId(0);
        ToolHelp.getInstance(this).setDoctorId(0);
        ToolHelp.getInstance(this).setSrcTypeId(0);
        ToolHelp.getInstance(this).setSrcDataPkId(0);
        super.onDestroy();
    }

    @JavascriptInterface
    public void showJSProgressDialog(boolean bShow) {
        // Calls the page's PageSetting with {"LoadProgressDisable": bShow} on the main thread; if
        // the page lacks that function, the console error sets bshowjsPD and the next
        // onPageStarted skips the native dialog.
        JSONObject object = new JSONObject();
        try {
            object.put("LoadProgressDisable", bShow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String settings = object.toString();
        Logcat.i(TAG, settings);
        final String script = "javascript:PageSetting('" + settings + "')";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(script);
            }
        });
    }

    /*---------------------------------------------预约挂号相关---------------------------------------------------------*/
    @JavascriptInterface
    public void EditConsult(int recordId, int srcTypeId, int srcDataPkId, String title, String content) {
        // 启动“编辑咨询”页面
        Intent intent = new Intent(WebviewActivity.this, ConsultationDialog.class);
        intent.putExtra("recordId", recordId);
        intent.putExtra("srcTypeId", srcTypeId);
        intent.putExtra("srcDataPkId", srcDataPkId);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("isEditConsult", true);
        WebviewActivity.this.startActivity(intent);
    }

    /*---------------------------------------------网络问诊相关---------------------------------------------------------*/
    @JavascriptInterface
    public void ShowNetDiagnose(int recordId) {
        // mRecordId is written on the bridge thread, while the visibility change is posted to the
        // main thread; 0 hides the chat bar.
        mRecordId = recordId;

        Logger.i(TAG, "问诊id " + mRecordId);
        if (mRecordId != 0) {
            mhander.post(new Runnable() {

                @Override
                public void run() {
                    rl_bottom.setVisibility(View.VISIBLE);
                }
            });

        } else {
            mhander.post(new Runnable() {

                @Override
                public void run() {
                    rl_bottom.setVisibility(View.GONE);
                }
            });

        }
    }

    @JavascriptInterface
    public void CloseWebView() {// 关闭当前页面 返回
        // Runs goBackBtn on the main thread, exactly as the back key does.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                goBackBtn();
            }
        });
    }

    /**
     * 隐藏右上角按钮
     */
    @JavascriptInterface
    public void HideRightButton() {
        // Hides the right title button from the main thread.
        mhander.post(new Runnable() {
            @Override
            public void run() {
                mTitleBar.setButtonRight(View.INVISIBLE, "", 0);
            }
        });
    }

    /**
     * 显示右边按钮
     */
    public void showRightButton() {
        // Shows the right title button again, with the same icon as in initTitleBar.
        mhander.post(new Runnable() {

            @Override
            public void run() {
                mTitleBar.setButtonRight(View.VISIBLE, "", R.drawable.ic_add);
            }
        });
    }

    @JavascriptInterface
    public void ShowRedPoint(final int type) {
        mhander.post(new Runnable() {
            @Override
            public void run() {
                // Calls the page's ShowRedPoint with the type as a quoted string, e.g. 1 becomes
                // ShowRedPoint('1').
                mWebView.loadUrl("javascript:ShowRedPoint('" + type + "')");
            }
        });
    }

    @JavascriptInterface
    public void PlayeRrecorder(String amrFileName) {
        String MobileSiteUrl = ToolHelp.getInstance(getApplicationContext()).getHospitalInfo().getMobileSiteUrl();
        // The remote address is the mobile site plus the voice file handler and the file name,
        // then URL-decoded.
        String Fileurl = MobileSiteUrl + "/files.ashx?file=\\NetDiagnose\\Voice\\" + amrFileName;// 音频文件的网络地址

        Fileurl = java.net.URLDecoder.decode(Fileurl);
        String fileName = amrFileName;// 音频文件名
        Logcat.i(TAG, "音频文件名：" + fileName);
        if (Util.isNullOrEmpty(fileName)) {
            Tools.DisplayToast(this, getResources().getString(R.string.file_does_not_exist), false);

            return;
        }
        File voiceDir = new File(Environment.getExternalStorageDirectory() + "/NethospitalVoice/");
        // The name must resolve inside the voice folder: "a.amr" is accepted, while "../x.amr"
        // resolves outside and is refused with the same toast.
        if (!isInsideDirectory(voiceDir, new File(voiceDir, fileName))) {
            Tools.DisplayToast(this, getResources().getString(R.string.file_does_not_exist), false);

            return;
        }
        Logcat.i(TAG, "音频文件的url:" + Fileurl);
        // A missing file is only downloaded to the voice folder; playback needs a later call once
        // the file exists.
        if (!Tools.isFileExist(fileName)) {
            Logcat.i(TAG, "录音文件不存在...开始下载.....");
            Tools.createDirectory(Environment.getExternalStorageDirectory() + "/NethospitalVoice/");
            File file = new File(Environment.getExternalStorageDirectory() + "/NethospitalVoice/" + fileName);
            // 开始下载文档文件
            DownloadTask task = new DownloadTask(this, fileName, file.getAbsolutePath());
            task.execute(Fileurl);
        } else {
            Logcat.i(TAG, "录音存在开始播放.....");
            // A new playRecorder call replaces the current player; a player still playing is
            // stopped first.
            if (!playState) {
                playRecorder(fileName);
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                playState = false;
                playRecorder(fileName);
            } else {
                playState = false;
                playRecorder(fileName);
            }
        }
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // The trailing separator keeps a sibling such as "voice2" from matching "voice"; a
            // path that cannot be resolved counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 播放声音
     * 
     * @param fileName
     */
    public void playRecorder(String fileName) {
        // The previous player is released before a new one is built, so only one MediaPlayer is
        // held.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(Tools.getAmrPath(fileName));
            mediaPlayer.prepare();
            mediaPlayer.start();
            // playState turns true only after start succeeds; any exception leaves it unchanged
            // and is only logged.
            playState = true;
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (playState) {
                        Logger.i(TAG, "声音文件播放结束....");
                        playState = false;
                    }
                }
            });

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 录音时显示的对话框
     */
    void showVoiceDialog() {
        // A new dialog is built for each press; imgHandle updates its dialog_img while recording.
        recorderDialog = new Dialog(this, R.style.DialogStyle);
        recorderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        recorderDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        recorderDialog.setContentView(R.layout.my_dialog);

        dialog_img = (ImageView) recorderDialog.findViewById(R.id.dialog_img);

        if (!this.isFinishing()) {
            recorderDialog.show();
        }
    }

    private Runnable ImgThread = new Runnable() {

        @Override
        public void run() {
            recodeTime = 0.0f;
            // Runs on a worker thread: each 200 ms tick adds 0.2 and posts an amplitude read; at
            // MAX_TIME (about 75 ticks) message 0 is sent on every pass until imgHandle changes
            // the state.
            while (RECODE_STATE == RECORD_ING) {
                if (recodeTime >= MAX_TIME && MAX_TIME != 0) {
                    imgHandle.sendEmptyMessage(0);
                } else {
                    try {
                        Thread.sleep(200);
                        recodeTime += 0.2;
                        if (RECODE_STATE == RECORD_ING) {
                            mhander.post(new Runnable() {

                                @Override
                                public void run() {
                                    // The amplitude is read on the main thread, where the recorder
                                    // was started.
                                    voiceValue = mr.getAmplitude();
                                    imgHandle.sendEmptyMessage(1);
                                }
                            });

                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private Handler imgHandle = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Message 0 auto-stops at MAX_TIME and sends the file unless under 1 s; message 1
            // updates the volume image.
            switch (msg.what) {
                case 0:
                    if (RECODE_STATE == RECORD_ING) {
                        RECODE_STATE = RECODE_ED;
                        if (recorderDialog.isShowing()) {
                            recorderDialog.dismiss();
                        }
                        mr.stop();
                        voiceValue = 0.0;
                        // 音频没有录制

                        if (recodeTime < 1.0) {
                            Tools.showWarnToast(WebviewActivity.this);
                            RECODE_STATE = RECORD_NO;
                        } else {// 录满最长时间，语音转发给医生
                            showProgressDialog(false, getResources().getString(R.string.send_context));
                            sendInQuiryBuildJSonData(mRecordId, FileAmrName, 3, null, Tools.getAmrPath(FileAmrName));
                        }
                    }
                    break;
                case 1:
                    Tools.setDialogImage(voiceValue, dialog_img);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    void mythread() {
        // A new thread for each recording; it ends when the state leaves RECORD_ING.
        recordThread = new Thread(ImgThread);
        recordThread.start();
    }

    /*---------------------------------------------好友圈相关---------------------------------------------------------*/

    /**
     * 跳转到动态页面进行发表动态
     * 
     */
    @JavascriptInterface
    public void showDialogBox() {
        // Opens the post screen; nothing is returned to the page.
        Intent mIntent = new Intent(getApplicationContext(), DynamicActivity.class);
        startActivity(mIntent);

    }

    /**
     * 跳到病例上传
     */
    @JavascriptInterface
    public void uploadCase() {
        // Opens the case upload screen.
        Intent mIntent = new Intent(getApplicationContext(), UploadingDiseaseHistoryActivity.class);
        startActivity(mIntent);
    }

    /*---------------------------------------------闹钟通知相关---------------------------------------------------------*/
    /**
     * 添加闹钟
     */
    @JavascriptInterface
    public void addNewAlarm(String jsonData) {
        try {
            // Requires AlarmTypeid and AlarmTypeName, otherwise nothing opens; group -1 and an
            // empty list ask SetAlarm for a new alarm.
            JSONObject jsonObj = new JSONObject(jsonData);
            int AlarmTypeid = jsonObj.getInt("AlarmTypeid");
            // 添加新闹钟
            String AlarmTypeName = jsonObj.getString("AlarmTypeName");
            List<Alarm> alarmList = new ArrayList<Alarm>();
            Intent intent = new Intent(this, SetAlarm.class);
            intent.putExtra("Group_id", -1);
            intent.putExtra("alarmList", (Serializable) alarmList);
            intent.putExtra("CateGoryItemValue", AlarmTypeid);
            intent.putExtra("CateGoryItemName", AlarmTypeName);
            startActivity(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**************************************************************** 网络请求回调 *********************************************************************************/

    public class CaseUploatPlatFormCallBack implements IPlatFormCallBack {

        /**
         * Send notifications are ignored; only replies are handled.
         */
        public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
        }

        public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData) {

            // funcCode 101 is the case photo and 1421 the chat message; backCode 0 means success,
            // and each result reaches mhander after a 1 s delay.
            if (funcCode == 101) {// 病例上传
                // 解析服务器传过来id
                int backCode = NethospitalUtil.getConsultation(recvData);
                if (backCode == 0) {
                    mhander.postDelayed(new Runnable() {
                        public void run() {
                            Message message = mhander.obtainMessage();
                            message.what = REQUEST_FINISH_RESULT;
                            message.sendToTarget();
                        }
                    }, 1000);
                } else {
                    mhander.postDelayed(new Runnable() {
                        public void run() {
                            Message message = mhander.obtainMessage();
                            message.what = REQUEST_FAIL_RESULT;
                            message.sendToTarget();
                        }
                    }, 1000);
                }
            } else if (1421 == funcCode) {// 网络问诊聊天模式上传

                int backCode = NethospitalUtil.getConsultation(recvData);
                if (backCode == 0) {

                    Logger.i(TAG, "网络问诊发送成功:" + backCode);
                    mhander.postDelayed(new Runnable() {
                        public void run() {
                            Message message = mhander.obtainMessage();
                            message.what = INQUIRY_SUCCESS;
                            message.sendToTarget();
                        }
                    }, 1000);
                } else {
                    Logger.i(TAG, "网络问诊发送失败:" + backCode);
                    mhander.postDelayed(new Runnable() {
                        public void run() {
                            Message message = mhander.obtainMessage();
                            message.what = INQUIRY_FAIL;
                            message.sendToTarget();
                        }
                    }, 1000);
                }
            }
        }

        @Override
        public void OnMessage() {

        }
    }

    private class HelloWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            Logcat.i(TAG, "onPageFinished");
            // Loading is over, so the native dialog closes and the page's own progress setting is
            // switched off through PageSetting.
            closeProgressDialog();
            bshowjsPD = false;
            showJSProgressDialog(true);
            Logcat.i(TAG, url + "打开完成");
            // When the finished URL equals Myurl, the visit since visittime is recorded; the timer
            // then restarts and Myurl follows the finished URL.
            if (!Myurl.equals("")) {
                long currentTime = System.currentTimeMillis();

                if (Myurl.equals(url)) {
                    Tools.pageRecondMethod(WebviewActivity.this, visittime, currentTime, title, url);
                }
                visittime = System.currentTimeMillis();
                Logcat.i(TAG, "载入页面开始的事件的时间" + visittime);
                Myurl = url;
                Logcat.i(TAG, "SetPageTitle url = " + url);

            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logcat.i(TAG, "onPageStarted");
            // The native dialog shows only if the last page defined PageSetting and no dialog is
            // already showing.
            if (!bshowjsPD) {
                if (!dialog.isShowing()) {
                    showProgressDialog(false, "正在加载....");

                }
            }
            // 这里需要把welview 的不同页面作不同的处理
            setBackTitleBarbg(url);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logcat.i(TAG, "shouldOverrideUrlLoading");

            // Every link navigation first hides the chat bar; the target page shows it again
            // through ShowNetDiagnose if needed.
            ShowNetDiagnose(0);
            // Payment URLs are never loaded; they start the payment plugin, whose result comes
            // back via onActivityResult or the payment broadcast.
            if (url.indexOf(PAYURL) > -1) {// 预约挂号 生成订单调用移动支付
                parsePayUrl(url);
                requestUPPay();
            } else {
                if (url.indexOf("/Medical/FriendsCircle/FriendConfirmList") != -1) {// 如果访问的是好友验证的列表页面，就把好友验证的消息置为已读
                    handleFriendsNotify();
                }
                // Links containing "tel:" or "mailto:" are handed to the system; other links go
                // through loadUrl so the offline check applies.
                if ((url.indexOf("tel:") < 0) && (url.indexOf("mailto:") < 0)) {// 电话和邮件链接不在webview中加载
                    loadUrl(view, url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returning true tells the WebView not to load the URL itself, since every case is
            // handled above.
            return true;
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels that load.
            handler.cancel();
        }

    }

    /**
     * 加载页面
     */
    @JavascriptInterface
    public void loadUrl(final WebView webView, final String url) {
        // Offline, the dialog closes, a toast appears, PageCall sets the error title, Myurl to
        // this URL and clears the JS back link, and the offline layout shows.
        if (!Tools.isNetworkConnected(this)) {
            // 没有网络直接返回
            closeProgressDialog();
            mhander.sendEmptyMessage(NET_NOTUSE);
            PageCall(getResources().getString(R.string.webpage_does_not_exist), url, "");

            // 显示没有网络布局 隐藏 webview布局
            NetNotUserView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            // 添加点击监听事件
            final Button refreshbtn = (Button) findViewById(R.id.refresh_netpage);
            // The refresh button retries this same URL; each offline call replaces the listener
            // with the latest one.
            refreshbtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 点击事件后重新加载
                    loadUrl(webView, url);
                }
            });

        } else {
            // 隐藏没有网络布局 显示 webview布局

            NetNotUserView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        }
    }

    /**
     * 刷新好友信息
     */
    private void reFreshFriendWeb() {
        // Returns early without hospital or user info, or once friend messages are marked read.
        if (ToolHelp.getInstance(this).getHospitalInfo() == null || ToolHelp.getInstance(this).getUserInfo() == null) {
            return;
        }

        int HospiatlID = ToolHelp.getInstance(this).getHospitalInfo().getHospitalID();
        int PatientID = ToolHelp.getInstance(this).getUserInfo().getiUserID();

        String Msg_ANDROID = "msg_friend";

        Logcat.i(TAG, "reFreshFriendWeb");

        FriendsMsg fsm = new FriendsMsg(this);
        if (fsm.isMsgReaded(HospiatlID, PatientID)) {
            return;
        } else {
            String msgFriend = NetHospitalMessageManager.getMsgString(getApplicationContext(), HospiatlID, PatientID, Msg_ANDROID);

            if (msgFriend != null) {
                // The stored "msg_friend" notification is parsed with fastjson; FriendsDynamic
                // links give type 1 and FriendConfirmList links type 2, and anything else shows
                // nothing.
                NetHospitalMessageNotification message = JSON.parseObject(msgFriend, NetHospitalMessageNotification.class);
                String viewUrl = ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl() + message.getUrl();
                if (viewUrl.contains("FriendsDynamic")) {// 显示动态
                    ShowRedPoint(TYPE_MSG_FRIEND_DYNAMIC);
                } else if (viewUrl.contains("FriendConfirmList")) {
                    ShowRedPoint(TYPE_MSG_FRIEND_REMIND);
                }

            }

        }

    }

    private void goBackBtn() {
        // 在这里是处理从webview 界面的返回按钮 或者 物理返回键
        // 如果有mmBackUrl字段就需要finish
        if (backUrl.equals("")) {
            if (Util.isNullOrEmpty(mmBackUrl)) {
                ((NetHospitalMainApplication) getApplication()).getHandler().sendEmptyMessage(100);
                if (tabBg == 1 || tabBg == 2 || tabBg == 5) {
                    finish();
                } else {
                    // For example tab 3 on the NetHospital home with no back links shows the exit
                    // dialog instead of finishing.
                    if (Myurl.endsWith("/Medical/Home/NetHospital") || Tools.containsAny(Myurl, "/Medical/Home/NetHospital")
                            || Myurl.endsWith("/Medical/FriendsCircle/FriendsDynamic")
                            || Tools.containsAny(Myurl, "/Medical/FriendsCircle/FriendsDynamic")) {
                        Tools.displayExitDialog(this, this);
                    } else {
                        finish();
                    }
                }
            } else {
                finish();
            }
        } else {
            // 先加载 再返回
            loadUrl(mWebView, backUrl);
            ShowNetDiagnose(0);
        }
        CloseinputMethod();
    }

    /**
     * 退出键盘
     */
    private void CloseinputMethod() {
        // Hides the keyboard only when a focused view with a window token exists.
        if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
            inputmanager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void setTitleBarBackground(int tabBg) {
        // Tabs 1 to 5 get their own background and any other value the default; all tab styles use
        // white text and white icons.
        switch (tabBg) {
            case 1:// 门诊
                mTitleBar.setTitleBarBackground(R.drawable.ic_title_background_doctor);
                break;
            case 2:// 康复
                mTitleBar.setTitleBarBackground(R.drawable.ic_title_background_physical);
                break;
            case 3:// 医院
                mTitleBar.setTitleBarBackground(R.drawable.ic_title_background_hospital);
                break;
            case 4:// 友圈
                mTitleBar.setTitleBarBackground(R.drawable.ic_title_background_friend);
                break;
            case 5:// 个人
                mTitleBar.setTitleBarBackground(R.drawable.ic_title_background_myspace);
                break;
            default:// 其他,如果有其他情况 均采用默认背景
                mTitleBar.setTitleBarBackground(R.drawable.ic_title_background);
                break;
        }
        mTitleBar.setTextColorViewCenter(getResources().getColor(R.color.white));
        mTitleBar.mButtonLeft.setBackgroundResource(R.drawable.ic_back_white);
        mTitleBar.mButtonRight.setBackgroundResource(R.drawable.ic_add_white);
    }

    private void setDefaultTitleBar() {
        // Default style: plain background, regular title color and dark icons.
        mTitleBar.setTitleBarBackground(R.drawable.ic_title_background);
        mTitleBar.setTextColorViewCenter(getResources().getColor(R.color.title_text_color));
        mTitleBar.mButtonLeft.setBackgroundResource(R.drawable.ic_back);
        mTitleBar.mButtonRight.setBackgroundResource(R.drawable.ic_add);
    }

    private void setBackTitleBarbg(String Myurl) {// 设置 标题栏背景
        // The parameter is the URL that is starting, not the field; the four hub pages use the
        // default style and other pages the tab style.
        if (Myurl.endsWith("/Medical/Home/NetHospital") || Tools.containsAny(Myurl, "/Medical/Home/NetHospital")) {
            setDefaultTitleBar();
        } else if (Myurl.endsWith("/Medical/FriendsCircle/FriendsDynamic")
                || Tools.containsAny(Myurl, "/Medical/FriendsCircle/FriendsDynamic")) {
            setDefaultTitleBar();
        } else if (Myurl.endsWith("/Medical/FriendsCircle/FriendsManager")
                || Tools.containsAny(Myurl, "/Medical/FriendsCircle/FriendsManager")) {
            setDefaultTitleBar();
        } else if (Myurl.endsWith("/Medical/FriendsCircle/MyDynamic") || Tools.containsAny(Myurl, "/Medical/FriendsCircle/MyDynamic")) {
            setDefaultTitleBar();
        } else {// 其他页面需要根据不同页面 更改样式
            setTitleBarBackground(tabBg);
        }
    }

    @SuppressWarnings("deprecation")
    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            // A file with the same name already in the folder is opened instead of downloaded
            // again.
            Intent intent = null;
            File directoty = new File(path);
            // 如果文件夹不存在
            if (!directoty.exists()) {
                // 创建文件夹
                directoty.mkdir();
            }

            // 获取文件的名字
            fileName = Tools.getFileName(url);
            filePath = path + "/" + fileName;
            File file = new File(filePath);

            if (file.exists()) {
                File savedFile = new File(filePath);
                intent = Tools.getFileIntent(savedFile);
                startActivity(intent);
            } else {
                // DownloadTask fetches into filePath.
                DownloadTask task = new DownloadTask(WebviewActivity.this, fileName, filePath);
                task.execute(url);
            }

        }
    }

    /*----------------------------------------统一支付广播----------------------------------------*/

    public class UPPayBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The three actions are checked independently; they match the filter registered in
            // onCreate.
            String action = intent.getAction();
            if (action.equals(ActionName_UPPAY)) {
                String resultUrl = intent.getExtras().getString("ResultURL");
                loadUrl(mWebView, resultUrl);
            }
            if (action.equals(DOCIOR_RECORDACTION)) {
                Logger.i("WebviewActivity", "收到医生回复的消息");
                appendRecord();
            }
            if (action.equals("MessageService.RcvMsg")) {
                reFreshFriendWeb();
            }
        }
    }
}
