/*
 * Reads the device's RAM figures. total() and available() each run a fresh ActivityManager query
 * through memoryInfo(), so two calls can see different moments.
 */
package com.ixletra.virus.removal.appmasters.helper;

import android.app.ActivityManager;
import android.content.Context;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;

/**
 * The device's RAM, in bytes.
 */
public class DeviceMemoryUtil {

    /**
     * Needs no caller context because it uses the application instance, and it fills a new
     * MemoryInfo on each call without caching.
     */
    private static ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager am = (ActivityManager) ApplicationEx.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info;
    }

    public static long total() {
        return memoryInfo().totalMem;
    }

    public static long available() {
        return memoryInfo().availMem;
    }
}
