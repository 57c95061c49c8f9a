/*
 * Runs the launch screen. It shows a splash image chosen by the channel meta-data and, if the
 * network is up, starts a WebMananger and sends request 20007 carrying the update-APK info. Server
 * replies arrive on LoadPlatFormCallBack and are turned into messages for mhandler, which does the
 * rest on the main thread. A successful 20007 reply starts the update check, the update messages
 * lead to a download, an install or the hospital-list request 21003, and the hospital list decides
 * which activity opens next. Each failure message shows a dialog whose only button exits the app.
 */
package com.calvidor.mhub.nethospital2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvidor.mhub.nethospital2.lib.Manager.HospitalInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.db.NetHospitalDBHelper;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.upgrade.IVirtualClickListener;
import com.calvidor.mhub.nethospital2.lib.upgrade.SubUpgradeUtils;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpdateManager;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpgradeEntity;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.lib.web.WebCommunication;
import com.calvidor.mhub.nethospital2.more.LoadHealthCenterActivity;
import com.calvidor.mhub.nethospital2.util.AccountLogout;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoadActivity extends Activity {

    protected static final String TAG = LogConsts.TAG_PREFIX
            + LoadActivity.class.getSimpleName();
    /**
     * Channel value that onCreate compares with the UMENG_CHANNEL meta-data to pick the alternate
     * splash image.
     */
    private static final String METE_YIYONGHUI = "yiyonghui";

    /**
     * The constants below are what values that mhandler switches on; the handler also accepts the
     * literal codes 103, 104, 200, 4097 and 4098.
     */
    private static final int CHECKVERSION_SUCCESS = 0;
    private static final int CHECKVERSION_FAILE = 1;
    private static final int GETHOSPITALID_SUCCESS = 2;
    private static final int GETHOSPITALID_FAILE = 3;
    private static final int SEND_FAILE = 4;
    private static final int GETUPDATEAPKINFO_SUCCESS = 5;
    private static final int GETUPDATEAPKINFO_FAILE = 6;
    private static final int CHECK_APP_UPDATE = 7;

    /**
     * Upgrade record from the most recent 103 or 104 message; each such message replaces it.
     */
    private UpgradeEntity mUpgradeEntity;

    /**
     * Created in the CHECK_APP_UPDATE case. NetHospitalUpdateProgram and its install-dialog
     * callbacks use it, so they depend on that case having run first.
     */
    private UpdateManager upDateManger;

    /**
     * Publishes the upgrade's version to NetHospitalMainActivity.NewVersion, then picks an action.
     * If the file size is larger than the downloaded size, iType 0 starts the download at once and
     * iType 1 shows the upgrade dialog first; any other iType does nothing. Otherwise it offers to
     * install. For example, size 5000 with 1200 downloaded and iType 0 starts the download, while
     * 5000 of 5000 opens the install dialog. Null input does nothing.
     */
    public void NetHospitalUpdateProgram(UpgradeEntity upgradeInfo, int iType) {
        if (upgradeInfo != null) {
            NetHospitalMainActivity.NewVersion = upgradeInfo.getVersion();
            if (upgradeInfo.getFileSize() > upgradeInfo.getDownloadedSize()) {
                if (iType == 0) {
                    // The isFinishing checks stop downloads and dialogs from being started on an
                    // activity that is already closing.
                    if (!isFinishing()) {
                        SubUpgradeUtils.getUpgradeFile(this, new NetHospitalMainActivity.UpgradeAction(),
                                upgradeInfo, mhandler, upDateManger);
                    }
                } else if (iType == 1 && !isFinishing()) {
                    SubUpgradeUtils.showUpgradeDialog(this, new NetHospitalMainActivity.UpgradeAction(),
                            upgradeInfo, mhandler, upDateManger);
                }
            } else {
                if (!isFinishing()) {
                    SubUpgradeUtils.installAppDialogBox(LoadActivity.this,
                            new IVirtualClickListener() {

                                @Override
                                public void onClick() {
                                    boolean ret = upDateManger
                                            .updateSystem(upgradeInfo);
                                    // When updateSystem reports failure, the downloaded size is
                                    // reset to 0 and getUpgradeFile is called again, so the file
                                    // is fetched anew instead of being reused.
                                    if (!ret) {
                                        upgradeInfo.setDownloadedSize(0L);
                                        SubUpgradeUtils.getUpgradeFile(
                                                LoadActivity.this,
                                                new NetHospitalMainActivity.UpgradeAction(),
                                                upgradeInfo, mhandler,
                                                upDateManger);
                                    }
                                }
                            }, new IVirtualClickListener() {

                                @Override
                                public void onClick() {
                                    // Declining the install does not end startup: 4098 makes the
                                    // handler request the hospital list.
                                    mhandler.sendEmptyMessage(4098);
                                }
                            });
                }

            }
        }
    }

    /**
     * The callback and manager are created only in sendData when the network is available; later
     * paths null-check manager before stopping it.
     */
    private LoadPlatFormCallBack callback = null;
    private WebMananger manager = null;
    private Intent intentService = null;
    private SharedPreferences LoadSetting = null;
    private ImageView imgLoad;
    private UpgradeEntity pfUpgradeInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);

        // Stored in WebCommunication's static field before sendData starts any request.
        WebCommunication.sctx = this;
        setContentView(R.layout.load_page);
        LoadSetting = this.getSharedPreferences("LoadSetting",
                Context.MODE_PRIVATE);
        imgLoad = (ImageView) findViewById(R.id.img_load);
        String url = "drawable://2130837666";
        // When the UMENG_CHANNEL meta-data equals "yiyonghui", the second splash image is used
        // instead of the default.
        if (METE_YIYONGHUI.equals(getMeteValue())) {
            url = "drawable://2130837667";
        }
        ImageLoader.getInstance().displayImage(url, imgLoad,
                NetHospitalMainApplication.options);

        // testMode is read from the LoadSetting preferences (default false). When true,
        // WEB_ADDRESS is switched to the test server before any request is built. Both branches
        // then call sendData, so the only difference is the address used.
        boolean testMode = LoadSetting.getBoolean("testMode", false);
        if (testMode) {
            NethospitalConsts.WEB_ADDRESS = "http://203.0.113.10:8082";// 测试版
            Logger.i(TAG, "\t测式环境:" + NethospitalConsts.WEB_ADDRESS);
            sendData();
        } else {
            Logger.i(TAG, "\t正式环境:" + NethospitalConsts.WEB_ADDRESS);
            sendData();
        }

    }

    /**
     * Reads the UMENG_CHANNEL string from the application's meta-data; if the package lookup
     * throws, it logs the trace and returns "".
     */
    private String getMeteValue() {
        String meteValue = "";
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(this.getPackageName(),
                            PackageManager.GET_META_DATA);
            meteValue = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "MeteValue:" + meteValue);
        return meteValue;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page and session tracking both start here and are ended in onPause.
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    /**
     * With no network it only calls Tools.isCheckoutNetwork and sends nothing, so startup goes no
     * further from here. With a network it creates the callback and manager, starts the manager,
     * and only then sends request 20007 built by jsonUpdateAPKInfo.
     */
    private void sendData() {
        boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(LoadActivity.this);
        if (!Check_ActiveNetworkInfo) {
            Tools.isCheckoutNetwork(LoadActivity.this, Check_ActiveNetworkInfo);
        } else {
            callback = new LoadPlatFormCallBack();
            manager = new WebMananger(false, callback);
            manager.start();
            byte[] sendData = NethospitalUtil.jsonUpdateAPKInfo(this);
            manager.send(-1, 0, 20007, 0, sendData);
        }
    }

    /**
     * Receives the web layer's events and only turns them into mhandler messages, so the UI work
     * and screen changes run on the main thread.
     */
    public class LoadPlatFormCallBack implements IPlatFormCallBack {

        @Override
        public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
            // Any send error code other than 11111 counts as a failure and leads to the exit
            // dialog.
            if (lErrorCode != 11111) {
                mhandler.sendEmptyMessage(SEND_FAILE);
            }
        }

        @Override
        public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd,
                              byte[] recvData) {
            // Reply 21003 is the last exchange, so the manager is stopped first. The raw bytes
            // travel in msg.obj and are parsed by the handler, which sends GETHOSPITALID_SUCCESS
            // only when parseNetMessageSuccess returns 0.
            if (funcCode == 21003) {
                if (manager != null) {
                    manager.stop();
                }
                int iSuccess = NethospitalUtil
                        .parseNetMessageSuccess(recvData);
                if (iSuccess == 0) {
                    Message msg = Message.obtain();
                    msg.what = GETHOSPITALID_SUCCESS;
                    msg.obj = recvData;
                    mhandler.sendMessage(msg);
                } else {
                    mhandler.sendEmptyMessage(GETHOSPITALID_FAILE);
                }
            } else if (funcCode == 20007) {
                // For reply 20007, a result of 0 leaves the manager running because the handler
                // later sends 21003 on it. Any other result stops the manager and leads to the
                // exit dialog.
                int iSuccess = NethospitalUtil.parseJosnUpdateApkInfo(
                        recvData, LoadActivity.this);

                if (iSuccess == 0) {
                    mhandler.sendEmptyMessage(CHECK_APP_UPDATE);
                } else {
                    if (manager != null) {
                        manager.stop();
                    }
                    mhandler.sendEmptyMessage(GETUPDATEAPKINFO_FAILE);
                }
            }
        }

        @Override
        public void OnMessage() {

        }

    }

    /**
     * Created on the thread that builds the activity, so every case below runs on the main thread.
     * The network callbacks and the update thread reach the UI only through this handler.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case GETHOSPITALID_SUCCESS:
                    byte[] recvData = (byte[]) (byte[]) msg.obj;

                    List<HospitalInfo> listhospital = NethospitalUtil
                            .parseJosnHospital(recvData);

                    // A non-empty list replaces the stored hospitals: every row is deleted, then
                    // each hospital is saved in list order. An empty or null list shows the exit
                    // dialog.
                    if ((listhospital != null) && (listhospital.size() > 0)) {
                        HospitalInfoManager hospiatlmanager = new HospitalInfoManager(
                                LoadActivity.this);
                        // 删除原有数据.
                        hospiatlmanager.deleteHispitalInfo();
                        // 存入数据
                        for (int i = 0; i < listhospital.size(); i++) {
                            hospiatlmanager.saveHospitalInfo(listhospital
                                    .get(i));

                        }

                        try {
                            // 登录后直接跳转到MainActivity
                            List<UserInfo> listUserInfo = new ArrayList<UserInfo>();
                            UserInfoManager usermanager = new UserInfoManager(
                                    LoadActivity.this);
                            listUserInfo = usermanager.getUserInfo(
                                    null,
                                    2);
                            // Picks the next screen. No stored user and not logged out opens
                            // LoadHealthCenterActivity with the first listed hospital. No stored
                            // user but logged out passes the hospital bound earlier from ToolHelp,
                            // or the first listed one if there is none. A stored user with iBind 0
                            // also gets the first listed hospital. Otherwise a login event is
                            // recorded, the user's account is saved as the phone number and
                            // NetHospitalMainActivity opens. Every route finishes this activity.
                            boolean isLogout = new AccountLogout(
                                    LoadActivity.this).getBoolean();
                            if (listUserInfo.size() == 0) {
                                if (!isLogout) {
                                    Intent intent = new Intent(
                                            LoadActivity.this,
                                            LoadHealthCenterActivity.class);
                                    intent.putExtra("HospitalInfo",
                                            listhospital.get(0));
                                    startActivity(intent);
                                    finish();
                                } else {
                                    HospitalInfo hosp = ToolHelp
                                            .getInstance(LoadActivity.this)
                                            .getHospitalInfo();
                                    if (hosp != null) {
                                        // 以前绑定过医院，跳到LoadHealthCenterActivity，预选以前绑定医院
                                        Intent intent = new Intent(
                                                LoadActivity.this,
                                                LoadHealthCenterActivity.class);
                                        intent.putExtra("HospitalInfo",
                                                hosp);
                                        startActivity(intent);
                                    } else {
                                        // 没绑定过医院，跳到医院
                                        Intent intent = new Intent(
                                                LoadActivity.this,
                                                LoadHealthCenterActivity.class);
                                        intent.putExtra("HospitalInfo",
                                                listhospital.get(0));
                                        startActivity(intent);
                                    }

                                    finish();
                                }

                            } else {
                                if (listUserInfo.get(0).getiBind() == 0) {// 当用户解绑之后要跳转到绑定界面LoadHealthCenterActivity
                                    Intent intent = new Intent(LoadActivity.this,
                                            LoadHealthCenterActivity.class);
                                    intent.putExtra("HospitalInfo", listhospital.get(0));
                                    startActivity(intent);
                                    finish();
                                } else {
                                    //								本地保存有记住密码的用户，直接进入主页面
                                    MobclickAgent.onEvent(
                                            LoadActivity.this.getApplicationContext(),
                                            "login");
                                    ToolHelp.getInstance(LoadActivity.this).setPhoneNum(listUserInfo.get(0).getStrXYSAccount());
                                    Intent _intent2 = new Intent(LoadActivity.this,
                                            NetHospitalMainActivity.class);
                                    _intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(_intent2);
                                     finish();
                                }
                            }
                        } catch (Exception e) {
                            // An exception here is only printed: the load screen stays open and no
                            // dialog is shown.
                            e.printStackTrace();
                        }

                    } else {
                        Logcat.i(TAG,
                                ".............医院列表为空没有数据.............");
                        showExitAlart();
                    }

                    break;
                case GETHOSPITALID_FAILE:
                    Logcat.i(TAG, "获取医院列表信息失败");
                    showExitAlart();
                    break;
                case SEND_FAILE:
                    showExitAlart();
                    break;
                case GETUPDATEAPKINFO_FAILE:
                    Logcat.i(TAG, "获取升级服务信息失败");
                    showExitAlart();
                    break;
                case CHECK_APP_UPDATE:
                    String strBusinessName = getString(R.string.NetHospotal);
                    String strVersion = getString(R.string.version);
                    // Init receives 3, the app name, the version string and 102 as given.
                    // onLoading runs on a new thread with mhandler, so its results return as
                    // messages such as 103, 104 or 4097.
                    upDateManger = UpdateManager.getInstance(LoadActivity.this);
                    upDateManger.Init(3, strBusinessName, strVersion,
                            102);
                    new Thread() {
                        @Override
                        public void run() {

                            upDateManger.onLoading(mhandler);
                        }
                    }.start();
                    break;
                case 103:// 没有安装包
                    if (mUpgradeEntity != null) {
                        mUpgradeEntity = null;
                    }
                    // 103: keeps the new record and passes it to updateUpgradeInfo; nothing is
                    // installed in this case.
                    mUpgradeEntity = (UpgradeEntity) msg.obj;
                    SubUpgradeUtils.updateUpgradeInfo(
                            LoadActivity.this,
                            mUpgradeEntity);

                    break;
                case 104:// 有安装包
                    if (mUpgradeEntity != null) {
                        mUpgradeEntity = null;
                    }
                    // 104: closes the shared SubUpgradeUtils.dl dialog if one is open, then
                    // installs the APK at the record's file path.
                    if (SubUpgradeUtils.dl != null) {
                        SubUpgradeUtils.dl.dismiss();
                        SubUpgradeUtils.dl = null;
                    }
                    mUpgradeEntity = (UpgradeEntity) msg.obj;

                    NethospitalUtil.installApp(LoadActivity.this, new File(
                            mUpgradeEntity.getFilePath()));

                    break;

                case CHECKVERSION_SUCCESS:
                    break;

                case CHECKVERSION_FAILE:
                    break;
                case 200:
                    // 200: finishes this activity, stops the manager, exits the app through the
                    // application object and reports process termination to analytics.
                    finish();
                    if (manager != null) {
                        manager.stop();
                    }
                    ((NetHospitalBaseApplication) getApplication())
                            .exit(null);
                    MobclickAgent
                            .onKillProcess(LoadActivity.this);
                    break;
                case 4097: {
                    // 4097: starts downloading at once (iType 0) and also stores the record on the
                    // application object.
                    pfUpgradeInfo = (UpgradeEntity) msg.obj;
                    NetHospitalUpdateProgram(pfUpgradeInfo, 0);
                    ((NetHospitalMainApplication) getApplication()).setPfUpgradeInfo(pfUpgradeInfo);
                    break;
                }

                case 4098: {
                    boolean Check_ActiveNetworkInfo = Tools
                            .isNetworkAvailable(LoadActivity.this);
                    if (Check_ActiveNetworkInfo == false) {
                        Tools.isCheckoutNetwork(LoadActivity.this, Check_ActiveNetworkInfo);
                    } else {
                        // 4098: uses the manager created in sendData to request 21003 with no
                        // payload; without a network it only shows the network check again.
                        manager.send(-1, 0, 21003, 0, null);

                    }
                }
                break;
                default:
                    break;
            }

        }

    };

    /**
     * Broadcasts the launcher's INSTALL_SHORTCUT action for a home-screen shortcut. The shortcut
     * is named after the app, uses the xys_ico icon and launches this activity. It then writes
     * AddShortcut = "1" to the config.
     */
    protected void addShortcut() {
        Intent shortcutIntent = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        // 快捷方式名称
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                getString(R.string.NetHospotal));
        shortcutIntent.putExtra("duplicate", false); // 不允许重复创建

        // 设置快捷方式启动activity
        Intent intent2 = new Intent(Intent.ACTION_MAIN);
        intent2.addCategory(Intent.CATEGORY_LAUNCHER);
        intent2.setComponent(new ComponentName(getApplicationContext()
                .getPackageName(), getClass().getName()));
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);

        // 快捷方式的图标
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
                getApplicationContext(), R.drawable.xys_ico);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        sendBroadcast(shortcutIntent);
        NetHospitalDBHelper.writeConfig(this, "AddShortcut", "1");

    }

    /**
     * Shows a dialog that cannot be cancelled and has only the positive button, labelled quit.
     * Pressing it shuts down in the same steps as message 200: finish, stop the manager, exit the
     * app, report to analytics.
     */
    private void showExitAlart() {
        DialogBox s = new DialogBox(this,
                0);
        s.setTitle(getResources().getString(R.string.NetHospotal));
        s.setMessage(getResources().getString(
                R.string.load_page_msg_faile));

        s.setCancelable(false);
        s.getClickedState(new DialogBox.OnStateListener() {

            @Override
            public void OnClick(String clickedButton) {
                finish();
                if (manager != null) {
                    manager.stop();
                }
                ((NetHospitalBaseApplication) getApplication())
                        .exit(null);
                MobclickAgent.onKillProcess(LoadActivity.this.getApplicationContext());

            }
        });
        s.setBtnVisible(2, View.GONE);
        s.setBtnVisible(1, View.GONE);
        s.getBtnPos().setText(
                getResources().getString(R.string.pf_quit));
        s.show();
    }

    /**
     * Looks through at most 40 running tasks. It returns true on the first task whose base
     * activity class starts with "com.calvidor.mhub.nethospital2." and is not that prefix's
     * LoadActivity.
     */
    public boolean checkActivity() {
        int maxNum = 40;
        boolean bRunMainActivity = false;
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Tasks are checked in the order the system returns them, and the loop stops at the first
        // match.
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager
                .getRunningTasks(maxNum);
        Iterator<ActivityManager.RunningTaskInfo> iter = runningTasks
                .iterator();
        while (iter.hasNext()) {
            ActivityManager.RunningTaskInfo taskInfo = iter.next();
            String info = "";
            info = info
                    + ("启动当前任务的activity名称:" + taskInfo.baseActivity
                    .getClassName());
            Logcat.i(TAG, info);
            if (taskInfo.baseActivity.getClassName().startsWith(
                    "com.calvidor.mhub.nethospital2.")
                    && !taskInfo.baseActivity.getClassName().equals(
                    "com.calvidor.mhub.nethospital2.LoadActivity")) {

                Logcat.i(TAG, "bRunMainActivity = ture");
                bRunMainActivity = true;
                break;
            }

        }
        return bRunMainActivity;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always shuts down the app: it stops the manager, exits through the
        // application object and reports to analytics. The event is still passed to the superclass
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (manager != null) {
                manager.stop();
            }
            ((NetHospitalBaseApplication) getApplication()).exit(null);
            MobclickAgent.onKillProcess(getApplicationContext());
        }
        return super.onKeyDown(keyCode, event);
    }


}
