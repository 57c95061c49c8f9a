/*
 * Drives one password-recovery screen. The find_code extra sets the mode: 1 for account, 2 for ID
 * card, or 3 for mobile plus name. The mode decides which input block is shown, how input is
 * checked and when the next button is enabled. A valid click on next shows the progress dialog and
 * posts a 1401 request, built as JSON bytes, through the WebMananger started in initView. The
 * callback turns replies into mhandler messages: a 1401 success carries a FindPasswordInfo whose
 * ProcessKey triggers a 1402 request, and the 1402 result code plus 100 either opens
 * GetVerificationActivity or shows a toast.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.UserInfoManager;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.bean.FindPasswordInfo;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.IdCardHelper;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Title:  Find_PassWordActivity,密码找回页面</p>
 */
public class Find_PassWordActivity extends Activity implements View.OnClickListener, TextWatcher {
    private static final String TAG = Find_PassWordActivity.class.getSimpleName();// log标签
    private final String FIND_CODE = "find_code";// 密码找回的类型:1--通过账号,2--身份证号,3--手机号和姓名
    private final String KEY_ORGID = "OrgId";
    private final int FIND_ACCOUNT_CODE = 1;// 密码找回的类型:1--通过账号
    private final int FIND_IDENTITYCARD_CODE = 2;// 密码找回的类型:2--身份证号
    private final int FIND_PHONEANDNAME_CODE = 3;// 密码找回的类型:3--手机号和姓名
    private CustomProgressDialog dialog;
    /**
     * Read once in initView; it drives the visible input block, the checks in sendFind_Next and
     * the button rule in afterTextChanged.
     */
    private int find_code_value = 0;// 密码找回的类型:1--通过账号,2--身份证号,3--手机号和姓名
    private int OrgId = 0;
    private String ServiceTip = "";
    private Button btn_find_password = null;
    private RelativeLayout rl_find_account;
    private EditText et_find_account = null;
    private RelativeLayout rl_find_identitycardt;
    private EditText et_find_identitycardt = null;
    private RelativeLayout rl_findbyPhone_Name;
    private EditText et_find_phone = null;
    private EditText et_find_name = null;
    private Button btn_find_next = null;
    private WebMananger manager = null;
    private FindPassWordPlatFormCallBack callback = null;
    UserInfoManager usermanager = null;//用户信息管理类
    /**
     * Holds the reply of the last successful 1401 request, stored by mhandler case 0 and later
     * handed to GetVerificationActivity when the 1402 reply reaches case 100, so the 1402 step
     * depends on case 0 running first.
     */
    private FindPasswordInfo fpi = null;
    /**
     * 密码申请界面提示信息
     */
    private TextView tv_find_passwordMessage = null;

    /**
     * Created as a field on the thread that builds the activity, so callback replies reach views
     * only through here; what is a 1401 error code, a 1402 code shifted by 100, or -1 for send and
     * parse failures.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Leaves the dialog showing and at once chains the 1402 request with the
                // ProcessKey from the reply.
                case 0:// 成功

                    fpi = (FindPasswordInfo) msg.obj;
                    String ProcessKey = fpi.getProcessKey();
                    sendProcessKeyData(ProcessKey);
                    break;

                case 1:

                    closeDialog();
                    Tools.DisplayToast(Find_PassWordActivity.this, getResources().getString(R.string.find_password_tips_1),
                            false);
                    break;

                case 2:

                    closeDialog();
                    Tools.DisplayToast(Find_PassWordActivity.this, getResources().getString(R.string.find_password_tips_2),
                            false);
                    break;
                case 3:

                    closeDialog();
                    Tools.DisplayToast(Find_PassWordActivity.this, getResources().getString(R.string.find_password_tips_3),
                            false);
                    break;
                case 4:

                    closeDialog();
                    Tools.DisplayToast(Find_PassWordActivity.this, getResources().getString(R.string.find_password_tips_4),
                            false);
                    break;
                case 5:

                    closeDialog();
                    Tools.DisplayToast(Find_PassWordActivity.this, getResources().getString(R.string.find_password_tips_5),
                            false);
                    break;
                // Reached when the 1402 reply code is 0; the FindPasswordInfo extra is the fpi
                // stored earlier by case 0.
                case 100:// 发验证短信接口成功
                    closeDialog();

                    Intent intent = new Intent(Find_PassWordActivity.this, GetVerificationActivity.class);
                    intent.putExtra("FindPasswordInfo", fpi);
                    startActivity(intent);
                    break;
                // Example: a 1402 reply code of 1 arrives here as 101 and shows
                // find_password_tips_6; a code of 2 gives 102 and tips_7, and 3 gives 103.
                case 101:
                    closeDialog();

                    Tools.DisplayToast(Find_PassWordActivity.this, getResources().getString(R.string.find_password_tips_6),
                            false);
                    break;
                case 102:
                    closeDialog();

                    Tools.DisplayToast(Find_PassWordActivity.this, getResources().getString(R.string.find_password_tips_7),
                            false);

                    break;
                case 103:
                    closeDialog();

                    Tools.DisplayToast(Find_PassWordActivity.this, getResources().getString(R.string.checking_toast_tips_6),
                            false);
                    break;
                // Catches -1 from the callback and any code without its own case, such as a 1401
                // code of 6 or a 1402 code of 4 (104).
                default:
                    closeDialog();
                    Tools.DisplayToast(Find_PassWordActivity.this, getResources().getString(R.string.checking_toast_tips_8),
                            false);
                    break;
            }

        }

        ;
    };

    /**
     * The activity is registered with the application, and initView runs only after setContentView
     * so that findViewById can find the layout's views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);

        setContentView(R.layout.find_password);

        initView();
    }

    /**
     * 获取焦点时调用
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG); //统计页面
        MobclickAgent.onResume(this);
    }

    /**
     * 失去焦点时调用
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }
    /**
     * View binding, listeners and the network manager are set up only when the find_code extra is
     * present; OrgId keeps 0 and ServiceTip keeps an empty string when their extras are missing.
     */
    private void initView() {
        usermanager = new UserInfoManager(this);
        dialog = new CustomProgressDialog(this, R.style.loading_dialog);

        boolean ISFIND_CODE = getIntent().getExtras().containsKey(FIND_CODE);
        if (ISFIND_CODE) {
            find_code_value = getIntent().getExtras().getInt(FIND_CODE);

            boolean isOrgId = getIntent().getExtras().containsKey(KEY_ORGID);
            if (isOrgId) {
                OrgId = getIntent().getExtras().getInt(KEY_ORGID);
            }

            boolean isServiceTip = getIntent().getExtras().containsKey("ServiceTip");
            if (isServiceTip) {
                ServiceTip = getIntent().getExtras().getString("ServiceTip");
            }
            callback = new FindPassWordPlatFormCallBack();

            // The manager has to be started here, before a click can reach sendData, and it is
            // stopped again in onDestroy.
            manager = new WebMananger(false, callback);
            manager.start();

            tv_find_passwordMessage = (TextView) findViewById(R.id.tv_find_passwordMessage);
            // A non-empty tip from the caller replaces the layout's default message text.
            if (ServiceTip != null && !ServiceTip.equals("")) {
                tv_find_passwordMessage.setText(ServiceTip);
            }

            btn_find_password = (Button) findViewById(R.id.btn_find_password);
            rl_find_account = (RelativeLayout) findViewById(R.id.rl_find_account);
            rl_find_identitycardt = (RelativeLayout) findViewById(R.id.rl_find_identitycardt);
            rl_findbyPhone_Name = (RelativeLayout) findViewById(R.id.rl_findbyPhone_Name);
            // The three blocks must be bound before this call; a type outside 1 to 3 leaves every
            // visibility as the layout set it.
            showRelativeLayout(find_code_value);

            et_find_account = (EditText) findViewById(R.id.et_find_account);
            et_find_identitycardt = (EditText) findViewById(R.id.et_find_identitycardt);
            et_find_phone = (EditText) findViewById(R.id.et_find_phone);
            et_find_name = (EditText) findViewById(R.id.et_find_name);
            btn_find_next = (Button) findViewById(R.id.btn_find_next);

            // 设置监听器
            btn_find_password.setOnClickListener(this);
            btn_find_next.setOnClickListener(this);

            // One watcher serves all four fields, and afterTextChanged decides per mode which text
            // enables the next button.
            et_find_account.addTextChangedListener(this);
            et_find_identitycardt.addTextChangedListener(this);
            et_find_phone.addTextChangedListener(this);
            et_find_name.addTextChangedListener(this);

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_find_password:
                finish();
                break;
            case R.id.btn_find_next://发送下一步
                String phone = et_find_phone.getText().toString().trim();
                // Only mode 3 checks the mobile number at this point; the other modes go straight
                // to sendFind_Next, which runs its own checks.
                if(find_code_value == FIND_PHONEANDNAME_CODE && Tools.isMobile(phone) == false){
                    Tools.DisplayToast(Find_PassWordActivity.this, getResources().getString(R.string.find_password_tips_8),false);
                } else {
                    // 发送找回密码请求
                    sendFind_Next(find_code_value, OrgId);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stops the manager started in initView; it is still null when the find_code extra was
     * missing.
     */
    @Override
    protected void onDestroy() {
        if (manager != null) {
            manager.stop();
        }

        super.onDestroy();
    }

    /**
     * Dismisses only a dialog that is showing, so every handler branch can call it whatever state
     * the dialog is in.
     */
    private void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 方法: sendFind_Next <br>
     * 描述: 按找回类型校验输入并发送密码申请<br>
     *
     * @param find_code
     */
    private void sendFind_Next(int find_code, int OrgId) {


        // Each mode shows the dialog only after its checks pass and only while the activity is not
        // finishing, then calls sendData with the fields that mode uses and nulls for the rest.
        switch (find_code) {
            // Account mode sends the trimmed text without any check of its own.
            case FIND_ACCOUNT_CODE:
                if (!isFinishing()) {
                    dialog.show();
                }

                String find_AccountText = et_find_account.getText().toString().trim();
                sendData(1, find_AccountText, null, null, null, OrgId);
                break;

            case FIND_IDENTITYCARD_CODE:
                String find_IdentityCardtText = et_find_identitycardt.getText().toString().trim();

                if (find_IdentityCardtText.equals("")) {
                    Tools.DisplayToast(this, getResources().getString(R.string.input_dentitycard),false);
                    return;
                } else {
                    if (!find_IdentityCardtText.equals("")) {
                        // Example: a 17-character entry fails the length test and shows the error
                        // toast; a 15- or 18-character entry must also pass the matching
                        // IdCardHelper check before anything is sent.
                        if (find_IdentityCardtText.length() != 15 && find_IdentityCardtText.length() != 18) {
                            Tools.DisplayToast(this, getResources().getString(R.string.membersregister_page_identitycard_error),false);
                            return;
                        } else if (find_IdentityCardtText.length() == 15) {
                            if (!IdCardHelper.CheckIDCard15(find_IdentityCardtText)) {
                                Tools.DisplayToast(this, getResources().getString(R.string.membersregister_page_identitycard_error),false);
                                return;
                            }
                        } else if (find_IdentityCardtText.length() == 18) {
                            if (!IdCardHelper.CheckIDCard18(find_IdentityCardtText)) {
                                Tools.DisplayToast(this, getResources().getString(R.string.membersregister_page_identitycard_error),false);
                                return;
                            }
                        }
                    }
                }

                if (!isFinishing()) {
                    dialog.show();
                }

                sendData(2, null, null, null, find_IdentityCardtText, OrgId);
                break;

            case FIND_PHONEANDNAME_CODE:

                String find_PhoneText = et_find_phone.getText().toString().trim();
                String find_Name = et_find_name.getText().toString().trim();

                if (!Tools.isMobile(find_PhoneText)) {
                    Tools.DisplayToast(this, getResources().getString(R.string.find_password_tips_8),false);
                    return;
                }

                if (!isFinishing()) {
                    dialog.show();
                }

                sendData(3, null, find_PhoneText, find_Name, null, OrgId);
                break;
            default:
                break;
        }

    }

    /**
     * 方法: send <br>
     * 描述: 发送密码申请请求<br>
     */
    private void sendData(final int FindType, final String find_Account, final String find_Phone, final String find_Name,
                          final String find_IdentityCardt, final int OrgId) {
        // 检查是否有可用的活动网络接入。
        boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(this);
        // With no network the dialog is closed, Tools.isCheckoutNetwork handles the notice, and no
        // request is sent.
        if (!Check_ActiveNetworkInfo) {
            closeDialog();
            Tools.isCheckoutNetwork(this, Check_ActiveNetworkInfo);
        } else {
            // The address comes from the hospital info held by ToolHelp, and the body is built
            // before posting, so the Runnable only does the send.
            final String strWebAddress = ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl();
            final byte[] data = getBuildJsonParam(FindType, find_Account, find_Phone, find_Name, find_IdentityCardt, OrgId);

            mhandler.post(new Runnable() {
                public void run() {

                    // 1401 is the funcCode that OnReceive later matches to parse a
                    // FindPasswordInfo.
                    manager.send(strWebAddress, 0L, -1, 10, 1401,
                            0, data);
                }
            });

        }

    }

    /**
     * 方法: send <br>
     * 描述: 发送验证短信请求<br>
     */
    private void sendProcessKeyData(final String ProcessKey) {
        // 检查是否有可用的活动网络接入。
        boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(this);
        // Uses the same network guard as sendData; without a network the flow stops after a
        // successful 1401 step.
        if (!Check_ActiveNetworkInfo) {
            closeDialog();
            Tools.isCheckoutNetwork(this, Check_ActiveNetworkInfo);
        } else {
            final byte[] data = getProcessKeyBuildJsonParam(ProcessKey);
            final String strWebAddress = ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl();
            mhandler.post(new Runnable() {
                public void run() {

                    // 1402 matches the second branch of OnReceive, whose code mhandler sees plus
                    // 100.
                    manager.send(strWebAddress, 0L, -1, 10, 1402,
                            0, data);
                }
            });
        }
    }

    /**
     * 方法: getProcessKeyBuildJsonParam <br>
     * 描述: 传递发验证短信接口的json类型的byte[]数组<br>
     */
    public byte[] getProcessKeyBuildJsonParam(String ProcessKey) {
        byte[] buf;
        JSONObject jsonObj;

        jsonObj = new JSONObject();

        try {
            jsonObj.put("ProcessKey", ProcessKey);
            // NethospitalUtil turns the JSON text into bytes; if a JSONException occurs, the
            // method returns null instead.
            buf = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();

            buf = null;
        }

        return buf;
    }

    /**
     * 方法: getBuildJsonParam <br>
     * 描述: 传递获取密码申请接口的json类型的byte[]数组<br>
     */
    public byte[] getBuildJsonParam(int FindType, String find_Account, String find_Phone, String find_Name,
                                    String find_IdentityCardt, int OrgId) {
        byte[] buf;
        JSONObject jsonObj;

        jsonObj = new JSONObject();

        try {
            // org.json leaves out a key whose value is null, so mode 1 sends Account, mode 2 sends
            // CredNo and mode 3 sends Mobile and FullName, each together with FindType and OrgId.
            jsonObj.put("FindType", FindType);
            jsonObj.put("Account", find_Account);
            jsonObj.put("Mobile", find_Phone);
            jsonObj.put("FullName", find_Name);
            jsonObj.put("CredNo", find_IdentityCardt);
            jsonObj.put("OrgId", OrgId);
            buf = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();

            buf = null;
        }

        return buf;
    }

    /**
     * 方法: showRelativeLayout <br>
     * 描述: 按找回类型显示对应的输入区域<br>
     *
     * @param Type 密码找回的类型:1--通过账号,2--身份证号,3--手机号和姓名
     */
    private void showRelativeLayout(int Type) {
        // Exactly one block is visible for each known type, which keeps the input shown in step
        // with the mode used by sendFind_Next.
        if (Type == FIND_ACCOUNT_CODE) {
            rl_find_account.setVisibility(View.VISIBLE);
            rl_find_identitycardt.setVisibility(View.GONE);
            rl_findbyPhone_Name.setVisibility(View.GONE);
        } else if (Type == FIND_IDENTITYCARD_CODE) {
            rl_find_account.setVisibility(View.GONE);
            rl_find_identitycardt.setVisibility(View.VISIBLE);
            rl_findbyPhone_Name.setVisibility(View.GONE);
        } else if (Type == FIND_PHONEANDNAME_CODE) {
            rl_find_account.setVisibility(View.GONE);
            rl_find_identitycardt.setVisibility(View.GONE);
            rl_findbyPhone_Name.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 监视文本改变事件
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * 监视文本改变事件
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }

    /**
     * 监视文本改变事件
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Mode 3 enables next only while both mobile and name are non-empty, whichever of the two
        // fields changed.
        if(find_code_value == FIND_PHONEANDNAME_CODE){
            //判断两个都不为空
            String find_PhoneText = et_find_phone.getText().toString().trim();
            String find_Name = et_find_name.getText().toString().trim();

            if( find_PhoneText != null && !find_PhoneText.equals("") && find_Name != null && !find_Name.equals("") )
            {
                btn_find_next.setEnabled(true);
                btn_find_next.setTextColor(getResources().getColor(R.color.white));
            }
            else
            {
                btn_find_next.setEnabled(false);
                btn_find_next.setTextColor(getResources().getColor(R.color.gray));
            }

        }else{

            // Other modes look only at the field that changed, so in mode 1 or 2 the button
            // follows the one visible input.
            String textChanged = s.toString();
            if (textChanged != null && !textChanged.equals("") && textChanged.length() > 0) {
                btn_find_next.setEnabled(true);
                btn_find_next.setTextColor(getResources().getColor(R.color.white));
            } else {
                btn_find_next.setEnabled(false);
                btn_find_next.setTextColor(getResources().getColor(R.color.gray));
            }
        }

    }

    /**
     * <p>Title: FindPassWordPlatFormCallBack</p>
     * <p>Description: 找回密码平台应答回调</p>
     */
    public class FindPassWordPlatFormCallBack implements IPlatFormCallBack {

        /**
         * Dismisses the dialog directly on each send report; any error code other than 11111 posts
         * -1, which mhandler shows through its default branch.
         */
        @Override
        public void OnSend(int bizCode, int sendIndex, int funcCode, long lErrorCode) {
            dialog.dismiss();
            if (lErrorCode != 11111L) {
                mhandler.sendEmptyMessage(-1);
            }
        }

        @Override
        public void OnReceive(int bizCode, int sendIndex, int funcCode, int subCmd, byte[] recvData) {
            // Only funcCodes 1401 and 1402 are handled; a reply with any other code is ignored.
            if (funcCode == 1401) {
                // This local hides the field of the same name; the field is set only when mhandler
                // handles case 0.
                FindPasswordInfo fpi = NethospitalUtil.getFindPasswordInfo(recvData);
                if (fpi != null) {
                    if (fpi.getErrorCode() == 0) {
                        Logger.i(TAG, fpi.getErrorCode() + "--密码申请接口成功");
                        // On success the parsed object travels as msg.obj so that case 0 can read
                        // its ProcessKey; error codes are sent without an object.
                        Message message = mhandler.obtainMessage();
                        message.what = fpi.getErrorCode();
                        message.obj = fpi;
                        message.sendToTarget();

                    } else {

                        Logger.i(TAG, fpi.getErrorCode() + "--密码申请接口失败");
                        mhandler.sendEmptyMessage(fpi.getErrorCode());
                    }

                } else {

                    // A reply that yields no FindPasswordInfo becomes -1 and ends in the default
                    // toast.
                    Logger.i(TAG, "--FindPasswordInfo  密码申请接口失败");
                    mhandler.sendEmptyMessage(-1);
                }
            } else if (funcCode == 1402) {
                // 发验证短信接口返回码加100后交给mhandler处理
                int errorCode = NethospitalUtil.getVerification(recvData);
                // Both branches shift the code by 100, which keeps 1402 results apart from the
                // 1401 codes in cases 0 to 5; for example, 0 becomes 100 and opens the
                // verification screen.
                if (errorCode == 0) {
                    mhandler.sendEmptyMessage(errorCode + 100);
                    Logger.i(TAG, errorCode + 100 + "--发验证短信接口成功");
                } else {
                    mhandler.sendEmptyMessage(errorCode + 100);
                    Logger.i(TAG, errorCode + 100 + "--发验证短信接口失败");
                }
            }
        }

        @Override
        public void OnMessage() {

        }

    }

}
