/*
 * Opens the real-time network speed screen when the toolbar's network action is broadcast, then
 * collapses the status bar. Unlike the other toolbar receivers, it stores no tap timestamp; it
 * only passes back_to_main=true and a fixed parent_type label.
 */
package com.ixletra.virus.removal.appmasters.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixletra.virus.removal.appmasters.activity.NetworkStatusActivity;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.MemoryUtils;

/**
 *实时网速提醒的接受广播
 */
public class NetworkActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentResult = IntentUtil.createActivityStartIntent(context,NetworkStatusActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's Context.
        intentResult.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentResult.putExtra("back_to_main",true);
        intentResult.putExtra("parent_type","\u5b9e\u65f6\u7f51\u901f\u9875\u9762-\u5de5\u5177\u680f");
        context.startActivity(intentResult);
        MemoryUtils.dismissSystemBar();
    }
}
