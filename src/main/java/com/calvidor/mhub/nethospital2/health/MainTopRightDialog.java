/*
 * Presents a small menu pinned to the right edge of the screen that routes the user to scanning a
 * code, online consultation, appointment booking, adding a friend, sharing, or the home page.
 * onCreate reads the launch extras. They decide which rows show and which back URL and tab index
 * are passed on. onCreate then registers a HomeBroadcastReceiver and broadcasts a page index.
 * Booking for two specific hospital addresses goes through InstallMhub, which launches a separate
 * companion app with the saved login, or offers to download that app when it is absent. The
 * download and install steps then run through mhandler, whose message codes tie together the
 * prompt dialog, UpdateManager and DownMhubApkProgram, while scan results come back in
 * onActivityResult under request code 13.
 */
package com.calvidor.mhub.nethospital2.health;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.bean.ShareContent;
import com.calvidor.mhub.nethospital2.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.upgrade.SubUpgradeUtils;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpdateManager;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpgradeEntity;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.util.CaptureActivity;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.util.TransferConstant;
import com.calvidor.mhub.nethospital2.view.CommonDialog;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

/**
 * Runs as an activity rather than a Dialog, so every menu action is dispatched through the single
 * onClick switch on view IDs. The menu closes either through explicit finish() calls or through a
 * touch that no row consumes.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MainTopRightDialog extends Activity implements View.OnClickListener{
    private final String TAG = "MainTopRightDialog";
    private LinearLayout main_dialog_layout;
    /**
     * Back URL received from the launching screen and forwarded unchanged to each WebviewActivity
     * opened from this menu.
     */
    private String mmBackUrl;
    private NetHospitalMainApplication application;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private NetHospitalMainActivity.HomeBroadcastReceiver receiver;
    // 分享内容
    public final static String SHARE = "share";
    private static final String SHARE_TYPE = "text/plain";
    /**
     * Replaced by Myurl when the launching intent carries that extra.
     */
    private String shareText = "这是你要分享内容的变量";
    private String shareTitle = null;
    private String ShareImg = null;
    /**
     * When true, onCreate requires a bundle holding a serialized ShareContent and shows the share
     * row together with its divider.
     */
    private boolean share = false;
    /**
     * Tab position of the main screen that opened this menu; it is broadcast as tabBg - 1 and
     * passed on to the web pages opened from here.
     */
    private int tabBg = 0;
    private LinearLayout llayout_besom = null;
    private LinearLayout llayout_netinquiry = null;
    private LinearLayout llayout_makeappointment = null;
    private LinearLayout llayout_addfriend = null;
    private LinearLayout llayout_share = null;
    private LinearLayout layout_home = null;

    /**
     * Address of the page that opened the menu; onActivityResult strips the site prefix from it
     * and appends it, URL-encoded, as the QR code back URL.
     */
    private String Myurl = null;
    private int isShowzhixun ;
    // 分享内容
    private ShareContent mShareContent;
    /**
     * Latest upgrade entity delivered by mhandler messages 103 and 104.
     */
    private UpgradeEntity mHealthUpgradeEntity;
    /**
     * Entity from message 4097, handed to DownMhubApkProgram.
     */
    private UpgradeEntity mHealthUpgradeInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);
        // Reads the window attributes and writes them back unchanged, then pins the window to the
        // right edge so the menu sits against that side of the screen.
        WindowManager.LayoutParams p = getWindow().getAttributes();
        getWindow().setAttributes(p);
        getWindow().setGravity(Gravity.RIGHT);
        setContentView(R.layout.main_dialog_layout);
        /**
         * 获取网址
         */
        if (getIntent().getExtras().containsKey("Myurl")) {
            Myurl = getIntent().getExtras().getString("Myurl");
            shareText = Myurl;
        }
        if (getIntent().getExtras().containsKey("isShowzhixun")) {
            isShowzhixun = getIntent().getExtras().getInt("isShowzhixun");
        }

        /*获取返回网址*/
        mmBackUrl = getIntent().getStringExtra("mmBackUrl");

        share = getIntent().getBooleanExtra(SHARE, false);
        // 从主界面的tab的什么位置点击这个筛选的
        tabBg = getIntent().getIntExtra("tabBg", 0);
        // 当前界面是否是TabPage的
        boolean IsTabPage = getIntent().getBooleanExtra("IsTabPage", false);
        shareTitle = getIntent().getStringExtra("shareTitle");
        ShareImg = getIntent().getStringExtra("ShareImg");
        if(share){
            // Only read when share is true; in that case the bundle and its serialized
            // ShareContent must be present under the TransferConstant keys.
            Bundle bundle = getIntent().getBundleExtra(TransferConstant.BUNDLE.getValue());
            mShareContent = (ShareContent)bundle.getSerializable(TransferConstant.BEAN.getValue());
        }

        main_dialog_layout = (LinearLayout)findViewById(R.id.main_dialog_layout);
        main_dialog_layout.setOnClickListener(this);
        llayout_besom = (LinearLayout)findViewById(R.id.llayout_besom);
        llayout_besom.setOnClickListener(this);
        llayout_netinquiry = (LinearLayout)findViewById(R.id.main_dialog_netinquiry);
        llayout_netinquiry.setOnClickListener(this);
        llayout_makeappointment = (LinearLayout)findViewById(R.id.main_dialog_makeappointment);
        llayout_makeappointment.setOnClickListener(this);
        llayout_addfriend = (LinearLayout)findViewById(R.id.main_dialog_addfriend);
        llayout_addfriend.setOnClickListener(this);
        llayout_share = (LinearLayout)findViewById(R.id.main_dialog_share);
        llayout_share.setOnClickListener(this);

        // The divider is shown and hidden together with the share row, so no stray line remains
        // when sharing is off.
        View line = findViewById(R.id.line_share);
        if(share){
            llayout_share.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
        }else{
            llayout_share.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }
        layout_home = (LinearLayout)findViewById(R.id.main_dialog_home);
        // 根据不同的页面,设置显示和隐藏"首页"这个按钮
        layout_home.setOnClickListener(this);
        // On a tab page the home row is hidden; every other page shows it.
        if(IsTabPage){
            layout_home.setVisibility(View.GONE);
        }else{
            layout_home.setVisibility(View.VISIBLE);
        }
        application = (NetHospitalMainApplication)getApplication();
        // 注册广播
        receiver = new NetHospitalMainActivity.HomeBroadcastReceiver();
        // 创建IntentFilter
        IntentFilter filter = new IntentFilter("NetHospitalMainActivity.HomeBroadcastReceiver");
        // Registered before the broadcast below, so this receiver instance also matches the action
        // it sends.
        registerReceiver(receiver, filter);
        Intent intent2 = new Intent("NetHospitalMainActivity.HomeBroadcastReceiver");
        // Sends a zero-based page index: a tabBg of 3 gives page 2, and the default tabBg of 0
        // gives -1.
        intent2.putExtra("page", tabBg -1);
        Log.i(TAG, String.valueOf(tabBg-1));
        // 发送广播
        sendBroadcast(intent2);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // 友盟
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 友盟
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch not consumed by a menu row closes the menu.
        finish();
        return true;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.llayout_besom:
                Intent openCameraIntent = new Intent(MainTopRightDialog.this, CaptureActivity.class);
                openCameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 13 is matched in onActivityResult, which handles the scanned text
                // and then closes this menu.
                startActivityForResult(openCameraIntent, 13);
                break;

            case R.id.main_dialog_layout:
                // A click on the menu's background layout opens ConsultationDialog in non-edit
                // mode and closes the menu.
                Intent intent = new Intent(MainTopRightDialog.this, ConsultationDialog.class);
                intent.putExtra("isEditConsult", false);
                startActivity(intent);
                finish();
                break;
            case R.id.main_dialog_netinquiry:
                // Each web row builds its page from the hospital's mobile site URL plus a fixed
                // path and passes mmBackUrl and tabBg along. Unlike the home and background
                // actions, these rows do not finish the menu.
                String url = NethospitalUtil.changeWebUri(ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl(), "/Medical/NetWorkMedical/NewNetWorkDoctorList");
                Intent intent2 = new Intent(this, WebviewActivity.class);
                intent2.putExtra("url", url);
                /*传递返回网址*/
                intent2.putExtra("mmBackUrl", mmBackUrl);
                intent2.putExtra("tabBg", tabBg);
                intent2.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent2);
                break;

            case R.id.main_dialog_makeappointment:
                String MobileSiteUrl = ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl();
                String subMobileSiteUrl = null;
                if (!TextUtils.isEmpty(MobileSiteUrl)) {
                    // Drops everything from the last colon onward, normally the port, so a site
                    // URL ending in host:8011 loses its :8011.
                    subMobileSiteUrl = MobileSiteUrl.substring(0, MobileSiteUrl.lastIndexOf(":"));
                }
                // The production address is compared without its port and the test address below
                // with its port. Either match hands booking to the companion app instead of the
                // web page.
                if(android.text.TextUtils.equals(subMobileSiteUrl,"http://www.hospital-two.example")){
                    InstallMhub(this);
                    Logcat.i(TAG, "二院的正式地址，启动预约挂号插件...." + MobileSiteUrl);
                    break;
                }else if(android.text.TextUtils.equals(MobileSiteUrl,"http://203.0.113.36:8011")){
                    InstallMhub(this);
                    Logcat.i(TAG, "二院的测试地址，启动预约挂号插件...." + MobileSiteUrl);
                    break;
                }else{
                    // Any other hospital books through its own web reservation page.
                    String url3 = NethospitalUtil.changeWebUri(MobileSiteUrl, "/Medical/Reserve/ReserveHospital");
                    Intent intent1 = new Intent(this, WebviewActivity.class);
                    intent1.putExtra("url", url3);
                    /*传递返回网址*/
                    intent1.putExtra("mmBackUrl", mmBackUrl);
                    intent1.putExtra("tabBg", tabBg);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent1);
                    Logcat.i(TAG, "其它医院地址，weburl打开预约挂号页面...." + MobileSiteUrl);
                    break;
                }
            case R.id.main_dialog_addfriend:
                String ulrLogin = NethospitalUtil.changeWebUri(ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl(), "/Medical/FriendsCircle/AddFriend");
                Intent intent3 = new Intent(this, WebviewActivity.class);
                intent3.putExtra("url", ulrLogin);
                /*传递返回网址*/
                intent3.putExtra("mmBackUrl", mmBackUrl);
                intent3.putExtra("tabBg", tabBg);
                intent3.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent3);
                break;
            case R.id.main_dialog_share:
                // Uses the ShareContent read in onCreate, which is only loaded when the share
                // extra was true; otherwise this row is hidden.
                Tools.showCustomShare(mShareContent, getApplicationContext());
                break;
            case R.id.main_dialog_home:
                // Closes the menu, then opens the main activity.
                finish();
                startActivity(new Intent(getApplicationContext(), NetHospitalMainActivity.class));
                break;
        }
    }
    /**
     * 安装预约挂号插件
     *
     * @param context 当前上下文
     */
    public void InstallMhub(Context context){
        // Checks whether the companion package is installed. The method then acts only when a user
        // is logged in and a saved login record exists for that account and hospital; otherwise
        // the call does nothing.
        PackageManager packageManager = context.getPackageManager();
        // 获取所有已安装程序的包信息
        List<ApplicationInfo> applicationInfos = packageManager.getInstalledApplications(0);
        boolean bInstall = false;
        // The linear scan stops at the first matching package name.
        for (ApplicationInfo applicationInfo : applicationInfos) {
            String packageName = applicationInfo.packageName;
            if(packageName.equals("com.calvidor.mhub3")){
                bInstall = true;
                break;
            }
        }
        if(ToolHelp.getInstance(MainTopRightDialog.this).getUserInfo() != null){
            String account = ToolHelp.getInstance(MainTopRightDialog.this).getUserInfo().getStrMemberAccount();
            int HospitalID = ToolHelp.getInstance(MainTopRightDialog.this).getHospitalInfo().getHospitalID();
            UserLoadRecordManager userLoadRecordMananger = new UserLoadRecordManager(MainTopRightDialog.this);
            UserLoadInfo userLoadInfo = userLoadRecordMananger.getUserLoadRecordForSave(account, HospitalID);
            if (userLoadInfo != null) {
                String userinfoName = userLoadInfo.getAccount();
                String password = userLoadInfo.getPassWord();
                String DoctorUrl = ToolHelp.getInstance(MainTopRightDialog.this).getHospitalInfo().getDoctorUrl();
                ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("username",userinfoName);
                    obj.put("password",password);
                    obj.put("DoctorUrl",DoctorUrl);
                    obj.put("falg",true);
                    obj.put("startActivityName","appointment");
                    obj.put("DoctorUrlName",ToolHelp.getInstance(MainTopRightDialog.this).getHospitalInfo().getHospitalName());
                    obj.put("DoctorUrlID",ToolHelp.getInstance(MainTopRightDialog.this).getHospitalInfo().getHospitalID());
                }catch (Exception e){
                    e.printStackTrace();
                }
                clipboardManager.setText(obj.toString());
                // When the app is installed, its loading activity is launched directly with the
                // login and hospital extras.
                if (bInstall) {
                    Intent mIntent = new Intent();
                    mIntent.putExtra("username", userinfoName);
                    mIntent.putExtra("password", password);
                    DoctorUrl = ToolHelp.getInstance(MainTopRightDialog.this).getHospitalInfo().getDoctorUrl();
                    mIntent.putExtra("falg", true);
                    mIntent.putExtra("DoctorUrl", DoctorUrl);
                    mIntent.putExtra("DoctorUrlName", ToolHelp.getInstance(MainTopRightDialog.this).getHospitalInfo().getHospitalName());
                    mIntent.putExtra("DoctorUrlID", ToolHelp.getInstance(MainTopRightDialog.this).getHospitalInfo().getHospitalID());
                    mIntent.putExtra("startActivityName", "appointment");

                    // If the first entry activity cannot be started, the same intent is retried
                    // with a second class name in the same package. A failure of both is only
                    // logged.
                    ComponentName comp = new ComponentName("com.calvidor.mhub3","com.calvidor.mhub3.LoadingActivity");
                    mIntent.setComponent(comp);
                    try {
                        startActivity(mIntent);

                    } catch (Exception e) {
                        Logcat.e(TAG,"can't start Activity:com.calvidor.mhub3.LoadingActivity");
                        ComponentName comp1 = new ComponentName("com.calvidor.mhub3","com.calvidor.mhub.ui.main.LoadingActivity");
                        mIntent.setComponent(comp1);
                        try{
                            startActivity(mIntent);
                        }catch (Exception e1){
                            Logcat.e(TAG,"can't start Activity:com.calvidor.mhub.ui.main.LoadingActivity");
                        }
                    }

                } else {
                    // When the app is not installed and an SD card is present, the user is asked
                    // to download the plugin; without a card only a toast is shown.
                    if (Util.checkSDCard()){
                        showCommonDialog(MainTopRightDialog.this);
                    }else {
                        Tools.DisplayToast(MainTopRightDialog.this, getResources().getString(R.string.tips), false);
                    }

                }
            }
        }
    }
    /**
     * 下载预约挂号插件或链接
     */
    public void DownMhubApkProgram(UpgradeEntity entity){
        // A null entity does nothing. With fewer bytes downloaded than the file size, for example
        // 2,000 of 5,000, the upgrade dialog is shown to continue. At 5,000 of 5,000,
        // UpdateManager.updateSystem checks the file instead.
        if (entity != null)
        {
            if (entity.getFileSize()>entity.getDownloadedSize())
                SubUpgradeUtils.showUpgradeDialog(this, new NetHospitalMainActivity.UpgradeAction(), entity, mhandler, UpdateManager.getInstance(this));
            else
            {   //完全下载完成之后检测文件的完成性
                boolean ret = UpdateManager.getInstance(this).updateSystem(entity);
                if(!ret)
                {
                    // Resetting the downloaded size to zero makes the fetch start again from the
                    // beginning.
                    entity.setDownloadedSize(0L);
                    //文件不完成需要重新下载一次。
                    SubUpgradeUtils.getUpgradeFile(this, new NetHospitalMainActivity.UpgradeAction(), entity, mhandler, UpdateManager.getInstance(this));
                }
            }
        }
    }
    /**
     * 检测预约挂号插件更新
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes used here: 1 comes from the download prompt and starts the update check, and
            // 4097 passes a newer plugin entity to DownMhubApkProgram. 4098 reports a missing APK,
            // 103 records upgrade info, and 104 closes the shared progress dialog and installs the
            // downloaded file.
            switch (msg.what) {
                case 103:
                    if (mHealthUpgradeEntity!= null) {
                        mHealthUpgradeEntity = null;
                    }
                    mHealthUpgradeEntity = (UpgradeEntity) msg.obj;
                    SubUpgradeUtils.updateUpgradeInfo(MainTopRightDialog.this, mHealthUpgradeEntity);
                    break;
                case 104:
                    mHealthUpgradeEntity = null;
                    // The shared static dialog is dismissed and then set to null, so later checks
                    // see no open dialog.
                    if (SubUpgradeUtils.dl != null) {
                        SubUpgradeUtils.dl.dismiss();
                        SubUpgradeUtils.dl = null;
                    }
                    //安装预约挂号插件
                    mHealthUpgradeEntity = (UpgradeEntity) msg.obj;
                    NethospitalUtil.installApp(MainTopRightDialog.this,
                            new File(mHealthUpgradeEntity.getFilePath()));
                    break;
                default:
                    break;
                // 4097 is listed after default, but case order in a switch does not change which
                // case runs.
                case 4097://插件有新版本升级
                    mHealthUpgradeInfo = (UpgradeEntity) msg.obj;
                    DownMhubApkProgram(mHealthUpgradeInfo);
                    break;
                case 4098:
                    Tools.DisplayToast(MainTopRightDialog.this, getResources().getString(R.string.the_APK_not_found), true);
                    break;
                case 1:
                    // An empty project code means the hospital has no update configuration, so
                    // only a toast is shown.
                    if (ToolHelp.getInstance(MainTopRightDialog.this).getHospitalInfo().getProjectCode().equals("")) {
                        Toast.makeText(MainTopRightDialog.this, getResources().getString(R.string.no_configuration), Toast.LENGTH_LONG).show();
                    } else {
                        // Configures UpdateManager with code 103, then runs onLoading on a new
                        // thread, passing this handler in.
                        UpdateManager.getInstance(MainTopRightDialog.this).Init(10000,
                                getResources().getString(R.string.prompt_payment), "1.0.0.1",
                                103);
                        new Thread() {
                            public void run() {
                                UpdateManager.getInstance(MainTopRightDialog.this).onLoading(mhandler);
                            }

                            ;
                        }.start();
                    }
                    break;
            }
        };
    };
    /**
     * Builds the download prompt. The left (OK) button posts message 1 to mhandler to start the
     * update check, and the right (cancel) button only closes the dialog.
     */
    private void showCommonDialog(final Context context){
        final CommonDialog commonDialog  = new CommonDialog(MainTopRightDialog.this);
        commonDialog.setTitle(getResources().getString(R.string.prompt));
        commonDialog.setContent(getResources().getString(R.string.prompt_appointment));
        commonDialog.setLeftButtonText(getResources().getString(R.string.comm_ok));
        commonDialog.setRightButtonText(getResources().getString(R.string.comm_cancel));
        commonDialog.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonDialog.cancel();
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = context;
                mhandler.sendMessage(msg);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //处理扫描结果
        if (requestCode == 13 && resultCode == RESULT_OK) {
                 String sanResult=data.getExtras().getString("result");
                // indexOf > 0 requires the marker to sit after the first character. The substring
                // starts one character earlier to keep the slash before it, so text ending in
                // /Medical/Home/ExpertInformation?id=5 yields
                // /Medical/Home/ExpertInformation?id=5.
                if(sanResult.indexOf("Medical/Home/ExpertInformation")>0){

                    String result = sanResult.substring(sanResult.indexOf("Medical/Home/ExpertInformation")-1,sanResult.length());
                    // 获取的头部地址
                    String strMobileSiteUrl = ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl();
                    // 获取医院id
                    int HospitalID = ToolHelp.getInstance(this).getHospitalInfo().getHospitalID();
                    // 去除原来地址
                    Myurl = Myurl == null ? "" : Myurl.replace(strMobileSiteUrl, "");
                    Myurl=URLEncoder.encode(Myurl);
                    // 拼接头部地址
                    String ulrLogin = strMobileSiteUrl+result+"&QrCodeBackUrl="+Myurl+"&appHospitalId="+HospitalID;
                    Logger.i("onActivityResult",ulrLogin);
                    Tools.jumpToTheNextPage(getApplicationContext(), WebviewActivity.class, ulrLogin, 3);
                }else{
                // 提示用户
                Tools.DisplayToast(MainTopRightDialog.this, getResources().getString(R.string.top_dialog_tips_1), false);
                 }
            // 让右上角的按钮隐藏
            Intent IntentBoradHide = new Intent();
            IntentBoradHide.setAction("webviewActivity.hide.rightButton");
            sendBroadcast(IntentBoradHide);
            finish();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }
}
