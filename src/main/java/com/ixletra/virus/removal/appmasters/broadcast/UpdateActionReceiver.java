/*
 * Saves the "updateUrl" extra under "notification_update_url". Only when "isGooglePlay" is true
 * does it also open that URL with ACTION_VIEW in a new task; otherwise the URL is just saved.
 */
package com.ixletra.virus.removal.appmasters.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

/**
 * 开启更新的接受广播
 */
public class UpdateActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String updateUrl = intent.getStringExtra("updateUrl");
        boolean isGp = intent.getBooleanExtra("isGooglePlay", false);
        AppPreferences.setString("notification_update_url", updateUrl);
        if (isGp) {
            // The URL is read back from preferences rather than from the local variable, with ""
            // as the fallback, so the launch depends on the write just above.
            Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppPreferences.getString("notification_update_url", "")));
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
        }
    }
}
