/*
 * Carries a list of PackageLegitInfo, the type parseResults builds, on top of the fields
 * BaseResult holds.
 */
package com.cloud.scan;

import java.util.List;

public class LegitListResponse extends com.cloud.scan.model.BaseResult{
	
	List<com.cloud.scan.model.PackageLegitInfo> appLegitList;

	public List<com.cloud.scan.model.PackageLegitInfo> getAppLegitList() {
		return appLegitList;
	}

	public void setAppLegitList(List<com.cloud.scan.model.PackageLegitInfo> appLegitList) {
		this.appLegitList = appLegitList;
	}
}
