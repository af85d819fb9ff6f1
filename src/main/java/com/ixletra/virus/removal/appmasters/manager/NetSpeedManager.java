package com.ixletra.virus.removal.appmasters.manager;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.helper.SpeedFormatter;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.event.AppFileList;
import com.ixletra.virus.removal.appmasters.model.event.HighNetworkUseEvent;
import com.ixletra.virus.removal.appmasters.model.event.TrafficSampleEvent;
import com.ixletra.virus.removal.appmasters.model.pojo.AppEntry;
import com.ixletra.virus.removal.appmasters.model.pojo.TrafficItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Network speed of each app, from SampleManager's traffic samples. After each sample it posts an
 * AppFileList with the apps that used the network (AppEntry: name = package, downSpeed and
 * upSpeed in bytes/s; fastest first), and a HighNetworkUseEvent for an app in the background
 * that has used at least 200 KB/s for three samples in a row.
 */
public class NetSpeedManager {
    private static final long HIGH_USE_BYTES_PER_SECOND = 200 * 1024;
    private static final int HIGH_USE_SAMPLES = 3;

    private static volatile NetSpeedManager instance;

    private boolean monitoring;
    private volatile ArrayList<AppEntry> showList = new ArrayList<>();
    private volatile long totalDownSpeed;
    private volatile long totalUpSpeed;
    /** Samples in a row each package has spent above the high-use speed. */
    private final Map<String, Integer> highUseCounts = new HashMap<>();

    private NetSpeedManager() {
        EventBus.getDefault().register(this);
    }

    public static NetSpeedManager instance() {
        if (instance == null) {
            synchronized (NetSpeedManager.class) {
                if (instance == null) {
                    instance = new NetSpeedManager();
                }
            }
        }
        return instance;
    }

    /** Starts sampling; calls while already monitoring do nothing. */
    public synchronized void startMonitor() {
        if (!monitoring) {
            monitoring = true;
            SampleManager.instance().start();
        }
    }

    /** Stops sampling and forgets the last speeds; calls while not monitoring do nothing. */
    public synchronized void stopMonitor() {
        if (monitoring) {
            monitoring = false;
            SampleManager.instance().stop();
            showList = new ArrayList<>();
            totalDownSpeed = 0;
            totalUpSpeed = 0;
            highUseCounts.clear();
        }
    }

    /** A copy of the apps of the last sample, fastest first. */
    public ArrayList<AppEntry> getShowList() {
        return new ArrayList<>(showList);
    }

    /** { download, upload } speed of the whole device at the last sample, e.g. { "1.2KB/s", "0B/s" }. */
    public String[] getTotalNetworkSpeedString() {
        return new String[]{SpeedFormatter.speedToString(totalDownSpeed), SpeedFormatter.speedToString(totalUpSpeed)};
    }

    public void onEventBackgroundThread(TrafficSampleEvent wrapper) {
        long duration = wrapper.item.durationMillis;
        ArrayList<AppEntry> entries = new ArrayList<>();
        for (TrafficItem item : wrapper.item.items) {
            long down = SpeedFormatter.bytesPerSecondSpeed(item.rxBytes, duration);
            long up = SpeedFormatter.bytesPerSecondSpeed(item.txBytes, duration);
            if (down > 0 || up > 0) {
                entries.add(new AppEntry(item.name, down, up));
            }
        }
        Collections.sort(entries, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry a, AppEntry b) {
                return Long.compare(b.downSpeed + b.upSpeed, a.downSpeed + a.upSpeed);
            }
        });
        AppFileList list = new AppFileList(entries);
        synchronized (this) {
            if (!monitoring) {
                return;
            }
            showList = entries;
            totalDownSpeed = list.totalDownSpeed;
            totalUpSpeed = list.totalUpSpeed;
        }
        EventBus.getDefault().post(list);
        postHighUse(entries);
    }

    private synchronized void postHighUse(ArrayList<AppEntry> entries) {
        Map<String, Integer> counts = new HashMap<>();
        String foreground = null;
        for (AppEntry entry : entries) {
            if (entry.downSpeed + entry.upSpeed < HIGH_USE_BYTES_PER_SECOND
                    || entry.name.equals(ApplicationEx.getInstance().getPackageName())) {
                continue;
            }
            Integer previous = highUseCounts.get(entry.name);
            int count = previous == null ? 1 : previous + 1;
            if (count >= HIGH_USE_SAMPLES) {
                if (foreground == null) {
                    foreground = String.valueOf(ActivityUtil.getTopActivityWithoutCheckPermission(ApplicationEx.getInstance()));
                }
                if (!entry.name.equals(foreground)) {
                    Logger.d("NetSpeedManager", "high network use: " + entry.name);
                    EventBus.getDefault().post(new HighNetworkUseEvent(entry));
                    count = 0;
                }
            }
            counts.put(entry.name, count);
        }
        highUseCounts.clear();
        highUseCounts.putAll(counts);
    }
}
