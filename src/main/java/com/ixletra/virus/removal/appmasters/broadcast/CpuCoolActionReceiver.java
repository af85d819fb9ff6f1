/*
 * Opens the CPU usage list when the toolbar's cooling action is broadcast, then collapses the
 * status bar through MemoryUtils. Like the other toolbar receivers, it passes a fixed parent_type
 * label and back_to_main=true, and records the tap time.
 */
package com.ixletra.virus.removal.appmasters.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixletra.virus.removal.appmasters.activity.CpuUsageListActivity;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.MemoryUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

/**
 * 降温提醒的接受广播
 */
public class CpuCoolActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentResult = IntentUtil.createActivityStartIntent(context, CpuUsageListActivity.class);
        // Needed because the Context handed to a receiver is not an Activity.
        intentResult.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentResult.putExtra("parent_type", "\u964d\u6e29\u9875\u9762-\u5de5\u5177\u680f");
        // The tap time is kept under "toolbar_cpu_action_time" in milliseconds since the epoch.
        AppPreferences.setLong("toolbar_cpu_action_time", System.currentTimeMillis());
        intentResult.putExtra("back_to_main", true);
        context.startActivity(intentResult);
        MemoryUtils.dismissSystemBar();
    }

}
