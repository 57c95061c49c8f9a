/*
 * Shows the signed-in user's phone number, member account and name, and lets them switch accounts
 * after a confirmation dialog. Confirming wipes the stored user, hospital and server state, then
 * hands over to LoadHealthCenterActivity. A WebMananger is started in onCreate with a callback.
 * Replies for function code 20008 are turned into mhandler messages 0, 1 or 2, and each message
 * opens either BindUserListActivity or LoadHealthCenterActivity. onResume and onPause time the
 * visit for page records and analytics, and onDestroy stops the manager.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.tcp.TcpMananger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.message.MessageActivity;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.CustomDialog;
import com.calvidor.mhub.nethospital2.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HostptialbindlistActivity extends Activity {
    /**
     * Read from the "HospitalInfo" intent extra and passed on to each activity this screen opens;
     * may be null when the extra is absent.
     */
    private HospitalInfo hospitalInfo = null;
    private TextView bind_title;
    private TextView bind_phonenum;
    private TextView load_account;
    private TextView load_name;
    private boolean bDlgOK = false;
    private Button btn_switchover;
    private TitleBar mTitleBar;
    /**
     * Start of the current visit in milliseconds, set in onResume and read in onPause as the start
     * of the recorded interval.
     */
    private long visittime = 0;
    private final static String CleanEditext = "clean.EdittextBroadCastReceiver";
    private static final String TAG = "HostptialbindlistActivity";
    private WebMananger manager = null;
    private GetUserLoginAccoutListPlatFormCallBack callback = null;
    /**
     * Backed by the "UserLoadInfo_Pre" file; the switch-account handler resets its "account",
     * "HospitalID" and "isSave" entries.
     */
    private SharedPreferences preferences = null;
    /**
     * Only dismissed here, through closeDialog, when a reply message is handled.
     */
    private CustomProgressDialog Mydialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);
        setContentView(R.layout.page_hostptialbindlist);
        Mydialog = new CustomProgressDialog(this,R.style.loading_dialog);
        preferences =
                this.getSharedPreferences(
                        "UserLoadInfo_Pre", 0);
        callback = new GetUserLoginAccoutListPlatFormCallBack();
        // The callback is created before the manager so replies can be delivered from the moment
        // start() runs; the manager is stopped in onDestroy.
        manager = new WebMananger(false, callback);
        manager.start();
        hospitalInfo =
                (HospitalInfo) getIntent().getParcelableExtra("HospitalInfo");
        if (hospitalInfo != null) {
            initTitleBar(getResources().getString(
                    R.string.more_myaccount));
        } else {
            initTitleBar(getResources().getString(
                    R.string.more_myaccount));
        }
        bind_title = (TextView) findViewById(R.id.bind_title);
        bind_phonenum = (TextView) findViewById(R.id.bind_phonenum);
        load_account = (TextView) findViewById(R.id.load_account);
        load_name = (TextView) findViewById(R.id.load_name);
        btn_switchover = (Button) findViewById(R.id.btn_switchover);
        // The phone number is shown whether or not user info exists.
        bind_phonenum.setText(ToolHelp.getInstance(this)
                .getPhoneNum());
        // Without stored user info the account and name views keep whatever text the layout gives
        // them.
        if(ToolHelp.getInstance(this).getUserInfo()!=null)
        load_account.setText(ToolHelp.getInstance(this).getUserInfo()
                .getStrMemberAccount());
        if(ToolHelp.getInstance(this).getUserInfo()!=null)
        load_name.setText(ToolHelp.getInstance(this).getUserInfo()
                .getMemberName());
        btn_switchover.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CustomDialog.Builder dialog = new CustomDialog.Builder(HostptialbindlistActivity.this);
                dialog.setMessage(R.string.per_isswitch);
                dialog.setPositiveButton(2131296259, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the dialog before clearing state, so it is not left showing when
                        // this activity finishes.
                        dialog.cancel();
                        UserInfoManager usermanager = new UserInfoManager(HostptialbindlistActivity.this);
                        // Builds a record holding only the current phone number plus fixed
                        // placeholder values, which overwrites the stored user record.
                        UserInfo stUserInfo=new UserInfo(ToolHelp.getInstance(HostptialbindlistActivity.this)
                                .getPhoneNum(),1,0,0,0,
                            "",
                            "",
                            "",
                            0,
                            null,
                           "",
                            "",
                            "",
                            "",
                            "",
                           "",-1,"","","","");
                        usermanager.updateUserInfo(stUserInfo);//清除本地之前的用户账号
                        // Putting a null string removes the "account" key from the preferences.
                        preferences.edit().putString("account", null).commit();
                        preferences
                                .edit()
                                .putInt("HospitalID", 0)
                                .commit();
                        preferences.edit().putInt("isSave", 0).commit();
                        // The in-memory hospital, user and server info are cleared too, so later
                        // reads through ToolHelp see no account.
                        ToolHelp.getInstance(HostptialbindlistActivity.this).setHospitalInfo(null);
                        ToolHelp.getInstance(HostptialbindlistActivity.this).setUserInfo(null);
                        ToolHelp.getInstance(HostptialbindlistActivity.this).setServerInfo(null);
                        // Overwrites the value saveUrl keeps for 103 with an empty string.
                        NethospitalUtil.saveUrl(HostptialbindlistActivity.this,
                                103, "");
                        // getInstance can return null, so stop is called only when a TCP manager
                        // exists.
                        if(TcpMananger.getInstance()!=null) {
                            TcpMananger.getInstance().stop();
                        }
                        Intent it = new Intent(HostptialbindlistActivity.this, LoadHealthCenterActivity.class);
                        // With CLEAR_TOP, if LoadHealthCenterActivity is already in the task, the
                        // activities above it are closed.
                        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        it.putExtra("HospitalInfo",
                                hospitalInfo);
                        startActivity(it);
                        finish();
                    }
                });
                dialog.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                dialog.create().show();
            }
        });
    }

    /**
     * 请求当前已绑定的账户列表
     */
    private void sendCheckVerification(String BindingAccount, int HospitalId) {
        // When no network is available, Tools.isCheckoutNetwork handles the notice and no request
        // is sent.
        boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(HostptialbindlistActivity.this);
        if (!Check_ActiveNetworkInfo) {
            Tools.isCheckoutNetwork(HostptialbindlistActivity.this, Check_ActiveNetworkInfo);
            return;
        } else {
            // Built before posting and kept final so the Runnable can capture it; it is null if
            // building the JSON failed.
            final byte[] data = getBindUserListBuildJsonParam(BindingAccount, HospitalId);
            mhandler.post(new Runnable() {
                @Override
                public void run() {
                    // Function code 20008 is the same code OnReceive matches to pick out the
                    // reply.
                    manager.send(-1, 0,
                            20008, 0, data);
                }
            });

        }
    }

    /**
     * Builds {"BindingAccount": account, "HospitalId": id} and converts it with buildJsonDatabyte.
     * For example, "abc" and 5 give {"BindingAccount":"abc","HospitalId":5}. A null account leaves
     * that key out, because org.json removes a key put with null. Returns null when a
     * JSONException is caught.
     */
    public byte[] getBindUserListBuildJsonParam(String BindingAccount, int HospitalId) {
        JSONObject jsonObj = new JSONObject();
        byte[] bs = null;
        try {
            jsonObj.put("BindingAccount",
                    BindingAccount);
            jsonObj.put("HospitalId", HospitalId);
            bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return bs;
    }

    /**
     * Receives manager events and turns the 20008 reply into mhandler messages, so navigation runs
     * on the handler's thread.
     */
    private class GetUserLoginAccoutListPlatFormCallBack implements IPlatFormCallBack {
        @Override
        public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {

        }

        @Override
        public void OnMessage() {

        }

        @Override
        public void OnReceive(int bizCode, int sendIndex, int funcCode,
                              int subCmd, byte[] recvData) {
            // Replies for any other function code are ignored.
            if (funcCode == 20008) {
                ArrayList<UserLoadInfo> listUserLoadInfo = NethospitalUtil
                        .parseJsonUserLoadInfo(recvData);
                // A non-empty list is sent as message 0 with the list attached. An empty list
                // becomes message 2. A null result, meaning parsing failed, becomes message 1.
                if (listUserLoadInfo != null && listUserLoadInfo.size() > 0) {
                    Message message = mhandler.obtainMessage();
                    message.what = 0;
                    message.obj=listUserLoadInfo;
                    message.sendToTarget();
                    Logger.i(TAG,"0--获取20008切换账户接口成功");
                } else if (listUserLoadInfo != null
                        && listUserLoadInfo.size() == 0) {
                    Message message = mhandler.obtainMessage();
                    message.what = 2;
                    message.sendToTarget();
                } else {
                    mhandler.sendEmptyMessage(1);
                    Logger.i(TAG,"1--获取20008切换账户接口失败");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // Marks the visit start before the page records are written in onPause.
        visittime = System.currentTimeMillis();
        Logger.i(TAG,"  onResume()开始时间" + visittime);
        MessageActivity.removeCallNotification();
        super.onResume();
        MobclickAgent.onPageStart("HostptialbindlistActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        Logger.i(TAG,"  onPause()");
        // End of the visit. The interval from visittime to now is recorded with the hospital name
        // and page path, and nothing is recorded when hospitalInfo is null.
        long currentTime = System.currentTimeMillis();
        //如果是黑屏(如果是灭屏的状态下还在计时，在屏幕解锁后会把灭屏的时间也统计进去，故通过该判断，去掉灭屏的时候的时间统计)
        if (Tools.isScreenOn(this)) {
            // 所有更多页面
            if (hospitalInfo != null) {
                Tools.pageRecondMethod(HostptialbindlistActivity.this, visittime, currentTime, hospitalInfo.getHospitalName(),"//app/more/ChooseHealthCenter/Hostptialbindlist");
            }
        } else {
            Logger.i(TAG,"屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间");
            if (hospitalInfo != null) {
                Tools.pageRecondMethod(HostptialbindlistActivity.this, visittime, currentTime, hospitalInfo.getHospitalName(),"//app/more/ChooseHealthCenter/Hostptialbindlist");
            }
        }
        super.onPause();
        MobclickAgent.onPageEnd("HostptialbindlistActivity");
        MobclickAgent.onPause(this);
    }

    /**
     * Null-safe, and dismisses only a dialog that is showing.
     */
    private void closeDialog() {
        if (Mydialog != null) {
            if (Mydialog.isShowing()) {
                Mydialog.dismiss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping the manager ends callback delivery once the activity is gone.
        if (manager != null) {
            manager.stop();
        }
        super.onDestroy();
    }

    /**
     * Created as a field during construction, so it is bound to the main thread's looper. Message
     * 0 carries the account list. Message 1 means parsing failed, and message 2 means the list was
     * empty.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    closeDialog();
                    // The list comes from the callback as msg.obj. It is forwarded as the
                    // "listUserLoadInfo" extra together with hospitalInfo.
                    ArrayList<UserLoadInfo> listUserLoadInfo = (ArrayList<UserLoadInfo>)msg.obj;
                    Intent it = new Intent(HostptialbindlistActivity.this, BindUserListActivity.class);
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    it.putExtra("listUserLoadInfo", listUserLoadInfo);
                    it.putExtra("HospitalInfo", hospitalInfo);
                    startActivity(it);
                    // Finishing here removes this screen, so back from BindUserListActivity does
                    // not return to it.
                    finish();
                    break;
                // This screen is not finished on this path, so back returns to it from
                // LoadHealthCenterActivity.
                case 1:
                    closeDialog();
                    Intent i = new Intent(HostptialbindlistActivity.this, LoadHealthCenterActivity.class);
                    i.putExtra("HospitalInfo", hospitalInfo);
                    startActivity(i);
                    break;
                // An empty account list also sends the user to LoadHealthCenterActivity with the
                // current hospital info.
                case 2:
                    closeDialog();
                    Intent intent = new Intent(HostptialbindlistActivity.this, LoadHealthCenterActivity.class);
                    intent.putExtra("HospitalInfo", hospitalInfo);
                    startActivity(intent);
                default:
                    closeDialog();
                    break;
            }
        }
    };


    /**
     * Must run after setContentView, because it looks up the title bar view by id.
     */
    protected void initTitleBar(String title) {
        mTitleBar = (TitleBar) findViewById(R.id.bind_titlebar);
        mTitleBar
                .setTitleBarBackground(R.drawable.ic_title_background_myspace);
        // 左按钮
        mTitleBar.setButtonLeft(0, "", R.drawable.ic_back_white);
        // 右按钮
        mTitleBar.setButtonRight(4, "",
                R.drawable.btn_style_backmessage);
        // The left button only finishes this activity, and no state is changed.
        mTitleBar.mButtonLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setTextViewCenter(title);
        mTitleBar.setTextColorViewCenter(-1);
    }
}
