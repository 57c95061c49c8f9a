package com.calvidor.mhub.nethospital2;

import static org.robolectric.Shadows.shadowOf;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test shadows for an ActivityGroup's tabs. Robolectric's TabHost keeps each tab's intent and starts
 * nothing; on a device the first tab added becomes current and its activity is started then, through
 * the group's LocalActivityManager. FirstTabStarted does that part (the other tabs stay unstarted);
 * NoSdkSandbox answers the SDK-sandbox check that launching a child activity makes, which
 * Robolectric's package manager lacks.
 */
public final class TabShadows {
    private TabShadows() {
    }

    @Implements(TabHost.class)
    public static class FirstTabStarted extends ShadowTabHost {
        @RealObject
        private TabHost tabHost;
        private boolean started;

        @Implementation
        @Override
        protected void addTab(TabHost.TabSpec spec) {
            super.addTab(spec);
            if (!started) {
                started = true;
                LocalActivityManager activities = ReflectionHelpers.getField(tabHost, "mLocalActivityManager");
                activities.startActivity(spec.getTag(), shadowOf(spec).getContentAsIntent());
            }
        }
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
