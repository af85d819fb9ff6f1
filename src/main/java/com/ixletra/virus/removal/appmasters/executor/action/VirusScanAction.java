/*
 * Scans the packages chosen by ScanCacheManager with the cloud scanner and reports whether they
 * are clean, with a list of problems. The constructor starts a background load that fills packages
 * and appInfos under a lock on packages and then releases packagesLoaded. run waits on that latch,
 * checks the local cache, and sends apps with score -1 to the cloud when a network is connected,
 * counting scores according to scanType. On leaving run, responseFinish is called and a
 * ScanPayload carrying appInfos and the scanner is posted on the default EventBus.
 */
package com.ixletra.virus.removal.appmasters.executor.action;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.cloud.scan.CloudScanner;
import de.greenrobot.event.EventBus;
import com.cloud.scan.model.CloudScanResult;
import com.cloud.scan.model.InstalledPackage;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.NetworkUtil;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.helper.ScanTypes;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.manager.ScanCacheManager;
import com.ixletra.virus.removal.appmasters.manager.UploadScanResultManager;
import com.ixletra.virus.removal.appmasters.model.event.ScanPayload;
import com.ixletra.virus.removal.appmasters.model.pojo.ScanResult;
import com.ixletra.virus.removal.appmasters.model.pojo.SecurityProblemInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class VirusScanAction extends ResponseTask {

    /**
     * Used only for the connectivity check before the cloud scan.
     */
    private Context context=ApplicationEx.getInstance();
    private boolean clean = true;
    private CloudScanner scanner;
    /**
     * Tested with ScanTypes.typeMatch against 4 and 32. A match on 4 counts scores of 8 and up as
     * well as score 7, and selects the virus label over the malware label. A match on 32 counts
     * only score 7.
     */
    private int scanType;
    private List<SecurityProblemInfo> problems = new ArrayList<SecurityProblemInfo>();
    private List<InstalledPackage> appInfos = new ArrayList<InstalledPackage>();
    private List<PackageInfo> packages = new ArrayList<PackageInfo>();
    /**
     * Counted down after the background load leaves its lock, so run reads appInfos only once it
     * has been built.
     */
    private final CountDownLatch packagesLoaded = new CountDownLatch(1);

    public VirusScanAction(ResponseCallback callback, int scanType) {
        super(callback);
        // The device's ANDROID_ID is passed to the scanner as its device id.
        String android_id = Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        UploadScanResultManager.getInstance();
        this.scanType = scanType;
        scanner = new CloudScanner.Builder().setContext(ApplicationEx.getInstance()).setRegion(com.cloud.scan.model.Region.INTL)
                .setConnectionTimeout(3000).setSocketTimeout(5000)
                .setToken("YOUR_CLOUD_SCAN_TOKEN")
                .setDeviceId(android_id)
                .setVerbose(1).build();
        // The double is cut to whole seconds before the multiply, giving 10000 to 14000 ms; for
        // example, random 0.9 gives 14.5, which casts to 14 and yields 14000 ms.
        minDuration = (long) (10 + (Math.random() * 5))  * 1000;
        actionType = ActionType.ACTION_VIRUS;
        timeoutMillis = 60000;
        Logger.d("VirusSecurityScanAction", "min_running_time:" + minDuration);
        // Package info is loaded on a background thread; run waits for packagesLoaded.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                synchronized (packages) {

                    Logger.d("VirusSecurityScanAction", "start load app info");
                    packages.addAll(ScanCacheManager.getInstance().getPackageListToScan(true));
                    appInfos.clear();
                    for (PackageInfo idx : packages) {
                        if (null == idx || null == idx.applicationInfo)
                            continue;

                        try {
                            InstalledPackage info = scanner.populatePkgInfo(idx.packageName,
                                    idx.applicationInfo.publicSourceDir);
                            appInfos.add(info);

                        } catch (Exception ex) {
                            // A package whose details can't be read is left out of appInfos
                            // instead of failing the whole load.
                            continue;
                        }
                    }
                    Logger.d("VirusSecurityScanAction", "end load app info");
                }
                packagesLoaded.countDown();
            }
        });
    }

    @Override
    protected ScanResult getResponseResult() {
        ScanResult result = new ScanResult();
        // The label depends only on scanType, not on state: each handled state uses the virus or
        // the malware start string. Only states 3 and 4 add the clean flag and the problem list.
        switch (state) {
            case 1:
                result.name = ResourceUtils.getString(ScanTypes.typeMatch(scanType, 4) ? R.string.virus_scan_start : R.string.malware_scan_start);
                break;
            case 2:
                result.name = ResourceUtils.getString(ScanTypes.typeMatch(scanType, 4) ? R.string.virus_scan_start : R.string.malware_scan_start);
                break;
            case 3:
            case 4: {
                result.name = ResourceUtils.getString(ScanTypes.typeMatch(scanType, 4) ? R.string.virus_scan_start : R.string.malware_scan_start);
                result.safe = clean;
                result.extra = problems;
            }
            break;
        }
        return result;
    }

    @Override
    public void run() {
        try {
            responseStart();
            responseUpdated();
            // Returns when started is already set; the finally block still finishes and posts the
            // payload.
            if (started.get()) {
                return;
            }

            // Waits until the package info loading started in the constructor is done
            packagesLoaded.await();

            // State 4 ends the scan before any cache lookup, and the finally block still runs.
            if (state == 4) {
                return;
            }
            Logger.d("VirusSecurityScanAction", "start parse local");
            // Results are matched to appInfos by index, so the cache response must keep the order
            // of appInfos. When scanType matches only 32, a score of 8 or more is ignored and a
            // score of 7 is counted.
            com.cloud.scan.ScanResponse respList = scanner.cacheCheck(appInfos);
            List<InstalledPackage> idxList = new ArrayList<InstalledPackage>();
            for (int idx = 0; idx < respList.getList().size(); ++idx) {
                CloudScanResult info = respList.getList().get(idx);

                if (info.getScore() >= 8) {
                    if (ScanTypes.typeMatch(scanType, 4)) {
                        clean = false;
                        problems.add(SecurityProblemInfo.createFromAppInfo(info, 100, 0));
                    }
                } else if (info.getScore() == 7) {
                    if (ScanTypes.typeMatch(scanType, 4) || ScanTypes.typeMatch(scanType, 32)) {
                        clean = false;
                        problems.add(SecurityProblemInfo.createFromAppInfo(info, 200, 5));
                    }
                } else if (info.getScore() == -1) {
                    // Not known to the local cache, checked in the cloud below
                    idxList.add(appInfos.get(idx));
                }
            }
            Logger.d("VirusSecurityScanAction", "parse cache finish: " + respList.getList().size() + "-" + idxList.size());

            Logger.d("VirusSecurityScanAction", "scan from cloud begin: " + idxList.size());
            // With no connection, or with no unknown apps, apps the cache didn't know stay
            // unscored. A failed cloud response is also passed over without an error, so only
            // cache findings count.
            if (!idxList.isEmpty() && NetworkUtil.isConnected(context)) {
                respList = scanner.cloudScan(idxList);
                if (respList.isSuccess()) {
                    for (int idx = 0; idx < respList.getList().size(); ++idx) {
                        CloudScanResult info = respList.getList().get(idx);

                        if (info.getScore() >= 8) {
                            if (ScanTypes.typeMatch(scanType, 4)) {
                                clean = false;
                                problems.add(SecurityProblemInfo.createFromAppInfo(info, 100, 0));
                            }
                        } else if (info.getScore() == 7) {
                            if (ScanTypes.typeMatch(scanType, 4) || ScanTypes.typeMatch(scanType, 32)) {
                                clean = false;
                                problems.add(SecurityProblemInfo.createFromAppInfo(info, 200, 5));
                            }
                        } else if (info.getScore() == -1) {
                            Logger.d("VirusSecurityScanAction","scan from cloud result -1: " + info.getPackageName());
                        }
                    }
                }
            }
            Logger.d("VirusSecurityScanAction", "scan from cloud end");

            Logger.d("VirusSecurityScanAction", "scan end: " + problems.size());
        } catch (Exception ex) {
            // Any failure, including an interrupted wait on the latch, is only logged; clean and
            // problems keep whatever was found before it.
            Logger.error(ex);
        } finally {
            // Runs on every exit path, so listeners get the finish and the payload even after an
            // early return or an exception.
            responseFinish();
            EventBus.getDefault().post(new ScanPayload(scanType, appInfos, scanner));
        }
    }
}
