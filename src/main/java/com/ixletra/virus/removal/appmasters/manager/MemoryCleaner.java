/*
 * Builds the list of running apps that may be cleaned, then asks the system to restart each of
 * their packages and reports progress through a callback. getCanCleanList turns process names into
 * package names and drops duplicates, whitelisted packages and, optionally, packages without an
 * icon or label. doMemoryClean takes such a list, works on a background thread and schedules the
 * callback calls on the UI thread, spaced by a fixed interval. One lazily created instance holds
 * the application object used to get the system service.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.app.ActivityManager;
import android.content.Context;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.data.config.AppConfig;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.ProcessUtils;
import com.ixletra.virus.removal.appmasters.helper.StringUtils;
import com.ixletra.virus.removal.appmasters.model.pojo.TaskInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 内存清理器<br/>
 * 主要用于判定并清理应用程序进程。
 */
public class MemoryCleaner implements ApplicationEx.AppCloseListener {

    private static MemoryCleaner instance = null;

    private ApplicationEx app;

    private MemoryCleaner() {
        app = ApplicationEx.getInstance();
    }

    public static MemoryCleaner getInstance() {
        if (instance == null) {
            synchronized (MemoryCleaner.class) {
                if (instance == null) {
                    instance = new MemoryCleaner();
                }
            }
        }
        return instance;
    }

    /**
     * A package counts as cleanable only when both an icon and a non-empty label are found for it.
     */
    private boolean isCleanablePackage(String pkg) {
        if (PackageUtils.getPackageIcon(pkg, false) == null
                || StringUtils.isEmpty(PackageUtils.getNameByPackage(pkg, false))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取可清理的进程列表。
     *
     * @param checkWhitelist 是否依据白名单过滤掉一些进程
     * @param checkSystemApp 是否过滤掉没有图标或名称的应用
     * @return 进程列表
     */
    public ArrayList<TaskInfo> getCanCleanList(boolean checkWhitelist, boolean checkSystemApp) {
        ArrayList<TaskInfo> tasks = ProcessUtils.getRunningAppList(true);

        List<String> whitelist;
        if (checkWhitelist) {
            whitelist = AppConfig.whiteList;
        } else {
            whitelist = new ArrayList<>();
        }
        Set<String> filtedPkgSet = new HashSet<>();

        // Walking from the end lets remove(i) run without shifting the items still to be visited.
        // Because the first kept entry for a package is the last one in the list, the duplicates
        // earlier in the list are the ones dropped.
        for (int i = tasks.size() - 1; i >= 0; i--) {
            TaskInfo info = tasks.get(i);
            String pkg = info.name;

            // 依据进程名识别出正确的包名
            if (pkg.contains(":")) {
                // Example: a process named "com.example.app:remote" becomes "com.example.app". The
                // TaskInfo itself is changed, so callers also see the package name.
                pkg = pkg.split(":")[0];
                info.name = pkg;
            }

            if (whitelist.contains(pkg)
                    || filtedPkgSet.contains(pkg)
                    || (checkSystemApp && !isCleanablePackage(pkg))) {
                tasks.remove(i);
            } else {
                filtedPkgSet.add(pkg);
            }
        }
        return tasks;
    }

    public void doMemoryClean(final MemoryCleanCallback callback, final ArrayList<TaskInfo> data, final long timeInterval) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCleanStart();
                        }
                    });
                }

                AtomicInteger counter = new AtomicInteger(0);
                ActivityManager activityManager = (ActivityManager) app
                        .getSystemService(Context.ACTIVITY_SERVICE);
                // Every restartPackage call is issued in this loop without delay. Only the
                // callback reports are spread out over time.
                for (final TaskInfo info : data) {
                    activityManager.restartPackage(info.name);

                    if (callback != null) {
                        // Example: with three entries and an interval of 200 ms, onClean fires at
                        // 0, 200 and 400 ms, and onCleanFinish fires at 600 ms because the counter
                        // keeps rising after the loop.
                        TaskScheduler.scheduleTaskOnUiThread(timeInterval * counter.getAndIncrement(), new Runnable() {
                            @Override
                            public void run() {
                                callback.onClean(info.name, info.memorySize);
                            }
                        });
                    }
                }
                if (callback != null) {
                    TaskScheduler.scheduleTaskOnUiThread(timeInterval * counter.getAndIncrement(), new Runnable() {
                        @Override
                        public void run() {
                            callback.onCleanFinish();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onAppClose() {

    }

    /**
     * All three methods are called on the UI thread. onClean receives the package name and the
     * entry's memorySize as its second argument.
     */
    public interface MemoryCleanCallback {
        void onCleanStart();

        void onCleanFinish();

        /**
         * 清理回调
         *
         * @param pkg  包名
         */
        void onClean(String pkg, long time);
    }

}
