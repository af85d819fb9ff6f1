// Stands in for the battery-stats SDK (com.batterystats), which no registry serves. Real-work
// replacement written from the app's callers: the real-time part of BatteryStatsManager.
package com.batterystats.api;

import android.os.SystemClock;

import com.batterystats.model.AppConsumeStat;
import com.batterystats.model.BatteryDrainResult;
import com.batterystats.model.RealTimeStatsResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * While started, every 3 seconds (the first time after 1), splits the battery current and drain
 * rate among the apps by their share of the CPU time of the interval, hands the reading to the
 * listeners and looks for an app draining the battery fast: one that had at least half of the
 * apps' CPU time and a quarter of a CPU core for 3 readings in a row while not in the foreground.
 * After a drain-fast notice, or the user opening one, there is no other for 30 minutes.
 */
public final class RealTimeStatsEngine {
    private static final long FIRST_PERIOD = 1000;
    private static final long PERIOD = 3000;
    private static final double DRAIN_FAST_SHARE = 0.5;
    private static final double DRAIN_FAST_CORES = 0.25;
    private static final int DRAIN_FAST_READINGS = 3;
    private static final long DRAIN_FAST_QUIET = 30 * 60 * 1000L;
    /** Clock ticks per second of the /proc CPU times (USER_HZ). */
    private static final int TICKS_PER_SECOND = 100;

    private final BatteryStatsManager manager;
    final CopyOnWriteArrayList<RealTimeStatsListener> listeners = new CopyOnWriteArrayList<RealTimeStatsListener>();
    volatile BatteryUsageListener usageListener;
    private volatile RealTimeStatsResult lastResult;
    private volatile long quietUntil;

    // Used on the stats thread only.
    private boolean running;
    /** Whether the CPU totals were taken since start. */
    private boolean counting;
    private long lastReadTime;
    private final Map<Integer, Long> pidTicks = new HashMap<Integer, Long>();
    private Map<String, Integer> heavyReadings = new HashMap<String, Integer>();

    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            sample();
        }
    };

    RealTimeStatsEngine(BatteryStatsManager manager) {
        this.manager = manager;
    }

    void start() {
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    running = true;
                    sample();
                }
            }
        });
    }

    void stop() {
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                running = false;
                manager.handler.removeCallbacks(sampler);
                counting = false;
                pidTicks.clear();
                heavyReadings.clear();
                lastResult = null;
            }
        });
    }

    void markClickNotifyTime() {
        quietUntil = System.currentTimeMillis() + DRAIN_FAST_QUIET;
    }

    RealTimeStatsResult getResult() {
        RealTimeStatsResult last = lastResult;
        if (last == null) {
            return reading(Collections.<String, Long>emptyMap());
        }
        RealTimeStatsResult copy = new RealTimeStatsResult();
        copy.appStats.addAll(last.appStats);
        copy.totalPower = last.totalPower;
        copy.totalDrain = last.totalDrain;
        return copy;
    }

    private void sample() {
        long now = SystemClock.elapsedRealtime();
        boolean first = !counting;
        Map<String, Long> used = manager.readCpuTicks(pidTicks);
        if (!first) {
            RealTimeStatsResult result = reading(used);
            lastResult = result;
            for (RealTimeStatsListener listener : listeners) {
                listener.onRealTimeStatsDataUpdated(result);
            }
            checkDrainFast(used, (now - lastReadTime) / 1000.0);
        }
        lastReadTime = now;
        counting = true;
        manager.handler.postDelayed(sampler, first ? FIRST_PERIOD : PERIOD);
    }

    private RealTimeStatsResult reading(Map<String, Long> used) {
        RealTimeStatsResult result = new RealTimeStatsResult();
        result.totalPower = manager.currentMa();
        result.totalDrain = manager.drainRate(result.totalPower);
        long total = 0;
        for (long ticks : used.values()) {
            total += ticks;
        }
        for (Map.Entry<String, Long> e : used.entrySet()) {
            AppConsumeStat stat = new AppConsumeStat();
            stat.packageName = e.getKey();
            stat.percent = (double) e.getValue() / total;
            stat.power = stat.percent * result.totalPower;
            stat.drain = stat.percent * result.totalDrain;
            result.appStats.add(stat);
        }
        BatteryStatsManager.sortByShare(result.appStats);
        return result;
    }

    private void checkDrainFast(Map<String, Long> used, double seconds) {
        long total = 0;
        for (long ticks : used.values()) {
            total += ticks;
        }
        Map<String, Integer> heavy = new HashMap<String, Integer>();
        for (Map.Entry<String, Long> e : used.entrySet()) {
            long ticks = e.getValue();
            if (ticks >= total * DRAIN_FAST_SHARE && ticks >= seconds * TICKS_PER_SECOND * DRAIN_FAST_CORES) {
                Integer before = heavyReadings.get(e.getKey());
                heavy.put(e.getKey(), (before == null ? 0 : before) + 1);
            }
        }
        heavyReadings = heavy;
        BatteryUsageListener listener = usageListener;
        if (listener == null || System.currentTimeMillis() < quietUntil) {
            return;
        }
        for (Map.Entry<String, Integer> e : heavy.entrySet()) {
            if (e.getValue() >= DRAIN_FAST_READINGS && !isForeground(e.getKey())) {
                quietUntil = System.currentTimeMillis() + DRAIN_FAST_QUIET;
                heavyReadings.clear();
                listener.onBatteryDrainFast(new BatteryDrainResult(e.getKey()));
                return;
            }
        }
    }

    private boolean isForeground(String pkg) {
        BatteryStatsCallback callback = manager.callback;
        return callback != null && pkg.equals(callback.getTopActivityWithoutCheckPermission(manager.context));
    }
}
