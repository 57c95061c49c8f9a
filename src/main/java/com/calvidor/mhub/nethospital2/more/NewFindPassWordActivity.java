/*
 * Runs the first screen of password recovery and exchanges JSON requests with the hospital site
 * through a WebMananger, which initNetWork starts and onDestroy stops. Tapping the get-code button
 * checks the name and phone, starts a 60-second countdown on the button and sends request 1510. A
 * successful 1510 reply stores the account, mobile and processKey, then at once sends 1511 with
 * that key. Tapping next sends the typed code with the stored processKey as 1512, and a successful
 * 1512 reply opens NewResetPassWordActivity. The reply callback writes processKey, userAccount and
 * userMobile, and the next button and the reset intent read them, so next can only proceed after a
 * 1510 reply has arrived.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.util.TransferConstant;
import com.umeng.analytics.MobclickAgent;

/**
 * 1.找回密码第一步界面
 * 2. 网络框架，WebMananger
 */
public class NewFindPassWordActivity extends Activity {
    private static final String TAG = "NewFindPassWordActivity";
    private Button getVerificationCode;
    private EditText ed1;
    private EditText ed2;
    private ImageButton backButton;
    private Button nextButton;
    private TextView tv1, tv2, tv3;
    private View line;
    private TextView tipsText;
    private EditText ed3;
    private WebMananger mananger = null;
    /**
     * Passed as the token argument of every send; initNetWork sets it to 0 and nothing in this
     * class changes it afterwards.
     */
    private long token;
    private int userID;
    /**
     * Mobile site URL from the hospital info, read once in initNetWork and used as the destination
     * of all three requests.
     */
    private String strWebAddress;
    /**
     * Stays null until a 1510 reply with ErrorCode 0 arrives; the next button refuses to send 1512
     * while it is null, and each later successful 1510 reply overwrites it.
     */
    private String processKey;
    /**
     * This field and userAccount are both set from ReturnData of a successful 1510 reply and
     * forwarded unchanged to the reset screen.
     */
    private String userMobile;
    private String userAccount;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; the countdown thread and postToast use it to reach the UI.
     */
    private Handler mHandler = new Handler();
    /**
     * Remaining countdown in milliseconds; each get-code tap resets it to 60000, and the countdown
     * thread lowers it by 1000 after every one-second sleep.
     */
    private long time = 60000;
    /**
     * Label built on the countdown thread and read later by the posted runnable; with time at
     * 45000 it holds 45秒后重新获取.
     */
    private String text;
    /**
     * Kept so that onDestroy can interrupt the running countdown.
     */
    private Thread countdownThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_find_password);
        // Views and listeners are bound first; the listeners call mananger, which initNetWork
        // assigns right after in the same onCreate.
        initView();
        initNetWork();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page name here must match the one passed to onPageEnd in onPause so the analytics
        // agent can pair the two calls.
        MobclickAgent.onPageStart("NewFindPassWordActivity"); // 统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("NewFindPassWordActivity");
        MobclickAgent.onPause(this);
    }

    private void initView() {
        backButton = (ImageButton) findViewById(R.id.btn_find_password);
        nextButton = (Button) findViewById(R.id.id_find_password_tips);
        getVerificationCode = (Button) findViewById(R.id.id_find_password_get_verification_code);

        // item1, item2 and item3 share one row layout, so each view is found inside its row first
        // and then by the common child id.
        tv1 = (TextView) findViewById(R.id.item1).findViewById(R.id.id_find_password_item_text);
        tv1.setText(getResources().getString(R.string.membersregister_page_itemtitle_name));
        ed1 = (EditText) findViewById(R.id.item1).findViewById(R.id.id_find_password_item_edt);
        ed1.setInputType(InputType.TYPE_CLASS_TEXT);
        ed1.clearFocus();
        tv2 = (TextView) findViewById(R.id.item2).findViewById(R.id.id_find_password_item_text);
        tv2.setText(getResources().getString(R.string.membersregister_page_itemtitle_phone));
        ed2 = (EditText) findViewById(R.id.item2).findViewById(R.id.id_find_password_item_edt);
        ed2.setInputType(InputType.TYPE_CLASS_PHONE);
        ed2.clearFocus();
        line = findViewById(R.id.item3).findViewById(R.id.id_item_layout_line);
        line.setVisibility(View.GONE);
        tv3 = (TextView) findViewById(R.id.item3).findViewById(R.id.id_find_password_item_text);
        tv3.setText(getResources().getString(R.string.verification_code));
        ed3 = (EditText) findViewById(R.id.item3).findViewById(R.id.id_find_password_item_edt);
        ed3.setInputType(InputType.TYPE_CLASS_NUMBER);
        Tools.setLimitedInput(ed3, 6);
        ed3.clearFocus();
        tipsText = (TextView) findViewById(R.id.id_find_password_tips1);
		/* 获取提示信息 */
        String tips = ToolHelp.getInstance(this).getHospitalInfo().getServiceTip();
        // When the hospital info has no service tip, the text from the layout stays in place.
        if (!Util.isNullOrEmpty(tips)) {
            tipsText.setText(tips);
        }
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logcat.i(TAG, "开始上传数据");
                // Checks run in the order name, phone, processKey, code, and only the first
                // failing check produces a toast.
                if (Util.isNullOrEmpty(ed1.getText().toString())) {
                    myToast(getStringFromResources(R.string.input_name));
                } else if (Util.isNullOrEmpty(ed2.getText().toString())) {
                    myToast(getStringFromResources(R.string.input_phone));
                } else {
                    String validCode = ed3.getText().toString();
                    // processKey comes only from a successful 1510 reply, so until the user has
                    // requested a code and the server has accepted the name and phone, a tip is
                    // shown instead of sending.
                    if (processKey == null) {
                        myToast(getResources().getString(R.string.find_password_tips1));
                    } else if (!Util.isNullOrEmpty(validCode)) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("ProcessKey", processKey);
                        jsonObj.put("ValidCode", validCode);
                        // getBytes with no argument uses the platform default charset;
                        // NethospitalUtil wraps the bytes, and the reply is handled in the 1512
                        // branch of OnReceive.
                        byte[] bytes = jsonObj.toString().getBytes();
                        byte[] requestBytes = NethospitalUtil.getRequestBytesForJava(bytes);
                        mananger.send(strWebAddress, token, -1, 10, 1512, 0, requestBytes);
                        mLog_i("mananger.send\uff1a1512");
                    } else {
                        myToast(getStringFromResources(R.string.authcode_page_msg_four));
                    }
                }
            }
        });
        getVerificationCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.isNullOrEmpty(ed1.getText().toString())) {
                    myToast(getStringFromResources(R.string.input_name));
                } else if (Util.isNullOrEmpty(ed2.getText().toString())) {
                    myToast(getStringFromResources(R.string.input_phone));
                } else {
                    // Setting the button unclickable for the countdown means repeated taps cannot
                    // start a second countdown thread while one is running.
                    getVerificationCode.setClickable(false);
                    time = 60000;
                    countdownThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Each pass shows the remaining seconds, sleeps one second and
                            // subtracts 1000. Starting from 60000 the label reads 60, 59 and so on
                            // down to 1, and after the sixtieth sleep time reaches 0, the button
                            // is restored and the loop ends.
                            while (true) {
                                text = time / 1000 + "秒后重新获取";
                                // Views may only be changed on the main thread, so the update is
                                // posted; the runnable reads text when it runs, not when it was
                                // posted.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getVerificationCode.setText(text);
                                        getVerificationCode.setBackgroundColor(Color.parseColor("#dddddd"));
                                    }
                                });
                                try {
                                    Thread.sleep(1000);
                                    System.out.print(time + "Thread.sleep");
                                    time -= 1000;
                                    if (time <= 0) {
                                        // Restoring makes the button clickable again, replaces the
                                        // grey background with the drawable and puts back the
                                        // original label.
                                        getVerificationCode.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                getVerificationCode.setClickable(true);
                                                getVerificationCode.setBackgroundResource(R.drawable.background_space);
                                                getVerificationCode.setText(getResources().getString(R.string.authcode_page_msg_two));
                                            }
                                        });
                                        break;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                    });
                    // The countdown runs whatever the outcome of the 1510 request that follows, so
                    // a failed request still locks the button for 60 seconds.
                    countdownThread.start();
                    /**
                     * 先向服务器发送用户信息，请求processKey
                     * */
                    requestProcessKey();
                }
            }
        });
    }

    private void initNetWork() {
        strWebAddress = ToolHelp.getInstance(NewFindPassWordActivity.this).getHospitalInfo().getMobileSiteUrl();
        userID = 0;
        token = 0;
        mananger = new WebMananger(false, new IPlatFormCallBack() {
            @Override
            public void OnMessage() {
            }

            @Override
            public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
            }

            @Override
            public void OnReceive(int bizCode, int sendIndex, int funccode, int subCmd, byte[] data) {
                // Replies are dispatched by funccode. Each branch unwraps data with
                // NethospitalUtil.getJavaBytes, parses the JSON and switches on
                // ReturnMsg.ErrorCode. Null data, null unwrapped bytes and error codes without a
                // case are ignored without any message.
                if (funccode == 1510) {/*第一步找回密码*/
                    if (data != null) {
                        byte[] bytes = NethospitalUtil.getJavaBytes(data);
                        if (bytes != null) {
                            String string = new String(bytes);
                            // new String(bytes) uses the platform default charset, as the sending
                            // side does. ErrorCode arrives as a string and goes through
                            // Integer.parseInt, so a non-numeric value throws
                            // NumberFormatException out of the callback.
                            JSONObject jsonObj = (JSONObject) JSONObject.parseObject(string);
                            JSONObject msgObject = (JSONObject) jsonObj.get("ReturnMsg");
                            int anInt = Integer.parseInt(msgObject.getString("ErrorCode"));
                            switch (anInt) {
                                case 0:/*处理成功*/
                                    // All three ReturnData values are stored before the 1511
                                    // payload is built, so 1511, the later 1512 and the reset
                                    // screen all use the same processKey.
                                    JSONObject dataObject = (JSONObject) jsonObj.get("ReturnData");
                                    userAccount = dataObject.getString("Account");
                                    userMobile = dataObject.getString("Mobile");
                                    processKey = dataObject.getString("ProcessKey");
                                    JSONObject jsob = new JSONObject();
                                    jsob.put("ProcessKey", processKey);
                                    byte[] msgBytes = NethospitalUtil.getRequestBytesForJava(jsob.toString().getBytes());
                                    // 1511 is chained here without any user action; its reply only
                                    // ever produces a toast or a fresh 1510 request.
                                    mananger.send(strWebAddress, token, -1, 10, 1511, 0, msgBytes);
                                    break;
                                case 1:
                                    // Inside the callback, postToast is used rather than myToast,
                                    // so every toast from a reply is shown through mHandler.
                                    postToast(getStringFromResources(R.string.find_password_tips_1));
                                    mLog_i("出现异常OnReceive::1510");
                                    break;
                                case 2:
                                    postToast(getStringFromResources(R.string.find_password_tips_2));
                                    break;
                                case 3:
                                    postToast(getStringFromResources(R.string.find_password_tips_3));
                                    break;
                                case 4:
                                    postToast(getStringFromResources(R.string.find_password_tips_4));
                                    break;
                                case 5:
                                    postToast(getStringFromResources(R.string.find_password_tips_5));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else if (funccode == 1511) {/*第二步找回密码*/
                    if (data != null) {
                        byte[] bytes = NethospitalUtil.getJavaBytes(data);
                        if (bytes != null) {
                            String string = new String(bytes);
                            JSONObject jsonObj = (JSONObject) JSONObject.parseObject(string);
                            JSONObject msgObject = (JSONObject) jsonObj.get("ReturnMsg");
                            int anInt = Integer.parseInt(msgObject.getString("ErrorCode"));
                            switch (anInt) {
                                case 0:
                                    postToast(getStringFromResources(R.string.checking_toast_tips_4));
                                    break;
                                case 1:
                                    postToast(getStringFromResources(R.string.find_password_tips_6));
                                    mLog_i("接口出现异常+OnReceive:1511");
                                    break;
                                case 2:
                                    postToast(getStringFromResources(R.string.find_password_tips_7));
                                    break;
                                case 3:
                                    postToast(getStringFromResources(R.string.checking_toast_tips_6));
                                    // With ErrorCode 3 the page asks for a new processKey from the
                                    // name and phone as currently typed, which repeats the 1510
                                    // then 1511 chain and replaces processKey when the reply
                                    // arrives.
                                    requestProcessKey();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else if (funccode == 1512) {/*第三步找回密码*/
                    if (data != null) {
                        byte[] bytes = NethospitalUtil.getJavaBytes(data);
                        if (bytes != null) {
                            String string = new String(bytes);
                            JSONObject jsonObj = (JSONObject) JSONObject.parseObject(string);
                            JSONObject msgObject = (JSONObject) jsonObj.get("ReturnMsg");
                            int anInt = Integer.parseInt(msgObject.getString("ErrorCode"));
                            switch (anInt) {
                                case 0:
                                    // The reset screen gets the account and mobile from the 1510
                                    // reply, the name as it is typed in ed1 right now, and
                                    // processKey; request code 1008 is matched in
                                    // onActivityResult.
                                    Intent intent = new Intent(NewFindPassWordActivity.this, NewResetPassWordActivity.class);
                                    intent.putExtra(TransferConstant.DATA.getValue(), userAccount);
                                    intent.putExtra(TransferConstant.CONSTANT_1.getValue(), userMobile);
                                    intent.putExtra(TransferConstant.CONSTANT_2.getValue(), ed1.getText().toString());
                                    intent.putExtra(TransferConstant.CONSTANT_3.getValue(), processKey);
                                    startActivityForResult(intent, 1008);
                                    mLog_i("1512回调成功");
                                    break;
                                case 1:
                                    postToast(getStringFromResources(R.string.find_password_tips_1));
                                    mLog_i("接口出现异常OnReceive\uff1a1512");
                                    break;
                                case 2:
                                    postToast(getStringFromResources(R.string.checking_toast_tips_2));
                                    break;
                                case 3:
                                    postToast(getStringFromResources(R.string.checking_toast_tips_6));
                                    // As in the 1511 branch, ErrorCode 3 starts over from 1510
                                    // with the current name and phone.
                                    requestProcessKey();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        });
        // Started once here and stopped in onDestroy, so sends are only made between these two
        // points.
        mananger.start();
    }

    /*第一步根据用户信息请求processKey*/
    private byte[] getFindPassWordJson(String userName, String userPhone) {
        // Builds the 1510 payload: FindType fixed at 3, the phone, the full name and the
        // hospital's OrgId, serialized with the default charset and wrapped by NethospitalUtil.
        JSONObject json = new JSONObject();
        json.put("FindType", 3);
        json.put("Mobile", userPhone);
        json.put("FullName", userName);
        json.put("OrgId", ToolHelp.getInstance(NewFindPassWordActivity.this).getHospitalInfo().getOrgId());
        byte[] bytes = json.toString().getBytes();
        return NethospitalUtil.getRequestBytesForJava(bytes);
    }

    private void postToast(final String message) {
        // Shows the same centred short toast as myToast, but posts it through mHandler so the
        // reply callback can call it.
        mHandler.post(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    private void requestProcessKey() {
        String userName = ed1.getText().toString();
        // Both fields are checked separately, so two empty fields give two toasts; the 1510
        // request goes out only when both hold text.
        if (Util.isNullOrEmpty(userName)) {
            Toast.makeText(getApplicationContext(), getStringFromResources(R.string.input_name), Toast.LENGTH_SHORT).show();
        }
        String userPhone = ed2.getText().toString();
        if (Util.isNullOrEmpty(userPhone)) {
            Toast.makeText(getApplicationContext(), getStringFromResources(R.string.input_phone), Toast.LENGTH_SHORT).show();
        }
        if (!Util.isNullOrEmpty(userName) && !Util.isNullOrEmpty(userPhone)) {
            byte[] passWordJsonData = getFindPassWordJson(userName, userPhone);
            mananger.send(strWebAddress, token, -1, 10, 1510, 0, passWordJsonData);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 1009 from the reset screen started with request 1008 closes this page,
        // passing the returned data up with RESULT_OK; any other result leaves the user here.
        if (requestCode == 1008 && resultCode == 1009) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * 调用Toast提示
     */
    private void myToast(String message) {
        // Shows the toast at once without posting, and is only called from click listeners, which
        // run on the main thread.
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 从资源文件中调取字符串
     */
    private String getStringFromResources(int stringResource) {
        return getResources().getString(stringResource);
    }

    /**
     * log输出
     *
     * @param msg
     */
    private void mLog_i(String msg) {
        Logcat.i(TAG, msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This drops runnables still queued on mHandler and stops the countdown thread. Runnables
        // posted through getVerificationCode.post are not affected.
        mHandler.removeCallbacksAndMessages(null);
        if (countdownThread != null) {
            countdownThread.interrupt();
        }
        if (mananger != null) {
            mananger.stop();
        }
    }
}
