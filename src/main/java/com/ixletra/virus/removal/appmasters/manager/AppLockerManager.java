/*
 * Caches two lists that are built on background threads through TaskScheduler and handed to a
 * BoostResultListener as copies. The first list holds cleanable tasks from MemoryCleaner and is
 * rebuilt on request, when empty, or after 30 minutes. The second list holds launchable,
 * not-yet-locked packages that appear in DimenConst.SUGGESTED_LOCK_PACKAGES. Freshly built results
 * reach the listener on the UI thread. Cached results are delivered on the caller's own thread.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.DimenConst;
import com.ixletra.virus.removal.appmasters.model.dao.LockerAppDao;
import com.ixletra.virus.removal.appmasters.model.pojo.TaskInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppLockerManager {
    private static AppLockerManager instance = null;

    /**
     * The application context, used for package-manager lookups and for telling this app's own
     * package apart.
     */
    private Context appContext = ApplicationEx.getInstance();

    /**
     * Refreshes replace the whole reference rather than editing the list, and volatile makes the
     * new list visible to other threads.
     */
    private volatile ArrayList<String> lockerApps = new ArrayList<String>();
    /**
     * Also serves as the lock for its own contents and for lastRefreshTime during a refresh.
     */
    private ArrayList<TaskInfo> cachedBoostApps = new ArrayList<TaskInfo>();
    private int refreshCount = 0;
    /**
     * Starts at 0, so the first call is always treated as stale even without the empty-list check.
     */
    private long lastRefreshTime;

    public static AppLockerManager getInstance() {
        if (instance == null) {
            synchronized (AppLockerManager.class) {
                if (instance == null) {
                    instance = new AppLockerManager();
                }
            }
        }
        return instance;
    }

    /**
     * The result is an ArrayList clone (of TaskInfo or of String package names), passed as Object
     * and cast by the caller.
     */
    public interface BoostResultListener {
        void onResult(Object result);
    }

    public void getShouldBoostAppList(boolean refresh,
                                      BoostResultListener listener) {

        // 1 800 000 ms is 30 minutes. For example, if the last refresh was 31 minutes ago, a call
        // with refresh=false still rebuilds the list.
        if (refresh || cachedBoostApps.size() == 0
                || System.currentTimeMillis() - lastRefreshTime > 1800000L) {
            final BoostResultListener finalListener = listener;
            TaskScheduler.run(new Runnable() {

                @Override
                public void run() {
                    ArrayList<TaskInfo> tempAppList = MemoryCleaner
                            .getInstance().getCanCleanList(true, true);
                    // Clearing and refilling under the lock keeps a concurrent cached read from
                    // seeing a half-filled list.
                    synchronized (cachedBoostApps) {
                        cachedBoostApps.clear();
                        cachedBoostApps.addAll(tempAppList);
                        lastRefreshTime = System.currentTimeMillis();
                        if (finalListener != null) {
                            // The listener gets a copy, taken under the lock, so later refreshes do
                            // not change a list it holds.
                            final Object result = cachedBoostApps.clone();
                            TaskScheduler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finalListener.onResult(result);
                                }
                            });
                        }
                    }
                }
            });
        } else {

            // The cached path calls the listener synchronously on the caller's thread while it
            // holds the list lock.
            if (listener != null) {
                synchronized (cachedBoostApps) {
                    listener.onResult(cachedBoostApps
                            .clone());
                }
            }
        }
    }

    public void getShouldAppLockerList(boolean refresh, BoostResultListener listener) {
        if (refresh) {
            // A refresh always rebuilds the list; unlike the boost list, there is no age or empty
            // check.
            final BoostResultListener finalListener = listener;
            TaskScheduler.run(new Runnable() {

                @Override
                public void run() {
                    // A new list is filled first and then replaces the old one, so a reader during
                    // the refresh sees the old list whole.
                    final ArrayList<String> newLockerApps = new ArrayList<String>();
                    List<String> suggestedApps = new ArrayList<String>();
                    // Tracks packages already handled, so a package repeated in the package list
                    // is added at most once.
                    Set<String> containsAppPkgNameSet = new HashSet<String>();
                    List<PackageInfo> packages = AppInfoManager.getInstance().getPackageInfoList(false);
                    // Read once before the loop, so the already-locked apps are compared against
                    // one snapshot.
                    List<String> lockedList = LockerAppDao.getLockerAppList();

                    for (int i = 0; i < packages.size(); i++) {
                        PackageInfo packageInfo = packages.get(i);
                        String packageName = packageInfo.packageName;

                        // Packages without a launcher intent, such as services or background
                        // components, are never suggested.
                        if (appContext.getPackageManager().
                                getLaunchIntentForPackage(packageInfo.packageName) == null) {
                            continue;
                        }

                        // This app is never suggested for locking.
                        if (packageInfo.packageName.equals(appContext.getPackageName())) {
                            continue;
                        }
                        if (lockedList.contains(packageName)) {
                            continue;
                        }
                        // These system packages are excluded even if the suggested set lists them.
                        if (packageName.equals("com.android.systemui")) {
                            continue;
                        }
                        if (packageName.equals("com.android.dialer")) {
                            continue;
                        }
                        if (packageName.equals("com.android.settings")) {
                            continue;
                        }
                        if (packageName.equals("com.android.packageinstaller")) {
                            continue;
                        }
                        if (!containsAppPkgNameSet.contains(packageName)) {
                            // Only packages in the suggested set end up in the result, in
                            // package-list order. Any other package is just marked as seen.
                            if (DimenConst.SUGGESTED_LOCK_PACKAGES.contains(packageName)) {
                                suggestedApps.add(packageName);
                            }
                            containsAppPkgNameSet.add(packageName);
                        }
                    }
                    newLockerApps.addAll(suggestedApps);
                    lockerApps = newLockerApps;

                    if (finalListener != null) {
                        TaskScheduler.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the field when the UI runnable runs, so if a newer refresh
                                // finished first, its list is the one cloned.
                                finalListener.onResult(lockerApps.clone());
                            }
                        });
                    }
                }
            });
        } else {
            if (listener != null) {
                // Without a prior refresh the list is empty.
                listener.onResult(lockerApps.clone());
            }
        }
    }


    /**
     * Returns the live list itself, not a copy. Refreshes replace the list rather than mutating
     * it, so a held reference keeps the older contents.
     */
    public List<String> getLockerApps() {
        return lockerApps;
    }

}
