package com.ixletra.virus.removal.appmasters.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixletra.virus.removal.appmasters.model.event.LongPressFlag;

import de.greenrobot.event.EventBus;

/**
 * Watches the system keys through the "close system dialogs" broadcast: posts LongPressFlag (not
 * long-pressed) on the home key, and LongPressFlag with the long-press flag set for the recent apps
 * key and the assistant (a long press on home).
 */
public class HomeWatcherReceiver extends BroadcastReceiver {
    private static final String EXTRA_REASON = "reason";

    public static IntentFilter getHomeWatcherFilter() {
        return new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String reason = intent.getStringExtra(EXTRA_REASON);
        if ("homekey".equals(reason)) {
            EventBus.getDefault().post(new LongPressFlag().setLongPress(false));
        } else if ("recentapps".equals(reason) || "assist".equals(reason)) {
            EventBus.getDefault().post(new LongPressFlag().setLongPress(true));
        }
    }
}
