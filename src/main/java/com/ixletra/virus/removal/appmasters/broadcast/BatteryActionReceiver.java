/*
 * Opens the battery-saving screen when the toolbar's battery action is broadcast, then collapses
 * the status bar through MemoryUtils. The launch intent carries back_to_main=true and a fixed
 * parent_type label for the activity to read. The time of the tap is saved first.
 */
package com.ixletra.virus.removal.appmasters.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixletra.virus.removal.appmasters.activity.BatterySaveActivity;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.MemoryUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

/**
 * 省电提醒的接受广播
 */
public class BatteryActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentResult = IntentUtil.createActivityStartIntent(context,BatterySaveActivity.class);
        // A receiver's Context is not an Activity, so starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        intentResult.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentResult.putExtra("back_to_main",true);
        intentResult.putExtra("parent_type","\u7701\u7535\u9875\u9762-\u5de5\u5177\u680f");
        // The current wall-clock time is stored under "toolbar_battery_action_time" before the
        // activity starts.
        AppPreferences.setLong("toolbar_battery_action_time",System.currentTimeMillis());
        context.startActivity(intentResult);
        MemoryUtils.dismissSystemBar();
    }
}
