/*
 * Single static wrapper writing info-level messages to android.util.Log.
 */
package com.calvidor.mhub.nethospital2.lib.log;

import android.util.Log;

/**
 * 调试日志
 */
public class Logger {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
