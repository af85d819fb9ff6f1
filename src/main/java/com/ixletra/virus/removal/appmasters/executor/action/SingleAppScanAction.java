/*
 * Scans one installed app, given by package name, with the cloud scanner and reports whether it is
 * clean. The constructor looks up the app's PackageInfo. run turns it into an InstalledPackage,
 * checks the scanner's local cache, sends any result with score -1 to cloudScan, and records a
 * SecurityProblemInfo for each score of 7 or of 8 and above. getResponseResult reads clean and
 * problems under the app's display name once the inherited state is 3 or 4.
 */
package com.ixletra.virus.removal.appmasters.executor.action;

import android.content.pm.PackageInfo;

import com.cloud.scan.CloudScanner;
import com.cloud.scan.model.CloudScanResult;
import com.cloud.scan.model.InstalledPackage;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.pojo.ScanResult;
import com.ixletra.virus.removal.appmasters.model.pojo.SecurityProblemInfo;

import java.util.ArrayList;
import java.util.List;

public class SingleAppScanAction extends ResponseTask {

	private boolean clean = true;
	private CloudScanner scanner;
	private List<SecurityProblemInfo> problems = new ArrayList<SecurityProblemInfo>();
	private List<InstalledPackage> appInfos = new ArrayList<InstalledPackage>();
	private List<PackageInfo> packages = new ArrayList<PackageInfo>();
	private String packageName;

	public SingleAppScanAction(ResponseCallback callback,String packageName) {
		super(callback);
		// The double is cut to whole seconds before the multiply, giving 5000 to 9000 ms; for
		// example, random 0.7 gives 8.5, which casts to 8 and yields 8000 ms.
		minDuration = (long) (5 + (Math.random() * 5))  * 1000;
		actionType = ActionType.ACTION_VIRUS;
		timeoutMillis = 60000;
		this.packageName = packageName;
		scanner = new CloudScanner.Builder().setContext(ApplicationEx.getInstance()).setRegion(com.cloud.scan.model.Region.INTL)
				.setConnectionTimeout(3000).setSocketTimeout(5000).setToken("1111").setDeviceId("f6f6c36c707gc25g")
				.setVerbose(1).build();
		try {
			// If the package can't be found, the error is logged and packages stays empty, so run
			// passes an empty list to the cache check.
			packages.add(context.getPackageManager().getPackageInfo(packageName, 0));
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	protected ScanResult getResponseResult() {
		ScanResult result = new ScanResult();
		// The app name from PackageUtils is formatted into each label; safe and extra are set only
		// in states 3 and 4, and other states keep the ScanResult defaults.
		switch (state) {
		case 1:
			result.name = String.format(ResourceUtils.getString(R.string.single_app_scan_start), PackageUtils.getNameByPackage(packageName));
			break;
		case 2:
			result.name = String.format(ResourceUtils.getString(R.string.single_app_scan_start), PackageUtils.getNameByPackage(packageName));
			break;
		case 3:
		case 4: {
			result.name = String.format(ResourceUtils.getString(R.string.single_app_scan_finish), PackageUtils.getNameByPackage(packageName));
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
			// Leaves at once when started is already set; the finally block still calls
			// responseFinish.
			if(started.get()){
				return;
			}

			// Entries without applicationInfo are skipped, and a populatePkgInfo failure ends the
			// scan through the catch below.
			synchronized (packages) {
				appInfos.clear();
				for (PackageInfo idx : packages) {
					if (null == idx || null == idx.applicationInfo)
						continue;

					InstalledPackage info = scanner.populatePkgInfo(idx.packageName, idx.applicationInfo.publicSourceDir);
					appInfos.add(info);
				}
			}
			if(state == 4){
				return;
			}

			// The loop reads appInfos.get(idx) at the same index, so it depends on the cache
			// response listing results in the order of appInfos. Scores of 8 and up and a score of
			// 7 both mark the app as not clean, with different arguments; other scores add
			// nothing.
			com.cloud.scan.ScanResponse respList = scanner.cacheCheck(appInfos);
			List<InstalledPackage> idxList = new ArrayList<InstalledPackage>();
			for (int idx = 0; idx < respList.getList().size(); ++idx) {
				CloudScanResult info = respList.getList().get(idx);

				if (info.getScore() >= 8) {
					clean = false;
					problems.add(SecurityProblemInfo.createFromAppInfo(info, 100, 0));
				} else if (info.getScore() == 7) {
					clean = false;
					problems.add(SecurityProblemInfo.createFromAppInfo(info, 200, 5));
				} else if (info.getScore() == -1) {
					// Not known to the local cache, checked in the cloud below
					idxList.add(appInfos.get(idx));
				}
			}

			// Only apps the cache didn't know go to the cloud; a failed cloud response reports an
			// error, and the code then continues to the started check and responseFinish.
			if (!idxList.isEmpty()) {
				respList = scanner.cloudScan(idxList);
				if (respList.isSuccess()) {
					for (int idx = 0; idx < respList.getList().size(); ++idx) {
						CloudScanResult info = respList.getList().get(idx);

						if (info.getScore() >= 8) {
							clean = false;
							problems.add(SecurityProblemInfo.createFromAppInfo(info, 100, 0));
						} else if (info.getScore() == 7) {
							clean = false;
							problems.add(SecurityProblemInfo.createFromAppInfo(info, 200, 5));
						}
					}
				} else {
					responseError();
				}
			}

			if(!started.get()){
				return;
			}
			responseFinish();
		} catch (Exception ex) {
			// A scan that failed (the app's file unreadable) reports an error, not a clean app.
			Logger.error(ex);
			responseError();
		} finally {
			// Runs even after the finish above, so responseFinish can be called twice on a normal
			// exit; after an error it does nothing.
			responseFinish();
		}
	}
}
