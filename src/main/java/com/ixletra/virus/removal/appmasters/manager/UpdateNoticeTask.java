/*
 * Posts the app-update notice. It stamps the check time, puts the update's URL and Google Play
 * flag into a broadcast intent, and posts a one-line layout under id 256 through the helper's
 * manager. A tap sends a broadcast instead of opening an activity.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.helper.Analytics;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.update.sdk.model.UpdateInfo;

class UpdateNoticeTask implements Runnable {
    final NotificationHelper helper;
    final UpdateInfo updateInfo;
    UpdateNoticeTask(NotificationHelper helper, UpdateInfo updateInfo) {
        this.helper = helper;
        this.updateInfo = updateInfo;
    }
    @Override
    public void run(){
        // The timestamp is written first, before the notification is built or posted.
        AppPreferences.setLong("last_check_notify_time", System.currentTimeMillis());
        // Only an action is set and no component, so the broadcast goes to whichever receivers
        // match that action.
        Intent intent = new Intent("com.ixletra.virus.removal.appmasters.action.update");
        String updateUrl = updateInfo.getUrl();
        intent.putExtra("isGooglePlay",updateInfo.isGooglePlay());
        intent.putExtra("updateUrl", updateUrl);
        // Uses getBroadcast, not getActivity as NotificationHelper does, so a tap delivers this
        // intent with its extras to a receiver. The clock-based request code keeps each
        // PendingIntent separate.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(helper.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews contentView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
        contentView.setTextViewText(R.id.tv_notification_content, ResourceUtils.getString(R.string.notify_update_found_title));
        contentView.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notification_update));
        contentView.setImageViewResource(R.id.iv_icon, R.drawable.ic_security_center);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(helper.context).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(contentView).setContentIntent(pendingIntent);
        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent("升级提示-通知栏");
        Analytics.onEndSession(ApplicationEx.getInstance());
        helper.notificationManager.notify(256, mBuilder.build());
    }
}
