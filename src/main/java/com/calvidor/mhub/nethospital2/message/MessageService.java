/*
 * Runs a background service that keeps a TCP push connection open, authenticates on it, asks for
 * message summaries for each menu function, and alerts the user to incoming messages.
 * onStartCommand resolves the current user, hospital and server from shared preferences, local
 * managers or the ToolHelp singleton, then stops and restarts the connection. MsgTcpCallback
 * drives the rest: a connect callback sends the authentication packet, and onReceived branches on
 * the packet type to handle the auth reply, single pushes, summary query replies and friend-circle
 * notices. The auth reply starts the heartbeat timer and sends the summary queries, and the first
 * query reply schedules a delayed refresh through mHandler. The callbacks read userinfo,
 * hospitalInfo and serverInfo, so onStartCommand must set them before the connection reports in.
 */
package com.calvidor.mhub.nethospital2.message;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.calvidor.mhub.nethospital2.LoadActivity;
import com.calvidor.mhub.nethospital2.NetHospitalMainActivity;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.HospitalInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.MsgSummaryManager;
import com.calvidor.mhub.nethospital2.lib.Manager.ServiceInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.bean.FunctionItem;
import com.calvidor.mhub.nethospital2.lib.bean.FunctionMsgTypes;
import com.calvidor.mhub.nethospital2.lib.bean.HospitalInfo;
import com.calvidor.mhub.nethospital2.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital2.lib.bean.ServerInfo;
import com.calvidor.mhub.nethospital2.lib.bean.UserInfo;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.msg.MsgPacket;
import com.calvidor.mhub.nethospital2.lib.msg.MsgParser;
import com.calvidor.mhub.nethospital2.lib.tcp.ITcpCallback;
import com.calvidor.mhub.nethospital2.lib.tcp.TcpMananger;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.util.FriendsMsg;
import com.calvidor.mhub.nethospital2.util.GetVerSingleton;
import com.calvidor.mhub.nethospital2.util.HandleBeforeMsgPerefer;
import com.calvidor.mhub.nethospital2.util.NetHospitalMessageManager;
import com.calvidor.mhub.nethospital2.util.ShortCutUtils2;
import com.calvidor.mhub.nethospital2.util.Tools;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends Service {
    private static final String TAG = "MessageService";
    // 消息广播 常量
    public static final String RCVMSG_ACTION = "MessageService.RcvMsg";
    public static final String MSG_TYPE = "msgtype";
    private static final String PUSH_ACTION = "physicalexam.push.action";
    /**
     * Taken from the TcpMananger singleton in StartMessageServic and set to null in
     * StopMessageServic; the heartbeat task and the connect callback test it for null before use.
     */
    public TcpMananger tcpManager = null;// 消息推送管理类 tcp
    private MsgTcpCallback callback; // 消息推送管理类回调
    private sendHeartTimerTask sendheartTask; // 发送心跳包任务
    private MsgSummaryManager manager = null; // 摘要信息管理类
    private PendingIntent messagePendingIntent = null; // 通知类
    private Vibrator vibrator = null; // 手机震动
    private Notification messageNotification = null; // 通知消息实例
    private static NotificationManager messageNotificatioManager = null; // 通知消息管理类
    /**
     * Static, so the counter keeps rising across service instances; CallNotification posts under
     * this id and then increments it.
     */
    private static int messageNotificationID = 1000; // 通知消息ID
    private UserInfo userinfo = null; // 当前用户
    private HospitalInfo hospitalInfo = null; // 当前医院
    ServerInfo serverInfo = null; // 连接信息
    private ServiceInfoManager serverInfoManager = null; // 连接信息管理类
    private HospitalInfoManager hospitalinfoManager = null; // 当前医院管理类
    private SharedPreferences sharedPreferences = null; // 配置文件
    int HospitalID; // 当前医院id
    UserInfoManager usermanager = null; // 当前用户管理类
    private List<FunctionMsgTypes> FunctionMsgTypesList = null; // 每一项item对应的消息类型
    List<FunctionItem> funs = null; // 菜单项
    /**
     * Keyed by the decimal string of a function's message type value, or of the OR of its values
     * when it has several; replaced on every connect callback.
     */
    HashMap<String, MsgSummary> MsgSummaryMap = new HashMap<String, MsgSummary>(); // 每一项功能对应摘要集合
    List<MsgSummary> listMsgSummaryDoctor = null; // 查询所有医生的最大时间
    List<MsgSummary> listMsgSummaryOrgId = null; // 查询所有医院的最大时间
    /**
     * Cleared after the first summary query reply, so only that reply schedules the delayed
     * refresh through mHandler.
     */
    private boolean isFirst = true;// 是否第一次进入 ，用于延时进入菜单界面，获取当前版本，处理之前旧版本的未读消息处理

    /**
     * Binding is not supported, so the service only runs through startService and onStartCommand.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate() {
        Logger.i(TAG, "服务的初始化工作！......");
        // The managers, preferences and the shared Notification instance are created once here and
        // reused by every later start command and callback.
        messageNotificatioManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        messageNotification = new Notification();
        manager = new MsgSummaryManager(this);
        serverInfoManager = new ServiceInfoManager(this);
        hospitalinfoManager = new HospitalInfoManager(this);
        // MODE_PRIVATE is zero, so the OR only adds MODE_MULTI_PROCESS, which on the platforms
        // that honour it rereads values that another process has written.
        sharedPreferences = getSharedPreferences("MessageServiceByInfo", MODE_MULTI_PROCESS | MODE_PRIVATE);
        usermanager = new UserInfoManager(this);
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        String xmlFilePath = NethospitalUtil.getParseXmlPath(this, "AppSettings", "doctoradvise.xml");
        // funs may be null or empty; the auth reply handler checks for that before it loops, and
        // the connect callback passes it as it stands to getMsgTypeMaxTime.
        funs = NethospitalUtil.getDoctorAdviseGridXmlParse(this, xmlFilePath);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i(TAG, "onStartCommand  方法执行    .........");
        // With no stored PatientID the lookup runs with 0; when it returns nothing the user comes
        // from the ToolHelp singleton.
        int patientID = sharedPreferences.getInt("PatientID", 0); // 返回默认的0
        List<UserInfo> listuser = usermanager.getUserInfoByiUserID(patientID);
        if (listuser == null || listuser.size() == 0) {
            Logger.i(TAG, "userinfo 为空 再从单例获取一遍    .........");
            userinfo = ToolHelp.getInstance(this).getUserInfo();
        } else {
            userinfo = listuser.get(0);
        }

        // The local variable shadows the HospitalID field, so the id worked out here never reaches
        // the field.
        int HospitalID = sharedPreferences.getInt("HospitalID", 0); // 返回默认的0
        List<HospitalInfo> hospitalInfoList = null;

        // With no stored hospital id, the id of the hospital in ToolHelp is used.
        if (HospitalID == 0) {
            Logger.i(TAG, "  绑定的医院id 为空 再从单例获取一遍    .........");
            // The singleton's hospital info must be non-null here, because getHospitalID is called
            // on it without a check.
            HospitalInfo ho = ToolHelp.getInstance(this).getHospitalInfo();
            HospitalID = ho.getHospitalID();
        }
        // If the id is still 0, nothing below runs: the existing connection, if any, is left
        // untouched and hospitalInfo keeps its previous value.
        if (HospitalID != 0) {
            hospitalInfoList = hospitalinfoManager.getHospiatlInfo(HospitalID);
            if (hospitalInfoList == null || hospitalInfoList.size() == 0) {
                Logger.i(TAG, "hospitalInfo 为空 再从单例获取一遍    .........");
                hospitalInfo = ToolHelp.getInstance(this).getHospitalInfo();
            } else {
                hospitalInfo = hospitalInfoList.get(0);

            }
            // Looks the server up by the id of whichever hospitalInfo was chosen above, which for
            // the singleton fallback can differ from HospitalID.
            serverInfo = serverInfoManager.getServiceInfo(hospitalInfo.getHospitalID());
            if (serverInfo == null) {
                Logger.i(TAG, "serverInfo 为空 再从单例获取一遍    .........");
                serverInfo = ToolHelp.getInstance(this).getServerInfo();
            }
            // 停止tcp连接
            StopMessageServic();
            // 重新连接
            StartMessageServic();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 收消息提醒 程序在后台 相关处理
     *
     * @param tickerText
     * @param Description
     * @param stMsgSummary
     * @param type 1.进入LoadActivity 2.进入主页面
     */

    @SuppressLint("InlinedApi")
    private void CallNotification(String tickerText, String Description, MsgSummary stMsgSummary, int type) {
        // Only types 1 and 2 produce an Intent, and every caller here passes one of them; the
        // shared messageNotification object is changed in place and then replaced by the built
        // one.
        Logger.i(TAG, "发送通知" + messageNotificationID);

        messageNotification.icon = R.drawable.xys_ico; // 消息在通知栏的图标
        messageNotification.tickerText = tickerText; // 到来的消息内容
        // defaults and flags are ORed into the shared instance, so these bits build up across
        // calls and are never cleared.
        messageNotification.defaults |= Notification.DEFAULT_VIBRATE;
        messageNotification.defaults |= Notification.DEFAULT_SOUND;
        messageNotification.vibrate = new long[]{100, 550, 100, 500};
        messageNotification.when = System.currentTimeMillis(); // 消息时间
        // Opaque green LED that is lit for 300 ms and dark for 1000 ms, shown because
        // FLAG_SHOW_LIGHTS is set below.
        messageNotification.ledARGB = 0xFF00FF00;
        messageNotification.ledOffMS = 1000;
        messageNotification.ledOnMS = 300;
        messageNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent messageIntent = null;
        // 如果程序退出 页面进入引导页面 程序在运行 进入主页面
        if (type == 1) { // 程序退出 页面进入引导页面
            // 进入LoadActivity
            messageIntent = new Intent(this, LoadActivity.class);

        } else if (type == 2) { // 程序在运行 进入主页面
            messageIntent = new Intent(this, NetHospitalMainActivity.class);
        }
        // Clears the activities above the target so that tapping the notification brings the user
        // to a fresh LoadActivity or main screen.
        messageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, which is updated to the latest Intent on each call.
        messagePendingIntent = PendingIntent.getActivity(this, 0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        messageNotification.contentIntent = messagePendingIntent;

        // recoverBuilder rebuilds a Notification.Builder from the legacy fields set above (API 24
        // and later), then adds the title and text; the result replaces the shared field for the
        // next call.
        messageNotification = Notification.Builder.recoverBuilder(this, messageNotification).setContentTitle("新消息" + tickerText).setContentText(Description).build();

        /********************************************************************/
        /* 通知栏小数字功能 */
        /********************************************************************/
        if (ShortCutUtils2.isXiaomiUI6()) {
            try {
                // The unread count is attached through reflection on a vendor notification class;
                // any exception is caught and printed, and the notification is still posted
                // without the count.
                Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
                Object miuiNotification = miuiNotificationClass.newInstance();
                Field field = miuiNotification.getClass().getDeclaredField("messageCount");
                field.setAccessible(true);
                MsgSummaryManager mm = new MsgSummaryManager(this);
                // Counts unread summaries for the current hospital and user, which includes a push
                // saved just before this call if it was not marked read.
                long nNumber = mm.countMsgSummaryNotRead(hospitalInfo.getHospitalID(), userinfo.getiUserID());
                // Clamps the badge to the range 0 to 99; for example 150 unread shows 99 and 0
                // unread shows 0.
                if (nNumber < 1) {
                    nNumber = 0;
                } else if (nNumber > 99) {
                    nNumber = 99;
                }

                field.set(miuiNotification, (int) nNumber);
                field = messageNotification.getClass().getField("extraNotification");
                field.setAccessible(true);
                field.set(messageNotification, miuiNotification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /********************************************************************/

        messageNotificatioManager.notify(messageNotificationID, messageNotification);// 每条消息都用一个不同的id
        messageNotificatioManager.cancel((messageNotificationID - 1));// 上一条消息取消掉
        messageNotificationID++;
    }

    /**
     * 消息到来 给自己发送一个广播 加速处理 请求html 前台html执行
     */
    private void broadcastRcvMessage() {
        // Carries no extras, so receivers only learn that new data has arrived and must reload it
        // themselves.
        Intent msgIntent = new Intent(RCVMSG_ACTION);
        sendBroadcast(msgIntent);
    }

    /**
     * 收推送消息 声音 震动处理
     */
    private void callSoundAndVibrate() {
        // The first value is the delay before vibrating, and the rest alternate on and off in
        // milliseconds (50 on, 50 off, 100 on, 50 off); -1 plays the pattern once without
        // repeating.
        vibrator.vibrate(new long[]{1000, 50, 50, 100, 50}, -1);
        // 手机默认的音频也可以播放，也属于id的一种
        NotificationManager manger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.defaults = Notification.DEFAULT_SOUND;
        // Uses fixed id 1, outside the range of 1000 and up used by CallNotification, so each call
        // reposts the same entry and does not clear message notifications.
        manger.notify(1, notification);// 为1的时候放的是默认的声音。

    }

    /**
     * 开启tcp 连接
     */
    public void StartMessageServic() {
        // With no server info nothing connects, and tcpManager keeps its current value, which is
        // null right after StopMessageServic.
        if (serverInfo != null) {
            String logData = "StartMessageServic ip = " + serverInfo.getIpAddress() + ",port =" + serverInfo.getPort();
            Logcat.i(TAG, logData);
            tcpManager = TcpMananger.getInstance(); // 获得单例
            // The callback is created once and reused across restarts, so every connection reports
            // to the same MsgTcpCallback.
            if (callback == null) // 消息回调
                callback = new MsgTcpCallback();
            tcpManager.init(MessageService.this, serverInfo.getIpAddress(), serverInfo.getPort(), 1000, callback);
            Logcat.i(TAG, "tcp服务信息:" + serverInfo.toString());
            Logcat.i(TAG, "开启tcp服务:" + logData);
        } else {
            Logcat.i(TAG, "开启tcp服务失败...获取推送服务ServerInfo 信息为null.......");
        }
    }

    /**
     * 关闭tcp 连接
     */
    public void StopMessageServic() {
        // The heartbeat task is cancelled only while a manager exists; cancelling the task, not
        // the timer, keeps msendHeartTimer usable for the task that the next auth reply schedules.
        if (tcpManager != null) {
            tcpManager.stop(); // 停止
            tcpManager = null;
            if (msendHeartTimer != null && sendheartTask != null) {
                sendheartTask.cancel(); // 停止定时器 发送 心跳广播
                sendheartTask = null;
                Logger.i(TAG, "连接不上；将原任务从队列中移除,不发送心跳包");
            }
        }
    }

    @Override
    public void onDestroy() {

        Logger.i(TAG, "消息服务被干掉了 ......");
        StopMessageServic();
        // Cancels the Timer for good, so this service instance cannot schedule heartbeats again
        // after it is destroyed.
        msendHeartTimer.cancel();
        super.onDestroy();
    }

    /**
     * 消息推送回调 子类实现
     */
    public class MsgTcpCallback implements ITcpCallback {
        @Override
        public void onMessage(int messageType) {
            // Only message type 1000 triggers the authentication request; every other value is
            // ignored.
            if (messageType == 1000) {// 回调发送连接请求
                if (serverInfo == null) {
                    Logcat.i(TAG, "----------onMessage 获得 ServerInfo is nu)ll------------------");
                } else {
                    // Loads the newest stored time per function and the per-doctor and
                    // per-hospital time lists before authenticating, because the auth reply
                    // handler builds its summary queries from them; hospitalInfo and userinfo must
                    // be non-null here.
                    MsgSummaryMap = manager.getMsgTypeMaxTime(hospitalInfo.getHospitalID(), userinfo.getiUserID(), funs);
                    listMsgSummaryDoctor = manager.getTimeListById(hospitalInfo.getHospitalID(), userinfo.getiUserID(), "DoctorId");
                    listMsgSummaryOrgId = manager.getTimeListById(hospitalInfo.getHospitalID(), userinfo.getiUserID(), "OrgId");
                    String osname = "android" + Build.VERSION.RELEASE;
                    String version = MessageService.this.getResources().getString(R.string.version);
                    // Drops the last dot-separated part of the version resource, so for example
                    // "2.3.1" becomes "2.3"; the resource must contain a dot, because an index of
                    // -1 makes substring throw.
                    int index = version.lastIndexOf(".");
                    version = version.substring(0, index);


                    MsgPacket packet = new MsgPacket("//sys/authen/request", serverInfo.getServername(),
                            NethospitalUtil.jsonConnectAuthen(serverInfo.getToken(),
                                    osname,
                                    MessageService.this.getResources().getString(R.string.app_name1),
                                    version));

                    // Re-creates the manager when StopMessageServic has set it to null since the
                    // connection began, so the auth packet still has a queue to go into.
                    if (tcpManager == null) {
                        tcpManager = TcpMananger.getInstance(); // 获得单例
                        if (callback == null) // 消息回调
                            callback = new MsgTcpCallback();
                        tcpManager.init(MessageService.this, serverInfo.getIpAddress(), serverInfo.getPort(), 1000, callback);
                    }
                    tcpManager.addCommand(packet);
                    Logcat.i(TAG, "MessageService 消息推送TCP连接成功!");

                }
            }
        }

        @Override
        public void onReceived(byte[] data, boolean isEnd) {

            // The raw bytes are parsed into a message type string and a data string, and the
            // branches below pick their handling by that type.
            MsgParser msg = new MsgParser(data);

            msg.parsePacket();
            Logcat.i(TAG, "RCV:" + msg.getmMsgType());
            String pkName = MessageService.this.getPackageName();

            if (msg.getmMsgType().equals("//sys/authen/reply"))// 解析认证回复
            {
                String jsonData = msg.getmData();
                JSONObject obj;
                try {
                    obj = new JSONObject(jsonData);
                    int ResultCode = obj.getInt("ResultCode");
                    String returnmessage = obj.getString("Description");
                    // Stays 0 when the reply has no HeartbeatInterval, which leaves the heartbeat
                    // unscheduled.
                    int HeartbeatInterval = 0;
                    if (!obj.isNull("HeartbeatInterval")) {
                        // 接收心跳包间隔定时时间 单位秒
                        HeartbeatInterval = obj.getInt("HeartbeatInterval");
                    }
                    Logcat.i(TAG, "push message recevie codemsg=" + returnmessage);
                    // Any ResultCode other than 0 only logs the description: no heartbeat starts
                    // and no summary queries are sent.
                    if (ResultCode == 0) {// 链接成功

                        Logger.i(TAG, "心跳包的间隔 " + HeartbeatInterval);
                        // A fresh task is needed each time, because a TimerTask that was already
                        // scheduled or cancelled cannot be scheduled again.
                        sendheartTask = new sendHeartTimerTask();
                        if (HeartbeatInterval != 0)// 有间隔时间才启动
                            msendHeartTimer.schedule(sendheartTask, 1000, HeartbeatInterval * 1000);


                        // 每一项功能事先存储的时间用来获取摘要信息
                        if (funs != null && funs.size() > 0) {
                            for (int j = 0; j < funs.size(); j++) {
                                FunctionMsgTypesList = funs.get(j).getMsgTypes();
                                String name = funs.get(j).getName();

                                if (FunctionMsgTypesList != null && FunctionMsgTypesList.size() > 0) {
                                    if (FunctionMsgTypesList.size() == 1) {
                                        // 请求摘要信息
                                        int msgTypes = Integer.parseInt(FunctionMsgTypesList.get(0).getTypes());// 注意获取当前msgtypes
                                        String jsonQueryData = null;
                                        // An empty map means nothing is stored for any function,
                                        // so each function is queried with no start time and no
                                        // doctor or hospital lists.
                                        if (MsgSummaryMap.isEmpty()) { // 空的 直接赋值为空
                                            jsonQueryData = NethospitalUtil.jsonQueryMsgArchive(userinfo.getiUserID(), null, new Date(), msgTypes, null, null);

                                        } else {
                                            // Once any summaries are stored, a function with no
                                            // stored time under its type key is skipped and no
                                            // query is sent for it.
                                            MsgSummary msgsummary = MsgSummaryMap.get(String.valueOf(msgTypes));
                                            if (msgsummary == null)// 为空不请求
                                            {
                                                continue;
                                            }
                                            Logcat.i(TAG, name + ":" + Util.formatDate(msgsummary.getArchiveTime()));
                                            jsonQueryData = NethospitalUtil.jsonQueryMsgArchive(userinfo.getiUserID(), msgsummary.getArchiveTime(), new Date(), msgTypes, listMsgSummaryDoctor,
                                                    listMsgSummaryOrgId);

                                        }

                                        Logcat.i(TAG, "First request msg:" + jsonQueryData);
                                        MsgPacket packet = new MsgPacket("//app/member/archive/query2", serverInfo.getServername(), jsonQueryData);
                                        tcpManager.addCommand(packet);
                                    } else if (FunctionMsgTypesList.size() > 1) {
                                        int msgTypes = 0;
                                        for (int i = 0; i < FunctionMsgTypesList.size(); i++) {// 一项多种推送情况
                                            // A function with several message types queries them
                                            // all at once with their bitwise OR; for example types
                                            // "1" and "4" give 5, which is also the key looked up
                                            // in MsgSummaryMap.
                                            msgTypes |= Integer.parseInt(FunctionMsgTypesList.get(i).getTypes());
                                        }
                                        String jsonQueryData = null;
                                        if (MsgSummaryMap.isEmpty()) { // 空的 直接赋值为空
                                            jsonQueryData = NethospitalUtil.jsonQueryMsgArchive(userinfo.getiUserID(), null, new Date(), msgTypes, null, null);

                                        } else {
                                            MsgSummary msgsummary = MsgSummaryMap.get(String.valueOf(msgTypes));
                                            if (msgsummary == null)// 为空不请求
                                            {
                                                continue;
                                            }
                                            Logcat.i(TAG, name + ":" + Util.formatDate(msgsummary.getArchiveTime()));
                                            jsonQueryData = NethospitalUtil.jsonQueryMsgArchive(userinfo.getiUserID(), msgsummary.getArchiveTime(), new Date(), msgTypes, listMsgSummaryDoctor,
                                                    listMsgSummaryOrgId);

                                        }
                                        Logcat.i(TAG, "First request msg:" + jsonQueryData);
                                        MsgPacket packet = new MsgPacket("//app/member/archive/query2", serverInfo.getServername(), jsonQueryData);
                                        tcpManager.addCommand(packet);
                                    }
                                } else {
                                    Logcat.i(TAG, name + "没有数据 msgtypes=''");
                                }
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.getmMsgType().equals("//app/member/archive")) /* 推送消息 */
            {
                Logger.i(TAG, "push message recevie one count!");
                String jsonData = msg.getmData();
                Logger.i(TAG, "Rcv PushMessage:" + jsonData);
                // A push that parses to null is dropped with no storage and no alert.
                MsgSummary stMsgSummary = NethospitalUtil.parseJosnPushMessage(MessageService.this, jsonData, hospitalInfo.getHospitalID());
                if (stMsgSummary != null) {
                    manager = new MsgSummaryManager(MessageService.this);
                    // A non-empty view URL is rewritten against the hospital's mobile site URL
                    // before it is saved.
                    if (!stMsgSummary.getViewUrl().equals("")) {
                        String desinfo = NethospitalUtil.changeWebUri(hospitalInfo.getMobileSiteUrl(), stMsgSummary.getViewUrl());
                        Logcat.i(TAG, "url:" + desinfo);
                        stMsgSummary.setViewUrl(desinfo);// 再转成正确的请求
                    }

                    Logger.i(TAG, "当前时间：" + Tools.getSendTime() + "MessageService  后台服务获得推送消息:" + stMsgSummary.toString());

                    // 判断是否是接受的临床助手医护人员的消息 如果是不需要通知

                    String AppParam = stMsgSummary.getAppParam();
                    HashMap<String, String> AppParamsHash = new HashMap<String, String>();
                    if (!TextUtils.isEmpty(AppParam)) {
                        // bbb=345255;UserType=2;
                        String[] AppParams = AppParam.split(";");
                        for (int i = 0; i < AppParams.length; i++) {

                            String itemAppParams = AppParams[i]; // bbb=345255
                            String[] itemSplit = itemAppParams.split("=");
                            if (itemSplit.length == 2) // 是键值对
                            {
                                String key = itemSplit[0];
                                String value = itemSplit[1];
                                AppParamsHash.put(key, value);
                            }

                        }

                        // A push whose UserType is "2" is stored as already read, and later it
                        // gets no sound, vibration or doctor record broadcast while the app is in
                        // the foreground.
                        if (AppParamsHash.containsKey("UserType") && TextUtils.equals(AppParamsHash.get("UserType"), "2")) {// 是医护人员发过来的 设置i为已读
                            stMsgSummary.setIsRead(1);
                        }

                    }

                    // Saved before any alert, so the unread count that CallNotification reads from
                    // the database already includes this message.
                    manager.saveMsgSummary(stMsgSummary);
                    String Description = stMsgSummary.getDescription();
                    String title = stMsgSummary.getTitle();// 提醒栏显示以后再考虑
                    if (Tools.isArchiveType(stMsgSummary.getArchiveType())) {
                        String time = Util.formatDate(stMsgSummary.getArchiveTime());
                        // Relies on formatDate putting the four-digit year at characters 0 to 3
                        // and the two-digit month at 5 and 6.
                        int year = Integer.parseInt(time.substring(0, 4));
                        int month = Integer.parseInt(time.substring(5, 7));
                        Intent intenet = new Intent(PUSH_ACTION);
                        intenet.putExtra("year", year);
                        intenet.putExtra("month", month);
                        MessageService.this.sendBroadcast(intenet);
                    }
                    // 如果在后台 通知 和不在后台 气球在前台
                    if (Tools.isBackground(getApplicationContext()) || Tools.isScreenLock(getApplicationContext())) { // 如果在后台

                        // In the background or on a locked screen the push is broadcast, stored
                        // under "msg_push", shown as a type 2 notification that opens the main
                        // screen, and counted in the launcher badge.
                        broadcastRcvMessage();
                        Log.i("MessageService", jsonData + "das asd asd asd saOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
                        // 将未读信息保存到菜单中
                        NetHospitalMessageManager.saveMessgeJsonString(getApplicationContext(), hospitalInfo.getHospitalID(), userinfo.getiUserID(), jsonData, "msg_push");
                        CallNotification(title, Description, stMsgSummary, 2); // 2.程序还在运行 跳入主界面 1.程序已退出 进入LoadActivity // 通知栏提示

                        // 改变桌面图标 角标

                        if (hospitalInfo != null && userinfo != null)
                            Tools.refreshShortCout(MessageService.this, hospitalInfo.getHospitalID(), userinfo.getiUserID(), true);

                    } else { // 如果不在后台 软件运行

                        // In the foreground branch, the package not running means the process
                        // outlives the UI, so the notification is type 1 and opens LoadActivity
                        // instead.
                        if (!Tools.isRuningApplication(getApplicationContext(), pkName)) {
                            Logcat.i(TAG, "应用已经退出；不在运行.... ");
                            // 保存推送消息到本地
                            // 需要保存到数据库 用于通知处理 附带数据库信息
                            NetHospitalMessageManager.saveMessgeJsonString(getApplicationContext(), hospitalInfo.getHospitalID(), userinfo.getiUserID(), jsonData, "msg_push");
                            CallNotification(title, Description, stMsgSummary, 1); // 1.程序已退出 进入LoadActivity // 通知栏提示
                            // 改变桌面图标 角标
                            if (hospitalInfo != null && userinfo != null)
                                Tools.refreshShortCout(MessageService.this, hospitalInfo.getHospitalID(), userinfo.getiUserID(), true);
                        } else { // 程序在运行
                            // While the app is in front, a UserType other than "2" gets sound,
                            // vibration and the doctor record broadcast, no UserType gets only
                            // sound and vibration, and "2" gets neither; the refresh broadcast is
                            // sent in every case.
                            if (AppParamsHash.containsKey("UserType")) {
                                if (!TextUtils.equals(AppParamsHash.get("UserType"), "2")) {
                                    callSoundAndVibrate(); // 声音 震动
                                    Intent msgs = new Intent("WebViewActivity.Doctor.Record.MsgAction");
                                    sendBroadcast(msgs);
                                }
                            } else {
                                callSoundAndVibrate(); // 声音 震动
                            }


                            broadcastRcvMessage();

                        }
                    }


                }
            } else if (TextUtils.equals(msg.getmMsgType(), "//app/member/ArchiveList") || TextUtils.equals(msg.getmMsgType(), "//app/member/DoctorArticleList") || TextUtils.equals(msg.getmMsgType(), "//app/member/HouseArticleList") || TextUtils.equals(msg.getmMsgType(), "//app/member/HealthNewsList")) {// 查询摘要回来的信息 4种

                // Without a hospital the reply is dropped before parsing, and the first-reply
                // refresh is not scheduled either.
                if (hospitalInfo == null)
                    return;
                String jsonData = msg.getmData();
                Logger.i(TAG, "Rcv QueryMsg:" + jsonData);
                // A one-element array lets parseQueryMsgArchive return the total count as well as
                // the list.
                int[] count = new int[1];
                List<MsgSummary> listMsgSummary = NethospitalUtil.parseQueryMsgArchive(MessageService.this, jsonData, count, hospitalInfo.getHospitalID());
                Logger.i(TAG, "get message recevie success,total msg count = " + count[0]);
                if (listMsgSummary != null && listMsgSummary.size() != 0) {

                    manager = new MsgSummaryManager(MessageService.this);
                    for (int i = 0; i < listMsgSummary.size(); i++) {
                        if (listMsgSummary.get(i).getViewUrl() != null && !listMsgSummary.get(i).getViewUrl().equals("")) { // 转成页面html

                            String desinfo = NethospitalUtil.changeWebUri(hospitalInfo.getMobileSiteUrl(), listMsgSummary.get(i).getViewUrl());
                            Logcat.i(TAG, "url:" + desinfo);

                            listMsgSummary.get(i).setViewUrl(desinfo);// 再转成正确的请求
                        }
                        manager.saveMsgSummary(listMsgSummary.get(i));
                    }

                }
                // Only the first reply since the service was created posts the delayed refresh;
                // the 5000 ms delay lets the other query replies arrive and be saved first.
                if (isFirst) {// 第一次进入 刷新一次界面
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mHandler.sendEmptyMessage(0);
                        }
                    }, 5000);
                    isFirst = false;
                }
            } else if (msg.getmMsgType().equals("//app/member/FriendCircleNotify")) {// 针对好友圈消息处理
                String jsonData = msg.getmData();
                Logger.i(TAG, "Rcv PushMessage:" + jsonData);
                // A friend-circle notice that parses to null is dropped; otherwise it always plays
                // sound and vibration and sets the unread marker before the state checks below.
                MsgSummary msgSummary = NethospitalUtil.parseJosnFriendMessage(jsonData);// 得到解析后的实体类
                // 入库 做小红点处理
                if (msgSummary != null) {
                    callSoundAndVibrate();
                    Log.i("MessageService", "朋友圈消息进来了");
                    FriendsMsg fsm = new FriendsMsg(MessageService.this);
                    fsm.setMsgUnRead(hospitalInfo.getHospitalID(), userinfo.getiUserID());// 获得新消息用来小红点显示
                    NetHospitalMessageManager.saveMessgeJsonString(MessageService.this, hospitalInfo.getHospitalID(), userinfo.getiUserID(), jsonData, "msg_friend");
                    broadcastRcvMessage();
                    if (Tools.isBackground(getApplicationContext()) || Tools.isScreenLock(getApplicationContext())) { // 如果在后台 新消息小气球

                        // Friend notifications have no title, so the ticker text is empty and the
                        // title reads just "新消息".
                        CallNotification("", msgSummary.getDescription(), msgSummary, 2); // 2.程序还在运行 跳入主界面 1.程序已退出 进入LoadActivity // 通知栏提示

                    } else {// 如果是软件退出了 新消息小气球 不刷新
                        if (!Tools.isRuningApplication(getApplicationContext(), pkName)) {
                            Logcat.i(TAG, "应用已经退出；不在运行.... ");
                            CallNotification("", msgSummary.getDescription(), msgSummary, 1); // 1.程序已退出 进入LoadActivity // 通知栏提示
                        }
                    }

                }
            }
        }

        @Override
        public void onError(Exception e) {

        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    GetVerSingleton singleton = GetVerSingleton.getInstance();
                    String cur_version = singleton.getUnInstallVersion(MessageService.this, "com.calvidor.mhub.nethospital2").replace("v", "");
                    if (cur_version.equals("1.0.0.0")) {// 意味着更新
                        // 刷新之前的版本消息为已读
                        HandleBeforeMsgPerefer perefer = new HandleBeforeMsgPerefer(MessageService.this);
                        String maxDate = perefer.getMaxDate();
                        manager.setBeforeDateMsgOnRead(maxDate);
                        singleton.saveCurrentVersion(MessageService.this, "com.calvidor.mhub.nethospital2");
                    }
                    // Sent after any version handling, so the UI reloads with the read flags
                    // already updated.
                    broadcastRcvMessage();
                    break;

            }
        }
    };

    /**
     * 发送心跳包任务
     */
    class sendHeartTimerTask extends TimerTask {
        @Override
        public void run() {

            if (tcpManager != null && tcpManager.isMbConnect()) { // 连接正常 发送心跳包

                // An empty MsgPacket serves as the heartbeat and goes into the same command queue
                // as the other requests.
                MsgPacket packet = new MsgPacket();
                tcpManager.addCommand(packet);
            } else { // 连接不上；不发送心跳包

                // When the connection is down the task cancels itself, and heartbeats stay off
                // until the next successful auth reply schedules a new task.
                if (msendHeartTimer != null && sendheartTask != null) {
                    sendheartTask.cancel(); // 停止定时器 发送 心跳广播
                    sendheartTask = null;
                    Logger.i(TAG, "连接不上；将原任务从队列中移除,不发送心跳包");
                }

            }
        }

    }

    /**
     * One Timer per service instance; its single background thread runs each heartbeat task until
     * onDestroy cancels it.
     */
    private final Timer msendHeartTimer = new Timer();


}
