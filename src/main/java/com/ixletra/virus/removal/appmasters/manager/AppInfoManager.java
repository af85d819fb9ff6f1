package com.ixletra.virus.removal.appmasters.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cache of the installed packages and their names, loaded on first use and kept up to date by
 * PackageChangeReceiver. Names are kept in lower case, the form the locker's search matches.
 */
public class AppInfoManager {
    private static volatile AppInfoManager instance;

    private final Map<String, PackageInfo> installedApps = new LinkedHashMap<>();
    private final Map<String, String> appNames = new LinkedHashMap<>();
    private boolean loaded;

    private AppInfoManager() {
    }

    public static AppInfoManager getInstance() {
        if (instance == null) {
            synchronized (AppInfoManager.class) {
                if (instance == null) {
                    instance = new AppInfoManager();
                }
            }
        }
        return instance;
    }

    /** The installed packages by name, loaded on the first call. */
    public synchronized Map<String, PackageInfo> getInstalledAppMap() {
        if (!loaded) {
            reload();
        }
        return new LinkedHashMap<>(installedApps);
    }

    /** Every installed package, system ones included; reload reads them again first. */
    public synchronized List<PackageInfo> getPackageInfoList(boolean reload) {
        if (reload || !loaded) {
            reload();
        }
        return new ArrayList<>(installedApps.values());
    }

    public synchronized Set<String> getPkgNameOfInstalledApp(boolean reload) {
        if (reload || !loaded) {
            reload();
        }
        return new HashSet<>(installedApps.keySet());
    }

    /** The app's name in lower case; the package name for a package not in the cache. */
    public synchronized String getAppNameFromCache(String packageName) {
        if (!loaded) {
            reload();
        }
        String name = appNames.get(packageName);
        return name != null ? name : String.valueOf(packageName);
    }

    public synchronized void addPackageInfo(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            put(context.getPackageManager(), info);
        } catch (PackageManager.NameNotFoundException e) {
            removePackageInfo(packageName);
        }
    }

    public synchronized void removePackageInfo(String packageName) {
        installedApps.remove(packageName);
        appNames.remove(packageName);
    }

    private void reload() {
        PackageManager pm = ApplicationEx.getInstance().getPackageManager();
        installedApps.clear();
        appNames.clear();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            put(pm, info);
        }
        loaded = true;
    }

    private void put(PackageManager pm, PackageInfo info) {
        installedApps.put(info.packageName, info);
        String name = info.applicationInfo == null ? info.packageName
                : pm.getApplicationLabel(info.applicationInfo).toString();
        appNames.put(info.packageName, name.toLowerCase());
    }
}
