/*
 * Shows a list of health features read from an XML settings file and opens each as a web page
 * built from the current hospital's mobile site address; the measurement entry instead hands the
 * saved login to a separate installed app. getData parses the XML into listHealthSummary and
 * builds the adapter rows, and item clicks index back into that same list, so the two must stay in
 * step. If the separate app is missing, a confirmation dialog posts a message to mhandler, which
 * runs a background update query and then the download-or-install path through DownMhubApkProgram.
 * A broadcast receiver, registered in onCreate and unregistered in onDestroy, rebuilds the list
 * when a hospital's data download finishes, while onResume and onPause record how long the page
 * was visited.
 */
package com.calvidor.mhub.nethospital2.health;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.UserLoadRecordManager;
import com.calvidor.mhub.nethospital2.lib.bean.HealthSummary;
import com.calvidor.mhub.nethospital2.lib.bean.MySimpleAdapter;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.upgrade.SubUpgradeUtils;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpdateManager;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpgradeEntity;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * 功能描述：保健页面类
 *
 */
public class HealthyActivity extends Activity {
    /**
     * tag
     */
    private static final String TAG = LogConsts.TAG_PREFIX + "HealthyActivity";
    /**
     * 保健页面的listview
     */
    private ListView listhealthy;
    /**
     * 保健功能列表
     */
    private List<HealthSummary> listHealthSummary = null;
    /**
     * 跳转到保健页面的开始时间
     */
    private long visittime = 0;
    /**
     * 下载入口apk标识
     */
    private static final int DOWN_MUHBAPK = 1;
    /**
     * 升级对象 类
     */
    private UpgradeEntity mHealthUpgradeEntity;

    /**
     * Last upgrade entity delivered with message code 4097 and passed to DownMhubApkProgram; it is
     * kept apart from mHealthUpgradeEntity, which codes 103 and 104 overwrite.
     */
    private UpgradeEntity mHealthUpgradeInfo = null;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregisterReceiver throws for a receiver that was never registered.
     */
    private HealthyBroadCastReceiver healthyBroadcase = null;
    /**
     * 添加关注页面
     */
    private Button btn_healthy_add = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);
        setContentView(R.layout.page_healthy);
        // Listening for the download-finished action lets the list be rebuilt when new feature
        // data for the current hospital arrives while this page is open.
        healthyBroadcase = new HealthyBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("NetHospitalMainActivity.IdentityZip.DownOver");
        registerReceiver(healthyBroadcase, filter);
        listhealthy = (ListView) findViewById(R.id.list_healthy);

        btn_healthy_add = (Button) findViewById(R.id.btn_healthy_add);
        btn_healthy_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding a followed page needs both a selected hospital and a logged-in user;
                // otherwise only a tip toast is shown.
                if (ToolHelp.getInstance(HealthyActivity.this).getHospitalInfo() != null
                        && ToolHelp.getInstance(HealthyActivity.this).getUserInfo() != null) {
                    Intent intent = new Intent(HealthyActivity.this, MainTopRightDialog.class);
                    intent.putExtra("Myurl", "");
                    // The chosen page comes back in onActivityResult under the ATTENTION request
                    // code (13).
                    startActivityForResult(intent, ATTENTION);
                } else {
                    Tools.DisplayToast(HealthyActivity.this, getResources().getString(R.string.healthy_tips_3), false);
                }
            }
        });

        // getData also refills listHealthSummary, so adapter position p maps to
        // listHealthSummary.get(p) in the click handler below; the keys touxiang and title bind
        // each feature's icon name and title to the two item views.
        MySimpleAdapter adapter = new MySimpleAdapter(this, getData(), R.layout.page_healthy_listitem,
                new String[] { "touxiang", "title" }, new int[] { R.id.healthy_item_touxiang, R.id.healthy_item_title });
        listhealthy.setAdapter(adapter);

        listhealthy.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Null only when the XML parse returned nothing, in which case getData produced no
                // rows and there is nothing to click.
                if (listHealthSummary != null) {
                    Intent intent = new Intent(HealthyActivity.this, WebviewActivity.class);
                    // Both hospital and user must be known: the hospital supplies the mobile site
                    // base that NethospitalUtil.changeWebUri joins with the clicked item's health
                    // address.
                    if (ToolHelp.getInstance(HealthyActivity.this).getHospitalInfo() != null
                            && ToolHelp.getInstance(HealthyActivity.this).getUserInfo() != null) {
                        // 地址拼接
                        String url = NethospitalUtil.changeWebUri(ToolHelp.getInstance(HealthyActivity.this)
                                .getHospitalInfo().getMobileSiteUrl(), listHealthSummary.get(position).getHealthUrl());
                        Logcat.i(TAG, "url = " + url);
                        // The item whose title equals the healthy_tips_4 string is the measurement
                        // entry: instead of opening a web page it stores a page record and goes
                        // through InstallMhub, so the url built above is not used for it.
                        if (listHealthSummary.get(position).getHealthSummaryTitle()
                                .equals(getResources().getString(R.string.healthy_tips_4))) {
                            long visittime = System.currentTimeMillis();
                            Tools.pageRecondMethod(HealthyActivity.this, visittime, System.currentTimeMillis(),
                                    "我要测量", "//app/measure");
                            InstallMhub(HealthyActivity.this);
                        } else {
                            intent.putExtra("url", url);
                            startActivity(intent);
                        }
                    } else {
                        Tools.DisplayToast(HealthyActivity.this, getResources().getString(R.string.healthy_tips_3),
                                false);
                    }
                }
            }
        });
    }

    /**
     * 添加关注页面发送请求。
     */
    private final static int ATTENTION = 13;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the add-follow screen opens a page, and that screen's
        // result must carry a url extra.
        if (requestCode == ATTENTION && resultCode == RESULT_OK) {
            String url = data.getExtras().getString("url");
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        // Start of this visit; onPause reads it back to bound the stored page record.
        visittime = System.currentTimeMillis();
        Logger.i(TAG, "onResume()开始时间......" + visittime);
        super.onResume();
        MobclickAgent.onPageStart(TAG); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    protected void onPause() {
        // 结束时间
        long currentTime = System.currentTimeMillis();
        // In either screen state the span from visittime to now is stored as a page record under
        // the health page title and path; only the log line shows which state applied.
        if (Tools.isScreenOn(this)) {
            Tools.pageRecondMethod(this, visittime, currentTime,
                    getResources().getString(R.string.healthy_page_title), "//app/health");
            Logger.i(TAG, "添加到数据库");
        } else {
            Logger.i(TAG, "屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
            Tools.pageRecondMethod(this, visittime, currentTime,
                    getResources().getString(R.string.healthy_page_title), "//app/health");
        }
        super.onPause();
        MobclickAgent.onPageEnd(TAG); // 保证 onPageEnd 在onPause 之前调用,因为 onPause  中会保存信息
        MobclickAgent.onPause(this);
    }

    // 数据来源
    private ArrayList<HashMap<String, Object>> getData() {
        // Returns one map per parsed feature, in file order; if the parse yields null it returns
        // an empty list and leaves listHealthSummary null. Each call re-reads the XML, so the
        // receiver's rebuild picks up newly downloaded files.
        ArrayList<HashMap<String, Object>> mlist = new ArrayList<HashMap<String, Object>>();
        // 指定读取xml所在路径，否则无法读取
        String xmlFilePath = NethospitalUtil.getParseXmlPath(this, "AppSettings", "HealthFunList.xml");
        listHealthSummary = NethospitalUtil.getHealthXmlParse(this, xmlFilePath);
        if (listHealthSummary != null) {
            for (int i = 0; i < listHealthSummary.size(); i++) {
                HashMap<String, Object> pMap = new HashMap<String, Object>();
                pMap.put("touxiang", listHealthSummary.get(i).getIconame());
                pMap.put("title", listHealthSummary.get(i).getHealthSummaryTitle());
                mlist.add(pMap);
            }
        }
        return mlist;
    }

    /**
     * Checks whether the package named in the loop below is installed, then, if a user is logged
     * in and a saved login exists for the current hospital, builds launch data from the first
     * saved record. When the app is installed it starts its loading activity, trying a second
     * class name if the first fails; when it is not, it offers a download if Util.checkSDCard
     * passes and shows a storage toast otherwise.
     */
    @SuppressWarnings("deprecation")
    public void InstallMhub(Context context) {
        // 获取Mhub设置对象
        getSharedPreferences("MhubSetting", MODE_PRIVATE);
        // 获得当前设备安装的软件包集合
        PackageManager packageManager = context.getPackageManager();
        // Flags 0 returns basic info for every installed application; the loop stops at the first
        // exact package-name match.
        List<ApplicationInfo> applicationInfos = packageManager.getInstalledApplications(0);
        // 判断集合中是否有Mhub 2
        boolean bInstall = false;
        for (ApplicationInfo applicationInfo : applicationInfos) {
            String packageName = applicationInfo.packageName;
            if (packageName.equals("com.calvidor.mhub2")) {
                bInstall = true;
                break;
            }
        }
        // Without a logged-in user the method ends here, before any launch or install prompt.
        if (ToolHelp.getInstance(HealthyActivity.this).getUserInfo() == null) {
            return;
        }
        // 获取赋值对象
        UserLoadRecordManager userLoadRecordMananger = new UserLoadRecordManager(HealthyActivity.this);
        List<UserLoadInfo> listUserLoadInfo =
                userLoadRecordMananger.getUserLoadRecordForSave(ToolHelp.getInstance(this).getHospitalInfo()
                        .getHospitalID());

        // An empty record list also ends the method with no feedback; only the record at index 0
        // is used.
        if (listUserLoadInfo.size() != 0) {
            String userinfoName = listUserLoadInfo.get(0).getAccount();
            String password = listUserLoadInfo.get(0).getPassWord();
            String doctorUrl = ToolHelp.getInstance(HealthyActivity.this).getHospitalInfo().getDoctorUrl();
            ClipboardManager clipboardManager =
                    (ClipboardManager) HealthyActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
            JSONObject obj = new JSONObject();
            try {
                obj.put("username", userinfoName);
                obj.put("password", password);
                obj.put("DoctorUrl", doctorUrl);
                obj.put("falg", true);
                obj.put("startActivityName", "measure");
                obj.put("DoctorUrlName",
                        ToolHelp.getInstance(HealthyActivity.this).getHospitalInfo().getHospitalName());
                obj.put("DoctorUrlID", ToolHelp.getInstance(HealthyActivity.this).getHospitalInfo().getHospitalID());
            } catch (Exception e) {
                e.printStackTrace();
            }

            clipboardManager.setText(obj.toString());

            if (bInstall) {
                // 存储Mhub参数
                Intent mIntent = new Intent();
                // Any null or empty account, password or doctor address ends the method without
                // starting anything or showing a message.
                if (userinfoName == null || userinfoName.equals("") || password == null || password.equals("")
                        || doctorUrl == null || doctorUrl.equals("")) {
                    return;
                } else {
                    mIntent.putExtra("username", userinfoName);
                    mIntent.putExtra("password", password);
                    mIntent.putExtra("DoctorUrl", doctorUrl);
                    mIntent.putExtra("falg", true);
                    mIntent.putExtra("startActivityName", "measure");
                    mIntent.putExtra("DoctorUrlName",
                            ToolHelp.getInstance(HealthyActivity.this).getHospitalInfo().getHospitalName());
                    mIntent.putExtra("DoctorUrlID", ToolHelp.getInstance(HealthyActivity.this).getHospitalInfo()
                            .getHospitalID());
                }
                // 若集合中存在Mhub 2，则启动Mhub2
                ComponentName comp = new ComponentName("com.calvidor.mhub2", "com.calvidor.mhub2.LoadingActivity");
                // The explicit component targets a class in the other app; if starting it throws,
                // for instance because that class does not exist there, the catch retries with an
                // alternative class name and only logs if that also fails.
                mIntent.setComponent(comp);
                try {
                    startActivity(mIntent);
                } catch (Exception e) {
                    Logcat.e(TAG, "can't start Activity:com.calvidor.mhub2.LoadingActivity");
                    ComponentName comp1 = new ComponentName("com.calvidor.mhub2", "com.calvidor.mhub.ui.main.LoadingActivity");
                    mIntent.setComponent(comp1);
                    try {
                        startActivity(mIntent);
                    } catch (Exception e1) {
                        Logcat.e(TAG, "can't start Activity:com.calvidor.mhub.ui.main.LoadingActivity");
                    }
                }

            } else {
                // 如果没安装，判断状态
                if (Util.checkSDCard()) {
                    // 如果正常，弹出提示框
                    showInstallMhubDiag(HealthyActivity.this);
                } else {
                    // 如果不正常，提示手机存储不正常
                    Tools.DisplayToast(HealthyActivity.this, getResources().getString(R.string.tips), false);
                }
            }
        }

    }

    /**
     * On the positive button the dialog closes and DOWN_MUHBAPK is posted to mhandler with the
     * context; any other button only closes it. The button at index 2 is hidden before showing.
     */
    private void showInstallMhubDiag(final Context context) {
        final DialogBox dialog = new DialogBox(this, 0);
        dialog.setTitle(getResources().getString(R.string.prompt));
        dialog.setMessage(getResources().getString(R.string.prompt_installmhub));
        dialog.getClickedState(new DialogBox.OnStateListener() {

            @Override
            public void OnClick(String clickedButton) {
                // 判断点击的按钮 ， 如果是确定 则发送下载通知
                if (clickedButton.equals("PositiveButton")) {
                    // 关闭当前Dialog
                    dialog.Close();
                    // Posting through the handler queues the update setup on the main thread, to
                    // run after this click callback has returned.
                    Message msg = Message.obtain();
                    msg.what = DOWN_MUHBAPK;
                    msg.obj = context;
                    mhandler.sendMessage(msg);
                } else {
                    // 取消下载
                    dialog.Close();
                }
            }
        });
        dialog.setBtnVisible(2, View.GONE);
        dialog.show();
    }

    /**
     * 下载入口Apk
     * 
     * @param upgradeInfo
     */
    public void DownMhubApkProgram(UpgradeEntity upgradeInfo) {
        if (upgradeInfo != null) {
            // A null entity is ignored. When fewer bytes are downloaded than the file size, the
            // upgrade dialog resumes fetching; otherwise updateSystem tries the finished package,
            // and a false result resets the downloaded size to 0 and fetches the whole file again.
            // Example: size 5000 with 5000 downloaded goes to install, with 1200 downloaded goes
            // to the dialog.
            if (upgradeInfo.getFileSize() > upgradeInfo.getDownloadedSize()) {
                SubUpgradeUtils.showUpgradeDialog(this, new NetHospitalMainActivity.UpgradeAction(), upgradeInfo,
                        mhandler, UpdateManager.getInstance(this));
            } else {
                // 升级包已经下载完成后，直接进行安装
                boolean ret = UpdateManager.getInstance(this).updateSystem(upgradeInfo);
                if (!ret) {
                    // 校验不通过，重新下载
                    upgradeInfo.setDownloadedSize(0L);
                    SubUpgradeUtils.getUpgradeFile(this, new NetHospitalMainActivity.UpgradeAction(), upgradeInfo,
                            mhandler, UpdateManager.getInstance(this));
                }
            }
        }

    }

    /**
     * Created with the activity, so it runs on the main thread and the background loader thread
     * reports back here. DOWN_MUHBAPK starts the update query, 4097 carries an entity to download
     * or install, 103 stores a new entity through SubUpgradeUtils, 104 installs a downloaded file,
     * and 4098 shows the not-found toast.
     */
    private Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 103:
                    if (mHealthUpgradeEntity != null) {
                        mHealthUpgradeEntity = null;
                    }
                    mHealthUpgradeEntity = (UpgradeEntity) msg.obj;
                    // 更新升级信息
                    SubUpgradeUtils.updateUpgradeInfo(HealthyActivity.this, mHealthUpgradeEntity);
                    break;
                case DOWN_MUHBAPK:
                    // An empty project code stops here with a long toast, before UpdateManager is
                    // set up or any thread is started.
                    if (ToolHelp.getInstance(HealthyActivity.this).getHospitalInfo().getProjectCode().equals("")) {
                        Toast.makeText(HealthyActivity.this, getResources().getString(R.string.healthy_tips_1),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Init must run before onLoading, because both act on the same shared
                    // UpdateManager instance; its last argument, 103, is one of the codes handled
                    // in this switch. onLoading then queries the server on a new thread, since
                    // network work cannot block the main thread.
                    UpdateManager.getInstance(HealthyActivity.this).Init(10,
                            getResources().getString(R.string.healthy_tips_2), "1.0.0.1", 103);
                    // 开线程
                    new Thread() {
                        @Override
                        public void run() {
                            // 请求当前应用程序在后台服务器上的最新信息
                            UpdateManager.getInstance(HealthyActivity.this).onLoading(mhandler);
                        }
                    }.start();
                    break;
                case 4098:
                    Tools.DisplayToast(HealthyActivity.this, getResources().getString(R.string.the_APK_not_found),
                            false);
                    break;
                case 104:
                    if (mHealthUpgradeEntity != null) {
                        mHealthUpgradeEntity = null;
                    }
                    if (SubUpgradeUtils.dl != null) {
                        SubUpgradeUtils.dl.dismiss();
                        SubUpgradeUtils.dl = null;
                    }
                    mHealthUpgradeEntity = (UpgradeEntity) msg.obj;
                    // 安装
                    NethospitalUtil.installApp(HealthyActivity.this, new File(mHealthUpgradeEntity.getFilePath()));
                    break;
                case 4097:
                    // Kept in mHealthUpgradeInfo and handed straight to DownMhubApkProgram, which
                    // chooses between continuing the download and installing.
                    mHealthUpgradeInfo = (UpgradeEntity) msg.obj;
                    DownMhubApkProgram(mHealthUpgradeInfo);
                    break;
                default:
                    break;

            }
        }
    };

    @Override
    protected void onDestroy() {
        Logcat.i(TAG, "onDestroy.....");
        unregisterReceiver(healthyBroadcase);
        super.onDestroy();
    }

    /**
     * Rebuilds the list only when the broadcast's HospitalID extra equals the selected hospital's
     * ID; a missing extra reads as -1. It returns early if the list view is not yet set or no
     * hospital is selected.
     */
    class HealthyBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("NetHospitalMainActivity.IdentityZip.DownOver")) {
                if (listhealthy == null) {
                    return;
                }
                if (ToolHelp.getInstance(HealthyActivity.this).getHospitalInfo() == null) {
                    return;
                }
                // Example: a broadcast for hospital 7 while hospital 12 is selected is ignored;
                // one for 12 re-runs getData, which replaces listHealthSummary and the adapter
                // together so that click positions stay aligned.
                if (intent.getIntExtra("HospitalID", -1) == ToolHelp.getInstance(HealthyActivity.this)
                        .getHospitalInfo().getHospitalID()) {
                    MySimpleAdapter adapter =
                            new MySimpleAdapter(HealthyActivity.this, getData(), R.layout.page_healthy_listitem,
                                    new String[] { "touxiang", "title" }, new int[] { R.id.healthy_item_touxiang,
                                            R.id.healthy_item_title });
                    listhealthy.setAdapter(adapter);
                }
            }
        }
    }
}
