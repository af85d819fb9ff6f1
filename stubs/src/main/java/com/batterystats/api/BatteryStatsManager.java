// Stands in for the battery-stats SDK (com.batterystats), which no registry serves. Real-work
// replacement written from the app's callers, with only the members they use: battery state from
// the battery broadcast, current from BatteryManager, per-app shares from the CPU times in /proc.
package com.batterystats.api;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.batterystats.model.AppConsumeStat;
import com.batterystats.model.RealTimeStatsResult;
import com.batterystats.model.StatsData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The battery use of the apps on the device.
 * <p>
 * An app's share is its part of the CPU time (utime+stime of /proc/&lt;pid&gt;/stat) used by all
 * counted apps; a pid belongs to the package of its running process, or else to the package its
 * /proc/&lt;pid&gt;/cmdline names. The white list given to {@link #init} and this app itself are not
 * counted. The ranking adds up the CPU time used while on battery since the last unplug, sampled
 * every minute, or every 30 minutes in power-save status. The real-time readings are made by
 * {@link RealTimeStatsEngine}. Devices that hide other apps' /proc entries show only what is
 * visible. All sampling runs on one background thread.
 */
public class BatteryStatsManager {
    private static final String TAG = "BatteryStatsManager";
    private static final long SAMPLE_PERIOD = 60 * 1000L;
    private static final long POWER_SAVE_SAMPLE_PERIOD = 30 * 60 * 1000L;
    /** Used when the device's power profile gives no capacity. */
    private static final double DEFAULT_CAPACITY_MAH = 3000;

    private static BatteryStatsManager instance;
    private static volatile File procRoot = new File("/proc");

    final Context context;
    final Handler handler;
    private final double capacity;
    private final RealTimeStatsEngine realTimeEngine;
    private volatile List<String> whiteList = new ArrayList<String>();
    volatile BatteryStatsCallback callback;

    // Battery state, written on the stats thread.
    private volatile int batteryPercent = -1;
    private volatile boolean charging;
    private volatile long unplugTime;
    private volatile int unplugPercent = -1;

    // Ranking, used on the stats thread only.
    private boolean started;
    private boolean powerSave;
    private final Map<Integer, Long> rankPidTicks = new HashMap<Integer, Long>();
    private final Map<String, Long> rankTicks = new HashMap<String, Long>();
    private volatile StatsData statsData = new StatsData();

    private final Runnable rankSampler = new Runnable() {
        @Override
        public void run() {
            sampleRanking();
        }
    };

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryChanged(intent);
        }
    };

    public static synchronized BatteryStatsManager getInstance(Context context) {
        if (instance == null) {
            instance = new BatteryStatsManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads the process files from another folder laid out like /proc (tests hand it files).
     */
    public static void setProcRoot(String path) {
        procRoot = new File(path);
    }

    private BatteryStatsManager(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("battery-stats");
        thread.start();
        handler = new Handler(thread.getLooper());
        capacity = readCapacity();
        unplugTime = SystemClock.elapsedRealtime();
        realTimeEngine = new RealTimeStatsEngine(this);
        final Intent sticky = context.registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, handler);
        if (sticky != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onBatteryChanged(sticky);
                }
            });
        }
    }

    /**
     * The app key is not checked: this replacement works offline.
     */
    public void init(List<String> whiteList, String appKey, BatteryStatsCallback callback) {
        this.whiteList = whiteList == null ? new ArrayList<String>() : new ArrayList<String>(whiteList);
        this.callback = callback;
    }

    /**
     * Starts the ranking sampler; the first sample only takes the CPU totals to count from.
     */
    public void startStats() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    started = true;
                    sampleRanking();
                }
            }
        });
    }

    /** Samples every 30 minutes instead of every minute (screen off). */
    public void enterPowerSaveStatus() {
        setPowerSave(true);
    }

    public void exitPowerSaveStatus() {
        setPowerSave(false);
    }

    /**
     * The ranking since the last unplug, largest share first.
     */
    public StatsData getStatsData() {
        return statsData;
    }

    /**
     * The last real-time reading (a copy), or, when real-time stats are not running yet, the
     * current and drain rate alone.
     */
    public RealTimeStatsResult getRealTimeStatsData() {
        return realTimeEngine.getResult();
    }

    /** The user opened the drain-fast notice: no other for 30 minutes. */
    public void markClickNotifyTime() {
        realTimeEngine.markClickNotifyTime();
    }

    public void addRealTimeStatsListener(RealTimeStatsListener listener) {
        realTimeEngine.listeners.addIfAbsent(listener);
    }

    public void removeRealTimeStatsListener(RealTimeStatsListener listener) {
        realTimeEngine.listeners.remove(listener);
    }

    public void setBatteryUsageListener(BatteryUsageListener listener) {
        realTimeEngine.usageListener = listener;
    }

    public void startRealTimeStats() {
        realTimeEngine.start();
    }

    public void stopRealTimeStats() {
        realTimeEngine.stop();
    }

    private void setPowerSave(final boolean on) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (powerSave == on) {
                    return;
                }
                powerSave = on;
                if (started) {
                    handler.removeCallbacks(rankSampler);
                    sampleRanking();
                }
            }
        });
    }

    private void sampleRanking() {
        Map<String, Long> used = readCpuTicks(rankPidTicks);
        if (!charging) {
            for (Map.Entry<String, Long> e : used.entrySet()) {
                Long before = rankTicks.get(e.getKey());
                rankTicks.put(e.getKey(), (before == null ? 0 : before) + e.getValue());
            }
        }
        publishRanking();
        handler.postDelayed(rankSampler, powerSave ? POWER_SAVE_SAMPLE_PERIOD : SAMPLE_PERIOD);
    }

    private void publishRanking() {
        StatsData data = new StatsData();
        long total = 0;
        for (long ticks : rankTicks.values()) {
            total += ticks;
        }
        for (Map.Entry<String, Long> e : rankTicks.entrySet()) {
            if (e.getValue() > 0) {
                AppConsumeStat stat = new AppConsumeStat();
                stat.packageName = e.getKey();
                stat.percent = (double) e.getValue() / total;
                data.appStats.add(stat);
            }
        }
        sortByShare(data.appStats);
        data.updateTime = System.currentTimeMillis();
        statsData = data;
    }

    private void onBatteryChanged(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        if (level >= 0) {
            batteryPercent = level * 100 / (scale > 0 ? scale : 100);
        }
        boolean nowCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL || plugged != 0;
        boolean unplugged = charging && !nowCharging;
        if (unplugged || unplugPercent < 0) {
            unplugTime = SystemClock.elapsedRealtime();
            unplugPercent = batteryPercent;
        }
        if (unplugged) {
            // The ranking starts again at each unplug.
            rankTicks.clear();
            if (started) {
                publishRanking();
            }
        }
        charging = nowCharging;
    }

    /**
     * The battery current in mA from BatteryManager; where the device gives none, the mean current
     * since the unplug from the level drop, or 0.
     */
    double currentMa() {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int microAmps = batteryManager == null ? Integer.MIN_VALUE
                : batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        if (microAmps != Integer.MIN_VALUE && microAmps != 0) {
            return Math.abs(microAmps) / 1000.0;
        }
        long ms = SystemClock.elapsedRealtime() - unplugTime;
        if (charging || batteryPercent < 0 || batteryPercent >= unplugPercent || ms <= 0) {
            return 0;
        }
        return (unplugPercent - batteryPercent) / 100.0 * capacity / (ms / 3600000.0);
    }

    /** Battery drain in % per minute at the given current. */
    double drainRate(double currentMa) {
        return currentMa / capacity * 100 / 60;
    }

    /**
     * The CPU ticks each counted package used since the previous call with the same {@code last}
     * map, which keeps each pid's total. A pid not seen before counts whole, except on the first
     * call (an empty map), which only takes the totals.
     */
    Map<String, Long> readCpuTicks(Map<Integer, Long> last) {
        boolean first = last.isEmpty();
        Map<String, Long> used = new HashMap<String, Long>();
        Map<Integer, Long> totals = new HashMap<Integer, Long>();
        Map<Integer, String> processes = runningProcesses();
        File[] dirs = procRoot.listFiles();
        if (dirs == null) {
            return used;
        }
        for (File dir : dirs) {
            int pid;
            try {
                pid = Integer.parseInt(dir.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            long ticks = readProcessTicks(new File(dir, "stat"));
            if (ticks < 0) {
                continue;
            }
            totals.put(pid, ticks);
            String pkg = processes.containsKey(pid) ? processes.get(pid) : readCmdlinePackage(new File(dir, "cmdline"));
            if (pkg == null || pkg.equals(context.getPackageName()) || whiteList.contains(pkg)) {
                continue;
            }
            Long before = last.get(pid);
            long delta = before == null ? (first ? 0 : ticks) : ticks - before;
            if (delta < 0) {
                // The pid was reused by a new process.
                delta = ticks;
            }
            if (delta > 0) {
                Long sum = used.get(pkg);
                used.put(pkg, (sum == null ? 0 : sum) + delta);
            }
        }
        last.clear();
        last.putAll(totals);
        return used;
    }

    static void sortByShare(List<AppConsumeStat> stats) {
        Collections.sort(stats, (a, b) -> Double.compare(b.percent, a.percent));
    }

    /** pid to package of the running app processes (process name up to the first ':'). */
    private Map<Integer, String> runningProcesses() {
        Map<Integer, String> processes = new HashMap<Integer, String>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am == null ? null : am.getRunningAppProcesses();
        if (infos != null) {
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                processes.put(info.pid, packageOfProcess(info.processName));
            }
        }
        return processes;
    }

    private static String packageOfProcess(String processName) {
        int colon = processName.indexOf(':');
        return colon < 0 ? processName : processName.substring(0, colon);
    }

    /** utime + stime (fields 14 and 15) of a /proc/&lt;pid&gt;/stat file, or -1. */
    private static long readProcessTicks(File stat) {
        try (BufferedReader reader = new BufferedReader(new FileReader(stat))) {
            String line = reader.readLine();
            // The command name (field 2) is in parentheses and may hold spaces.
            int close = line == null ? -1 : line.lastIndexOf(')');
            if (close < 0 || close + 2 > line.length()) {
                return -1;
            }
            String[] fields = line.substring(close + 2).split(" ");
            if (fields.length < 13) {
                return -1;
            }
            // fields[0] is field 3 (state).
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    /** The installed package that a /proc/&lt;pid&gt;/cmdline file names, or null. */
    private String readCmdlinePackage(File cmdline) {
        byte[] buffer = new byte[256];
        int length;
        try (InputStream in = new FileInputStream(cmdline)) {
            length = in.read(buffer);
        } catch (IOException e) {
            return null;
        }
        int end = 0;
        while (end < length && buffer[end] != 0) {
            end++;
        }
        if (end == 0) {
            return null;
        }
        String pkg = packageOfProcess(new String(buffer, 0, end));
        try {
            context.getPackageManager().getApplicationInfo(pkg, 0);
            return pkg;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Battery capacity in mAh from the device's power profile. */
    private double readCapacity() {
        try {
            Class<?> profileClass = Class.forName("com.android.internal.os.PowerProfile");
            Object profile = profileClass.getConstructor(Context.class).newInstance(context);
            double mah = (Double) profileClass.getMethod("getBatteryCapacity").invoke(profile);
            if (mah > 0) {
                return mah;
            }
        } catch (Exception e) {
            Log.d(TAG, "no power profile: " + e);
        }
        return DEFAULT_CAPACITY_MAH;
    }
}
