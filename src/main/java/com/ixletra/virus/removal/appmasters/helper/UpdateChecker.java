package com.ixletra.virus.removal.appmasters.helper;

import android.content.Context;

import com.ixletra.virus.removal.appmasters.data.config.AppConfig;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.manager.NotificationHelper;
import com.updater.core.client.AppUpdater;

/**
 * Asks the updater whether a newer version is out (the description at AppConfig's update URL) and
 * hands a newer one to NotificationHelper.
 */
public class UpdateChecker {
    private static final UpdateChecker instance = new UpdateChecker();

    private UpdateChecker() {
    }

    public static UpdateChecker getInstance() {
        return instance;
    }

    /** Checks on a pool thread. */
    public void checkUpdate(Context context) {
        final AppUpdater updater = new AppUpdater(context, AppConfig.getUpdateUrl());
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                if (updater.checkUpdate()) {
                    NotificationHelper.getInstance().sendAppUpdateNotification(updater.getUpdateInfo());
                } else {
                    Logger.d("UpdateChecker", "no update");
                }
            }
        });
    }
}
