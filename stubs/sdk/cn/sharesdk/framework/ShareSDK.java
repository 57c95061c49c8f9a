package cn.sharesdk.framework;

import android.content.Context;

/** Stand-in for ShareSDK's entry point (not the real SDK): hands out stand-in platforms. */
public class ShareSDK {

    public static void initSDK(Context context) {
    }

    public static void setConnTimeout(int millis) {
    }

    public static void setReadTimeout(int millis) {
    }

    public static Platform getPlatform(Context context, String name) {
        return new Platform();
    }

    public static Platform getPlatform(String name) {
        return new Platform();
    }
}
