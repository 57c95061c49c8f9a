package com.calvidor.mhub.nethospital2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs the main looper while the app's workers talk to the platform replacement. */
public final class AppRun {
    private AppRun() {
    }

    /** Runs the main looper until the condition gives a value other than null or false. */
    public static <T> T until(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time");
            }
            Thread.sleep(20);
        }
    }

    /** The next activity the app starts. */
    public static Intent nextStarted() throws Exception {
        return until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Starts the activity an intent names, as Android would. */
    public static <A extends Activity> A start(Intent intent) throws Exception {
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the next activity the app starts, checking its class. */
    public static <A extends Activity> A startNext(Class<A> expected) throws Exception {
        Intent intent = nextStarted();
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        return start(intent);
    }

    /** Runs an action and returns the text of the toast it leads to. */
    public static String toastOf(Callable<?> action) throws Exception {
        int before = ShadowToast.shownToastCount();
        action.call();
        until(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The splash, as the manifest launches it, on to the login screen it opens. */
    public static <A extends Activity> A launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return start(nextStarted());
    }

    /**
     * Does the part of the hidden login page that the activity's WebView (in the field named) has
     * loaded: fetches the page from the platform replacement and calls the bridge method with what
     * the page's script passes.
     */
    public static void playLoginPage(Activity activity, String field, String method) throws Exception {
        WebView view = until(() -> {
            WebView loaded = ReflectionHelpers.getField(activity, field);
            return loaded != null && shadowOf(loaded).getLastLoadedUrl() != null ? loaded : null;
        });
        String html;
        try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher result = Pattern.compile("var result = (\".*\");").matcher(html);
        if (!result.find()) {
            throw new AssertionError("no result in the login page");
        }
        Object bridge = shadowOf(view).getJavascriptInterface("android");
        bridge.getClass().getMethod(method, String.class).invoke(bridge, (String) JSON.parse(result.group(1)));
    }
}
