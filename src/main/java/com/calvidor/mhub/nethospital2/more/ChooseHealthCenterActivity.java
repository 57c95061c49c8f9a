/*
 * Shows the locally stored hospital list and decides where a tap leads, based on the bind state of
 * the first stored user record. There are four outcomes. Tapping the hospital the user is already
 * bound to opens HostptialbindlistActivity. Tapping any other hospital while bound asks for
 * confirmation, then resets the user to unbound and goes to BindUserListActivity. An unbound
 * record goes to BindUserListActivity, and no record at all goes to LoadHealthCenterActivity.
 * Replies to platform function 20008 pass through mhandler, which closes the progress dialog and
 * navigates. onResume reloads the hospital and user lists that the click handlers read, and the
 * back key is turned into a quit-application prompt.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.calvidor.mhub.nethospital2.NetHospitalMainApplication;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.HospitalInfoAdapter;
import com.calvidor.mhub.nethospital2.lib.Manager.HospitalInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserLoadInfo;
import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.tcp.TcpMananger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.ui.dialog.DialogBox;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.message.MessageActivity;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.CustomDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择健康中心界面类
 */
public class ChooseHealthCenterActivity extends Activity {
    /**
     * Used both as the log tag and as the page name given to MobclickAgent.
     */
    private static final String TAG = LogConsts.TAG_PREFIX + ChooseHealthCenterActivity.class.getSimpleName();

    /**
     * Progress dialog that closeDialog dismisses whenever mhandler handles a message.
     */
    private CustomProgressDialog Mydialog;
    private ListView listChooseHealthyCare;
    private Button backBtn;
    /**
     * Reloaded on every onResume; the list click handler indexes it by the tapped row position.
     */
    private List<HospitalInfo> listhospital = null;
    private HospitalInfoAdapter adapter = null; /** 选择健康中心适配器 */

    UserInfoManager usermanager = null;
    /**
     * Bound-user records, also reloaded in onResume; only element 0 is ever read, and its
     * getiBind() value of 1 means bound.
     */
    List<UserInfo> listuser = null;
    /**
     * One-shot guard: after the first confirmed account switch, further presses of the positive
     * button in this instance do nothing.
     */
    private boolean bOK=false;
    /**
     * Start time of the current visit, set in onResume and used by onPause to record how long the
     * page was shown.
     */
    private long visittime = 0;
    private WebMananger manager = null;
    private GetUserLoginAccoutListPlatFormCallBack callback = null;
    /**
     * Hospital most recently chosen; mhandler attaches it to the intents it starts, so it must be
     * set before a 20008 reply arrives.
     */
    private HospitalInfo hospitalInfo = null;
    /**
     * Static reference to the most recently created instance; onDestroy clears it only if it still
     * points to that instance.
     */
    public static Activity activity;
    private void closeDialog()
    {
        if (Mydialog != null && Mydialog.isShowing()) {
            Mydialog.dismiss();           
        }
    }
    /**
     * Turns results into navigation on the handler's thread. what 0 carries a non-empty
     * UserLoadInfo list and opens BindUserListActivity. what 1 (list could not be parsed) and what
     * 2 (empty list) both open LoadHealthCenterActivity. Every case closes the progress dialog
     * first.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 0:
                    closeDialog();
                    // The unchecked cast holds because OnReceive only sets obj, to an
                    // ArrayList<UserLoadInfo>, when it sends what 0.
                    ArrayList<UserLoadInfo> listUserLoadInfo = (ArrayList<UserLoadInfo>) msg.obj;
                    Intent intent=new Intent(ChooseHealthCenterActivity.this, BindUserListActivity.class);
                    intent.putExtra("listUserLoadInfo", listUserLoadInfo);
                    intent.putExtra("HospitalInfo", hospitalInfo);
                    startActivity(intent);
                    break;
                case 1:
                    closeDialog();
                    Intent i = new Intent(ChooseHealthCenterActivity.this, LoadHealthCenterActivity.class);//获取就去登录界面
                    i.putExtra("HospitalInfo", hospitalInfo);
                    startActivity(i);
                    break;
                case 2:
                    closeDialog();
                    Intent it = new Intent(ChooseHealthCenterActivity.this, LoadHealthCenterActivity.class);//获取不到去登录界面
                    it.putExtra("HospitalInfo", hospitalInfo);
                    startActivity(it);
                    break;
                default:
                    closeDialog();
                    break;
            }

        };
    };
    /**
     * Handles platform replies; only funcCode 20008 is acted on, and all other replies and the
     * send/message events are ignored.
     */
    private class GetUserLoginAccoutListPlatFormCallBack implements IPlatFormCallBack
    {

        @Override
        public void OnReceive(int bizCode, int sendIndex, int funcCode,
            int subCmd, byte[] recvData) {
            if (funcCode==20008)
            {
                ArrayList<UserLoadInfo> listUserLoadInfo = NethospitalUtil.parseJsonUserLoadInfo(recvData);
                // Example: a parsed list of 3 entries sends what 0 with the list; 0 entries sends
                // what 2; a null parse result sends what 1.
                if (null != listUserLoadInfo && listUserLoadInfo.size()>0) {
                    Message message= mhandler.obtainMessage();
                    message.what = 0;
                    message.obj = listUserLoadInfo;
                    message.sendToTarget();
                    Logger.i(TAG, "0--获取20008切换账户接口成功");
                }else if (null!=listUserLoadInfo && listUserLoadInfo.size()==0) {
                    Message message= mhandler.obtainMessage();
                    message.what = 2;
                    message.sendToTarget();
                }else {
                    mhandler.sendEmptyMessage(1);
                    Logger.i(TAG, "1--获取20008切换账户接口失败");
                }
            }
        }

        @Override
        public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
        }

        @Override
        public void OnMessage() {
            
        }
    }
    /*------------------------------------生命周期--------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_choosehealthcare);

        ((NetHospitalBaseApplication) getApplication()).addActivity(this);
        Mydialog = new CustomProgressDialog(this,R.style.loading_dialog);
        activity = this;
        listChooseHealthyCare = (ListView) this
                .findViewById(R.id.list_choosehealthcare);
        backBtn = (Button) findViewById(R.id.choosehealthcare_page_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the application handler exists and the first user record is bound, message 0
                // is sent to that handler before finishing. listuser is non-null here because
                // onResume runs before any click can arrive.
                if (((NetHospitalMainApplication)getApplication()).getHandler() != null && listuser.size()!=0) {
                    if (listuser.get(0).getiBind() == 1) {//绑定近户
                        if (((NetHospitalMainApplication)getApplication()).getHandler() != null) {
                            ((NetHospitalMainApplication)getApplication()).getHandler().sendEmptyMessage(0);
                        }
                    }
                }
                finish();
            }

        });

    }
    @Override
    protected void onResume() {
        /** 统计时长、页面名称 */
        super.onResume();
        MobclickAgent.onPageStart(TAG); // 统计页面
        MobclickAgent.onResume(this);
        visittime = System.currentTimeMillis();
        Logger.i(TAG,"  onResume()开始时间" + visittime );
        MessageActivity.removeCallNotification();
        // Reloading on each resume makes changes made by screens opened from here, such as an
        // account switch, show up on return.
        HospitalInfoManager hospitalmanager = new HospitalInfoManager(this);
        listhospital = hospitalmanager.getHospiatlInfo();
        adapter = new HospitalInfoAdapter(this, listhospital);
        usermanager = new UserInfoManager(this);
        listuser = usermanager.getUserInfoByBindUser();
        // Gives the adapter the bound hospital ID, or 0 when the record is unbound. With no user
        // record, setHospitalId is not called.
        if (listuser.size() != 0) {
            if (listuser.get(0).getiBind() == 1){
                //绑定某一医院，则显示以前所绑定的医院ID
                int hospitalid = listuser.get(0).getiHospitalID();
                adapter.setHospitalId(hospitalid);
            }else {
                adapter.setHospitalId(0);
            }
            adapter.notifyDataSetChanged();
        }
        listChooseHealthyCare.setAdapter(adapter);
        listChooseHealthyCare
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {//绑定与未绑定
                        if (listuser.size() != 0) {
                            int iBind = listuser.get(0).getiBind();
                            if(iBind == 1 && listhospital.get(position).getHospitalID() ==  listuser.get(0).getiHospitalID())//绑定近户列表
                            {
                                Intent intent = new Intent( ChooseHealthCenterActivity.this,HostptialbindlistActivity.class);
                                intent.putExtra("HospitalInfo", listhospital.get(position));
                                startActivity(intent);
                            }else if (iBind == 1
                                    && listhospital.get(position).getHospitalID() != listuser.get(0).getiHospitalID()) // 切换账户
                            {
                                // Looks up the currently bound hospital's name for the dialog
                                // text. get(0) requires that hospitalmanager returns at least one
                                // entry for that ID.
                                String HospiatlName = hospitalmanager.getHospiatlInfo(listuser.get(0).getiHospitalID()).get(0).getHospitalName();
                                ShowBindDlg(HospiatlName,listhospital.get(position));
                            }else {
                                hospitalInfo = listhospital.get(position);
                                Intent it = new Intent(ChooseHealthCenterActivity.this, BindUserListActivity.class);
                                it.putExtra("HospitalInfo", hospitalInfo);
                                startActivity(it);
                            }
                        }else {
                            hospitalInfo = listhospital.get(position);
                            Intent it = new Intent(ChooseHealthCenterActivity.this, LoadHealthCenterActivity.class);
                            it.putExtra("HospitalInfo", hospitalInfo);
                            startActivity(it);
                        }

                    }
                });

    }
    /**
     * 发送20008切换账户接口
     *
     * @param BindingAccount
     * @param HospitalId
     *
     */
    private void sendCheckVerification(final String BindingAccount, final int HospitalId) {
        // Without a network, only Tools.isCheckoutNetwork is called. Otherwise the payload is
        // built immediately and the send is posted to mhandler's queue, using the same function
        // code 20008 that the callback filters on.
        boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(this);
        /** 检测网络 **/
        if (!Check_ActiveNetworkInfo) {
            Tools.isCheckoutNetwork(this,
                    Check_ActiveNetworkInfo);
        } else {
            final byte[] data = getBindUserListBuildJsonParam(BindingAccount,
                    HospitalId);
        mhandler.post(new Runnable() {
            @Override
            public void run() {
                manager.send(-1, 0, 20008, 0, data);
            }

        });
      }
    }

    /**
     * 封装参数
     *
     * @return
     */
    public byte[] getBindUserListBuildJsonParam(String BindingAccount, int HospitalId) {
        // Returns null if a JSONException occurs while filling the object.
        byte[] bs = null;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("BindingAccount", BindingAccount);
            jsonObj.put("HospitalId", HospitalId);
            // Example: account "A" and hospital 12 give the JSON text
            // {"BindingAccount":"A","HospitalId":12} before NethospitalUtil encodes it to bytes.
            bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bs;
    }

    /**
     * 返回键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = false;
        // Returning true consumes the back key, so the default finish does not run; the quit
        // dialog is shown instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showCloseDiag();
            b = true;
        } else {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    private void showCloseDiag() {
        final DialogBox s = new DialogBox(this, 0);
        s.setTitle(this.getResources().getString(R.string.pf_quit));
        s.setMessage(this.getResources().getString(R.string.exit_system));
        s.getClickedState(new DialogBox.OnStateListener() {
            @Override
            public void OnClick(String clickedbutton) {

                // DialogBox reports which button was pressed by name; any value other than
                // "PositiveButton" just closes the box.
                if (clickedbutton
                        .equals("PositiveButton")) {
                    // Broadcast with this action before quitting, so receivers registered for it
                    // can close the TCP side. After that the activity finishes, the application
                    // exits, and MobclickAgent is told the process is being killed.
                    String ActionName = "MessageActivity.MsgBroadCastReceiver.TCPClose";
                    Intent msgIntent = new Intent(ActionName);
                    sendBroadcast(msgIntent);
                    finish();
                    ((NetHospitalBaseApplication) getApplication()).exit(null);
                    MobclickAgent.onKillProcess(ChooseHealthCenterActivity.this);
                } else {
                    s.Close();
                }
            }
        });
        // Hides the box's button number 2, leaving only the other buttons.
        s.setBtnVisible(2,
                android.view.View.GONE);
        s.show();
    }

    /**
     * Records the visit from visittime to now under this page's name and path. Both screen states
     * make the same pageRecondMethod call and differ only in the log line.
     */
    protected void onPause(){
        Logger.i(TAG,"  onPause()" );
        long currentTime = System.currentTimeMillis();
        if (Tools.isScreenOn(this)) {
            Tools.pageRecondMethod(this, visittime, currentTime, getResources().getString(R.string.select_the_network_health_care_center), "//app/more/ChooseHealthCenter");

        }else {
            Logger.i(TAG,"屏幕是黑屏的时候；直接添加到数据库,去掉黑屏的统计时间" );
            Tools.pageRecondMethod(this, visittime, currentTime, getResources().getString(R.string.select_the_network_health_care_center), "//app/more/ChooseHealthCenter");
        }
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    };
    @Override
    protected void onDestroy() {
        if (manager != null) {
            manager.stop();
        }
        // A newer instance may already have replaced the static reference, so it is cleared only
        // when it still refers to this one.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }
    /**
     * 切换账户提示框
     * @param HospiatlName
     * @param stHospital 选择的医院
     */
    public void ShowBindDlg(String HospiatlName,final HospitalInfo stHospital)
    {
        CustomDialog.Builder dialog = new CustomDialog.Builder(this);
        // Inserts the currently bound hospital's name into the confirmation text resource.
        String MsgContext = String.format(this.getResources().getString(R.string.per_isswitch_two), HospiatlName);
        dialog.setMessage(MsgContext);
        dialog.setPositiveButton(2131296259,
                         new android.content.DialogInterface.OnClickListener() {

                             @Override
                             public void onClick(
                                 android.content.DialogInterface dialog,
                                 int which) {
                            // Runs the switch only once per instance, even if the dialog is
                            // confirmed again later.
                            if (bOK==false) {
                                bOK = true;
                                UserInfoManager usermanager = new UserInfoManager(ChooseHealthCenterActivity.this);
                                String systemID = ToolHelp.getInstance(ChooseHealthCenterActivity.this).getPhoneNum();
                                // Record keyed by the device's phone number with bind fields set
                                // to 0, empty, null or -1. Saving it through updateUserInfo
                                // overwrites the stored user as unbound.
                                UserInfo stUserInfo = new UserInfo(systemID
                                    , 1, 0, 0, 0, "", "", "", 0, null, "", ""
                                    , "", "", "", "", -1, "", "", "", "");
                                usermanager.updateUserInfo(stUserInfo);//物理切换成未绑定状态
                                // Clears the cached hospital, user and server information and
                                // stops the TCP connection, if any, before opening
                                // BindUserListActivity for the newly chosen hospital.
                                ToolHelp.getInstance(ChooseHealthCenterActivity.this).setHospitalInfo(null);
                                ToolHelp.getInstance(ChooseHealthCenterActivity.this).setUserInfo(null);
                                ToolHelp.getInstance(ChooseHealthCenterActivity.this).setServerInfo(null);
                                if (TcpMananger.getInstance() != null) {
                                    TcpMananger.getInstance().stop();
                                }
                                dialog.dismiss();
                                hospitalInfo = stHospital;
                                Intent it = new Intent(ChooseHealthCenterActivity.this, BindUserListActivity.class);
                                it.putExtra("HospitalInfo", hospitalInfo);
                                startActivity(it);
                            }

                             }
                         });

         dialog.setNegativeButton(R.string.cancel,
                         new android.content.DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog,
                                                 int which) {
                                 dialog.cancel();
                             }
                         });
         dialog.create().show();
    }

}
