package com.torvito.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import com.torvito.standin.BackendStandIn;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * A fresh start for each test: the SDK's static state emptied, as in a new process (Robolectric
 * keeps statics across the tests of one sandbox), and the backend stand-in running.
 */
public class SdkRule extends ExternalResource {
    public BackendStandIn backend;

    @Override
    protected void before() throws Throwable {
        reset("com.torvito.sdk.Offerwall", "mSharedPref", "mActivity", "mParams", "sChildClass");
        set("com.torvito.sdk.Offerwall", "mIsReady", false);
        set("com.torvito.sdk.Offerwall", "mIntentExtras", new Bundle());
        reset("com.torvito.sdk.backend.GigsApi", "mSharedPref");
        reset("com.torvito.sdk.core.App", "sContext");
        reset("com.torvito.util.ColorResolver", "sContext");
        reset("com.torvito.sdk.core.Http", "mAppKey", "sClient", "mPrefUtil");
        reset("com.torvito.sdk.video.core.Http", "mAppKey", "sClient", "mPrefUtil");
        reset("com.torvito.sdk.video.TorvitoVideo", "mActivity", "mListener", "mParams", "sChildClass");
        set("com.screenshot.ScreenshotHelper", "forceNotification", false);
        reset("com.screenshot.ScreenshotHelper", "resultIntent");
        set("com.screenshot.ScreenshotHelper", "screenshotDirectory", Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/Screenshot/");
        reset("com.screenshot.ScreenshotActivity", "callback");
        // On a device the first WebView lets CookieSyncManager.getInstance() answer; Robolectric's
        // shadow wants createInstance first.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        backend = BackendStandIn.start();
    }

    @Override
    protected void after() {
        try {
            backend.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds; the SDK's tasks run on their own threads
     * and come back to the main thread.
     */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 400; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(25);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        fail("Timed out waiting for the SDK");
    }

    private static void reset(String className, String... fields) throws Exception {
        for (String field : fields) {
            set(className, field, null);
        }
    }

    private static void set(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
