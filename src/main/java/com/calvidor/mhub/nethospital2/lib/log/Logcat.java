/*
 * Static wrappers over android.util.Log at info, debug and error level; String.valueOf turns a
 * null message into the text "null" before it reaches Log.
 */
package com.calvidor.mhub.nethospital2.lib.log;

import android.util.Log;

/**
 * 日志输出，对android.util.Log的简单封装
 */
public class Logcat {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, String.valueOf(msg), tr);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
