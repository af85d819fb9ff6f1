package com.ixletra.virus.removal.appmasters.helper;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.listener.SampleDataListener;
import com.ixletra.virus.removal.appmasters.model.pojo.TrafficItem;
import com.ixletra.virus.removal.appmasters.model.pojo.TrafficStats;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Samples the network traffic of every installed app that may use the network, on a thread of its
 * own, once per sample period. Each sample after the first hands its listeners a TrafficStats with
 * the bytes each app received and sent since the previous sample (a TrafficItem per app that had
 * traffic), their totals and the real time between the two samples.
 * <p>
 * The per-app counters come from android.net.TrafficStats; where it does not give them (other apps
 * since Android 7, and Robolectric), from the kernel's uid_stat files under procRoot.
 */
public class Sampler {
    /** Root of the kernel's uid_stat folder; tests may point it at a folder of their own. */
    static String procRoot = "/proc";

    private final String name;
    private final List<SampleDataListener> listeners = new CopyOnWriteArrayList<>();
    private volatile long samplePeriod = 3000;
    private Thread thread;

    public Sampler(String name) {
        this.name = name;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                sampleLoop();
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    public void addListener(SampleDataListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SampleDataListener listener) {
        listeners.remove(listener);
    }

    public long getSamplePeriod() {
        return samplePeriod;
    }

    /** Takes effect after the sample under way. */
    public void setSamplePeriod(long samplePeriod) {
        this.samplePeriod = samplePeriod;
    }

    private void sampleLoop() {
        Map<Integer, String> packageByUid = networkPackages();
        Map<Integer, long[]> previous = readCounters(packageByUid);
        long previousTime = System.currentTimeMillis();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(samplePeriod);
            } catch (InterruptedException e) {
                return;
            }
            Map<Integer, long[]> current = readCounters(packageByUid);
            long now = System.currentTimeMillis();
            TrafficStats stats = new TrafficStats();
            long totalRx = 0;
            long totalTx = 0;
            for (Map.Entry<Integer, long[]> entry : current.entrySet()) {
                long[] before = previous.get(entry.getKey());
                if (before == null) {
                    continue;
                }
                // A counter that went down was reset; its traffic since is unknown
                long rx = Math.max(entry.getValue()[0] - before[0], 0);
                long tx = Math.max(entry.getValue()[1] - before[1], 0);
                if (rx > 0 || tx > 0) {
                    stats.add(new TrafficItem(packageByUid.get(entry.getKey()), rx, tx));
                    totalRx += rx;
                    totalTx += tx;
                }
            }
            stats.setTotalBytes(totalRx, totalTx);
            stats.setDuration(now - previousTime);
            previous = current;
            previousTime = now;
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            for (SampleDataListener listener : listeners) {
                listener.updateData(stats);
            }
        }
    }

    /** The installed apps that hold the INTERNET permission, by uid (the first package of a shared uid). */
    private static Map<Integer, String> networkPackages() {
        Map<Integer, String> packageByUid = new HashMap<>();
        PackageManager pm = ApplicationEx.getInstance().getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            if (info.applicationInfo == null || info.requestedPermissions == null) {
                continue;
            }
            for (String permission : info.requestedPermissions) {
                if (Manifest.permission.INTERNET.equals(permission)) {
                    if (!packageByUid.containsKey(info.applicationInfo.uid)) {
                        packageByUid.put(info.applicationInfo.uid, info.packageName);
                    }
                    break;
                }
            }
        }
        return packageByUid;
    }

    /** { received, sent } bytes per uid, for the uids whose counters can be read. */
    private static Map<Integer, long[]> readCounters(Map<Integer, String> packageByUid) {
        Map<Integer, long[]> counters = new HashMap<>();
        for (int uid : packageByUid.keySet()) {
            long rx = android.net.TrafficStats.getUidRxBytes(uid);
            long tx = android.net.TrafficStats.getUidTxBytes(uid);
            if (rx < 0 || tx < 0) {
                rx = readUidStat(uid, "tcp_rcv");
                tx = readUidStat(uid, "tcp_snd");
            }
            if (rx >= 0 && tx >= 0) {
                counters.put(uid, new long[]{rx, tx});
            }
        }
        return counters;
    }

    private static long readUidStat(int uid, String file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(procRoot + "/uid_stat/" + uid + "/" + file))) {
            String line = reader.readLine();
            return line == null ? -1 : Long.parseLong(line.trim());
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }
}
