/*
 * Android screen where a user picks one of the accounts passed in from the previous screen and
 * sets a new password for it. onCreate reads the extras, builds the account list and the click
 * handlers, then creates and starts the web manager whose callback handles every reply. Pressing
 * the finish button checks the password and sends event 1513 with ProcessKey, Password and
 * Account. A reply with code 0 hands the account and password back to the caller with result 1009,
 * while code 3 restarts recovery with event 1510. Toasts raised inside the reply callback go
 * through mHandler, which is created with the activity on the main thread.
 */
package com.calvidor.mhub.nethospital2.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.adapter.CommonAdapter;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.util.TransferConstant;
import com.calvidor.mhub.nethospital2.util.ViewHolder;
import com.calvidor.mhub.nethospital2.view.ListViewForScrollView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Keeps the reset state in fields that the reply callback reads, so a later reply sees the account
 * and password chosen when the request was sent.
 */
public class NewResetPassWordActivity extends Activity {

    private static final String TAG = "NewResetPassWordActivity";
    private EditText passwordEditor;// 用户填写的新密码
    private TextView tipText; // 提示
    private TextView tipsText; // 提示
    private Button editFinish; // 完成按钮
    private ImageButton backButton; // 返回按钮
    private ImageButton visibleButton; // 显示／隐藏密码
    /**
     * Counter for the visibility button that only ever holds 0 (masked) or 1 (shown), because each
     * tap increments it and takes it modulo 2.
     */
    private int num = 0;
    /** 服务器地址 */
    private String strWebAddress;
    /** 用户ID */
    private int userID;
    /** WEB中间件 */
    private WebMananger mananger = null;
    /** token */
    private long token;

    /**
     * Raw semicolon-separated account string from the intent; the 1510 success reply overwrites it
     * with the returned Account.
     */
    private String userAccount; // 从上个界面获取的账号列表
    private String userMobile; // 从上个界面获取的电话
    private String userName; // 从上个界面获取的用户名
    private String processKey; // 从上个界面获取
    private ListViewForScrollView lv;
    private CommonAdapter<String> adapter;
    private List<String> data;
    /**
     * Defaults to the first account in data, follows the row the user taps, and is sent as Account
     * and returned to the caller on success.
     */
    private String accountNumber;
    /**
     * Captured on each finish click so the success reply can put the submitted password into the
     * result intent.
     */
    private String newPassword;
    private ScrollView scr;

    private Handler mHandler = new Handler();

    /**
     * The order matters: initView reads data filled by initData, and mananger stays null until
     * initNetWork runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        initData();
        initView();
        initNetWork();

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG); // onPageEnd 在 onPause 之前调用
        MobclickAgent.onPause(this);
    }

    private void initData() {
        Intent intent = getIntent();

        // The DATA extra is required, since split on a null string throws NullPointerException;
        // for example "a;b" becomes the list [a, b] with a as the default choice.
        userAccount = intent.getStringExtra(TransferConstant.DATA.getValue());
        String[] strings = userAccount.split(";");
        data = Tools.getListDataFromArray(strings);
        accountNumber = data.get(0);
        userMobile = intent.getStringExtra(TransferConstant.CONSTANT_1.getValue());
        userName = intent.getStringExtra(TransferConstant.CONSTANT_2.getValue());
        processKey = intent.getStringExtra(TransferConstant.CONSTANT_3.getValue());
    }

    private void initView() {

        scr = (ScrollView) findViewById(R.id.id_find_password_scroller);
        backButton = (ImageButton) findViewById(R.id.btn_find_password);
        visibleButton = (ImageButton) findViewById(R.id.id_find_password_visibility);
        passwordEditor = (EditText) findViewById(R.id.id_reset_password_edt);
        // With one account or none, the hint about choosing among accounts is hidden; tipsText is
        // then reused for a different view below.
        if (data.size() <= 1) {
            tipsText = (TextView) findViewById(R.id.id_reset_password_tips1);
            tipsText.setVisibility(View.INVISIBLE);
        }
        // Starts masked, which matches num being 0.
        passwordEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Caps the password input at 20 characters through Tools.setLimitedInput.
        Tools.setLimitedInput(passwordEditor, 20);
        editFinish = (Button) findViewById(R.id.id_reset_password_tips);
        tipsText = (TextView) findViewById(R.id.id_tips);
        // The hospital's service tip replaces the layout text only when it is non-empty.
        String tips = ToolHelp.getInstance(this).getHospitalInfo().getServiceTip();
        if (!Util.isNullOrEmpty(tips))
            tipsText.setText(tips);
        lv = (ListViewForScrollView) findViewById(R.id.id_resetpassword_gridview);

        // Row icons follow mPosition: the selected row is checked and every other row unchecked;
        // while mPosition is -1 (nothing tapped yet) only row 0 is checked, matching the default
        // accountNumber. For example, with three accounts and row 2 tapped, rows 0 and 1 show
        // ic_background_check and row 2 shows ic_background_checked.
        adapter = new CommonAdapter<String>(getApplicationContext(), data, R.layout.item_find_password_gridview) {
            @Override
            public void setView(ViewHolder holder, String item, int position) {
                if (position == mPosition) {
                    holder.setImageResource(R.id.id_find_password_gridview_imagv, R.drawable.ic_background_checked);

                } else if ((mPosition != -1) && (position != mPosition)) {
                    holder.setImageResource(R.id.id_find_password_gridview_imagv, R.drawable.ic_background_check);
                } else if (mPosition == -1 && position == 0) { // 默认显示第一个复选框打勾

                    holder.setImageResource(R.id.id_find_password_gridview_imagv, R.drawable.ic_background_checked);
                }
                holder.setText(R.id.id_find_password_gridview_text, NewResetPassWordActivity.this.data.get(position)); // 设置适配器中文本
            }
        };
        lv.setAdapter(adapter);
        // Scrolls back to the top after the list is attached.
        scr.smoothScrollTo(0, 0);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps accountNumber in step with the highlighted row before asking the adapter
                // to mark that row.
                accountNumber = data.get(position); // 获取已选的账号
                adapter.selectedView(position);
            }
        });
        editFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: an empty field gets one message, then verifyPassword
                // rejects the format with another, and only a password that passes both is sent.
                newPassword = passwordEditor.getText().toString(); // 获取用户填写的新密码
                if (Util.isNullOrEmpty(newPassword)) {
                    myToast(getStringFromResources(R.string.user_info_tips_4));
                } else if (!Util.verifyPassword(newPassword)) {
                    myToast(getStringFromResources(R.string.register_info_password_is_error));
                } else {
                    JSONObject jsObj = new JSONObject();
                    jsObj.put("ProcessKey", processKey);
                    jsObj.put("Password", newPassword);
                    jsObj.put("Account", accountNumber);
                    // The JSON text is encoded with the platform default charset and then wrapped
                    // by NethospitalUtil into the request body.
                    byte[] bytes = jsObj.toString().getBytes();
                    byte[] requestBytes = NethospitalUtil.getRequestBytesForJava(bytes);
                    // Event 1513 is the number OnReceive matches the reply on; the token is the 0
                    // set in initNetWork.
                    mananger.send(strWebAddress, token, -1, 10, 1513, 0, requestBytes); // 发送重置密码请求
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() { // 返回按钮

            @Override
            public void onClick(View v) {
                NewResetPassWordActivity.this.finish(); // 关闭当前窗口
            }
        });

        visibleButton.setOnClickListener(new View.OnClickListener() { // 显示隐藏密码

            @SuppressLint("InlinedApi")
            @Override
            public void onClick(View v) {
                // The first tap gives 1 and shows the password, and the second tap gives 0 and
                // masks it again.
                num++;
                num %= 2;
                if (num == 0) { // 偶数时，显示*号
                    visibleButton.setBackgroundResource(R.drawable.ic_find_pass_word_button);
                    passwordEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    visibleButton.setBackgroundResource(R.drawable.ic_find_pass_word_button_visible);
                    passwordEditor.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                }
                // Changing the input type can move the cursor, so the selection is put back at the
                // end of the text to keep typing there.
                CharSequence text = passwordEditor.getText();

                if (text instanceof Spannable) {
                    Spannable spannable = (Spannable) text;
                    Selection.setSelection(spannable, text.length());
                }
            }
        });

    }

    /**
     * Fills the address and token that every send call uses, then builds and starts the manager;
     * nothing can be sent before this runs.
     */
    private void initNetWork() {
        // 获取web服务器地址
        strWebAddress = ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl();
        userID = 0;
        token = 0;

        // WEB中间件
        mananger = new WebMananger(false, new IPlatFormCallBack() {
            @Override
            public void OnSend(final int wID, final int sID, final int iEventType, final long msStartTime) {

            }

            @Override
            public void OnReceive(final int wID, final int sID, final int iEventType, final int errCode,
                                  final byte[] bBody) {
                // Handles replies to the reset request; a null body only raises the parameter
                // error toast.
                if (iEventType == 1513) {
                    if (bBody != null) {
                        byte[] jsonData = NethospitalUtil.getJavaBytes(bBody);

                        if (jsonData != null) {
                            // Expects ReturnMsg.ErrorCode as a numeric string, and
                            // Integer.parseInt throws on any other value.
                            JSONObject jsonObj = JSONObject.parseObject(new String(jsonData));
                            JSONObject msgObject = (JSONObject) jsonObj.get("ReturnMsg");
                            switch (Integer.parseInt(msgObject.getString("ErrorCode"))) {
                                case 0: // 响应成功
                                    postToast(getStringFromResources(R.string.reset_password_successfully));
                                    Intent intent = new Intent();
                                    intent.putExtra("account", accountNumber);
                                    intent.putExtra("password", newPassword);
                                    // The result is set before finish so the caller gets 1009 with
                                    // the account and password extras.
                                    setResult(1009, intent);
                                    NewResetPassWordActivity.this.finish();
                                    postToast(getResources().getString(R.string.change_password_successfully));
                                    break;

                                case 1: // 失败
                                    postToast(getStringFromResources(R.string.find_password_tips_1));
                                    mLog_i("OnReceive出现异常1513");
                                    break;

                                case 2: // 密码为弱，重新填写
                                    postToast(getStringFromResources(R.string.the_password_is_not_safe));
                                    break;

                                case 3: // 重新发送找回密码的第一步请求

                                    // Code 3 rebuilds the first recovery request from the stored
                                    // name and mobile and sends it as 1510; the reset itself is
                                    // not resent automatically.
                                    postToast(getStringFromResources(R.string.checking_toast_tips_6));

                                    byte[] passWordJsonData = Tools.getFindPassWordJson(userName, userMobile,
                                            getApplicationContext());
                                    mananger.send(strWebAddress, token, -1, 10,
                                            1510, 0, passWordJsonData);
                                    break;

                                default:
                                    break;

                            }
                        }

                    } else {

                        // Uses Tools.postToast with mHandler, like the other toasts raised in this
                        // callback.
                        Tools.postToast(mHandler, getStringFromResources(R.string.parameter_error),
                                getApplicationContext());
                    }
                }
                // Reply to the restarted recovery. On success the new ProcessKey replaces the
                // stored one, so the next 1513 request uses it, and a 1511 request is sent with
                // it.
                if (iEventType == 1510) {
                    // A null body for 1510 is ignored without any message.
                    if (bBody != null) {

                        byte[] jsonData = NethospitalUtil.getJavaBytes(bBody);

                        if (jsonData != null) {
                            JSONObject jsonObj = JSONObject.parseObject(new String(jsonData));
                            JSONObject msgObject = (JSONObject) jsonObj.get("ReturnMsg");
                            switch (Integer.parseInt(msgObject.getString("ErrorCode"))) {
                                case 0: // 成功

                                    // ReturnData supplies Account, Mobile and ProcessKey, and only
                                    // the new ProcessKey is sent on in the 1511 request.
                                    JSONObject dataObject = (JSONObject) jsonObj.get("ReturnData");
                                    userAccount = dataObject.getString("Account");
                                    userMobile = dataObject.getString("Mobile");
                                    processKey = dataObject.getString("ProcessKey");
                                    JSONObject jsob = new JSONObject();
                                    jsob.put("ProcessKey", processKey);
                                    byte[] msgBytes = NethospitalUtil.getRequestBytesForJava(jsob.toString().getBytes());
                                    mananger.send(strWebAddress, token, -1, 10,
                                            1511, 0, msgBytes);
                                    mLog_i("出现异常：OnReceive：1510+++mananger.send++1511");
                                    break;

                                case 1: // 失败
                                    postToast(getStringFromResources(R.string.find_password_tips_1));
                                    mLog_i("出现异常OnReceive::1510");
                                    break;

                                // Codes 2 to 5 each map to their own find_password tip, and
                                // unknown codes are ignored.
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
                }
            }

            @Override
            public void OnMessage() {

            }

        });
        // The callback is in place before start, so replies to the first request reach OnReceive.
        mananger.start();
    }

    /** 再主线程中弹出信息 */
    private void postToast(final String message) {
        // Posting to mHandler shows the toast on the thread that created the handler, whatever
        // thread calls this.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where onCreate failed before initNetWork created the
        // manager.
        if (mananger != null) {
            mananger.stop();
        }
        mHandler.removeCallbacks(null);
    }

    // 返回字符串
    private String getStringFromResources(int id) {
        return getResources().getString(id);
    }

    /** 显示提示 */
    private void myToast(String str) {
        // Shows the toast right away, so it is only called from click handlers, which run on the
        // main thread.
        Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
    }

    /** 打印日志信息 */
    private void mLog_i(String msg) {
        // Tags every entry with TAG so these messages can be filtered together.
        Logcat.i(TAG, msg);
    }
}
