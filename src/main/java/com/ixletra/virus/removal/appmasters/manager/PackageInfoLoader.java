/*
 * Fills UploadScanResultManager's shared lists on a background Runnable and then triggers an
 * upload. It appends the packages to scan into scannedPackages and rebuilds packageInfos from
 * them. Each entry is populated into an InstalledPackage before processUploadQueue sends them.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.content.pm.PackageInfo;

import com.cloud.scan.model.InstalledPackage;
import com.ixletra.virus.removal.appmasters.logging.Logger;

final class PackageInfoLoader implements Runnable {
    @Override
    public void run() {
        // scannedPackages doubles as the lock that buildScanResults and collectScanData also take,
        // so packageInfos is not read while half rebuilt.
        synchronized (UploadScanResultManager.scannedPackages) {
            Logger.d("UploadScanResultManager", "start load app info");
            // addAll appends without clearing, so packages from earlier runs stay in the list and
            // are populated again.
            UploadScanResultManager.scannedPackages.addAll(ScanCacheManager.getInstance().getPackageListToScan(true));
            UploadScanResultManager.packageInfos.clear();
            for (PackageInfo packageInfo : UploadScanResultManager.scannedPackages) {
                if ((packageInfo != null) && (packageInfo.applicationInfo != null)) {
                    try {
                        String packageName = packageInfo.packageName;
                        String packageSourceDir = packageInfo.applicationInfo.publicSourceDir;
                        InstalledPackage inPkgInfo = UploadScanResultManager.packageInfoPopulator.populatePkgInfo(packageName, packageSourceDir);

                        // Entries whose population throws are skipped silently, so one unreadable
                        // APK does not stop the rest.
                        UploadScanResultManager.packageInfos.add(inPkgInfo);
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
            Logger.d("UploadScanResultManager", "end load app info");
        }

        // Called outside the lock; processUploadQueue reacquires it inside buildScanResults.
        UploadScanResultManager.processUploadQueue();
    }
}
