/*
 * Keeps two caches used by scans. The first is the set of Wi-Fi networks already checked, keyed by
 * BSSID and loaded from WifiInfoDao on a background thread. The second is the list of installed
 * packages to scan, reused for thirty minutes. The single instance subscribes to EventBus in its
 * constructor. Package added or removed events drop the package cache, and a removal also deletes
 * that package's stored security problem. notifyWifiInfoChanged reloads the Wi-Fi map in the
 * background.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.content.pm.PackageInfo;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.InstalledAppUtils;
import com.ixletra.virus.removal.appmasters.model.dao.SecurityProblemDao;
import com.ixletra.virus.removal.appmasters.model.dao.WifiInfoDao;
import com.ixletra.virus.removal.appmasters.model.event.PackageAddedEvent;
import com.ixletra.virus.removal.appmasters.model.event.PackageRemovedEvent;
import com.ixletra.virus.removal.appmasters.model.pojo.SecurityProblemInfo;
import com.ixletra.virus.removal.appmasters.model.pojo.WifiInfo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用扫描缓存管理器。
 * 维护已检查过的WIFI列表和待扫描应用列表的缓存。
 */
public class ScanCacheManager implements ApplicationEx.AppCloseListener {

    private static ScanCacheManager instance = null;

    private ArrayList<PackageInfo> packageInfoCache;
    private long packageInfoLoadTime;

    /**
     * Guarded by its own monitor and cleared and refilled under it, so readers see either the old
     * or the new contents, never a half-filled map.
     */
    private Map<String, WifiInfo> checkedWifiMap = new HashMap<>();

    private ScanCacheManager() {
        EventBus.getDefault().register(this);
        ApplicationEx.getInstance().addListener(this);

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // The first load runs in the background, so isCheckedWifi reports false for every
                // BSSID until it finishes.
                reloadCheckedWifiMap();
            }
        });
    }

    public static ScanCacheManager getInstance() {
        if (instance == null) {
            synchronized (ScanCacheManager.class) {
                if (instance == null) {
                    instance = new ScanCacheManager();
                }
            }
        }
        return instance;
    }

    public void notifyWifiInfoChanged() {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                reloadCheckedWifiMap();
            }
        });
    }

    public boolean isCheckedWifi(String bssid) {
        synchronized(checkedWifiMap) {
            return checkedWifiMap.containsKey(bssid);
        }
    }

    /**
     * The cache and its timestamp are guarded by the class lock, the same lock clearPackageCache
     * takes. A shallow copy is returned, so callers can change their list without touching the
     * cache. Example: a call 20 minutes after loading reuses the cache, while a call after 31
     * minutes reloads. Passing false always reloads and also refreshes the cache.
     */
    public ArrayList<PackageInfo> getPackageListToScan(final boolean isCacheEnable) {
        synchronized (ScanCacheManager.class) {
            if (packageInfoCache != null && isCacheEnable && System.currentTimeMillis() - packageInfoLoadTime < 1800000L) {
                return (ArrayList<PackageInfo>) packageInfoCache.clone();
            } else {
                packageInfoCache = (ArrayList<PackageInfo>) InstalledAppUtils.getLocalAppsPkgInfo(ApplicationEx.getInstance());
                packageInfoLoadTime = System.currentTimeMillis();
                return (ArrayList<PackageInfo>) packageInfoCache.clone();
            }
        }
    }

    private void clearPackageCache() {
        synchronized (ScanCacheManager.class) {
            packageInfoCache = null;
            packageInfoLoadTime = 0;
        }
    }

    private void removeSecurityProblem(final String pkg) {
        SecurityProblemInfo info = new SecurityProblemInfo();
        info.packageName = pkg;
        SecurityProblemDao.removeProblemInfo(info, false);
    }

    private void reloadCheckedWifiMap() {
        List<WifiInfo> wifiInfoList = WifiInfoDao.getCheckedWifiList();
        synchronized(checkedWifiMap) {
            checkedWifiMap.clear();
            for (WifiInfo wifiInfo : wifiInfoList) {
                checkedWifiMap.put(wifiInfo.bssid, wifiInfo);
            }
        }
    }

    /**
     * Runs on an EventBus background thread. Setting the cache to null forces the next
     * getPackageListToScan to reload.
     */
    public void onEventAsync(PackageAddedEvent event) {
        clearPackageCache();
    }

    public void onEventAsync(PackageRemovedEvent event) {
        clearPackageCache();
        // Removes stored problems by matching only the package name, set on a fresh
        // SecurityProblemInfo.
        removeSecurityProblem(event.packageName);
    }

    @Override
    public void onAppClose() {
        EventBus.getDefault().unregister(this);
    }
}
