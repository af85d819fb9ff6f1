/*
 * Wraps one private SharedPreferences file in static typed getters and setters, and keeps two
 * remembered readings, a cooler temperature and a boost amount, that expire thirty minutes after
 * they are set. Each kept value lives both in an in-memory AtomicInteger and under a preference
 * key. The setter writes both and schedules a delayed reset, and the getter falls back to the
 * stored key when the memory copy is zero. The three public task caches and the initialized flag
 * are shared static state that is declared here but not read by this class.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.model.pojo.TaskInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 应用程序使用的偏好设置管理器。
 * 统一管理应用程需要保存的各种配置信息。
 */
public class AppPreferences {
    public static ConcurrentHashMap<String, TaskInfo> runningAppCache = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, TaskInfo> installedAppCache = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, TaskInfo> recentAppCache = new ConcurrentHashMap<>();
    public static boolean initialized = false;
    /**
     * Zero means nothing is held in memory, so a kept value of zero is always reloaded from
     * preferences by the getter.
     */
    private static AtomicInteger keepTemperatureValue = new AtomicInteger(0);
    private static AtomicInteger keepBoostValue = new AtomicInteger(0);
    // Counts the sets, so only the reset scheduled by the latest one clears the value.
    private static AtomicInteger keepTemperatureSets = new AtomicInteger(0);
    private static AtomicInteger keepBoostSets = new AtomicInteger(0);
    /**
     * Setters use commit, so each write blocks until it is on disk.
     */
    private static SharedPreferences preferences = ApplicationEx.getInstance().getSharedPreferences(
            "com.mobilesecurity.antivirus_preferences", Context.MODE_PRIVATE);

    public static void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public static void setInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public static void setLong(String key, Long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public static void setString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * 1800000 ms is thirty minutes. Example: set(40) at minute 0 and set(45) at minute 10 move the
     * counter to 1 and then 2. At minute 30 the first reset sees 1 != 2 and does nothing, and only
     * the second reset, at minute 40, clears memory and the stored key.
     */
    public static void setKeepTemperature(int t) {
        setInt("last_cooler_temp", t);
        keepTemperatureValue.set(t);
        final int set = keepTemperatureSets.incrementAndGet();
        TaskScheduler.schedule(1800000L, new Runnable() {
            @Override
            public void run() {
                if (set == keepTemperatureSets.get()) {
                    keepTemperatureValue.set(0);
                    setInt("last_cooler_temp", 0);
                }
            }
        });
    }

    public static int getKeepTemperature() {
        if (keepTemperatureValue.get() == 0) {
            // The age is measured against "last_cooler_time", a key that is not written in this
            // class. When that key is absent, the default 0 makes the age huge, so the stored
            // temperature is set to 0.
            if (System.currentTimeMillis()
                    - AppPreferences.getLong("last_cooler_time", 0L) > 1800000L) {
                setInt("last_cooler_temp", 0);
            }

            // Re-reads the key after the possible wipe, so a stale value loads as 0 and memory
            // stays at 0.
            keepTemperatureValue.set(getInt("last_cooler_temp", 0));
        }
        return keepTemperatureValue.get();
    }

    public static void setKeepBoostPromotion(int p) {
        // Uses the same expiry scheme as the temperature: the token captured here lets only the
        // latest call's reset clear both the memory value and the stored key.
        setInt("last_boost_memory", p);
        keepBoostValue.set(p);
        final int set = keepBoostSets.incrementAndGet();
        TaskScheduler.schedule(1800000L, new Runnable() {
            @Override
            public void run() {
                if (set == keepBoostSets.get()) {
                    keepBoostValue.set(0);
                    setInt("last_boost_memory", 0);
                }
            }
        });
    }

    /**
     * Unlike the temperature, no age check is made here, so a saved value survives until the
     * reset scheduled by the latest set runs.
     */
    public static int getKeepBoostPromotion() {
        if (keepBoostValue.get() == 0) {
            keepBoostValue.set(getInt("last_boost_memory", 0));
        }
        return keepBoostValue.get();
    }
}
