package com.ixletra.virus.removal.appmasters.executor.action;

import android.content.pm.PackageInfo;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.manager.ScanCacheManager;
import com.ixletra.virus.removal.appmasters.model.pojo.ScanResult;
import com.ixletra.virus.removal.appmasters.model.pojo.SecurityProblemInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SpiteAppScanTask extends ResponseTask {
    private ArrayList<SecurityProblemInfo> spiteApps = new ArrayList<>();
    private boolean quickMode;
    private boolean allLegit = true;
    private com.cloud.scan.CloudScanner sdkClient;
    private List<com.cloud.scan.model.InstalledPackage> legitList = new ArrayList<>();
    private List<PackageInfo> packageInfos = new ArrayList<>();
    private final CountDownLatch packagesLoaded = new CountDownLatch(1);

    public SpiteAppScanTask(ResponseCallback callback, boolean quickMode) {
        super(callback);
        // The cast applies before multiplying, so the random part is truncated: quick mode gives
        // 3000 or 4000 ms, full mode 15000 or 16000 ms.
        minDuration = (long) ((quickMode ? 3 : 15) + 2 * Math.random()) * 1000;
        // Full scans get a 60 second timeout, quick scans 10 seconds.
        timeoutMillis = quickMode ? 10 * 1000 : 60 * 1000;
        actionType = ActionType.ACTION_SPITE_APP;
        this.quickMode = quickMode;
        sdkClient = new com.cloud.scan.CloudScanner.Builder().setContext(ApplicationEx.getInstance())
                .setRegion(com.cloud.scan.model.Region.INTL)
                .setConnectionTimeout(3000)
                .setSocketTimeout(5000)
                .setToken("YOUR_TOKEN")
                .setDeviceId("YOUR_DEVICE_ID")
                .setVerbose(1)
                .build();


        // The package list loads asynchronously; run waits for packagesLoaded.
        if (!quickMode) {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    synchronized (packageInfos) {
                        packageInfos.addAll(ScanCacheManager.getInstance().getPackageListToScan(true));
                    }
                    packagesLoaded.countDown();
                }
            });
        }
    }

    @Override
    protected ScanResult getResponseResult() {
        ScanResult result = new ScanResult();
        switch (state) {
            case 1:
            case 2:
                result.name = ResourceUtils.getString(R.string.sham_app_check_start);
                break;
            case 3:
            case 4:
                result.name = ResourceUtils.getString(R.string.sham_app_check_finish);
                result.safe = allLegit;
                result.extra = spiteApps;
                break;
        }
        return result;
    }

    @Override
    public void run() {
        // Quick mode only walks through the states without scanning.
        if (quickMode) {
            responseStart();
            responseUpdated();
            responseFinish();
            return;
        }
        try {
            responseStart();
            responseUpdated();
            packagesLoaded.await();
            synchronized (packageInfos) {
                legitList.clear();
                for (PackageInfo packageInfo : packageInfos) {
                    if (packageInfo != null && packageInfo.applicationInfo != null) {
                        // A package that fails to load is skipped, as in VirusScanAction, so the
                        // others are still checked.
                        try {
                            com.cloud.scan.model.InstalledPackage pkg = sdkClient.populatePkgInfo(packageInfo.packageName, packageInfo.applicationInfo.publicSourceDir);
                            legitList.add(pkg);
                        } catch (Exception ex) {
                            Logger.error(ex);
                        }
                    }
                }
            }

            com.cloud.scan.LegitListResponse response = sdkClient.LegitScan(legitList);

            // Stops if the timeout already raised an error while the scan ran; the finally block's
            // responseFinish then does nothing.
            if (state == 4) {
                return;
            }

            // started is never set here, so this branch depends on subclasses or callers setting
            // it.
            if (started.get()) {
                responseFinish();
                return;
            }

            Iterator<com.cloud.scan.model.PackageLegitInfo> iterator = response.getAppLegitList().iterator();
            while (iterator.hasNext()) {
                com.cloud.scan.model.PackageLegitInfo info = iterator.next();
                if (info.getLegitState() != com.cloud.scan.model.LegitState.GOOD) {
                    allLegit = false;
                    SecurityProblemInfo spiteApp = new SecurityProblemInfo();
                    spiteApp.packageName = info.getPkgName();
                    spiteApp.legitState = info.getLegitState();
                    spiteApps.add(spiteApp);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            // Finish always follows, even after an exception; the state guard makes repeated calls
            // no-ops.
            responseFinish();
        }
    }
}
