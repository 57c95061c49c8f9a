/*
 * Shows three underlined text links for picking a password-recovery method. Each link opens
 * Find_PassWordActivity with find_code 1 (account), 2 (ID card) or 3 (mobile and name), together
 * with the OrgId and ServiceTip this screen received. The back button only finishes this screen.
 * The extra keys and codes here have to match the ones Find_PassWordActivity reads in its
 * initView.
 */
package com.calvidor.mhub.nethospital2.more;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * <p>Title:  ForgetPasswordActivity,忘记密码页面</p>
 */
public class ForgetPasswordActivity extends Activity implements View.OnClickListener {
    private static final String TAG = ForgetPasswordActivity.class.getSimpleName();// log标签
    /**
     * Must stay equal to the key Find_PassWordActivity reads; without this extra that screen binds
     * no views and starts no manager.
     */
    private final String FIND_CODE = "find_code";// 密码找回的类型:1--通过账号,2--身份证号,3--手机号和姓名
    private final String KEY_ORGID = "OrgId";
    private final int FIND_ACCOUNT_CODE = 1;// 密码找回的类型:1--通过账号
    private final int FIND_IDENTITYCARD_CODE = 2;// 密码找回的类型:2--身份证号
    private final int FIND_PHONEANDNAME_CODE = 3;// 密码找回的类型:3--手机号和姓名
    private int OrgId = 0;
    private String ServiceTip = "";
    private Button btn_forgetpass = null;
    private TextView tv_find_account = null;
    private TextView tv_find_identitycard = null;
    private TextView tv_find_phoneandname = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView runs after setContentView so that findViewById can find the button and the
        // three links.
        super.onCreate(savedInstanceState);
        ((NetHospitalBaseApplication) getApplication()).addActivity(this);

        setContentView(R.layout.forget_password);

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
     * OrgId stays 0 and ServiceTip stays empty when the caller leaves out those extras; both are
     * passed on unchanged with every link click.
     */
    private void initView() {
        boolean IsOrgId = getIntent().getExtras().containsKey(KEY_ORGID);
        if (IsOrgId) {
            OrgId = getIntent().getExtras().getInt(KEY_ORGID);
        }

        boolean isServiceTip = getIntent().getExtras().containsKey("ServiceTip");
        if (isServiceTip) {
            ServiceTip = getIntent().getExtras().getString("ServiceTip");
        }

        btn_forgetpass = (Button) findViewById(R.id.btn_forgetpass);
        tv_find_account = (TextView) findViewById(R.id.tv_find_account);
        tv_find_identitycard = (TextView) findViewById(R.id.tv_find_identitycard);
        tv_find_phoneandname = (TextView) findViewById(R.id.tv_find_phoneandname);

        // The underline makes the three plain TextViews look like links; each one also gets this
        // activity as its click listener below.
        underLine(tv_find_account);
        underLine(tv_find_identitycard);
        underLine(tv_find_phoneandname);

        // 设置监听器
        btn_forgetpass.setOnClickListener(this);
        tv_find_account.setOnClickListener(this);
        tv_find_identitycard.setOnClickListener(this);
        tv_find_phoneandname.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The intent is built before the switch, but only the three link branches fill it and
        // start it; the back button branch just finishes.
        Intent intent = new Intent(ForgetPasswordActivity.this, Find_PassWordActivity.class);
        switch (v.getId()) {
            case R.id.btn_forgetpass:
                finish();
                break;
            case R.id.tv_find_account:
                intent.putExtra(FIND_CODE, FIND_ACCOUNT_CODE);//1--通过账号
                intent.putExtra(KEY_ORGID, OrgId);
                intent.putExtra("ServiceTip", ServiceTip);
                startActivity(intent);
                break;
            case R.id.tv_find_identitycard:
                intent.putExtra(FIND_CODE, FIND_IDENTITYCARD_CODE);//2--身份证号
                intent.putExtra(KEY_ORGID, OrgId);
                intent.putExtra("ServiceTip", ServiceTip);
                startActivity(intent);
                break;
            case R.id.tv_find_phoneandname:
                intent.putExtra(FIND_CODE, FIND_PHONEANDNAME_CODE);//3--手机号和姓名
                intent.putExtra(KEY_ORGID, OrgId);
                intent.putExtra("ServiceTip", ServiceTip);
                startActivity(intent);

                break;

            default:
                break;
        }
    }

    /**
     * 方法: underLine <br>
     * 描述: 给文字加下划线<br>
     *
     * @param tv
     */
    private void underLine(TextView tv) {
        // 下划线
        tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

}
