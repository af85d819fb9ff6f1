/*
 * Posts ScreenOnEvent or ScreenOffEvent on the default EventBus for screen on and off broadcasts.
 * Every receipt is logged, and other actions produce no event.
 */
package com.ixletra.virus.removal.appmasters.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.event.ScreenOffEvent;
import com.ixletra.virus.removal.appmasters.model.event.ScreenOnEvent;

import de.greenrobot.event.EventBus;

/**
 * 屏幕状态改变后的接受广播
 */
public class ScreenStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("ScreenStatusChangeReceiver", "onreceive");
        String action = intent.getAction();
        // Calling equals on the constant rather than on action means a null action falls through
        // without an exception.
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            EventBus.getDefault().post(new ScreenOnEvent());
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            EventBus.getDefault().post(new ScreenOffEvent());
        }
    }

}
