/*
 * A full-screen activity that lets the user type a consultation question and upload it, either as
 * a new question or as an edit of an existing record passed in through intent extras. init() wires
 * the views, starts a WebMananger with an inner callback, and fills the consul_* fields that
 * getConsultationBuildJsonParam() later reads. A send click shows a progress dialog and posts
 * sendData(), which builds the JSON body and sends it with function code 303. The callback closes
 * the dialog, shows a result toast and finishes the activity. The manager is started in init() and
 * stopped in onDestroy().
 */
package com.calvidor.mhub.nethospital2.health;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.Manager.WebMananger;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;
import com.calvidor.mhub.nethospital2.lib.log.Logger;
import com.calvidor.mhub.nethospital2.lib.ui.CustomProgressDialog;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.utils.NethospitalUtil;
import com.calvidor.mhub.nethospital2.lib.utils.ToolHelp;
import com.calvidor.mhub.nethospital2.lib.utils.Util;
import com.calvidor.mhub.nethospital2.lib.web.IPlatFormCallBack;
import com.calvidor.mhub.nethospital2.util.Tools;
import com.calvidor.mhub.nethospital2.view.WebviewActivity;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationDialog extends Activity implements View.OnClickListener {
    private static final String TAG = "ConsultationDialog";
    private EditText et_consultation_context;
    private Button send_questmessage;

    private WebMananger manager = null;
    private ConsultationPlatFormCallBack callback = null;
    private InputMethodManager inputmanager = null;
    /**
     * Stays 0 for a new question; it is sent as RecordId, and after a successful upload a nonzero
     * value triggers the web page refresh message.
     */
    private int consul_recordId = 0;   //我要询问该参数自动获取为0
    /**
     * Both source IDs come from the intent in edit mode and from ToolHelp otherwise; getIntExtra
     * falls back to 0 when an extra is absent.
     */
    private int consul_srcTypeId = 0;
    private int consul_srcDataPkId = 0;
    private String consul_title;
    private String consul_content;
    private boolean isEditConsult = false;

    private String hiniText;

    private CustomProgressDialog dialog;
    private ImageView iv_close_popuwindow=null;

    /**
     * Mirrors whether the text box has focus; onClick refuses to send while it is false, so the
     * user must have tapped into the box first.
     */
    private boolean isFocus=false;

    /**
     * Called when the activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  //全屏显示
        // A window feature must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popuwindowpage);

        // Runs after setContentView because init() looks up views from the inflated layout.
        init();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and resume are paired with the end and pause calls in onPause so the
        // analytics page time is closed.
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    private void init() {
        inputmanager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        et_consultation_context = (EditText) findViewById(R.id.et_consultation_context);

        // The consultation phone number is appended to the question prompt, and that combined
        // string is used as both hint and prefilled text.
        String ConsultTel=ToolHelp.getInstance(this).getConsultTel();

        et_consultation_context.setHint(getResources().getString(R.string.question)+" "+ConsultTel);
        // On API 20 and above the prompt is also put into the box as real grey text, which the
        // focus listener clears on first focus; below that only the hint shows it.
        if (Build.VERSION.SDK_INT >= 20) {
            et_consultation_context.setText(getResources().getString(R.string.question)+" "+ConsultTel);
            et_consultation_context.setTextColor(Color.parseColor("#999999"));
        }
        send_questmessage = (Button) findViewById(R.id.send_questmessage);
        send_questmessage.setOnClickListener(this);
        //网络
        callback = new ConsultationPlatFormCallBack();
        manager = new WebMananger(false, callback);
        // Started here so it is running before any send; onDestroy stops it.
        manager.start();

        // isEditConsult stays false unless the caller passes that extra.
        boolean isConsult = getIntent().getExtras().containsKey("isEditConsult");
        if (isConsult) {
            isEditConsult = getIntent().getExtras().getBoolean("isEditConsult");
        }
        if (isEditConsult) {
            consul_recordId = getIntent().getIntExtra("recordId", 0);
            consul_srcTypeId = getIntent().getIntExtra("srcTypeId", 0);
            consul_srcDataPkId = getIntent().getIntExtra("srcDataPkId", 0);
            consul_title = getIntent().getStringExtra("title");
            consul_content = getIntent().getStringExtra("content");
            if (Build.VERSION.SDK_INT >= 5) {
                // An empty or null stored content falls back to the prompt text, so the box never
                // starts blank in edit mode.
                if (Util.isNullOrEmpty(consul_content)) {
                    et_consultation_context.setText(getResources().getString(R.string.question)+" "+ConsultTel);
                } else {
                    et_consultation_context.setText(consul_content);
                }
                et_consultation_context.setTextColor(Color.parseColor("#999999"));
            }
            hiniText=consul_content;
            et_consultation_context.setHint(consul_content);
            // Puts the cursor at the end of the content; null content gives position 0.
            et_consultation_context.setSelection(consul_content == null ? 0 : consul_content.length());
        } else {
            consul_recordId = 0;
            consul_srcTypeId = ToolHelp.getInstance(this).getSrcTypeId();
            consul_srcDataPkId = ToolHelp.getInstance(this).getSrcDataPkId();

            // Captures whatever the box holds now: the prompt on API 20 and above, otherwise an
            // empty string. The focus listener compares the box against this value.
            consul_content = et_consultation_context.getText().toString().trim();

            consul_title = "";
        }

        et_consultation_context.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                isFocus=hasFocus;
                // Only the prefilled text (the content shown in grey or the prompt) is cleared.
                setTextContent(consul_content,hasFocus);
                // Each call clears the box only when its text equals that exact string. For
                // example, on API 20 and above in new mode the box holds the prompt, so the first
                // call clears it and turns the text black. The second call then sees an empty box
                // and does nothing.
                setTextContent(getResources().getString(R.string.question)+" "+ConsultTel,hasFocus);
            }
        });

        iv_close_popuwindow=(ImageView)findViewById(R.id.iv_close_popuwindow);
        iv_close_popuwindow.setOnClickListener(this);
    }

    /**
     * 设置提示内容在输入框中的显示
     *
     * @param str//内容
     * @param hasFocus//获取焦点
     */
    private void setTextContent(String str, boolean hasFocus){
        // Losing focus does nothing, so cleared prefilled text is not restored.
        if(hasFocus){
            if(et_consultation_context.getText().toString().equals(str)){
                et_consultation_context.setHint("");
                et_consultation_context.setText("");
                et_consultation_context.setTextColor(Color.parseColor("#000000"));
            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing focus makes the listener set isFocus to false, so after the activity comes back
        // the user has to focus the box again before sending.
        et_consultation_context.clearFocus();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_close_popuwindow:
                this.finish();
                break;
            case R.id.send_questmessage:
                String questionMessage = et_consultation_context.getText().toString().trim();//咨询内容

                    // Besides rejecting empty trimmed text, this rejects sending while the box is
                    // unfocused. Untouched grey prefilled text therefore cannot be sent as a
                    // question.
                    if (null == questionMessage || questionMessage.equals("") || !isFocus) {
                        Tools.DisplayToast(this, getResources().getString(R.string.content_must_not_be_empty), false);
                    } else {
                        showProgressDialog();
                        // Posted rather than called directly, so sendData runs after this click
                        // handling returns and after the dialog-show runnable already queued on
                        // the main looper.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                sendData();
                            }
                        });

                    }


                break;
        }
    }

    private void sendData() {
        boolean Check_ActiveNetworkInfo = Tools.isNetworkAvailable(getApplicationContext());
        if (!Check_ActiveNetworkInfo) {
            // Without a network, no request is made and the progress dialog is left to its
            // timeout.
            Tools.isCheckoutNetwork(this, Check_ActiveNetworkInfo);
        } else {
            byte[] data = getConsultationBuildJsonParam();
            int userID = ToolHelp.getInstance(this).getUserInfo().getiUserID();
            // The token is derived from the logged-in user's ID and sent along with the request.
            long token = Tools.getToken(userID);

            String strWebAddress = ToolHelp.getInstance(this).getHospitalInfo().getMobileSiteUrl();
            // 303 is the function code that ConsultationPlatFormCallBack.OnReceive checks for.
            manager.send(strWebAddress, token, -1, 10,
                    303, 0, data);
        }
    }


    // 获取Json数据
    public byte[] getConsultationBuildJsonParam() {
        // Stays null if building the JSON throws.
        byte[] bs = null;

        JSONObject jsonObj = new JSONObject();
        try {

            jsonObj.put("PatientID", ToolHelp.getInstance(this).getUserInfo().getiUserID());
            jsonObj.put("PatientName", ToolHelp.getInstance(this).getUserInfo().getMemberName());
            jsonObj.put("SrcTypeId", consul_srcTypeId);
            jsonObj.put("SrcDataPKID", consul_srcDataPkId);
            jsonObj.put("Title", consul_title);
            // Content is reread from the box at send time rather than taken from consul_content,
            // so edits typed after init are included.
            jsonObj.put("Content", et_consultation_context.getText().toString().trim());
            jsonObj.put("SendTime", NethospitalUtil.restoreDate(Tools
                    .getSendTime()));
            jsonObj.put("DoctorID", ToolHelp.getInstance(this).getDoctorId());
            jsonObj.put("DepartmentId", ToolHelp.getInstance(this).getDepartmentId());
            jsonObj.put("RecordId", consul_recordId);
            bs = NethospitalUtil.buildJsonDatabyte(jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bs;
    }

    // 弹出进度条
    private void showProgressDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // 30000L makes the dialog call onTimeOut after 30 seconds, which only shows a
                // timeout toast.
                dialog = CustomProgressDialog.createProgressDialog(ConsultationDialog.this,
                        R.style.loading_dialog, 30000L,
                        new CustomProgressDialog.OnTimeOutListener() {

                            @Override
                            public void onTimeOut(final CustomProgressDialog dialog) {
                                Tools.displayToast(
                                        ConsultationDialog.this, getResources().getString(R.string.loadurltimeout));
                            }
                        });
                // Skips showing the dialog if the activity is already finishing, because a dialog
                // cannot be shown for a finishing activity.
                if (!isFinishing()) {
                    dialog.show(true,getResources().getString(R.string.sending));
                }
            }
        });
    }

    // 关闭进度条
    private void closeProgressDialog() {
        // Posting keeps dismissal on the main thread from any caller. Because showProgressDialog
        // posts to the same looper first, dialog is already assigned when this runs after a send.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

            }
        });
    }

    public class ConsultationPlatFormCallBack implements IPlatFormCallBack {

        @Override
        public void OnReceive(int nChannelId, int nSendIndex,
                              int lFunctionCode, int nErrorCode, final byte[] byResult) {
            // Replies to any other function code are ignored.
            if (lFunctionCode == 303) {
                // A backCode of 0 means success; any other value is reported as a failure.
                final int backCode = NethospitalUtil.getConsultation(byResult);
                closeProgressDialog();
                if (backCode == 0) {
                    Logger.i(TAG, "我要咨询发送 成功"
                            + backCode
                    );
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Tools.DisplayToast(ConsultationDialog.this, getResources().getString(R.string.upload_success), true);
                            // Only edits of an existing record, with a nonzero ID, ask the web
                            // page to refresh; a new question does not.
                            if(consul_recordId!=0){ //第一次从健康档案或联系医生进入不需要刷新，否则需要
                                WebviewActivity.stHandler.sendEmptyMessage(6);
                            }
                        }
                    });
                    // finish() is called right after the toast is posted; the toast still appears
                    // because it uses the activity's context before it is destroyed.
                    ConsultationDialog.this.finish();

                } else {
                    Logger.i(TAG, "我要咨询发送失败" + backCode);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            Tools.DisplayToast(ConsultationDialog.this, getResources().getString(R.string.upload_faile), false);
                        }
                    });
                    ConsultationDialog.this.finish();
                }
            }
        }

        @Override
        public void OnSend(int nChannelId, int nSendIndex,
                           int lFunctionCode, long lErrorCode) {

            // The dialog is closed on every send notification, including the accepted one, so
            // OnReceive's later close finds it already dismissed.
            closeProgressDialog();
            // Any code other than 11111L is treated as a send failure: a failure toast is shown
            // and the activity finishes.
            if (lErrorCode != 11111L) {
                Logcat.i(TAG, "咨询发送失败：" + "lErrorCode="
                        + lErrorCode);
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        Tools.DisplayToast(ConsultationDialog.this, getResources().getString(R.string.upload_faile), false);

                    }
                });
                ConsultationDialog.this.finish();
            }
        }

        @Override
        public void OnMessage() {

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against onDestroy running when init never created the manager.
        if (manager != null) {
            manager.stop();
        }
    }


    // 关闭键盘事件
    private void CloseinputMethod() {
        if (getCurrentFocus() != null
                && getCurrentFocus().getWindowToken() != null) {
            inputmanager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
