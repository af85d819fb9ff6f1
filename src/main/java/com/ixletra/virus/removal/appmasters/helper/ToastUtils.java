/*
 * Both overloads end in the String one; a resource id is turned into text on the caller's thread,
 * before anything is posted.
 */
package com.ixletra.virus.removal.appmasters.helper;

import android.widget.Toast;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;

/**
 * Shows toasts from any thread; they are posted to the main thread.
 */
public class ToastUtils {

    public static void showToast(int resId, int duration) {
        showToast(ResourceUtils.getString(resId), duration);
    }

    public static void showToast(final String text, final int duration) {
        TaskScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The application context is used, so callers need no activity.
                Toast.makeText(ApplicationEx.getInstance(), text, duration).show();
            }
        });
    }
}
