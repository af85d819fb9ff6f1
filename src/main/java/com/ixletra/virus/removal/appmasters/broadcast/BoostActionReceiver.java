/*
 * Opens the boost result screen when the toolbar's boost action is broadcast, then collapses the
 * status bar through MemoryUtils. The intent passes a fixed parent_type label and
 * back_to_main=true, and the tap time is stored before launching.
 */
package com.ixletra.virus.removal.appmasters.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixletra.virus.removal.appmasters.activity.BoostResultActivity;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.MemoryUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

/**
 *加速提醒的接受广播
 */
public class BoostActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentResult = IntentUtil.createActivityStartIntent(context,BoostResultActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because this Context cannot start an activity inside
        // an existing task.
        intentResult.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentResult.putExtra("parent_type","\u52a0\u901f\u9875\u9762-\u5de5\u5177\u680f");
        intentResult.putExtra("back_to_main",true);
        // The tap time is stored under "toolbar_boost_action_time" as milliseconds since the
        // epoch.
        AppPreferences.setLong("toolbar_boost_action_time",System.currentTimeMillis());
        context.startActivity(intentResult);
        MemoryUtils.dismissSystemBar();
    }
}
