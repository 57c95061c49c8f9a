package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for UnionPay's payment plugin (not the real SDK): nothing is ever paid. startPay
 * answers -1 (plugin missing) until installUPPayPlugin has been called; then it opens the plugin's
 * stand-in screen (PayActivity) for a result whose "pay_result" is "cancel". Only a test's own call
 * to setTestPayResult may change that answer.
 */
public class UPPayAssistEx {
    public static final int PLUGIN_NOT_FOUND = -1;
    public static final int PLUGIN_VALID = 0;
    private static final int REQUEST_PAY = 10;

    private static boolean installed = false;
    private static String payResult = "cancel";

    public static int startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
        if (!installed) {
            return PLUGIN_NOT_FOUND;
        }
        activity.startActivityForResult(new Intent(activity, PayActivity.class).putExtra("pay_result", payResult), REQUEST_PAY);
        return PLUGIN_VALID;
    }

    public static void installUPPayPlugin(Context context) {
        installed = true;
    }

    /** For tests only: the "pay_result" that startPay answers from now on ("success", "fail", "cancel"). */
    public static void setTestPayResult(String result) {
        installed = true;
        payResult = result;
    }
}
