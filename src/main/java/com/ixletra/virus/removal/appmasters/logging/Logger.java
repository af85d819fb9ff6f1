/*
 * Thin wrappers over Android's Log that drop every message while the static enabled flag is false.
 */
package com.ixletra.virus.removal.appmasters.logging;

import android.util.Log;

public class Logger {
    private static boolean enabled = true;

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    public static void error(Exception ex) {
        if (enabled) {
            // Index 2 skips getFileLineMethod and error itself, so the prefix names the method
            // that called error.
            String prefix = CallerInfo.getFileLineMethod(2);
            String msg = ex.getMessage();
            d("error", prefix + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }
}
