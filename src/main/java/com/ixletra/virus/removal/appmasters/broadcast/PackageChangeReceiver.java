package com.ixletra.virus.removal.appmasters.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixletra.virus.removal.appmasters.manager.AppInfoManager;
import com.ixletra.virus.removal.appmasters.model.event.Label;
import com.ixletra.virus.removal.appmasters.model.event.Tag;

import de.greenrobot.event.EventBus;

public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // uninstall
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            String packageName = intent.getDataString().split(":")[1];

            AppInfoManager.getInstance().removePackageInfo(packageName);

            Tag tag = new Tag();
            tag.value = packageName;
            EventBus.getDefault().post(tag);

        }
        // install
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            String packageName = intent.getDataString().split(":")[1];

            Label la = new Label();
            la.name = packageName;

            AppInfoManager.getInstance().addPackageInfo(context, la.name);
            EventBus.getDefault().post(la);
        }
    }
}
