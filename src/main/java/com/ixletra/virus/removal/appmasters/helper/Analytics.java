package com.ixletra.virus.removal.appmasters.helper;

import android.content.Context;

import com.ixletra.virus.removal.appmasters.logging.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usage events. No analytics service is connected: every event is written to the log (tag
 * "analytics"), timed events with their duration.
 */
public class Analytics {
    private static final String TAG = "analytics";
    private static final Map<String, Long> timedEventStarts = new ConcurrentHashMap<>();

    public static void initStatisticSys() {
        Logger.d(TAG, "init");
    }

    public static void onStartSession(Context context) {
        Logger.d(TAG, "session start");
    }

    public static void onEndSession(Context context) {
        Logger.d(TAG, "session end");
    }

    public static void logEvent(String event) {
        Logger.d(TAG, event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Logger.d(TAG, event + " " + params);
    }

    /**
     * With timed set, the event's duration is logged when endTimedEvent is called for it.
     */
    public static void logEvent(String event, boolean timed) {
        if (timed) {
            timedEventStarts.put(event, System.currentTimeMillis());
        }
        Logger.d(TAG, event);
    }

    public static void endTimedEvent(String event) {
        Long start = timedEventStarts.remove(event);
        if (start != null) {
            Logger.d(TAG, event + " ended after " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
