package com.umeng.analytics;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Umeng analytics' MobclickAgent (not the real SDK): keeps the page and event names
 * it is told in memory and sends nothing anywhere.
 */
public class MobclickAgent {
    /** The page names seen by onPageStart. */
    public static final Set<String> pages = Collections.synchronizedSet(new LinkedHashSet<String>());
    /** The event ids seen by onEvent. */
    public static final Set<String> events = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static void onPageStart(String page) {
        pages.add(page);
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
        events.add(eventId);
    }

    public static void onKillProcess(Context context) {
    }

    public static void setSessionContinueMillis(long millis) {
    }
}
