package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Stand-in for the UnionPay plugin's payment screen (not the real SDK): answers at once with the "pay_result" it is given. */
public class PayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("pay_result", getIntent().getStringExtra("pay_result")));
        finish();
    }
}
