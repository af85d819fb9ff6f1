package com.ixletra.virus.removal.appmasters.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppUtils {

    /**
     * The installed apps that are not part of the system, as an ArrayList (callers cast to it).
     */
    public static List<PackageInfo> getLocalAppsPkgInfo(Context context) {
        ArrayList<PackageInfo> result = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                result.add(info);
            }
        }
        return result;
    }
}
