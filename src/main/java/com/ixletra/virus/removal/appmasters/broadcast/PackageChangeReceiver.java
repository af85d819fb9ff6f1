/*
 * Keeps AppInfoManager's package records in step with installs and uninstalls, and announces each
 * change on the default EventBus. The package name comes from the intent's data string:
 * "package:com.example" split on ":" gives "com.example".
 */
package com.ixletra.virus.removal.appmasters.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixletra.virus.removal.appmasters.manager.AppInfoManager;
import com.ixletra.virus.removal.appmasters.model.event.PackageAddedEvent;
import com.ixletra.virus.removal.appmasters.model.event.PackageRemovedEvent;

import de.greenrobot.event.EventBus;

public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // uninstall
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            String packageName = intent.getDataString().split(":")[1];

            // The record is dropped before the event is posted, so a subscriber that queries
            // AppInfoManager no longer finds the package.
            AppInfoManager.getInstance().removePackageInfo(packageName);

            PackageRemovedEvent event = new PackageRemovedEvent();
            event.packageName = packageName;
            EventBus.getDefault().post(event);

        }
        // install
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            String packageName = intent.getDataString().split(":")[1];

            PackageAddedEvent event = new PackageAddedEvent();
            event.packageName = packageName;

            // The record is added before posting, so subscribers reacting to the event can already
            // look up the new package.
            AppInfoManager.getInstance().addPackageInfo(context, event.packageName);
            EventBus.getDefault().post(event);
        }
    }
}
