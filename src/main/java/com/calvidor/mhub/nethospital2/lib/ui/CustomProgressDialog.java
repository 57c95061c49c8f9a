/*
 * Shows a dialog with one message line. When it is built through createProgressDialog, it arms a
 * main-thread timer each time it starts and cancels the timer when it stops. If the timer fires
 * while the dialog is still showing, the dialog dismisses itself and then reports the timeout.
 * When it is built with the plain constructor, no listener is set and no timer runs.
 */
package com.calvidor.mhub.nethospital2.lib.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.calvidor.mhub.nethospital2.R;

/**
 * 等待框：一行提示文字。由createProgressDialog创建的，显示超过给定时间后自行关闭并回调OnTimeOutListener。
 */
public class CustomProgressDialog extends Dialog {

    /** 等待超时的回调，在主线程上调用 */
    public interface OnTimeOutListener {
        void onTimeOut(CustomProgressDialog dialog);
    }

    private final TextView txtMsg;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mTimeOut;
    private OnTimeOutListener mTimeOutListener;
    private final Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            // Skips a late run that fires after the dialog was already hidden.
            if (isShowing()) {
                dismiss();
                mTimeOutListener.onTimeOut(CustomProgressDialog.this);
            }
        }
    };

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.page_progressdialog);
        txtMsg = (TextView) findViewById(R.id.txt_msg);
    }

    /**
     * @param timeOut  等待的毫秒数
     * @param listener 超时的回调
     */
    public static CustomProgressDialog createProgressDialog(Context context, int theme, long timeOut,
                                                            OnTimeOutListener listener) {
        CustomProgressDialog dialog = new CustomProgressDialog(context, theme);
        dialog.mTimeOut = timeOut;
        dialog.mTimeOutListener = listener;
        return dialog;
    }

    /** 显示默认提示“正在加载” */
    public void show(boolean cancelable) {
        show(cancelable, getContext().getString(R.string.pf_mlistView_loading));
    }

    public void show(boolean cancelable, String message) {
        setCancelable(cancelable);
        txtMsg.setText(message);
        show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removing the old timer first keeps only one pending; for example, a 15000 ms timeout
        // restarts from zero on each show.
        if (mTimeOutListener != null) {
            mHandler.removeCallbacks(timeOut);
            mHandler.postDelayed(timeOut, mTimeOut);
        }
    }

    @Override
    protected void onStop() {
        mHandler.removeCallbacks(timeOut);
        super.onStop();
    }
}
