/*
 * Starts the app's own background services when they are not already running. Each service has an
 * integer id mapped to its class name. startServiceIfNeed looks for that class among running
 * services whose process name equals the package name. If none is found and starting is allowed,
 * it builds an Intent for the id, copies any string extras onto it and starts the service.
 * startAllServiceIfNeed applies this to every id in the table, without extras.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.ixletra.virus.removal.appmasters.service.ForegroundToolBarService;
import com.ixletra.virus.removal.appmasters.service.LionWorkService;

import java.util.List;
import java.util.Map;

import thirdparty.daemon.RemoteService;

/**
 * 内部服务启动器。
 */
public class ServiceStarter {


    private static SparseArray<String> serviceClassNames = new SparseArray<String>() {
        {
            put(1, LionWorkService.class.getName());
            put(2, ForegroundToolBarService.class.getName());
            put(3, RemoteService.class.getName());
        }
    };

    public static void startAllServiceIfNeed(Context ctx) {
        for (int i = 0; i < serviceClassNames.size(); i++) {
            int service = serviceClassNames.keyAt(i);
            startServiceIfNeed(ctx, service, null);
        }
    }

    public static boolean startServiceIfNeed(Context ctx, int id, Map<String, String> extras) {
        return startServiceIfNeed(ctx, id, extras, true);
    }

    /**
     * 启动内部服务。如果服务没有在运行，并且允许拉起，则启动它。
     *
     * @param startIfNotRunning 如果已经结束，是否重新拉起
     * @return true表示已经正在运行。否则表示需要新拉起。
     */
    public static boolean startServiceIfNeed(Context ctx, int id, Map<String, String> extras, boolean startIfNotRunning) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system reports.
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
        boolean running = false;
        // An unknown id yields an empty name that matches no service class, so running stays false
        // and the switch below creates no Intent.
        String targetName = serviceClassNames.get(id, "");
        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
            // Only services in the main process, whose process name equals the package name, are
            // counted. A service running in a separate process is treated as not running.
            if (!serviceInfo.process.equals(ctx.getPackageName())) {
                continue;
            }

            ComponentName componentName = serviceInfo.service;
            if (componentName.getClassName().equals(targetName)) {
                running = true;
                break;
            }
        }

        if (!running && startIfNotRunning) {
            Intent intent = null;
            switch (id) {
                case 1:
                    intent = new Intent(ctx, LionWorkService.class);
                    break;
                case 2:
                    intent = new Intent(ctx, ForegroundToolBarService.class);
                    break;
                case 3:
                    intent = new Intent(ctx, RemoteService.class);
                    break;
            }

            if (intent != null) {
                if (extras != null) {
                    for (Map.Entry<String, String> entry : extras.entrySet()) {
                        intent.putExtra(entry.getKey(), entry.getValue());
                    }
                }
                ctx.startService(intent);
            }
        }

        // Returns the state found before any start, so false also covers the case where this call
        // has just started the service.
        return running;
    }

}
