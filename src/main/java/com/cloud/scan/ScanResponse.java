/*
 * Carries a list of CloudScanResult, the type lookupPackages builds, on top of BaseResult.
 */
package com.cloud.scan;

import java.util.List;

public class ScanResponse extends com.cloud.scan.model.BaseResult{
	
	List<com.cloud.scan.model.CloudScanResult> list;

	public List<com.cloud.scan.model.CloudScanResult> getList() {
		return list;
	}

	public void setList(List<com.cloud.scan.model.CloudScanResult> list) {
		this.list = list;
	}
}
